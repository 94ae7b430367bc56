/*
 * Builds the in-memory folio model from Folio.xml manifests with a pull parser. readFolioXml
 * yields a folio descriptor with its article entries, and readArticleFolioXml yields one article's
 * portrait and landscape tiles with their assets and overlays. Parsing is recursive descent:
 * nextChild steps between the children of the current element, each child reader runs on a start
 * tag, and skipTag passes over unknown elements. Per-article state lives in an ArticleContext made
 * for each call, which merges an overlay's portrait and landscape entries by id. Format and read
 * errors surface as FolioReaderException, and both public readers close their stream.
 */
package mx.org.cydemex.gaceta.foliomodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.foliomodel.Asset;
import mx.org.cydemex.gaceta.foliomodel.AudioOverlay;
import mx.org.cydemex.gaceta.foliomodel.BaseOverlayAction;
import mx.org.cydemex.gaceta.foliomodel.ButtonOverlay;
import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.HtmlAsset;
import mx.org.cydemex.gaceta.foliomodel.HyperlinkOverlay;
import mx.org.cydemex.gaceta.foliomodel.ImageOverlay;
import mx.org.cydemex.gaceta.foliomodel.ImagePanOverlay;
import mx.org.cydemex.gaceta.foliomodel.ImageSequenceOverlay;
import mx.org.cydemex.gaceta.foliomodel.LayoutType;
import mx.org.cydemex.gaceta.foliomodel.MultiStateOverlay;
import mx.org.cydemex.gaceta.foliomodel.OnEventOverlayBinding;
import mx.org.cydemex.gaceta.foliomodel.OpenLinkAction;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.OverlayAction;
import mx.org.cydemex.gaceta.foliomodel.OverlayActionGroup;
import mx.org.cydemex.gaceta.foliomodel.PdfAsset;
import mx.org.cydemex.gaceta.foliomodel.RasterAsset;
import mx.org.cydemex.gaceta.foliomodel.ScrollableFrameOverlay;
import mx.org.cydemex.gaceta.foliomodel.SleepOverlayAction;
import mx.org.cydemex.gaceta.foliomodel.TargetDimension;
import mx.org.cydemex.gaceta.foliomodel.Tile;
import mx.org.cydemex.gaceta.foliomodel.VideoOverlay;
import mx.org.cydemex.gaceta.foliomodel.WebviewOverlay;
import mx.org.cydemex.gaceta.model.vo.ArticleDescriptor;
import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.utils.BaseXmlParser;
import mx.org.cydemex.gaceta.utils.Version;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the Folio.xml manifests of a folio and of its articles. It keeps no state between calls,
 * because download and operation threads use it at once.
 *
 * Article manifest, <article root>/Folio.xml:
 * <pre>
 * &lt;article id isTrustedContent&gt;
 *   &lt;portrait layout="horizontal|vertical" smoothScrolling&gt; &lt;tile&gt;...&lt;/tile&gt;... &lt;/portrait&gt;
 *   &lt;landscape ...&gt; same shape &lt;/landscape&gt;
 * &lt;/article&gt;
 * </pre>
 * A tile holds content, browseThumbnail, scrubberThumbnail (href, width, height, page) and overlay
 * elements (type, id, x, y, width, height). Relative hrefs resolve against the article root.
 *
 * Folio manifest, <folio root>/Folio.xml: &lt;folio id version wideDimension narrowDimension ...&gt;
 * with one &lt;article id title ... /&gt; per article, whose files are in <folio root>/<article id>/.
 */
@Singleton
public class FolioXmlReader
extends BaseXmlParser
{
	/** Link urls starting with this stay scheme-less; they are resolved against the folio root when tapped. */
	private static final String HTML_RESOURCES = "HTMLResources";

	/** Format of the folio's date attribute. */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * No instance fields; all parsing goes through static helpers whose state is local to each
	 * call.
	 */
	@Inject
	public FolioXmlReader()
	{
	}

	/** Parse an article's Folio.xml into its tiles and overlays.
	 *
	 * @param stream Stream of the manifest; it is closed here.
	 * @param root The article's root folder; relative hrefs resolve against it.
	 * @param isRightBinding True for a right-bound folio: horizontal sections run from the last page.
	 * @return The article's descriptor.
	 * @throws FolioReaderException on any read or format error.
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream stream, File root, boolean isRightBinding)
		throws FolioReaderException
	{
		try
		{
			XmlPullParser parser = createParser(stream);
			// nextTag moves past the prolog to the root element; require rejects any root other
			// than article.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "article");

			ArticleDescriptor descriptor = new ArticleDescriptor();
			// Trust is read once from the root, absent meaning false, and kept in the context so
			// every webview overlay of the article copies it.
			ArticleContext context = new ArticleContext(root, readBoolean(parser, "isTrustedContent", false));
			descriptor.id = parser.getAttributeValue(null, "id");
			descriptor.isTrustedContent = context.isTrustedContent;

			// Only portrait and landscape children are read; any other child is skipped whole.
			while (nextChild(parser))
			{
				String tagName = parser.getName();
				if (tagName.equals("portrait"))
				{
					// The layout is read before the section because readSection uses it both to
					// order the tiles and to choose the axis along which overlay bounds are
					// shifted.
					descriptor.portraitLayoutPolicy = readLayout(parser);
					descriptor.portraitSmoothScrolling = readBoolean(parser, "smoothScrolling", false);
					// Both orientations share one context, so an overlay id read here is matched
					// with the same id in the other orientation.
					descriptor.portraitTiles = readSection(parser, context, true, descriptor.portraitLayoutPolicy, isRightBinding);
				}
				else if (tagName.equals("landscape"))
				{
					descriptor.landscapeLayoutPolicy = readLayout(parser);
					descriptor.landscapeSmoothScrolling = readBoolean(parser, "smoothScrolling", false);
					descriptor.landscapeTiles = readSection(parser, context, false, descriptor.landscapeLayoutPolicy, isRightBinding);
				}
				else
				{
					skipTag(parser);
				}
			}

			return descriptor;
		}
		catch (XmlPullParserException e)
		{
			// The IllegalArgumentException case below also covers an unknown layout, overlay type
			// or binding event rejected by valueOf.
			throw new FolioReaderException(e);
		}
		catch (IOException e)
		{
			throw new FolioReaderException(e);
		}
		catch (IllegalArgumentException e)
		{
			// NumberFormatException is an IllegalArgumentException.
			throw new FolioReaderException(e);
		}
		finally
		{
			// Closes the stream on success and on every failure, so the caller hands it over for
			// good.
			Closeables.closeQuietly(stream);
		}
	}

	/** Parse a folio's own Folio.xml: the folio's attributes and its list of articles.
	 *
	 * @param stream Stream of the manifest; it is closed here.
	 * @return The folio's descriptor, with one ArticleDescriptor per article in document order.
	 * @throws FolioReaderException on any read or format error.
	 */
	public FolioDescriptor readFolioXml(InputStream stream)
		throws FolioReaderException
	{
		try
		{
			XmlPullParser parser = createParser(stream);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "folio");

			FolioDescriptor descriptor = new FolioDescriptor();
			// id, version, wideDimension and narrowDimension are required and throw
			// FolioReaderException when missing; the other attributes stay null when absent.
			descriptor.id = requireAttribute(parser, "id");
			descriptor.issueId = parser.getAttributeValue(null, "issueId");
			descriptor.productId = parser.getAttributeValue(null, "productId");
			descriptor.magazineTitle = parser.getAttributeValue(null, "magazineTitle");
			descriptor.folioNumber = parser.getAttributeValue(null, "folioNumber");
			descriptor.formatVersion = Version.fromString(requireAttribute(parser, "version"));
			String targetViewerVersion = parser.getAttributeValue(null, "targetViewerVersion");
			if (targetViewerVersion != null)
			{
				descriptor.targetViewerVersion = Version.fromString(targetViewerVersion);
			}
			descriptor.orientation = parser.getAttributeValue(null, "orientation");
			// Only right, compared ignoring case, gives true; an absent or any other value gives
			// false.
			descriptor.isRightBinding = "right".equalsIgnoreCase(parser.getAttributeValue(null, "bindingDirection"));
			// Both edges must be positive and the narrow edge no longer than the wide one, or
			// TargetDimension throws IllegalArgumentException, caught below; e.g. 1024 and 768
			// give 1024x768, while 768 and 1024 are rejected.
			descriptor.targetDimensions = new TargetDimension(Integer.parseInt(requireAttribute(parser, "wideDimension")),
					Integer.parseInt(requireAttribute(parser, "narrowDimension")));
			String date = parser.getAttributeValue(null, "date");
			if (date != null)
			{
				// A new SimpleDateFormat is made on each call, since that class is not
				// thread-safe; text that does not start in the yyyy-MM-dd form throws
				// ParseException.
				descriptor.date = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
			}

			descriptor.articles = new ArrayList<ArticleDescriptor>();
			// Article entries are collected in document order; other children are skipped.
			while (nextChild(parser))
			{
				if (parser.getName().equals("article"))
				{
					descriptor.articles.add(readArticleEntry(parser));
				}
				else
				{
					skipTag(parser);
				}
			}

			return descriptor;
		}
		catch (XmlPullParserException e)
		{
			throw new FolioReaderException(e);
		}
		catch (IOException e)
		{
			throw new FolioReaderException(e);
		}
		catch (ParseException e)
		{
			throw new FolioReaderException(e);
		}
		catch (IllegalArgumentException e)
		{
			throw new FolioReaderException(e);
		}
		finally
		{
			Closeables.closeQuietly(stream);
		}
	}

	/** Reads an article entry of the folio's Folio.xml, or of a fulfillment reply's folio element;
	 * absent attributes stay null. */
	public static ArticleDescriptor readArticleEntry(XmlPullParser parser)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		ArticleDescriptor article = new ArticleDescriptor();
		// Only id is required. The flags are Boolean objects, so null keeps an absent attribute
		// apart from false.
		article.id = requireAttribute(parser, "id");
		article.title = parser.getAttributeValue(null, "title");
		article.description = parser.getAttributeValue(null, "description");
		article.author = parser.getAttributeValue(null, "author");
		article.kicker = parser.getAttributeValue(null, "kicker");
		article.tocThumbnail = parser.getAttributeValue(null, "tocThumbnail");
		article.isAdvertisement = readOptionalBoolean(parser, "isAdvertisement");
		article.hideFromToc = readOptionalBoolean(parser, "hideFromToc");
		article.isTrustedContent = readOptionalBoolean(parser, "isTrustedContent");
		article.hasPhoto = readOptionalBoolean(parser, "hasPhoto");
		article.hasVideo = readOptionalBoolean(parser, "hasVideo");
		article.hasAudio = readOptionalBoolean(parser, "hasAudio");
		article.hasSlideshow = readOptionalBoolean(parser, "hasSlideshow");
		article.alwaysDisplayOverlays = readOptionalBoolean(parser, "alwaysDisplayOverlays");
		article.enableZooming = readOptionalBoolean(parser, "enableZooming");
		// The entry's children, if any, are skipped so that the caller's nextChild loop resumes
		// after this element.
		skipTag(parser);
		return article;
	}

	/** State of one article parse: its root, trust flag and the overlays seen so far by id. */
	private static class ArticleContext
	{
		final File root;
		final boolean isTrustedContent;
		/**
		 * Keyed by overlay id across both orientations and every nesting level, so children of
		 * frames and states share one id space with the overlays placed directly on tiles.
		 */
		final Map<String, Overlay> overlays = new HashMap<String, Overlay>();

		ArticleContext(File root, boolean isTrustedContent)
		{
			this.root = root;
			this.isTrustedContent = isTrustedContent;
		}
	}

	private static LayoutType readLayout(XmlPullParser parser)
	{
		String layout = parser.getAttributeValue(null, "layout");
		return layout == null ? LayoutType.HORIZONTAL : LayoutType.valueOf(layout.toUpperCase(Locale.US));
	}

	/**
	 * Reads the tiles of one orientation. A right-bound horizontal section is reversed; then the
	 * bounds of each tile's overlays are moved from tile space into article space.
	 */
	private static List<Tile> readSection(XmlPullParser parser, ArticleContext context, boolean portrait,
			LayoutType layout, boolean isRightBinding)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		List<Tile> tiles = new ArrayList<Tile>();
		// Tiles are read in document order; non-tile children are skipped.
		while (nextChild(parser))
		{
			if (parser.getName().equals("tile"))
			{
				tiles.add(readTile(parser, context, portrait));
			}
			else
			{
				skipTag(parser);
			}
		}

		// Reversal comes before the offsets are summed, so each overlay is shifted by the tiles
		// that come before it in the final order, not in the file.
		if (isRightBinding && layout == LayoutType.HORIZONTAL)
		{
			Collections.reverse(tiles);
		}

		// Running total of the earlier tiles' content widths (horizontal) or heights (vertical).
		// For example, with two horizontal tiles 1024 wide, an overlay at x 10 on the second tile
		// ends up at x 1034.
		int offset = 0;
		for (Tile tile : tiles)
		{
			for (Overlay overlay : tile.overlays)
			{
				// These bounds were just set by readOverlay for this orientation. Child overlays
				// of frames and states are not visited here and keep their parent-relative bounds.
				Rect bounds = portrait ? overlay.portraitBounds : overlay.landscapeBounds;
				if (layout == LayoutType.VERTICAL)
				{
					bounds.offset(0, offset);
				}
				else
				{
					bounds.offset(offset, 0);
				}
			}
			// content is present here because readTile throws when it is missing.
			offset += layout == LayoutType.VERTICAL ? tile.content.size.height : tile.content.size.width;
		}
		return tiles;
	}

	private static Tile readTile(XmlPullParser parser, ArticleContext context, boolean portrait)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		Tile tile = new Tile();
		// Each asset element keeps the last one seen; an overlay of an unsupported kind comes back
		// null and is left out.
		while (nextChild(parser))
		{
			String tagName = parser.getName();
			if (tagName.equals("content"))
			{
				tile.content = readAsset(parser, context.root);
			}
			else if (tagName.equals("browseThumbnail"))
			{
				tile.browseThumbnail = readAsset(parser, context.root);
			}
			else if (tagName.equals("scrubberThumbnail"))
			{
				tile.scrubberThumbnail = readAsset(parser, context.root);
			}
			else if (tagName.equals("overlay"))
			{
				Overlay overlay = readOverlay(parser, context, portrait);
				if (overlay != null)
				{
					tile.overlays.add(overlay);
				}
			}
			else
			{
				skipTag(parser);
			}
		}

		// Content is required because its size drives the overlay offsets in readSection.
		if (tile.content == null)
		{
			throw new FolioReaderException("A tile has no content");
		}
		return tile;
	}

	/**
	 * Reads an asset element (href, width, height; page for a PDF). The file's extension picks the
	 * kind: .pdf a PDF page, .htm/.html an HTML page, anything else a bitmap.
	 */
	private static Asset readAsset(XmlPullParser parser, File root)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		// href, width and height are required; a non-numeric size throws NumberFormatException,
		// which the public readers report as FolioReaderException.
		String href = requireAttribute(parser, "href");
		Dimension size = new Dimension(Integer.parseInt(requireAttribute(parser, "width")),
				Integer.parseInt(requireAttribute(parser, "height")));
		Uri uri = resolveUri(root, href);
		// The kind is chosen from the lower-cased href, so a file ending in .PDF is still read as
		// a PDF.
		String path = href.toLowerCase(Locale.US);

		Asset asset;
		if (path.endsWith(".pdf"))
		{
			// page defaults to 1, the first page.
			asset = new PdfAsset(uri, readInt(parser, "page", 1), size);
		}
		else if (path.endsWith(".html") || path.endsWith(".htm"))
		{
			asset = new HtmlAsset(uri, size);
		}
		else
		{
			asset = new RasterAsset(uri, size);
		}
		// Skips any children so the parser ends on this element's end tag.
		skipTag(parser);
		return asset;
	}

	/**
	 * Reads one overlay of one orientation. An id seen before gives the same object, so an overlay
	 * present in both orientations is one object with both bounds.
	 *
	 * @return The overlay, or null for a kind that is not shown in articles.
	 */
	private static Overlay readOverlay(XmlPullParser parser, ArticleContext context, boolean portrait)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		// type is upper-cased in the US locale to match an OverlayType constant; an unknown name
		// throws IllegalArgumentException.
		OverlayType type = OverlayType.valueOf(requireAttribute(parser, "type").toUpperCase(Locale.US));
		String id = requireAttribute(parser, "id");
		// x and y default to 0, and the rect spans x to x+width and y to y+height; e.g. x 10 with
		// width 100 gives left 10 and right 110. The values stay tile-relative until readSection
		// shifts the top-level overlays.
		int x = readInt(parser, "x", 0);
		int y = readInt(parser, "y", 0);
		Rect bounds = new Rect(x, y, x + Integer.parseInt(requireAttribute(parser, "width")),
				y + Integer.parseInt(requireAttribute(parser, "height")));

		Overlay overlay = createOverlay(type, id);
		// An unsupported kind is skipped whole without registering its id, and null tells the
		// caller to leave it out.
		if (overlay == null)
		{
			DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping overlay %s of unsupported type %s", id, type);
			skipTag(parser);
			return null;
		}
		// On first sight the new object is registered. A later sight of the same class reuses the
		// registered object and drops the fresh one, so the bounds of both orientations land on a
		// single object. The same id with a different class is an error.
		Overlay seen = context.overlays.get(id);
		if (seen == null)
		{
			context.overlays.put(id, overlay);
		}
		else if (seen.getClass() == overlay.getClass())
		{
			overlay = seen;
		}
		else
		{
			throw new FolioReaderException("Overlay " + id + " has two types");
		}

		// Only this orientation's bounds are written, which leaves the other orientation's bounds
		// from an earlier sight intact.
		if (portrait)
		{
			overlay.portraitBounds = bounds;
		}
		else
		{
			overlay.landscapeBounds = bounds;
		}
		String contentDescription = parser.getAttributeValue(null, "contentDescription");
		// When absent, this keeps any description read in the other orientation.
		if (contentDescription != null)
		{
			overlay.contentDescriptionForAutomation = contentDescription;
		}

		// Each kind reads its own attributes and children and must leave the parser on the
		// overlay's end tag, where the caller's nextChild loop expects it.
		switch (type)
		{
			case IMAGE:
				readImageOverlay(parser, context, (ImageOverlay) overlay, portrait);
				break;
			case HYPERLINK:
				readHyperlinkOverlay(parser, context, (HyperlinkOverlay) overlay);
				break;
			case BUTTON:
				readButtonOverlay(parser, context, (ButtonOverlay) overlay, portrait);
				break;
			case MULTISTATE:
				readMultiStateOverlay(parser, context, (MultiStateOverlay) overlay, portrait);
				break;
			case WEBVIEW:
				readWebviewOverlay(parser, context, (WebviewOverlay) overlay);
				break;
			case VIDEO:
				readVideoOverlay(parser, context, (VideoOverlay) overlay);
				break;
			case AUDIO:
				readAudioOverlay(parser, context, (AudioOverlay) overlay, portrait);
				break;
			case SCROLLABLE_FRAME:
				ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlay;
				// Frame children go back through readOverlay, so frames can nest further overlays
				// to any depth.
				readChildOverlays(parser, context, portrait ? frame.portraitChildren : frame.landscapeChildren, portrait);
				break;
			case IMAGE_SEQUENCE:
				ImageSequenceOverlay sequence = (ImageSequenceOverlay) overlay;
				readAssetList(parser, context, portrait ? sequence.portraitAssets : sequence.landscapeAssets, "asset");
				break;
			case IMAGE_PAN:
				readImagePanOverlay(parser, context, (ImagePanOverlay) overlay, portrait);
				break;
			default:
				skipTag(parser);
				break;
		}
		return overlay;
	}

	/**
	 * Maps each supported kind to a fresh model object; any other OverlayType gives null, which
	 * readOverlay treats as unsupported.
	 */
	private static Overlay createOverlay(OverlayType type, String id)
	{
		switch (type)
		{
			case IMAGE: return new ImageOverlay(id);
			case HYPERLINK: return new HyperlinkOverlay(id);
			case BUTTON: return new ButtonOverlay(id);
			case MULTISTATE: return new MultiStateOverlay(id);
			case WEBVIEW: return new WebviewOverlay(id);
			case VIDEO: return new VideoOverlay(id);
			case AUDIO: return new AudioOverlay(id);
			case SCROLLABLE_FRAME: return new ScrollableFrameOverlay(id);
			case IMAGE_SEQUENCE: return new ImageSequenceOverlay(id);
			case IMAGE_PAN: return new ImagePanOverlay(id);
			default: return null;
		}
	}

	private static void readImageOverlay(XmlPullParser parser, ArticleContext context, ImageOverlay overlay, boolean portrait)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		// Only this orientation's fields are written; a repeated asset or pdfThumbnail element
		// overwrites the earlier one.
		while (nextChild(parser))
		{
			String tagName = parser.getName();
			if (tagName.equals("asset"))
			{
				Asset asset = readAsset(parser, context.root);
				if (portrait) overlay.portraitAsset = asset; else overlay.landscapeAsset = asset;
			}
			else if (tagName.equals("pdfThumbnail"))
			{
				Asset asset = readAsset(parser, context.root);
				if (portrait) overlay.portraitPdfThumbnail = asset; else overlay.landscapePdfThumbnail = asset;
			}
			else
			{
				skipTag(parser);
			}
		}
	}

	private static void readHyperlinkOverlay(XmlPullParser parser, ArticleContext context, HyperlinkOverlay overlay)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		// url is required and goes through linkUri, so HTMLResources paths stay relative while
		// other relative paths become files under the article root.
		overlay.uri = linkUri(context.root, requireAttribute(parser, "url"));
		overlay.openInApplication = readBoolean(parser, "openInApp", false);
		overlay.requestNavigationConfirmation = readBoolean(parser, "requestConfirmation", false);
		String upImage = parser.getAttributeValue(null, "upImage");
		String downImage = parser.getAttributeValue(null, "downImage");
		// The state images are optional and resolve like asset hrefs. They are single fields
		// rather than one per orientation, so a value read in the second orientation replaces the
		// first one.
		overlay.upStateAssetUri = upImage == null ? null : resolveUri(context.root, upImage);
		overlay.downStateAssetUri = downImage == null ? null : resolveUri(context.root, downImage);
		skipTag(parser);
	}

	/**
	 * State images are per orientation; the bindings are the same in both, so they are taken from
	 * the first orientation that has them.
	 */
	private static void readButtonOverlay(XmlPullParser parser, ArticleContext context, ButtonOverlay overlay, boolean portrait)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		// Bindings are gathered in a local list first, so a later orientation's copy can be
		// dropped without changing the overlay.
		List<OnEventOverlayBinding> bindings = new ArrayList<OnEventOverlayBinding>();
		while (nextChild(parser))
		{
			String tagName = parser.getName();
			if (tagName.equals("binding"))
			{
				OnEventOverlayBinding binding = new OnEventOverlayBinding(
						OnEventOverlayBinding.Type.valueOf(requireAttribute(parser, "event").toUpperCase(Locale.US)));
				// Each child of a binding is read as an action; when several are present, the last
				// non-null one wins.
				while (nextChild(parser))
				{
					BaseOverlayAction action = readAction(parser, context);
					if (action != null)
					{
						binding.action = action;
					}
				}
				bindings.add(binding);
			}
			else if (tagName.equals("normal"))
			{
				Asset asset = readAsset(parser, context.root);
				if (portrait) overlay.portraitNormalAsset = asset; else overlay.landscapeNormalAsset = asset;
			}
			else if (tagName.equals("down"))
			{
				Asset asset = readAsset(parser, context.root);
				if (portrait) overlay.portraitDownAsset = asset; else overlay.landscapeDownAsset = asset;
			}
			else if (tagName.equals("selected"))
			{
				Asset asset = readAsset(parser, context.root);
				if (portrait) overlay.portraitSelectedAsset = asset; else overlay.landscapeSelectedAsset = asset;
			}
			else if (tagName.equals("disabled"))
			{
				Asset asset = readAsset(parser, context.root);
				if (portrait) overlay.portraitDisabledAsset = asset; else overlay.landscapeDisabledAsset = asset;
			}
			else
			{
				skipTag(parser);
			}
		}

		if (overlay.bindings.isEmpty())
		{
			overlay.bindings.addAll(bindings);
		}
	}

	/**
	 * Reads one action element: sequence or parallel (a group of actions), action (a verb run on an
	 * overlay), sleep or openLink.
	 *
	 * @return The action, or null for an unknown element (skipped).
	 */
	private static BaseOverlayAction readAction(XmlPullParser parser, ArticleContext context)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		String tagName = parser.getName();
		// Groups recurse, so sequences and parallels can nest to any depth, and unknown children
		// are dropped; loopCount defaults to 1.
		if (tagName.equals("sequence") || tagName.equals("parallel"))
		{
			OverlayActionGroup group = new OverlayActionGroup(tagName.equals("sequence")
					? OverlayActionGroup.Type.SEQUENCE : OverlayActionGroup.Type.PARALLEL);
			group.loopCount = readInt(parser, "loopCount", 1);
			while (nextChild(parser))
			{
				BaseOverlayAction action = readAction(parser, context);
				if (action != null)
				{
					group.actions.add(action);
				}
			}
			return group;
		}
		else if (tagName.equals("action"))
		{
			OverlayAction action = new OverlayAction();
			// Every attribute is copied: target and name get their own fields and all others go to
			// params, e.g. name=play target=v1 delay=5 gives name play, target v1 and params
			// {delay=5}.
			for (int i = 0; i < parser.getAttributeCount(); i++)
			{
				String name = parser.getAttributeName(i);
				String value = parser.getAttributeValue(i);
				if (name.equals("target"))
				{
					action.target = value;
				}
				else if (name.equals("name"))
				{
					action.name = value;
				}
				else
				{
					action.params.put(name, value);
				}
			}
			// name is the only attribute an action requires; a missing target is allowed.
			if (action.name == null)
			{
				throw new FolioReaderException("An action has no name");
			}
			skipTag(parser);
			return action;
		}
		else if (tagName.equals("sleep"))
		{
			SleepOverlayAction sleep = new SleepOverlayAction();
			// timeInMs is required and must be numeric; loopCount defaults to 1.
			sleep.timeInMs = Integer.parseInt(requireAttribute(parser, "timeInMs"));
			sleep.loopCount = readInt(parser, "loopCount", 1);
			skipTag(parser);
			return sleep;
		}
		else if (tagName.equals("openLink"))
		{
			OpenLinkAction openLink = new OpenLinkAction(linkUri(context.root, requireAttribute(parser, "url")),
					readBoolean(parser, "requestConfirmation", false),
					readBoolean(parser, "openInApp", false));
			skipTag(parser);
			return openLink;
		}
		// Unknown element: it is skipped whole, and null makes the caller ignore it.
		skipTag(parser);
		return null;
	}

	/** A state's children are per orientation; states keep the order they are first seen in. */
	private static void readMultiStateOverlay(XmlPullParser parser, ArticleContext context, MultiStateOverlay overlay, boolean portrait)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		// Each setting defaults to the value already on the overlay, so an attribute given in only
		// one orientation is not reset by the other; on first sight these are the field defaults,
		// false and 0.
		overlay.autoStart = readBoolean(parser, "autoStart", overlay.autoStart);
		overlay.autoStartDelay = readInt(parser, "autoStartDelay", overlay.autoStartDelay);
		overlay.interval = readInt(parser, "interval", overlay.interval);
		overlay.loop = readBoolean(parser, "loop", overlay.loop);
		while (nextChild(parser))
		{
			if (parser.getName().equals("state"))
			{
				String stateId = requireAttribute(parser, "id");
				// A state id already read in the other orientation reuses that State, so its
				// portrait and landscape children stay together.
				MultiStateOverlay.State state = overlay.states.get(stateId);
				if (state == null)
				{
					state = new MultiStateOverlay.State(stateId);
					overlay.states.put(stateId, state);
				}
				readChildOverlays(parser, context, portrait ? state.portraitChildren : state.landscapeChildren, portrait);
			}
			else
			{
				skipTag(parser);
			}
		}
	}

	/** Reads the overlay children of a state or frame; their bounds stay relative to the parent. */
	private static void readChildOverlays(XmlPullParser parser, ArticleContext context, List<Overlay> children, boolean portrait)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		// Children go through readOverlay, so they are registered in the article's id map and may
		// hold children of their own; unsupported kinds are dropped.
		while (nextChild(parser))
		{
			if (parser.getName().equals("overlay"))
			{
				Overlay child = readOverlay(parser, context, portrait);
				if (child != null)
				{
					children.add(child);
				}
			}
			else
			{
				skipTag(parser);
			}
		}
	}

	private static void readWebviewOverlay(XmlPullParser parser, ArticleContext context, WebviewOverlay overlay)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		// url resolves like an asset href rather than through linkUri, so an HTMLResources path
		// becomes a file under the article root.
		overlay.uri = resolveUri(context.root, requireAttribute(parser, "url"));
		overlay.autoStart = readBoolean(parser, "autoStart", false);
		overlay.autoStartDelay = readInt(parser, "autoStartDelay", 0);
		overlay.scaleContentToFit = readBoolean(parser, "scaleContentToFit", false);
		overlay.useTransparentBackground = readBoolean(parser, "useTransparentBackground", false);
		overlay.userInteractionEnabled = readBoolean(parser, "userInteractionEnabled", false);
		// Trust comes only from the article element, never from the overlay's own attributes.
		overlay.isTrustedContent = context.isTrustedContent;
		skipTag(parser);
	}

	private static void readVideoOverlay(XmlPullParser parser, ArticleContext context, VideoOverlay overlay)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		// Same url and auto-start rules as the webview; any children are skipped.
		overlay.uri = resolveUri(context.root, requireAttribute(parser, "url"));
		overlay.autoStart = readBoolean(parser, "autoStart", false);
		overlay.autoStartDelay = readInt(parser, "autoStartDelay", 0);
		skipTag(parser);
	}

	private static void readAudioOverlay(XmlPullParser parser, ArticleContext context, AudioOverlay overlay, boolean portrait)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		overlay.uri = resolveUri(context.root, requireAttribute(parser, "url"));
		overlay.autoStart = readBoolean(parser, "autoStart", false);
		overlay.autoStartDelay = readInt(parser, "autoStartDelay", 0);
		// Each play or pause child is appended to this orientation's list in document order; other
		// children are skipped.
		while (nextChild(parser))
		{
			String tagName = parser.getName();
			if (tagName.equals("play"))
			{
				(portrait ? overlay.portraitPlayAssets : overlay.landscapePlayAssets).add(readAsset(parser, context.root));
			}
			else if (tagName.equals("pause"))
			{
				(portrait ? overlay.portraitPauseAssets : overlay.landscapePauseAssets).add(readAsset(parser, context.root));
			}
			else
			{
				skipTag(parser);
			}
		}
	}

	private static void readImagePanOverlay(XmlPullParser parser, ArticleContext context, ImagePanOverlay overlay, boolean portrait)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		List<Asset> assets = new ArrayList<Asset>();
		readAssetList(parser, context, assets, "asset");
		// Only the first asset is kept; with none, this orientation's asset is set to null.
		Asset asset = assets.isEmpty() ? null : assets.get(0);
		if (portrait) overlay.portraitAsset = asset; else overlay.landscapeAsset = asset;
	}

	private static void readAssetList(XmlPullParser parser, ArticleContext context, List<Asset> assets, String elementName)
		throws XmlPullParserException, IOException, FolioReaderException
	{
		// Appends each child named elementName in document order and skips the others.
		while (nextChild(parser))
		{
			if (parser.getName().equals(elementName))
			{
				assets.add(readAsset(parser, context.root));
			}
			else
			{
				skipTag(parser);
			}
		}
	}

	/**
	 * Moves to the next child element of the current element.
	 *
	 * @return true on a child's start tag; false on the current element's end tag.
	 */
	private static boolean nextChild(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		int eventType;
		// Passes over text and other events. From a start tag it returns that element's first
		// child; from a child's end tag, the next sibling; false leaves the parser on the parent's
		// end tag, where the caller's loop must stop.
		while ((eventType = parser.next()) != XmlPullParser.END_TAG)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				return true;
			}
			// Without this check, a document cut off inside an element would loop forever, because
			// next keeps returning END_DOCUMENT and never END_TAG.
			if (eventType == XmlPullParser.END_DOCUMENT)
			{
				throw new XmlPullParserException("Unexpected end of document", parser, null);
			}
		}
		return false;
	}

	/** A value with a scheme is kept; a relative path becomes a file uri under root. */
	private static Uri resolveUri(File root, String value)
	{
		// A value with a scheme such as http is kept as is, while img/a.png under root r becomes
		// the file uri of r/img/a.png.
		Uri uri = Uri.parse(value);
		return uri.getScheme() != null ? uri : Uri.fromFile(new File(root, value));
	}

	/** As resolveUri, except that HTMLResources links stay scheme-less until they are opened. */
	private static Uri linkUri(File root, String value)
	{
		// The prefix test is case-sensitive and applied to the raw attribute value.
		return value.startsWith(HTML_RESOURCES) ? Uri.parse(value) : resolveUri(root, value);
	}

	private static String requireAttribute(XmlPullParser parser, String name)
		throws FolioReaderException
	{
		// The message names both the element and the attribute, e.g. an asset without href gives
		// "Element asset has no href".
		String value = parser.getAttributeValue(null, name);
		if (value == null)
		{
			throw new FolioReaderException("Element " + parser.getName() + " has no " + name);
		}
		return value;
	}

	private static int readInt(XmlPullParser parser, String name, int defaultValue)
	{
		String value = parser.getAttributeValue(null, name);
		// Surrounding whitespace is trimmed, so " 12 " gives 12; any other non-numeric text throws
		// NumberFormatException.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	private static Boolean readOptionalBoolean(XmlPullParser parser, String name)
	{
		String value = parser.getAttributeValue(null, name);
		// Boolean.valueOf gives true only for true in any letter case; values such as yes or 1
		// give false.
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	private static boolean readBoolean(XmlPullParser parser, String name, boolean defaultValue)
	{
		String value = parser.getAttributeValue(null, name);
		// Applies the same true-only rule as readOptionalBoolean, with the default used only when
		// the attribute is absent.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
