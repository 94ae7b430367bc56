/*
 * Fills the seven injected fields of an ArticleViewController from the dependency graph, as a
 * members-only binding. attach looks up one binding per field from the linker, keyed by fully
 * qualified type name. getDependencies reports those bindings so the graph can link them.
 * injectMembers copies an instance from each binding into the matching field of the target. attach
 * must run first, because the binding fields stay null until then. The controller's constructor
 * asks the application graph to inject it before it uses _viewFactory.
 */
package mx.org.cydemex.gaceta.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.content.MemoryManager;
import mx.org.cydemex.gaceta.folioview.cache.ArticleCacheUtilities;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;
import mx.org.cydemex.gaceta.utils.factories.ViewFactory;

/**
 * A members injection binding for {@link ArticleViewController}.
 */
public final class ArticleViewController$$InjectAdapter
        extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
    /**
     * Each binding field matches one injected controller field and is only set by attach.
     */
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<ViewFactory> _viewFactory;
    private Binding<ArticleCacheUtilities> _articleCacheUtilities;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<MemoryManager> _memoryManager;
    private Binding<NavigationController> _navController;

    public ArticleViewController$$InjectAdapter() {
        // The null provide key means this binding creates no instances and only injects fields.
        // The "members/" key names it, false marks it as not a singleton, and the class names who
        // requires it.
        super(null, "members/mx.org.cydemex.gaceta.folioview.controller.ArticleViewController", false, ArticleViewController.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // The key is the dependency's fully qualified type name, and ArticleViewController.class
        // records the requester. The cast is unchecked because the linker returns an untyped
        // binding.
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("mx.org.cydemex.gaceta.folioview.controller.ViewControllerFactory", ArticleViewController.class);
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("mx.org.cydemex.gaceta.utils.factories.ViewFactory", ArticleViewController.class);
        _articleCacheUtilities = (Binding<ArticleCacheUtilities>) linker.requestBinding("mx.org.cydemex.gaceta.folioview.cache.ArticleCacheUtilities", ArticleViewController.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils", ArticleViewController.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils", ArticleViewController.class);
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("mx.org.cydemex.gaceta.content.MemoryManager", ArticleViewController.class);
        _navController = (Binding<NavigationController>) linker.requestBinding("mx.org.cydemex.gaceta.folioview.controller.NavigationController", ArticleViewController.class);
    }

    /**
     * Returns the binding's dependencies.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven go into injectMembersBindings and none into getBindings, because no
        // constructor arguments are needed.
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_articleCacheUtilities);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_navController);
    }

    /**
     * Injects the member fields annotated with Inject on target.
     */
    @Override public void injectMembers(ArticleViewController target) {
        // The fields are package-private, so this adapter in the same package can assign them
        // directly. Each get() returns whatever instance that binding supplies.
        target._controllerFactory = _controllerFactory.get();
        target._viewFactory = _viewFactory.get();
        target._articleCacheUtilities = _articleCacheUtilities.get();
        target._folioViewUtils = _folioViewUtils.get();
        target._threadUtils = _threadUtils.get();
        target._memoryManager = _memoryManager.get();
        target._navController = _navController.get();
    }
}
