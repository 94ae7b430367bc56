/*
 * Attaches handlers to a map's add and remove signals and records each payload, a list of values,
 * to see which calls dispatch. Put dispatches the added value, and remove dispatches the removed
 * value. Removing a missing key dispatches nothing. removeAll and clear dispatch only the values
 * actually present, and nothing when none were.
 */
package mx.org.cydemex.gaceta.signal.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mx.org.cydemex.gaceta.signal.Signal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// MainApplication's graph injects the maps' static signal factory, as at every start.
@RunWith(RobolectricTestRunner.class)
public class SignalingHashMapTest {

	/**
	 * Each dispatch appends its payload, so the outer list's order is the order of dispatches.
	 */
	private final List<List<String>> _added = new ArrayList<List<String>>();
	private final List<List<String>> _removed = new ArrayList<List<String>>();

	// Signals hold their handlers weakly: the test keeps them in fields as the app's callers do.
	private final Signal.Handler<List<String>> _addHandler = new Signal.Handler<List<String>>() {
		@Override
		public void onDispatch(List<String> payload) {
			_added.add(payload);
		}
	};
	private final Signal.Handler<List<String>> _removeHandler = new Signal.Handler<List<String>>() {
		@Override
		public void onDispatch(List<String> payload) {
			_removed.add(payload);
		}
	};

	@Test
	public void putAndRemoveReachTheHandlers() {
		SignalingHashMap<String, String> map = new SignalingHashMap<String, String>();
		map.getAddSignal().add(_addHandler);
		map.getRemoveSignal().add(_removeHandler);

		map.put("a", "A");
		map.remove("a");
		// No such key, so no dispatch: the removed list keeps one payload.
		map.remove("missing");

		assertEquals(Arrays.asList(Arrays.asList("A")), _added);
		assertEquals(Arrays.asList(Arrays.asList("A")), _removed);
	}

	@Test
	public void removeAllAndClearDispatchOnlyWhatWasThere() {
		SignalingHashMap<String, String> map = new SignalingHashMap<String, String>();
		map.put("a", "A");
		map.put("b", "B");
		map.getRemoveSignal().add(_removeHandler);

		// Only "a" is present, so the payload is just A.
		map.removeAll(Arrays.asList("a", "x"));
		map.clear();
		// The map is empty now, so this clear dispatches nothing; the second payload comes from
		// the first clear.
		map.clear();

		assertEquals(Arrays.asList(Arrays.asList("A"), Arrays.asList("B")), _removed);
		assertTrue(map.isEmpty());
	}
}
