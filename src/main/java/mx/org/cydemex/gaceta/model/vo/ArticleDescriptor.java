package mx.org.cydemex.gaceta.model.vo;

import java.util.List;

import mx.org.cydemex.gaceta.foliomodel.LayoutType;
import mx.org.cydemex.gaceta.foliomodel.Tile;

/**
 * What an article's Folio.xml (its pages) or the folio's Folio.xml (its table of contents entry)
 * says about an article. Fields left null are not applied by {@code Article.updateWith}.
 */
public class ArticleDescriptor {

    public String id;

    /**
     * Tiles, layout and smooth scrolling are kept per orientation. Enum and Boolean fields can
     * hold null, so a value that is not given differs from false or a default.
     */
    public List<Tile> portraitTiles;
    public List<Tile> landscapeTiles;
    public LayoutType portraitLayoutPolicy;
    public LayoutType landscapeLayoutPolicy;
    public Boolean portraitSmoothScrolling;
    public Boolean landscapeSmoothScrolling;

    public String title;
    public String description;
    public String author;
    public String kicker;
    /** Relative to the folio root, or with a scheme. */
    public String tocThumbnail;

    /**
     * These flags are boxed so that a missing flag stays null and is not read as false.
     */
    public Boolean isAdvertisement;
    public Boolean hideFromToc;
    public Boolean isTrustedContent;
    public Boolean hasPhoto;
    public Boolean hasVideo;
    public Boolean hasAudio;
    public Boolean hasSlideshow;
    public Boolean alwaysDisplayOverlays;
    public Boolean enableZooming;
}
