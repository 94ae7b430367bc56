package mx.org.cydemex.gaceta.utils;

import android.os.StatFs;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

/**
 * File operations behind an injectable object, so callers can be tested with a substitute.
 */
@Singleton
public class FileUtils {

    @Inject
    public FileUtils() {
    }

    public File createFile(String path) {
        return new File(path);
    }

    public File createFile(File parent, String name) {
        return new File(parent, name);
    }

    public File appendPathToFile(File parent, String path) {
        return new File(parent, path);
    }

    public StatFs createStatFs(String path) {
        return new StatFs(path);
    }

    /**
     * Deletes the file or the whole tree under it. With a filter, only the files it accepts are
     * deleted, and a directory only once it is empty. A null filter deletes everything.
     *
     * @return true when everything that was selected is gone
     */
    public boolean recursiveDelete(File file, FileFilter filter) {
        // A missing file counts as deleted, so repeated calls succeed.
        if (file == null || !file.exists()) {
            return true;
        }
        boolean deleted = true;
        if (file.isDirectory()) {
            // listFiles returns null on an I/O or permission error; deleting the directory itself
            // is still tried.
            final File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // &= keeps going after a failure, so as much as possible is removed.
                    deleted &= recursiveDelete(child, filter);
                }
            }
            final String[] remaining = file.list();
            // Directories ignore the filter: one is removed whenever it ends up empty, including
            // one that was empty to begin with.
            if (remaining == null || remaining.length == 0) {
                deleted &= file.delete();
            }
        } else if (filter == null || filter.accept(file)) {
            deleted = file.delete();
        }
        if (!deleted) {
            DpsLog.w(DpsLogCategory.UTILS, "Could not delete all of %s", file);
        }
        return deleted;
    }

    /**
     * Returns the path in the Unicode form (NFC or NFD) under which it exists on disk, or the input
     * when neither form exists.
     */
    public String normalizeUnicodeInFilePath(String path) {
        // An existing path is returned untouched, before any normalization.
        if (path == null || new File(path).exists()) {
            return path;
        }
        // The same name can be stored composed or decomposed; for example, "é" is one code point
        // in NFC but "e" plus a combining accent in NFD.
        final String composed = Normalizer.normalize(path, Normalizer.Form.NFC);
        if (new File(composed).exists()) {
            return composed;
        }
        final String decomposed = Normalizer.normalize(path, Normalizer.Form.NFD);
        if (new File(decomposed).exists()) {
            return decomposed;
        }
        return path;
    }

    public void ensureDirExists(File dir) throws IOException {
        // A plain file at the path also throws, since isDirectory is false and mkdirs fails.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
    }

    public String readFirstLine(File file, Charset charset) throws IOException {
        return Files.asCharSource(file, charset).readFirstLine();
    }

    public void write(byte[] data, File file) throws IOException {
        Files.write(data, file);
    }

    public void touch(File file) throws IOException {
        Files.touch(file);
    }

    /**
     * Whether files can really be created in the directory: File.canWrite is not reliable on
     * removable storage, so a temporary file is created and deleted.
     */
    public boolean canWriteCompat(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }
        try {
            // The createTempFile probe gets a unique random name, so it cannot overwrite an
            // existing file.
            final File probe = File.createTempFile(".write", ".tmp", dir);
            // The result also needs the probe to be deleted again; creating it is not enough.
            return probe.delete();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Extracts the zip into the directory, creating it and any sub-directories. An entry whose
     * path leads outside the directory is refused.
     */
    public void unzip(File zipFile, File destDir) throws IOException {
        ensureDirExists(destDir);
        // The trailing separator stops a sibling such as "dest2" from passing the prefix check for
        // "dest".
        final String destPath = destDir.getCanonicalPath() + File.separator;
        final ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                final File target = new File(destDir, entry.getName());
                // Canonical paths resolve ".." and symbolic links, so an entry such as "../x" is
                // caught before anything is written.
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Zip entry outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    ensureDirExists(target);
                } else {
                    // Parents are created even when the zip lists no entry for the directory.
                    ensureDirExists(target.getParentFile());
                    final OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                    try {
                        // ZipInputStream reads only up to the end of the current entry, so only
                        // this entry's bytes are copied.
                        ByteStreams.copy(zip, out);
                    } finally {
                        out.close();
                    }
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }
}
