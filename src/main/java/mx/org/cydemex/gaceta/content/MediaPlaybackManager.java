package mx.org.cydemex.gaceta.content;

import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.content.overlays.AudioOverlayView;
import mx.org.cydemex.gaceta.content.overlays.BackgroundAudioService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

/**
 * Keeps track of the audio that is playing: only one plays at a time, it keeps playing in the
 * background service with an ongoing notification, and it stops when its folio is archived.
 */
@Singleton
public class MediaPlaybackManager
{
    private final ThreadUtils _threadUtils;
    /**
     * Volatile because informOfArchive reads it on any thread, while the playback callbacks write
     * it on the UI thread.
     */
    private volatile AudioOverlayView _currentPlayer = null;

    @Inject
    public MediaPlaybackManager(ThreadUtils threadUtils)
    {
        _threadUtils = threadUtils;
    }

    /**
     * The audio that plays now, or null.
     */
    public AudioOverlayView getCurrentPlayer()
    {
        return _currentPlayer;
    }

    /**
     * Called on the UI thread when a player starts: the one playing before is paused and the
     * background service is started for the new one.
     */
    public void onPlaybackStarted(AudioOverlayView player)
    {
        final AudioOverlayView previous = _currentPlayer;
        // Set before the previous player is paused. Its pause calls onPlaybackStopped, which then
        // no longer matches the current player and so leaves the service running.
        _currentPlayer = player;
        if (previous != null && previous != player)
        {
            previous.pause();
        }
        final Context context = MainApplication.getAppContext();
        context.startService(new Intent(context, BackgroundAudioService.class));
    }

    /**
     * Called on the UI thread when a player pauses or stops.
     */
    public void onPlaybackStopped(AudioOverlayView player)
    {
        // A player that was already replaced must not stop the service that the new player still
        // needs.
        if (_currentPlayer == player)
        {
            _currentPlayer = null;
            final Context context = MainApplication.getAppContext();
            context.stopService(new Intent(context, BackgroundAudioService.class));
        }
    }

    /**
     * Stops the audio of the given folio, if any plays. May be called on any thread.
     */
    public void informOfArchive(final Folio folio)
    {
        // Read once, so the check and the stop use the same player even if another one starts
        // meanwhile.
        final AudioOverlayView player = _currentPlayer;
        if (player != null && folio != null && folio.getId().equals(player.getArticle().getFolio().getId()))
        {
            DpsLog.d(DpsLogCategory.AUDIO, "Stopping the audio of archived folio %s", folio.getId());
            // stop touches player state that is used only on the UI thread, so it is posted there.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    player.stop();
                }
            });
        }
    }
}
