package mx.org.cydemex.gaceta.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider;

/**
 * A {@code Binding<PreviewCachingStrategyFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the PreviewCachingStrategyFactory's members
 * </ul>
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory>
    implements MembersInjector<PreviewCachingStrategyFactory>, Provider<PreviewCachingStrategyFactory> {
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  /**
   * Binding keys are the class name for provision and the "members/" name for member injection;
   * true marks it a singleton.
   */
  public PreviewCachingStrategyFactory$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.library.PreviewCachingStrategyFactory", "members/mx.org.cydemex.gaceta.library.PreviewCachingStrategyFactory", true, PreviewCachingStrategyFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("mx.org.cydemex.gaceta.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only a member dependency: the constructor takes no arguments, so nothing goes into
    // getBindings.
    injectMembersBindings.add(_folioPreviewProvider);
  }

  @Override
  public PreviewCachingStrategyFactory get() {
    // The field is filled after construction, so _folioPreviewProvider is null until injectMembers
    // returns.
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreviewCachingStrategyFactory object) {
    object._folioPreviewProvider = _folioPreviewProvider.get();
  }

}
