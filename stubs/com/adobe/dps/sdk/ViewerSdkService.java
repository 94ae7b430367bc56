// A stand-in for an outside viewer SDK service that cannot be had here: a bound service giving
// clients in the same process access to the library.
package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.model.LibraryModel;

/**
 * Service other components bind to in order to reach the viewer's library.
 */
public class ViewerSdkService extends Service {

    private SdkBinder _binder;

    @Override
    public void onCreate() {
        super.onCreate();
        _binder = new SdkBinder();
        DpsLog.d(DpsLogCategory.SDK, "Viewer SDK service created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        DpsLog.d(DpsLogCategory.SDK, "Viewer SDK service bound: %s", intent);
        return _binder;
    }

    /**
     * What a bound client receives.
     */
    public static class SdkBinder extends Binder {

        @Inject LibraryModel _libraryModel;

        public SdkBinder() {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        public LibraryModel getLibraryModel() {
            return _libraryModel;
        }
    }
}
