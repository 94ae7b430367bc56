/*
 * Shows one video overlay full screen, taken from FolioViewModel on create. Playback resumes at
 * the overlay's seek time and playing state through the silent methods of CustomVideoView, so this
 * setup is not reported back. When the activity is finishing, onPause reads the position and
 * playing state, clears the full-screen overlay, and writes both back to the overlay's view model
 * with dispatch.
 */
package mx.org.cydemex.gaceta.content.overlays;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.folioview.model.ContentViewModel.DispatchChange;
import mx.org.cydemex.gaceta.folioview.model.FolioViewModel;
import mx.org.cydemex.gaceta.folioview.model.VideoOverlayViewModel;
import mx.org.cydemex.gaceta.utils.DpsActivity;

/**
 * Plays the video that FolioViewModel holds as the full-screen video, from the position and in
 * the playing state the overlay left it in. When it finishes it gives both back to the view model,
 * so the overlay goes on from there.
 */
public class FullscreenVideoActivity extends DpsActivity
{
    @Inject
    FolioViewModel _folioViewModel;

    private VideoOverlayViewModel _viewModel = null;
    private CustomVideoView _videoView = null;
    private CustomVideoControls _controls = null;

    public FullscreenVideoActivity()
    {
        // Injection happens in the constructor, so _folioViewModel is set before onCreate reads
        // it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _viewModel = _folioViewModel.getFullscreenVideoOverlay();
        if (_viewModel == null)
        {
            // With no overlay to show, the activity closes at once. onPause then skips its work
            // because _videoView is still null.
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(0xFF000000);
        _videoView = new CustomVideoView(this);
        _videoView.setViewModel(_viewModel);
        container.addView(_videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        _controls = new CustomVideoControls(this);
        _controls.setVideoView(_videoView);
        _controls.setOnFullscreenClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        container.addView(_controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                _controls.show();
            }
        });
        setContentView(container);

        _videoView.setVideoURI(_viewModel.model.uri);
        // The silent calls only follow the view model's values. startSilently also marks the video
        // as started, so a later start() from the controls is tracked as a resume.
        _videoView.seekToSilently(_viewModel.getSeekTime());
        if (_viewModel.isPlaying())
        {
            _videoView.startSilently();
        }
        _controls.show();
    }

    @Override
    protected void onPause()
    {
        if (_videoView != null)
        {
            if (isFinishing())
            {
                // This runs only when finishing. A pause for any other reason keeps the activity
                // and goes through pause(), which reports the pause to the view model and the
                // tracker.
                handBack();
            }
            else if (_videoView.isPlaying())
            {
                _videoView.pause();
            }
        }
        super.onPause();
    }

    /**
     * Gives the position and playing state back to the overlay, once.
     */
    private void handBack()
    {
        // Read before pauseSilently, which would make isPlaying false and lose whether the video
        // was running.
        final int position = _videoView.getCurrentPosition();
        final boolean playing = _videoView.isPlaying();
        _videoView.pauseSilently();
        // Detaching the controls ends their update loop.
        _controls.setVideoView(null);
        _folioViewModel.setFullscreenVideoOverlay(null);
        // The seek time is given the video view as its producer and is set before the playing
        // state.
        _viewModel.setSeekTime(position, _videoView, DispatchChange.YES);
        _viewModel.setPlaying(playing, this, DispatchChange.YES);
        _videoView.stopPlayback();
        // Cleared so that a later onPause finds no video and does nothing.
        _videoView = null;
    }
}
