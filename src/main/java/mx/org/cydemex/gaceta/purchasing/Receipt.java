/*
 * Turns a purchase receipt from Google, Amazon or Samsung into one object with common fields plus
 * per-store fields. Each constructor fills its own store's fields and sets the others to null or
 * false. toString turns a receipt back into the store-specific payload: the raw Google JSON with
 * its signature, an Amazon token and user pair, or Base64-encoded JSON for Samsung. State maps
 * Google's integer purchase-state codes to names.
 */
package mx.org.cydemex.gaceta.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.library.model.Marketplace;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {
  // Common Attributes
  public final Marketplace marketplace;
  public final String productId;
  public final String purchaseToken;
  public final String userId;

  // Subscription Attributes
  public final Product.Type type;
  public final Date subscriptionStartDate;
  public final Date subscriptionEndDate;


  // Google Attributes
  public final String googleOrderId;
  public final String googleSignature;
  public final String googlePackageName;
  public final Date googlePurchaseTime;
  public final State googlePurchaseState;
  public final String googlePayload;
  public final String googleOriginalJson;

  /**
   * Codes are 0, 1 and 2; fromInt scans all values and throws IllegalArgumentException for
   * anything else, for example 3.
   */
  public enum State {
    PURCHASED(0),
    CANCELLED(1),
    REFUNDED(2);

    private final int _state;

    private State(int state) {
      _state = state;
    }

    public int toInt() {
      return _state;
    }

    public static State fromInt(int state) {
      for (State s : State.values()) {
        if (s.toInt() == state) {
          return s;
        }
      }

      throw new IllegalArgumentException("Unknown purchase state");
    }
  }

  // Samsung attributes
  public final String samsungDeviceId;
  public final String samsungPublisherId;
  public final String samsungProductId;
  public final boolean samsungIsTest;


  /**
   * Parses the Google purchase JSON, and a malformed string throws JSONException. The raw text and
   * signature are kept unchanged so that toString can hand back exactly what was signed.
   */
  public Receipt(String googleOriginalJson, String signature) throws JSONException {
    marketplace = Marketplace.GOOGLE;
    this.googleOriginalJson = googleOriginalJson;
    this.googleSignature = signature;

    JSONObject jo = new JSONObject(this.googleOriginalJson);
    this.productId = jo.optString("productId");
    this.purchaseToken = jo.optString("purchaseToken");
    this.googleOrderId = jo.optString("orderId");
    this.googlePackageName = jo.optString("packageName");
    // optLong returns 0 for a missing key, which gives a Date at the epoch rather than failing.
    this.googlePurchaseTime = new Date(jo.optLong("purchaseTime"));
    // A missing purchaseState reads as 0 and becomes PURCHASED, while an unknown code makes this
    // constructor throw IllegalArgumentException.
    this.googlePurchaseState = State.fromInt(jo.optInt("purchaseState"));
    this.googlePayload = jo.optString("developerPayload");

    userId = null;
    // Google receipts are always treated as single purchases, with no subscription dates.
    type = Product.Type.SINGLE;
    subscriptionStartDate = null;
    subscriptionEndDate = null;
    samsungDeviceId = null;
    samsungPublisherId = null;
    samsungProductId = null;
    samsungIsTest = false;
  }

  /**
   * Only a null receipt triggers the IllegalArgumentException; a null userId is stored unchanged.
   */
  public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException {
    if (receipt == null) {
      throw new IllegalArgumentException("receipt should not be null");
    }

    marketplace = Marketplace.AMAZON;

    this.userId = userId;
    this.purchaseToken = receipt.getPurchaseToken();
    this.productId = receipt.getSku();
    if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
      type = Product.Type.SUBSCRIPTION;
      // Start and end come from the Amazon subscription period and are set only for subscription
      // items.
      subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
      subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
    } else {
      type = Product.Type.SINGLE;
      subscriptionStartDate = null;
      subscriptionEndDate = null;
    }

    googleOrderId = null;
    googleSignature = null;
    googlePackageName = null;
    googlePurchaseTime = null;
    googlePurchaseState = null;
    googlePayload = null;
    googleOriginalJson = null;
    samsungDeviceId = null;
    samsungPublisherId = null;
    samsungProductId = null;
    samsungIsTest = false;
  }

  public Receipt(Bundle samsungVerifyReceiptBundle) {
    if (samsungVerifyReceiptBundle == null) {
      throw new IllegalArgumentException("receipt should not be null");
    }

    marketplace = Marketplace.SAMSUNG;
    productId = samsungVerifyReceiptBundle.getString("adobeProductId");
    purchaseToken = samsungVerifyReceiptBundle.getString("purchaseId");
    userId = samsungVerifyReceiptBundle.getString("userId");

    samsungDeviceId = samsungVerifyReceiptBundle.getString("deviceId");
    samsungIsTest = samsungVerifyReceiptBundle.getBoolean("isTest");
    samsungPublisherId = samsungVerifyReceiptBundle.getString("publisherId");
    samsungProductId = samsungVerifyReceiptBundle.getString("samsungProductId");

    // Bundle.getInt returns 0 when the key is absent, so a bundle without orderType yields SINGLE.
    int orderType = samsungVerifyReceiptBundle.getInt("orderType");
    // Only order type 4 counts as a subscription, and Samsung receipts never carry subscription
    // dates.
    if (orderType == 4) {
      type = Product.Type.SUBSCRIPTION;
    } else {
      type = Product.Type.SINGLE;
    }
    subscriptionStartDate = null;
    subscriptionEndDate = null;

    googleOrderId = null;
    googleSignature = null;
    googlePackageName = null;
    googlePurchaseTime = null;
    googlePurchaseState = null;
    googlePayload = null;
    googleOriginalJson = null;
  }

  /**
   * Returns the payload for the receipt's marketplace. Any other marketplace, or a logged JSON or
   * encoding failure, falls through to an empty string.
   */
  @Override
  public String toString() {
    JSONObject jsonObject = new JSONObject();

    try {
      if (marketplace == Marketplace.GOOGLE) {
        jsonObject.put("signedData", googleOriginalJson);
        jsonObject.put("signature", googleSignature);

        return jsonObject.toString();
      } else if (marketplace == Marketplace.AMAZON) {
        jsonObject.put("purchaseToken", purchaseToken);
        jsonObject.put("userId", userId);

        return jsonObject.toString();
      } else if (marketplace == Marketplace.SAMSUNG) {
        jsonObject.put("adobeProductId", productId);
        jsonObject.put("purchaseId", purchaseToken);
        jsonObject.put("userId", userId);

        if (type == Product.Type.SUBSCRIPTION) {
          // The original order type is not kept, so a bundle with orderType 2 was stored as SINGLE
          // and is written back here as 1.
          jsonObject.put("orderType", 4);
        } else {
          jsonObject.put("orderType", 1);
        }

        jsonObject.put("deviceId", samsungDeviceId);
        jsonObject.put("publisherId", samsungPublisherId);
        jsonObject.put("samsungProductId", samsungProductId);
        jsonObject.put("isTest", samsungIsTest);

        byte[] utf8Bytes = jsonObject.toString().getBytes("UTF-8");
        // Base64.DEFAULT wraps long output with line breaks and ends with a newline.
        return Base64.encodeToString(utf8Bytes, Base64.DEFAULT);
      }
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
    } catch (UnsupportedEncodingException e) {
      DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
    }

    return "";
  }
}
