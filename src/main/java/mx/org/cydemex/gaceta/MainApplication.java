/*
 * Application subclass that builds the dependency graph at startup. It holds static references to
 * the application context, the application and the current activity. onCreate stores the context
 * and the instance before calling init, so both are set while init builds the graph, injects
 * statics and upgrades the viewer.
 */
package mx.org.cydemex.gaceta;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.persistence.UpgradeHelper;
import mx.org.cydemex.gaceta.utils.Version;

public class MainApplication extends Application {

	private static Context _context;
	/**
	 * Holds whichever activity last called setCurrentActivity, and is null until the first call.
	 */
	private static Activity _currentActivity;
	private static MainApplication _application;
	private ObjectGraph _graph;
	
	public static final Version VIEWER_VERSION = new Version(32, 2, 0); 
	public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

	@Override
	public void onCreate() {
		_context = this.getApplicationContext();
		_application = this;
		
		init();
		
		super.onCreate();
	}

	protected void init(){
		// Built from getModules, which a subclass can override to supply other modules.
		// injectStatics then fills static @Inject fields of the classes that the modules list for
		// static injection.
		_graph = ObjectGraph.create(getModules().toArray());
        _graph.injectStatics();
        
        // The upgrade runs synchronously on the startup path, before super.onCreate.
        UpgradeHelper upgradeHelper = getApplicationGraph().get(UpgradeHelper.class);
        upgradeHelper.upgradeViewer();
	}
	
	protected List<Object> getModules() {
		return Arrays.<Object>asList(new ApplicationModule(this));
	}
	
	public static Context getAppContext() {
		return MainApplication._context;
	}
	
	public static Activity getCurrentActivity() {
		return _currentActivity;
	}
	
	public static void setCurrentActivity(Activity activity) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
		_currentActivity = activity;
	}
	
	public static MainApplication getApplication() {
		return _application;
	}
	
	public static String getResourceString(int id) {
		return MainApplication.getAppContext().getResources().getString(id);
	}

	/**
	 * Null until init has run. The activity and fragment constructors call this, so they rely on
	 * onCreate having already built the graph.
	 */
	public ObjectGraph getApplicationGraph() {
		return _graph;
	}
}
