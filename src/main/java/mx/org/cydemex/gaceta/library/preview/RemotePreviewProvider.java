package mx.org.cydemex.gaceta.library.preview;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.distribution.DistributionService;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.image.RefCountedBitmap;

/**
 * Fetches cover previews from the distribution server. The image is written to a temporary file
 * and decoded from there, since the bitmap factory decodes files.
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
        if (in == null) {
            return null;
        }

        File tempFile = File.createTempFile("preview", ".img", MainApplication.getAppContext().getCacheDir());
        try {
            OutputStream out = new FileOutputStream(tempFile);
            try {
                ByteStreams.copy(in, out);
            } finally {
                out.close();
            }
            return _bitmapFactory.decodeFile(tempFile.getAbsolutePath());
        } finally {
            Closeables.closeQuietly(in);
            tempFile.delete();
        }
    }
}
