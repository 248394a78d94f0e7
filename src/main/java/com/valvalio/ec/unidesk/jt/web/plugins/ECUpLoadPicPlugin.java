/*
 * Lets a web page in a WebView take or pick a photo, record a video, or pick any file, then
 * uploads the result over HTTP and reports back through named success and failure callbacks.
 * execute copies the page's arguments into fields and starts a camera, gallery, video or file
 * picker activity. onActivityResult then routes the result by request code. A photo is decoded
 * with power-of-two subsampling, scaled to the target size and saved as a low-quality JPEG in a
 * cache folder. It is posted only once a per-day authorization name is cached or fetched. Every
 * step reads shared fields, so a new call to execute overwrites values that an unfinished request
 * still uses.
 */
package com.valvalio.ec.unidesk.jt.web.plugins;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.models.http.UnameResult;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.net.asyncClient.AsyncHttpResponseHandler;
import com.valvalio.ec.unidesk.jt.net.asyncClient.RequestParams;
import com.valvalio.ec.unidesk.jt.net.asyncClient.TextHttpResponseHandler;
import com.valvalio.ec.unidesk.jt.net.portal.PortalClient;
import com.valvalio.ec.unidesk.jt.permission.AddPermission;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DateUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.ResourceUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.web.ECInterface;
import com.valvalio.ec.unidesk.jt.web.ECPlugin;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;
import com.valvalio.ec.unidesk.jt.web.PluginManager;
import com.valvalio.ec.unidesk.jt.web.activity.TakeVideoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;

/**
 * Plugin that holds the state of one pending upload at a time and also serves as a media scanner
 * client.
 */
public class ECUpLoadPicPlugin extends ECPlugin implements MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * Request codes passed to startActivityForResult, which onActivityResult uses to tell a photo
	 * (camera or gallery), a recorded video and a picked file apart.
	 */
	private static final    int ACTION_CAMERA = 7000;
	private static final	int ACTION_VIDEO = 7001;
	private static final	int ACTION_FILE = 7002;
	/**
	 * Message what value that MyHandler uses to recognise the authorization-name reply from
	 * ApiClient.getUname.
	 */
	private static final 	int GET_UNAME = 10001;
	
	private static final String LOG_TAG = "CameraLauncher";
    /**
     * JPEG quality, on the 0 to 100 scale, that Bitmap.compress uses in uploadImage.
     */
    private static final int IMAGE_QUALITY = 25;
    
	/**
	 * Size the photo is subsampled toward and then scaled to exactly; it is set on every Upload
	 * action.
	 */
	private int targetWidth;
	private int targetHeight;
	/**
	 * Sent as the SystemId form field with each photo; an empty value makes Upload fail before any
	 * picker opens.
	 */
	private String systemId = null;
	/**
	 * Photo upload endpoint, replaced whenever the page supplies a non-empty URL.
	 */
	private String url = "http://203.0.113.44/ecs_imageserver/imageserver/uploadPicture.do";
	private Context mContext = null;
		
	/**
	 * File and video endpoints, each replaced by the URL-decoded value from the page on every
	 * matching action.
	 */
	String uploadFileUrl = "https://crm.example:8103/channel-mobile-web/marketingPolicyService/mobileUpload?fileType=2";
	String uploadVideoUrl = "https://crm.example:8103/channel-mobile-web/marketingPolicyService/mobileUpload?fileType=2";
	int uploadFileType = 0;//0-所有；1-视频

	/**
	 * Written by uploadImage and read when upload runs, which can happen later from MyHandler
	 * after the name request returns.
	 */
	private String exifPath; 				// 相片路径
	/**
	 * Names of the page's JavaScript callbacks, passed as the second argument of
	 * mPluginManager.callBack; every action overwrites both.
	 */
	private String mStrSuccess;
	private String mStrFail;
	/**
	 * Source type codes the page sends as argument 3 of Upload; takePicture starts an activity
	 * only for CAMERA and PHOTOLIBRARY.
	 */
	public static final int CAMERA = 0;     // Take picture from camera
	public static final int PHOTOLIBRARY = 1; // Choose image from picture library
	public static final int SAVEDPHOTOALBUM = 2;
	
	/**
	 * Current source type; takePickCallBack reads it to choose between decoding the camera file
	 * and decoding the returned content URI.
	 */
	int srcType = 0;
	
	 /**
	  * Holds the decoded photo, and later the scaled copy that uploadImage encodes.
	  */
	 private Bitmap cameraBitmap;
	 
	 /**
	  * Connection and target URI used by the media scanner callbacks below.
	  */
	 private MediaScannerConnection conn;
	 private Uri scanMe;
	 
	public ECUpLoadPicPlugin(ECInterface ecInterface, WebView view,
			PluginManager pm) {
		super(ecInterface, view, pm);
		
		// This context is later cast to Activity and to ECWebViewActivity, so it must be that
		// activity.
		mContext = pm.getContext();
	}
	
	/**
	 * Dispatches three page actions. "Upload" takes success, fail, systemId, sourceType, an
	 * encoded url, width and height. "UpLoadVideo" takes success, fail, url and a maximum time.
	 * Any action containing "UpLoadFile" takes success, fail, url and a file type. The exact match
	 * on "Upload" is tested first.
	 */
	@Override
	public void execute(String action, JSONArray args) {

		if("Upload".equals(action)){
			try {
				final String success = args.optString(0);
				final String fail = args.optString(1);
				final String systemId = args.optString(2);
				final String sourceType = args.optString(3);
				String url = "";
				// getString and getInt throw when an index is missing; the catch below then ends
				// the action and no callback fires.
				if(args.getString(4) != null){
					url = args.getString(4);
				}
				// The page sends the URL encoded, and decoding turns "%2F" back into "/" before
				// the URL is stored.
				url = URLDecoder.decode(url, "UTF-8");
				int width = 0;
				// A width or height of zero or less falls back to the screen: width becomes
				// SCREEN_WIDTH, and height becomes the screen height minus the status bar and
				// DP_60.
				if(args.getInt(5) > 0){
					width = args.getInt(5);
				} else {
					width = ResourceUtil.SCREEN_WIDTH; 
				}
				int height = 0;
				if(args.getInt(6) > 0){
					height = args.getInt(6);
				} else {
					height = ResourceUtil.SCREEN_HEIGHT - ResourceUtil.STATUS_BAR_HEIGHT - ResourceUtil.DP_60; 
				}
				this.mStrSuccess = success;
				this.mStrFail = fail;
				
				this.targetHeight = 0;
				this.targetWidth = 0;

				this.systemId = systemId;
				// parseInt throws NumberFormatException for a non-numeric source type; this is
				// also caught below and no callback fires.
				srcType = Integer.parseInt(sourceType);
				if(!StringUtils.isEmpty(url)){
					this.url = url;
				}
				this.targetWidth = width;
				this.targetHeight = height;

				// From Android 6.0 the camera permission is checked at run time first; older
				// versions grant it at install.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					showContacts(success,fail,systemId,sourceType,url, width,height);
				} else {
					Upload(success,fail,systemId,sourceType,url, width,height);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("UpLoadVideo".equals(action)){
			this.mStrSuccess = args.optString(0);
			this.mStrFail = args.optString(1);
			String url = "";
			// optString returns an empty string rather than null for a missing index, so a missing
			// url leaves the decoded endpoint empty.
			if(args.optString(2) != null){
				url = args.optString(2);
			}
			try {
				// If decoding throws, the previous uploadVideoUrl is kept.
				uploadVideoUrl = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String maxTime = args.optString(3);
			takeVideo(maxTime);
		} else if (action.contains("UpLoadFile")){
			this.mStrSuccess = args.optString(0);
			this.mStrFail = args.optString(1);
			String url = "";
			if(args.optString(2) != null){
				url = args.optString(2);
			}
			// A missing or non-numeric type reads as 0, which opens the picker for any file type.
			uploadFileType = args.optInt(3, 0);
			try {
				uploadFileUrl = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			getFile();
		}
	}

	/**
	 * Only the camera is requested; request code 100 ties the answer to
	 * onRequestPermissionsResult.
	 */
	@SuppressLint("InlinedApi")
	private String[] PERMISSIONS = {
			permission.CAMERA,
			};

	/**
	 * Goes straight to Upload when the camera permission is held; otherwise it asks for the
	 * permission and lets onRequestPermissionsResult resume the upload.
	 */
	private void showContacts(String success,String fail,String systemId,String sourceType, String url, int width, int height) {
		int cameraPermission = ActivityCompat.checkSelfPermission(mContext, permission.CAMERA);
		if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
			// 没有相机权限
			requestContactsPermissions();
		} else {
			// 有相机权限
			Upload(success,fail,systemId,sourceType,url, width,height);
		}
	}

	private void requestContactsPermissions() {
		// 没有相机权限，申请相机权限
		// 返回值：
		//         如果app之前请求过该权限,被用户拒绝, 这个方法就会返回true.
		//         如果用户之前拒绝权限的时候勾选了对话框中”Don’t ask again”的选项,那么这个方法会返回false.
		//         如果设备策略禁止应用拥有这条权限, 这个方法也返回false.
		if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,permission.CAMERA)) {
			// Shown when the system says an explanation is warranted; tapping OK requests the
			// permission, and Cancel only closes the dialog, so neither callback fires.
			AlertDialog.Builder buider =new AlertDialog.Builder(mContext);
			buider.setTitle("提示");
			buider.setMessage("请开启相机及相册权限");
			buider.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(((ECWebViewActivity)mContext), PERMISSIONS, 100);
				}
			});
			AlertDialog dialog = buider.create();
			dialog.show();
		} else {
			// 没有相机权限，申请相机权限
			ActivityCompat.requestPermissions(((ECWebViewActivity)mContext), PERMISSIONS, 100);
		}

	}

	/**
	 * Resumes a pending photo upload once the camera permission is granted, rebuilding the
	 * arguments from the fields execute stored. On denial nothing is reported to the page.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 100:
				if (ECGetLocationPlugin.PermissionUtil.verifyPermissions(grantResults)) {
					Upload(mStrSuccess,mStrFail,systemId,srcType+"",url, targetWidth,targetHeight);
				}
				break;
		}
	}
	
	/**
	 * Checks systemId and starts the matching picker. The source type comes from the srcType
	 * field, not from the parameters, so execute or onRequestPermissionsResult must set that field
	 * first. An IllegalArgumentException from takePicture is reported through the fail callback.
	 */
	@JavascriptInterface
	public void Upload(String success,String fail,String systemId,String sourceType, String url, int width, int height){
		
		if(StringUtils.isEmpty(systemId)){
			mPluginManager.callBack("systemId不能为空",mStrFail);
			return;
		}
		
				try {
						if (srcType == CAMERA || srcType == PHOTOLIBRARY
								|| srcType == SAVEDPHOTOALBUM) {
							takePicture(srcType);
						} else {
							mPluginManager.callBack("动作类型参数错误",mStrFail);
						}
				} catch (IllegalArgumentException e) {
					mPluginManager.callBack("Illegal Argument Exception",mStrFail);
				}
	
	}
	
	/**
	 * For the camera, the capture app writes directly to a file in UniDesk/Photo on external
	 * storage, named by a yyyyMMddHHmmss timestamp.
	 */
	public void takePicture(int srcType) {
		this.srcType = srcType;

			if (this.srcType == CAMERA) {
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/UniDesk/Photo/");
		        if (!file.exists()) {
		        	file.mkdirs();
		        }
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		        Date date = new Date();
		        // filePath keeps the path because the captured image goes to the EXTRA_OUTPUT
		        // file, and takePickCallBack decodes it from there. Both names are formatted from
		        // the same Date, so filePath and outFile always match.
		        filePath = file + "/" + sdf.format(date) + ".jpg";
		        File outFile = new File(file,sdf.format(date) + ".jpg");
		        Uri uriFromFile = Uri.fromFile(outFile);
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// 最好是保存到SD卡
				intent.putExtra("orientation", 0);
				// 设置输出路径 并没有实际的生成文件
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFromFile);
				this.mECInterface.startActivityForResult((ECPlugin) this, intent,
						ACTION_CAMERA);
			}
			else if (this.srcType == PHOTOLIBRARY) {
				// Gallery picks reuse ACTION_CAMERA, so they return through the same branch;
				// srcType tells them apart later.
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				mECInterface.startActivityForResult(
						(ECPlugin) this,
						intent,
						ACTION_CAMERA);
			}
	}
	
	private String filePath;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_CAMERA){
	        if (resultCode == Activity.RESULT_OK) {
	        	
	        	takePickCallBack(data);
	        	
	        	} else {
	        		mPluginManager.callBack("图片上传取消", mStrFail);
	        	}
	    }else if (requestCode == ACTION_FILE){
	        if (resultCode == Activity.RESULT_OK) {
	        	
	        	uploadFile(data);
	        	
	        	} else {
	        		mPluginManager.callBack("文件上传取消", mStrFail);
	        	}
	    } else if (requestCode == ACTION_VIDEO){
	    	if (resultCode == Activity.RESULT_OK) {
	    		// TakeVideoActivity returns the recorded File as a serializable extra under
	    		// "filePath".
	    		File uploadVideoFile = (File) data.getSerializableExtra("filePath");
	    		uploadVideo(uploadVideoFile);
	    	} else {
	    		mPluginManager.callBack("视频上传取消", mStrFail);
	    	}
	    }
	}
	
	/**
	 * Decodes the photo, from filePath for the camera or from the returned URI for the gallery,
	 * and then uploads it. A decode error, a null bitmap from an undecodable file, or an upload
	 * error each end in the fail callback.
	 */
	private void takePickCallBack(Intent data) {

			if (this.srcType == CAMERA) {
				try {
					cameraBitmap = safeDecodeStream(filePath, targetWidth, targetHeight);

				} catch (Exception e1) {
					Log.saveErrorLogToServer(e1);
					e1.printStackTrace();
					mPluginManager.callBack("图片处理失败", mStrFail);
					return;
				}
			} else {
				Uri uri = data.getData();
				try {
					cameraBitmap = safeDecodeStream(uri, targetWidth, targetHeight);
				} catch (Exception e) {
					Log.saveErrorLogToServer(e);
					mPluginManager.callBack("图片处理失败", mStrFail);
					return;
				}
			}

			if (cameraBitmap == null) {
				mPluginManager.callBack("图片处理失败", mStrFail);
				return;
			}

			try{
				uploadImage();
			}catch (Exception e) {
				e.printStackTrace();
				mPluginManager.callBack("图片上传失败或超时", this.mStrFail);
			}

	}
	
	/**
	 * Decodes a file in two passes. The first pass, with inJustDecodeBounds, only reads the size.
	 * The loop then doubles sampleSize while the halved size still meets every positive target.
	 * Example: a 4000x3000 photo with target 1080x1800 halves once to 2000x1500; 1500 is below
	 * 1800, so sampleSize is 2. When neither target is positive, sampleSize stays 1.
	 */
	private Bitmap safeDecodeStream(String path, int desiredWidth, int desiredHeight) throws FileNotFoundException 
    {
        Bitmap bitmap = null;
        int sampleSize = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = new byte[16*1024];//设置16KB的临时存储空间
        
        //文件读取，从SD/EMMC卡的文件属性索引读取文件的基本信息，并加载到系统缓存中。
        if(desiredWidth > 0 || desiredHeight > 0)
        {
        	options.inJustDecodeBounds = true;//获取该图片的基本信息，将基本信息返回给调用函数
            BitmapFactory.decodeFile(path, options);

            int ow = options.outWidth;
            int oh = options.outHeight;
            
            // 宽高都不小于目标尺寸时继续减半采样
            while (true) 
            {
           	 if((desiredWidth > 0 && ow < desiredWidth) || (desiredHeight > 0 && oh < desiredHeight))
                {
           		 break;
                }
                ow/=2;
                oh/=2;
                sampleSize*=2;
            }
        }
        
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPurgeable = true;
        // RGB_565 stores two bytes per pixel instead of four, which halves the memory used by the
        // decoded photo.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inInputShareable = true;
        bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }
	
	/**
	 * Scales to exactly targetWidth by targetHeight. The two factors are computed independently,
	 * so the aspect ratio can change. For the 2000x1500 bitmap above and a 1080x1800 target, the
	 * factors are 0.54 and 1.2.
	 */
	private Bitmap compress(Bitmap sourceBitmap, int targetWidth,int targetHeight)
			throws Exception {
		int sourceWidth = sourceBitmap.getWidth();
		int sourceHeight = sourceBitmap.getHeight();
		float scaleWidth = (float) targetWidth / sourceWidth;
		float scaleHeight = (float) targetHeight / sourceHeight;
		return compress(sourceBitmap, scaleWidth, scaleHeight);
		
	}
	
	/**
	 * Passing true to createBitmap filters pixels while scaling, which smooths the result.
	 */
	private Bitmap compress(Bitmap sourceBitmap, float scaleWidth,
			float scaleHeight) {
		// 生成一个Matrix对象
		Matrix matrix = new Matrix();
		// 缩放原图
		matrix.postScale(scaleWidth, scaleHeight);
		// 根据缩放的Matrix对象创建一个bitmap位图。
		return Bitmap.createBitmap(sourceBitmap, 0, 0,
				sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
	}
	
    /**
     * Uses the same two-pass sampling as the file version but reads through the content resolver.
     * The stream is opened twice because the bounds pass consumes the first one. openInputStream
     * throws FileNotFoundException for an unreadable URI, which takePickCallBack catches.
     */
    private Bitmap safeDecodeStream(Uri uri, int desiredWidth, int desiredHeight) throws FileNotFoundException 
    {
        Bitmap bitmap = null;
        int sampleSize = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = new byte[16*1024];//设置16KB的临时存储空间
        
        //获取当前上下文的内容解析器
        ContentResolver resolver = mPluginManager.getContext().getContentResolver();

        //文件读取，从SD/EMMC卡的文件属性索引读取文件的基本信息，并加载到系统缓存中。
        if(desiredWidth > 0 || desiredHeight > 0)
        {
        	options.inJustDecodeBounds = true;//获取该图片的基本信息，将基本信息返回给调用函数
            InputStream input = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(input, null, options);

            int ow = options.outWidth;
            int oh = options.outHeight;
            
            // 宽高都不小于目标尺寸时继续减半采样
            while (true) 
            {
           	 if((desiredWidth > 0 && ow < desiredWidth) || (desiredHeight > 0 && oh < desiredHeight))
                {
           		 break;
                }
                ow/=2;
                oh/=2;
                sampleSize*=2;
            }
        }
        
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPurgeable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inInputShareable = true;
        InputStream input = resolver.openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(input, null, options);
        return bitmap;
    }
	
	/**
	 * Scales cameraBitmap to the target, encodes it as JPEG at IMAGE_QUALITY into memory, and
	 * writes it to a file named by the current milliseconds in the temp directory. The path is
	 * recorded in exifPath before getUname is asked to post it. Any exception is logged, sent to
	 * the server log and rethrown so takePickCallBack can report it.
	 */
	private void uploadImage() throws Exception {
		if (cameraBitmap != null){
			ByteArrayOutputStream baos = null;
			 FileOutputStream fos = null;
			try {
				baos = new ByteArrayOutputStream();
				
				String fileSDPath = getTempDirectoryPath();

				File fileSD = new File(fileSDPath, System.currentTimeMillis()+".jpg");
				 exifPath = fileSD.getPath();
				 cameraBitmap = compress(cameraBitmap, targetWidth, targetHeight);
				 cameraBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, baos);
				 fos = new FileOutputStream(fileSD);
				 baos.writeTo(fos);
				 baos.flush();
				getUname();
			} catch (Exception e) {
				Log.e("CameraPanelActivity.onClick", "IO异常", e);
				
				Log.saveErrorLogToServer(e);
				throw e;
			} finally{
				try {
					if(null != baos){
						baos.close();
					}
					if(null != fos){
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	}
	
	/**
	 * Uses the app's cache folder under external storage when that storage is mounted, otherwise
	 * the internal cache dir; the folder is created if it is missing.
	 */
	private String getTempDirectoryPath() 
	{
        File cache = null;

        if (Environment.getExternalStorageState().equals(  
        		android.os.Environment.MEDIA_MOUNTED)) 
        {  // SD Card Mounted
            cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/data/" +  mPluginManager.getContext().getPackageName() + "/cache/");
        }
        else 
        { // Use internal storage
            cache = mPluginManager.getContext().getCacheDir();
        }

        // 目录不存在则新建
        if (!cache.exists()) 
        {
            cache.mkdirs();
        }
        
        return cache.getAbsolutePath();
    }
	
	/**
	 * The authorization name is cached once per day: when Uname is set and unameTime equals
	 * today's date, the upload starts at once. Otherwise the name is fetched with the staff
	 * number, user name and area code, and MyHandler resumes the upload. If any of those details
	 * is empty, the activity logs out.
	 */
	public void getUname(){
		if(!StringUtils.isEmpty(CommonApplication.getInstance().Uname) && 
				!StringUtils.isEmpty(CommonApplication.getInstance().unameTime)
				&& CommonApplication.getInstance().unameTime.equals(DateUtil.getCurDate())){
			upload(exifPath);
		}else if(!StringUtils.isEmpty(CommonApplication.getInstance().staffNumber)&&
				!StringUtils.isEmpty(CommonApplication.getInstance().userName)&&
				!StringUtils.isEmpty(CommonApplication.getInstance().detailAreaCode)){
			Handler handler = new MyHandler();
			ApiClient.getUname(handler,GET_UNAME, CommonApplication.getInstance().staffNumber,
					CommonApplication.getInstance().userName, CommonApplication.getInstance().detailAreaCode,
					CommonApplication.getInstance().getString(R.string.UNIDESK_ACTION_GET_UNAME));

		}else{
			((ECWebViewActivity)mContext).logout();

		}
	}
	
	/**
	 * Receives the ApiClient reply on the thread that created the handler. An arg1 of -1 marks
	 * failure, with a message in obj; otherwise obj is a UnameResult. Failures only show a toast,
	 * and neither page callback is called.
	 */
	public class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_UNAME:
				if(msg.arg1 != -1){
					UnameResult unameResult = (UnameResult) msg.obj;
					if(unameResult != null && !StringUtils.isEmpty(unameResult.Uname)){
						// Stamping today's date lets later uploads on the same day skip the name
						// request.
						CommonApplication.getInstance().unameTime = DateUtil.getCurDate();
						CommonApplication.getInstance().Uname = unameResult.Uname;
						upload(exifPath);
					}else {
						CommonUtil.showMessage(CommonApplication.getInstance(), "获取鉴权信息失败");
					}
				}else{
					CommonUtil.showMessage(CommonApplication.getInstance(), msg.obj.toString());
				}
				break;

			default:
				CommonUtil.showMessage(CommonApplication.getInstance(), "获取鉴权信息失败");
				break;
			}
		}
		
	}
	
	/**
	 * Posts systemId and the JPEG as a multipart form to url, with Uname added by makeUrl. A
	 * missing file is logged, and the request is still sent without it. The progress dialog stays
	 * up until the reply; cancelling it cancels all requests for this context and reports a
	 * cancel.
	 */
	private void upload(String exifPath) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("SystemId", systemId);//系统标识
		File file = new File(exifPath);
		try {
			requestParams.put("upload", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.saveErrorLogToServer(e);
		}
		ProgressDialog pdDialog = ProgressDialog.show(mPluginManager.getContext(), "", "正在上传中，请稍后", true,true);
		pdDialog.setCanceledOnTouchOutside(false);
		pdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PortalClient.client.cancelRequests(mPluginManager.getContext(), true);
				mPluginManager.callBack("图片上传取消", mStrFail);
			}
		});
		PortalClient.post(StringUtils.makeUrl(url, CommonApplication.getInstance().Uname), requestParams,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if(pdDialog != null && pdDialog.isShowing()){
							pdDialog.dismiss();
						}
						// The raw response bytes become a string in the platform default charset
						// and are passed unchanged to the success callback.
						mPluginManager.callBack(new String(responseBody), mStrSuccess);
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if(pdDialog != null && pdDialog.isShowing()){
							pdDialog.dismiss();
						}
						mPluginManager.callBack("图片上传失败或超时",mStrFail);
					}
				});
	}

	@Override
	public void onMediaScannerConnected() {
		try {
			this.conn.scanFile(this.scanMe.toString(), "image/*");
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "Can't scan file in MediaScanner after taking picture");
		}
		
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		this.conn.disconnect();
	}
	
	/**
	 * Passes request code 805 to AddPermission. Once permission is granted, TakeVideoActivity
	 * opens with maxTime only when the value parses to a positive integer; "0", blank or
	 * non-numeric values leave it unset. On denial nothing happens and no callback fires.
	 */
	public void takeVideo(final String maxTime) {
		AddPermission addPermission = new AddPermission((Activity) mContext);
		addPermission.addPermission(new AddPermission.PermissionsListener() {
			@Override
			public void onPermissionListener(boolean isSuccess, int requestCode) {
				if(isSuccess){
					Intent intent = new Intent(mContext,
							TakeVideoActivity.class);
					if (!StringUtils.isEmpty(maxTime)) {
						try {
							int time = Integer.parseInt(maxTime);
							if (time > 0) {
								intent.putExtra("maxTime", time);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					mECInterface.startActivityForResult(
							(ECPlugin) ECUpLoadPicPlugin.this, intent, ACTION_VIDEO);
				}
			}
		}, 805);
	}
	
	/**
	 * Passes request code 800 to AddPermission and opens the system picker whatever isSuccess
	 * reports. Type 1 restricts the picker to video/mp4, while 0 and any other value allow every
	 * type. CATEGORY_OPENABLE limits results to URIs that can be opened as streams.
	 */
	public void getFile() {
		AddPermission addPermission = new AddPermission((Activity) mContext);
		addPermission.addPermission(new AddPermission.PermissionsListener() {
			@Override
			public void onPermissionListener(boolean isSuccess, int requestCode) {
				if(uploadFileType == 0){//所有文件
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");//无类型限制
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					mECInterface.startActivityForResult(
							(ECPlugin) ECUpLoadPicPlugin.this, intent, ACTION_FILE);
				} else if(uploadFileType == 1){//视频
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("video/mp4");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					mECInterface.startActivityForResult(
							(ECPlugin) ECUpLoadPicPlugin.this, intent, ACTION_FILE);
				} else {//所有文件
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");//无类型限制
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					mECInterface.startActivityForResult(
							(ECPlugin) ECUpLoadPicPlugin.this, intent, ACTION_FILE);
				}

			}
		}, 800);

	}
	
	/**
	 * Resolves the picked URI to a path, checks it and posts the file to uploadFileUrl with Uname
	 * added. When uploadFileType is 1, the path must contain ".mp", so "clip.mp4" passes and
	 * "clip.avi" is rejected. A path that cannot be resolved reports failure.
	 */
	public void uploadFile(Intent data) {
		RequestParams requestParams = new RequestParams();
		Uri uri = data.getData();
		String string = getRealFilePath((Context) mECInterface, uri);
		if(string == null){
			mPluginManager.callBack("文件上传失败或超时", mStrFail);
			return;
		}
		if(uploadFileType == 1 && !string.contains(".mp")){
			mPluginManager.callBack("请上传MP4格式视频", mStrFail);
			return;
		}
		File file = new File(string);
		try {
			requestParams.put("upload", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.saveErrorLogToServer(e);
		}
		ProgressDialog pdDialog = ProgressDialog.show(mPluginManager.getContext(), "", "正在上传中，请稍后", true,true);
		pdDialog.setCanceledOnTouchOutside(false);
		pdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PortalClient.client.cancelRequests(mPluginManager.getContext(), true);
				mPluginManager.callBack("文件上传取消", mStrFail);
			}
		});
		PortalClient.post(StringUtils.makeUrl(uploadFileUrl, CommonApplication.getInstance().Uname),
				requestParams, new TextHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						if(pdDialog != null && pdDialog.isShowing()){
							pdDialog.dismiss();
						}
						mPluginManager.callBack("文件上传失败或超时",mStrFail);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						if(pdDialog != null && pdDialog.isShowing()){
							pdDialog.dismiss();
						}
						mPluginManager.callBack(responseString,mStrSuccess);
					}
				});
	}

	/**
	 * 根据Uri获取文件的实际路径
	 */
	public static String getRealFilePath( final Context context, final Uri uri ) {
		if ( null == uri ) return null;
		final String scheme = uri.getScheme();
		String data = null;
		if ( scheme == null )
			data = uri.getPath();
		else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
			data = uri.getPath();
		} else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
			// A provider without a DATA column, or an empty cursor, leaves data null, which
			// uploadFile reports as a failure.
			Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
			if ( null != cursor ) {
				if ( cursor.moveToFirst() ) {
					int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
					if ( index > -1 ) {
						data = cursor.getString( index );
					}
				}
				cursor.close();
			}
		}
		return data;
	}
	
	
	/**
	 * Posts the recorded file to uploadVideoUrl with the same dialog and cancel handling as
	 * uploadFile. The dialog and the cancel use mECInterface cast to Context, so it must be one.
	 */
	public void uploadVideo(File uploadVideoFile) {
		RequestParams requestParams = new RequestParams();
		try {
			requestParams.put("upload", uploadVideoFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		ProgressDialog pdDialog = ProgressDialog.show((Context) mECInterface, "", "正在上传中，请稍后", true,true);
		pdDialog.setCanceledOnTouchOutside(false);
		pdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PortalClient.client.cancelRequests((Context) mECInterface, true);
				mPluginManager.callBack("视频上传取消", mStrFail);
			}
		});
		PortalClient.post(StringUtils.makeUrl(uploadVideoUrl, CommonApplication.getInstance().Uname),
				requestParams, new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  String responseString) {
						if(pdDialog != null && pdDialog.isShowing()){
							pdDialog.dismiss();
						}
						mPluginManager.callBack(responseString,mStrSuccess);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						if(pdDialog != null && pdDialog.isShowing()){
							pdDialog.dismiss();
						}
						mPluginManager.callBack("视频上传失败或超时",mStrFail);
					}
				});
	}


}
