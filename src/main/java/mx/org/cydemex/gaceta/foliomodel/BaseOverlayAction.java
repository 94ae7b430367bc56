package mx.org.cydemex.gaceta.foliomodel;

/**
 * The common parent of the actions a binding runs.
 */
public abstract class BaseOverlayAction {
}
