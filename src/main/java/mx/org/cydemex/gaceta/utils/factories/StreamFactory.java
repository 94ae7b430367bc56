package mx.org.cydemex.gaceta.utils.factories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens streams behind an injectable object, so callers can be tested with a substitute.
 */
@Singleton
public class StreamFactory {

    @Inject
    public StreamFactory() {
    }

    public InputStream createFileInputStream(File file) throws FileNotFoundException {
        // Throws when the file is missing or is a directory. The caller closes the stream.
        return new FileInputStream(file);
    }

    public OutputStream createFileOutputStream(File file) throws FileNotFoundException {
        // Creates or truncates the file; its parent directory must already exist.
        return new FileOutputStream(file);
    }
}
