/*
 * Asks the distribution service for a preview stream matching the descriptor's folio, orientation,
 * width and height, then decodes it with the bitmap factory into a bitmap the caller owns. A
 * missing stream yields null, while a failed open or decode propagates as an exception.
 */
package mx.org.cydemex.gaceta.library.preview;

import com.google.common.io.Closeables;

import java.io.InputStream;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.distribution.DistributionService;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;

/**
 * Fetches cover previews from the distribution server and decodes them.
 */
public class RemotePreviewProvider implements PreviewProvider {

    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws Exception {
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Remote Provider] Requesting %s", descriptor);

        InputStream in = _distributionService.openPreview(descriptor.folio,
                descriptor.orientation,
                descriptor.dimensions.width,
                descriptor.dimensions.height);
        // A null stream is reported as a null bitmap rather than an exception, so the caller
        // treats it as a plain miss.
        if (in == null) {
            return null;
        }
        // The stream is closed whether decoding returns or throws; close errors are swallowed so
        // they cannot replace the decode outcome.
        try {
            return _bitmapFactory.decodeStream(in);
        } finally {
            Closeables.closeQuietly(in);
        }
    }
}
