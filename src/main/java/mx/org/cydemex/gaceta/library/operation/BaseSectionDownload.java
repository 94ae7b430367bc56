/*
 * Runs one section's download on a worker thread. doWork queues the parts that shouldDownloadPart
 * picks and seeds progress from the parts it skips. For each queued part it starts a PartDownload
 * from the factory on the executor and waits on _partLock until that part signals done or this
 * operation is cancelled. The part's progress reports are added to the section's totals as deltas.
 * Pause, resume, suspend and cancel are passed on to the active part. Database writes and deletes
 * run on the executor under one lock, and once unpersist is called no later write happens.
 */
package mx.org.cydemex.gaceta.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.operation.exceptions.OperationException;
import mx.org.cydemex.gaceta.library.operation.exceptions.SectionDownloadException;
import mx.org.cydemex.gaceta.model.FolioPart;
import mx.org.cydemex.gaceta.model.Section;
import mx.org.cydemex.gaceta.persistence.Persistable;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.persistence.PostConstruct;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * Downloads the parts of one {@link Section}, one part at a time, highest download priority
 * first. Its progress is the sum of its parts' progress. Subclasses decide which parts need
 * downloading.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable,
        PostConstruct {

    /**
     * Bytes of a section download; a copy can be kept as a baseline for later deltas.
     */
    public static class Progress extends DownloadProgress implements Cloneable {

        public Progress(long totalBytes) {
            super(totalBytes);
        }

        /**
         * Returns a new Progress with the same total instead of changing this one, so a Progress
         * already handed to listeners keeps its values.
         */
        Progress cloneForUpdate(Long bytesDownloaded, Long bytesExtracted, Long bytesValidated) {
            Progress progress = new Progress(getTotalBytes());
            override(progress, null, bytesDownloaded, bytesExtracted, bytesValidated);
            return progress;
        }

        @Override
        public Progress clone() {
            return cloneForUpdate(null, null, null);
        }
    }

    /**
     * Static, so static DAO getters in subclasses such as FolioUpdate.getDao can use it without an
     * instance.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Stored as the section's id in the sectionId column; getSection replaces the row's id-only
     * section with the live one.
     */
    @DatabaseField(columnName = "sectionId", foreign = true)
    private Section _section;

    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;

    /**
     * The parts still to download in this run, in download order.
     */
    protected final LinkedList<FolioPart<?>> _partQueue = new LinkedList<FolioPart<?>>();
    /**
     * The part download now running, or null between parts; the done handler compares against it,
     * so a signal from an earlier part cannot wake the worker.
     */
    private PartDownload _activePartDownload = null;
    private boolean _activePartDone = false;
    /**
     * Guards the active part download and its done flag; the worker waits on it.
     */
    private final Object _partLock = new Object();
    /**
     * The progress of the active part that is already counted in this section's progress.
     */
    private DownloadProgress _partBaseline = null;
    /**
     * False for a download read from the database until getSection first runs; setSection sets it.
     * getSection also uses this object as its monitor.
     */
    private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    /**
     * Once true, persist queues nothing and any persist already queued returns early, so a deleted
     * row is not written back.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * Keeps the executor's createOrUpdate and delete from running at the same time.
     */
    private final Object _persistenceLock = new Object();

    /**
     * Runs for each progress report of the part being watched, passing its cumulative progress on
     * to addPartProgress.
     */
    private final Signal.Handler<Operation<DownloadProgress>> _partProgressHandler = new Signal.Handler<Operation<DownloadProgress>>() {
        @Override
        public void onDispatch(Operation<DownloadProgress> operation) {
            addPartProgress(operation.getProgress());
        }
    };

    private final Signal.Handler<Operation<DownloadProgress>> _partDoneHandler = new Signal.Handler<Operation<DownloadProgress>>() {
        @Override
        public void onDispatch(Operation<DownloadProgress> operation) {
            synchronized (_partLock) {
                if (operation == _activePartDownload) {
                    _activePartDone = true;
                    _partLock.notifyAll();
                }
            }
        }
    };

    /**
     * Section downloads can be cancelled and paused, and report progress in bytes.
     */
    protected BaseSectionDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    /**
     * persist and unpersist pass this object to the returned DAO after casting it to T.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    /**
     * @return true if the part must be downloaded in this run
     */
    protected abstract boolean shouldDownloadPart(FolioPart<?> part);

    /**
     * Called when a run starts and after each part is installed.
     */
    protected void onPartsInstalled() {
    }

    /**
     * Sets the section and makes it the owner of this operation.
     */
    public void setSection(Section section) {
        _section = section;
        _haveLoadedSection.set(true);
        setOwner(section);
    }

    /**
     * getAndSet runs before the lookup, so the database is queried at most once: if the query
     * throws or finds nothing, _section stays the id-only object read from the row.
     */
    public Section getSection() {
        synchronized (_haveLoadedSection) {
            // A download read from the database holds only the section's id; the live section is
            // looked up on first access.
            if (!_haveLoadedSection.getAndSet(true) && _section != null) {
                try {
                    Section section = Section.getDao().queryForId(_section.getLocalStorageId());
                    if (section != null) {
                        setSection(section);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section %s", _section.getLocalStorageId());
                }
            }
        }
        return _section;
    }

    @Override
    public Progress getProgress() {
        synchronized (_progressLock) {
            // Built from the installed parts the first time it is needed, for example after a
            // restore.
            if (super.getProgress() == null) {
                setProgress(createProgress());
            }
            return super.getProgress();
        }
    }

    /**
     * Parts that shouldDownloadPart rejects count as fully downloaded, extracted and validated.
     * Example: a 1000-byte section with an installed 300-byte part and a 700-byte part still to
     * fetch starts at 300/300/300 of 1000.
     */
    private Progress createProgress() {
        Section section = getSection();
        long installedBytes = 0;
        for (FolioPart<?> part : section.getParts()) {
            if (!shouldDownloadPart(part)) {
                installedBytes += part.getDownloadSize();
            }
        }
        return new Progress(section.getDownloadSize()).cloneForUpdate(installedBytes, installedBytes, installedBytes);
    }

    @Override
    protected void doWork() throws Throwable {
        Section section = getSection();
        if (section == null) {
            throw new IllegalStateException("setSection was never called for " + this);
        }

        // The queue is rebuilt on every run, so a resumed or restarted run asks shouldDownloadPart
        // again and does not reuse an older queue.
        synchronized (_partQueue) {
            _partQueue.clear();
            List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
            for (FolioPart<?> part : section.getParts()) {
                if (shouldDownloadPart(part)) {
                    parts.add(part);
                }
            }
            // Stable, so parts of equal priority keep the section's order.
            Collections.sort(parts, new Comparator<FolioPart<?>>() {
                @Override
                public int compare(FolioPart<?> a, FolioPart<?> b) {
                    // Arguments are reversed for descending order. Example: priorities "2", null
                    // and "5" give the order 5, 2, then the null one as 0.
                    return Integer.compare(priorityOf(b), priorityOf(a));
                }
            });
            _partQueue.addAll(parts);
        }
        // Progress is reset on every run, so bytes from a part that was only partly fetched before
        // are dropped and only installed parts are counted.
        synchronized (_progressLock) {
            setProgress(createProgress());
        }

        // The row is saved, or updated, before any part is fetched.
        persist();
        onPartsInstalled();

        FolioPart<?> part;
        while ((part = nextPart()) != null) {
            // Checked before each part, so a cancel or pause between parts takes effect before the
            // next part starts.
            checkForInterruption();
            downloadPart(part);
            onPartsInstalled();
        }

        // A final check, so an interrupted run does not mark the section installed.
        checkForInterruption();
        // The installed version is the server version as read here, at the end of the run.
        section.setInstalledVersion(_key, section.getCurrentServerVersion());
        section.setInstalled(_key, true);
        // A failed save is only logged; the operation still ends normally.
        try {
            section.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist %s", section);
        }
    }

    private FolioPart<?> nextPart() {
        synchronized (_partQueue) {
            // poll gives null once the queue is empty, which ends the loop in doWork.
            return _partQueue.poll();
        }
    }

    /**
     * Runs the part's download and waits for it to end. A failed part fails the section.
     */
    private void downloadPart(FolioPart<?> part) throws Throwable {
        PartDownload partDownload = _operationFactory.createPartDownload(part);
        // The active part and a null baseline are set before the handlers are added and the part
        // is started, so a signal that comes at once is matched to this part and its first report
        // counts in full.
        synchronized (_partLock) {
            _activePartDownload = partDownload;
            _activePartDone = false;
            _partBaseline = null;
        }
        partDownload.getProgressSignal().add(_partProgressHandler);
        partDownload.getWorkDoneSignal().add(_partDoneHandler);
        try {
            partDownload.start(_executor);
            synchronized (_partLock) {
                // A loop, not a single wait, so a spurious wakeup is ignored; cancel() calls
                // notifyAll, so a cancellation also ends the wait even if the part never reports
                // done.
                while (!_activePartDone && getState() != OperationState.CANCELLED) {
                    _partLock.wait();
                }
            }
            checkForInterruption();

            Throwable throwable = partDownload.getThrowable();
            if (throwable != null) {
                List<Throwable> throwables = new ArrayList<Throwable>();
                throwables.add(throwable);
                throw new SectionDownloadException("Part " + part.getId() + " of " + getSection() + " failed", throwables);
            }
            // A part that ended without an error but did not complete, for example a cancelled
            // one, stops the section as an interruption rather than a failure.
            if (partDownload.getState() != OperationState.COMPLETED) {
                throw new InterruptedException("Part download " + partDownload + " did not complete");
            }
        } finally {
            // Runs on every exit, so later signals from this part no longer change the section's
            // progress or wake the worker.
            partDownload.getProgressSignal().remove(_partProgressHandler);
            partDownload.getWorkDoneSignal().remove(_partDoneHandler);
            synchronized (_partLock) {
                _activePartDownload = null;
            }
        }
    }

    /**
     * Adds what the active part gained since its last report.
     */
    private void addPartProgress(DownloadProgress partProgress) {
        Progress newProgress;
        synchronized (_progressLock) {
            // Part reports are cumulative, so only the gain over the previous report is added.
            // Example: previous report 100 bytes downloaded, new report 250, section at 400: 150
            // is added, giving 550, and the new report becomes the baseline.
            DownloadProgress baseline = _partBaseline;
            long downloaded = partProgress.getBytesDownloaded() - (baseline == null ? 0 : baseline.getBytesDownloaded());
            long extracted = partProgress.getBytesExtracted() - (baseline == null ? 0 : baseline.getBytesExtracted());
            long validated = partProgress.getBytesValidated() - (baseline == null ? 0 : baseline.getBytesValidated());
            _partBaseline = partProgress;
            Progress progress = getProgress();
            newProgress = progress.cloneForUpdate(progress.getBytesDownloaded() + downloaded,
                    progress.getBytesExtracted() + extracted, progress.getBytesValidated() + validated);
            setProgress(newProgress);
        }
        // Listeners are told outside the lock, since they take the folio download's own lock.
        updateProgress(newProgress);
    }

    private static int priorityOf(FolioPart<?> part) {
        try {
            // The priority is text: " 3 " gives 3, while null or a non-number such as "high" gives
            // 0.
            return part.getDownloadPriority() == null ? 0 : Integer.parseInt(part.getDownloadPriority().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the highest download priority among the section's parts
     */
    protected int getTopPriority() {
        // Returns Integer.MIN_VALUE if the section has no parts.
        int top = Integer.MIN_VALUE;
        for (FolioPart<?> part : getSection().getParts()) {
            top = Math.max(top, priorityOf(part));
        }
        return top;
    }

    protected static boolean hasPriority(FolioPart<?> part, int priority) {
        // Compares parsed values, so a part with no priority or unreadable text has priority 0.
        return priorityOf(part) == priority;
    }

    private PartDownload getActivePartDownload() {
        synchronized (_partLock) {
            return _activePartDownload;
        }
    }

    @Override
    public boolean cancel() {
        if (super.cancel()) {
            PartDownload partDownload = getActivePartDownload();
            if (partDownload != null) {
                // Cancels the running part, then wakes the worker in downloadPart, which is
                // waiting on _partLock.
                partDownload.cancel();
            }
            synchronized (_partLock) {
                _partLock.notifyAll();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean pause() {
        if (super.pause()) {
            PartDownload partDownload = getActivePartDownload();
            if (partDownload != null) {
                partDownload.pause();
            }
            // The new state is written to the database only if the operation was started.
            persistIfStarted();
            return true;
        }
        return false;
    }

    @Override
    public boolean suspend() {
        // Unlike pause and resume, suspending does not write to the database.
        if (super.suspend()) {
            PartDownload partDownload = getActivePartDownload();
            if (partDownload != null) {
                partDownload.suspend();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean resume() {
        if (super.resume()) {
            PartDownload partDownload = getActivePartDownload();
            if (partDownload != null) {
                partDownload.resume();
            }
            persistIfStarted();
            return true;
        }
        return false;
    }

    @Override
    protected void triggerCompletion(boolean haltBroadcastingUpdates) throws OperationException {
        super.triggerCompletion(haltBroadcastingUpdates);

        // The row is deleted unless the run failed with a failure that is not terminal and updates
        // are not halted; in that case it stays in the database.
        if (haltBroadcastingUpdates || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    private void persistIfStarted() {
        if (_started.get()) {
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * Writes this download to the database on the executor.
     */
    @Override
    public void persist() throws SQLException {
        // Checked here and again inside the lock, because unpersist may run between queueing this
        // write and running it.
        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {
                @SuppressWarnings("unchecked")
                public void run() {
                    synchronized (_persistenceLock) {
                        if (_unpersisted.get()) {
                            return;
                        }
                        try {
                            getInternalDao().createOrUpdate((T) BaseSectionDownload.this);
                        } catch (SQLException ex) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, ex, "Failed to persist %s", BaseSectionDownload.this);
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes this download from the database on the executor; it is never written again.
     */
    @Override
    public void unpersist() throws SQLException {
        // getAndSet makes only the first call queue a delete; later calls do nothing.
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @SuppressWarnings("unchecked")
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseSectionDownload.this);
                        } catch (SQLException ex) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, ex, "Failed to unpersist %s", BaseSectionDownload.this);
                        }
                    }
                }
            });
        }
    }
}
