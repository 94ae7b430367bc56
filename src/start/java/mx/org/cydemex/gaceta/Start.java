package mx.org.cydemex.gaceta;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import mx.org.cydemex.gaceta.library.CoverView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import server.ReplacementServer;

/**
 * The host's part of a start, as a device would do it: the replacement server answers on the settings' port,
 * Robolectric creates MainApplication and launches LibraryActivity from the manifest. It then prints what the
 * screen shows and writes target/library.png. Run it with `mvn -B -Pstart test`; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The screen is the size the window is laid out and drawn at below (WIDTH x HEIGHT at mdpi), so Robolectric's own
// layout passes and ours agree on the grid's columns instead of rebuilding its rows at each idle.
@Config(qualifiers = "w600dp-h960dp-port-mdpi")
public class Start {

	/**
	 * Must match the qualifiers: at mdpi 1 dp is 1 px, so 600 x 960 dp is 600 x 960 px.
	 */
	private static final int WIDTH = 600;
	private static final int HEIGHT = 960;

	private static ReplacementServer _server;

	// The server is up before Robolectric creates the application, as it would be for a device.
	@BeforeClass
	public static void startServer() throws Exception {
		// The path is relative to the working directory the build runs in.
		_server = new ReplacementServer(new File("stubs/server/content"), ReplacementServer.DEFAULT_PORT);
		_server.start();
	}

	@AfterClass
	public static void stopServer() {
		_server.stop();
	}

	@Test
	public void start() throws Exception {
		// Gives the root file system 1,048,576 blocks with 524,288 free and available, half the
		// volume, so storage checks find room.
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// Waits at most 30 seconds. If that time runs out, whatever has been found is printed and
		// drawn.
		long end = System.currentTimeMillis() + 30000;
		List<CoverView> covers = new ArrayList<CoverView>();
		while (System.currentTimeMillis() < end) {
			// Runs the tasks posted to the main looper, which does not run on its own here.
			shadowOf(Looper.getMainLooper()).idle();
			// Laid out again each round, so views added since the last idle get a size.
			layout(root);
			// Cleared each round, so the count reflects only the latest layout.
			covers.clear();
			findCovers(root, covers);
			// Done once at least one cover shows text and every found cover's image has a
			// drawable.
			if (!covers.isEmpty() && previewsShown(covers)) {
				break;
			}
			// Gives the server and the background threads time to deliver.
			Thread.sleep(100);
		}
		System.out.println("Library: " + covers.size() + " covers");
		for (CoverView cover : covers) {
			System.out.println("  " + texts(cover));
		}
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		// Draws with the sizes from the last layout() call.
		root.draw(new Canvas(bitmap));
		File png = new File("target/library.png");
		OutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	private static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, WIDTH, HEIGHT);
	}

	private static void findCovers(View view, List<CoverView> covers) {
		if (view instanceof CoverView) {
			// Covers with no visible text are not counted.
			if (!texts(view).isEmpty()) {
				covers.add((CoverView) view);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				findCovers(group.getChildAt(i), covers);
			}
		}
	}

	private static boolean previewsShown(List<CoverView> covers) {
		for (CoverView cover : covers) {
			ImageView image = (ImageView) cover.findViewById(R.id.cover_image);
			// A cover without a cover_image view counts as shown.
			if (image != null && image.getDrawable() == null) {
				return false;
			}
		}
		return true;
	}

	private static String texts(View view) {
		StringBuilder result = new StringBuilder();
		// An invisible or gone view contributes nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				result.append(text);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String child = texts(group.getChildAt(i));
				if (!child.isEmpty()) {
					// Non-empty child texts are joined with " | ": texts A and B give "A | B".
					result.append(result.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return result.toString();
	}
}
