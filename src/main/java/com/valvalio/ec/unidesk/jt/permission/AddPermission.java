/*
 * Requests Android runtime permissions chosen by a request code. Below Android 6.0, or when every
 * permission is already granted, the listener is called at once. Otherwise a headless
 * PermissionFragment is added to the activity, asks only for the missing permissions on its first
 * onResume, then removes itself and reports one combined result. The listener is therefore called
 * either synchronously from addPermission or later from the fragment, and never through the host
 * activity's own permission callback.
 */
package com.valvalio.ec.unidesk.jt.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.valvalio.ec.unidesk.jt.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请。按请求码决定申请的权限，已全部授予（或系统低于6.0）时立即回调；
 * 否则经一个不可见的Fragment申请，结果由该Fragment收到后回调，不经过宿主Activity。
 */
public class AddPermission {

	private static final String TAG = "AddPermission";

	private static final String FRAGMENT_TAG = "AddPermissionFragment";

	/** 选择文件上传：读存储 */
	public static final int REQUEST_FILE = 800;
	/** 录像上传：相机、录音、写存储 */
	public static final int REQUEST_VIDEO = 805;

	private Activity mActivity;

	public AddPermission(Activity activity) {
		this.mActivity = activity;
	}

	public interface PermissionsListener {
		void onPermissionListener(boolean isSuccess, int requestCode);
	}

	/**
	 * 申请请求码对应的权限
	 */
	public void addPermission(PermissionsListener listener, int requestCode) {
		String[] permissions = getPermissions(requestCode);
		// Below API 23, permissions are granted at install and Activity has no
		// checkSelfPermission. The listener is told success without any check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			listener.onPermissionListener(true, requestCode);
			return;
		}
		List<String> denied = new ArrayList<String>();
		for (String permission : permissions) {
			if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		// Only permissions not yet granted go to the fragment. For REQUEST_VIDEO with the camera
		// already allowed, only audio and write storage are requested.
		if (denied.isEmpty()) {
			listener.onPermissionListener(true, requestCode);
			return;
		}
		PermissionFragment fragment = new PermissionFragment();
		fragment.setRequest(denied.toArray(new String[denied.size()]), requestCode, listener);
		FragmentManager fm = mActivity.getFragmentManager();
		// The tag includes the request code, for example "AddPermissionFragment805".
		// executePendingTransactions attaches the fragment now instead of on a later pass of the
		// main loop.
		fm.beginTransaction().add(fragment, FRAGMENT_TAG + requestCode).commitAllowingStateLoss();
		fm.executePendingTransactions();
	}

	private String[] getPermissions(int requestCode) {
		switch (requestCode) {
		case REQUEST_VIDEO:
			return new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
					Manifest.permission.WRITE_EXTERNAL_STORAGE };
		case REQUEST_FILE:
			return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
		default:
			// Any code other than REQUEST_FILE or REQUEST_VIDEO asks for the camera and write
			// storage.
			return new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		}
	}

	/**
	 * 申请权限并接收结果的Fragment，收到结果后移除自己
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static class PermissionFragment extends Fragment {

		/**
		 * These fields are filled only by setRequest. A fragment the system recreates with its
		 * default constructor keeps them null.
		 */
		private String[] permissions;
		private int requestCode;
		private PermissionsListener listener;
		/**
		 * onResume runs again when the permission dialog closes, and this flag stops a second
		 * request.
		 */
		private boolean requested = false;

		void setRequest(String[] permissions, int requestCode, PermissionsListener listener) {
			this.permissions = permissions;
			this.requestCode = requestCode;
			this.listener = listener;
		}

		@Override
		public void onResume() {
			super.onResume();
			if (permissions == null) {
				// 界面重建后没有申请信息，移除自己
				removeSelf();
			} else if (!requested) {
				requested = true;
				requestPermissions(permissions, requestCode);
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// granted starts false for an empty result array, which Android delivers when a
			// request is interrupted. So [GRANTED, DENIED] gives false, [] gives false and
			// [GRANTED] gives true.
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			}
			if (!granted) {
				Log.d(TAG, "权限被拒绝，requestCode=" + requestCode);
				Toast.makeText(getActivity(), "请开启相关权限", Toast.LENGTH_SHORT).show();
			}
			// The listener is copied before removeSelf clears it. The code reported is the
			// requestCode parameter, which shadows the field.
			PermissionsListener l = listener;
			removeSelf();
			if (l != null) {
				l.onPermissionListener(granted, requestCode);
			}
		}

		private void removeSelf() {
			listener = null;
			// getFragmentManager returns null once the fragment is detached, and removal is then
			// skipped.
			if (getFragmentManager() != null) {
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			}
		}
	}
}
