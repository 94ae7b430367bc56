/*
 * Holds the playback state of one video overlay: seek time and playing flag, each with a change
 * signal, plus a finished-playing seek time and an analytics tracker. Setters write under the
 * inherited write lock and then, when given DispatchChange.YES, dispatch the producer object after
 * the lock is released. Instances are created and cached per overlay by FolioViewModel.getOverlay.
 */
package mx.org.cydemex.gaceta.folioview.model;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.analytics.overlays.VideoOverlayTracker;
import mx.org.cydemex.gaceta.content.overlays.CustomVideoView;
import mx.org.cydemex.gaceta.foliomodel.VideoOverlay;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * Video overlay view model.
 * 
 */
public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {

    /**
     * Starts at 0 and reset returns it there.
     */
    private int _seekTime = 0;
    private boolean _isPlaying = false;
    /**
     * Starts at -1 and only setFinishedSeekTime changes it; it takes no lock and reset leaves it
     * as is.
     */
    private int _finishedPlayingSeekTime = -1;

    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal;
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal;
    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay model, Article article) {
        super(model, article);

        // _signalFactory is already set here because the ContentViewModel constructor injected it.
        _seekTimeChangedSignal =  _signalFactory.createSignal();
        _isPlayingChangedSignal = _signalFactory.createSignal();

        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The tracker is built last and kept for this object's lifetime; getTracker returns this
        // one instance.
        _tracker = new VideoOverlayTracker(model, article);
    }

    /************************************************************************/
    /******************************* Seek Time ******************************/
    /************************************************************************/

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    public void setSeekTime(int seekTime, CustomVideoView eventProducer, DispatchChange dispatchNotification) {
        _writeLock.lock();
        try {
            _seekTime = seekTime;
        } finally {
            _writeLock.unlock();
        }

        // The signal fires after the write lock is released, so listeners on other threads reading
        // getSeekTime are not blocked; with NO only the value changes.
        if (dispatchNotification == DispatchChange.YES) {
            // The payload is the view that made the change, not the new time; listeners read the
            // time through getSeekTime.
            _seekTimeChangedSignal.dispatch(eventProducer);
        }
    }

    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    /************************************************************************/
    /******************************* Playing ********************************/
    /************************************************************************/

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    public void setPlaying(boolean isPlaying, Object eventProducer, DispatchChange dispatchNotification) {
        _writeLock.lock();
        try {
            _isPlaying = isPlaying;
        } finally {
            _writeLock.unlock();
        }

        if (dispatchNotification == DispatchChange.YES) {
            // As with seek time, the payload is the producer, and the new state is read back
            // through isPlaying.
            _isPlayingChangedSignal.dispatch(eventProducer);
        }
    }

    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    public void setFinishedSeekTime(int seekTime) {
        _finishedPlayingSeekTime = seekTime;
    }

    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    /**
     * Both fields change under one write lock, so a reader never sees one reset without the other;
     * no signal is dispatched.
     */
    public void reset() {
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

     /************************************************************************/
    /******************************* Tracker ********************************/
    /************************************************************************/

    public VideoOverlayTracker getTracker() {
        return _tracker;
    }
}
