/*
 * Checks overlay views built from sample articles the way the reader builds them. Each view comes
 * from the overlay factory of a freshly created BackgroundAudioService, is shown, and is awaited
 * until ready. Results are read back through the UI: by drawing a view and searching Robolectric's
 * canvas description for asset names, by the state of VideoView widgets, and by the activities and
 * services Robolectric records. A test must set _article before calling overlayView, which reads
 * its portrait tiles.
 */
package mx.org.cydemex.gaceta.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.time.Duration;
import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.content.ContentTestCase;
import mx.org.cydemex.gaceta.content.overlays.binding.OverlayActionTasks;
import mx.org.cydemex.gaceta.foliomodel.AudioOverlay;
import mx.org.cydemex.gaceta.foliomodel.OnEventOverlayBinding;
import mx.org.cydemex.gaceta.foliomodel.OverlayActionGroup;
import mx.org.cydemex.gaceta.foliomodel.SleepOverlayAction;
import mx.org.cydemex.gaceta.foliomodel.Tile;
import mx.org.cydemex.gaceta.library.operation.OperationFactory;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class OverlayViewTest extends ContentTestCase {

	/**
	 * A new folder for each test, deleted after it; the archive test copies the sample folio into
	 * it.
	 */
	@Rule
	public TemporaryFolder _temp = new TemporaryFolder();

	/**
	 * Set by each test before overlayView is called, since overlayView takes its tiles from here.
	 */
	private Article _article;

	/**
	 * Finds the overlay by id on the portrait tile at tileIndex, has the factory build its view
	 * for portrait with null as the fourth argument, and shows it; the view may still be loading,
	 * so callers pass it to waitReady before checking it.
	 */
	private IOverlayView overlayView(int tileIndex, String id) {
		Tile tile = _article.getPortraitTiles().get(tileIndex);
		// OverlayFactory is no entry point of the graph: the audio service holds the graph's one.
		OverlayFactory factory = Robolectric.buildService(BackgroundAudioService.class).create().get()._overlayFactory;
		IOverlayView view = factory.contentForOverlay(app(), _article, overlay(tile, id), null,
				Orientation.PORTRAIT);
		showInView(view);
		return view;
	}

	/**
	 * Measures exactly 300 by 200 and lays out at the origin, because a view never measured and
	 * laid out has no size to draw; the returned description lists the draw calls, which the tests
	 * search for asset file names.
	 */
	private static String drawn(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 200);
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	/**
	 * Searches only direct children and returns the first VideoView; the AssertionError makes a
	 * missing video fail the test.
	 */
	private static VideoView videoViewIn(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof VideoView) {
				return (VideoView) group.getChildAt(i);
			}
		}
		throw new AssertionError("no video view");
	}

	@Test
	public void tappingAButtonRunsItsActionOnItsTarget() throws Exception {
		_article = openSampleArticle("a1");
		final IOverlayView slides = overlayView(1, "slides");
		IOverlayView button = overlayView(1, "next");
		waitReady(slides);
		waitReady(button);
		// Before the tap the first state's image is drawn.
		assertTrue(drawn(slides.getView()).contains("state1.png"));

		// The button's binding runs "nextState" on the multi-state overlay "slides", off the UI thread.
		assertTrue(button.getView().performClick());
		waitFor("state 2 shown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll moves the main looper's clock 400 ms forward so that delayed UI work,
				// such as the state change, runs before the view is drawn again.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
				String drawn = drawn(slides.getView());
				// Requiring state1 to be gone as well rules out both states being drawn at once.
				return drawn.contains("state2.png") && !drawn.contains("state1.png");
			}
		}, 10000);
	}

	@Test
	public void parallelGroupRunsEachLoopAndStopsWhenInterrupted() throws Exception {
		// One sleep of 200 ms, three times over: each round waits for its actions.
		OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.PARALLEL);
		SleepOverlayAction sleep = new SleepOverlayAction();
		sleep.timeInMs = 200;
		group.actions.add(sleep);
		group.loopCount = 3;
		long start = System.currentTimeMillis();
		// run() is called on the test thread, so it returns only after all loops; at least 3 × 200
		// = 600 ms must have passed.
		OverlayActionTasks.createTaskForAction(group, null, "group", OnEventOverlayBinding.Type.CLICK, null).run();
		assertTrue(System.currentTimeMillis() - start >= 600);

		// An endless group ends when its thread is interrupted.
		group.actions.add(sleep);
		group.loopCount = -1;
		Thread thread = new Thread(OverlayActionTasks.createTaskForAction(group, null, "group", OnEventOverlayBinding.Type.CLICK, null));
		// A daemon thread cannot keep the test JVM running if it fails to end.
		thread.setDaemon(true);
		thread.start();
		// After 300 ms the interrupt lands inside the second round of sleeps.
		Thread.sleep(300);
		thread.interrupt();
		// Waits at most 5 s; a live thread after that means the interrupt did not end the group.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void videoPlaysAndKeepsItsPositionThroughFullScreen() throws Exception {
		_article = openSampleArticle("a2");
		IOverlayView video = overlayView(0, "video");
		waitReady(video);
		ViewGroup inline = (ViewGroup) video.getView();
		VideoView inlineVideo = videoViewIn(inline);
		// Playing first and seeking to 1500 ms gives the full screen a position and a playing
		// state to carry over.
		inline.findViewById(R.id.video_controls_play_pause).performClick();
		assertTrue(inlineVideo.isPlaying());
		inlineVideo.seekTo(1500);

		inline.findViewById(R.id.video_controls_fullscreen).performClick();
		// Robolectric records the start instead of launching it, so the test builds the activity
		// itself from that intent.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<FullscreenVideoActivity> controller = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup();
		ViewGroup fullscreen = (ViewGroup) controller.get().findViewById(android.R.id.content);
		VideoView fullscreenVideo = videoViewIn((ViewGroup) fullscreen.getChildAt(0));
		assertEquals(1500, fullscreenVideo.getCurrentPosition());
		assertTrue(fullscreenVideo.isPlaying());
		assertFalse(inlineVideo.isPlaying());
		fullscreenVideo.seekTo(2500);

		// Leaving full screen hands position and playing state back to the inline video.
		controller.get().findViewById(R.id.video_controls_fullscreen).performClick();
		// Ending the full-screen lifecycle and then idling the main looper lets the hand-back run
		// before the inline video is checked for 2500 ms and playing.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2500, inlineVideo.getCurrentPosition());
		assertTrue(inlineVideo.isPlaying());
	}

	@Test
	public void archivingTheFolioStopsItsPlayingAudio() throws Exception {
		// Archiving deletes the folio's files: a copy is archived.
		_article = openArticle(copySampleFolio(_temp.newFolder("sample1")), "a2");
		final AudioOverlayView audio = (AudioOverlayView) overlayView(0, "audio");
		waitReady(audio);
		// Registers the audio's data source with the shadow media player as 60000 ms long and
		// ready without delay, so playback can start under Robolectric.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), ((AudioOverlay) audio.getData()).uri),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		audio.performClick();
		waitFor("audio playing", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return audio.isPlaying();
			}
		}, 10000);

		// It plays on in the background service, with its ongoing notification.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(BackgroundAudioService.class.getName(), service.getComponent().getClassName());
		// create() followed by startCommand with flags 0 and start id 1 runs the service for the
		// recorded intent.
		BackgroundAudioService audioService = Robolectric.buildService(BackgroundAudioService.class, service).create().startCommand(0, 1).get();
		Notification notification = shadowOf(audioService).getLastForegroundNotification();
		assertEquals(0x7f03000e, notification.contentView.getLayoutId());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		get(OperationFactory.class).createFolioArchive(_folio).start(get(BackgroundExecutor.class));
		waitFor("audio stopped", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !audio.isPlaying();
			}
		}, 10000);
		// Archiving also asks the background audio service to stop.
		assertEquals(BackgroundAudioService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}
}
