/*
 * Checks that NetworkUtils follows the system connectivity broadcast. The test clears the shadow
 * ConnectivityManager's active network, and later sets it, then sends CONNECTIVITY_ACTION and
 * drains the main looper so the receiver runs. After each broadcast it reads isOnline and what the
 * network-changed signal dispatched. The handler must be added before the first broadcast, so
 * _dispatched counts only the dispatches that follow.
 */
package mx.org.cydemex.gaceta.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The connectivity broadcast, received by the manifest's receiver, drives NetworkUtils. */
public class NetworkUtilsTest extends AppTestCase {

	/**
	 * Filled by _onChange in dispatch order; a null entry means the signal reported no active
	 * network.
	 */
	private final List<NetworkInfo> _dispatched = new ArrayList<NetworkInfo>();
	// Signals hold their handlers weakly.
	private final Signal.Handler<NetworkInfo> _onChange = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo info) {
			_dispatched.add(info);
		}
	};

	@Test
	public void connectivityBroadcastFlipsOnlineStateAndSignals() {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkUtils networkUtils = get(NetworkUtils.class);
		networkUtils.getNetworkChangedSignal().add(_onChange);
		// Before any broadcast, the shadow manager's default active network counts as online.
		assertTrue(networkUtils.isOnline());

		shadowOf(manager).setActiveNetworkInfo(null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered through the main looper; without idle() the receiver has not
		// run and isOnline would still be true.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(networkUtils.isOnline());
		assertEquals(1, _dispatched.size());
		// With no active network, handlers receive null rather than a disconnected NetworkInfo.
		assertNull(_dispatched.get(0));

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(manager).setActiveNetworkInfo(wifi);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(networkUtils.isOnline());
		assertEquals(2, _dispatched.size());
		// assertSame shows that the very object set on the shadow manager reaches the handler.
		assertSame(wifi, _dispatched.get(1));
	}
}
