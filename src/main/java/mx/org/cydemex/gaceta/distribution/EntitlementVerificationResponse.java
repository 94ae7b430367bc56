package mx.org.cydemex.gaceta.distribution;

import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;

/**
 * What the fulfillment service answers when it confirms that a folio may be downloaded: the
 * entitlement to apply to the folio, and the nonce that acknowledges the finished download.
 */
public class EntitlementVerificationResponse {
    public FolioDescriptor folioDescriptor = null;
    /**
     * Both fields are public and start as null, so readers must allow for a reply that never set
     * them.
     */
    public String downloadCompleteNonce = null;
}
