package mx.org.cydemex.gaceta.foliomodel.parser;

/**
 * Exception representing an error in reading a folio or article Folio.xml.
 */
public class FolioReaderException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * For format errors the reader finds itself, such as a missing attribute or a tile without
     * content.
     */
    public FolioReaderException(String message) {
        super(message);
    }

    /**
     * Wraps the underlying parse failure as its cause.
     */
    public FolioReaderException(Throwable t) {
        super(t);
    }
}
