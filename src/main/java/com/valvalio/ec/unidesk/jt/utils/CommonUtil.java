/*
 * Groups static helpers used across screens: toasts, one shared progress dialog, several
 * fixed-style dialogs, activity navigation, a network check, tile size and category tests, tile
 * move and delete animations, and launching an external app. The progress dialog is the only
 * shared state. showProgress always closes the current one before creating another, and
 * closeCommonProgressDialog clears the static reference, so shows and closes from different
 * screens act on the same dialog.
 */
package com.valvalio.ec.unidesk.jt.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.AcctConfigEntranceActivity2;

import java.util.List;

/**
 * 公共工具类: 提示信息、进度框、弹出框、页面跳转、磁贴尺寸判断、第三方应用
 */
public class CommonUtil {

	public static final String TAG = "CommonUtil";

	/** 磁贴移动动画时长(毫秒) */
	public static final int MOVE_ANIMATION_DURATION = 500;

	/** 磁贴删除动画时长(毫秒) */
	public static final int DELETE_ANIMATION_DURATION = 300;

	/**
	 * 全局唯一的进度框: 新的进度框打开前先关掉旧的, 所以任何一处的 closeCommonProgressDialog 都会关掉当前显示的那个
	 */
	private static Dialog commonProgressDialog;

	/*************************************************
	 * 提示信息
	 *************************************************/

	/**
	 * 显示一条短提示, 返回的 Toast 可交给 closeMessage 提前关闭
	 */
	public static Toast showMessage(Context ctx, String msg) {
		Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		toast.show();
		return toast;
	}

	public static void closeMessage(Toast toast) {
		if (toast != null) {
			toast.cancel();
		}
	}

	/*************************************************
	 * 进度框
	 *************************************************/

	/**
	 * 显示进度框
	 * 
	 * @param ctx
	 *            所在的界面
	 * @param handler
	 *            接收本次请求结果的 Handler; 进度框由它收到结果后关闭 (CommonHandler 及各界面的 Handler 都会调用 closeCommonProgressDialog)
	 * @param msg
	 *            提示文字, 为空时只显示转动的图标
	 * @param cancelable
	 *            返回键能否关闭进度框
	 */
	public static void showCommonProgressDialog(Context ctx, Handler handler, String msg, boolean cancelable) {
		// An empty or null message picks the layout without text; otherwise the layout with tv_msg
		// is used.
		if (StringUtils.isEmpty(msg)) {
			showProgress(ctx, R.layout.loading_process_dialog, null, cancelable);
		} else {
			showProgress(ctx, R.layout.loading_process_dialog_withmsg, msg, cancelable);
		}
	}

	/**
	 * 显示带文字的进度框(读卡、蓝牙连接等耗时操作), 由 closeCommonProgressDialog 关闭
	 */
	public static void showComonProgressDialog_withMsg(Context ctx, String msg) {
		showProgress(ctx, R.layout.loading_process_dialog_withmsg, msg, true);
	}

	private static void showProgress(Context ctx, int layoutId, String msg, boolean cancelable) {
		// Closing first keeps at most one progress dialog alive, so the static field never loses
		// track of a visible dialog.
		closeCommonProgressDialog();
		// A finishing activity cannot show a window, so nothing is shown, although the old dialog
		// has already been closed.
		if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
			return;
		}
		View view = LayoutInflater.from(ctx).inflate(layoutId, null);
		// msg is null only for the icon-only layout, which is why tv_msg is looked up only when
		// there is text.
		if (msg != null) {
			TextView msgText = (TextView) view.findViewById(R.id.tv_msg);
			msgText.setText(msg);
		}
		Dialog dialog = new Dialog(ctx, R.style.dialog_tran);
		dialog.setContentView(view);
		dialog.setCancelable(cancelable);
		// Outside touches never close it; cancelable controls only the back key.
		dialog.setCanceledOnTouchOutside(false);
		try {
			dialog.show();
			// The reference is stored only after show succeeds, so a failed show leaves the field
			// null and close has nothing to dismiss.
			commonProgressDialog = dialog;
		} catch (Exception e) {
			// 界面已不可用(如非界面的 Context), 不显示进度框
			Log.e(TAG, "showCommonProgressDialog failed", e);
		}
	}

	public static void closeCommonProgressDialog() {
		if (commonProgressDialog != null) {
			try {
				if (commonProgressDialog.isShowing()) {
					commonProgressDialog.dismiss();
				}
			} catch (Exception e) {
				// 所在界面已销毁
				Log.e(TAG, "closeCommonProgressDialog failed", e);
			}
			// The field is cleared even when dismiss throws, so a dialog from a destroyed screen
			// is not retried on the next call.
			commonProgressDialog = null;
		}
	}

	public static boolean isShowingCommonProgressDialog() {
		return commonProgressDialog != null && commonProgressDialog.isShowing();
	}

	/*************************************************
	 * 弹出框
	 *************************************************/

	/**
	 * 从底部弹出的选择框(地区选择)
	 */
	public static Dialog showSheetDialog(Activity act, View view) {
		Dialog dialog = new Dialog(act, R.style.MMTheme_DataSheet);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		// Gravity BOTTOM with full width and zero offsets pins the sheet to the bottom edge, and
		// DataSheetAnimation animates it in and out.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		lp.y = 0;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.BOTTOM;
		window.setAttributes(lp);
		window.setWindowAnimations(R.style.DataSheetAnimation);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}

	/**
	 * 以指定宽高显示自定义内容的弹出框
	 */
	public static Dialog showDialog(Context ctx, View view, int width, int height) {
		Dialog dialog = new Dialog(ctx, R.style.dialog);
		// The size is applied as layout params of the content view, so width and height may be
		// pixels or MATCH_PARENT and WRAP_CONTENT.
		dialog.setContentView(view, new ViewGroup.LayoutParams(width, height));
		dialog.show();
		return dialog;
	}

	/**
	 * 只有一个"确定"按钮的提示框
	 */
	public static Dialog showDialog(Context ctx, String msg) {
		View tipsView = LayoutInflater.from(ctx).inflate(R.layout.common_tips_dialog, null);
		((TextView) tipsView.findViewById(R.id.tip)).setText(msg);
		// The width is the screen width minus a margin on each side: on a 1080 px screen with a 40
		// px dialog_margin, the dialog is 1000 px wide.
		final Dialog dialog = showDialog(ctx, tipsView, getScreenWidth(ctx) - 2
				* ctx.getResources().getDimensionPixelSize(R.dimen.dialog_margin),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		Button confirm = (Button) tipsView.findViewById(R.id.confirmBtn);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * 提示未配置子系统账号, 确认后进入账号配置页面
	 * 
	 * @param tipStr
	 *            提示内容
	 * @param screenWidth
	 *            屏幕宽度, 弹出框两侧各留 dialog_margin
	 */
	public static Dialog showBindingConfirmDialog(final Activity act, String tipStr, int screenWidth) {
		View confirmView = LayoutInflater.from(act).inflate(R.layout.comm_confirm_dialog_st2, null);
		((TextView) confirmView.findViewById(R.id.title_text)).setText(act.getString(R.string.binding_title));
		((TextView) confirmView.findViewById(R.id.tip)).setText(tipStr);
		// The height is fixed at 180 dp converted to pixels; the width follows the same margin
		// rule as the one-button dialog but uses the caller's screenWidth.
		final Dialog dialog = showDialog(act, confirmView, screenWidth - 2
				* act.getResources().getDimensionPixelSize(R.dimen.dialog_margin), DensityUtil.dip2px(act, 180f));
		Button confirm = (Button) confirmView.findViewById(R.id.confirmBtn);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before navigating so it does not outlive the jump; the
				// current activity stays open.
				dialog.dismiss();
				jumpToPage(act, AcctConfigEntranceActivity2.class, null, false, 0, false);
			}
		});
		Button cancel = (Button) confirmView.findViewById(R.id.cancelBtn);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * 首次出现推荐分类时的提示层, 点击任意处关闭
	 */
	public static void showPushLogTip(Activity act) {
		View tipView = LayoutInflater.from(act).inflate(R.layout.push_log_tip_st2, null);
		final Dialog dialog = new Dialog(act, R.style.dialog_tran);
		dialog.setContentView(tipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.setCanceledOnTouchOutside(true);
		tipView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private static int getScreenWidth(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/*************************************************
	 * 页面跳转
	 *************************************************/

	/**
	 * @param bundle
	 *            传给目标页面的参数, 可为 null
	 * @param forResult
	 *            是否以 startActivityForResult 打开
	 * @param requestCode
	 *            forResult 时的请求码
	 * @param finishSelf
	 *            打开后是否关闭当前页面
	 */
	public static void jumpToPage(Activity act, Class<?> cls, Bundle bundle, boolean forResult, int requestCode,
			boolean finishSelf) {
		Intent intent = new Intent(act, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		if (forResult) {
			// requestCode is used only on this path.
			act.startActivityForResult(intent, requestCode);
		} else {
			act.startActivity(intent);
		}
		if (finishSelf) {
			// finish runs after the start call, so the new page has already been requested when
			// this one closes.
			act.finish();
		}
	}

	/*************************************************
	 * 网络
	 *************************************************/

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No service and no active network both count as offline; a network that exists but is not
		// connected also returns false.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/*************************************************
	 * 磁贴
	 *************************************************/

	/** showSize "11": 1x1 磁贴 */
	public static boolean is1x1Posts(BaseWordPosts posts) {
		return posts != null && "11".equals(posts.showSize);
	}

	/** showSize "22": 2x2 磁贴 */
	public static boolean is2x2Posts(BaseWordPosts posts) {
		return posts != null && "22".equals(posts.showSize);
	}

	/** showSize "4X"(如 "41"、"42"): 占满一行的磁贴 */
	public static boolean is4xXPosts(BaseWordPosts posts) {
		// Any showSize starting with 4 matches, so "41" and "42" both count, and a null showSize
		// never does.
		return posts != null && posts.showSize != null && posts.showSize.startsWith("4");
	}

	/** 默认分类 4、5、6 不能作为磁贴移动的目标分类 */
	public static boolean isCategoryDefaultId456(BaseWordPosts cate) {
		// cate must not be null, unlike the size checks above.
		return cate.categoryDefaultId == 4L || cate.categoryDefaultId == 5L || cate.categoryDefaultId == 6L;
	}

	/**
	 * 磁贴从相对位置 (fromX, fromY) 平移回 (toX, toY)
	 */
	public static void moveAnimation(View view, int fromX, int toX, int fromY, int toY) {
		if (view == null) {
			return;
		}
		// The offsets are relative to the view's current layout position, and fill-after is not
		// set, so the view is drawn at its real position once the animation ends.
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(MOVE_ANIMATION_DURATION);
		view.startAnimation(animation);
	}

	/**
	 * 磁贴缩小淡出, 动画结束后向 handler 发送 what, obj 为该 view
	 */
	public static void deleteAnimation(Activity act, final Handler handler, final View view, final int what) {
		AnimationSet set = new AnimationSet(true);
		// Both scales pivot on the view's centre, so the tile shrinks toward its middle while
		// fading out.
		set.addAnimation(new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		set.addAnimation(new AlphaAnimation(1f, 0f));
		set.setDuration(DELETE_ANIMATION_DURATION);
		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the view first keeps it from reappearing at full size when the animation
				// ends; the message then carries the view itself as obj, and handler must not be
				// null.
				view.setVisibility(View.GONE);
				handler.obtainMessage(what, view).sendToTarget();
			}
		});
		view.startAnimation(set);
	}

	/*************************************************
	 * 第三方应用
	 *************************************************/

	/**
	 * 是否安装了能打开该地址(scheme)的应用
	 */
	public static boolean hasThridApp(String uri, Context ctx) {
		if (StringUtils.isEmpty(uri)) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Flags 0 query every matching activity, not only default ones; an empty list means no
		// installed app handles the URI.
		List<ResolveInfo> activities = ctx.getPackageManager().queryIntentActivities(intent, 0);
		return activities != null && activities.size() > 0;
	}

	/**
	 * 带着子系统账号和鉴权信息打开第三方应用, 未安装时打开下载地址
	 * 
	 * @param clientUri
	 *            应用地址前缀, 参数经 URL 编码后拼在其后
	 */
	public static void openThridApp(String clientUri, String acctName, String acctPwd, String areaCode,
			String staffId, String appDownloadAddress, String uname, Activity act) {
		// The whole query string is passed through EncodeUtil.enURLcode as one piece before being
		// appended to clientUri.
		String param = "user=" + acctName + "&pass=" + acctPwd + "&AreaId=" + areaCode + "&Pracct=" + staffId
				+ "&Uname=" + uname;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clientUri + EncodeUtil.enURLcode(param)));
		// NEW_TASK starts the other app in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PackageManager packageManager = act.getPackageManager();
		// The download address is used only when no activity resolves the app link, and with no
		// address only a toast is shown.
		if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
			act.startActivity(intent);
		} else if (!StringUtils.isEmpty(appDownloadAddress)) {
			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appDownloadAddress)));
		} else {
			showMessage(act, "请安装app！");
		}
	}
}
