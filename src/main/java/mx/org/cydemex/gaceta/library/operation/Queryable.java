/*
 * Lookup by string id. PersistenceUtils treats a null result as not found and skips it.
 */
package mx.org.cydemex.gaceta.library.operation;

import java.sql.SQLException;

public interface Queryable<T> {

    T queryForId(String id) throws SQLException;
}
