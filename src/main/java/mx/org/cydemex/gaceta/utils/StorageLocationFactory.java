/*
 * Creates StorageLocation objects, either backed by a directory or for an unavailable volume known
 * only by id and size.
 */
package mx.org.cydemex.gaceta.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {

    @Inject
    public StorageLocationFactory() {
    }

    StorageLocation createStorageLocation(File file) {
        StorageLocation location = null;
        try {
            location = new StorageLocation(file);
        } catch (IOException e) {}

        // Returns null when the constructor threw IOException, so callers must check for it.
        return location;
    }

    StorageLocation createStorageLocation(String volumeId, long totalBytes) {
        return new StorageLocation(volumeId, totalBytes);
    }
}
