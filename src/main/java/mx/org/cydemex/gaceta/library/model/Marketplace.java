/*
 * Enumerates four marketplace constants: three named stores plus NONE.
 */
package mx.org.cydemex.gaceta.library.model;

public enum Marketplace {

    AMAZON,
    GOOGLE,
    SAMSUNG,
    NONE,

    ;

}
