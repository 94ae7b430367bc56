/*
 * Hands out XmlPullParser instances from one lazily created singleton. buildParser tries Android's
 * Xml.newPullParser first and falls back to the XmlPullParserFactory made in the private
 * constructor. An XmlPullParserException from either step is rethrown unchecked.
 */
package mx.org.cydemex.gaceta.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Creates instances of {@link org.xmlpull.v1.XmlPullParser}.
 */
public class PullParserFactory {

    private static PullParserFactory _instance = null;
    private XmlPullParserFactory _factory = null;

    /**
     * Singleton.
     * @throws RuntimeException
     */
    private PullParserFactory() {

        try {
            this._factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Gets an instance of the PullParserFactory.
     * @return {@link PullParserFactory}.
     */
    public static synchronized PullParserFactory getInstance() {

        // getInstance is synchronized, so only one instance is built. If the constructor throws,
        // _instance stays null and the next call tries again.
        if (_instance == null) {
            _instance = new PullParserFactory();
        }

        return _instance;

    }

    /**
     * Builds a new {@link org.xmlpull.v1.XmlPullParser}.
     * @return {@link org.xmlpull.v1.XmlPullParser}.
     * @throws RuntimeException
     */
    public XmlPullParser buildParser() {

        try {

            XmlPullParser parser = null;
            try {
                parser = Xml.newPullParser();
            }
            catch (AssertionError e) { }
            return parser != null ? parser : this._factory.newPullParser();

        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }

    }

}
