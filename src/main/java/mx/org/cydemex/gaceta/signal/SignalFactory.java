/*
 * Creates typed signals whose handlers are held weakly, each mapped to a flag that says whether to
 * drop it after one dispatch. dispatch copies the current handlers under the signal's lock and
 * removes one-shot entries. It then calls the handlers outside the lock.
 */
package mx.org.cydemex.gaceta.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

    @Inject
    public SignalFactory() {
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }


    public static class SignalImpl<T> implements Signal<T> {
        /**
         * Weak keys mean a handler referenced only here, such as an inline anonymous class, can be
         * collected and silently stop receiving dispatches.
         */
        private WeakHashMap<Handler<T>, Boolean> _listeners;

        private SignalImpl() {
            _listeners = new WeakHashMap<Handler<T>, Boolean>();
        }

        @Override
        public void add(Handler<T> handler) {
            synchronized (this) {
                // Re-adding a handler overwrites its flag, so add after addOnce makes it permanent
                // and addOnce after add makes it one-shot.
                _listeners.put(handler, false);
            }
        }

        @Override
        public void addOnce(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, true);
            }
        }

        @Override
        public void remove(Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }

        @Override
        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        public void dispatch(T signalData) {
            List<Handler<T>> handlers = new ArrayList<Handler<T>>();
            synchronized (this) {
                Iterator<Map.Entry<Handler<T>, Boolean>> iterator = _listeners.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Handler<T>, Boolean> entry = iterator.next();
                    handlers.add(entry.getKey());

                    if (entry.getValue()) {
                        iterator.remove();
                    }
                }
            }
            // Handlers run without the lock, so they may add or remove handlers. Call order
            // follows hash-map iteration, not registration order.
            for (Handler<T> h : handlers) {
                h.onDispatch(signalData);
            }
        }
    }
}
