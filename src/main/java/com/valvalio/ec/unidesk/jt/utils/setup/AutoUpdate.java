/*
 * Runs the in-app upgrade on the UI thread with a background download. update stores the upgrade
 * info and opens either the notice dialog or the progress dialog directly. The progress dialog
 * starts downloadTask on a new thread, which streams the APK to a local file and posts progress
 * through mHandler. It then posts completion, which either hands the file to installApk or deletes
 * it. On Android 7.0 and later the install is a PackageInstaller session, whose status comes back
 * as a broadcast to a receiver registered just before commit.
 */
package com.valvalio.ec.unidesk.jt.utils.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.models.http.UpgradeInfo;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.Log;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本升级：提示新版本（强制更新只能更新），下载安装包并显示进度，下载完成后交给系统安装。
 * Android 7.0 起安装包经 PackageInstaller 提交，由系统安装界面确认；更早的系统用 ACTION_VIEW 安装。
 */
public class AutoUpdate {

    private static final String TAG = "AutoUpdate";

    /**
     * The status PendingIntent carries this action and is limited to this app's package, and
     * registerInstallReceiver filters on it alone.
     */
    private static final String ACTION_INSTALL_STATUS = "com.valvalio.ec.unidesk.jt.UPDATE_INSTALL_STATUS";

    private Activity mActivity;

    /**
     * 界面线程的Handler，下载线程经它刷新进度
     */
    private Handler mHandler;

    /**
     * Set by update before any dialog opens; the download thread reads it through getApkUrl and
     * getApkFile.
     */
    private UpgradeInfo mUpgradeInfo;

    private boolean isForce = false;

    private Dialog noticeDialog;

    private Dialog progressDialog;

    private ProgressBar progressBar;

    private TextView progressText;

    /**
     * 取消下载
     */
    private volatile boolean interceptFlag = false;

    /**
     * Non-null only while a receiver is registered. registerInstallReceiver returns early when it
     * is set, so repeated installs share one receiver, and it is cleared when a final status
     * arrives.
     */
    private BroadcastReceiver installReceiver;

    /**
     * The handler must belong to the UI thread, because the download thread posts runnables
     * through it that touch dialog views.
     */
    public AutoUpdate(Activity activity, Handler handler) {
        this.mActivity = activity;
        this.mHandler = handler;
    }

    /**
     * 升级
     *
     * @param isShowNotice 是否先提示新版本，false 时直接下载
     * @param isForce      是否强制更新（不能取消）
     * @param upgradeInfo  新版本信息
     */
    public void update(boolean isShowNotice, boolean isForce, UpgradeInfo upgradeInfo) {
        // Both fields are stored before the null check; with null info no dialog is shown.
        this.isForce = isForce;
        this.mUpgradeInfo = upgradeInfo;
        if (upgradeInfo == null) {
            return;
        }
        if (isShowNotice) {
            showNoticeDialog();
        } else {
            showDownloadDialog();
        }
    }

    /**
     * Uses the URL from the upgrade info, and falls back to the configured desktopApkUrl when it
     * is null or empty.
     */
    private String getApkUrl() {
        if (!StringUtils.isEmpty(mUpgradeInfo.upgradeUrl)) {
            return mUpgradeInfo.upgradeUrl;
        }
        return Constants.getInstance().desktopApkUrl;
    }

    private void showNoticeDialog() {
        noticeDialog = new Dialog(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        // A forced update gets its own layout and cannot be dismissed with Back. The cancel button
        // is looked up only when the update is not forced.
        noticeDialog.setContentView(isForce ? R.layout.force_update : R.layout.unforce_update);
        noticeDialog.setCancelable(!isForce);
        noticeDialog.setCanceledOnTouchOutside(false);
        TextView msgText = (TextView) noticeDialog.findViewById(R.id.update_msg);
        StringBuilder msg = new StringBuilder();
        msg.append("发现新版本 v").append(mUpgradeInfo.softVersion == null ? "" : mUpgradeInfo.softVersion);
        if (!StringUtils.isEmpty(mUpgradeInfo.contentDesc)) {
            msg.append("\n\n").append(mUpgradeInfo.contentDesc);
        }
        msgText.setText(msg.toString());
        Button updateBtn = (Button) noticeDialog.findViewById(R.id.update_btn);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
                showDownloadDialog();
            }
        });
        if (!isForce) {
            Button cancelBtn = (Button) noticeDialog.findViewById(R.id.cancle_update_btn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noticeDialog.dismiss();
                }
            });
        }
        noticeDialog.show();
    }

    private void showDownloadDialog() {
        progressDialog = new Dialog(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        progressDialog.setContentView(R.layout.updateprogressbar);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressBar = (ProgressBar) progressDialog.findViewById(R.id.downlaod_progress_horizontal);
        progressBar.setMax(100);
        progressText = (TextView) progressDialog.findViewById(R.id.tvSchedule);
        progressText.setText("0%");
        Button cancelBtn = (Button) progressDialog.findViewById(R.id.cancle_update_btn);
        // A forced download cannot be stopped: without the button, nothing sets interceptFlag.
        if (isForce) {
            cancelBtn.setVisibility(View.GONE);
        } else {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    interceptFlag = true;
                    progressDialog.dismiss();
                }
            });
        }
        progressDialog.show();
        // Reset before the thread starts, so a cancel left over from an earlier download does not
        // end this one at once.
        interceptFlag = false;
        new Thread(downloadTask).start();
    }

    private File getApkFile() {
        // Uses the app's external Downloads directory, or cacheDir/apk when external storage is
        // unavailable. The file name depends only on softVersion, so downloading the same version
        // again overwrites the earlier file.
        File dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(mActivity.getCacheDir(), "apk");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String name = StringUtils.isEmpty(mUpgradeInfo.softVersion) ? "UniDesk.apk"
                : "UniDesk_" + mUpgradeInfo.softVersion + ".apk";
        return new File(dir, name);
    }

    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            File apkFile = getApkFile();
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            boolean success = false;
            try {
                conn = (HttpURLConnection) new URL(getApkUrl()).openConnection();
                conn.setConnectTimeout(Constants.getInstance().connTimeout);
                conn.setReadTimeout(Constants.getInstance().soTimeout);
                conn.connect();
                // Any status other than 200 goes to the catch block, so nothing is written and the
                // failure message is shown.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + conn.getResponseCode());
                }
                // getContentLength returns -1 when the server sends no length. In that case
                // progress is never posted, and the bar stays at 0 until the dialog closes.
                long length = conn.getContentLength();
                is = conn.getInputStream();
                fos = new FileOutputStream(apkFile);
                long count = 0;
                int lastProgress = -1;
                byte[] buf = new byte[8192];
                int numread;
                // interceptFlag is checked before each read, so a cancel takes effect after at
                // most one more 8192-byte chunk. The partly written file is deleted afterwards on
                // the UI thread.
                while (!interceptFlag && (numread = is.read(buf)) != -1) {
                    fos.write(buf, 0, numread);
                    count += numread;
                    if (length > 0) {
                        // Example: 2,500,000 of 10,000,000 bytes gives 25. Because count is a
                        // long, count*100 cannot overflow. Posting only when the whole percent
                        // changes limits the UI updates to about 101.
                        int progress = (int) (count * 100 / length);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            postProgress(progress);
                        }
                    }
                }
                // A cancel leaves the loop without an exception, so success must be turned false
                // here as well.
                success = !interceptFlag;
            } catch (Exception e) {
                Log.e(TAG, "安装包下载失败：" + getApkUrl(), e);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            final boolean downloaded = success;
            // Read after the loop, so a cancel that lands during the last read still suppresses
            // the failure message.
            final boolean canceled = interceptFlag;
            final File file = apkFile;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The cancel button may already have dismissed it.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (downloaded) {
                        installApk(file);
                    } else {
                        // Removes the partial or empty file after a failure or cancel; on success
                        // the file is kept for the installer.
                        file.delete();
                        if (!canceled) {
                            CommonUtil.showMessage(mActivity, "新版本下载失败，请稍后再试！");
                        }
                    }
                }
            });
        }
    };

    /**
     * Called on the download thread; the views are touched only inside the posted runnable.
     */
    private void postProgress(final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
            }
        });
    }

    /**
     * 交给系统安装
     */
    private void installApk(File apkFile) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
            return;
        }
        PackageInstaller.Session session = null;
        try {
            PackageInstaller installer = mActivity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            // The first argument names the entry inside the session, independent of the downloaded
            // file's name. The length tells the session how many bytes to expect.
            OutputStream out = session.openWrite("UniDesk.apk", 0, apkFile.length());
            InputStream in = new FileInputStream(apkFile);
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            // fsync flushes the written bytes to storage, and the stream is closed before commit.
            session.fsync(out);
            out.close();
            // Registered before commit, so the status broadcast cannot arrive before anything is
            // listening.
            registerInstallReceiver();
            Intent statusIntent = new Intent(ACTION_INSTALL_STATUS);
            statusIntent.setPackage(mActivity.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // 安装程序要往 Intent 里写安装状态
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // Using sessionId as the request code gives each session its own PendingIntent, so
            // FLAG_UPDATE_CURRENT does not overwrite the one for another session.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, sessionId, statusIntent, flags);
            // commit returns at once. The outcome, including any request for user confirmation,
            // arrives later as a broadcast to installReceiver.
            session.commit(pendingIntent.getIntentSender());
        } catch (Exception e) {
            Log.e(TAG, "安装失败", e);
            if (session != null) {
                // Abandoning discards whatever was already staged in the failed session.
                session.abandon();
            }
            CommonUtil.showMessage(mActivity, "安装失败，请稍后再试！");
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * 接收安装状态：需要用户确认时打开系统安装界面
     */
    private void registerInstallReceiver() {
        if (installReceiver != null) {
            return;
        }
        // The application context keeps the receiver alive after the Activity goes away. Because
        // that context is not an Activity, the confirmation screen needs FLAG_ACTIVITY_NEW_TASK.
        final Context appContext = mActivity.getApplicationContext();
        installReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a status is treated as a failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                // The confirmation request is not a final status. The receiver stays registered so
                // that it also gets the success or failure broadcast that follows.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirm);
                    }
                    return;
                }
                // STATUS_SUCCESS shows nothing; any other final status is logged with the
                // installer's message and reported to the user.
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    Log.e(TAG, "安装失败：" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                    CommonUtil.showMessage(context, "安装失败，请稍后再试！");
                }
                // Unregistered on the same application context it was registered on, which lets a
                // later install register afresh.
                appContext.unregisterReceiver(this);
                installReceiver = null;
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
        // From Android 13 the RECEIVER_NOT_EXPORTED flag keeps other apps from delivering this
        // action; earlier releases take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(installReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(installReceiver, filter);
        }
    }
}
