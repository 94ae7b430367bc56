package mx.org.cydemex.gaceta.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * As a class which is constructor-injected by Dagger, PersistenceUtils needs an InjectAdapter.
 * PersistenceUtils has no dependencies, so this adapter only constructs it.
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {
    public PersistenceUtils$$InjectAdapter() {
        super("mx.org.cydemex.gaceta.library.operation.PersistenceUtils", "members/mx.org.cydemex.gaceta.library.operation.PersistenceUtils", true, PersistenceUtils.class);
    }

    @Override
    public PersistenceUtils get() {
        // There are no dependencies, so get() only constructs. The true flag passed to super keeps
        // a single instance, matching @Singleton.
        PersistenceUtils result = new PersistenceUtils();
        return result;
    }

}
