package mx.org.cydemex.gaceta.library;

import android.app.Activity;
import android.widget.LinearLayout;

import mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider;
import mx.org.cydemex.gaceta.library.preview.PreviewLoadPriority;

/**
 * One row of the cover grid: numColumns cover views of equal width, with the horizontal spacing
 * before, between and after them and the vertical spacing below the row.
 */
public class CoverGroup extends LinearLayout {

    private final CoverView[] _coverViews;

    public CoverGroup(Activity activity, int numColumns, int horizontalSpacing, int verticalSpacing,
                      PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
                      FolioPreviewProvider previewProvider) {
        super(activity);
        setOrientation(HORIZONTAL);
        // Side padding gives the outer gaps before the first and after the last cover; bottom
        // padding is the gap below the row.
        setPadding(horizontalSpacing, 0, horizontalSpacing, verticalSpacing);

        _coverViews = new CoverView[numColumns];
        for (int i = 0; i < numColumns; i++) {
            CoverView coverView = new CoverView(activity, loadPriorityGenerator, previewProvider);
            // Equal weights over zero widths give each cover (rowWidth - (n+1) * spacing) / n.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            // Only covers after the first get a left margin, so n covers have n - 1 inner gaps
            // plus the two outer ones.
            if (i > 0) {
                params.leftMargin = horizontalSpacing;
            }
            addView(coverView, params);
            _coverViews[i] = coverView;
        }
    }

    public int getNumColumns() {
        return _coverViews.length;
    }

    /**
     * The index must be in [0, numColumns); anything else throws ArrayIndexOutOfBoundsException.
     */
    public CoverView getCoverView(int index) {
        return _coverViews[index];
    }
}
