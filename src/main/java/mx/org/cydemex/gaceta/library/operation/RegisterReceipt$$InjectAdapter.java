/*
 * Lets Dagger fill the injected fields of a RegisterReceipt that already exists. attach looks up
 * the EntitlementService binding and Operation's members binding, and injectMembers reads both, so
 * attach must run before any injection.
 */
package mx.org.cydemex.gaceta.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.entitlement.EntitlementService;

/**
 * A {@link dagger.internal.Binding} implementation which allows members injection of
 * {@link RegisterReceipt} and its superclass {@link Operation}.
 *
 */
public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<Operation> supertype;

    public RegisterReceipt$$InjectAdapter() {
        // A null provide key means the graph cannot construct a RegisterReceipt; it can only
        // inject one, which OperationFactory builds with new.
        super(null, "members/mx.org.cydemex.gaceta.library.operation.RegisterReceipt", false, RegisterReceipt.class);
    }

    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("mx.org.cydemex.gaceta.entitlement.EntitlementService", RegisterReceipt.class);
        supertype = (Binding<Operation>) linker.requestBinding("members/mx.org.cydemex.gaceta.library.operation.Operation", RegisterReceipt.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(RegisterReceipt object) {
        object._entitlementService = _entitlementService.get();
        // The own field is set first, then Operation's fields through the supertype binding, so a
        // single graph.inject call fills both levels.
        supertype.injectMembers(object);
    }

}
