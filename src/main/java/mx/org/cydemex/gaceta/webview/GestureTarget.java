package mx.org.cydemex.gaceta.webview;

/** Indicates where a gesture occurred. */
public enum GestureTarget {
	/**
	 * Code that relies on ordinal() depends on this order, so append new targets at the end.
	 */
	WEBVIEW, CENTRAL, UNKNOWN
}
