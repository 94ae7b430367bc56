/*
 * Opens SharedPreferences through the application context, either as a named file with a given
 * mode or as the app-wide default file from PreferenceManager, behind an injectable singleton that
 * PreferencesService uses for its default preferences.
 */
package mx.org.cydemex.gaceta.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;

/**
 * Singleton factory for {@link SharedPreferences} instances.
 */
@Singleton
public class SharedPreferencesFactory {

    @Inject
    public SharedPreferencesFactory() {
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }

}
