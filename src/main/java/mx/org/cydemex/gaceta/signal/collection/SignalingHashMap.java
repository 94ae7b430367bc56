/*
 * A HashMap that reports values rather than keys. Writes dispatch the written values on the add
 * signal, and removals dispatch the removed values on the remove signal. Each override updates the
 * map before dispatching, and the static factory must be injected before an instance exists.
 */
package mx.org.cydemex.gaceta.signal.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {

	private static final long serialVersionUID = 6199928296346095212L;
	@Inject static SignalFactory _signalFactory;
	
	protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();	
	
	public SignalingHashMap() {		
	}		

	@Override
	public void clear() {
		List<V> cloned = new ArrayList<V>(values());
		super.clear();
		if (!cloned.isEmpty()) {
			_removeSignal.dispatch(cloned);
		}
	}

	@Override
	public V put(K key, V value) {

		// Dispatches even when the key already existed; the replaced value is returned but is not
		// sent on the remove signal.
		V result = super.put(key, value);
		List<V> list = new ArrayList<V>();
		list.add(value);
		_addSignal.dispatch(list);
		return result;
		
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		for(Map.Entry <? extends K, ? extends V> entry : map.entrySet()) {
			super.put(entry.getKey(), entry.getValue());
		}
		if (!map.isEmpty()) {
			_addSignal.dispatch(new ArrayList<V>(map.values()));
		}
	}

	@Override
	public V remove(Object key) {
		// A key mapped to null is removed without any dispatch, because null also means the key
		// was absent.
		V removed = super.remove(key);
		if (removed != null) {
			List<V> list = new ArrayList<V>();
			list.add(removed);
			_removeSignal.dispatch(list);
		}
		return removed;
	}
	
	public void removeAll(List<? extends K> keys)
	{
		List<V> list = new ArrayList<V>();
		for (K key : keys)
		{
			// Absent keys, and keys mapped to null, add nothing; all removals go out together as
			// one dispatch.
			V removed = super.remove(key);
			if (removed != null) {	
				list.add(removed);	
			}
		}
		
		if (!list.isEmpty()) {
			_removeSignal.dispatch(list);
		}
	}
	
	
	@Override
	public Signal<List<V>> getAddSignal() {
		return _addSignal;
	}

	@Override
	public Signal<List<V>> getRemoveSignal() {
		return _removeSignal;
	}

	@Override
	public Map<K, V> clone() {
		// Returns a plain HashMap copy, so changes to the copy dispatch nothing.
		return new HashMap<K, V>(this);
	}
}
