/*
 * Sorts a shuffled list of LoadPriority values and checks the resulting order of content loads.
 */
package mx.org.cydemex.gaceta.content;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mx.org.cydemex.gaceta.content.LoadPriority.ContentType;
import mx.org.cydemex.gaceta.content.delegates.IContentLifecycle.LifecycleState;

import org.junit.Test;

public class LoadPriorityTest {

	/** Renders run in view first, then near, then far; focused first; cheap layers before sharp ones. */
	@Test
	public void contentInViewAndFocusedAndCheapRendersFirst() {
		LoadPriority inViewBackground = new LoadPriority(LifecycleState.IN_VIEW, ContentType.TILE_BACKGROUND, true);
		LoadPriority inViewForeground = new LoadPriority(LifecycleState.IN_VIEW, ContentType.TILE_FOREGROUND, true);
		LoadPriority inViewViewport = new LoadPriority(LifecycleState.IN_VIEW, ContentType.TILE_VIEWPORT, true);
		LoadPriority inViewUnfocused = new LoadPriority(LifecycleState.IN_VIEW, ContentType.TILE_BACKGROUND, false);
		LoadPriority near = new LoadPriority(LifecycleState.NEAR, ContentType.TILE_BACKGROUND, true);
		LoadPriority far = new LoadPriority(LifecycleState.FAR, ContentType.TILE_BACKGROUND, true);
		List<LoadPriority> order = Arrays.asList(far, inViewViewport, near, inViewUnfocused, inViewForeground, inViewBackground);
		// Arrays.asList gives a fixed-size list, which Collections.sort can still reorder in
		// place.
		Collections.sort(order);
		// The order shows the precedence of the keys: lifecycle state first, then focus, then
		// content type. For example, the unfocused in-view background sorts after the focused
		// in-view viewport, yet before the focused near one.
		assertEquals(Arrays.asList(inViewBackground, inViewForeground, inViewViewport, inViewUnfocused, near, far), order);
	}
}
