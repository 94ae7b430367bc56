/*
 * Checks whether particular HTML entry points are bundled in the app's assets by listing a fixed
 * asset folder and looking for an index.html entry. Both checks log and return false when listing
 * fails.
 */
package mx.org.cydemex.gaceta.utils;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

@Singleton
public class AssetUtils {
  private Context _context;

  @Inject
  public AssetUtils(Context context) {
    _context = context;
  }

  /**
   * Digs into the asset folder and determines whether the banner's index.html is available.
   * 
   * @return true if the banner is available, false otherwise or if the assets cannot be read
   */
  public boolean evaluateBannerAvailability() {
    boolean bannerAvailable = false;
    String bannerFolder;

    bannerFolder = "banner";
    try {
      // Lists only the folder's direct entries, so an index.html inside a subfolder does not
      // count.
      String[] bannerPath = _context.getAssets().list(bannerFolder);
      for (String bp : bannerPath) {
        if ("index.html".equals(bp)) {
          bannerAvailable = true;
          break;
        }
      }
    } catch (IOException e) {
      DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate " + "existence of EntitlementBanner. " + "No Banner will be shown.");
      bannerAvailable = false;
    }
    return bannerAvailable;
  }

  public boolean isHtmlLibraryAvailable() {
    boolean htmlLibAvailable = false;
    String path = "library";

    try {
      String[] htmlPath = _context.getAssets().list(path);
      List<String> htmlPathList = Arrays.asList(htmlPath);

      // Exact, case-sensitive match against each entry name.
      htmlLibAvailable = htmlPathList.contains("index.html");

    } catch (IOException e) {
      // htmlLibAvailable stays false here, the same result as when the file is absent.
      DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
    }
    return htmlLibAvailable;
  }

}
