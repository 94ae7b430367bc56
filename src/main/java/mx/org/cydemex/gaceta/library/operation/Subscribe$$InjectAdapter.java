/*
 * Dagger members-injection binding for Subscribe. attach asks the linker for the entitlement
 * service, the folio factory and the Operation members binding. injectMembers then fills
 * Subscribe's two injected fields and passes the object to the Operation binding, which fills the
 * inherited fields. attach has to run before injectMembers, because the three bindings stay null
 * until it does.
 */
package mx.org.cydemex.gaceta.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.model.FolioFactory;

public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    // With a null provide key and only a members key, this binding injects into a Subscribe built
    // elsewhere rather than creating one.
    super(null, "members/mx.org.cydemex.gaceta.library.operation.Subscribe", false, Subscribe.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("mx.org.cydemex.gaceta.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("mx.org.cydemex.gaceta.model.FolioFactory", Subscribe.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/mx.org.cydemex.gaceta.library.operation.Operation", Subscribe.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are reported as members-injection dependencies so the linker resolves them before
    // injectMembers uses them.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(Subscribe object) {
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    // Subscribe's own fields are set first, then the superclass fields.
    supertype.injectMembers(object);
  }

}
