package mx.org.cydemex.gaceta.persistence;

/**
 * Called once an object is fully built: after injection for a new object, or after its fields
 * were read for an object loaded from the database.
 */
public interface PostConstruct {

    /**
     * For an object loaded from a row, ModelObjectCache calls this at most once.
     */
    void postConstruct();
}
