/*
 * Holds one analytics event as public fields: the set of its types and the properties sent with
 * it. The tracker service fills only the fields each kind of event needs after construction.
 * Copies made with duplicateEventWithAllProperties keep every property but take a single new type.
 * toString lists the filled properties for logs.
 */
package mx.org.cydemex.gaceta.analytics;

import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import mx.org.cydemex.gaceta.foliomodel.parser.OverlayType;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.utils.NetworkType;

/**
 * One usage event: its types and the properties the tracking call carried. Properties a call does
 * not carry stay null (or -1 for the indices and times).
 */
public class TrackEvent {

    /**
     * An enum set, so a type added twice is held once; the public constructor starts it with
     * exactly one type.
     */
    public final Set<TrackEventType> eventTypes = EnumSet.noneOf(TrackEventType.class);

    // Where and how the event happened.
    public NetworkType networkType;
    /**
     * With networkType, stamped when the event is built; on a cached event both can be overwritten
     * later with the values at send time.
     */
    public Orientation orientation;

    // Folio and article.
    public String folioId;
    public String issueId;
    public String articleId;
    /** Index of the article in the folio. */
    public int stackIndex = -1;
    /** Index of the screen in the article. */
    public int screenIndex = -1;

    // Overlay.
    public String overlayName;
    /**
     * Chooses which overlay monitor keeps and stops the overlay: the audio one, the video one, or
     * the one for all other types.
     */
    public OverlayType overlayType;
    public EngagementType engagementType;
    /**
     * Set only on overlay starts, naming the overlay that set this one off, if any.
     */
    public String triggeringOverlayName;
    public OverlayType triggeringOverlayType;

    // Video, in milliseconds.
    public int videoPosition = -1;
    public int videoDuration = -1;

    // Link.
    public String url;
    /**
     * Set on link clicks, together with url.
     */
    public UrlDestination urlDestination;

    // Download.
    public PurchaseType purchaseType;
    /**
     * Download and purchase events fill these from the folio or from the caller's arguments.
     */
    public String subscriberId;
    public String subscriberType;
    public AnalyticsFolioDownloadErrorType downloadErrorType;
    public AnalyticsFolioDownloadPathingState downloadPathingState;

    // Purchase and custom events sent by HTML content.
    public String productId;
    public String folioManifestId;
    public String price;
    public String screenId;
    public String stackId;
    public String stackTitle;
    public String[] customVariables;

    /**
     * Every other property keeps its default, null or -1, until the caller fills it.
     */
    public TrackEvent(TrackEventType type) {
        eventTypes.add(type);
    }

    /**
     * A copy with every property and type of the other event.
     */
    TrackEvent(TrackEvent other) {
        // Strings and enum values are immutable, so they are shared with the source as they are.
        eventTypes.addAll(other.eventTypes);
        networkType = other.networkType;
        orientation = other.orientation;
        folioId = other.folioId;
        issueId = other.issueId;
        articleId = other.articleId;
        stackIndex = other.stackIndex;
        screenIndex = other.screenIndex;
        overlayName = other.overlayName;
        overlayType = other.overlayType;
        engagementType = other.engagementType;
        triggeringOverlayName = other.triggeringOverlayName;
        triggeringOverlayType = other.triggeringOverlayType;
        videoPosition = other.videoPosition;
        videoDuration = other.videoDuration;
        url = other.url;
        urlDestination = other.urlDestination;
        purchaseType = other.purchaseType;
        subscriberId = other.subscriberId;
        subscriberType = other.subscriberType;
        downloadErrorType = other.downloadErrorType;
        downloadPathingState = other.downloadPathingState;
        productId = other.productId;
        folioManifestId = other.folioManifestId;
        price = other.price;
        screenId = other.screenId;
        stackId = other.stackId;
        stackTitle = other.stackTitle;
        // The array is cloned, so changing an element of the copy's variables leaves the source's
        // unchanged; null stays null.
        customVariables = (other.customVariables != null) ? other.customVariables.clone() : null;
    }

    /**
     * A copy of the event with all its properties, whose only type is the given one.
     */
    public static TrackEvent duplicateEventWithAllProperties(TrackEvent event, TrackEventType type) {
        TrackEvent duplicate = new TrackEvent(event);
        // The copied types are cleared first, so the duplicate carries exactly the given type,
        // e.g. a video start becomes a lone FOLIO_VIDEO_MILESTONE_25.
        duplicate.eventTypes.clear();
        duplicate.eventTypes.add(type);
        return duplicate;
    }

    @Override
    public String toString() {
        // omitNullValues drops null properties, but the int fields are boxed and never null, so
        // stackIndex, screenIndex and both video times always appear, -1 included. The network
        // type is printed under the key "network".
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("eventTypes", eventTypes)
                .add("network", networkType)
                .add("orientation", orientation)
                .add("folioId", folioId)
                .add("issueId", issueId)
                .add("articleId", articleId)
                .add("stackIndex", stackIndex)
                .add("screenIndex", screenIndex)
                .add("overlayName", overlayName)
                .add("overlayType", overlayType)
                .add("engagementType", engagementType)
                .add("triggeringOverlayName", triggeringOverlayName)
                .add("triggeringOverlayType", triggeringOverlayType)
                .add("videoPosition", videoPosition)
                .add("videoDuration", videoDuration)
                .add("url", url)
                .add("urlDestination", urlDestination)
                .add("purchaseType", purchaseType)
                .add("subscriberId", subscriberId)
                .add("subscriberType", subscriberType)
                .add("downloadErrorType", downloadErrorType)
                .add("downloadPathingState", downloadPathingState)
                .add("productId", productId)
                .add("folioManifestId", folioManifestId)
                .add("price", price)
                .add("screenId", screenId)
                .add("stackId", stackId)
                .add("stackTitle", stackTitle)
                .add("customVariables", (customVariables != null) ? Arrays.toString(customVariables) : null)
                .toString();
    }
}
