/*
 * Sign-in outcome; -1 and nulls remain when nothing was parsed.
 */
package mx.org.cydemex.gaceta.entitlement;

public class DirectEntitlementResponse
{
	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
}
