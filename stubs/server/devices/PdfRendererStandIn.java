/*
 * Stands in for the platform's PDF renderer (android.graphics.pdf.PdfProcessor, which PdfRenderer drives and
 * which has no native implementation under Robolectric): a shadow that reads the document's page count and
 * page sizes (MediaBox) from the PDF file and renders each page as a plain white sheet with a dark frame.
 * Tests install it with @Config(shadows = PdfRendererStandIn.class).
 */
package devices;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class PdfRendererStandIn {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        String text;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        if (!text.startsWith("%PDF-")) throw new IOException("not a PDF document");
        // Every page gets the size of the first MediaBox in the file, where the platform renderer
        // reads each page's own.
        Matcher box = MEDIA_BOX.matcher(text);
        int[] size = {612, 792};
        if (box.find()) {
            size = new int[]{(int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
                    (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))};
        }
        Matcher page = PAGE.matcher(text);
        while (page.find()) pages.add(size);
    }

    @Implementation
    protected int getNumPages() {
        return pages.size();
    }

    @Implementation
    protected int getPageWidth(int page) {
        return pages.get(page)[0];
    }

    @Implementation
    protected int getPageHeight(int page) {
        return pages.get(page)[1];
    }

    @Implementation
    protected void retainPage(int page) {
    }

    @Implementation
    protected void releasePage(int page) {
    }

    /**
     * Ignores the page, clip, transform and params and paints the whole bitmap white with a frame,
     * where the platform renderer draws the page's content into the clip under the transform.
     */
    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params,
            boolean renderFormFields) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint frame = new Paint();
        frame.setColor(Color.DKGRAY);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(4);
        canvas.drawRect(2, 2, bitmap.getWidth() - 2, bitmap.getHeight() - 2, frame);
    }

    @Implementation
    protected void ensurePdfDestroyed() {
    }
}
