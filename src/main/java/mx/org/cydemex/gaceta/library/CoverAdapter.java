/*
 * Lays folios out in rows for a ListView, where each list position is one row of `_numColumns`
 * covers. `getItem` returns a row as a sublist, and `getView` fills a CoverGroup with one
 * CoverView per column. A handler on the view model's changed signal swaps in the new displayable
 * folio list on the UI thread. The filter only asks the view model to update its displayable
 * folios.
 */
package mx.org.cydemex.gaceta.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.List;

import mx.org.cydemex.gaceta.library.model.LibraryViewModel;
import mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider;
import mx.org.cydemex.gaceta.library.preview.PreviewLoadPriority;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.signal.Signal;

public class CoverAdapter extends BaseAdapter implements Filterable {

	private final Activity _activity;
	private List<Folio> _folioList = null;
	private LibraryViewModel _libraryViewModel;
	private final Signal.Handler<Void> _changeHandler;
	FolioPreviewProvider _previewProvider;
	private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
	private CoverFilter _coverFilter = null;
	private int _numColumns = 1;
	private int _verticalSpacing;
	private int _horizontalSpacing;

	public CoverAdapter(Activity activity, final LibraryViewModel libraryViewModel, FolioPreviewProvider previewProvider, List<Folio> folioList) {

		_previewProvider = previewProvider;
		_activity = activity;
		_folioList = folioList;
		_libraryViewModel = libraryViewModel;
		_changeHandler = new Signal.Handler<Void>() {

			@Override
			public void onDispatch(Void signal) {
				setFolioList(libraryViewModel.getDisplayableFolios());
			}
		};
		// This handler is the only caller of `setFolioList`, so list changes reach the adapter
		// only through the view model's signal.
		libraryViewModel.getChangedSignal().add(_changeHandler);

		_loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
	}
	
	public void setNumColumns(int numColumns) {
		// Zero, negative and unchanged counts are ignored; a real change triggers a redraw so rows
		// regroup.
		if (numColumns > 0 && _numColumns != numColumns) {
			_numColumns = numColumns;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Spacing is only read when a new CoverGroup is built, so rows already created keep their old
	 * spacing.
	 */
	public void setSpacing(int horizontalSpacing, int verticalSpacing){
		_verticalSpacing = verticalSpacing;
		_horizontalSpacing = horizontalSpacing;
	}

	public int getCount() {
		// Rows = ceil(size / columns); for example, 7 folios in 3 columns gives ceil(2.33) = 3
		// rows, and a null list gives 0.
		return (int) ((_folioList == null) ? 0 : Math.ceil((double) _folioList.size() / _numColumns));
	}

	public int getViewTypeCount() {
		return 1;
	}

	public Object getItem(int position) {
		// Position 2 with 3 columns spans indices 6 to min(9, 7) = 7, a sublist holding one folio.
		int startIndex = position * _numColumns;
		int endIndex = Math.min(startIndex + _numColumns, _folioList.size());
		return _folioList == null ? null : _folioList.subList(startIndex, endIndex);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CoverGroup rowView;

		// A recycled row is reused only when its column count matches; after a column change every
		// row is rebuilt.
		if (convertView instanceof CoverGroup && (((CoverGroup) convertView).getNumColumns() == _numColumns)) {
			rowView = (CoverGroup) convertView;
		} else {
			rowView = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
		}

		for (int i = 0; i < _numColumns; i++) {
			int index = (_numColumns * position) + i;
			CoverView coverView = rowView.getCoverView(i);
			// Cells past the end of the list are cleared; for 7 folios in 3 columns, the last row
			// shows index 6 and empties the other two cells.
			if (index < _folioList.size()) {
				coverView.setFolio(_folioList == null ? null : _folioList.get(index));
			} else {
				coverView.setFolio(null);
			}
		}
		return rowView;
	}

	private void setFolioList(final List<Folio> newList) {
		_activity.runOnUiThread(new Runnable() {

			public void run() {
				// Runs on the UI thread; null or equal lists are skipped, which avoids needless
				// redraws.
				if (newList != null && !newList.equals(_folioList)) {
					_folioList = newList;
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public Filter getFilter() {
		// Created once on first request and reused after that.
		if (_coverFilter == null)
			_coverFilter = new CoverFilter();

		return _coverFilter;
	}

	private class CoverFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Filter runs this off the UI thread; it returns no results, and `publishResults` does
			// nothing, so the visible list changes only through the changed-signal handler.
			_libraryViewModel.updateDisplayableFolios();
			return null;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
		}
	}
}
