package mx.org.cydemex.gaceta.persistence;

import java.sql.SQLException;

/**
 * An object that saves itself to, and removes itself from, the database.
 */
public interface Persistable {

    /**
     * Saves this object's row; unpersist deletes it. Database failures reach the caller as
     * SQLException.
     */
    void persist() throws SQLException;

    void unpersist() throws SQLException;
}
