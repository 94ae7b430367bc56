/*
 * Builds SettingsService instances for the Dagger dependency graph. attach asks the linker for one
 * binding per constructor dependency, looked up by the dependency's class name. getDependencies
 * reports those four bindings so the graph can check them. get then builds a new SettingsService
 * from their current values. attach must run before get or getDependencies, because until then the
 * four binding fields are null.
 */
package mx.org.cydemex.gaceta.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.utils.NetworkUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binder} of {@code SettingsService}
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService>
	implements Provider<SettingsService> {
    private Binding<ConfigService> configService;
    private Binding<LocalSettingsReader> localSettingsReader;
    private Binding<BackgroundExecutor> backgroundExecutor;
    private Binding<NetworkUtils> networkUtils;
    
/**
     * Creates a new binding to {@code mx.org.cydemex.gaceta.configuration.SettingsService}.
     */
    public SettingsService$$InjectAdapter() {
	// The third argument, true, marks the binding as a singleton, matching the @Singleton
	// annotation on SettingsService; SettingsService.class is recorded as the class that requires
	// these keys.
	super("mx.org.cydemex.gaceta.configuration.SettingsService", "members/mx.org.cydemex.gaceta.configuration.SettingsService", true, SettingsService.class);
    }
    
/**
     * {@inheritDoc}
     */
    @Override public void attach(Linker l) {
	configService = (Binding<ConfigService>) l.requestBinding("mx.org.cydemex.gaceta.configuration.ConfigService", SettingsService.class);
	localSettingsReader = (Binding<LocalSettingsReader>) l.requestBinding("mx.org.cydemex.gaceta.configuration.LocalSettingsReader", SettingsService.class);
	backgroundExecutor = (Binding<BackgroundExecutor>) l.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor", SettingsService.class);
	networkUtils = (Binding<NetworkUtils>) l.requestBinding("mx.org.cydemex.gaceta.utils.NetworkUtils", SettingsService.class);
    }
    
/**
     * {@inheritDoc}
     */
    @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
	// Only the get set is filled; injectMembers stays empty because SettingsService takes all its
	// dependencies through its constructor.
	get.add(configService);
	get.add(localSettingsReader);
	get.add(backgroundExecutor);
	get.add(networkUtils);
    }
    
/**
     * {@inheritDoc}
     */
    @Override public SettingsService get() {
	// Arguments follow the order of the @Inject constructor's parameters: config service, local
	// reader, executor, network utils.
	return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
    }
    
}
