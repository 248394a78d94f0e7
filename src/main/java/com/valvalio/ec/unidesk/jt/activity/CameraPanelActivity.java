/*
 * Captures a photo with the camera app or lets the user pick an image, shows a scaled preview and
 * uploads it as a JPEG to a server URL, returning the server's reply to the calling activity.
 * onCreate reads the target size, systemId, url and srcType from the launching Intent and starts
 * the camera for srcType 0 or a picker for 1 or 2. onActivityResult routes each result to
 * takePickCallBack, which decodes a subsampled bitmap with safeDecodeStream, scales it with
 * compress and immediately calls uploadImage. uploadImage rescales the bitmap, writes a quality-25
 * JPEG to a temp directory and hands its path to upload, which posts it through PortalClient.
 * filePath, the sizes, systemId, url and srcType are saved across recreation so the result can
 * still be decoded.
 */
package com.valvalio.ec.unidesk.jt.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.net.asyncClient.AsyncHttpResponseHandler;
import com.valvalio.ec.unidesk.jt.net.asyncClient.RequestParams;
import com.valvalio.ec.unidesk.jt.net.portal.PortalClient;
import com.valvalio.ec.unidesk.jt.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;

public class CameraPanelActivity extends Activity implements View.OnClickListener {
	/**
	 * Target size in pixels used when the launching Intent has no pictureWidth or pictureHeight
	 * extra; both the decode subsampling and the final rescale aim at these values.
	 */
	public static final int DEFAULT_WIDTH = 320;
	public static final int DEFAULT_HEIGHT = 480;
	/**
	 * JPEG quality on the 0 to 100 scale, passed to Bitmap.compress in uploadImage.
	 */
	private static final int IMAGE_QUALITY = 25;// 图片质量
	/**
	 * Request codes that let onActivityResult tell camera results from picker results.
	 */
	private static final int ACTION_CAMERA = 7000;
	private static final int ACTION_TAKE_PIC = 7003;// 获取图片
	public static final int TAKE_PICTURE_REQ = 7001;
	private ImageView picturePreview;
	/**
	 * Absolute path of the file the camera writes to; set in takePicture and read back after
	 * capture or after recreation.
	 */
	private String filePath;
	private int imageWidth;
	private int imageHeight;
	private Button retryBtn;// 重新拍摄
	private Button sureBtn;// 使用照片
	/**
	 * Scaled copy shown in the preview, while photoBitmap holds the decoded image that uploadImage
	 * encodes.
	 */
	private Bitmap drawableCache;
	private MulitPointTouchListener mulitPointTouchListener;
	private Bitmap photoBitmap;
	private ProgressDialog pdDialog = null;
	private String systemId;
	/**
	 * 0 selects the camera, 1 or 2 the image picker.
	 */
	private int srcType;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_layout);
		picturePreview = (ImageView) findViewById(R.id.picture_preview);
		mulitPointTouchListener = new MulitPointTouchListener(picturePreview);
		picturePreview.setOnTouchListener(mulitPointTouchListener);
		retryBtn = (Button) findViewById(R.id.camera_layout_retry);
		retryBtn.setOnClickListener(this);
		sureBtn = (Button) findViewById(R.id.camera_layout_sure);
		sureBtn.setOnClickListener(this);
		// A saved bundle means the activity is being recreated, so the fields come from
		// onSaveInstanceState and the picture is decoded again from filePath instead of launching
		// the camera; any decode error is only logged.
		if (savedInstanceState != null) {
			filePath = savedInstanceState.getString("filePath");
			imageWidth = savedInstanceState.getInt("imageWidth");
			imageHeight = savedInstanceState.getInt("imageHeight");
			systemId = savedInstanceState.getString("systemId");
			url = savedInstanceState.getString("url");
			srcType = savedInstanceState.getInt("srcType");
			try {
				photoBitmap = safeDecodeStream(filePath, imageWidth, imageHeight);
				drawableCache = compress(photoBitmap, imageWidth, imageHeight);
				if (drawableCache != null) {
					picturePreview.setImageBitmap(drawableCache);
				}
			} catch (Exception e) {
				Log.saveErrorLogToServer(e);
				e.printStackTrace();
			}
		} else {
			imageWidth = super.getIntent().getIntExtra("pictureWidth", DEFAULT_WIDTH);// 图片宽度
			imageHeight = super.getIntent().getIntExtra("pictureHeight", DEFAULT_HEIGHT);// 图片高度
			systemId = super.getIntent().getStringExtra("systemId");
			url = super.getIntent().getStringExtra("url");
			srcType = super.getIntent().getIntExtra("srcType", 0);
			// A srcType other than 0, 1 or 2 launches nothing and leaves the preview empty.
			if (srcType == 0) {
				takePicture();
			} else if (srcType == 1 || srcType == 2) {
				getImage();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("filePath", filePath);
		outState.putString("systemId", systemId);
		outState.putString("url", url);
		outState.putInt("imageWidth", imageWidth);
		outState.putInt("imageHeight", imageHeight);
		outState.putInt("srcType", srcType);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Detach the bitmap before recycling so the ImageView never draws a recycled bitmap.
		picturePreview.setImageBitmap(null);
		if (drawableCache != null) {
			drawableCache.recycle();
			drawableCache = null;
		}
		if (photoBitmap != null) {
			photoBitmap.recycle();
			photoBitmap = null;
		}
		super.onDestroy();
	}

	private void takePicture() {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/UniDesk/Photo/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date();
		// Both names are formatted from the same Date, so filePath and the Uri handed to the
		// camera name one file, a yyyyMMddHHmmss stamp plus .jpg.
		filePath = dir + "/" + formatter.format(curDate) + ".jpg";
		File out = new File(dir, formatter.format(curDate) + ".jpg");
		Uri uri = Uri.fromFile(out);
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra("orientation", 0);
		// EXTRA_OUTPUT makes the camera write the full image to this file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // set the image file
		// name
		startActivityForResult(intent, ACTION_CAMERA);// 调用摄像头
	}

	public void getImage() {
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// OPENABLE limits choices to content that can be opened as a stream, which
		// safeDecodeStream(Uri) needs.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		final String title = "选取照片";
		startActivityForResult(Intent.createChooser(intent, new String(title)), ACTION_TAKE_PIC);
	}

	/**
	 * 拍照或选取照片完成后回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTION_CAMERA:
			// Only RESULT_OK decodes and uploads; RESULT_CANCELED closes the screen. The
			// camera returns no data for EXTRA_OUTPUT captures, so the result is read from
			// filePath instead.
			if (resultCode == RESULT_OK) {
				// 重置所有操作
				mulitPointTouchListener.reset();
				takePickCallBack(data);
			}
			if (resultCode == RESULT_CANCELED) {// 取消拍摄照片
				finish();
			}
			break;
		// A picker that returns no Intent, such as on cancel, leaves the screen open without
		// uploading.
		case ACTION_TAKE_PIC:// 浏览本地照片
			if (data != null) {
				// 重置所有操作
				mulitPointTouchListener.reset();
				takePickCallBack(data);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 拍照或者浏览本地照片
	 * 
	 * @param data
	 */
	private void takePickCallBack(Intent data) {
		// The camera path and any result without a Uri decode from filePath; otherwise the chosen
		// content Uri is read through the ContentResolver. A failure is logged and leaves the
		// bitmap fields as they were.
		if (srcType == 0 || data == null || data.getData() == null) {
			try {
				photoBitmap = safeDecodeStream(filePath, imageWidth, imageHeight);
				drawableCache = compress(photoBitmap, imageWidth, imageHeight);
			} catch (Exception e) {
				Log.saveErrorLogToServer(e);
				e.printStackTrace();
			}
		} else {
			Uri uri = data.getData();
			try {
				photoBitmap = safeDecodeStream(uri, imageWidth, imageHeight);
				drawableCache = compress(photoBitmap, imageWidth, imageHeight);
			} catch (Exception e) {
				Log.saveErrorLogToServer(e);
			}
		}
		if (drawableCache != null) {
			picturePreview.setImageBitmap(drawableCache);
		}
		// The upload starts right after the preview is shown; if photoBitmap is still null,
		// uploadImage cancels and closes the screen.
		uploadImage();
	}

	protected Bitmap compress(Bitmap b, int targetWidth, int targetHeight) throws Exception {
		int oldWidth = b.getWidth(); // 得到图片的宽，高
		int oldHeight = b.getHeight();
		// Example: a 160x240 bitmap aimed at 320x480 gives scales 2.0 and 2.0. The two scales are
		// independent, so a 640x480 source gets 0.5 and 1.0 and its aspect ratio changes.
		float widthScale = (float) targetWidth / oldWidth;
		float heightScale = (float) targetHeight / oldHeight;
		return compress(b, widthScale, heightScale);
	}

	protected Bitmap compress(Bitmap b, float widthScale, float heightScale) {
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(widthScale, heightScale);
		// filter true smooths the pixels while the matrix resizes the whole source.
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
	}

	@Override
	public void onClick(View v) {
		if (v == sureBtn) {
			uploadImage();
		} else if (v == retryBtn) {
			// Retry always launches the camera, even when srcType chose the picker.
			takePicture();
		}
	}

	private void uploadImage() {
		// Reached when no picture was decoded; the caller receives RESULT_CANCELED with an empty
		// Intent.
		if (photoBitmap == null) {
			Toast.makeText(CameraPanelActivity.this, "请拍照", Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			CameraPanelActivity.this.setResult(RESULT_CANCELED, intent);
			finish();
		} else {
			ByteArrayOutputStream out = null;
			FileOutputStream fileOutputStream = null;
			try {
				out = new ByteArrayOutputStream();
				File file = new File(getTempDirectoryPath(), System.currentTimeMillis() + ".jpg");
				String path = file.getPath();
				// Rescale to exactly imageWidth by imageHeight before encoding; the result
				// replaces the decoded bitmap in photoBitmap.
				photoBitmap = compress(photoBitmap, imageWidth, imageHeight);
				photoBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, out);
				fileOutputStream = new FileOutputStream(file);
				// The JPEG is buffered in memory, then written to a file named by the current time
				// in milliseconds, so each upload gets its own file.
				out.writeTo(fileOutputStream);
				out.flush();
				// upload runs only after the file is written; an exception earlier skips it and is
				// only logged.
				upload(path);
			} catch (Exception e) {
				Log.e("CameraPanelActivity.onClick", "IO异常", e);
				Log.saveErrorLogToServer(e);
			} finally {
				try {
					if (out != null) {
						out.close();
					}
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected String getTempDirectoryPath() {
		File cache;
		// SD Card Mounted
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Application-specific cache folder on external storage, used only while that storage
			// is mounted.
			cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/cache/");
		} else {
			cache = getCacheDir();
		}
		if (!cache.exists()) {
			cache.mkdirs();
		}
		return cache.getAbsolutePath();
	}

	public void upload(String exifPath) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("SystemId", systemId);
		File file = new File(exifPath);
		try {
			requestParams.put("upload", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.saveErrorLogToServer(e);
		}
		// Indeterminate dialog that the back key can cancel but an outside touch cannot.
		pdDialog = ProgressDialog.show(this, "", "正在上传中，请稍后", true, true);
		pdDialog.setCanceledOnTouchOutside(false);
		pdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog calls cancelRequests for this activity's context, the only
				// way shown to stop the upload.
				PortalClient.client.cancelRequests(CameraPanelActivity.this, true);// 请尽快取消
			}
		});
		PortalClient.post(url, requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (pdDialog != null && pdDialog.isShowing()) {
					pdDialog.dismiss();
				}
				Intent intent = new Intent();
				// The body is turned into text with the platform default charset and returned to
				// the caller under the "result" extra.
				intent.putExtra("result", new String(responseBody));
				CameraPanelActivity.this.setResult(RESULT_OK, intent);
				CameraPanelActivity.this.finish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (pdDialog != null && pdDialog.isShowing()) {
					pdDialog.dismiss();
				}
			}
		});
	}

	protected Bitmap safeDecodeStream(Uri photoUri, int width, int height) throws FileNotFoundException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// 16 KB scratch buffer the decoder uses while reading.
		o.inTempStorage = new byte[16 * 1024];
		ContentResolver resolver = getContentResolver();
		int scale = 1;
		int originalWidth;
		int originalHeight;
		// The bounds pass runs only when at least one target side is positive; otherwise scale
		// stays 1 and the full image is decoded.
		if (width > 0 || height > 0) {
			o.inJustDecodeBounds = true;
			// The stream is opened twice because this bounds-only pass consumes the first one.
			BitmapFactory.decodeStream(resolver.openInputStream(photoUri), null, o);
			originalWidth = o.outWidth;
			originalHeight = o.outHeight;
			while (true) {
				// Halve until each constrained side is strictly below its target. Example:
				// 1280x1920 for 320x480 goes 640x960, 320x480, 160x240, giving inSampleSize 8, and
				// compress then enlarges the result to 320x480.
				if ((width <= 0 || originalWidth < width) && (height <= 0 || originalHeight < height)) {
					break;
				}
				originalWidth /= 2;
				originalHeight /= 2;
				scale *= 2;
			}
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = scale;
		o.inPurgeable = true;
		// RGB_565 uses 2 bytes per pixel and drops alpha, halving memory against ARGB_8888.
		o.inPreferredConfig = Bitmap.Config.RGB_565;
		o.inInputShareable = true;
		return BitmapFactory.decodeStream(resolver.openInputStream(photoUri), null, o);
	}

	/**
	 * Same subsampling as the Uri version, read from a file path; a null result from decodeFile
	 * makes compress throw, which the callers catch and log.
	 */
	protected Bitmap safeDecodeStream(String filePath, int width, int height) throws FileNotFoundException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inTempStorage = new byte[16 * 1024];
		int scale = 1;
		int originalWidth;
		int originalHeight;
		if (width > 0 || height > 0) {
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, o);
			originalWidth = o.outWidth;
			originalHeight = o.outHeight;
			while (true) {
				if ((width <= 0 || originalWidth < width) && (height <= 0 || originalHeight < height)) {
					break;
				}
				originalWidth /= 2;
				originalHeight /= 2;
				scale *= 2;
			}
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = scale;
		o.inPurgeable = true;
		o.inPreferredConfig = Bitmap.Config.RGB_565;
		o.inInputShareable = true;
		return BitmapFactory.decodeFile(filePath, o);
	}
}
