/*
 * Lets Dagger create and fill DirectEntitlementParser. attach must run first; it resolves the
 * members binding of BaseXmlParser. getDependencies reports that binding as a members dependency,
 * and injectMembers passes to it. get builds the parser with its no-argument constructor and then
 * injects the inherited fields.
 */
package mx.org.cydemex.gaceta.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.utils.BaseXmlParser;

/** 
 * Dagger Injection Adapter for the DirectEntitlementParser class.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> 
	implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> 
{
	private Binding<BaseXmlParser> supertype;
	
	public DirectEntitlementParser$$InjectAdapter()
	{
		// The provide key and members key are the full class name, and true matches the class's
		// @Singleton annotation.
		super("mx.org.cydemex.gaceta.entitlement.DirectEntitlementParser", 
			"members/mx.org.cydemex.gaceta.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) 
	{
		// Asks for the members-only key of the superclass, so only BaseXmlParser's injected fields
		// are set and no separate instance is created.
		this.supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/mx.org.cydemex.gaceta.utils.BaseXmlParser",
			DirectEntitlementParser.class, false, true);
	}
	
	/* (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) 
	{
		injectMembers.add(supertype);
	}

	@Override
	public DirectEntitlementParser get() 
	{
		DirectEntitlementParser result = new DirectEntitlementParser();
		// Fails on a null supertype if attach has not run yet.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(final DirectEntitlementParser parser) 
	{
		this.supertype.injectMembers(parser);
	}
}
