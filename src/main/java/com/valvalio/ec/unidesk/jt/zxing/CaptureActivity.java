/*
 * Scans QR codes from the camera preview. onResume starts a decode thread, and the camera opens
 * once the preview surface exists and the camera permission is granted. Each preview frame is
 * requested one at a time with a one-shot callback and decoded on the decode thread, and the
 * result is posted back to the main thread. A failed decode requests the next frame, and a success
 * ends the activity with the text. The flags hasSurface, previewing, decoding and finished are
 * read and written only on the main thread, and they decide when a camera may be opened and when a
 * frame may be requested.
 */
package com.valvalio.ec.unidesk.jt.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.utils.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <b>description:</b>二维码扫描。相机预览帧在后台线程用 zxing 解码（取预览画面中央的正方形区域），
 * 解出后提示音+振动，扫描结果文字显示给用户，并以附加数据 "result" 随 RESULT_OK 返回。
 * </p>
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";

    /**
     * Request code matched in onRequestPermissionsResult to reopen the camera after the permission
     * dialog.
     */
    private static final int REQUEST_CAMERA = 1001;

    /**
     * Delay before each manual autoFocus call. The delay is used only when the camera lacks
     * continuous-picture focus but supports auto focus.
     */
    private static final long AUTO_FOCUS_INTERVAL = 2000L;

    private SurfaceView previewView;
    private ViewfinderView viewfinderView;

    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. The camera is opened only while a
     * surface exists, because setPreviewDisplay needs one.
     */
    private boolean hasSurface = false;
    private boolean previewing = false;
    /**
     * True from the moment a frame is handed to the decode thread until its result is back on the
     * main thread. While it is true, requestPreviewFrame does nothing, so at most one frame is
     * being decoded.
     */
    private boolean decoding = false;
    /**
     * Set once a result is handled. After that, openCamera and requestPreviewFrame return at once,
     * so the camera is not reopened while the activity finishes.
     */
    private boolean finished = false;
    private boolean autoFocusLoop = false;

    private MultiFormatReader multiFormatReader;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The task reschedules itself from the focus callback, so a new focus cycle starts 2 seconds
     * after the previous one completes. It stops when the camera closes, when previewing ends, or
     * when autoFocusLoop is false. closeCamera also removes any pending post.
     */
    private final Runnable autoFocusTask = new Runnable() {
        @Override
        public void run() {
            if (camera != null && previewing && autoFocusLoop) {
                try {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera c) {
                            // The callback reposts whether focus succeeded or not. The check at
                            // the top of run then decides whether the loop continues.
                            mainHandler.postDelayed(autoFocusTask, AUTO_FOCUS_INTERVAL);
                        }
                    });
                } catch (RuntimeException e) {
                    Log.e(TAG, "自动对焦失败", e);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.scanner_layout_zxing);
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

        // The hints limit decoding to QR codes and read the text as UTF-8. The same reader is
        // reused for every frame and reset after each one.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new decode thread is started on every resume, because onPause quits the old one.
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        SurfaceHolder holder = previewView.getHolder();
        // When resuming with a surface that still exists, the camera opens immediately. Otherwise
        // surfaceCreated opens it once the holder callback fires.
        if (hasSurface) {
            openCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // The camera is closed before the thread quits, and decodeHandler is nulled, so a frame
        // arriving late hits the null check in onPreviewFrame and is ignored.
        closeCamera();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        // The callback stays registered while a surface exists, so surfaceDestroyed can still
        // clear hasSurface.
        if (!hasSurface) {
            previewView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    public void back(View view) {
        onBackPressed();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void openCamera(SurfaceHolder holder) {
        // Guards against a second open and against reopening after a scan has finished.
        if (camera != null || finished) {
            return;
        }
        // On API 23 and above without the camera permission, the method only asks for it and
        // returns. onRequestPermissionsResult calls it again if the permission is granted.
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        try {
            // Camera.open() returns null when there is no back-facing camera, so the code falls
            // back to camera id 0.
            camera = Camera.open();
            if (camera == null) {
                camera = Camera.open(0);
            }
            // Rotates the preview by 90 degrees to match the portrait lock set in onCreate.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-picture mode focuses by itself. Plain auto mode needs autoFocusTask to
            // trigger focusing repeatedly. If neither mode is offered, the focus mode is left as
            // the camera has it.
            autoFocusLoop = false;
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
                autoFocusLoop = true;
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewing = true;
            if (autoFocusLoop) {
                mainHandler.postDelayed(autoFocusTask, AUTO_FOCUS_INTERVAL);
            }
            // The first frame is requested only after previewing is true, because
            // requestPreviewFrame checks that flag.
            requestPreviewFrame();
        } catch (Exception e) {
            Log.e(TAG, "相机打开失败", e);
            closeCamera();
            Toast.makeText(this, "无法打开相机，请检查相机权限", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If no surface exists yet, surfaceCreated will open the camera later.
                if (hasSurface) {
                    openCamera(previewView.getHolder());
                }
            } else {
                Toast.makeText(this, "请开启相机权限", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void closeCamera() {
        mainHandler.removeCallbacks(autoFocusTask);
        if (camera != null) {
            // Drops any pending one-shot frame request before the preview stops and the camera is
            // released.
            camera.setOneShotPreviewCallback(null);
            if (previewing) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
        }
        previewing = false;
        // decoding is cleared so that a later openCamera can request frames again.
        decoding = false;
    }

    private void requestPreviewFrame() {
        if (camera != null && previewing && !decoding && !finished) {
            // The one-shot callback delivers a single frame. The next frame is requested only
            // after this one fails to decode.
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera c) {
        // Frames that arrive after onPause or closeCamera are ignored.
        if (data == null || decodeHandler == null || camera == null) {
            return;
        }
        // The preview size is read from the camera for each frame and gives the dimensions of the
        // YUV data.
        Camera.Size size = c.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decoding = true;
        // The decode runs off the main thread, and its result is posted back, so all flags and the
        // camera are touched only on the main thread.
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final Result result = decode(data, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // decoding is cleared before requestPreviewFrame runs, because that method
                        // skips the request while decoding is true.
                        decoding = false;
                        if (result != null) {
                            handleDecode(result);
                        } else {
                            requestPreviewFrame();
                        }
                    }
                });
            }
        });
    }

    /**
     * 解码预览帧（YUV）中央的正方形区域
     */
    private Result decode(byte[] data, int width, int height) {
        // Takes a centred square with sides 3/4 of the shorter frame edge. For example, a 1280x720
        // frame gives side = 720*3/4 = 540, left = (1280-540)/2 = 370 and top = (720-540)/2 = 90.
        int side = Math.min(width, height) * 3 / 4;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    left, top, side, side, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            return multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            return null;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "预览帧数据错误", e);
            return null;
        } finally {
            // Runs on every path, so state from one frame never carries into the next decode.
            multiFormatReader.reset();
        }
    }

    private void handleDecode(Result result) {
        // Ignores any result that arrives after the first one has been handled.
        if (finished) {
            return;
        }
        finished = true;
        String text = result.getText();
        Log.d(TAG, "扫描结果：" + text);
        beepAndVibrate();
        // The camera closes before finish, so no further frames are requested or decoded.
        closeCamera();
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        intent.putExtra("result", text);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void beepAndVibrate() {
        try {
            // Plays a 150 ms beep at volume 80 on the music stream. The generator is released 300
            // ms later, so the tone is not cut off while it plays.
            final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tone.release();
                }
            }, 300L);
        } catch (RuntimeException e) {
            Log.e(TAG, "提示音播放失败", e);
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService may return null, so vibration is skipped when no vibrator is returned.
        if (vibrator != null) {
            vibrator.vibrate(200L);
        }
    }
}
