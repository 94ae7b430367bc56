package mx.org.cydemex.gaceta.content;

import android.content.Context;
import android.graphics.Rect;

import mx.org.cydemex.gaceta.content.delegates.ContentLifecycleDelegate;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle;
import mx.org.cydemex.gaceta.foliomodel.HtmlAsset;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.ActivityLifecycleService;
import mx.org.cydemex.gaceta.webview.DpsAbstractWebView;

/**
 * An HTML page of an article. The page can be opened at a named anchor, which is then used for the
 * first load only.
 */
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent
{
    private final HtmlAsset _asset;

    public HtmlAssetView(Context context,
                         HtmlAsset asset,
                         LoadPriority.ContentType contentType,
                         String namedAnchor,
                         boolean isTrustedContent,
                         SignalFactory signalFactory,
                         ActivityLifecycleService activityLifecycleService)
    {
        // A page of an article is no overlay, so it has no overlay id.
        super(context, null, activityLifecycleService);
        // Kept so the anchor can be dropped from the URI once the first load has finished.
        _asset = asset;
        // The anchor replaces any fragment the asset URI already has.
        _uri = namedAnchor != null ? asset.uri.buildUpon().fragment(namedAnchor).build() : asset.uri;
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory);

        // Enable the reading API only for trusted content
        setReadingApiEnabled(isTrustedContent);
    }

    /**
     * A page shows while it loads, so it can be displayed as soon as its load has started.
     */
    @Override
    public boolean loadContent()
    {
        final boolean started = super.loadContent();
        // Only raised from NOT_READY, so a repeated load does not lower a page that is already
        // fully ready.
        if (_lifecycleDelegate.getReadyState() == IContentLifecycle.ReadyState.NOT_READY)
        {
            // Set even when super started no load.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.READY_TO_DISPLAY);
        }
        return started;
    }

    @Override
    public void onPageFinished()
    {
        super.onPageFinished();
        // Later loads open the page at its top.
        _uri = _asset.uri;
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULLY_READY);
    }

    /**
     * Kept empty, so the web view is not sent a viewport while zoomed.
     */
    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isScalingAnimated)
    {
        // The web view re-lays its page out itself.
    }
}
