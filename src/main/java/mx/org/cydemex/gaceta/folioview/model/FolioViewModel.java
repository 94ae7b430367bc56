/*
 * Holds the app-wide viewing state for the current folio: the folio itself, its anchor scale, the
 * orientation, a cache of overlay view models and the fullscreen video overlay. setCurrentFolio
 * forwards the folio to the binding service; on a switch away from a non-null folio it detaches
 * scroll listeners from the old folio and its articles and clears the overlay cache, then resets
 * the scale and dispatches a change message. getOverlay creates overlay view models lazily and
 * reuses them until the folio changes. Scalar accessors synchronize on the instance, while the
 * overlay map is guarded by its own monitor.
 */
package mx.org.cydemex.gaceta.folioview.model;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.content.overlays.binding.OverlayBindingActionService;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.SupportedOrientations;
import mx.org.cydemex.gaceta.foliomodel.VideoOverlay;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.signal.ChangeSignalMessage;
import mx.org.cydemex.gaceta.signal.SignalFactory;

@Singleton
public class FolioViewModel {

    private volatile Folio _currentFolio = null;

    private volatile float _currentFolioAnchorScale = 1;

    private volatile Orientation _currentOrientation = null;

    /**
     * Guarded by its own monitor rather than the instance lock, so getOverlay does not take the
     * instance lock.
     */
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();

    private VideoOverlayViewModel _fullscreenVideoOverlay = null;

    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;

    private OverlayBindingActionService _bindingService;

    @Inject
    public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory sf) {
        super();

        _bindingService = bindingService;
        _currentFolioChangedSignal = sf.createSignal();
    }

    public synchronized void setCurrentFolio(Folio currentFolio) {

        // The binding service is updated on every call, even when the same folio is passed again.
        _bindingService.setCurrentFolio(currentFolio);

        synchronized (_currentOverlays) {
            // Passing the same folio again keeps listeners and cached overlays; only a switch away
            // from a non-null folio clears them.
            if (_currentFolio != null && _currentFolio != currentFolio) {
                _currentFolio.getScrollPositionChangedSignal().removeAll();
                for (Article article : _currentFolio.getArticles()) {
                    article.getScrollPositionChangedSignal().removeAll();
                }

                _currentOverlays.clear();
            }
        }

        ChangeSignalMessage<Folio> msg = null;

        if (_currentFolio != currentFolio) {
            // The message carries old and new folio with this object as sender; a first call, for
            // example, reports a change from null to the new folio.
            msg = new ChangeSignalMessage<Folio>(_currentFolio, currentFolio, this);
        }

        _currentFolio = currentFolio;
        // The scale returns to 1 on every call, also when the folio is unchanged.
        _currentFolioAnchorScale = 1.0f;

        if (msg != null) {
            // Dispatch follows the assignment, so listeners calling getCurrentFolio see the new
            // folio; the instance lock is still held while listeners run.
            _currentFolioChangedSignal.dispatch(msg);
        }
    }

    public synchronized Folio getCurrentFolio() {
        return _currentFolio;
    }

    public synchronized void setCurrentFolioAnchorScale(float anchorScale) {
        _currentFolioAnchorScale = anchorScale;
    }

    public synchronized float getCurrentFolioAnchorScale() {
        return _currentFolioAnchorScale;
    }

    public synchronized void setCurrentOrientation(Orientation currentOrientation) {
        _currentOrientation = currentOrientation;
    }

    public synchronized Orientation getCurrentOrientation() {
        return _currentOrientation;
    }

    /************************************************************************/
    /******************************* Overlays *******************************/
    /************************************************************************/

    public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
        ContentViewModel<?> value = null;

        synchronized (_currentOverlays) {
            value = _currentOverlays.get(overlay);

            // Only a VideoOverlay gets a view model; any other overlay yields null and nothing is
            // cached, so each later call checks again.
            if (value == null) {
                if (overlay instanceof VideoOverlay) {
                    value = new VideoOverlayViewModel((VideoOverlay) overlay, article);

                    // The article given on the first request is bound into the model; later calls
                    // with another article get this cached instance.
                    _currentOverlays.put(overlay, value);
                }
            }
        }

        return value;
    }

    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel fullscreenViewModel) {
        _fullscreenVideoOverlay = fullscreenViewModel;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    /************************************************************************/
    /****************************** Orientation *****************************/
    /************************************************************************/

    public SupportedOrientations getOrientationToRequest() {
        // Delegates to the current folio, so setCurrentFolio must have been called with a non-null
        // folio first.
        return _currentFolio.getSupportedOrientations();
    }

    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
        return _currentFolioChangedSignal;
    }

}
