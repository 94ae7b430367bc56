/*
 * Checked exception carrying the underlying cause of a parse failure.
 */
package mx.org.cydemex.gaceta.entitlement;

public class DirectEntitlementParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DirectEntitlementParserException(Throwable cause)
	{
		super(cause);
	}
}
