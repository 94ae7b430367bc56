/*
 * Signal payload that keeps the previous value next to the new one, which is stored as the
 * inherited data.
 */
package mx.org.cydemex.gaceta.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {
    private T _oldValue;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        super(newValue, sender);
        _oldValue = oldValue;
    }

    public T getNewValue() {
        return getData();
    }

    public T getOldValue() {
        return _oldValue;
    }
}
