/*
 * Opens the PDF named by the launching Intent's Uri, keeps one renderer and descriptor open for
 * the Activity's life, and draws one page at a time into a screen-wide bitmap shown in an
 * ImageView. The slider and the page on screen stay in step through showPage, which both answers
 * slider moves and sets the slider itself, with currentPage breaking the loop. The page index
 * survives recreation through saved state, and onDestroy releases the bitmap, then the renderer,
 * then the descriptor.
 */
package com.valvalio.ec.unidesk.jt.mupdf;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.activity.MulitPointTouchListener;
import com.valvalio.ec.unidesk.jt.utils.Log;

import java.io.File;

/**
 * <p>
 * <b>description:</b>PDF 查看：逐页显示 Intent data 指向的 PDF 文件（本地路径、file:// 或 content://），
 * 用底部滑块翻页，双指缩放、单指拖动页面。页面由系统的 PdfRenderer 绘制。
 * </p>
 */
public class MuPDFActivity extends Activity {

    private static final String TAG = "MuPDFActivity";

    private TextView docNameText;
    private TextView pageNumber;
    private SeekBar pageSlider;
    private ImageView pageView;
    private MulitPointTouchListener touchListener;

    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer renderer;
    private Bitmap pageBitmap;
    /**
     * -1 means nothing is shown yet, so the first showPage(0) passes the same-page check.
     */
    private int currentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mupdf_show);
        docNameText = (TextView) findViewById(R.id.docNameText);
        pageNumber = (TextView) findViewById(R.id.pageNumber);
        pageSlider = (SeekBar) findViewById(R.id.pageSlider);
        pageView = (ImageView) findViewById(R.id.page);
        touchListener = new MulitPointTouchListener(pageView);
        pageView.setOnTouchListener(touchListener);

        Uri uri = getIntent().getData();
        // Short-circuits on a missing Uri; a failed open leaves renderer null, so the early return
        // keeps the code below from dereferencing it.
        if (uri == null || !openDocument(uri)) {
            Toast.makeText(this, getString(R.string.open_failed), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String name = uri.getLastPathSegment();
        docNameText.setText(name == null ? "" : name);
        int count = renderer.getPageCount();
        // Slider positions are zero-based page indices; openDocument already ensured at least one
        // page, and max(…, 0) keeps the range valid regardless.
        pageSlider.setMax(Math.max(count - 1, 0));
        pageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires for programmatic setProgress; showPage's same-page check stops
                // that echo from redrawing.
                showPage(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Restores the saved zero-based page after recreation, and showPage ignores an index
        // outside the document.
        showPage(savedInstanceState == null ? 0 : savedInstanceState.getInt("page", 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Holds the zero-based index of the page on screen.
        outState.putInt("page", currentPage);
        super.onSaveInstanceState(outState);
    }

    private boolean openDocument(Uri uri) {
        try {
            String scheme = uri.getScheme();
            if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
                fileDescriptor = ParcelFileDescriptor.open(new File(uri.getPath()),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                fileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            }
            // A null descriptor counts as a failed open.
            if (fileDescriptor == null) {
                return false;
            }
            renderer = new PdfRenderer(fileDescriptor);
            // A document with zero pages counts as a failure, and its renderer and descriptor stay
            // open until onDestroy closes them after finish().
            return renderer.getPageCount() > 0;
        } catch (Exception e) {
            Log.e(TAG, "PDF打开失败：" + uri, e);
            // Releases whatever was opened before the exception, such as a descriptor for a file
            // that PdfRenderer rejected.
            closeDocument();
            return false;
        }
    }

    /**
     * 按屏幕宽度绘制一页
     */
    private void showPage(int index) {
        // Skips a missing renderer, an out-of-range index and the page already shown.
        if (renderer == null || index < 0 || index >= renderer.getPageCount() || index == currentPage) {
            return;
        }
        PdfRenderer.Page page = renderer.openPage(index);
        // PdfRenderer allows only one open page at a time, so the finally block closes it even if
        // rendering throws.
        try {
            int width = getResources().getDisplayMetrics().widthPixels;
            // Scales to screen width while keeping the page's aspect ratio; the long product
            // avoids int overflow and max(…, 1) avoids dividing by zero. At 1080 px wide, a
            // 612×792 page gives 1080*792/612 = 1397.
            int height = (int) ((long) width * page.getHeight() / Math.max(page.getWidth(), 1));
            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
            // Rendering leaves unpainted areas transparent, so the bitmap is filled white first.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            touchListener.reset();
            pageView.setImageBitmap(bitmap);
            // The old bitmap is recycled only after the view holds the new one, so the view never
            // draws a recycled bitmap.
            if (pageBitmap != null) {
                pageBitmap.recycle();
            }
            pageBitmap = bitmap;
        } finally {
            page.close();
        }
        // Updated only after a successful render; if render throws, the exception propagates and
        // the previous page remains current.
        currentPage = index;
        // Shown one-based, so index 0 of 12 pages reads "1 / 12".
        pageNumber.setText((index + 1) + " / " + renderer.getPageCount());
        // Moves the slider only when the change came from elsewhere, such as the initial or
        // restored page.
        if (pageSlider.getProgress() != index) {
            pageSlider.setProgress(index);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the bitmap from the view before recycling it.
        pageView.setImageBitmap(null);
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        closeDocument();
        super.onDestroy();
    }

    private void closeDocument() {
        try {
            // The renderer closes before the descriptor it reads from, and both fields are nulled,
            // so a second call does nothing.
            if (renderer != null) {
                renderer.close();
                renderer = null;
            }
            if (fileDescriptor != null) {
                fileDescriptor.close();
                fileDescriptor = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "PDF关闭失败", e);
        }
    }
}
