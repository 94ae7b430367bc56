/*
 * Turns entitlement-service replies into objects. parseResult reads the status attributes and the
 * token of one result element, while parseEntitlements collects every entitlement element in a
 * reply. Both build a fresh pull parser on the given stream and treat a null stream as an empty
 * reply. Both wrap read and XML errors in EntitlementParserException, as parseResult also does for
 * a bad number, and both close the stream once parsing starts, so callers must not reuse it
 * afterwards.
 */
package mx.org.cydemex.gaceta.entitlement;

import com.google.common.base.Strings;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.utils.BaseXmlParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the replies of the entitlement service. Every reply is a result element that may carry
 * an httpResponseCode and an errorCode attribute, for example
 * {@code <result httpResponseCode="200" errorCode=""><authToken>T</authToken></result>} or
 * {@code <result><entitlements><entitlement productId="p" type="receipt"/></entitlements></result>}.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser
{
	/**
	 * Holds no fields; each call builds its own parser and result object.
	 */
	@Inject
	public EntitlementXmlParser()
	{
	}

	/**
	 * Reads the result attributes and the auth token, if any. A missing httpResponseCode leaves
	 * the default -1.
	 */
	public DirectEntitlementResponse parseResult(final InputStream inputStream)
		throws EntitlementParserException
	{
		DirectEntitlementResponse response = new DirectEntitlementResponse();
		// A null stream yields the default response, with no parse and nothing to close.
		if (inputStream == null)
		{
			return response;
		}

		try
		{
			XmlPullParser parser = createParser(inputStream);
			// nextTag moves past the prolog and whitespace to the root start tag; require throws
			// XmlPullParserException unless that tag is result.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "result");
			String code = parser.getAttributeValue(null, "httpResponseCode");
			// An absent or empty attribute keeps the default; "200" becomes 200, while "abc"
			// throws NumberFormatException, which is wrapped below.
			if (!Strings.isNullOrEmpty(code))
			{
				response.httpResponseCode = Integer.parseInt(code);
			}
			// Stays null when the attribute is absent.
			response.errorCode = parser.getAttributeValue(null, "errorCode");

			// Walks the direct children of result until its own end tag, passing over text events.
			// Every child other than authToken is skipped whole, so tags nested inside it cannot
			// end this loop early.
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					continue;
				}
				if (parser.getName().equals("authToken"))
				{
					// If authToken appears more than once, the last one wins.
					response.token = readXmlTextNoFail(parser);
				}
				else
				{
					skipTag(parser);
				}
			}
		}
		catch (IOException e)
		{
			throw new EntitlementParserException(e);
		}
		catch (XmlPullParserException e)
		{
			throw new EntitlementParserException(e);
		}
		catch (NumberFormatException e)
		{
			throw new EntitlementParserException(e);
		}
		finally
		{
			// Runs on success and on each failure, so the stream is closed in every case except
			// the null one.
			Closeables.closeQuietly(inputStream);
		}

		return response;
	}

	/**
	 * Reads every entitlement element found inside the result, at any depth.
	 */
	public List<Entitlement> parseEntitlements(final InputStream inputStream)
		throws EntitlementParserException
	{
		List<Entitlement> entitlements = new ArrayList<Entitlement>();
		if (inputStream == null)
		{
			return entitlements;
		}

		try
		{
			XmlPullParser parser = createParser(inputStream);
			// The root name is not checked here; each event up to the end of the document is
			// examined, and entitlements are added in document order.
			int event = parser.next();
			while (event != XmlPullParser.END_DOCUMENT)
			{
				if (event == XmlPullParser.START_TAG && parser.getName().equals("entitlement"))
				{
					Entitlement entitlement = new Entitlement();
					// No attribute is required: each missing one stays null, so even a bare
					// entitlement element adds an entry.
					entitlement.productId = parser.getAttributeValue(null, "productId");
					entitlement.type = parser.getAttributeValue(null, "type");
					entitlement.subscriberId = parser.getAttributeValue(null, "subscriberId");
					entitlement.subscriberType = parser.getAttributeValue(null, "subscriberType");
					entitlements.add(entitlement);
				}
				event = parser.next();
			}
		}
		catch (IOException e)
		{
			throw new EntitlementParserException(e);
		}
		catch (XmlPullParserException e)
		{
			throw new EntitlementParserException(e);
		}
		finally
		{
			Closeables.closeQuietly(inputStream);
		}

		return entitlements;
	}
}
