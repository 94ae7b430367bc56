/*
 * Lets the injection framework build FolioPreviewProviderDependencyFactory in two steps: six
 * dependencies go to the constructor, and the ApplicationOpenHelper is assigned to the _helper
 * field afterward. attach looks up all seven bindings by key, getDependencies splits them into
 * constructor bindings and members bindings, and get constructs the object and then calls
 * injectMembers. Because _helper is filled only after the constructor returns, the constructor
 * cannot use it, and it is available only to methods called on the returned object.
 */
package mx.org.cydemex.gaceta.library.preview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.distribution.DistributionService;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.factories.StreamFactory;

/**
 * A binding for mx.org.cydemex.gaceta.library.preview.FolioPreviewProviderDependencyFactory
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapFactory> bitmapFactory;
  private Binding<StreamFactory> streamFactory;
  private Binding<DistributionService> distributionService;
  private Binding<ApplicationOpenHelper> helper;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    // The arguments register the provide key and a members key, mark the binding as a singleton,
    // and name the factory class as the class that requires it.
    super("mx.org.cydemex.gaceta.library.preview.FolioPreviewProviderDependencyFactory",
        "members/mx.org.cydemex.gaceta.library.preview.FolioPreviewProviderDependencyFactory",
        true, FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("mx.org.cydemex.gaceta.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    fileUtils = (Binding<FileUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("mx.org.cydemex.gaceta.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    streamFactory = (Binding<StreamFactory>) linker.requestBinding("mx.org.cydemex.gaceta.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    distributionService = (Binding<DistributionService>) linker.requestBinding("mx.org.cydemex.gaceta.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("mx.org.cydemex.gaceta.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(executor);
    getBindings.add(fileUtils);
    getBindings.add(bitmapFactory);
    getBindings.add(streamFactory);
    getBindings.add(distributionService);
    // helper is the only members-injection dependency, matching the one field that injectMembers
    // sets.
    injectMembersBindings.add(helper);
  }

  @Override
  public FolioPreviewProviderDependencyFactory get() {
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactory.get(), executor.get(), fileUtils.get(), bitmapFactory.get(), streamFactory.get(), distributionService.get());
    // Members are injected before the object is returned, so callers of get receive a factory
    // whose _helper has already been assigned.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    // Assigns the field directly, which works because _helper is package-visible and this adapter
    // is in the same package.
    object._helper = helper.get();
  }

}
