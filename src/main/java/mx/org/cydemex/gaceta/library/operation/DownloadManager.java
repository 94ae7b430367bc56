/*
 * Declares monitoring of folio downloads, trimming the queue to its top entry, and archive
 * notices.
 */
package mx.org.cydemex.gaceta.library.operation;

import mx.org.cydemex.gaceta.model.Folio;

public interface DownloadManager {

	public void monitor(BaseFolioDownload<?> operation);
	public void clearDownloadQueueExceptTop();
	public void informOfArchive(Folio folio);
}
