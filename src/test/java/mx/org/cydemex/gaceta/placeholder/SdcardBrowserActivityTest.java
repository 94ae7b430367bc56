/*
 * Finds the browser's launcher entry through the package manager and checks its label. It copies
 * sample1 to folios/sample1 on external storage, then starts the activity with the launcher
 * intent. The test drives the path field and list found by their position in the layout. After
 * typing paths, the list holds just the copied folder. Clicking it starts FolioActivity and makes
 * that folder the current folio's root.
 */
package mx.org.cydemex.gaceta.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.folioview.FolioActivity;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SdcardBrowserActivityTest extends AppTestCase {

	@Test
	public void theLauncherEntryBrowsesToAnUnpackedFolioAndOpensIt() throws Exception {
		// Matches launcher activities of this package only.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ResolveInfo entry = null;
		for (ResolveInfo info : app().getPackageManager().queryIntentActivities(launcher, 0)) {
			// If more than one entry matched, the last one would be kept.
			if (info.activityInfo.name.equals(SdcardBrowserActivity.class.getName())) {
				entry = info;
			}
		}
		assertNotNull("no launcher entry for the browser", entry);
		assertEquals(app().getString(R.string.sdcard_browser_name), entry.loadLabel(app().getPackageManager()).toString());

		File folio = copySampleFolio(new File(Environment.getExternalStorageDirectory(), "folios/sample1"));
		SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class,
				launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name)).setup().get();
		// Views are found by position: the content frame's first child, whose first child is a row
		// holding the path field second and whose second child is the list; reordering the layout
		// breaks these casts.
		ViewGroup layout = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		EditText path = (EditText) ((ViewGroup) layout.getChildAt(0)).getChildAt(1);
		ListView list = (ListView) layout.getChildAt(1);

		// Two paths in a row; the list is checked only after the second, a path under folios that
		// does not exist.
		path.setText("/folios");
		path.setText("/folios/missing");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(folio, list.getAdapter().getItem(0));

		// Clicks row 0 with a freshly built row view, as a tap would.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(FolioActivity.class.getName(), nextStartedActivity("the reader").getComponent().getClassName());
		assertEquals(folio, get(FolioViewModel.class).getCurrentFolio().getRoot().getAbsoluteFile());
	}
}
