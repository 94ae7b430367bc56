/*
 * Typed event subscription: handlers register permanently or for one dispatch, and can be removed
 * singly or all together.
 */
package mx.org.cydemex.gaceta.signal;

public interface Signal<T> {

    public interface Handler<SignalDataType> {
        void onDispatch(SignalDataType signalData);
    }

    void add(Handler<T> handler);

    void addOnce(Handler<T> handler);

    void remove(Handler<T> handler);

    void removeAll();
}
