/*
 * Holds the byte counts for a download: total size, plus bytes downloaded, validated and
 * extracted, all starting at zero. Equality and hashing cover all four counts, and override copies
 * the counts into another instance with per-field replacements.
 */
package mx.org.cydemex.gaceta.library.operation;

public class DownloadProgress {

    private long  _bytesDownloaded = 0L;
    private long  _bytesValidated = 0L;
    private long  _bytesExtracted = 0L;

    private long    _totalBytes = 0L;

    public DownloadProgress(long totalBytes) {
        _totalBytes = totalBytes;
    }

    /**
     * Only the downloaded count has a setter; the validated and extracted counts change only
     * through override.
     */
    protected void setBytesDownloaded(long bytesDownloaded) {
        _bytesDownloaded = bytesDownloaded;
    }

    public long getTotalBytes() {
        return _totalBytes;
    }

    public long getBytesDownloaded() {
        return _bytesDownloaded;
    }

    public long getBytesValidated() {
        return _bytesValidated;
    }

    public long getBytesExtracted() {
        return _bytesExtracted;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by xoring its high and low halves. With all counts zero,
        // result goes 31, 961, 29791, then 923521.
        result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
        result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
        result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
        result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Using getClass rather than instanceof means a subclass instance never equals a plain
        // DownloadProgress, even with the same counts.
        if (getClass() != obj.getClass()) {
            return false;
        }

        DownloadProgress other = (DownloadProgress) obj;
        if (_bytesDownloaded != other._bytesDownloaded) {
            return false;
        }

        if (_bytesExtracted != other._bytesExtracted) {
            return false;
        }

        if (_bytesValidated != other._bytesValidated) {
            return false;
        }

        if (_totalBytes != other._totalBytes) {
            return false;
        }

        return true;
    }

    /**
     * Writes into downloadProgress, not this: each non-null argument is used, and each null
     * argument takes this instance's value. For example, override(p, null, 500L, null, null) gives
     * p this instance's total, 500 downloaded, and this instance's extracted and validated counts.
     */
    protected void override(DownloadProgress downloadProgress,
        Long totalBytes, Long bytesDownloaded,
        Long bytesExtracted, Long bytesValidated) {
        downloadProgress._totalBytes = (totalBytes != null ? totalBytes : _totalBytes);
        downloadProgress._bytesDownloaded = (bytesDownloaded != null ? bytesDownloaded : _bytesDownloaded);
        downloadProgress._bytesValidated = (bytesValidated != null ? bytesValidated : _bytesValidated);
        downloadProgress._bytesExtracted = (bytesExtracted != null ? bytesExtracted : _bytesExtracted);
    }
}
