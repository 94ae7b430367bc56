/*
 * Reads the bundled application_settings raw resource into a map of settings, keeping only the
 * Android element's subtree. Each element with non-empty trimmed text is stored under its
 * slash-joined path. Elements under Marketplace named GooglePlay, Amazon or Samsung set a
 * Marketplace entry, and Rendition elements under SupportedRenditions build a list of
 * TargetDimension. Values are Strings except for that list, hence the Object value type.
 * Missing-resource and parse errors are logged, and whatever was gathered so far is returned.
 */
package mx.org.cydemex.gaceta.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.TargetDimension;
import mx.org.cydemex.gaceta.utils.BaseXmlParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Reads the local application-settings.xml configuration file into memory. Loads properties as
    text strings, and supported renditions as a collection of dimensions. */
@Singleton
class LocalSettingsReader
{
	/**
	 * Used only to open the raw resource in getSettings.
	 */
	private Context _context;

	@Inject
	public LocalSettingsReader(Context context)
	{
		_context = context;
	}

	/** <p>Return the application settings.</p>
	 *
	 * <p>Returns a Map with the contents of the Android section of the application-settings.xml
	 * file, keyed by the slash-separated tag path. Text is read verbatim from the file.</p>
	 *
	 * @return A map of the application settings; empty if the file could not be read.
	 */
	public Map<String, Object> getSettings()
	{
		Map<String, Object> properties = new HashMap<String, Object>();

		try
		{
			InputStream xmlStream = _context.getResources().openRawResource(R.raw.application_settings);
			// Entries added before a parse error stay in the map, so a failure can return a
			// partial map rather than an empty one.
			AppSettingsXmlParser.parseAppSettingsXml(xmlStream, properties);
		}
		catch (Resources.NotFoundException ex)
		{
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", ex);
		}
		catch (XmlPullParserException ex)
		{
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", ex);
		}
		catch (IOException ex)
		{
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", ex);
		}

		return properties;
	}

	private static class AppSettingsXmlParser
		extends BaseXmlParser
	{
		public static void parseAppSettingsXml(InputStream is, Map<String, Object> properties)
			throws XmlPullParserException, IOException
		{
			XmlPullParser pullParser = createParser(is);
			pullParser.nextTag();

			try
			{
				int eventType = pullParser.getEventType();
				while (eventType != XmlPullParser.END_TAG)
				{
					if (pullParser.getEventType() == XmlPullParser.START_TAG)
					{
						String tagName = pullParser.getName();
						// The root is not skipped, so the loop's next() steps into its children.
						if ("Settings".equals(tagName))
						{
							// Do nothing.
						}
						else if ("Android".equals(tagName))
						{
							processAndroidTag(pullParser, properties);
						}
						else
						{
							skipTag(pullParser);
						}
					}

					eventType = pullParser.next();
				}
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (Exception e) {}
				}
			}
		}

		private static void processAndroidTag(XmlPullParser parser, Map<String, Object> properties)
			throws XmlPullParserException, IOException
		{
			// Moves past the Android start tag so its children are read with an empty prefix.
			parser.next();
			processSubTag(parser, properties, "");
		}

		private static void processSubTag(XmlPullParser parser, Map<String, Object> properties, String prefix)
			throws XmlPullParserException, IOException
		{
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					String tagName = parser.getName();

					// Matches Rendition tags anywhere below a path starting with
					// SupportedRenditions. The element still falls through to the text and
					// recursion steps below.
					if (prefix.startsWith("SupportedRenditions"))
					{
						if (tagName.equals("Rendition"))
						{
							processRenditionTag(parser, properties);
						}
					}

					String text = readXmlTextNoFail(parser).trim();

					if (prefix.startsWith("Marketplace"))
					{
						if (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung"))
						{
							properties.put("Marketplace", tagName);
						}
					}

					// For example, text x in Bar nested in Foo inside Android is stored under
					// "Foo/Bar". An element with no text instead recurses with its path plus a
					// slash as the new prefix.
					if (!Strings.isNullOrEmpty(text))
					{
						properties.put(prefix.concat(tagName), text);
					}
					else
					{
						processSubTag(parser, properties, prefix.concat(tagName + "/"));
					}
				}

				eventType = parser.next();
			}
		}

		private static void processRenditionTag(XmlPullParser parser, Map<String, Object> properties)
		{
			String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
			String longEdgeStr = parser.getAttributeValue(null, "LongEdge");
			// A Rendition missing either attribute, or with a non-integer one, adds nothing.
			if (shortEdgeStr == null || longEdgeStr == null)
			{
				return;
			}

			Integer shortEdge = Ints.tryParse(shortEdgeStr);
			Integer longEdge = Ints.tryParse(longEdgeStr);
			if (shortEdge == null || longEdge == null)
			{
				return;
			}

			@SuppressWarnings("unchecked")
			Collection<TargetDimension> renditions = (Collection<TargetDimension>)properties.get("SupportedRenditions");
			if (renditions == null)
			{
				renditions = new ArrayList<TargetDimension>();
				properties.put("SupportedRenditions", renditions);
			}

			try
			{
				// The argument order puts LongEdge first and ShortEdge second. A dimension the
				// constructor rejects is logged and dropped.
				renditions.add(new TargetDimension(longEdge, shortEdge));
			}
			catch (IllegalArgumentException ex)
			{
				DpsLog.e(DpsLogCategory.SETTINGS, ex);
			}
		}
	}
}
