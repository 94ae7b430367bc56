/*
 * An ArrayList that announces its changes: each mutating override first calls the superclass and
 * then, when something changed, dispatches the affected elements on the add or remove signal.
 * Listeners therefore see the list already updated. The signals come from a static factory that
 * must be injected before any instance is built.
 */
package mx.org.cydemex.gaceta.signal.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

	private static final long serialVersionUID = 4281171889657403472L;
	/**
	 * Shared by all instances and read while each one initializes; if it is still null at that
	 * point, construction throws NullPointerException.
	 */
	@Inject static SignalFactory _signalFactory;

	protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

	@Override
	public boolean add(E e) {
		boolean ret = false;
		if(super.add(e)){
			List<E> list = new ArrayList<E>();
			list.add(e);
			_addSignal.dispatch(list);
			ret = true;
		}
		return ret;
	}

	@Override
	public void add(int index, E e) {
		// An out-of-range index throws here, before anything is dispatched.
		super.add(index, e);
		List<E> list = new ArrayList<E>();
		list.add(e);
		_addSignal.dispatch(list);
	}

	@Override
	public boolean addAll(Collection<? extends E> l) {
		boolean ret = false;
		// Returns false when l is empty, so an empty addAll dispatches nothing.
		if(super.addAll(l)){
			_addSignal.dispatch(new ArrayList<E>(l));
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> l) {
		boolean ret = false;
		if(super.addAll(index, l)){
			// Dispatches a copy of l, not the whole list: adding [a, b] at index 1 to [x, y] gives
			// [x, a, b, y] and dispatches [a, b].
			_addSignal.dispatch(new ArrayList<E>(l));
			ret = true;
		}
		return ret;
	}

	@Override
	public void clear() {
		if (!isEmpty()) {
			@SuppressWarnings("unchecked")
			List<E> cloned = (List<E>) this.clone();
			super.clear();
			_removeSignal.dispatch(cloned);
		}
	}

	@Override
	public E remove(int index) {
		List<E> list = new ArrayList<E>();
		E elem = super.remove(index);
		list.add(elem);
		_removeSignal.dispatch(list);
		return elem;
	}

	@Override
	public boolean remove(Object o) {
		boolean ret = false;
		if(super.remove(o)){
			List<E> list = new ArrayList<E>();
			list.add((E) o);
			_removeSignal.dispatch(list);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean removeAll(Collection<?> elements) {
		boolean ret = false;
		// Dispatches only the elements that were in the list.
		List<E> removed = new ArrayList<E>(this);
		// For [a, b, a, c] and {a} this keeps [a, a]; it must run before super.removeAll, which
		// drops those elements.
		removed.retainAll(elements);
		if (super.removeAll(elements)){
			_removeSignal.dispatch(removed);
			ret = true;
		}
		return ret;
	}

	@Override
	public Signal<List<E>> getAddSignal() {
		return _addSignal;
	}

	@Override
	public Signal<List<E>> getRemoveSignal() {
		return _removeSignal;
	}

	@Override
	public Signal<List<E>> getReorderSignal() {
		return _reorderSignal;
	}

}
