/*
 * Parses the Config service's XML reply into one flat string map. The root must be a result
 * element. Its apis child yields the sign-in URL of the best supported API version, stored under
 * the keys external_signin and external_signin_version. Its endpoints child yields one entry per
 * child tag, keyed by tag name. Unknown tags are logged and skipped, IO and pull-parser errors
 * become ConfigParserException, and the input stream is closed however parsing ends.
 */
package mx.org.cydemex.gaceta.configuration;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.configuration.exceptions.ConfigParserException;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.utils.BaseXmlParser;
import mx.org.cydemex.gaceta.utils.UriUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Xml parsing service to extract Config service responses. */
@Singleton
class ConfigXmlParser
extends BaseXmlParser
{
	/**
	 * Together with the maximum below, this bound causes api entries whose version falls outside 1
	 * to 2 to be skipped.
	 */
	private int _minimumSupportedApiVersion = 1; /**< Lowest api version we support */
	private int _maximumSupportedApiVersion = 2; /**< Highest api version we support */

	/** Inject service so that our private members can be injected. */
	@Inject
	public ConfigXmlParser()
	{
	}

	/** Parse viewer endpoints out of the Xml and return a map.
	 *
	 * @param inputStream Stream to parse.
	 * @return A map containing all endpoints.
	 * @throws ConfigParserException
	 *  */
	public Map<String, String> parseViewerRoles(InputStream inputStream)
		throws ConfigParserException
	{
		Map<String, String> returnMap = new HashMap<String, String>();
		try
		{
			XmlPullParser pullParser = createParser(inputStream);
			pullParser.nextTag();

			pullParser.require(XmlPullParser.START_TAG, null, "result");

			// Each branch below must leave the parser on its child's end tag, so that the next
			// END_TAG this loop meets is the one closing result.
			while (pullParser.next() != XmlPullParser.END_TAG)
			{
				if (pullParser.getEventType() == XmlPullParser.START_TAG)
				{
					String tagName = pullParser.getName();
					if (tagName.equals("apis"))
					{
						// Both maps go into one result, so a key present in both keeps whichever
						// value was merged last, in document order.
						returnMap.putAll(parseApis(pullParser));
					}
					else if (tagName.equals("endpoints"))
					{
						returnMap.putAll(parseEndpoints(pullParser));
					}
					else
					{
						DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
						skipTag(pullParser);
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new ConfigParserException(e);
		}
		catch (XmlPullParserException e)
		{
			throw new ConfigParserException(e);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e) {}
			}
		}

		return returnMap;
	}

	private Map<String, String> parseEndpoints(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		Map<String, String> endpoints = new HashMap<String, String>();
		parser.require(XmlPullParser.START_TAG, null, "endpoints");

		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}

			String key = parser.getName();
			// A repeated tag name overwrites the earlier value.
			String value = readXmlTextNoFail(parser);
			endpoints.put(key, value);
		}

		return endpoints;
	}

	private Map<String, String> parseApis(XmlPullParser parser)
		throws XmlPullParserException, IOException, ConfigParserException
	{
		String serviceAuthUrl = null;
		Map<String, String> apis = new HashMap<String, String>();
		parser.require(XmlPullParser.START_TAG, null, "apis");

		int maxApiVersion = 0;
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}

			String tagName = parser.getName();
			if (tagName.equals("api"))
			{
				String strVersion = parser.getAttributeValue(null, "version");
				// A missing or non-numeric version attribute leaves -1, which the minimum check
				// below rejects.
				int apiVersion = -1;

				try
				{
					apiVersion = Integer.parseInt(strVersion);
				}
				catch (NumberFormatException ex)
				{
					DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", strVersion);
				}

				if (_minimumSupportedApiVersion > apiVersion)
				{
					DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", strVersion);
					skipTag(parser);
					continue;
				}

				// Only an entry newer than the best so far and not above the maximum is parsed.
				// For versions 1, 3 and 2 in that order, 1 is taken, 3 is skipped, and 2 then
				// replaces 1, giving external_signin_version "2".
				if (apiVersion > maxApiVersion && apiVersion <= _maximumSupportedApiVersion)
				{
					// The newer entry's URL replaces the earlier one even when parseApi returns
					// null, and in that case no external_signin key is written.
					serviceAuthUrl = parseApi(parser);
					maxApiVersion = apiVersion;
				}
				else
				{
					skipTag(parser);
				}
			}
			else
			{
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
				skipTag(parser);
			}
		}

		// Both keys are written together or not at all.
		if (!Strings.isNullOrEmpty(serviceAuthUrl))
		{
			apis.put("external_signin", serviceAuthUrl);
			apis.put("external_signin_version", Integer.toString(maxApiVersion));
		}
		else
		{
			DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
		}

		return apis;
	}

	private static String parseApi(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		String serviceHost = null;
		String servicePath = null;
		String serviceAuthUrl = null;

		parser.require(XmlPullParser.START_TAG, null, "api");
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}

			String tagName = parser.getName();
			if (tagName.equals("serviceHost"))
			{
				serviceHost = readXmlTextNoFail(parser);
			}
			else if (tagName.equals("servicePath"))
			{
				servicePath = readXmlTextNoFail(parser);
			}
			else if (tagName.equals("serviceAuthURL"))
			{
				serviceAuthUrl = readXmlTextNoFail(parser);
			}
			else
			{
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
				skipTag(parser);
			}
		}

		// An explicit serviceAuthURL takes priority. Otherwise host and path are joined, with a
		// missing path treated as empty, and with neither present the result is null.
		if (Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHost))
		{
			serviceAuthUrl = UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
		}

		return serviceAuthUrl;
	}
}
