/*
 * Activity that lets the user browse subdirectories of external storage and open a folio. A path
 * field at the top holds a directory relative to the storage root, and every text change feeds
 * setBaseDirectory, which rebuilds the sorted subdirectory list and refreshes the adapter. Tapping
 * an entry either opens it through FolioOpenController, when it contains a Folio.xml, or writes
 * its path into the field, which in turn rebuilds the list. The back button trims the last path
 * segment the same way, and the path is kept in a static field, so a new instance starts from the
 * last path shown.
 */
package mx.org.cydemex.gaceta.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.FolioOpenController;
import mx.org.cydemex.gaceta.utils.DpsActivity;

/**
 * Entries whose folder holds a Folio.xml file are drawn on a green background.
 */
public class SdcardBrowserActivity 
    extends DpsActivity
{
    //
    // STATIC FIELDS
    //
	
    private static String _baseDirectory = "/";
    
    //
    // FIELDS
    //
    
    @Inject
    FolioOpenController _folioOpenController;

    /**
     * Both injected fields are package-private so the generated adapter can assign them. They are
     * filled in the constructor, before onCreate runs.
     */
    @Inject
    TrackerService _trackerService;
    
    /**
     * Stays null until the first successful listing, and the adapter treats null as an empty list.
     */
    private List<File> _folioDirectories = null;
    /**
     * Held while the list is rebuilt; the adapter and the click handler read the list without
     * taking it.
     */
    private Object _directoryListLock = new Object();
    
    private FolioListView _listView = null;
    private FolioListAdapter _adapter = null;
    private FolioListLayout _view = null;
    
    /**
     * Created inside FolioListLayout, so it is null until _view is constructed in onCreate.
     */
    private EditText _edit = null;
    private Button _backButton = null;
    
    //
    // CONSTRUCTOR
    //
    
    public SdcardBrowserActivity()
    {
         super();
        
         // Injection happens here, so the controller and the tracker are already set when onCreate
         // runs.
         MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    //
    // METHODS
    //
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Keeps the soft keyboard closed when the screen opens, even though the path field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // The adapter must exist before setBaseDirectory runs, because that method calls
        // notifyDataSetChanged on it.
        _adapter = new FolioListAdapter();
        setBaseDirectory(_baseDirectory);
        _listView = new FolioListView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _listView.setLayoutParams(lp);
        // Building the layout creates _edit and the back button. _edit's first text is set before
        // its watcher is added, so this does not start a second rebuild.
        _view = new FolioListLayout(this);
        
        _listView.setAdapter(_adapter);
        _view.addView(_listView);
        
        setContentView(_view);
        
        // Put the cursor at the end of the path.
        _edit.setSelection(_edit.getText().length());
    }
    
    /**
     * Updates the shared path, relists it and tells the list view to redraw. It is called from
     * onCreate and on every edit of the path field.
     */
    public void setBaseDirectory(String baseDirectory)
    {
    	_baseDirectory = baseDirectory;
    	buildDirectoryList();
        _adapter.notifyDataSetChanged();        
    }
    
    private void buildDirectoryList()
    {
        synchronized (_directoryListLock)
        {
        	// The base path is appended to the storage root after a separator, e.g. root
        	// "/storage/emulated/0" and base "/Download" give "/storage/emulated/0//Download".
        	File folioRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+_baseDirectory);
        	if(folioRoot.exists())
        	{
        		if(folioRoot.isDirectory())
        		{
        			File listing[] = folioRoot.listFiles();
        			
        			// listFiles returns null on an I/O error. In that case, and when the path is
        			// missing or is not a directory, the previous list stays as it was, so the
        			// screen keeps showing the last listed directory.
        			if (listing != null)
        			{
        				_folioDirectories = new ArrayList<File>();
        				for (File entry : listing)
        				{
        					// Only subdirectories are listed; plain files never appear.
        					if (entry != null && entry.isDirectory())
        					{
        						_folioDirectories.add(entry);
        					}
        				}
        				
        				// File ordering compares full paths, and since all entries share one
        				// parent this puts them in name order.
        				Collections.sort(_folioDirectories);
        			}
        		}
        		else
        			DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", folioRoot);
        	}
        	else
        		DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", folioRoot);
        }
    }

    /**
     * Called when a folio directory is selected by the user.
     */
    public void onFileSelected(File selectedFileDirectory)
    {
        // See if there is a Folio.xml. If there is, then we open the folio -
        // Otherwise we load the directory.
        File[] files = selectedFileDirectory.listFiles();
        boolean open = false;
        if (files != null)
        {
            for (File file : files)
            {
               // The comparison ignores case, so "FOLIO.XML" also marks the directory as a folio.
               if (file != null && "Folio.xml".compareToIgnoreCase(file.getName()) == 0)
                {
                    open = true;
                }
            }
        }
        
        // Otherwise the storage-root prefix is stripped, e.g. "/storage/emulated/0/Download/Mags"
        // becomes "/Download/Mags". Setting that as the field's text makes the watcher relist that
        // directory.
        if (open)
        {
            _folioOpenController.openFolio(selectedFileDirectory);
        }
        else
        {
            // Show the directory.
        	_edit.setText(selectedFileDirectory.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
        }
    }
    
    //
    // NESTED TYPES
    //
    public class FolioListAdapter
        extends BaseAdapter
    {
        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount()
        {
            // Zero rows before any successful listing.
            return _folioDirectories == null ? 0 : _folioDirectories.size();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public File getItem(int position)
        {
            return (_folioDirectories != null && position >= 0 && position < _folioDirectories.size()) ? _folioDirectories.get(position) : null; 
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; the click handler works from the position instead.
            return 0;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Null for positions outside the list. A new TextView is built on every call, and
            // convertView is not reused.
            View result = null;
            if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size())
            {                
            	TextView textView = new TextView(parent.getContext());
                 
            	textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                
                File file = getItem(position);
                if(file != null)
                {
                	textView.setText(file.getName());
                	
		    		File xmlFile = new File(file.getAbsoluteFile()+"/Folio.xml");
		    		// The highlight needs a regular file at exactly "<dir>/Folio.xml".
		    		if(xmlFile != null && xmlFile.isFile())
		    			textView.setBackgroundColor(Color.GREEN);
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                textView.setPadding(0, 20, 0, 20);
                result = textView;
            }

            return result;
        }       
        
    }

    public class FolioListView
        extends ListView
    {
        public FolioListView(Context context)
        {
            super(context);
            init();
        }

        private void init()
        {
            setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Open the selected folio, or browse into the directory.
                    if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size())
                    {
                        // Either opens the folio or changes the path; in the second case the
                        // watcher replaces _folioDirectories.
                        onFileSelected(_folioDirectories.get(position));
                    }
                }                                
            });
        }
    }
    
    public class FolioListLayout
    	extends LinearLayout
    {
    	public FolioListLayout(Context context)
    	{
    		super(context);
    		init();
    	}
    	
    	private void init()
    	{
    		// Subviews.
    		this.setOrientation(LinearLayout.VERTICAL);
    		this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
    		// Add the edit text and back button at the top.
    		LinearLayout bar = new LinearLayout(getContext());
    		bar.setOrientation(LinearLayout.HORIZONTAL);
    		bar.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    		bar.setPadding(0,20,0,20);
    		
    		_edit = new EditText(getContext());
    		_edit.setBackgroundColor(Color.LTGRAY);
    		_edit.setText(_baseDirectory);
    		_edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    		_edit.addTextChangedListener(new TextWatcher()
    		{

				@Override
				public void afterTextChanged(Editable s) 
				{
					if(s != null)
					{
						// Each keystroke relists the typed path. Intermediate text, such as a
						// half-typed folder name, only logs an error and leaves the old list in
						// place.
						setBaseDirectory(s.toString());
						// Keeps the cursor at the end, including after setText calls from the back
						// button or a tapped entry.
						_edit.setSelection(_edit.getText().length());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count)
				{
				}
    			
    		});
    		
    		_backButton = new Button(getContext());
    		_backButton.setText("BACK");
    		_backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    		_backButton.setPadding(0, 20, 0, 20);
    		_backButton.setOnClickListener(new OnClickListener()
    		{
				@Override
				public void onClick(View v)
				{
					if(_baseDirectory != null)
					{
						// Worked cases: "/Download/Mags" gives "/Download". "/Download/Mags/"
						// first drops the trailing slash and then also gives "/Download".
						// "/Download" has its only slash at index 0, so it falls to "/".
						int index = _baseDirectory.lastIndexOf('/');
                		if(index > 0)
                		{
                			String newBase;
                			if(index < _baseDirectory.length()-1)
                				newBase = _baseDirectory.substring(0, index);
                			else
                			{
                				String trimmedBase = _baseDirectory.substring(0, index);
                				index = trimmedBase.lastIndexOf('/');
                				// With no slash left, as for "Download/", the result is the root
                				// "/".
                				newBase = index >= 0 ? trimmedBase.substring(0,index) : "/";
                			}

        					// Setting the text fires the watcher, which relists the new directory.
        					_edit.setText(newBase);
                		}
                		else
                		{
            				_edit.setText("/");                			
                		}
					}
				}
    			
    		});

    		// The back button sits to the left of the path field in the horizontal bar.
    		bar.addView(_backButton);
    		bar.addView(_edit);
    		this.addView(bar);
    	}
    }
}
