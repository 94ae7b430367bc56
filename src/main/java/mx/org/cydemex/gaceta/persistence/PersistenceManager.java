package mx.org.cydemex.gaceta.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.table.ObjectFactory;

import java.lang.reflect.Constructor;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.ObjectGraph;

/**
 * Makes the DAOs of the stored classes. Every object a DAO builds from a row is injected through
 * the application graph, and all DAOs share one {@link ModelObjectCache}, so a row is only ever
 * one object.
 */
@Singleton
public class PersistenceManager {

    private final ApplicationOpenHelper _openHelper;
    private final ModelObjectCache _objectCache;
    private final ObjectGraph _applicationGraph;

    @Inject
    public PersistenceManager(ApplicationOpenHelper openHelper, ModelObjectCache objectCache,
            ObjectGraph applicationGraph) {
        _openHelper = openHelper;
        _objectCache = objectCache;
        _applicationGraph = applicationGraph;
    }

    public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
        // The object factory and the shared cache are set before the DAO is returned, so every row
        // it reads goes through both.
        Dao<T, String> dao = DaoManager.createDao(_openHelper.getConnectionSource(), clazz);
        dao.setObjectFactory(new ObjectFactory<T>() {
            @Override
            public T createObject(Constructor<T> constructor, Class<T> dataClass) throws SQLException {
                T instance;
                try {
                    instance = constructor.newInstance();
                } catch (Exception e) {
                    // Any reflection failure, such as a missing no-argument constructor, is
                    // rethrown as SQLException.
                    throw SqlExceptionUtil.create("Could not create an instance of " + dataClass, e);
                }
                // Injection comes before marking, so postConstruct, which runs when the cache
                // receives the object, sees the injected fields.
                _applicationGraph.inject(instance);
                _objectCache.markFromDatabase(instance);
                return instance;
            }
        });
        dao.setObjectCache(_objectCache);
        return dao;
    }
}
