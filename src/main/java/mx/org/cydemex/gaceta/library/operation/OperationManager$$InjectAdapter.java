package mx.org.cydemex.gaceta.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * A {@link dagger.internal.Binding} implementation that acts as the inject adapter for the
 * {@link OperationManager} class. This adapter is needed because OperationManager has a constructor
 * injected by Dagger. This adapter ensures that the OperationManager will correctly get
 * initialized.
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
    /**
     * Resolved in attach and supplies the only constructor argument.
     */
    private Binding<BackgroundExecutor> executor;

    public OperationManager$$InjectAdapter() {
        super("mx.org.cydemex.gaceta.library.operation.OperationManager", "members/mx.org.cydemex.gaceta.library.operation.OperationManager", true, OperationManager.class);
    }

    @Override
    public void attach(Linker linker) {
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor", OperationManager.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Goes in getBindings rather than the members bindings because the executor is a
        // constructor parameter.
        getBindings.add(executor);
    }

    @Override
    public OperationManager get() {
        // No members injection follows; all state comes from the constructor.
        OperationManager result = new OperationManager(executor.get());
        return result;
    }

}
