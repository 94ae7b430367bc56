package mx.org.cydemex.gaceta.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.FolioPart;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;

/**
 * Downloads the parts of a section that are not installed yet. Once the parts of the highest
 * download priority are installed, the priority download done signal is sent, which lets the
 * folio be viewed before the whole section is in.
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> {

    private static Dao<SectionDownload, String> _dao = null;

    /**
     * Dispatched at most once per run of doWork, after every part of the top priority is
     * installed.
     */
    private final SignalFactory.SignalImpl<Void> _priorityDownloadDoneSignal = new SignalFactory().createSignal();
    /**
     * Set once the signal was sent in the current run.
     */
    private boolean _priorityDownloadDone = false;

    /**
     * Lazy and unsynchronized, in the same way as the DAO in FolioDownload.
     */
    public static Dao<SectionDownload, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SectionDownload.class);
        }
        return _dao;
    }

    @Override
    public Dao<SectionDownload, String> getInternalDao() throws SQLException {
        return getDao();
    }

    public Signal<Void> getPriorityDownloadDoneSignal() {
        return _priorityDownloadDoneSignal;
    }

    @Override
    protected boolean shouldDownloadPart(FolioPart<?> part) {
        return !part.isInstalled();
    }

    @Override
    protected void doWork() throws Throwable {
        // Reset at the start of each run, so every run can send the signal again.
        _priorityDownloadDone = false;
        super.doWork();
    }

    @Override
    protected void onPartsInstalled() {
        // Parts keep being installed after the signal, so this check keeps it from being sent
        // twice in one run.
        if (_priorityDownloadDone) {
            return;
        }
        int topPriority = getTopPriority();
        for (FolioPart<?> part : getSection().getParts()) {
            // A single top-priority part that is not installed yet holds the signal back.
            if (hasPriority(part, topPriority) && !part.isInstalled()) {
                return;
            }
        }
        _priorityDownloadDone = true;
        _priorityDownloadDoneSignal.dispatch(null);
    }

    /**
     * Moves the article's part to the head of the queue, so it is the next part downloaded.
     */
    public void reprioritizeArticle(Article article) {
        synchronized (_partQueue) {
            // Only an article still waiting in the queue is moved; one already taken or never
            // queued is left alone.
            if (_partQueue.remove(article)) {
                _partQueue.addFirst(article);
            }
        }
    }
}
