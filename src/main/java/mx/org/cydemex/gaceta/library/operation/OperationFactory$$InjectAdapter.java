package mx.org.cydemex.gaceta.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} implementation that acts as the inject adapter for the
 * {@link OperationFactory} class.
 *
 * OperationFactory takes no constructor parameters but has a field dependency on the ObjectGraph.
 * This adapter ensures that the Factory will correctly get initialized.
 *
 */

public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
    /**
     * Resolved in attach and read in injectMembers. It holds the binding, not the graph itself.
     */
    private Binding<ObjectGraph> _applicationGraph;

    public OperationFactory$$InjectAdapter() {
        // The first key is the provided type and the second the members key. true marks the
        // binding as a singleton, matching @Singleton.
        super("mx.org.cydemex.gaceta.library.operation.OperationFactory", "members/mx.org.cydemex.gaceta.library.operation.OperationFactory", true, OperationFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listed as a members dependency because the graph reaches a field, not the constructor.
        injectMembersBindings.add(_applicationGraph);
    }

    @Override
    public OperationFactory get() {
        // The field is filled before return, so get() never hands out a factory without its graph.
        OperationFactory membersInjectee = new OperationFactory();
        injectMembers(membersInjectee);
        return membersInjectee;
    }

    @Override
    public void injectMembers(OperationFactory object) {
        object._applicationGraph = _applicationGraph.get();
    }

}
