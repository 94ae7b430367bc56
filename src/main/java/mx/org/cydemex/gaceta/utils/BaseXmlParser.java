package mx.org.cydemex.gaceta.utils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Common helpers of the pull parsers: building a parser, skipping a subtree and reading a leaf's text. */
public class BaseXmlParser
{
	/** Builds a parser on the stream, left at START_DOCUMENT, namespaces off.
	 *
	 * @param is Stream to parse.
	 * @return The parser.
	 * @throws XmlPullParserException
	 */
	protected static XmlPullParser createParser(InputStream is)
		throws XmlPullParserException
	{
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		// A null encoding lets the parser detect it from the XML declaration or byte order mark.
		parser.setInput(is, null);
		return parser;
	}

	/** Skips the subtree of the current start tag; the parser is left on its matching end tag.
	 *
	 * @param parser Parser on a START_TAG.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static void skipTag(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		if (parser.getEventType() != XmlPullParser.START_TAG)
		{
			throw new IllegalStateException("skipTag must be called on a start tag");
		}

		// Starts at 1 for the current tag. Each child start adds one and each end takes one away,
		// so 0 means this tag's own end.
		int depth = 1;
		while (depth != 0)
		{
			switch (parser.next())
			{
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
				case XmlPullParser.END_DOCUMENT:
					// Without this the loop would never end: next() keeps returning END_DOCUMENT
					// once it is reached.
					throw new XmlPullParserException("Unexpected end of document", parser, null);
				default:
					break;
			}
		}
	}

	/** Reads the text of the current start tag without failing on child elements.
	 * On a leaf the parser is left on its end tag; on a container it is left on the first child's start tag.
	 *
	 * @param parser Parser on a START_TAG.
	 * @return The text, "" when there is none; never null.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static String readXmlTextNoFail(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		String result = "";
		// An empty element, or one whose first content is a child tag, gives no TEXT and returns
		// "".
		if (parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText();
			// Leaves the parser on a leaf's end tag, or on the next child tag when text comes
			// before one.
			parser.nextTag();
		}
		return result;
	}
}
