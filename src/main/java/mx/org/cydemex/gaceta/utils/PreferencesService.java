/*
 * Reads and writes boolean preferences whose keys are Android string resource ids, each resolved
 * to its text through the application context on every call. The default SharedPreferences comes
 * from the injected factory on first use and is then cached, so later reads, writes and registered
 * listeners all work on that one instance.
 */
package mx.org.cydemex.gaceta.utils;

import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;

@Singleton
public class PreferencesService {

    private SharedPreferences _sharedPreferences;

    private SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferences = null;
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    public SharedPreferences getSharedPreferences() {
        // The instance is fetched lazily, so the preference manager is not touched until a value
        // is first needed.
        if (_sharedPreferences == null) {
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }
        return _sharedPreferences;
    }

    public void setBoolean(int resourceIdKey, boolean value) {
        final String key = MainApplication.getAppContext().getString(resourceIdKey);
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public Boolean getBoolean(int resourceIdKey) {
        final String key = MainApplication.getAppContext().getString(resourceIdKey);
        // Null means the key was never stored, which a plain boolean getter could not tell apart
        // from false. The false fallback is never used, because contains has already passed.
        return (getSharedPreferences().contains(key)) ? getSharedPreferences().getBoolean(key, false) : null;

    }

    public boolean getBoolean(int resourceIdKey, boolean defValue) {
        final String key = MainApplication.getAppContext().getString(resourceIdKey);
        return getSharedPreferences().getBoolean(key, defValue);
    }

    public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

}
