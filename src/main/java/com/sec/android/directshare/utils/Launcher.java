/*
 * Turns a share-type tag into an Intent that opens the received content in a viewing app. The
 * constructor stores the context, tag, content URI and a file name relative to the downloads
 * folder. build() picks one private builder by exact tag match and returns its Intent, or null for
 * an unknown tag or for an office file whose path leaves that folder. Most builders read only the
 * URI, the office builder reads only the file name, and the files builder reads neither.
 * showActivityNotFound() is separate and opens the popup activity in its no-application mode.
 */
package com.sec.android.directshare.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.sec.android.directshare.DirectSharePopUp;

import java.io.File;
import java.io.IOException;

public class Launcher {

	/**
	 * Names the downloads directory; it is both the root that office file names are resolved under
	 * and the start folder passed to the file browser.
	 */
	private final String SUB_PATH = Environment.DIRECTORY_DOWNLOADS;
	
	private String mAppMimeType = null;
	private Uri mUri = null;
	private String mFilePath = null;
	private Context mContext = null;
	
	/**
	 * No argument is checked here; build() calls equals on appMimeType, so it must be non-null.
	 */
	public Launcher(Context context, String appMimeType, Uri uri, String filePath) {
		mContext = context;
		mAppMimeType = appMimeType;
		mUri = uri;
		mFilePath = filePath;
	}
	
	public Intent build() {
	    Log.d("[SBeam]", "Launcher: build : " + mAppMimeType);
		// Both office tags (editor and viewer) share getOfficeIntent; a tag matching none of the
		// listed strings, e.g. "text/plain", falls through to null.
		Intent i = mAppMimeType.equals("text/DirectShareGallery") ? getGalleryIntent() :
				mAppMimeType.equals("text/DirectShareVideos") ? getVideoIntent() :
						mAppMimeType.equals("text/DirectShareKMemo") ? getKMemoIntent() :
								mAppMimeType.equals("text/DirectShareSNote") ? getNoteIntent() : 
								!mAppMimeType.equals("text/DirectSharePolarisEditor") && !mAppMimeType.equals("text/DirectSharePolarisViewer") ? mAppMimeType.equals("text/DirectShareMusic") ? getMusicIntent() :
										mAppMimeType.equals("text/DirectShareFile") ? getFilesIntent() : null : getOfficeIntent();
		return i;
	}
	
	public void showActivityNotFound() {
	    Log.d("[SBeam]", "Launcher: showActivityNotFound : " + mAppMimeType);
        // The explicit class set below decides the target; the action and package only describe
        // it.
        Intent intent = new Intent("com.sec.android.directshare.DirectSharePopUp");
        intent.putExtra("POPUP_MODE", "no_application");
        intent.putExtra("from_service", true);
        intent.setPackage("com.sec.android.directshare");
        intent.setClass(mContext, DirectSharePopUp.class);
        mContext.startActivity(intent);
	}
	
	private Intent getGalleryIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(mUri, "image/*");
		// Restricting to one package means no other image viewer is offered when that app cannot
		// handle the URI.
		intent.setPackage("com.sec.android.gallery3d");
		return intent;
	}
	
	private Intent getVideoIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(mUri, "video/*");
		return intent;
	}
	
	private Intent getKMemoIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setDataAndType(mUri, "application/vnd.samsung.android.memo");
		intent.setPackage("com.samsung.android.app.memo");
		return intent;
    }
	
	private Intent getNoteIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String mime = "application/snb";
		// The type is chosen by the suffix of the URI path: "/Download/a.spd" gives
		// application/spd, and any other name gives application/snb.
		String path = mUri.getPath();
		if(path.endsWith(".spd")) {
			mime = "application/spd";
		}
		intent.setDataAndType(mUri, mime);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return intent;
    }
	
	
	private Intent getOfficeIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Takes the text after the last dot; with no dot lastIndexOf gives -1, so the whole name
		// is taken. For example "dir/report.DOCX" gives "DOCX", lowercased to ".docx" below.
		String fileExt =  mFilePath.substring(mFilePath.lastIndexOf(".") + 1, mFilePath.length());
		File baseDir = new File(Environment.getExternalStorageDirectory() + "/" + SUB_PATH);
		File target = new File(Environment.getExternalStorageDirectory() + "/" + SUB_PATH + "/" + mFilePath);
		// Canonical resolution turns a name such as "../x.doc" into a path outside downloads,
		// which is refused by returning null, the same result as an unknown tag.
		if (!isInsideDir(baseDir, target)) {
			Log.d("[SBeam]", "Launcher: getOfficeIntent : path outside of " + SUB_PATH);
			return null;
		}
		intent.setDataAndType(Uri.fromFile(target), getMimeTypeFromFile("." + fileExt.toLowerCase()));
		return intent;
	}
	
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator stops a sibling such as ".../Download2/a.doc" from matching
			// the base ".../Download"; the base directory itself never counts as inside, so an
			// empty file name fails.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			// Any canonicalisation failure is treated as outside.
			return false;
		}
	}
	
    private Intent getMusicIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(mUri, "audio/*");
        return intent;
    }
	
	private Intent getFilesIntent() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// An explicit component with no action or data; the folder and launch mode travel only as
		// extras.
		intent.setClassName("com.sec.android.app.myfiles", "com.sec.android.app.myfiles.MainActivity");
		intent.putExtra("START_FOLDER", SUB_PATH);
		intent.putExtra("LAUNCH_MODE", "NFC_MODE");
		return intent;
	}
	
	/**
	 * Expects ".ext". The .hwp type is fixed here; other extensions go through the platform map,
	 * which yields null for extensions it does not know.
	 */
	private String getMimeTypeFromFile(String filePath) {
		String mimetype;
		MimeTypeMap type = MimeTypeMap.getSingleton();
		
		if(filePath.equals(".hwp")) {
			mimetype = "application/hwp";
		} else {
			mimetype = type.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(filePath));
		}

		return mimetype;
	}
}
