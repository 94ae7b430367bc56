/*
 * Walks a folio's overlay tree and downloads every asset whose URI uses the file scheme, one at a
 * time, through InstantViewingUtils.backgroundDownloadAsset. handleOverlays is the entry point: it
 * dispatches by overlay type to handlers that collect that type's asset URIs, and container
 * overlays call back into it for their children. Each successful download adds its bytes to a
 * running total shared with callers, who set the starting count with initBackgroundDownload or
 * resetProgress before the walk and can read it afterwards. The result is false if any asset
 * download failed, but the walk never stops early.
 */
package mx.org.cydemex.gaceta.instantviewing;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.foliomodel.Asset;
import mx.org.cydemex.gaceta.foliomodel.AudioOverlay;
import mx.org.cydemex.gaceta.foliomodel.ButtonOverlay;
import mx.org.cydemex.gaceta.foliomodel.HyperlinkOverlay;
import mx.org.cydemex.gaceta.foliomodel.ImageOverlay;
import mx.org.cydemex.gaceta.foliomodel.ImagePanOverlay;
import mx.org.cydemex.gaceta.foliomodel.ImageSequenceOverlay;
import mx.org.cydemex.gaceta.foliomodel.MultiStateOverlay;
import mx.org.cydemex.gaceta.foliomodel.Overlay;
import mx.org.cydemex.gaceta.foliomodel.ScrollableFrameOverlay;
import mx.org.cydemex.gaceta.foliomodel.VideoOverlay;
import mx.org.cydemex.gaceta.foliomodel.WebviewOverlay;
import mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.signal.SignalFactory;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.factories.StreamFactory;

public class InstantDownloadUtils {
	
	//	The blocksize - the minimum amount of progress that must be made before a broadcast will be sent.	
	public final long BLOCKSIZE = 30000;
	/**
	 * Running byte total, raised by incBytesDownloaded and by each successful file-scheme download
	 * in handleOverlayAssetUri.
	 */
	private long _bytesDownloaded = 0;
	/**
	 * Kept for callers through setPreviousBlock and getPreviousBlock; inside this class only
	 * resetProgress changes it.
	 */
	private long _previousBlock = 0;

	@Inject InstantViewingUtils _instantViewingUtils;
	@Inject StreamFactory _streamFactory;
	@Inject FileUtils _fileUtils;
	@Inject FolioXmlReader _folioXmlReader;
	@Inject SignalFactory _signalFactory;
	
	public InstantDownloadUtils()	
	{			
	}

	/**
	 * Picks the starting count. For example, bytesRead 50000 with contentLength 50000 or less
	 * starts at BLOCKSIZE 30000, while 12000 of 50000 starts at 12000. In both cases the previous
	 * block goes back to 0.
	 */
	public void initBackgroundDownload(long bytesRead, long contentLength)
	{
		long startingBytes = BLOCKSIZE;
		
		if (contentLength <= bytesRead )
		{
			//
			//	The folio is already downloaded.
			//	Set the number of bytes downloaded to the blocksize.
			//
			startingBytes = BLOCKSIZE;
		}
		else
		{
			startingBytes = bytesRead;		
		}
		this.resetProgress(startingBytes);
	}

	public void resetProgress(long startingBytes)
	{
		_bytesDownloaded = startingBytes;
		_previousBlock = 0;
	}
	
	public void incBytesDownloaded(long incBy)
	{
		_bytesDownloaded += incBy;
	}

	public long getBytesDownloaded()
	{
		return _bytesDownloaded;
	}
	
	public void setPreviousBlock(long previousBlock)
	{
		_previousBlock = previousBlock;
	}

	public long getPreviousBlock()
	{
		return _previousBlock;
	}
	
	/**
	 * The instanceof checks run in this order. An overlay that matches none of them downloads
	 * nothing and returns true. Multi-state and scrollable-frame handlers call this method again
	 * for each child, so the whole tree is covered.
	 */
	public boolean handleOverlays(Folio folio, Overlay overlay) 
	{
		//
		//	Returns true if the overlay and any sub-overlays succeeded in initializing.
		//	False if the overlay or any of its children failed to initialize.
		//
		boolean isValid = true;
		
		if (overlay instanceof ImageOverlay)
		{
			isValid = handleImageOverlay( folio, (ImageOverlay) overlay);
		}
		else if (overlay instanceof AudioOverlay)
		{
			isValid = handleAudioOverlay( folio, (AudioOverlay) overlay);
		}
		else if (overlay instanceof VideoOverlay)
		{
			isValid = handleVideoOverlay( folio, (VideoOverlay) overlay);
		}
		else if (overlay instanceof ButtonOverlay)
		{
			isValid = handleButtonOverlay( folio, (ButtonOverlay) overlay);
		}
		else if (overlay instanceof HyperlinkOverlay)
		{
			isValid = handleHyperlinkOverlay( folio, (HyperlinkOverlay) overlay);
		}
		else if (overlay instanceof WebviewOverlay)
		{
			isValid = handleWebviewOverlay( folio, (WebviewOverlay) overlay);
		}
		else if (overlay instanceof MultiStateOverlay)
		{
			isValid = handleMultiStateOverlay( folio, (MultiStateOverlay) overlay);
		}
		else if (overlay instanceof ScrollableFrameOverlay)
		{
			isValid = handleScrollableFrameOverlay( folio, (ScrollableFrameOverlay) overlay);
		}
		else if (overlay instanceof ImagePanOverlay)
		{
			isValid = handleImagePanOverlay( folio, (ImagePanOverlay) overlay);
		}
		else if (overlay instanceof ImageSequenceOverlay)
		{
			isValid = handleImageSequenceOverlay( folio, (ImageSequenceOverlay) overlay);
		}
		
		return isValid;
	}
	
	private boolean handleImageOverlay(Folio folio, ImageOverlay imageOverlay)
	{
		return handleAssets(folio, 	imageOverlay.portraitAsset, 
									imageOverlay.portraitPdfThumbnail, 
									imageOverlay.landscapeAsset, 
									imageOverlay.landscapePdfThumbnail );	
	}

	/**
	 * The non-short-circuit & makes every asset group download even after an earlier one fails; &&
	 * would skip the rest.
	 */
	private boolean handleAudioOverlay(Folio folio, AudioOverlay audioOverlay)
	{	
		return 		handleOverlayAssetUri(folio, audioOverlay.uri) 
					& handleAssets(folio, audioOverlay.portraitPlayAssets)
					& handleAssets(folio, audioOverlay.portraitPauseAssets)
					& handleAssets(folio, audioOverlay.landscapePlayAssets)
					& handleAssets(folio, audioOverlay.landscapePauseAssets);
	}

	private boolean handleVideoOverlay(Folio folio, VideoOverlay videoOverlay)
	{
		return handleOverlayAssetUri(folio, videoOverlay.uri);
	}
	
	private boolean handleButtonOverlay(Folio folio, ButtonOverlay buttonOverlay)
	{ 
		return  handleAssets(folio,	buttonOverlay.portraitDisabledAsset,
									buttonOverlay.portraitDownAsset,
									buttonOverlay.portraitNormalAsset,
									buttonOverlay.portraitSelectedAsset,
									buttonOverlay.landscapeDisabledAsset,
									buttonOverlay.landscapeDownAsset,
									buttonOverlay.landscapeNormalAsset,
									buttonOverlay.landscapeSelectedAsset);
	}
	
	private boolean handleHyperlinkOverlay(Folio folio, HyperlinkOverlay hyperlinkOverlay)
	{
		// Each of the three URIs is tried even if an earlier one fails.
		return 		handleOverlayAssetUri(folio, hyperlinkOverlay.uri)
								& handleOverlayAssetUri(folio, hyperlinkOverlay.downStateAssetUri)
								& handleOverlayAssetUri(folio, hyperlinkOverlay.upStateAssetUri);
	}

	private boolean handleWebviewOverlay(Folio folio, WebviewOverlay webviewOverlay)
	{
		return handleOverlayAssetUri(folio, webviewOverlay.uri);
	}
	
	private boolean handleMultiStateOverlay(Folio folio, MultiStateOverlay multiStateOverlay)
	{
		boolean isValid = true;
		
		List<MultiStateOverlay.State> stateList = new ArrayList<MultiStateOverlay.State>();
		
		// Every state's portrait and landscape children are walked. The map's values are copied
		// into a list only so they can be iterated.
		if (!multiStateOverlay.states.isEmpty())
		{
			//	Convert the states Map into a more easily manipulated list.
			stateList.addAll(multiStateOverlay.states.values());
		
			for (MultiStateOverlay.State state: stateList)
			{
				//	Handle portrait and landscape children.
				if (!state.portraitChildren.isEmpty())
				{
					for (Overlay overlay:state.portraitChildren)
					{
						// Because & is used, handleOverlays still runs when isValid is already
						// false, so later children keep downloading and any one failure turns the
						// result false.
						isValid = isValid & handleOverlays(folio, overlay ); 
					}	
				}
				
				if (!state.landscapeChildren.isEmpty())
				{
					for (Overlay overlay:state.landscapeChildren)
					{
						isValid = isValid & handleOverlays(folio, overlay);
					}
				}	
			}
		}
		
		return isValid;
	}

	private boolean handleScrollableFrameOverlay(Folio folio, ScrollableFrameOverlay scrollableOverlay)
	{
		boolean isValid = true;
		
		//
		//	Handle portrait children.
		//
		if (!scrollableOverlay.portraitChildren.isEmpty())
		{				
			for (Overlay overlay:scrollableOverlay.portraitChildren)
			{		
				isValid = isValid & handleOverlays(folio, overlay);
			}
		}
		
		//
		//	Handle landscape children.
		//
		if (!scrollableOverlay.landscapeChildren.isEmpty())
		{
			for (Overlay overlay:scrollableOverlay.landscapeChildren)
			{					
				isValid = isValid & handleOverlays(folio, overlay);
			}
		}
		
		return isValid;
	}
	
	private boolean handleImagePanOverlay(Folio folio, ImagePanOverlay imagePanOverlay)
	{
		//	Handle the main image scroll stripe assets.
		return handleAssets(folio, imagePanOverlay.portraitAsset, imagePanOverlay.landscapeAsset);
	}	
		
	private boolean handleImageSequenceOverlay(Folio folio, ImageSequenceOverlay imgSeqOverlay)
	{
		return handleAssets(folio, imgSeqOverlay.portraitAssets) & handleAssets(folio, imgSeqOverlay.landscapeAssets);
	}
	
	/**
	 * A null array and null entries are skipped and count as valid. handleOverlayAssetUri sits
	 * before && so it runs for every asset even after a failure; swapping the operands would stop
	 * downloads after the first failed asset.
	 */
	private boolean handleAssets(Folio folio, Asset... assets)
	{
		boolean isValid = true;
		
		if (assets != null)
		{		
			for (Asset asset : assets)
			{
				if (asset != null) 
				{ 					
					isValid = handleOverlayAssetUri(folio, asset.uri) && isValid;
				}
			}
		}
		return isValid;
	}
	
	/**
	 * List form of the varargs overload above, used for asset lists such as play, pause and
	 * image-sequence frames.
	 */
	private boolean handleAssets(Folio folio, List<Asset> assetsList)
	{
		boolean isValid = true;
		
		if (assetsList != null)
		{		
			for (Asset asset : assetsList)
			{
				if (asset != null) 
				{ 					
					isValid = handleOverlayAssetUri(folio, asset.uri) && isValid;
				}
			}
		}
		return isValid;
	}
	
	/**
	 * Only URIs whose scheme is "file", in any letter case, are fetched, and only their path is
	 * passed on. A null URI, a missing scheme or any other scheme counts as valid and downloads
	 * nothing. A negative byte count from backgroundDownloadAsset marks failure and adds nothing;
	 * otherwise the bytes are added to the running total.
	 */
	private boolean handleOverlayAssetUri(Folio folio, Uri assetUri)
	{
		boolean isValid = true;
		
		if (assetUri != null && assetUri.getScheme() != null)
		{
			if (assetUri.getScheme().toLowerCase().contentEquals("file"))
			{		

				long bytesRead = _instantViewingUtils.backgroundDownloadAsset(folio, assetUri.getPath() );
				
				if ( bytesRead < 0 )
				{
					isValid = false;
				}	
				else
				{
					_bytesDownloaded += bytesRead;
				}
			}
		}	
		return isValid;
	}

	
}
