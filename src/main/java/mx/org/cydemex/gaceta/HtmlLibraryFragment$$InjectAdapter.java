/*
 * Dagger binding that builds HtmlLibraryFragment instances and fills the fragment's three injected
 * service fields. The linker calls attach first, which resolves each dependency by its fully
 * qualified key. getDependencies then reports those bindings as members-injection dependencies.
 * get and injectMembers read the bindings resolved in attach, so attach must have run before
 * either is called.
 */
package mx.org.cydemex.gaceta;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.analytics.TrackerServiceUtils;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.utils.PreferencesService;

public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The first key is used for provision and the members/ key for members injection; false marks
    // this binding as not a singleton.
    super("mx.org.cydemex.gaceta.HtmlLibraryFragment", "members/mx.org.cydemex.gaceta.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("mx.org.cydemex.gaceta.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("mx.org.cydemex.gaceta.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("mx.org.cydemex.gaceta.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  @Override
  public HtmlLibraryFragment get() {
    // The constructor used here already injects through the application graph, so the fields are
    // set there and then set again by injectMembers.
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    // Assigns package-private fields directly, which only works because this adapter is in the
    // same package as the fragment.
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }

}
