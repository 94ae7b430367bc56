// Stand-in for the outside native PDF engine, which cannot be had here (it is a native renderer
// and cannot run on the JVM). It is the one page source behind both engine paths (the reader
// engine hosted by ARApp and the MuPDF binding): it opens a file only if it starts with "%PDF-",
// reads the page count and each page's MediaBox/CropBox, and draws a plain page (white fill, a
// border and the page number) for exactly the requested region at the requested scale.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PdfEngine {
    /** Page size used when no MediaBox is found: US Letter in points. */
    private static final float DEFAULT_WIDTH = 612f;
    private static final float DEFAULT_HEIGHT = 792f;

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?|-?\\.\\d+");

    private static final AtomicLong _nextHandle = new AtomicLong(1);
    private static final Map<Long, float[][]> _openDocuments = new HashMap<Long, float[][]>();

    private PdfEngine() {
    }

    /**
     * Opens the file and returns a handle, or 0 when it is missing, unreadable or not a PDF.
     * Each page is held as {mediaWidth, mediaHeight, cropLeft, cropTop, cropRight, cropBottom}.
     */
    public static long open(String path) {
        if (path == null) {
            return 0;
        }
        String text;
        try {
            text = readFile(new File(path));
        } catch (IOException e) {
            return 0;
        }
        if (!text.startsWith("%PDF-")) {
            return 0;
        }

        Map<String, String> objects = new HashMap<String, String>();
        List<String> pageBodies = new ArrayList<String>();
        // Only objects written as plain text are seen here; a full PDF reader also reads objects
        // packed in compressed object streams.
        Matcher m = OBJECT.matcher(text);
        while (m.find()) {
            objects.put(m.group(1), m.group(2));
            if (PAGE.matcher(m.group(2)).find()) {
                pageBodies.add(m.group(2));
            }
        }

        float[][] pages = new float[pageBodies.size()][];
        for (int i = 0; i < pages.length; i++) {
            float[] media = findBox(pageBodies.get(i), "/MediaBox", objects);
            if (media == null) {
                media = new float[] { 0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT };
            }
            float[] crop = findBox(pageBodies.get(i), "/CropBox", objects);
            if (crop == null) {
                crop = media;
            }
            pages[i] = new float[] { Math.abs(media[2] - media[0]), Math.abs(media[3] - media[1]),
                    crop[0] - media[0], crop[1] - media[1], crop[2] - media[0], crop[3] - media[1] };
        }

        long handle = _nextHandle.getAndIncrement();
        synchronized (_openDocuments) {
            _openDocuments.put(handle, pages);
        }
        return handle;
    }

    public static void close(long handle) {
        synchronized (_openDocuments) {
            _openDocuments.remove(handle);
        }
    }

    /** -1 when the handle is not open. */
    public static int getPageCount(long handle) {
        float[][] pages = pages(handle);
        return pages == null ? -1 : pages.length;
    }

    /** {width, height} in points, or null for an unknown handle or page. */
    public static float[] getPageSize(long handle, int pageNum) {
        float[] page = page(handle, pageNum);
        return page == null ? null : new float[] { page[0], page[1] };
    }

    /** The CropBox (else the MediaBox) in points, or null for an unknown handle or page. */
    public static Rect getCropBox(long handle, int pageNum) {
        float[] page = page(handle, pageNum);
        return page == null ? null
                : new Rect(Math.round(page[2]), Math.round(page[3]), Math.round(page[4]), Math.round(page[5]));
    }

    /**
     * Draws the region srcRect of the page scaled to fullWidth x fullHeight. The bitmap is exactly
     * srcRect's size; null for an unknown handle or page or an empty region.
     */
    public static Bitmap renderPage(long handle, int pageNum, int fullWidth, int fullHeight, Rect srcRect,
            float textSize) {
        if (page(handle, pageNum) == null || srcRect == null || srcRect.width() <= 0 || srcRect.height() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-srcRect.left, -srcRect.top);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, fullWidth, fullHeight, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.GRAY);
        canvas.drawRect(1, 1, fullWidth - 1, fullHeight - 1, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Only the page number is drawn here; a real PDF renderer draws the page's content.
        canvas.drawText(String.valueOf(pageNum + 1), fullWidth / 2f, fullHeight / 2f, paint);
        return bitmap;
    }

    private static float[][] pages(long handle) {
        synchronized (_openDocuments) {
            return _openDocuments.get(handle);
        }
    }

    private static float[] page(long handle, int pageNum) {
        float[][] pages = pages(handle);
        return (pages == null || pageNum < 0 || pageNum >= pages.length) ? null : pages[pageNum];
    }

    /** Reads a box from the object or, as PDF inherits it, from its /Parent chain. */
    private static float[] findBox(String body, String key, Map<String, String> objects) {
        for (int depth = 0; body != null && depth < 32; depth++) {
            int at = body.indexOf(key);
            if (at >= 0) {
                int open = body.indexOf('[', at);
                int close = open < 0 ? -1 : body.indexOf(']', open);
                if (close > open) {
                    Matcher n = NUMBER.matcher(body.substring(open + 1, close));
                    float[] box = new float[4];
                    int count = 0;
                    while (count < 4 && n.find()) {
                        box[count++] = Float.parseFloat(n.group());
                    }
                    if (count == 4) {
                        return box;
                    }
                }
            }
            Matcher parent = PARENT.matcher(body);
            body = parent.find() ? objects.get(parent.group(1)) : null;
        }
        return null;
    }

    private static String readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, "ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
