/*
 * Downloads one folio part: it streams the archive from the distribution service into the part's
 * temp file in 8192-byte chunks, hashing each chunk with MD5 and reporting progress. It then
 * checks the hash against the part's expected MD5 and unpacks the file into the part's root.
 * Finally it deletes the temp file, marks the part installed at the current server version and
 * persists it. Pause and cancel are checked between chunks and once before unpacking. A run that
 * starts doWork again reopens the temp file from byte zero. A cancel deletes the temp file in
 * cleanUp.
 */
package mx.org.cydemex.gaceta.library.operation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.ViewerExceptionCode;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.distribution.DistributionService;
import mx.org.cydemex.gaceta.library.operation.exceptions.PartDownloadException;
import mx.org.cydemex.gaceta.model.FolioPart;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.NetworkUtils;

/**
 * Downloads the archive of one {@link FolioPart} to its temp file, checks its MD5 and unpacks it
 * into the part's folder, which installs the part.
 */
public class PartDownload extends Operation<DownloadProgress> {

    @Inject
    DistributionService _distributionService;
    @Inject
    FileUtils _fileUtils;
    @Inject
    NetworkUtils _networkUtils;

    private final FolioPart<?> _part;

    protected PartDownload(FolioPart<?> part) {
        super(true);
        _part = part;
        _isCancelable = true;
        // Being pausable also makes any failure that is a ViewerException non-terminal in the base
        // class, so resume can run the download again.
        _isPausable = true;
        _isDeterminate = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_part);
    }

    @Override
    protected void doWork() throws Throwable {
        if (!_networkUtils.isOnline()) {
            // Checked first, so an offline attempt fails before any file is created.
            throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network to download " + _part);
        }

        // The expected size is read once and used as the total in every progress report, even if
        // the stream delivers a different number of bytes.
        final long totalBytes = _part.getDownloadSize();
        updateProgress(createProgress(totalBytes, 0, 0, 0));

        // The temp file is resolved with the owner's key; cleanUp resolves it the same way.
        final File tempFile = _part.getTempFile(_key);
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new PartDownloadException(ViewerExceptionCode.UNKNOWN_ERROR, "No MD5 available", e);
        }

        InputStream in;
        try {
            in = _distributionService.openPartStream(_part);
        } catch (IOException e) {
            throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Could not reach the server for " + _part, e);
        }

        long bytesDownloaded = 0;
        try {
            OutputStream out;
            try {
                // FileOutputStream truncates an existing file, so a download that runs again
                // starts from an empty file.
                out = new FileOutputStream(tempFile);
            } catch (IOException e) {
                throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Cannot write " + tempFile, e);
            }
            try {
                byte[] buffer = new byte[8192];
                while (true) {
                    int count;
                    try {
                        count = in.read(buffer);
                    } catch (IOException e) {
                        throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Download of " + _part + " broke off", e);
                    }
                    // A negative count marks the end of the stream; only then does the loop exit
                    // normally.
                    if (count < 0) {
                        break;
                    }
                    // Passing true makes a pause throw PausedException instead of blocking while
                    // the stream is held open. The chunk just read is then neither hashed nor
                    // written.
                    checkForInterruption(true);
                    digest.update(buffer, 0, count);
                    try {
                        out.write(buffer, 0, count);
                    } catch (IOException e) {
                        throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Cannot write " + tempFile, e);
                    }
                    bytesDownloaded += count;
                    // Progress is reported once per chunk. For example, after three full chunks
                    // the downloaded count is 24576 with nothing extracted or validated.
                    updateProgress(createProgress(totalBytes, bytesDownloaded, 0, 0));
                }
            } finally {
                // The nested finally blocks close the output file and then the input stream, even
                // when a read, write or check throws.
                out.close();
            }
        } finally {
            in.close();
        }

        String md5 = toHex(digest.digest());
        // A part with no expected MD5 skips the check. The comparison ignores case because toHex
        // produces lowercase digits.
        if (_part.getMd5() != null && !_part.getMd5().equalsIgnoreCase(md5)) {
            // The corrupt file is deleted before the failure is thrown.
            tempFile.delete();
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5, "MD5 of " + _part + " is " + md5 + ", expected "
                    + _part.getMd5());
        }
        // The validated count is set to the full byte count only after the hash has matched.
        updateProgress(createProgress(totalBytes, bytesDownloaded, 0, bytesDownloaded));

        // This is the last pause or cancel point; unpacking, the install flags and persisting then
        // run without further checks.
        checkForInterruption(true);

        try {
            _fileUtils.unzip(tempFile, _part.getRoot());
        } catch (IOException e) {
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Cannot unpack " + _part, e);
        }
        tempFile.delete();
        updateProgress(createProgress(totalBytes, bytesDownloaded, bytesDownloaded, bytesDownloaded));

        // The installed version is set before the installed flag, and both changes use the owner's
        // key.
        _part.setInstalledVersion(_key, _part.getCurrentServerVersion());
        _part.setInstalled(_key, true);
        try {
            _part.persist();
        } catch (SQLException e) {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Cannot store " + _part, e);
        }
    }

    /**
     * A cancelled download leaves no temp file behind.
     */
    @Override
    protected void cleanUp() {
        // Runs when a cancel stops the download. An IllegalArgumentException from resolving the
        // temp file is logged instead of escaping.
        try {
            File tempFile = _part.getTempFile(_key);
            if (tempFile.exists() && !tempFile.delete()) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, "Could not delete %s", tempFile);
            }
        } catch (IllegalArgumentException e) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, "No longer allowed to clean up %s", _part);
        }
    }

    private static DownloadProgress createProgress(long totalBytes, long downloaded, long extracted, long validated) {
        DownloadProgress progress = new DownloadProgress(totalBytes);
        progress.override(progress, null, downloaded, extracted, validated);
        return progress;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte is masked to the range 0 to 255 and written as two lowercase hex digits,
            // so byte -1 becomes "ff" and a 16-byte MD5 gives 32 characters.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
