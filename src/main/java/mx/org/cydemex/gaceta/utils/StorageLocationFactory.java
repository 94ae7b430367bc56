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

    /**
     * Returns null when the constructor throws IOException, so callers must check the result.
     */
    StorageLocation createStorageLocation(File file) {
        StorageLocation sh = null;
        try {
            sh = new StorageLocation(file);
        } catch (IOException e) {}

        return sh;
    }

    /**
     * Creates a placeholder for a volume that is not currently mounted, with its recorded size.
     */
    StorageLocation createStorageLocation(String volumeId, long totalBytess) {
        return new StorageLocation(volumeId, totalBytess);
    }
}
