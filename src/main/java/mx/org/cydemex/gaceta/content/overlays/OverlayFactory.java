/*
 * Maps an Overlay model object to the view that renders it. The view class is chosen by the
 * overlay's runtime type, and each view receives the shared services it needs from fields filled
 * by injection. contentForOverlay is the only public entry point. Image overlays may be wrapped in
 * a crossfade of thumbnail, full-resolution and trimmed layers. Hyperlink overlays are rewritten
 * into synthetic button overlays, and multi-state overlays receive the factory itself. Orientation
 * selects the portrait or landscape asset or bounds. Unlisted overlay types, and image or
 * hyperlink overlays lacking data for the orientation, yield null, so callers must handle a null
 * view.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.analytics.overlays.OverlayTracker;
import mx.org.cydemex.gaceta.content.LoadPriority;
import mx.org.cydemex.gaceta.content.MediaPlaybackManager;
import mx.org.cydemex.gaceta.content.RendererFactory;
import mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService;
import mx.org.cydemex.gaceta.content.overlays.web.WebOverlayView;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.Asset;
import mx.org.cydemex.gaceta.foliomodel.AudioOverlay;
import mx.org.cydemex.gaceta.foliomodel.ButtonOverlay;
import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.HyperlinkOverlay;
import mx.org.cydemex.gaceta.foliomodel.ImageOverlay;
import mx.org.cydemex.gaceta.foliomodel.ImagePanOverlay;
import mx.org.cydemex.gaceta.foliomodel.ImageSequenceOverlay;
import mx.org.cydemex.gaceta.foliomodel.MultiStateOverlay;
import mx.org.cydemex.gaceta.foliomodel.OnEventOverlayBinding;
import mx.org.cydemex.gaceta.foliomodel.OpenLinkAction;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.PdfAsset;
import mx.org.cydemex.gaceta.foliomodel.RasterAsset;
import mx.org.cydemex.gaceta.foliomodel.ScrollableFrameOverlay;
import mx.org.cydemex.gaceta.foliomodel.VideoOverlay;
import mx.org.cydemex.gaceta.foliomodel.WebviewOverlay;
import mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.folioview.model.VideoOverlayViewModel;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.instantviewing.InstantViewingUtils;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.pdf.PdfManager;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;
import mx.org.cydemex.gaceta.utils.BitmapUtils;
import mx.org.cydemex.gaceta.utils.MediaUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * As a singleton, one factory is shared through the graph, so every view it builds receives the
 * same service instances held in these fields.
 */
@Singleton
public class OverlayFactory {
    
    /**
     * None of these is set by a constructor. They are only filled by the injection adapter, so no
     * method here may be called on an instance that has not been injected.
     */
    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewModel _folioViewModel;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject OverlayBindingActionService _bindingService;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject MediaUtils _mediaUtils;
    @Inject InstantViewingUtils _instantViewingUtils;

    /**
     * The instanceof checks are tried top to bottom. If one overlay class listed here extends
     * another, the earlier branch wins, so reordering the checks can change which view is built.
     */
    public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay,
            IOverlayDataStore dataStore, Orientation orientation) {
        
        if (overlay instanceof ImageOverlay) {
            return contentForImageOverlay(context, article, (ImageOverlay) overlay, orientation);

        } else if (overlay instanceof HyperlinkOverlay) {
            return contentForHyperlinkOverlay(context, article, (HyperlinkOverlay) overlay,
                    dataStore, orientation);

        } else if (overlay instanceof MultiStateOverlay) {
            return contentForContainerOverlay(context, article, (MultiStateOverlay) overlay,
                    dataStore, orientation);

        } else if (overlay instanceof ButtonOverlay) {
            return contentForButtonOverlay(context, article, (ButtonOverlay) overlay, dataStore,
                    orientation);

        } else if (overlay instanceof WebviewOverlay) {
            // Unlike the other branches, web views receive no orientation and only the lifecycle
            // and signal services.
            return new WebOverlayView(context, article, (WebviewOverlay) overlay, dataStore,
                    _activityLifecycleService, _signalFactory);

        } else if (overlay instanceof VideoOverlay) {
            // The video view is built from the view model that the folio view model holds for this
            // overlay and article, not from the raw overlay.
            return new VideoOverlayView(context, article, (VideoOverlayViewModel) _folioViewModel
                    .getOverlay(overlay, article), orientation, _bindingService,
                    _activityLifecycleService, _signalFactory);

        } else if (overlay instanceof ScrollableFrameOverlay) {
            return new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay) overlay,
                    orientation, _signalFactory);

        } else if (overlay instanceof ImageSequenceOverlay) {
            return new ImageSequenceOverlayView(article, (ImageSequenceOverlay) overlay, context,
                    orientation, _bitmapUtils, _activityLifecycleService);

        } else if (overlay instanceof ImagePanOverlay) {
            return new ImagePanOverlayView(context, article, (ImagePanOverlay) overlay, orientation,
                    _signalFactory);

        } else if (overlay instanceof AudioOverlay) {
            return new AudioOverlayView(context, article, (AudioOverlay) overlay, orientation,
                    _bindingService, _executor, _activityLifecycleService, _threadUtils,
                    _mediaUtils, _mediaManager, _instantViewingUtils, _bitmapFactory, _bitmapUtils,
                    _signalFactory);

        } else {
            // Overlay types not listed above get no view.
            return null;
        }
    }

    /**
     * Builds up to three ImageOverlayView layers for one image overlay. When more than the
     * full-resolution layer exists, it wraps them in a CrossfadeOverlayView.
     */
    private IOverlayView contentForImageOverlay(Context context, Article article,
            ImageOverlay imageOverlay, Orientation orientation) {
        Asset asset, pdfThumbnail;
        // Any orientation other than PORTRAIT takes the landscape asset and thumbnail.
        if (orientation == Orientation.PORTRAIT) {
            asset = imageOverlay.portraitAsset;
            pdfThumbnail = imageOverlay.portraitPdfThumbnail;
        } else {
            asset = imageOverlay.landscapeAsset;
            pdfThumbnail = imageOverlay.landscapePdfThumbnail;
        }
        
        if (asset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s",
                    orientation);
            return null;
        }
        
        ImageOverlayView thumbnailView = null;
        // PDF-backed images are kept out of memory caching. The same flag goes to every layer,
        // including the thumbnail layer.
        boolean allowMemoryCaching = !(asset instanceof PdfAsset);

        if (pdfThumbnail != null) {
            // When the main asset is a PDF, the renderer is built for the thumbnail asset.
            // Otherwise it is built for the main asset, while pdfThumbnail is still passed as the
            // view's asset. This layer loads at OVERLAY_BACKGROUND priority.
            thumbnailView = new ImageOverlayView(context, article, imageOverlay, pdfThumbnail,
                    orientation, ((asset instanceof PdfAsset)
                            ? _rendererFactory.rendererForAsset(article, pdfThumbnail)
                            : _rendererFactory.rendererForAsset(article, asset)),
                    LoadPriority.ContentType.OVERLAY_BACKGROUND, _signalFactory, allowMemoryCaching);
        }
        
        // For a PDF, this layer differs from the trimmed layer below only in the last boolean
        // passed to rendererForPdfAsset (false here, true there) and in its load priority. Raster
        // assets use the generic renderer.
        IOverlayView fullResView = new ImageOverlayView(context, article, imageOverlay, asset,
                orientation, ((asset instanceof PdfAsset)
                        ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true,
                                false)
                        : _rendererFactory.rendererForAsset(article, asset)),
                LoadPriority.ContentType.OVERLAY, _signalFactory, allowMemoryCaching);

        ImageOverlayView trimmedView = null;

        // Only PDF assets get this third layer, loaded at OVERLAY_VIEWPORT priority.
        if (asset instanceof PdfAsset) {
            trimmedView = new ImageOverlayView(context, article, imageOverlay, asset,
                    orientation, _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset,
                            true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory,
                    allowMemoryCaching);
        }
        
        // For example, a raster asset with no thumbnail leaves both extra layers null, so the
        // plain ImageOverlayView is returned unwrapped. A PDF asset always has a trimmed layer and
        // is therefore always wrapped.
        if ((trimmedView != null) || (thumbnailView != null)) {
            fullResView = new CrossfadeOverlayView(context,
                    LoadPriority.ContentType.OVERLAY, thumbnailView, fullResView,
                    trimmedView, _signalFactory, article, imageOverlay, -1);
        }
        
        // The description is set on the outermost view, so when a crossfade was built it lands on
        // the wrapper, not on the inner layers.
        if (imageOverlay.contentDescriptionForAutomation != null) {
            fullResView.getView().setContentDescription(
                    imageOverlay.contentDescriptionForAutomation);
        }
        
        return fullResView;
    }

    /**
     * Rewrites a hyperlink as an equivalent button overlay with one click binding that opens its
     * URI, then builds it through the normal button path.
     */
    private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article,
            HyperlinkOverlay hyperlinkOverlay, IOverlayDataStore dataStore, Orientation orientation) {
        Rect bounds = (orientation == Orientation.PORTRAIT)
                ? hyperlinkOverlay.portraitBounds
                : hyperlinkOverlay.landscapeBounds;
        
        // Bounds for the current orientation are required because the synthetic state assets are
        // sized from them. Without bounds, null is returned.
        if (bounds == null) {
            return null;
        }

        ButtonOverlay buttonOverlay = new ButtonOverlay(hyperlinkOverlay.id);
        // Both orientations' bounds are copied even though only the current one was checked, so
        // the other may be null.
        buttonOverlay.portraitBounds = hyperlinkOverlay.portraitBounds;
        buttonOverlay.landscapeBounds = hyperlinkOverlay.landscapeBounds;
        buttonOverlay.contentDescriptionForAutomation = hyperlinkOverlay.contentDescriptionForAutomation;
        // The hyperlink's URI, confirmation flag and open-in-application flag all travel in a
        // single OpenLinkAction fired on CLICK.
        OnEventOverlayBinding b = new OnEventOverlayBinding(
                OnEventOverlayBinding.Type.CLICK);
        b.action = new OpenLinkAction(hyperlinkOverlay.uri,
                hyperlinkOverlay.requestNavigationConfirmation,
                hyperlinkOverlay.openInApplication);
        buttonOverlay.bindings.add(b);
        if (hyperlinkOverlay.upStateAssetUri != null) {
            // One RasterAsset serves both orientations and is sized from the current orientation's
            // bounds. For example, bounds of 10,20 to 110,70 give a 100 by 50 dimension.
            buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset =
                    new RasterAsset(hyperlinkOverlay.upStateAssetUri, new Dimension(
                            bounds.width(), bounds.height()));
        }
        if (hyperlinkOverlay.downStateAssetUri != null) {
            buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset =
                    new RasterAsset(hyperlinkOverlay.downStateAssetUri,
                            new Dimension(bounds.width(), bounds.height()));
        }
        ButtonOverlayView view = contentForButtonOverlay(context, article, buttonOverlay,
                dataStore, orientation);
        // Own tracking is turned off on the button view built for a hyperlink.
        // contentForButtonOverlay always constructs a view, so this call runs whenever bounds were
        // present.
        view.getTracker().setOwnTrackingEnabled(false);
        return view;
    }

    private ButtonOverlayView contentForButtonOverlay(Context context, Article article,
            ButtonOverlay buttonOverlay, IOverlayDataStore dataStore, Orientation orientation) {
        // Shared by real button overlays and by the synthetic ones made from hyperlinks.
        return new ButtonOverlayView(article, buttonOverlay, dataStore, context, orientation,
                _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
    }

    private MultiStateOverlayView contentForContainerOverlay(Context context, Article article,
            MultiStateOverlay multiStateOverlay, IOverlayDataStore dataStore,
            Orientation orientation) {
        // Passes this factory itself into the view, along with a new PlaySlideshowTaskFactory for
        // each view.
        return new MultiStateOverlayView(article, multiStateOverlay, dataStore, context,
                orientation, this, _activityLifecycleService,
                new MultiStateOverlayView.PlaySlideshowTaskFactory(),
                _signalFactory, _threadUtils, _bindingService);
    }

    /**
     * This is package-private. It builds a StateView for one state of a multi-state overlay,
     * passing on this factory and the parent's tracker.
     */
    StateView createStateView(Context context, Article article, MultiStateOverlay.State state,
            IOverlayDataStore dataStore, Orientation orientation, OverlayTracker parentTracker) {
        return new StateView(context, article, state, dataStore, orientation, this,
                _folioViewUtils, _threadUtils, parentTracker, _signalFactory);
    }

    /**
     * The package name comes from MainApplication's application context, not from a
     * caller-supplied Context.
     */
    RemoteViews getViewForAudioNotification() {
        return new RemoteViews(MainApplication.getAppContext().getPackageName(),
                R.layout.notification_audio);
    }

    /**
     * Returns a new, unconfigured builder on each call.
     */
    NotificationCompat.Builder getBuilderForAudioNotification(Context ctx) {
        return new NotificationCompat.Builder(ctx);
    }

}
