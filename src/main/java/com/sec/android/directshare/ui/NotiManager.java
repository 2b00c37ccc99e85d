/*
 * Posts and updates status-bar notifications for sending and receiving files. addUpload and
 * addDownload post an ongoing, indeterminate progress notification with a tap intent and a Cancel
 * action, and keep its builder so the update methods can rebuild the same notification under a
 * fixed id. The cancel methods remove that notification, and addUploaded and addDownloaded post
 * separate, auto-cancelling completion notices under their own ids. Update calls made before the
 * matching add are logged and ignored. getUploadNoti and getDownloadNoti build from the stored
 * builder, so they need the add first.
 */
package com.sec.android.directshare.ui;

import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sec.android.directshare.R;
import com.sec.android.directshare.utils.Utils;

public class NotiManager {
    /**
     * Every add or update of one kind reuses its id, so a new transfer replaces the earlier
     * notification instead of stacking. The completion ids differ from the progress ids, so a
     * finished notice can stay beside a new transfer's progress.
     */
    private final static int UPLOAD_ID = 842375;
    private final static int DOWNLOAD_ID = 842376;
    private final static int UPLOADED_ID = 121208;
    private final static int DOWNLOADED_ID = 121207;

    private Context mContext = null;
    private NotificationManager mManager = null;
    /**
     * Builders are kept between calls so updates change the title, text and progress of the same
     * notification. They stay null until addUpload or addDownload runs, and the updaters check for
     * that.
     */
    private Builder mUploadBuilder = null;
    private Builder mDownloadBuilder = null;

    public NotiManager(Context context) {
        mContext = context;
        // If this lookup yields null, every public method except the two getters only logs and
        // returns.
        mManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void addUpload() {
        if (mManager == null) {
            Log.e("[SBeam]", "NotiManager : addUpload : Manager is null!");
            return;
        }
        Log.d("[SBeam]", "NotiManager : addUpload");

        Intent SenderIntent = new Intent(mContext, SenderActivity.class);
        SenderIntent.setPackage("com.sec.android.directshare.ui");
        // CLEAR_TOP with SINGLE_TOP brings an existing SenderActivity to the front instead of
        // stacking a new one. The "fromNoti" extra marks that the launch came from this
        // notification.
        SenderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        SenderIntent.putExtra("fromNoti", true);
        PendingIntent actionView = PendingIntent.getActivity(mContext, 0, SenderIntent, 0);

        Intent CancelIntent = new Intent("com.sec.android.directshare.UPLOAD_CANCEL_ACTION");
        // Cancel sends a broadcast; FLAG_UPDATE_CURRENT reuses the PendingIntent for request code
        // 0 and refreshes its extras.
        PendingIntent actionCancel = PendingIntent.getBroadcast(mContext, 0, CancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mUploadBuilder = new Notification.Builder(mContext);
        // VISIBILITY_PRIVATE hides the notification content on a secure lock screen.
        mUploadBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
        mUploadBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);
        mUploadBuilder.setWhen(System.currentTimeMillis());
        mUploadBuilder.setContentTitle(mContext.getString(R.string.preparing_ing));
        // Shows an indeterminate bar until updateUpload switches to a determinate one, and the
        // ongoing flag stops the user from swiping it away.
        mUploadBuilder.setProgress(100, 0, true);
        mUploadBuilder.setOngoing(true);
        mUploadBuilder.setContentIntent(actionView);
        mUploadBuilder.addAction(R.drawable.ic_menu_cancel_holo_dark,
                                 mContext.getString(android.R.string.cancel),
                                 actionCancel);

        mManager.notify(UPLOAD_ID, mUploadBuilder.build());
    }

    public void updateUpload(String title, String targetName, int fileCount) {
        if (mManager == null) {
            Log.e("[SBeam]", "NotiManager : updateUpload : Manager is null!");
            return;
        }
        if (mUploadBuilder == null) {
            Log.e("[SBeam]", "NotiManager : updateUpload : UploadNoti is null!");
            return;
        }
        Log.d("[SBeam]", "NotiManager : updateUpload : " + title + " to " + targetName + "(" + fileCount + ")");

        mUploadBuilder.setContentTitle(title);
        // Switches to a determinate bar at 0 of 100.
        mUploadBuilder.setProgress(100, 0, false);
        // With one file, the text only names the target. With 3 files, the count string is
        // formatted with 2, the files beyond the first. A count of 0 also takes the else branch
        // and formats -1.
        if (fileCount == 1) {
            mUploadBuilder.setContentText(String.format(mContext.getString(R.string.noti_upload_name), targetName));
        }
        else {
            mUploadBuilder.setContentText(String.format(mContext.getString(R.string.noti_upload_name), targetName) +
                                          " (" + String.format(mContext.getString(R.string.noti_upload_file_count), fileCount - 1) + ")");
        }

        mManager.notify(UPLOAD_ID, mUploadBuilder.build());
    }

    public void updateUploadProgress(int progress) {
        if (mManager == null) {
            Log.e("[SBeam]", "NotiManager : updateUploadProgress : Manager is null!");
            return;
        }
        if (mUploadBuilder == null) {
            Log.e("[SBeam]", "NotiManager : updateUploadProgress : UploadNoti is null!");
            return;
        }

        // progress is read against a maximum of 100 and is passed through unclamped.
        mUploadBuilder.setProgress(100, progress, false);
        mManager.notify(UPLOAD_ID, mUploadBuilder.build());
    }

    public void cancelUpload() {
        if (mManager == null) {
            Log.e("[SBeam]", "NotiManager : cancelUpload : Manager is null!");
            return;
        }
        Log.d("[SBeam]", "NotiManager : cancelUpload");
        // Only the notification is removed and the builder is kept, so a later
        // updateUploadProgress would post it again.
        mManager.cancel(UPLOAD_ID);
    }

    public void addUploaded(String targetName) {
        if (mManager == null) {
            Log.e("[SBeam]", "NotiManager : addUploaded : Manager is null!");
            return;
        }
        Log.d("[SBeam]", "NotiManager : addUploaded : " + targetName);

        // A fresh builder is created on each call and never stored, and auto-cancel dismisses the
        // notice when tapped.
        Builder UploadedBuilder = new Notification.Builder(mContext);
        UploadedBuilder.setContentTitle(mContext.getString(R.string.file_sent));
        UploadedBuilder.setContentText(String.format(mContext.getString(R.string.to_ps), targetName));
        UploadedBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
        UploadedBuilder.setWhen(System.currentTimeMillis());
        UploadedBuilder.setAutoCancel(true);

        mManager.notify(UPLOADED_ID, UploadedBuilder.build());
    }

    public void addDownload() {
        if (mManager == null) {
            Log.e("[SBeam]", "NotiManager : addDownload : Manager is null!");
            return;
        }
        Log.d("[SBeam]", "NotiManager : addDownload");

        Intent ReceiverIntent = new Intent(mContext, ReceiverActivity.class);
        ReceiverIntent.setPackage("com.sec.android.directshare.ui");
        // These flags are the same CLEAR_TOP and SINGLE_TOP pair as the upload intent, added in
        // two calls.
        ReceiverIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ReceiverIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ReceiverIntent.putExtra("fromNoti", true);
        PendingIntent actionView = PendingIntent.getActivity(mContext, 0, ReceiverIntent, 0);

        Intent CancelIntent = new Intent("com.sec.android.directshare.REQ_DOWNLOAD_CANCEL_ACTION");
        PendingIntent actionCancel = PendingIntent.getBroadcast(mContext, 0, CancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mDownloadBuilder = new Notification.Builder(mContext);
        mDownloadBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
        mDownloadBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        mDownloadBuilder.setWhen(System.currentTimeMillis());
        mDownloadBuilder.setContentTitle(mContext.getString(R.string.preparing_ing));
        mDownloadBuilder.setProgress(100, 0, true);
        mDownloadBuilder.setOngoing(true);
        mDownloadBuilder.setContentIntent(actionView);
        mDownloadBuilder.addAction(R.drawable.ic_menu_cancel_holo_dark,
                                   mContext.getString(android.R.string.cancel),
                                   actionCancel);

        mManager.notify(DOWNLOAD_ID, mDownloadBuilder.build());
    }

    public void updateDownload(String source, int progress, long downloadSize, long totalFileSize) {
        if (mManager == null) {
            Log.e("[SBeam]","NotiManager : updateDownload : Manager is null!");
            return;
        }
        if (mDownloadBuilder == null) {
            Log.e("[SBeam]","NotiManager : updateDownload : DownloadNoti is null!");
            return;
        }
        // A total of zero or less rejects the whole update before any formatting.
        if (totalFileSize <= 0) {
            Log.e("[SBeam]","NotiManager : updateDownload : invalid totalFileSize! " + totalFileSize);
            return;
        }

        // The caller supplies progress separately rather than it being computed from these sizes,
        // so the bar and the "downloaded/total" text are set independently.
        String size = Utils.getFileSizeFormat(mContext, downloadSize);
        String totalSize = Utils.getFileSizeFormat(mContext, totalFileSize);

        mDownloadBuilder.setContentTitle(String.format(mContext.getString(R.string.noti_downloading), source));
        mDownloadBuilder.setContentText(size + "/" + totalSize);
        mDownloadBuilder.setProgress(100, progress, false);

        mManager.notify(DOWNLOAD_ID, mDownloadBuilder.build());
    }

    public void cancelDownload() {
        if (mManager == null) {
            Log.e("[SBeam]", "NotiManager : cancelDownload : Manager is null!");
            return;
        }
        Log.d("[SBeam]", "NotiManager : cancelDownload");
        mManager.cancel(DOWNLOAD_ID);
    }

    public void addDownloaded(Intent viewIntent, String source) {
        if (mManager == null) {
            Log.e("[SBeam]", "NotiManager : addDownloaded : Manager is null!");
            return;
        }
        Log.d("[SBeam]", "NotiManager : addDownloaded : " + source);

        // Tapping opens the caller's viewIntent. If that intent matches an earlier one apart from
        // its extras, FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent.
        PendingIntent actionView = PendingIntent.getActivity(mContext, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Builder DownloadedBuilder = new Notification.Builder(mContext);
        DownloadedBuilder.setContentTitle(mContext.getString(R.string.file_received));
        DownloadedBuilder.setContentText(String.format(mContext.getString(R.string.noti_name), source));
        DownloadedBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        DownloadedBuilder.setWhen(System.currentTimeMillis());
        DownloadedBuilder.setContentIntent(actionView);
        DownloadedBuilder.setAutoCancel(true);

        mManager.notify(DOWNLOADED_ID, DownloadedBuilder.build());
    }

    /**
     * The ids are exposed so callers can pair each id with the notification built by the getters
     * below.
     */
    public int getUploadId() {
        return UPLOAD_ID;
    }

    public int getDownloadId() {
        return DOWNLOAD_ID;
    }

    public Notification getUploadNoti() {
        // Must follow addUpload, because unlike the update methods this does not check the builder
        // for null.
        Notification noti = mUploadBuilder.build();
        return noti;
    }

    public Notification getDownloadNoti() {
        // Must follow addDownload for the same reason: mDownloadBuilder is dereferenced without a
        // check.
        Notification noti = mDownloadBuilder.build();
        return noti;
    }

}
