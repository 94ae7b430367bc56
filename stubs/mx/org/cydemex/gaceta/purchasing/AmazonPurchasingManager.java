// Stand-in for the outside Amazon in-app purchasing session, which cannot be had here. No store
// user ever signs in, so the user id stays null.
package mx.org.cydemex.gaceta.purchasing;

public class AmazonPurchasingManager {

    private String _userId = null;

    public String getUserId() {
        return _userId;
    }
}
