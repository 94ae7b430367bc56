/*
 * Dagger 1 binding that both builds and injects SettingsApi. `get` resolves the TrackerService
 * binding, passes it to the constructor, then runs `injectMembers`. `injectMembers` fills only the
 * fields declared by the JsApiService parent.
 */
package mx.org.cydemex.gaceta.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.analytics.TrackerService;

public final class SettingsApi$$InjectAdapter
    extends Binding<SettingsApi>
    implements MembersInjector<SettingsApi>, Provider<SettingsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public SettingsApi$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.jsapi.SettingsApi", "members/mx.org.cydemex.gaceta.jsapi.SettingsApi", false, SettingsApi.class);
  }

  @Override
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("mx.org.cydemex.gaceta.analytics.TrackerService", SettingsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/mx.org.cydemex.gaceta.jsapi.JsApiService", SettingsApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // The tracker is a constructor argument, so it belongs in `getBindings`; the parent binding
    // only injects fields.
    getBindings.add(trackerService);
    injectBindings.add(supertype);
  }

  @Override
  public SettingsApi get() {
    // Construction comes first; the parent's fields are injected afterwards on the finished
    // object.
    SettingsApi result = new SettingsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsApi object) {
    supertype.injectMembers(object);
  }
}
