package mx.org.cydemex.gaceta.library;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The publisher's HTML entitlement banner shown above the native library grid. It uses the same
 * bridge as the HTML library, so the banner can, for example, ask for the sign-in dialog.
 */
public class EntitlementBannerView extends HtmlLibraryView {

    public EntitlementBannerView(Context context, AttributeSet attrs) {
        super(context, attrs, "file:///android_asset/banner/");
    }
}
