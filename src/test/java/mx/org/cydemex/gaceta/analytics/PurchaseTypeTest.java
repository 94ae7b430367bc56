package mx.org.cydemex.gaceta.analytics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The purchase types read back from what the library stores and what HTML content sends. */
public class PurchaseTypeTest {

	@Test
	public void storedAndScriptValuesMapBack() {
		// The entitlement strings the library stores on a folio (the upgrade's query writes 'free'
		// or the entitlement type) and the notation a download stores.
		assertEquals(PurchaseType.FREE, PurchaseType.getPurchaseType("free"));
		assertEquals(PurchaseType.SUBSCRIPTION, PurchaseType.getPurchaseType("subscription"));
		assertEquals(PurchaseType.RECEIPT, PurchaseType.getPurchaseType("receipt"));
		assertEquals(PurchaseType.INTEGRATOR, PurchaseType.getPurchaseType("integrator"));
		// Every type's notation must parse back to the same type, so each new type needs a
		// distinct notation.
		for (PurchaseType type : PurchaseType.values()) {
			assertEquals(type, PurchaseType.getPurchaseType(type.getViewerPurchaseTypeNotation()));
		}
		// No entitlement, a row the upgrade left NULL, or a value missing from the script.
		assertEquals(PurchaseType.UNKNOWN, PurchaseType.getPurchaseType(""));
		assertEquals(PurchaseType.UNKNOWN, PurchaseType.getPurchaseType(null));
		assertEquals(PurchaseType.UNKNOWN, PurchaseType.fromString(""));
		assertEquals(PurchaseType.UNKNOWN, PurchaseType.fromString(null));
		assertEquals(PurchaseType.UNKNOWN, PurchaseType.fromString("gift"));
		assertEquals(PurchaseType.SUBSCRIPTION, PurchaseType.fromString("subscription"));
	}
}
