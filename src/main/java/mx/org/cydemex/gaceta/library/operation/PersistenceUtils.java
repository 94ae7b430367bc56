package mx.org.cydemex.gaceta.library.operation;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.model.Content;

/**
 * Utilities for reading and writing a collection of Objects to a String and then subsequently
 * recreate a List or Map of objects from a String.
 */

@Singleton
public class PersistenceUtils {

    @Inject
    public PersistenceUtils() {
    }

    /**
     * Reads a count followed by that many ids from the stream, and adds each object the
     * queryable finds for an id to the collection. Ids that are not found are logged and skipped.
     *
     * @param in
     */
    @SuppressWarnings("unchecked")
    public <T> void readPersistedObjectCollection(ObjectInputStream in, Collection<T> collection, Queryable<T> queryable) throws IOException, SQLException {
        // The count must match what was written. If it does not, every later read goes out of
        // step. A count of zero or less reads nothing.
        int size = in.readInt();

        for (int i = 0; i < size; i++) {
            // Pairs with writeUTF of getLocalStorageId in writeObjectCollectionsForPersistence.
            // Call this once per collection written there, in the same order.
            String id = in.readUTF();

            T pulledObject = queryable.queryForId(id);

            if (pulledObject != null) {
                collection.add(pulledObject);
            } else {
                DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
            }
        }

    }

    /**
     * Persists a list of Collections of Content as a String.
     * <p>
     * For each collection, in iteration order, the data written consists of:
     *     - Size of the collection.
     *     - For each element, the local storage ID of the Content, a String.
     *
     * Each collection is synchronized on while it is written.
     *
     * @param collections
     *         {@link Iterable} of {Collections} of {@link Content Contents} (e.g. sections of parts) who
     *         are to be persisted.
     * @return a base64 encoded byte array string representation of these collections, null if there
     *         was an exception.
     * @throws IOException
     */
    public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> collections) throws IOException {

        String results = null;

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);

            for (Collection<? extends Content<?>> collection : collections) {

                // Locked so the size and the ids written stay consistent. Code that changes the
                // collection must lock on the same object for this to hold.
                synchronized (collection) {
                    // The size goes first so the reader knows how many ids follow, for example 3
                    // and then three UTF strings.
                    out.writeInt(collection.size());

                    for (Content<?> ft : collection) {
                        out.writeUTF(ft.getLocalStorageId());
                    }
                }
            }

            // Closing before toByteArray flushes the stream's buffered block data into byteOut.
            // Without it the encoded bytes would be incomplete.
            out.close();
            // Base64.DEFAULT wraps output into lines, so decode it with the matching Android
            // Base64 call.
            results = Base64.encodeToString(byteOut.toByteArray(), Base64.DEFAULT);
            byteOut.close();
        } catch (IOException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem serializing the collections of content");
        }

        return results;
    }

    public <T> void readPersistedObjectMap(ObjectInputStream in, Map<String, ArrayList<T>> map, Queryable<T> queryable) throws IOException, SQLException {

        // Each entry is read as count, then key, then ids, matching writeObjectMapForPersistence.
        // Reading the key before the count would misparse the stream.
        int fragmentSectionsCount = in.readInt();

        int filePartsCount;
        String sectionKey;

        for (int i = 0; i < fragmentSectionsCount; i++) {

            filePartsCount = in.readInt();

            sectionKey = in.readUTF();

            ArrayList<T> serializedFilePart = new ArrayList<T>();

            for (int x = 0; x < filePartsCount; x++) {

                String id = in.readUTF();

                T pulledObject = queryable.queryForId(id);

                if (pulledObject != null) {
                    serializedFilePart.add(pulledObject);
                } else {
                    DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
                }
            }

            // An existing key is replaced. A key whose ids were all missing still maps to an empty
            // list.
            map.put(sectionKey, serializedFilePart);
        }
    }

    /**
     * Stores a map of String keys to Collections of {@link Content} (e.g. FileParts of a Fragment).
     * <p>
     * Data written consists of:
     *  - Number of Map Entries.
     *  And for each key/collection pair:
     *      - Size of the collection.
     *      - The key.
     *      - For each Content in the collection, its Local Storage ID.
     *
     * @param map
     * @return a base64 encoded string of the map, null if there was an exception.
     * @throws IOException
     */
    public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> map) throws IOException {

        String results = null;

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

            ObjectOutputStream out = new ObjectOutputStream(byteOut);

            // Example: two entries holding 3 and 0 parts are written as 2, then 3, key, three ids,
            // then 0, key.
            out.writeInt(map.size());

            for (Iterator<?> it = map.entrySet().iterator(); it.hasNext();) {

                // The raw iterator needs this cast. The values are only read, so the wildcard
                // element type is enough.
                @SuppressWarnings("unchecked") Map.Entry<String, Collection<? extends Content<?>>> pairs = (Entry<String, Collection<? extends Content<?>>>) it.next();

                synchronized (pairs.getValue()) {

                    Collection<? extends Content<?>> filePartLists = pairs.getValue();

                    out.writeInt(filePartLists.size());
                    out.writeUTF(pairs.getKey());

                    for (Content<?> ft : filePartLists) {
                        out.writeUTF(ft.getLocalStorageId());
                    }

                }

            }

            out.close();
            results = Base64.encodeToString(byteOut.toByteArray(), Base64.DEFAULT);
            byteOut.close();
        } catch (IOException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem serializing the collections of content");
        }

        return results;
    }

    /**
     * Attempts to parse and deserialize the passed {@link ObjectInputStream}, returning the
     * deserialized data upon success, and null if there was a problem.
     *
     * @param in
     *            the {@link ObjectInputStream} containing the serialized data to be deserialized.
     * @return the deserialized data if deserialization succeeded, else null.
     * @throws IOException
     */
    public Object readPersistedObject(ObjectInputStream in) throws IOException {

        Object results = null;

        try {
            // A null written earlier reads back as null. It is logged and returned exactly like a
            // failed class lookup.
            results = in.readObject();

            if (results == null) {
                DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
            }

        } catch (ClassNotFoundException e) {
            // A missing class is logged without the exception and gives null. IO errors are not
            // caught and reach the caller.
            DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
        }

        return results;
    }

    /**
     * Attempts to serialize the passed object for persistence to a base64 String. If there is a
     * problem writing the data, it is logged and null is returned.
     *
     * @param object
     *            the object to be written for persistence.
     * @return the resultant string if the serialization completed successfully, else null.
     * @throws IOException
     */
    public <T> String writeObjectForPersistence(T object) throws IOException {

        String results = null;

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);

            // Everything reachable from the object must be Serializable. Otherwise
            // NotSerializableException, an IOException, is caught below and null is returned.
            out.writeObject(object);

            out.close();
            results = Base64.encodeToString(byteOut.toByteArray(), Base64.DEFAULT);
            byteOut.close();
        } catch (IOException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem serializing the content");
        }

        return results;

    }

}
