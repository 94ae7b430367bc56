/*
 * Dagger binding for AlertUtils, which uses field injection: get calls the no-argument constructor
 * and then injectMembers sets the three service fields from the linked bindings.
 */
package mx.org.cydemex.gaceta.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils>
    implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching the class annotation.
    super("mx.org.cydemex.gaceta.utils.AlertUtils", "members/mx.org.cydemex.gaceta.utils.AlertUtils", true, AlertUtils.class);
  }

  @Override
  public void attach(Linker linker) {
	  _preferencesService = (Binding<PreferencesService>) linker.requestBinding("mx.org.cydemex.gaceta.utils.PreferencesService", AlertUtils.class);
	  _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.NetworkUtils", AlertUtils.class);
	  _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils", AlertUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	  // Registered as members bindings, not get bindings, because the values go into fields after
	  // construction rather than into the constructor.
	  injectMembersBindings.add(_preferencesService);
	  injectMembersBindings.add(_networkUtils);
	  injectMembersBindings.add(_threadUtils);
  }

  @Override
  public AlertUtils get() {
    AlertUtils result =  new AlertUtils();
    // The fields stay null until this call, so the object must not be used between construction
    // and injection.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AlertUtils object) {
	  object._preferencesService = _preferencesService.get();
	  object._networkUtils = _networkUtils.get();
	  object._threadUtils = _threadUtils.get();
  }
  
}
