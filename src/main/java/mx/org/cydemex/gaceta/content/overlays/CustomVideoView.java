package mx.org.cydemex.gaceta.content.overlays;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import mx.org.cydemex.gaceta.analytics.overlays.VideoOverlayTracker;
import mx.org.cydemex.gaceta.folioview.model.ContentViewModel.DispatchChange;
import mx.org.cydemex.gaceta.folioview.model.VideoOverlayViewModel;

/**
 * Plays the video of a video overlay and reports each play, pause and seek to the overlay's view
 * model, with itself as the producer, so that listeners can skip changes they made themselves. It
 * also reports the playback to the overlay's tracker.
 */
public class CustomVideoView extends VideoView
{
    private VideoOverlayViewModel _viewModel = null;
    /**
     * Whether this playback has started since the view model was set, or since the last completion
     * or stop. It decides between tracking a start and a resume.
     */
    private boolean _hasStarted = false;

    public CustomVideoView(Context context)
    {
        super(context);
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                if (_viewModel != null)
                {
                    // The seek time is reset to 0 without dispatch, so listeners get a single
                    // dispatch, the playing change, and both values are already set when it
                    // arrives.
                    final int position = getCurrentPosition();
                    _viewModel.setFinishedSeekTime(position);
                    _viewModel.getTracker().trackVideoStop(position);
                    _viewModel.setSeekTime(0, CustomVideoView.this, DispatchChange.NO);
                    _viewModel.setPlaying(false, CustomVideoView.this, DispatchChange.YES);
                }
                _hasStarted = false;
            }
        });
    }

    public void setViewModel(VideoOverlayViewModel viewModel)
    {
        _viewModel = viewModel;
        _hasStarted = false;
    }

    @Override
    public void start()
    {
        super.start();
        if (_viewModel != null)
        {
            final VideoOverlayTracker tracker = _viewModel.getTracker();
            if (_hasStarted)
            {
                tracker.trackVideoResume(getCurrentPosition());
            }
            else
            {
                tracker.trackVideoStart(getCurrentPosition(), getDuration());
            }
            _viewModel.setPlaying(true, this, DispatchChange.YES);
        }
        // Set even with no view model, so a later start() after setViewModel still counts as a
        // fresh start.
        _hasStarted = true;
    }

    @Override
    public void pause()
    {
        // Read before super.pause(), which makes isPlaying() false. Pausing an already paused
        // video is not tracked, but the state is still pushed.
        final boolean wasPlaying = isPlaying();
        super.pause();
        if (_viewModel != null)
        {
            final int position = getCurrentPosition();
            if (wasPlaying)
            {
                _viewModel.getTracker().trackVideoPause(position);
            }
            // Stored without dispatch; the single playing dispatch below carries both values.
            _viewModel.setSeekTime(position, this, DispatchChange.NO);
            _viewModel.setPlaying(false, this, DispatchChange.YES);
        }
    }

    @Override
    public void seekTo(int msec)
    {
        super.seekTo(msec);
        if (_viewModel != null)
        {
            _viewModel.setSeekTime(msec, this, DispatchChange.YES);
        }
    }

    /**
     * Follows a change made elsewhere (by the full-screen player) without reporting it again.
     */
    void seekToSilently(int msec)
    {
        super.seekTo(msec);
    }

    void startSilently()
    {
        super.start();
        // Marks the playback as started, so a later start() is tracked as a resume.
        _hasStarted = true;
    }

    void pauseSilently()
    {
        super.pause();
    }

    /**
     * Stops for good: the playback is reported stopped and the player is released.
     */
    public void stop()
    {
        // Only a playback that has started is reported. Nothing is dispatched here, since both
        // changes use DispatchChange.NO.
        if (_viewModel != null && _hasStarted)
        {
            final int position = getCurrentPosition();
            _viewModel.getTracker().trackVideoStop(position);
            _viewModel.setSeekTime(position, this, DispatchChange.NO);
            _viewModel.setPlaying(false, this, DispatchChange.NO);
        }
        _hasStarted = false;
        // Runs after the position is read, since the player is released here.
        stopPlayback();
    }
}
