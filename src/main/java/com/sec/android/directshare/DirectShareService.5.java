package com.sec.android.directshare;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.sec.android.directshare.ui.NfcDisConnectActivity;
import com.sec.android.directshare.ui.NotiManager;
import com.sec.android.directshare.utils.Launcher;
import com.sec.android.directshare.utils.SessionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Semaphore;

public class DirectShareService extends Service implements WifiP2pManager.ChannelListener, WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener, WifiP2pManager.PeerListListener {

	private String mDeviceName;

	private DownloadInfo mDownloadInfo;

	private Semaphore mDownloadLock;

	private int mDownloadCount;

	private int mDownloadedCount;

	private int mMediaScanCount;

	private int mScanActionCount;

	private long mNextDownloadStateTime;

	private int mLastPercent;

	private final String SUB_PATH;

	private int mState;

	private Semaphore mStateLock;

	long mSumReadByte;

	long mMaxFileSize;

	int mMaxCount;

	private int updateDownloadCount;

	private FileDownThread mThread;

	private ControlThread mControlThread;

	private NotiManager mNotiManager;

	private SessionInfo mSessionInfo;

	private String mVideoFileName;

	private Uri mVideoUri;

	private Handler mHandler;

	class FileDownThread extends Thread {
		String mServerIp = null;

		String mSubPath = null;

		String mFileName = null;

		String mOldFileName = null;

		String mMimeType = null;

		long mMaxfilesize = 0;

		long mFileLength = 0;

		long mTotalReadBytes = 0;

		boolean mDownThreadFlag = false;

		MediaScannerConnection msc;

		public FileDownThread(String ip, String subpath, String filename, long filelength, String mimeTypedate, long maxfilesize) {
			mServerIp = ip;
			mFileName = filename;
			mOldFileName = filename;
			mSubPath = subpath;
			mFileLength = filelength;
			mMimeType = mimeTypedate;
			mMaxfilesize = maxfilesize;
			mTotalReadBytes = 0;
		}

		public void setFlag(boolean flag) {
			mDownThreadFlag = flag;
		}

		public boolean getFlag() {
			return mDownThreadFlag;
		}

		// Builds the next free name: "name.ext" -> "name(1).ext", "name(n).ext" -> "name(n+1).ext"
		public String FileCheck(String oldFileName) {
			// Runs on every name check, so a ".nomedia" file in the download folder cannot hide
			// received files from the media scanner.
			DelNoMedia();
			String strCheck = oldFileName;
			String str = null, fileName = "", subfileName = null, fileExtensionName = "";
			try {
				fileExtensionName = strCheck.substring(strCheck.lastIndexOf(".") + 1, strCheck.length());

				fileName = strCheck.substring(0, strCheck.lastIndexOf("."));
				// When the base name has no parentheses, this substring gets an end index of -1
				// and throws, so the catch below produces "name(1).ext".
				subfileName = fileName.substring(fileName.lastIndexOf("(") + 1, fileName.lastIndexOf(")"));

				if (fileName.length() == fileName.lastIndexOf(")") + 1) {
					str = fileName.substring(0, fileName.lastIndexOf("(") + 1);
					// Only an all-digit suffix is incremented, so "a(x).jpg" becomes
					// "a(x)(1).jpg". A suffix too large for int fails in parseInt and also ends in
					// the catch.
					boolean isLong = subfileName.matches("[0-9]+");

					if (isLong) {

						int incrementInt = Integer.parseInt(subfileName);
						incrementInt = incrementInt + 1;

						fileName = str + incrementInt;
						strCheck = fileName + ")." + fileExtensionName;

					} else {
						strCheck = fileName + "(1)." + fileExtensionName;
					}

				} else {
					strCheck = fileName + "(1)." + fileExtensionName;
				}

			} catch (Exception e) {
				strCheck = fileName + "(1)." + fileExtensionName;
			}
			return strCheck;
		}

		/**
		 * The separator is appended so that a sibling folder sharing the prefix, such as "Foo2"
		 * next to "Foo", does not count as inside. Canonical paths resolve ".." and symlinks
		 * before the comparison.
		 */
		private boolean isInside(File base, File f) throws IOException {
			String basePath = base.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(basePath);
		}

		private void DelNoMedia() {
			File f = new File(Environment.getExternalStorageDirectory() + "/" + SUB_PATH + "/" + ".nomedia");
			if (f.exists()) {
				try { // Delete if exist
					f.delete();
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void run() {
			File exPath = new File(Environment.getExternalStorageDirectory(), SUB_PATH);
			File tmpPath = new File(Environment.getExternalStorageDirectory(), SUB_PATH + "/TMP");
			File s_notePath = null;

			if (!exPath.exists()) {
				exPath.mkdir();
			}

			if (!tmpPath.exists()) {
				tmpPath.mkdir();
			}
			if (mMimeType.equals("text/DirectShareSNote")) {
				s_notePath = new File(Environment.getExternalStorageDirectory(), getSnbFolderName());
				if (!s_notePath.exists()) {
					s_notePath.mkdir();
				}
			}

			// A flag already set means the transfer was cancelled before it started, so nothing is
			// done.
			if (!mDownThreadFlag) {
				try {

					// Each folder segment is URL-encoded on its own so the slashes survive. For
					// example, "/DCIM/x.jpg" splits into "" and "DCIM", giving "/DCIM/x.jpg"
					// again.
					String ff = mSubPath.replace(mFileName, "");
					String subpath = "";

					String[] arrSubPath = ff.split("/");
					for (int index = 0; index < arrSubPath.length; index++) {
						subpath += URLEncoder.encode(arrSubPath[index], "UTF-8") + "/";
					}
					String FileName = URLEncoder.encode(mFileName, "UTF-8");
					subpath += FileName;

					String url = "http://" + mServerIp + ":15000" + subpath;

					File f1 = new File(tmpPath, mFileName + ".tmp");
					if (!f1.exists()) {
						f1.renameTo(f1);
					} else {
						// If a temp file of that name already exists, the download is written
						// straight into exPath under the next free name.
						do {
							mFileName = FileCheck(mFileName);
							f1 = new File(exPath, mFileName);
						} while (f1.exists());
						f1.renameTo(f1);
					}

					// The file name comes from the sending device, so a name holding separators or
					// ".." could resolve outside exPath; it is rejected here, before any byte is
					// written.
					if (!isInside(exPath, f1)) {
						Log.e("[SBeam]", "DirectShareService: FileDownThread: invalid file name=[" + mFileName + "]");
						auditLog(false, "Downloading file " + mFileName + " from device " + mServerIp + " using NFC failed");
						onError(mDownThreadFlag, mFileLength);
						return;
					}

					boolean downloadReturn;
					try {
						downloadReturn = downloadFile(url, f1, mFileLength, mFileName, mOldFileName, mMaxFileSize);
					} catch (Exception e) {
						Log.e("[SBeam]", "DirectShareService: FileDownThread: downloadFile() failed, errmsg=[" + e.getMessage() + "]");
						auditLog(false, "Downloading file " + mFileName + " from device " + mServerIp + " using NFC failed");
						onError(mDownThreadFlag, mFileLength);
						return;
					}

					if (!downloadReturn) {
						if (!mDownThreadFlag) {
							Log.e("[SBeam]", "DirectShareService: FileDownThread: downloadFile() failed");
						}
						auditLog(false, "Downloading file " + mFileName + " from device " + mServerIp + " using NFC failed");
						onError(mDownThreadFlag, mFileLength);
						return;
					}
					// The final name is chosen only after the download, since a file of that name
					// may have appeared in the meantime.
					File f = new File(exPath, mFileName);
					if (mMimeType.equals("text/DirectShareSNote")) {
						f = new File(s_notePath, mFileName);
					}
					if (f.exists()) {
						do {
							mFileName = FileCheck(mFileName);
							if (mMimeType.equals("text/DirectShareSNote")) {
								f = new File(s_notePath, mFileName);
							} else {
								f = new File(exPath, mFileName);
							}
						} while (f.exists());
					}
					File destDir = mMimeType.equals("text/DirectShareSNote") ? s_notePath : exPath;
					// The name is checked again after renaming, against the folder the file is
					// actually moved to. The downloaded temp file is deleted so a rejected
					// transfer leaves nothing behind.
					if (!isInside(destDir, f)) {
						f1.delete();
						Log.e("[SBeam]", "DirectShareService: FileDownThread: invalid file name=[" + mFileName + "]");
						auditLog(false, "Downloading file " + mFileName + " from device " + mServerIp + " using NFC failed");
						onError(mDownThreadFlag, mFileLength);
						return;
					}
					f1.renameTo(f);

					mDownloadedCount += 1;
					// The scan count goes up before removeDownloadList, so the "list empty and no
					// scans pending" check in onScanCompleted and onError cannot stop the service
					// while this file still waits for its scan. It is changed under mDownloadLock
					// because the scanner callback decrements it on another thread.
					lock(mDownloadLock);
					mMediaScanCount += 1;
					unlock(mDownloadLock);

					removeDownloadList(mOldFileName);

					auditLog(true, "Downloading file " + mFileName + " from device " + mServerIp + " using NFC succeeded");

					// msc must be set before connect, because the scanner callbacks call it.
					msc = new MediaScannerConnection(DirectShareService.this, mScanClient);
					msc.connect();

				} catch (Exception e) {
					Log.e("[SBeam]", "DirectShareService: FileDownThread: " + "errmsg=[" + e.getMessage() + "]");
					onError(mDownThreadFlag, mFileLength);
				}
			}
		}

		private MediaScannerConnection.MediaScannerConnectionClient mScanClient = new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				// The path is rebuilt from mFileName, so it must match the folder chosen in run().
				File exPath = new File(Environment.getExternalStorageDirectory(), SUB_PATH);
				if (mMimeType.equals("text/DirectShareSNote")) {
					exPath = new File(Environment.getExternalStorageDirectory(), getSnbFolderName());
				}
				File f = new File(exPath, mFileName);
				msc.scanFile(f.getAbsolutePath(), null);
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				Log.d("[SBeam]", "DirectShareService: onScanCompleted: filePath=[" + path + "] uri =[" + uri + "]");
				if ("text/DirectShareGallery".equals(mMimeType)) {
					// Single quotes are doubled to keep the path a valid SQL string literal, so
					// "it's.jpg" becomes "it''s.jpg".
					String queryText = path.replace("'", "''");
					Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " = '" + queryText + "'", null, null);
					boolean isImageEndcursor = imageCursor.moveToNext();

					imageCursor.close();

					Cursor videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " = '" + queryText + "'", null, null);
					boolean isVideoRecentCursor = videoCursor.moveToNext();

					videoCursor.close();

					if (isImageEndcursor || isVideoRecentCursor) {
						downloadFileScanned(mFileName, "text/DirectShareGallery", mDeviceName, uri);
					}

				} else if ("text/DirectShareVideos".equals(mMimeType)) {
					String queryText = path.replace("'", "''");
					Cursor videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " = '" + queryText + "'", null, null);
					boolean isVideoRecentCursor = videoCursor.moveToNext();

					videoCursor.close();
					// A subtitle reports the video scanned before it in this service, reusing
					// mVideoFileName and mVideoUri.
					if (subtitleFormat(queryText)) {
						downloadFileScanned(mVideoFileName, "text/DirectShareVideos", mDeviceName, mVideoUri);
					}
					if (isVideoRecentCursor) {
						mVideoFileName = mFileName;
						mVideoUri = uri;
						downloadFileScanned(mFileName, "text/DirectShareVideos", mDeviceName, uri);
					}
				} else if ("text/DirectShareSNote".equals(mMimeType)) {
					Uri uri_snote = Uri.fromFile(new File(path));
					downloadFileScanned(mFileName, "text/DirectShareSNote", mDeviceName, uri_snote);
				} else {
					downloadFileScanned(mFileName, mMimeType, mDeviceName, uri);
				}

				msc.disconnect();
				lock(mDownloadLock);
				mMediaScanCount--;
				int downloadListCount = mDownloadInfo.file.size();
				Log.d("[SBeam]", "DirectShareService: onScanCompleted: mMediaScanCount=[" + mMediaScanCount + "], file size=[" + downloadListCount + "]");
				// The service stops only when no files remain queued, no scans are pending, and
				// the state is 119. mDownloadLock is released before mStateLock is taken, so the
				// two are never held together.
				if (downloadListCount == 0 && mMediaScanCount == 0) {
					unlock(mDownloadLock);
					lock(mStateLock);

					switch (mState) {
					case 119:
						unlock(mStateLock);
						stopService();
						break;

					default:
						unlock(mStateLock);
						break;
					}
				} else {
					unlock(mDownloadLock);
				}
			}
		};

		private void onError(boolean down_flag, long file_size) {
			lock(mStateLock);
			switch (mState) {
			case 105:
				unlock(mStateLock);

				removeDownloadList(mOldFileName);

				// A true flag means the transfer was cancelled, so no error is reported and totals
				// are left alone.
				if (!down_flag) {
					if (mDownloadInfo.mTotalFile == 1) {
						notifyDownloadError(205);
						stopService();
					} else {
						lock(mDownloadLock);
						if (mDownloadInfo.file.size() > 0) {
							// The failed file is taken out of the running totals so the overall
							// percentage stays in range. For example, totals of 300 bytes with 150
							// read, and a failed 100-byte file with 40 read, become 200 and 110,
							// which gives 55%.
							mMaxCount -= 1;
							mMaxFileSize -= file_size;
							mSumReadByte -= mTotalReadBytes;

							Log.d("[SBeam]", "DirectShareService: onError: mMaxCount=[" + mMaxCount + "]");
							Log.d("[SBeam]", "DirectShareService: onError: mMaxFileSize=[" + mMaxFileSize + "], mSumReadByte=[" + mSumReadByte + "]");
						} else {
							if (mDownloadInfo.file.size() == 0) {
								if (mDownloadedCount == 0) {
									notifyDownloadError(205);
								} else if (mMediaScanCount == 0) {
									stopService();
								}
							}
						}
						unlock(mDownloadLock);
					}
				}
				break;

			case 111:
				unlock(mStateLock);
				removeDownloadList(mOldFileName);
				if (mDownloadCount == 0) {
					stopService();
				}
				break;

			default:
				unlock(mStateLock);
				Log.w("[SBeam]", "DirectShareService: onError: invalid state=[" + getStateString(mState) + "]");
				break;
			}
		}

		/**
		 * Returns false on cancel, connection failure or a read error. Other exceptions propagate,
		 * and run() treats them as a failure too.
		 */
		private boolean downloadFile(String url, File f, long file_size, String newfilename, String oldfilename, long maxFileSize) throws Exception {
			URL u;
			HttpURLConnection c = null;
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			final int downloadBufferSize = 32 * 1024;
			final int connectTimeout = 30 * 1000;
			byte[] downloadBuffer = new byte[downloadBufferSize];

			long timeout = System.currentTimeMillis();
			long startTime = timeout;

			// Retry the connection on socket errors until the connect timeout expires
			while (true) {
				timeout = System.currentTimeMillis();
				if (startTime + connectTimeout < timeout) {
					Log.w("[SBeam]", "DirectShareService: downloadFile: connect timeout");
					return false;
				}

				// The cancel flag is checked before each connection attempt.
				if (mThread.getFlag()) {
					if (c != null) {
						c.disconnect();
					}
					return false;
				}

				try {
					u = new URL(url);
					Log.d("[SBeam]", "DirectShareService: downloadFile : [" + url + "]");
					c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
					c.setRequestMethod("GET");
					c.setDoInput(true);
					c.setDefaultUseCaches(false);
					c.setDoOutput(true);
					c.setConnectTimeout(connectTimeout);
					c.connect();
					int responseCode = c.getResponseCode();
					if (responseCode != HttpURLConnection.HTTP_OK) {
						Log.e("[SBeam]", "DirectShareService: downloadFile: invalid response code=[" + responseCode + "]");
						c.disconnect();
						return false;
					}
				} catch (SocketTimeoutException ex) {
					Log.e("[SBeam]", "DirectShareService: downloadFile: [" + newfilename + "]" + ex);
					if (c != null) {
						c.disconnect();
					}
					return false;
				} catch (SocketException ex) {
					Log.e("[SBeam]", "DirectShareService: downloadFile: [" + newfilename + "]" + ex);
					if (c != null) {
						c.disconnect();
						c = null;
					}
					sleep(100);
					continue;
				} catch (IOException ex) {
					Log.e("[SBeam]", "DirectShareService: downloadFile: [" + newfilename + "]" + ex);
					if (c != null) {
						c.disconnect();
					}
					return false;
				}
				break;
			}

			inputStream = c.getInputStream();

			fileOutputStream = new FileOutputStream(f);
			int byteRead = -1;
			int count = 0;

			startDownload(file_size, maxFileSize, oldfilename, mDeviceName);
			long oldTime = 0;
			try {
				while (true) {
					byteRead = inputStream.read(downloadBuffer);
					if (byteRead == -1) {
						break;
					}

					if (mThread.getFlag()) {
						break;
					}

					fileOutputStream.write(downloadBuffer, 0, byteRead);
					lock(mDownloadLock);
					count++;
					mTotalReadBytes += byteRead;
					mSumReadByte += byteRead;

					// For example, 5 MB read of 20 MB gives 25. A zero mMaxFileSize throws
					// ArithmeticException, which run() handles through onError.
					int persent = (int) (mSumReadByte * 100 / mMaxFileSize);

					timeout = System.currentTimeMillis();
					// Progress goes out only when the percentage rises and at least 100 ms have
					// passed. The lock is released before the listeners are called.
					if (mLastPercent < persent && mNextDownloadStateTime < timeout) {
						mLastPercent = persent;
						mNextDownloadStateTime = timeout + 100;
						unlock(mDownloadLock);
						if (mControlThread != null) {
							mControlThread.sendDownloadState(persent);
						}
						Log.w("[SBeam]", "DirectShareService: ----#cmd= send[CMD_DOWNLOAD_STATE] " + persent);

						updateDownloadProgress(mSumReadByte, mDeviceName, updateDownloadCount, mMaxCount);
						// Separately limits the notification to once every 300 ms.
						if (System.currentTimeMillis() >= oldTime) {
							DownLoadstateNotification(mDeviceName, mSumReadByte);
							oldTime = System.currentTimeMillis() + 300;
						}
					} else {
						unlock(mDownloadLock);
					}
				}
			} catch (IOException e) {
				Log.e("[SBeam]", "DirectShareService: downloadFile: " + e);
				inputStream.close();
				fileOutputStream.close();
				c.disconnect();
				return false;
			}

			if (mThread.getFlag()) {
				inputStream.close();
				fileOutputStream.close();
				c.disconnect();
				return false;
			}

			if (count % 10 != 0) {
				updateDownloadProgress(mSumReadByte, mDeviceName, updateDownloadCount, mMaxCount);
			}

			inputStream.close();
			fileOutputStream.close();
			c.disconnect();

			String filePath = null;
			if (mMimeType.equals("text/DirectShareSNote")) {
				// The path reported to the sender uses the sender's original name, not the renamed
				// local one.
				filePath = Environment.getExternalStorageDirectory() + "/" + getSnbFolderName() + "/" + oldfilename;
			} else {
				filePath = Environment.getExternalStorageDirectory() + "/" + SUB_PATH + "/" + oldfilename;
			}
			// Capped so the shown file count never goes above mMaxCount.
			if (updateDownloadCount < mMaxCount) {
				updateDownloadCount++;
			}
			sendDownloadEndOnefile(filePath);

			return true;
		}
	}

	private void downloadFileScanned(String fileName, String mimeType, String deviceName, Uri uri) {
		mScanActionCount++;
		// The launch entry is added only once scans reach mMaxCount, but the broadcast goes out
		// for every file.
		if (mScanActionCount >= mMaxCount) {
			Launcher builder = new Launcher(getApplication(), mimeType, uri, fileName);
			Intent intent = builder.build();
			mNotiManager.addDownloaded(intent, deviceName);
		}

		Intent broadcast;
		broadcast = new Intent("com.sec.android.directshare.DOWNLOAD_SCANNER_ACTION");
		broadcast.setPackage("com.sec.android.directshare");
		broadcast.putExtra("filepath", fileName);
		broadcast.putExtra("mimetype", mimeType);
		broadcast.putExtra("device_name", deviceName);
		broadcast.putExtra("uri", uri);
		broadcast.putExtra("scancount", mScanActionCount);
		broadcast.putExtra("totalCount", mMaxCount);
		sendBroadcast(broadcast);
	}

	private void notifyDownloadError(int errcode) {
		Log.d("[SBeam]", "DirectShareService: notifyDownloadError: errcode=[" + getErrorString(errcode) + "]");
		switch (errcode) {
		case 201:
		case 202:
		case 203:
			mHandler.sendEmptyMessage(102);
			break;
		case 205:
			mHandler.sendEmptyMessage(101);
			break;
		}

		Intent broadcast = new Intent("com.sec.android.directshare.DOWNLOAD_ERROR_ACTION");
		broadcast.setPackage("com.sec.android.directshare");
		broadcast.putExtra("errorcode", errcode);
		sendBroadcast(broadcast);
	}

	private void sendDownloadFileInfo(boolean downloading, int progress, int count, int totalCount, String filename) {

		Intent broadcast = new Intent("com.sec.android.directshare.DOWNLOAD_INFO_ACTION");
		broadcast.setPackage("com.sec.android.directshare");
		broadcast.putExtra("state", downloading);

		// Nothing is broadcast when downloading is false.
		if (downloading) {
			broadcast.putExtra("session", mSessionInfo);
			broadcast.putExtra("progress", progress);
			broadcast.putExtra("count", count);
			broadcast.putExtra("totalCount", totalCount);
			broadcast.putExtra("filename", filename);

			sendBroadcast(broadcast);
		}
	}

	private void startDisconnectUi() {
		Intent intent = new Intent(this, NfcDisConnectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// NEW_TASK is required to start an activity from a Service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage("com.sec.android.directshare");
		startActivity(intent);
	}

	private void stopDisconnectUi(int opt) {
		Intent intent = new Intent("com.sec.android.directshare.STOP_DISCONNECT_UI_ACTION");
		intent.putExtra("opt", opt);
		intent.setPackage("com.sec.android.directshare");
		Log.d("[SBeam]", "DirectShareService: stopDisconnectUi, opt=[" + opt + "]");
		// Sticky, so a receiver registered after this call still gets the last value.
		sendStickyBroadcast(intent);

	}

}
