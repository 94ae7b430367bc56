/*
 * Drives a CustomVideoView from a bar of controls. Two runnables posted on this view share its
 * state. The updater refreshes position, duration and the play/pause icon every 500 ms while a
 * video is attached. The hider removes the bar 3 seconds after the last show() if the video is
 * playing. Seek bar values are milliseconds, so a drag seeks the video directly, and while the
 * thumb is held the updater leaves the bar alone.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import mx.org.cydemex.gaceta.R;

/**
 * Play/pause, the position with a seek bar and the duration, and a full-screen toggle for a
 * CustomVideoView. While the video plays, the controls hide a few seconds after they were shown;
 * show() brings them back.
 */
public class CustomVideoControls extends LinearLayout
{
    private static final int UPDATE_INTERVAL = 500;
    /**
     * Milliseconds the controls stay up after show() before the hider checks playback.
     */
    private static final int HIDE_DELAY = 3000;

    private final ImageButton _playPauseButton;
    private final TextView _positionText;
    private final SeekBar _seekBar;
    private final TextView _durationText;
    private final ImageButton _fullscreenButton;
    private CustomVideoView _videoView = null;
    /**
     * True while the user drags the seek bar. update() does nothing then, so it cannot pull the
     * thumb back to the playing position.
     */
    private boolean _isTracking = false;

    private final Runnable _updater = new Runnable() {
        @Override
        public void run()
        {
            update();
            if (_videoView != null)
            {
                // The loop reposts itself only while a video is attached. Setting the video to
                // null ends it after the current run.
                postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    private final Runnable _hider = new Runnable() {
        @Override
        public void run()
        {
            if (_videoView != null && _videoView.isPlaying())
            {
                // A paused video keeps its controls on screen; they hide only during playback.
                setVisibility(View.GONE);
            }
        }
    };

    public CustomVideoControls(Context context)
    {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundColor(0x80000000);
        inflate(context, R.layout.custom_video_controls, this);
        _playPauseButton = findViewById(R.id.video_controls_play_pause);
        _positionText = findViewById(R.id.video_controls_position);
        _seekBar = findViewById(R.id.video_controls_seek_bar);
        _durationText = findViewById(R.id.video_controls_duration);
        _fullscreenButton = findViewById(R.id.video_controls_fullscreen);

        _playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (_videoView != null)
                {
                    if (_videoView.isPlaying())
                    {
                        _videoView.pause();
                    }
                    else
                    {
                        _videoView.start();
                    }
                    // Restarts the hide delay and refreshes the icon at once, rather than waiting
                    // for the next update.
                    show();
                }
            }
        });
        _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && _videoView != null)
                {
                    // progress is in milliseconds, because setMax is given the duration in
                    // milliseconds, so it goes to seekTo unchanged.
                    _videoView.seekTo(progress);
                    _positionText.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                _isTracking = true;
                // Keeps the controls from hiding in the middle of a drag. onStopTrackingTouch
                // calls show() to start the delay again.
                removeCallbacks(_hider);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                _isTracking = false;
                show();
            }
        });
    }

    /**
     * The video these controls drive; null detaches them.
     */
    public void setVideoView(CustomVideoView videoView)
    {
        _videoView = videoView;
        // Removing the updater first means at most one update loop runs, even when one video
        // replaces another.
        removeCallbacks(_updater);
        if (videoView != null)
        {
            post(_updater);
        }
    }

    public void setOnFullscreenClickListener(OnClickListener listener)
    {
        _fullscreenButton.setOnClickListener(listener);
    }

    /**
     * Shows the controls; they hide again after a while if the video plays.
     */
    public void show()
    {
        setVisibility(View.VISIBLE);
        update();
        removeCallbacks(_hider);
        postDelayed(_hider, HIDE_DELAY);
    }

    private void update()
    {
        if (_videoView == null || _isTracking)
        {
            return;
        }
        // Negative values from the player are clamped to 0, so the seek bar range stays valid.
        final int duration = Math.max(_videoView.getDuration(), 0);
        final int position = Math.max(_videoView.getCurrentPosition(), 0);
        _seekBar.setMax(duration);
        _seekBar.setProgress(position);
        _positionText.setText(formatTime(position));
        _durationText.setText(formatTime(duration));
        _playPauseButton.setImageResource(_videoView.isPlaying()
                ? R.drawable.video_controls_pause
                : R.drawable.video_controls_play);
    }

    private static String formatTime(int ms)
    {
        // For example, 125000 ms is 125 s and formats as "2:05". An hour or more shows minutes
        // above 59, such as "75:00".
        final int seconds = ms / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Nothing stays posted while detached. onAttachedToWindow starts the updater again.
        removeCallbacks(_updater);
        removeCallbacks(_hider);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        removeCallbacks(_updater);
        if (_videoView != null)
        {
            post(_updater);
        }
    }
}
