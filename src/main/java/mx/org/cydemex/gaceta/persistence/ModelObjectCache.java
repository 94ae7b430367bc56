package mx.org.cydemex.gaceta.persistence;

import com.google.common.collect.MapMaker;
import com.j256.ormlite.dao.ObjectCache;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.library.operation.Operation;

/**
 * The object cache of every DAO made by {@link PersistenceManager}: one instance per row, so
 * model objects can be compared by identity. Objects are held strongly until their row is
 * deleted.
 * <p/>
 * An object built from a row is post-constructed once, when ORMLite puts it here after filling
 * its fields. Objects put here after an insert are live already and are not.
 */
@Singleton
public class ModelObjectCache implements ObjectCache {

    private final Map<Class<?>, Map<Object, Object>> _classMaps = new ConcurrentHashMap<Class<?>, Map<Object, Object>>();

    /**
     * Instances made by the DAOs' object factory whose row has not been put yet. Weak keys
     * compared by identity.
     */
    private final Set<Object> _fromDatabase =
            Collections.newSetFromMap(new MapMaker().weakKeys().<Object, Boolean>makeMap());

    @Inject
    public ModelObjectCache() {
    }

    /**
     * Marks an instance that is about to be filled from a row.
     */
    void markFromDatabase(Object instance) {
        // Must run before ORMLite puts the instance. PersistenceManager's object factory calls it
        // right after construction and injection.
        _fromDatabase.add(instance);
    }

    private Map<Object, Object> getClassMap(Class<?> clazz) {
        Map<Object, Object> map = _classMaps.get(clazz);
        // Checked again under the lock, so two threads never install different maps for the same
        // class.
        if (map == null) {
            synchronized (_classMaps) {
                map = _classMaps.get(clazz);
                if (map == null) {
                    map = new ConcurrentHashMap<Object, Object>();
                    _classMaps.put(clazz, map);
                }
            }
        }
        return map;
    }

    @Override
    public <T> void registerClass(Class<T> clazz) {
        getClassMap(clazz);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> T get(Class<T> clazz, ID id) {
        return (T) getClassMap(clazz).get(id);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        getClassMap(clazz).put(id, data);
        // remove is true only for a marked instance. Each loaded object is therefore
        // post-constructed once, and later puts of the same object skip this.
        if (_fromDatabase.remove(data)) {
            // Operation is post-constructed through its own method, apart from PostConstruct.
            if (data instanceof PostConstruct) {
                ((PostConstruct) data).postConstruct();
            } else if (data instanceof Operation) {
                ((Operation<?>) data).postConstruct();
            }
        }
    }

    /**
     * Stores an object without post-constructing it, for an object that is being
     * post-constructed now.
     */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
        // Unmarking first keeps a later put of the same object from post-constructing it again.
        _fromDatabase.remove(data);
        getClassMap(clazz).put(id, data);
    }

    @Override
    public <T, ID> void remove(Class<T> clazz, ID id) {
        getClassMap(clazz).remove(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId) {
        Map<Object, Object> map = getClassMap(clazz);
        // An id that is not in the map moves nothing and returns null.
        Object data = map.remove(oldId);
        if (data != null) {
            map.put(newId, data);
        }
        return (T) data;
    }

    @Override
    public <T> void clear(Class<T> clazz) {
        getClassMap(clazz).clear();
    }

    @Override
    public void clearAll() {
        // Empties each class map but keeps the maps themselves registered.
        for (Map<Object, Object> map : _classMaps.values()) {
            map.clear();
        }
    }

    @Override
    public <T> int size(Class<T> clazz) {
        return getClassMap(clazz).size();
    }

    @Override
    public int sizeAll() {
        int size = 0;
        for (Map<Object, Object> map : _classMaps.values()) {
            size += map.size();
        }
        return size;
    }
}
