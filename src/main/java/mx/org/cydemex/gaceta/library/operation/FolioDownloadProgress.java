/*
 * Extends DownloadProgress with a folio download stage and a count of requested bytes. Neither
 * field has a setter; cloneForUpdate builds a new instance instead, where each null argument keeps
 * this instance's value and each non-null argument replaces it. equals and hashCode cover both
 * fields on top of the parent's, so two snapshots that differ only in stage are not equal.
 */
package mx.org.cydemex.gaceta.library.operation;

public class FolioDownloadProgress extends DownloadProgress {

    public enum State {
        QUOTA_PENDING,//<- Initial state
        QUOTA,        //<- Waiting/idle for download priority (Not currently downloading)
        ENTITLEMENT,  //<- Determining entitlement
        METADATA,     //<- Fetching article list (metadata)
        DOWNLOADING,  //<- Downloading articles/media
        NONCE,
        COMPLETED    //<- Done downloading
    }

    /**
     * A new progress object starts in QUOTA_PENDING with zero requested bytes.
     */
    private State _state = State.QUOTA_PENDING;
    private long _totalRequestedBytes = 0;

    public FolioDownloadProgress(long totalBytes) {
        super(totalBytes);
    }

    public State getState() {
        return _state;
    }

    public long getTotalRequestedBytes() {
        return _totalRequestedBytes;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_state == null) ? 0 : _state.hashCode());
        // The 64-bit count is folded into an int by XORing its high and low halves.
        result = prime * result + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        FolioDownloadProgress other = (FolioDownloadProgress) obj;
        if (_state != other._state) {
            return false;
        }
        if (_totalRequestedBytes != other._totalRequestedBytes) {
            return false;
        }
        return true;
    }

    public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes, Long downloadedBytes, Long extractedBytes, Long validatedBytes, State state) {
        // For example, cloneForUpdate(null, 500L, null, null, null, DOWNLOADING) keeps the total
        // and the parent counts, sets requested bytes to 500 and moves the state to DOWNLOADING.
        FolioDownloadProgress progressClone = new FolioDownloadProgress(totalBytes != null ? totalBytes : getTotalBytes());
        super.override(progressClone, totalBytes, downloadedBytes, extractedBytes, validatedBytes);
        override(progressClone, totalRequestedBytes, state);
        return progressClone;
    }

    protected void override(FolioDownloadProgress progressClone, Long totalRequestedBytes, State state) {
        progressClone._totalRequestedBytes = totalRequestedBytes != null ? totalRequestedBytes : _totalRequestedBytes;
        progressClone._state = state == null ? _state : state;
    }
}
