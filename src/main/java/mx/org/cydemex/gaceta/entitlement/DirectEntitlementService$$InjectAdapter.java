/*
 * Dagger adapter that builds DirectEntitlementService through constructor injection. attach
 * resolves one binding for each constructor argument, getDependencies reports all five as
 * provision dependencies, and get calls each binding's get in constructor order to build the
 * instance. No members injection takes place. attach must run before get, because get reads the
 * binding fields that attach fills.
 */
package mx.org.cydemex.gaceta.entitlement;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.HttpUtils;

/** 
 * Dagger Injection Adapter for the DirectEntitlementService class.
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> 
	implements Provider<DirectEntitlementService> 
{
	private Binding<SignalFactory> signalFactory;
	private Binding<HttpUtils> httpUtils;
	private Binding<SettingsService> settingsService;
	private Binding<DeviceUtils> deviceUtils;
	private Binding<DirectEntitlementParser> xmlParser;
	
	/**
	 * Default constructor.
	 */
	public DirectEntitlementService$$InjectAdapter()
	{
		// The third argument is true, matching the class's @Singleton annotation, so one instance
		// is shared.
		super("mx.org.cydemex.gaceta.entitlement.DirectEntitlementService", 
			"members/mx.org.cydemex.gaceta.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) 
	{
		// Plain provision keys, so each get returns whatever that binding supplies, such as the
		// singleton parser.
		signalFactory = (Binding<SignalFactory>) linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", DirectEntitlementService.class);
		httpUtils = (Binding<HttpUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.HttpUtils", DirectEntitlementService.class);
		settingsService = (Binding<SettingsService>) linker.requestBinding("mx.org.cydemex.gaceta.configuration.SettingsService", DirectEntitlementService.class);
		deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.DeviceUtils", DirectEntitlementService.class);
		xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("mx.org.cydemex.gaceta.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
	}
	
	/* (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) 
	{
		// Added to get rather than injectMembers because all five are consumed through the
		// constructor.
		get.add(this.signalFactory);
		get.add(this.httpUtils);
		get.add(this.settingsService);
		get.add(this.deviceUtils);
		get.add(this.xmlParser);
	}

	@Override
	public DirectEntitlementService get() 
	{
		// Arguments must follow the constructor's parameter order; signalFactory is passed but the
		// service does not keep it.
		return new DirectEntitlementService(signalFactory.get(), 
			httpUtils.get(), 
			settingsService.get(),
			deviceUtils.get(), 
			xmlParser.get());
	}
}
