/*
 * Binds AnalyticsApi into the Dagger object graph as a singleton. attach resolves the
 * TrackerService binding and the members binding of JsApiService, and getDependencies reports
 * both. get builds an instance from the tracker, then injects its inherited fields. attach must
 * run before get or injectMembers, because both use the bindings it stores.
 */
package mx.org.cydemex.gaceta.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.analytics.TrackerService;

public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the @Singleton annotation on
    // the class. The second key is the members-only key.
    super("mx.org.cydemex.gaceta.jsapi.AnalyticsApi", "members/mx.org.cydemex.gaceta.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("mx.org.cydemex.gaceta.analytics.TrackerService", AnalyticsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/mx.org.cydemex.gaceta.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}
