/*
 * Keeps an audio overlay playing as a foreground service. Each start command looks up the current
 * player in MediaPlaybackManager. With no player the service stops itself, and a pause action
 * pauses that player. Otherwise it posts an ongoing notification whose button sends the pause
 * action back to this same service.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.content.MediaPlaybackManager;

/**
 * Runs in the foreground, with an ongoing notification, while an audio overlay plays, so the
 * audio goes on when the app is in the background. MediaPlaybackManager starts and stops it. The
 * notification's button pauses the audio.
 */
public class BackgroundAudioService extends Service
{
    public static final String ACTION_PAUSE = "mx.org.cydemex.gaceta.action.PAUSE_AUDIO";
    private static final int NOTIFICATION_ID = 1;

    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    MediaPlaybackManager _mediaPlaybackManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The injected fields are filled here, before the system calls onStartCommand, which reads
        // both of them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final AudioOverlayView player = _mediaPlaybackManager.getCurrentPlayer();
        if (player == null)
        {
            // With nothing to play, the service ends itself. START_NOT_STICKY keeps the system
            // from recreating it later after it is killed.
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_PAUSE.equals(intent.getAction()))
        {
            // Pausing stops this service.
            player.pause();
            return START_NOT_STICKY;
        }

        final RemoteViews views = _overlayFactory.getViewForAudioNotification();
        views.setTextViewText(R.id.notification_audio_title, getString(R.string.audio_notification_title));
        // The button's intent targets this service with ACTION_PAUSE, so a tap arrives back in
        // onStartCommand and takes the pause branch above.
        final Intent pauseIntent = new Intent(this, BackgroundAudioService.class);
        pauseIntent.setAction(ACTION_PAUSE);
        views.setOnClickPendingIntent(R.id.notification_audio_play_pause, PendingIntent.getService(this, 0, pauseIntent, 0));
        final Notification notification = _overlayFactory.getBuilderForAudioNotification(this)
                .setContent(views)
                .setSmallIcon(R.drawable.notification_audio_icon)
                .setOngoing(true)
                .getNotification();
        // Because the id is fixed, every later start command replaces the same notification rather
        // than adding another one.
        startForeground(NOTIFICATION_ID, notification);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
