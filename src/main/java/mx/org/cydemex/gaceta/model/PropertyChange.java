/*
 * Carries one property change of a model object: the object, the property's name and its values
 * before and after, all fixed at construction.
 */
package mx.org.cydemex.gaceta.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One changed property of a model object, as dispatched on its changed signal.
 */
public class PropertyChange<T> {
    private final T _changedObject;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;

    public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue) {
        _changedObject = changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
    }

    /**
     * Wraps a single change in a list sized for one, the form a changed signal dispatches.
     */
    public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName,
            Object oldValue, Object newValue) {
        List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>(1);
        list.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
        return list;
    }

    public T getChangedObject() {
        return _changedObject;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    @Override
    public String toString() {
        // For example a start date moving to a new one prints as "startDate: old -> new", and null
        // values print as null.
        return _propertyName + ": " + _oldValue + " -> " + _newValue;
    }
}
