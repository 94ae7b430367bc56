package mx.org.cydemex.gaceta.configuration.exceptions;

/**
 * Exception representing an error in parsing the configuration service response
 *
 */
public class ConfigParserException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Wraps the underlying parse failure as its cause.
     */
    public ConfigParserException(Throwable t) {
        super(t);
    }
}
