/*
 * Wires UpgradeHelper into the Dagger 1 object graph by building it with the no-argument
 * constructor and then filling its four package-visible injected fields. The linker first calls
 * attach, which resolves a binding for each dependency. getDependencies then reports those
 * bindings so the graph can link and check them. After that, get or injectMembers reads a value
 * from each binding into the helper's fields.
 */
package mx.org.cydemex.gaceta.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.SharedPreferencesFactory;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {

/**
 * Each of these four bindings stays null until attach runs, so get and injectMembers can only be
 * used after linking.
 */
private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
private Binding<EntitlementService> _entitlementService;

private Binding<FileUtils> _fileUtils;

private Binding<BackgroundExecutor> _backgroundExecutor;
  
  public UpgradeHelper$$InjectAdapter() {
    // The first key is used when providing new instances and the second when injecting into an
    // existing one; true marks the binding as a singleton, matching the @Singleton annotation on
    // UpgradeHelper.
    super("mx.org.cydemex.gaceta.persistence.UpgradeHelper", "members/mx.org.cydemex.gaceta.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }
  
  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */

  @Override

  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are the fully qualified class names of the dependencies, and UpgradeHelper.class is
    // recorded as the class that requires each binding.
    this._sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("mx.org.cydemex.gaceta.utils.SharedPreferencesFactory", UpgradeHelper.class);
    this._entitlementService = (Binding<EntitlementService>) linker.requestBinding("mx.org.cydemex.gaceta.entitlement.EntitlementService", UpgradeHelper.class);
    
    this._fileUtils = (Binding<FileUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.FileUtils",UpgradeHelper.class);
    
    this._backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor",UpgradeHelper.class);
  }
  
  /**
   * Gets the set of all keys required by this object's dependencies.
   */

  @Override

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set and none into getBindings, because they are
    // fields set after construction and the constructor takes no arguments.
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    
    injectMembersBindings.add(_fileUtils);
    
    injectMembersBindings.add(_backgroundExecutor);
  }
  
  @Override
  public UpgradeHelper get() {
    // Construction and injection are separate steps, so the new helper's fields are still null
    // until injectMembers returns.
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  @Override

  public void injectMembers(UpgradeHelper object) {

    // A binding that attach never resolved would be null here and throw a NullPointerException.
    object._sharedPreferencesFactory = this._sharedPreferencesFactory.get();
    object._entitlementService = this._entitlementService.get();
    
    object._fileUtils = this._fileUtils.get();
    
    object._backgroundExecutor = this._backgroundExecutor.get();
  }

}
