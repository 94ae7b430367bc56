/*
 * Holds a payload and the object that sent it; both are set once in the constructor and exposed
 * only through getters.
 */
package mx.org.cydemex.gaceta.signal;

public class SignalMessage<T> {
    private Object _sender;
    private T _data;

    public SignalMessage(T data, Object sender) {
        _data = data;
        _sender = sender;
    }

    public T getData() {
        return _data;
    }

    public Object getSender() {
        return _sender;
    }
}
