/*
 * Dagger binding that fills the two injected fields of SdcardBrowserActivity and then delegates to
 * the members binding of DpsActivity. attach must run before injectMembers or get, because it
 * obtains all three bindings from the linker. getDependencies reports all three as
 * members-injection dependencies, and get creates the activity with its no-argument constructor
 * and then injects it.
 */
package mx.org.cydemex.gaceta.placeholder;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.analytics.TrackerService;
import mx.org.cydemex.gaceta.library.FolioOpenController;
import mx.org.cydemex.gaceta.utils.DpsActivity;

/**
 * A binding for field injection into SdcardBrowserActivity, including
 * the members of its DpsActivity supertype.
 * 
 */
public final class SdcardBrowserActivity$$InjectAdapter 
	extends Binding<SdcardBrowserActivity>
	implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity>
{
	private Binding<FolioOpenController> _folioOpenController;
	private Binding<TrackerService> _trackerService;
    private Binding<DpsActivity> supertype;

    public SdcardBrowserActivity$$InjectAdapter() 
    {
      // The arguments are the provide key, the members key prefixed with "members/", a
      // not-singleton flag, and the class used as the requiring source.
      super("mx.org.cydemex.gaceta.placeholder.SdcardBrowserActivity", "members/mx.org.cydemex.gaceta.placeholder.SdcardBrowserActivity", false,  SdcardBrowserActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) 
    {
    	_trackerService = (Binding<TrackerService>) linker.requestBinding("mx.org.cydemex.gaceta.analytics.TrackerService", SdcardBrowserActivity.class);
    	_folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("mx.org.cydemex.gaceta.library.FolioOpenController", SdcardBrowserActivity.class);
        // The supertype is looked up by its members key, so it injects DpsActivity fields into an
        // existing object rather than constructing one.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/mx.org.cydemex.gaceta.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
    {
    	// Nothing goes into getBindings, since constructing the activity takes no injected
    	// arguments.
    	injectMembersBindings.add(_trackerService);
    	injectMembersBindings.add(_folioOpenController);
    	injectMembersBindings.add(supertype);
    }

    @Override
    public SdcardBrowserActivity get() 
    {
        SdcardBrowserActivity result = new SdcardBrowserActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SdcardBrowserActivity object) 
    {
    	// Direct assignment works because the target fields are package-private and this adapter
    	// sits in the same package. Subclass fields are set before the supertype's.
    	object._trackerService = _trackerService.get();
    	object._folioOpenController = _folioOpenController.get();
        supertype.injectMembers(object);
    }
}
