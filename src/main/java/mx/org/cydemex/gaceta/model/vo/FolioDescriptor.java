package mx.org.cydemex.gaceta.model.vo;

import java.util.Date;
import java.util.List;

import mx.org.cydemex.gaceta.foliomodel.TargetDimension;
import mx.org.cydemex.gaceta.utils.Version;

/**
 * What a server reply or a folio manifest says about a folio. Every field is nullable: a field left
 * null is not applied by {@code Folio.updateWith}, and an empty string clears a text value.
 */
public class FolioDescriptor {

    /**
     * Every field uses a boxed or reference type, so a value that is not given differs from 0 or
     * false.
     */
    public String id;
    public String issueId;
    public String subpath;
    public String productId;
    public String magazineTitle;
    public String folioNumber;
    public String storeDescription;
    public Date date;

    /** The folio's version on the server. */
    public Integer currentServerVersion;
    /**
     * Parsed Version objects; null when the source gives no version.
     */
    public Version formatVersion;
    public Version targetViewerVersion;
    public Long downloadSize;

    public Boolean isFree;
    public Boolean isRightBinding;
    public Boolean isInstantViewable;

    /** "portrait", "landscape" or "both". */
    public String orientation;
    public TargetDimension targetDimensions;

    public String price;
    /**
     * Kept as text like price, so an empty string clears it the way it clears any text value.
     */
    public String priceAmountMicros;
    public String priceCurrencyCode;

    public String entitlementType;
    public String downloadEntitlementType;
    public String subscriberId;
    public String subscriberType;

    /** The sections of the folio's manifest, each with its parts. */
    public List<SectionDescriptor> sections;

    /** The articles listed by the folio's own Folio.xml. */
    public List<ArticleDescriptor> articles;

    /**
     * A section of a folio's manifest.
     */
    public static class SectionDescriptor {
        public String id;
        /**
         * Nullable Integer and Long, so a missing index, version or size differs from 0.
         */
        public Integer index;
        public Integer version;
        public Long downloadSize;
        public List<PartDescriptor> parts;
    }

    /**
     * A downloadable part of a section: an article or another file.
     */
    public static class PartDescriptor {
        /**
         * Compare with equals: kind is read as text, so the same characters need not be the same
         * instance.
         */
        public static final String KIND_ARTICLE = "article";

        public String id;
        /** "article" or "other". */
        public String kind;
        public Integer index;
        public Integer version;
        public Long downloadSize;
        public Long uncompressedSize;
        public String md5;
        public String downloadPriority;
    }
}
