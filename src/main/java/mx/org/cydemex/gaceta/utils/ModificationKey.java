package mx.org.cydemex.gaceta.utils;

/**
 * An opaque token. Whoever holds an object's current key may modify that object; keys are compared
 * by identity only, and a new one is made whenever the holder changes.
 */
public final class ModificationKey {
}
