/*
 * Records a short portrait MP4 and returns it to the caller. The camera opens when the preview
 * surface is created and is released when the surface goes away. startRecord unlocks the camera to
 * a MediaRecorder and starts tickTask, which updates the progress every 100 ms and stops recording
 * at maxTime. The screen moves through three states: ready (record button), recording (stop
 * button) and recorded (cancel and confirm). Confirming returns the file; Back, leaving during
 * recording, or re-recording deletes it.
 */
package com.valvalio.ec.unidesk.jt.web.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.utils.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * <b>description:</b>录像界面。传入 int "maxTime"（最长录制秒数，可选）；
 * 录制完成并确认后返回 RESULT_OK，Serializable 附加数据 "filePath" 为录像文件（java.io.File，mp4）。
 * </p>
 */
public class TakeVideoActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    private static final String TAG = "TakeVideoActivity";

    /**
     * 默认最长录制时间（秒）
     */
    public static final int DEFAULT_MAX_TIME = 15;

    /**
     * 进度刷新间隔（毫秒）
     */
    private static final int TICK = 100;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ProgressBar progressBar;
    private TextView tipText;
    private TextView takeVideoBtn;
    private TextView cancelBtn;
    private TextView sureBtn;

    private Camera camera;
    private MediaRecorder mediaRecorder;
    private File videoFile;
    /**
     * True only between a successful mediaRecorder.start() and stopRecord. tickTask,
     * surfaceChanged, onPause and the record button all branch on it.
     */
    private boolean isRecording = false;
    /**
     * Seconds; onCreate guarantees it is greater than zero.
     */
    private int maxTime;
    /**
     * Wall-clock milliseconds at start, used for both the progress bar and the final duration.
     */
    private long recordStart;
    /**
     * Fallback size, used when chooseVideoSize finds no supported sizes.
     */
    private int videoWidth = 640;
    private int videoHeight = 480;

    /**
     * Created with the Activity on the main thread, so tickTask runs on the UI thread and may
     * touch views.
     */
    private Handler handler = new Handler();

    /**
     * The progress is in milliseconds, matching the bar's maximum of maxTime*1000. Example: after
     * 7,350 ms the bar reads 7350 of 15000 and the text shows 7/15. The task reposts itself until
     * elapsed reaches maxTime, then calls stopRecord.
     */
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (!isRecording) {
                return;
            }
            long elapsed = System.currentTimeMillis() - recordStart;
            progressBar.setProgress((int) elapsed);
            tipText.setText("正在录制 " + (elapsed / 1000) + "/" + maxTime + " 秒，点击停止");
            if (elapsed >= maxTime * 1000L) {
                stopRecord();
            } else {
                handler.postDelayed(this, TICK);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_take_video);
        maxTime = getIntent().getIntExtra("maxTime", DEFAULT_MAX_TIME);
        // A missing, zero or negative value falls back to 15 seconds.
        if (maxTime <= 0) {
            maxTime = DEFAULT_MAX_TIME;
        }
        surfaceView = (SurfaceView) findViewById(R.id.main_surface_view);
        progressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
        tipText = (TextView) findViewById(R.id.main_tv_tip);
        takeVideoBtn = (TextView) findViewById(R.id.tv_take_video);
        cancelBtn = (TextView) findViewById(R.id.tv_video_cancel);
        sureBtn = (TextView) findViewById(R.id.tv_video_sure);
        takeVideoBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        sureBtn.setOnClickListener(this);
        progressBar.setMax(maxTime * 1000);
        surfaceHolder = surfaceView.getHolder();
        // The camera is not opened here, because preview needs a surface; surfaceCreated opens it.
        surfaceHolder.addCallback(this);
        showReady();
    }

    @Override
    protected void onPause() {
        // stopRecord may leave the recorded state showing, so the file is deleted and the screen
        // reset to ready.
        if (isRecording) {
            // 录制中离开界面，放弃本次录像
            stopRecord();
            deleteVideo();
            showReady();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing the callback stops tickTask from running after destroy. The recorder is
        // released before the camera because releaseRecorder locks the camera again.
        handler.removeCallbacks(tickTask);
        releaseRecorder();
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (isRecording) {
            stopRecord();
        }
        // Any finished but unconfirmed take is deleted as well.
        deleteVideo();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == takeVideoBtn) {
            if (isRecording) {
                stopRecord();
            } else {
                startRecord();
            }
        } else if (v == cancelBtn) {
            // 重新录制
            deleteVideo();
            showReady();
        } else if (v == sureBtn) {
            // The extra is a java.io.File, so the caller reads it with getSerializableExtra.
            if (videoFile != null && videoFile.exists()) {
                Intent intent = new Intent();
                intent.putExtra("filePath", videoFile);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(this, "请先录制视频", Toast.LENGTH_SHORT).show();
                showReady();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Skipped while recording, because the camera is then unlocked and in use by
        // MediaRecorder.
        if (camera != null && !isRecording) {
            try {
                camera.stopPreview();
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "预览失败", e);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released here and reopened by the next surfaceCreated.
        if (isRecording) {
            stopRecord();
        }
        releaseCamera();
    }

    private void openCamera(SurfaceHolder holder) {
        // Guard against opening twice when both surfaceCreated and startRecord call this.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Camera.open() returns null when the device has no back-facing camera.
            if (camera == null) {
                // 没有后置摄像头时用第一个摄像头
                camera = Camera.open(0);
            }
            // Rotates the preview for the locked portrait screen. It pairs with
            // setOrientationHint(90) in startRecord, so the saved file plays upright.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            chooseVideoSize(parameters);
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-video focus is set only when supported. chooseVideoSize changes only the
            // two size fields, not the camera parameters.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // Any failure leaves the camera released and ends the screen with RESULT_CANCELED.
            Log.e(TAG, "相机打开失败", e);
            releaseCamera();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * 取最接近 640x480 的录像尺寸
     */
    private void chooseVideoSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        if (sizes == null) {
            // Falls back to preview sizes when getSupportedVideoSizes returns null.
            sizes = parameters.getSupportedPreviewSizes();
        }
        if (sizes == null || sizes.isEmpty()) {
            return;
        }
        // Picks the size with the smallest sum of width and height differences; a tie keeps the
        // earlier size. Example: 720x480 scores 80, 640x360 scores 120 and 1280x720 scores 880, so
        // 720x480 wins.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - 640) + Math.abs(size.height - 480)
                    < Math.abs(best.width - 640) + Math.abs(best.height - 480)) {
                best = size;
            }
        }
        videoWidth = best.width;
        videoHeight = best.height;
    }

    private void startRecord() {
        if (camera == null) {
            openCamera(surfaceHolder);
            if (camera == null) {
                return;
            }
        }
        // Any earlier take is discarded. The file name is a timestamp to the second.
        deleteVideo();
        videoFile = new File(getVideoDirectory(),
                new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".mp4");
        try {
            // The camera must be unlocked before setCamera. The setters follow MediaRecorder's
            // required order: sources, then output format, then encoders and size, then output
            // file, then prepare and start.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
            mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            mediaRecorder.setOrientationHint(90);
            // A second limit in milliseconds at the recorder, alongside tickTask's own check.
            mediaRecorder.setMaxDuration(maxTime * 1000);
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            // isRecording stays false, and releaseRecorder locks the camera again so the preview
            // can continue.
            Log.e(TAG, "录像启动失败", e);
            releaseRecorder();
            deleteVideo();
            Toast.makeText(this, "录像启动失败", Toast.LENGTH_SHORT).show();
            showReady();
            return;
        }
        isRecording = true;
        recordStart = System.currentTimeMillis();
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        takeVideoBtn.setText("停止");
        cancelBtn.setVisibility(View.GONE);
        sureBtn.setVisibility(View.GONE);
        handler.postDelayed(tickTask, TICK);
    }

    private void stopRecord() {
        // The callback is removed first, so a pending tickTask cannot call stopRecord a second
        // time.
        handler.removeCallbacks(tickTask);
        isRecording = false;
        boolean success = true;
        try {
            // stop throws a RuntimeException when no valid data was recorded; that case is treated
            // as too short.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // 录制时间过短时没有有效数据
            Log.e(TAG, "录像停止失败", e);
            success = false;
        }
        releaseRecorder();
        if (success && videoFile != null) {
            takeVideoBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
            sureBtn.setVisibility(View.VISIBLE);
            // Rounds to the nearest second and caps at maxTime, since tickTask may fire slightly
            // after the limit. Example: 4,600 ms gives (4600+500)/1000 = 5.
            long seconds = Math.min(maxTime, (System.currentTimeMillis() - recordStart + 500) / 1000);
            tipText.setText("已录制 " + seconds + " 秒");
        } else {
            deleteVideo();
            Toast.makeText(this, "录制时间太短", Toast.LENGTH_SHORT).show();
            showReady();
        }
    }

    private void showReady() {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        takeVideoBtn.setVisibility(View.VISIBLE);
        takeVideoBtn.setText("录制");
        cancelBtn.setVisibility(View.GONE);
        sureBtn.setVisibility(View.GONE);
        tipText.setText("点击录制，最长 " + maxTime + " 秒");
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            // The recorder is reset before release. Locking afterwards takes the camera back from
            // MediaRecorder for preview; a lock failure is only logged.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (camera != null) {
                try {
                    camera.lock();
                } catch (RuntimeException e) {
                    Log.e(TAG, "相机锁定失败", e);
                }
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Preview is stopped before release; camera is set to null so openCamera can open it
            // again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void deleteVideo() {
        if (videoFile != null && videoFile.exists()) {
            videoFile.delete();
        }
        // Cleared even when no file exists, so the confirm button then reports that nothing was
        // recorded.
        videoFile = null;
    }

    private File getVideoDirectory() {
        // Uses the app's external Movies directory, or cacheDir/video when external storage is
        // unavailable.
        File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = new File(getCacheDir(), "video");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
