/*
 * Read-only view of a signaling list: consumers can subscribe to its add, remove and reorder
 * signals and read its elements, but cannot change it.
 */
package mx.org.cydemex.gaceta.signal.collection;

import java.util.List;

import mx.org.cydemex.gaceta.signal.Signal;

public interface SignalingList<E> extends Iterable<E> {
	
	Signal<List<E>> getAddSignal();
	
	Signal<List<E>> getRemoveSignal();
	
	Signal<List<E>> getReorderSignal();
		
	int size();
	
	E get(int index);
	
	public <T> T[] toArray(T[] entryArray);

}
