/*
 * Receives files announced over NFC. An NDEF message carrying JSON (sender mac, mime type and a
 * file list) is parsed into ShareInfo and SFileInfo objects. It is then checked against device
 * Wi-Fi policy, the airplane-mode rule and free storage, and handed to a package service through
 * DIRECT_SHARE_DOWNLOAD_ACTION. The service reports back through broadcasts, which
 * FileDownloadBroadcastReceiver turns into progress, counter and file-name updates. When the
 * media-scanner broadcast arrives for the last file, it either opens DirectShareActionGet directly
 * or, if the user left with Home, posts a notification that opens it later. The static
 * service_start_check gates starting a download: it is cleared once the service is started, and
 * onDestroy and most exit paths set it back to true.
 */
package com.sec.android.directshare;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.wfd.WfdManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectShareActivity extends Activity {
	private ProgressBar mProgressBar;
	private TextView txt_percent, txt_pairing, txt_devicename, txt_center,
			txt_info;
	private LinearLayout layout_getfile, layout_info;
	private ImageView img_pairing, img_pairing2;

	private BroadcastReceiver mReceiver;
	private IntentFilter mIntentFilter;

	/**
	 * True when the NFC payload lists more than one file; on the media-scanner broadcast it
	 * decides whether the first scan completes the transfer (single file) or only the scan after
	 * mDownList empties.
	 */
	private boolean mDownLoadCount = false;
	/**
	 * Files still pending. It is filled and sorted from the payload, replaced by names from the
	 * service's file-list broadcast, and shrunk by completion broadcasts; an empty list means
	 * everything arrived.
	 */
	private ArrayList<SFileInfo> mDownList = new ArrayList<SFileInfo>();
	/**
	 * The name, path and length lists are parallel and kept in payload order; they are sent to the
	 * download service as extras.
	 */
	private ArrayList<String> mArrayName = new ArrayList<String>();
	private ArrayList<String> mArrayPath = new ArrayList<String>();
	private ArrayList<String> mArrayLen = new ArrayList<String>();
	private Activity mActivity = null;
	private String mMimeType = null;
	private String mServerMac;
	private Resources mResources;
	private AnimationDrawable pairing_frameAnimation;
	private int mWifiApState = WifiManager.WIFI_AP_STATE_DISABLED;
	/**
	 * One-based index of the file in progress, shown as "count of countMax" in txt_center.
	 */
	private int count = 1;
	private int countMax = 0;
	private int mProgressCount = 0;
	/**
	 * Total bytes of all files, the denominator of the progress percentage; while it is 0 the
	 * progress updates are skipped.
	 */
	private long mMaxFileSize = 0;
	private WfdManager mWfdManager;
	/**
	 * Set when relaunched from a notification for an unfinished transfer; a file-list broadcast
	 * with state false then finishes the activity.
	 */
	private boolean mInitCheck = false;
	/**
	 * Set by onUserLeaveHint and cleared on resume or a new intent; on completion it chooses a
	 * notification over launching DirectShareActionGet directly.
	 */
	private boolean isHome = false;
	/**
	 * Doubles as "receiver is registered", so onDestroy unregisters only what onResume registered.
	 */
	private boolean isResume = false;
	private boolean WiFiHotspotChack = false;
	private boolean WiFiDisplayChack = false;
	/**
	 * -1 initially, 0 after the download service is started, 1 once a file-list broadcast with
	 * state true arrives; onNewIntent ignores NFC intents while it is 1.
	 */
	private int mDownloadState = -1;
	private String mSnbTypePath = null;
	private String deviceName;

	private Notification notification;
	private NotificationManager mNotificationManaer;

	/**
	 * Static, so it survives across instances of this activity: a new NFC transfer starts only
	 * while it is true.
	 */
	private static boolean service_start_check = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sbeam_receiver);

		// finish() only schedules teardown, so the setup below still runs even when a call is
		// active.
		PhoneCallStateCheck();

		mResources = getResources();

		txt_center = (TextView) findViewById(R.id.txt_appshare_help_txt2);
		txt_info = (TextView) findViewById(R.id.txt_info);
		txt_percent = (TextView) findViewById(R.id.txt_percent);
		txt_percent.setText("0%");
		txt_devicename = (TextView) findViewById(R.id.txt_devicename);
		txt_pairing = (TextView) findViewById(R.id.txt_pairing);
		mProgressBar = (ProgressBar) findViewById(R.id.psb_download);
		layout_getfile = (LinearLayout) findViewById(R.id.layout_getfile);
		layout_info = (LinearLayout) findViewById(R.id.layout_info);
		img_pairing = (ImageView) findViewById(R.id.img_sbeam_pairing);
		img_pairing.setVisibility(View.VISIBLE);
		// The background is replaced on the next line; the cast after it needs R.anim.sbeam_paring
		// to inflate as an AnimationDrawable.
		img_pairing.setBackgroundResource(R.drawable.sbeam_paring_1);
		img_pairing.setBackgroundResource(R.anim.sbeam_paring);
		pairing_frameAnimation = (AnimationDrawable) img_pairing
				.getBackground();
		img_pairing2 = (ImageView) findViewById(R.id.img_sbeam_pairing2);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);

		Button btn_Cancel = (Button) findViewById(R.id.btn_cancel);
		btn_Cancel.setOnClickListener(btn_Click);

		// Actions the receiver handles; it is registered in onResume, not here.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.sec.android.directshare.CLIENT_DOWNLOAD_START_ACTION");
		mIntentFilter.addAction("com.sec.android.directshare.CLIENT_DOWNLOAD_STATE_ACTION");
		mIntentFilter.addAction("com.sec.android.directshare.CLIENT_DOWNLOAD_COMPLETED_ACTION");
		mIntentFilter.addAction("com.sec.android.directshare.CLIENT_MEDIA_SCANNER_ACTION");
		mIntentFilter.addAction("com.sec.android.directshare.CLIENT_FILE_LIST_ACTION");
		mIntentFilter.addAction("com.sec.android.directshare.DIRECT_SHARE_ERROR_ACTION");
		mIntentFilter.addAction("com.sec.android.directshare.DIRECT_SHARE_DEVICE_NAME");
		mIntentFilter.addAction("com.sec.android.directshare.DIRECT_SHARE_POPUP_RESULT");

		mReceiver = new FileDownloadBroadcastReceiver();
		mActivity = this;

		isHome = false;
		isResume = false;

		Intent mOutsideData = getIntent();
		String notiFlag = mOutsideData.getStringExtra("notiFlag");

		// Launches carrying notiFlag come from this package's completion intents; an unfinished
		// transfer asks the service for its file list and switches to the progress view.
		if ("notiFlag".equals(notiFlag)) { 
			boolean isComplete = mOutsideData.getBooleanExtra("complete", false);
			mDownLoadCount = mOutsideData.getBooleanExtra("mDownLoadCount", false);

			if (isComplete != true) {
				init(true);
				mInitCheck = true;
			}

		}

		// A launch by NFC goes through here with check false, so the static gate is not forced
		// open.
		NdefMessageDistinction(getIntent(), false);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.d("[SBeam]", "DirectShareActivity: [ onUserLeaveHint]");

		isHome = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.d("[SBeam]",  "DirectShareActivity:  onDestroy ");
		
		// Unregistering a receiver that was never registered would throw, hence the isResume
		// guard.
		if (mReceiver != null && isResume) {
			unregisterReceiver(mReceiver);
		}
		
		if( pairing_frameAnimation != null )
			pairing_frameAnimation.stop();
		
		// Reopens the gate so the next NFC launch can start a transfer.
		service_start_check = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		isHome = false;

		// Registered on the first resume only; onDestroy unregisters it.
		if (mReceiver != null && mIntentFilter != null && !isResume) {
			registerReceiver(mReceiver, mIntentFilter);
		}
		isResume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.d("[SBeam]",  "DirectShareActivity:  onNewIntent : " + mDownloadState);
		
		// A new NFC intent passes check true, which reopens the gate and restarts a transfer from
		// this tag.
		if (1 != mDownloadState) // don't allow NFC during downloading
			NdefMessageDistinction(intent, true);
		isHome = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("[SBeam]",  "DirectShareActivity:  requestCode = [" 
					+ requestCode 
					+ "], resultCode = ["
					+ resultCode
					+"]"
				);
		
		Intent it = null;
		
		// The request codes match the hotspot (100) and display (200) popups started in
		// NdefMessageDistinction; the popup's result code is forwarded to the service.
		if (requestCode == 100 ){	// For WifiHotspot
			it = new Intent("com.sec.android.directshare.DIRECT_SHARE_HOTSPOT_POPUP_RESULT_ACTION");
			it.setPackage("com.sec.android.directshare");
			it.putExtra("result", resultCode);
			startService(it);
		} else if (requestCode == 200){ // For AllShare
			it = new Intent("com.sec.android.directshare.DIRECT_SHARE_WIFI_DISPLAY_POPUP_RESULT_ACTION");
			it.setPackage("com.sec.android.directshare");
			it.putExtra("result", resultCode);
			startService(it);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		// An AnimationDrawable does not run if started before the window is shown, so it starts
		// once focus arrives.
		if( pairing_frameAnimation != null )
			pairing_frameAnimation.start();
	}

	/**
	 * Reads the hotspot state through reflection; any failure, such as the method being absent,
	 * leaves the result at WIFI_AP_STATE_DISABLED.
	 */
	private int getWifiApState() {

		int state = WifiManager.WIFI_AP_STATE_DISABLED;
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = wifi.getClass().getMethod("getWifiApState");
			state = (Integer) method.invoke(wifi);
		} catch (Exception e) {
			Log.w("[SBeam]",  "DirectShareActivity: getWifiApState: errmsg=[" 
						+ e.getMessage()
						+ "]"
			);

		}

		Log.w("[SBeam]",  "DirectShareActivity: getWifiApState: state=[" 
					+ state
					+ "]"
		);
		
		return state;
	}

	/**
	 * Finishes the activity and returns false when the default telephony call state is not idle;
	 * otherwise returns true.
	 */
	private boolean PhoneCallStateCheck() {
		Log.d("[SBeam]",  "DirectShareActivity:  PhoneCallStateCheck ");
		
		int call_State;
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		TelephonyManager systemService = (TelephonyManager) getSystemService("phone2");
		
		call_State = telephonyManager.getCallState();
		if(call_State != TelephonyManager.CALL_STATE_IDLE){
			Log.d("[SBeam]", "DirectShareActivity: PHONECALLSTATE " + TelephonyManager.CALL_STATE_IDLE );
			finish();
			service_start_check = true;
			result = false;
		}
		
		return result;
	}

	/**
	 * Dispatches the download service's broadcasts by action and updates the shared activity
	 * fields and views.
	 */
	public class FileDownloadBroadcastReceiver extends BroadcastReceiver {

		int mImagesChack = 0;
		int mVideoChack = 0;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Transfer started: the pairing animation stops and the progress view shows without
			// requesting a file list.
			if ("com.sec.android.directshare.CLIENT_DOWNLOAD_START_ACTION".equals(action)) {
				
				if( pairing_frameAnimation != null )
					pairing_frameAnimation.stop();
				
				deviceName = intent.getStringExtra("extra_device_name");
				// A missing sender name falls back to a fixed placeholder name.
				if (deviceName == null) {
					deviceName = "android_23a8";
				}

				init(false);
			} else if ("com.sec.android.directshare.CLIENT_FILE_LIST_ACTION".equals(action)) {

				// With state true the service has sent the names still to download plus the
				// overall count and size.
				boolean state = intent.getBooleanExtra("state",false);
				if(state){
					mDownloadState = 1; // downloading
					countMax = intent.getIntExtra("maxcount", 0);
					// For example, maxcount 5 with 3 names left gives count 3, meaning two are
					// done and the third is in progress; the clamp below covers a list longer than
					// maxcount.
					count = countMax - intent.getStringArrayListExtra("file_list_name").size() +1;
	
					if(count > countMax)
						count = countMax;
	
					mMaxFileSize = intent.getLongExtra("maxfilesize", 0);
					mDownList.clear();
					ArrayList<String> mList = intent.getStringArrayListExtra("file_list_name");
					for (int i = 0; mList.size() > i; i++) {
						SFileInfo mFList = new SFileInfo();
						mFList.setFileName(mList.get(i));
						mDownList.add(mFList);
					}
					txt_center.setText(String.format(
	 									mResources.getString(R.string.nfcget_center),
										count,
										countMax));
					// An empty list means nothing is left, so the screen closes.
					if (mDownList.size() != 0)
						txt_info.setText(mDownList.get(0).getFileName());
					else{
						mActivity.finish();
						service_start_check = true;
					}
				} else if(mInitCheck){
						mActivity.finish();
						service_start_check = true;
					}
			} else if ("com.sec.android.directshare.CLIENT_DOWNLOAD_COMPLETED_ACTION".equals(action)) {
				String uri = intent.getStringExtra("extra_file_path");
				deviceName = intent.getStringExtra(
										"extra_device_name");
				if (deviceName == null) {
					deviceName = "android_23a8";
				}

				File mFile = new File(uri);
				// Drops the pending entry whose name matches the completed file's name.
				for (int i = 0; mDownList.size() > i; i++) {
					if (mDownList.get(i).getFileName().equals(mFile.getName()))
						mDownList.remove(i);
				}

				// All files done shows 100%; otherwise the next pending name is shown and the
				// counter moves on.
				if (mDownList.size() == 0) {
					txt_percent.setText("100%");
					mProgressBar.setProgress(100);
				} else {
					txt_info.setText(mDownList.get(0).getFileName());
					count = count + 1;
				}

				txt_center.setText(String.format(
 									mResources.getString(R.string.nfcget_center),
									count, countMax));
			} else if ("com.sec.android.directshare.CLIENT_MEDIA_SCANNER_ACTION".equals(action)) {

				// S Note content is handled by viewSNote, which also checks the file extension.
				if("text/DirectShareSNote".equals(mMimeType)){
					viewSNote(intent);
				} else{
				
					String uri = intent.getStringExtra("extra_file_path");
					String mimeType = intent.getStringExtra("extra_download_mimetype");
					String fileCheck = intent.getStringExtra("extra_mediascanner_file_check");
					Uri mUri = (Uri)intent.getParcelableExtra("extra_mediascanner_uri_check");
					deviceName = intent.getStringExtra("extra_device_name");
					if (deviceName == null) {
						deviceName = "android_23a8";
					}

					// Single-file transfers complete on the first scan; multi-file transfers
					// complete only once mDownList is empty.
					if (mDownLoadCount != true) {

						// The user left with Home: the result is posted as an auto-cancelling
						// notification whose PendingIntent opens DirectShareActionGet;
						// FLAG_UPDATE_CURRENT makes a newer completion replace the extras of an
						// earlier pending intent.
						if (isHome == true) {
							Intent intent1 = new Intent(mActivity,
									DirectShareActionGet.class);
							intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent1.putExtra("notiFlag", "notiFlag");
							intent1.putExtra("complete", true);
							intent1.putExtra("mDownLoadCount", mDownLoadCount);
							intent1.putExtra("extra_file_path", uri);
							intent1.putExtra("extra_download_mimetype", mimeType);
							intent1.putExtra("extra_mediascanner_file_check", fileCheck);
							intent1.putExtra("extra_device_name", deviceName);
							intent1.putExtra("extra_mediascanner_uri_check", mUri);
							intent1.setPackage("com.sec.android.directshare");
							PendingIntent pending = PendingIntent.getActivity(mActivity, 0,
									intent1, PendingIntent.FLAG_UPDATE_CURRENT);
							Notification.Builder mBuilder = new Notification.Builder(
									mActivity);
							mBuilder.setContentTitle(getResources().getString(
									R.string.noti_received));
							mBuilder.setContentText(String.format(mResources
									.getString(R.string.noti_name), deviceName));
							mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
							mBuilder.setWhen(System.currentTimeMillis());
							mBuilder.setContentIntent(pending);
							notification = mBuilder.build();
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
							mNotificationManaer = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							mNotificationManaer.notify(121207, notification);
							mNotificationManaer = null;
							mActivity.finish();
							service_start_check = true;
						} else {
							// The user is still here: DirectShareActionGet opens right away with
							// the same file extras, and this screen closes.
							Intent intent1 = new Intent(mActivity,
									DirectShareActionGet.class);
							intent1.putExtra("notiFlag", "notiFlag");
							intent1.putExtra("complete", true);
							intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent1.putExtra("extra_file_path", uri);
							intent1.putExtra("extra_download_mimetype", mimeType);
							intent1.putExtra("extra_mediascanner_file_check", fileCheck);
							intent1.putExtra("extra_mediascanner_uri_check", mUri);
	
							intent1.setPackage("com.sec.android.directshare");
							mActivity.startActivity(intent1);
	
							mNotificationManaer = null;
							mActivity.finish();
							service_start_check = true;
						}
	
					} else {
	
						// The multi-file branch passes the mime type under putMimeType and sends
						// no file path.
						if (mDownList.size() == 0) {
							if (isHome == true) {
								Intent intent1 = new Intent(mActivity,
										DirectShareActionGet.class);
								intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent1.putExtra("notiFlag", "notiFlag");
								intent1.putExtra(
										"putMimeType", mimeType);
								intent1.putExtra("complete", true);
								intent1.putExtra(
										"extra_mediascanner_file_check", fileCheck);
								intent1.setPackage("com.sec.android.directshare");
								intent1.putExtra(
										"extra_mediascanner_uri_check", mUri);
	
								PendingIntent pending = PendingIntent.getActivity(
										mActivity, 0, intent1,
										PendingIntent.FLAG_UPDATE_CURRENT);
								Notification.Builder mBuilder = new Notification.Builder(
										mActivity);
								mBuilder.setContentTitle(getResources().getString(
										R.string.noti_received));
								mBuilder.setContentText(String.format(mResources
										.getString(R.string.noti_name), deviceName));
								mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
								mBuilder.setWhen(System.currentTimeMillis());
								mBuilder.setContentIntent(pending);
								notification = mBuilder.build();
								notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
								mNotificationManaer = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								mNotificationManaer.notify(121207, notification);
								mNotificationManaer = null;
								mActivity.finish();
								service_start_check = true;
							} else {
								Intent intent1 = new Intent(mActivity,
										DirectShareActionGet.class);
								intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent1.putExtra("notiFlag", "notiFlag");
								intent1.putExtra(
										"putMimeType", mimeType);
								intent1.putExtra("complete", true);
								intent1.putExtra(
										"extra_mediascanner_file_check", fileCheck);
								intent1.putExtra(
										"extra_mediascanner_uri_check", mUri);
								intent1.setPackage("com.sec.android.directshare");
								mActivity.startActivity(intent1);
	
								mNotificationManaer = null;
								mActivity.finish();
								service_start_check = true;
							}
	
						}
					}
				}
			} else if ("com.sec.android.directshare.CLIENT_DOWNLOAD_STATE_ACTION".equals(action)) {
				long mfileSize = intent.getLongExtra( 
										"extra_download_size", 0);
				deviceName = intent.getStringExtra("extra_device_name");
				if (deviceName == null) {
					deviceName = "android_23a8";
				}

				// The percentage divides the reported size by the total of all files; for example,
				// 250 of 1000 bytes gives 25.
				if (mMaxFileSize != 0) {
					mProgressCount = (int) ((mfileSize * 100) / mMaxFileSize);
					mProgressBar.setProgress(mProgressCount);
					txt_percent.setText(mProgressCount + "%");
				}
			} else if ("com.sec.android.directshare.CLIENT_SERVICE_STOP".equals(action)) {
				mActivity.finish();
				service_start_check = true;
			} else if ("com.sec.android.directshare.DIRECT_SHARE_ERROR_ACTION".equals(action)){
				int extra_error_code = 0;
				extra_error_code = intent.getIntExtra("extra_error_code", 0);
			
				// Codes 201, 202, 203 and 205 show the failed popup and close; 204 closes
				// silently; 206 re-requests the file list; any other code is ignored.
				switch(extra_error_code){
				case 201:
				case 202:
				case 203:
				case 205:
					Intent intent1 = new Intent("com.sec.android.directshare.DirectSharePopUp");
					intent1.putExtra("POPUP_MODE", "failed");
					intent1.setPackage("com.sec.android.directshare");
					mActivity.startActivity(intent1);
					mActivity.finish();
					service_start_check = true;
					break;
				case 204:
					mActivity.finish();
					service_start_check = true;
					break;
				case 206:
					init(true);
					break;
				}
			}
		}
	}

	/**
	 * Cancel tells the service to stop its transfer thread before closing.
	 */
	View.OnClickListener btn_Click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_cancel) {
				ThreadStopAction();
				finish();
				Log.w("[SBeam]",  "DirectShareActivity: ----> finish...");

				service_start_check = true;
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ThreadStopAction();
		finish();
		Log.w("[SBeam]",  "DirectShareActivity: ----> finish...");

		service_start_check = true;
	}

	/**
	 * Sends a thread-stop request to the download service in this package.
	 */
	private void ThreadStopAction() {
		Intent intent = new Intent(
				"com.sec.android.directshare.DIRECT_SHARE_THREAD_STOP_ACTION");
		intent.putExtra("threadName", "threadName");
		intent.setPackage("com.sec.android.directshare");
		mActivity.startService(intent);
	}

	/**
	 * With check true it also asks the service for its file list, answered by
	 * CLIENT_FILE_LIST_ACTION; the switch from the pairing view to the progress view always
	 * happens.
	 */
	private void init(boolean check) {

		if (check) {
			Intent mit = new Intent(
					"com.sec.android.directshare.DIRECT_SHARE_FILE_LIST_ACTION");
			mit.setPackage("com.sec.android.directshare");
			startService(mit);
			}
			img_pairing.setVisibility(View.GONE);
			img_pairing2.setVisibility(View.VISIBLE);
			txt_center.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			layout_getfile.setVisibility(View.VISIBLE);

			txt_devicename.setVisibility(View.GONE);
			layout_info.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns false for non-NFC intents and when the policy, airplane or empty-list checks close
	 * the screen; otherwise true, including the disk-full path. Successful runs start the download
	 * service and request the file list.
	 */
	public Boolean NdefMessageDistinction(Intent intent, boolean check) {
		Boolean result = false;
		if (NfcAdapter.ACTION_TAG_DISCOVERED
				.equals(intent.getAction())
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent
						.getAction())) {

			// Only onNewIntent passes true, so a new tag starts a transfer even after a previous
			// one closed the gate.
			if(check)
				service_start_check = true;
			
			result = true;
			Log.d("[SBeam]",  "DirectShareActivity:  NdefMessageDistinction ");

			// On refusal, Settings is told through SBEAM_STATE_UPDATED that the feature is off, a
			// toast explains why, and the screen closes.
			if( !isAllowWifiByDevicePolicy(this)) {
				Intent policybroadcast = new Intent("com.android.settings.action.SBEAM_STATE_UPDATED");
				policybroadcast.putExtra("turn_on", false);
				sendBroadcast(policybroadcast);
				Toast.makeText(getApplicationContext(), getString(R.string.it_policy_not_allow_wifi), Toast.LENGTH_LONG).show();
				finish();
				result = false;
				return result;
			}
			// Blocked only when the sales-code property is CHM and airplane mode is on.
			if( !isAllowSBeamOnOperatorAirplaneMode(this)) {
				Intent policybroadcast = new Intent("com.android.settings.action.SBEAM_STATE_UPDATED");
				policybroadcast.putExtra("turn_on", false);
				sendBroadcast(policybroadcast);
				Toast.makeText(getApplicationContext(), getString(R.string.in_airplane_mode), Toast.LENGTH_LONG).show();
				finish();
				result = false;
				return result;
			}

			// A TAG_DISCOVERED intent yields an empty string, which fails JSON parsing and leaves
			// the list empty, so the check below closes the screen.
			String jsonStr = resolveIntent(intent);
			ShareInfo mShareInfo = new ShareInfo(jsonStr);
			if (mShareInfo.list.size() == 0) {
				finish();
				result = false;
				return result;
			}

			// One file takes the single-file completion path; two or more take the multi-file
			// path.
			if (mShareInfo.list.size() == 1) {
				mDownLoadCount = false;
			} else {
				mDownLoadCount = true;
			}

			mDownList.clear();
			mArrayName.clear();
			mArrayPath.clear();
			mArrayLen.clear();

			mMaxFileSize = 0;

			// Sums the announced lengths into mMaxFileSize; for example, files of 100 and 250
			// bytes need 350.
			for (int i = 0; mShareInfo.list.size() > i; i++) {
				mDownList.add(mShareInfo.list.get(i));
				mArrayName.add(mShareInfo.list.get(i).getFileName());
				mArrayPath.add(mShareInfo.list.get(i).getSubPath());
				mArrayLen.add(mShareInfo.list.get(i).getFilelen() + "");
				mMaxFileSize = mMaxFileSize
						+ Long.parseLong(mArrayLen.get(i));
			}

			countMax = mDownList.size();
			
			// A bubble sort orders mDownList by ascending length, for example 300, 100, 200
			// becomes 100, 200, 300, so the first name shown is the smallest file; the parallel
			// name, path and length lists stay in payload order.
			for (int i = 0; mDownList.size() > i; i++) {
				for (int j = 1; j < (mDownList.size() - i); j++) {
					if (mDownList.get(j - 1).getFilelen() > mDownList.get(j).getFilelen()) {
						SFileInfo temp = mDownList.get(j);
						mDownList.set(j, mDownList.get(j - 1));
						mDownList.set(j - 1, temp);
					}
				}
			}

			boolean size_check = true;
			size_check = storageSizeCheck(mMaxFileSize);
			
			// When available space covers the required space
			if (size_check) {
				Log.d("[SBeam]",  "DirectShareActivity: NdefMessageDistinction"
							+": service_start_check=["
							+service_start_check
							+ "]"
				);

				// Skipped while a transfer started earlier has not yet reopened the gate.
				if(service_start_check){
					
					mWifiApState = getWifiApState();
					// An active hotspot brings up a disconnect popup whose result returns through
					// onActivityResult with code 100; the flag is passed to the service too.
					if(mWifiApState == WifiManager.WIFI_AP_STATE_ENABLED){
						Intent PopUpIntent = new Intent("com.sec.android.directshare.DirectSharePopUp");
						PopUpIntent.putExtra("POPUP_MODE", "hotspot_disconnect");
						PopUpIntent.setPackage("com.sec.android.directshare");
						startActivityForResult(PopUpIntent, 100);
						WiFiHotspotChack = true;
					}
					// On builds lacking the WfdManager class the display check is skipped and
					// WiFiDisplayChack keeps its previous value.
					try{
					mWfdManager = (WfdManager) getSystemService ("wfd");
					WiFiDisplayChack = mWfdManager.WFDGetStatus();
					
					if(WiFiDisplayChack){
						Intent PopUpIntent = new Intent("com.sec.android.directshare.DirectSharePopUp");
						PopUpIntent.putExtra("POPUP_MODE", "allshare_disconnect");
						PopUpIntent.setPackage("com.sec.android.directshare");
						startActivityForResult(PopUpIntent, 200);
					}
					} catch(NoClassDefFoundError e){}
					
					txt_info.setText(mDownList.get(0).getFileName());
					txt_center.setText(String.format(
										mResources.getString(R.string.nfcget_center),
										count,
										countMax));
					mServerMac = mShareInfo.mac;
					mMimeType = mShareInfo.mimeType;
					 
					// The download request carries the sender mac, the parallel file lists, totals
					// and both connection flags.
					Intent i = new Intent(
							"com.sec.android.directshare.DIRECT_SHARE_DOWNLOAD_ACTION");
					i.putExtra("mac", mServerMac);
					i.putExtra("arrayName", mArrayName);
					i.putExtra("arrayPath", mArrayPath);
					i.putExtra("arrayLen", mArrayLen);
					i.putExtra("mimeType", mMimeType);
					i.putExtra("maxfilesize", mMaxFileSize);
					i.putExtra("maxcount", countMax);
					i.putExtra("WiFiDisplayChack",WiFiDisplayChack);
					i.putExtra("WiFiHotspotChack", WiFiHotspotChack);
					i.setPackage("com.sec.android.directshare");
					
					startService(i); 
					mDownloadState = 0; // off downloading
					
					// Requests the file list right after starting the download, so the receiver
					// gets names and counts.
					Intent mit = new Intent("com.sec.android.directshare.DIRECT_SHARE_FILE_LIST_ACTION");
					mit.setPackage("com.sec.android.directshare");
					startService(mit);

					// Closing the gate keeps further NFC intents from starting a second transfer
					// until an exit path reopens it.
					service_start_check = false;
				}
		} else {
				Log.d("[SBeam]",  "DirectShareActivity: NdefMessageDistinction: size_check is false");

				// The available space is below the total, so the disk-full popup is shown instead.
				Intent PopUpIntent = new Intent("com.sec.android.directshare.DirectSharePopUp");
				PopUpIntent.putExtra("POPUP_MODE", "disk_full");
				PopUpIntent.setPackage("com.sec.android.directshare");
				mActivity.startActivity(PopUpIntent);
				mActivity.finish();
				service_start_check = true;
			}
		}

		return result;
	}

	/**
	 * Returns the payload of the first record of the first NDEF message, decoded with the platform
	 * default charset, or an empty string when there are no messages.
	 */
	private static String resolveIntent(Intent intent) {
		NdefMessage[] msgs = getNdefMessages(intent);

		NdefMessage msg;
		String jsonStr = "";

		if (msgs != null) {
			msg = msgs[0];
			jsonStr = new String(msg.getRecords()[0].getPayload());
		}

		return jsonStr;
	}

	/**
	 * Only NDEF_DISCOVERED intents produce messages; if the extra is absent, one message with a
	 * single empty record stands in, so the caller gets an empty payload instead of null.
	 */
	private static NdefMessage[] getNdefMessages(Intent intent) {
		NdefMessage[] msgs = null;

		String action = intent.getAction();

		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

			Parcelable[] rawMsgs = intent
					.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

			if (rawMsgs != null) {
				msgs = new NdefMessage[rawMsgs.length];
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage) rawMsgs[i];
				}
			} else {
				byte[] empty = new byte[] {};

				NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN,
						empty, empty, empty);
				NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
				msgs = new NdefMessage[] { msg };
			}
		}

		return msgs;
	}

	/**
	 * Parses {"mac","mimeType","list":[{"fileName","filepath","fileLen"}]}; optString yields an
	 * empty string for missing keys, and a missing fileLen becomes -1.
	 */
	public class ShareInfo {
		public String mac;
		public String mimeType;
		public ArrayList<SFileInfo> list = new ArrayList<SFileInfo>();

		public ShareInfo(String json) {

			try {
				JSONObject obj = new JSONObject(json);
				mac = obj.optString("mac");
				mimeType = obj.optString("mimeType");
				JSONArray _list = obj.optJSONArray("list");

				if (_list != null && _list.length() != 0) {
					for (int i = 0; i < _list.length(); i++) {
						JSONObject obj2 = _list.getJSONObject(i);
						SFileInfo _f = new SFileInfo();
						_f.setFileName(obj2.optString("fileName"));
						_f.setSubPath(obj2.optString("filepath"));
						_f.setFilelen(obj2.optLong("fileLen", -1));
						// The same filepath value fills both subPath and filePath.
						_f.setFilePath(obj2.optString("filepath"));
						list.add(_f);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Per-file holder for the name, announced length and paths taken from the NFC payload.
	 */
	public static class SFileInfo {
		private String filePath;
		private long filelen;
		private String fileName;
		private String subPath;

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public void setFilelen(long filelen) {
			this.filelen = filelen;
		}

		public long getFilelen() {
			return filelen;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFileName() {
			return fileName;
		}

		public void setSubPath(String subPath) {
			this.subPath = subPath;
		}

		public String getSubPath() {
			return subPath;
		}
	}
	
	/**
	 * Free space is available blocks times block size; for example, 1000 blocks of 4096 bytes
	 * gives 4,096,000 bytes, and a request of exactly that size passes.
	 */
	private boolean storageSizeCheck(long size) {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availableSize = (availableBlocks * blockSize);
		if (availableSize < size)
			return false;
		else
			return true;
	}

	/**
	 * Completes an S Note transfer when it is a single file or nothing is pending, using the same
	 * notification-or-launch choice as the receiver; otherwise it does nothing.
	 */
	private void viewSNote(Intent intent) {
		Log.d("[SBeam]", "DirectShareActivity: viewSNote : " + mDownLoadCount + " " + mDownList.size());
		
		String uri = getSnbType(intent.getStringExtra("extra_file_path"));
		String mimeType = intent.getStringExtra("extra_download_mimetype");
		String fileCheck = intent.getStringExtra("extra_mediascanner_file_check");
		Uri mUri = (Uri)intent.getParcelableExtra("extra_mediascanner_uri_check");
		deviceName = intent.getStringExtra("extra_device_name");

		if (mDownLoadCount != true || mDownList.size() == 0) {

			if (isHome == true) {
				Intent intent1 = new Intent(mActivity,
											DirectShareActionGet.class);
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent1.putExtra("notiFlag", "notiFlag");
				intent1.putExtra("complete", true);
				intent1.putExtra("mDownLoadCount", mDownLoadCount);
				intent1.putExtra("extra_file_path", uri);
				intent1.putExtra("extra_download_mimetype", mimeType);
				intent1.putExtra("extra_mediascanner_file_check", fileCheck);
				intent1.putExtra("extra_device_name", deviceName);
				intent1.putExtra("extra_mediascanner_uri_check", mUri);
				intent1.setPackage("com.sec.android.directshare");
				PendingIntent pending = PendingIntent.getActivity(mActivity, 0,
																	intent1, 	
																	PendingIntent.FLAG_UPDATE_CURRENT);
				Notification.Builder mBuilder = new Notification.Builder(mActivity);
				mBuilder.setContentTitle(getResources().getString(R.string.noti_received));
				mBuilder.setContentText(String.format(	
													mResources.getString(R.string.noti_name),
													deviceName));
				mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
				mBuilder.setWhen(System.currentTimeMillis());
				mBuilder.setContentIntent(pending);
				notification = mBuilder.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotificationManaer = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				mNotificationManaer.notify(121207, notification);
				mNotificationManaer = null;
				mActivity.finish();
				service_start_check = true;
			} else {
				Intent intent1 = new Intent(mActivity,
											DirectShareActionGet.class);
				intent1.putExtra("notiFlag", "notiFlag");
				intent1.putExtra("complete", true);
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent1.putExtra("extra_file_path", uri);
				intent1.putExtra("extra_download_mimetype", mimeType);
				intent1.putExtra("extra_mediascanner_file_check", fileCheck);
				intent1.putExtra("extra_mediascanner_uri_check", mUri);

				intent1.setPackage("com.sec.android.directshare");
				mActivity.startActivity(intent1);

				mNotificationManaer = null;
				mActivity.finish();
				service_start_check = true;

			}
		}
	}
	
	/**
	 * Takes the text after the last dot and compares it case-insensitively with snb; for example,
	 * note.SNB matches. A match is stored in the field, and the returned value is the last
	 * matching path stored, or null if none ever matched.
	 */
	private String getSnbType(String mSnbTypePath) {
		Log.d("[SBeam]", "DirectShareActivity: getSnbType : " + mSnbTypePath);
		
		String mFileTypePath = mSnbTypePath.substring(mSnbTypePath.lastIndexOf(".") + 1, mSnbTypePath.length());
		if (mFileTypePath.toLowerCase().equals("snb")) {
			this.mSnbTypePath = mSnbTypePath;
		} else {
		
			Log.d("[SBeam]", "DirectShareActivity: checkSnbType : exception! " + mSnbTypePath);
		}

		return this.mSnbTypePath != null ? this.mSnbTypePath : null;
	}
	
	/**
	 * Queries the device policy through reflection with a null admin; a missing service or any
	 * reflection failure counts as allowed.
	 */
	private boolean isAllowWifiByDevicePolicy(Context context) {
		DevicePolicyManager mDPM = (DevicePolicyManager)context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean isAllowed = true;
		
		if (mDPM == null) {
			isAllowed = true;
		} else {
			try {
				isAllowed = (Boolean) mDPM.getClass().getMethod("getAllowWifi", ComponentName.class).invoke(mDPM, (Object) null);
			} catch (Exception e) {
				Log.w("[SBeam]", "DirectShareActivity: isAllowWifiByDevicePolicy: errmsg=[" + e + "]");
			}
		}
		if (!isAllowed) {
			Log.d("[SBeam]", "DirectShareActivity: isAllowWifiByDevicePolicy");
		}
		return isAllowed;
    }
	
	private boolean isAllowSBeamOnOperatorAirplaneMode(Context context) {
		boolean isAllowed = true;

		if ("CHM".equals(SystemProperties.get("ro.csc.sales_code"))
				&& isAirplaneModeOn(context)) {
			Log.d("[SBeam]", "The S-beam should not be turned on in Operator AirPlane mode");
			isAllowed = false;
		} else {
		   Log.d("[SBeam]", "DirectShareActivity: isAllowSBeamOnAirplaneMode");
		}
		return isAllowed;
	 }

	 /**
	  * Any nonzero AIRPLANE_MODE_ON setting counts as on, and a missing setting defaults to 0,
	  * meaning off.
	  */
	 private boolean isAirplaneModeOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
}
