/*
 * Read-only view of a signaling map: consumers subscribe to signals that carry added or removed
 * values, and can query keys and values without writing. clone gives them a separate copy.
 */
package mx.org.cydemex.gaceta.signal.collection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mx.org.cydemex.gaceta.signal.Signal;

public interface SignalingMap<K, V> {

	Signal<List<V>> getAddSignal();

	Signal<List<V>> getRemoveSignal();

	boolean isEmpty();

	int size();

	boolean containsValue(Object value);

	Set<K> keySet();

	boolean containsKey(Object key);

	Collection<V> values();

	V get(Object key);

	Map<K, V> clone();

}
