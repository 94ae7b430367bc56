/*
 * Builds the XML credentials body for sign-in and reads the sign-in reply into a
 * DirectEntitlementResponse, using the pull-parser helpers inherited from BaseXmlParser. I/O
 * errors, XML errors and bad numbers while parsing are wrapped in
 * DirectEntitlementParserException, and a non-null input stream is closed whether parsing succeeds
 * or fails.
 */
package mx.org.cydemex.gaceta.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.utils.BaseXmlParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser
{
	@Inject
	DirectEntitlementParser()
	{
	}
	
	/**
	 * Generates the credentials payload used to sign in with credentials. If a parameter is null, 
	 * the corresponding xml tag will have an empty value.
	 */
	public String createCredentialsPayload(final String emailAddress, final String password)
		throws DirectEntitlementParserException
	{
		Escaper escaper = XmlEscapers.xmlContentEscaper();
	
		// The null locale turns off locale-specific formatting, and escaping turns a password like
		// a<b into a&lt;b so it cannot alter the element structure.
		return String.format((java.util.Locale) null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", 
				escaper.escape(emailAddress == null ? "" : emailAddress),
				escaper.escape(password == null ? "" : password));
	}
	
	/**
	 * Parses sign-in response and returns a DirectEntitlementResponse structure.
	 */
	public DirectEntitlementResponse parseSignInResponse(final InputStream inputStream)
		throws DirectEntitlementParserException
	{
		DirectEntitlementResponse response = new DirectEntitlementResponse();
		
		// A null stream returns the default response: code -1, and a null token and error code.
		if (inputStream != null)
		{
			try
			{
				XmlPullParser parser = createParser(inputStream);
				while (parser.next() != XmlPullParser.END_TAG)
				{
					if (parser.getEventType() == XmlPullParser.START_TAG)
					{
                		String tagName = parser.getName();
                		if (tagName.equals("result"))
                		{
                			// A missing httpResponseCode attribute yields null, which parseInt
                			// rejects with NumberFormatException, wrapped below.
                			response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
                			response.errorCode = parser.getAttributeValue(null, "errorCode");
                		}
                		else if (tagName.equals("authToken"))
                		{
                			// errorCode is read from the same result element, and the token comes
                			// from the authToken element's text.
                			response.token = readXmlTextNoFail(parser);
                		}
						else
						{
							skipTag(parser);
						}
					}
				}
			}
			catch (IOException e)
			{
				throw new DirectEntitlementParserException(e);
			}
			catch (XmlPullParserException e)
			{
				throw new DirectEntitlementParserException(e);
			}
			catch (NumberFormatException e)
			{
				throw new DirectEntitlementParserException(e);
			}
			finally
			{
				if (inputStream != null)
				{
					try
					{
						// Close failures are ignored so they cannot replace the parse exception or
						// the returned result.
						inputStream.close();
					}
					catch (Exception e)
					{
						// ignore
					}
				}
			}		
		}
		
		return response;
	}
}
