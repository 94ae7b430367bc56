/*
 * Checked exception holding only a wrapped cause.
 */
package mx.org.cydemex.gaceta.entitlement;

public class EntitlementParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EntitlementParserException(Throwable cause)
	{
		super(cause);
	}
}
