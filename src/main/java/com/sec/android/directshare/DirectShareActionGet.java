/*
 * Turns a tap on a completed-transfer notification into a launch of the app that should open the
 * received content, then finishes without showing any screen of its own. onCreate reads the intent
 * extras and picks one of two dispatchers. sendActionView runs when there is no putMimeType extra
 * and opens one received file or URI. sendActionGet runs otherwise and mostly opens a target app
 * or the share folder. Both map a custom "text/DirectShare..." tag to a target package, component
 * or action, and the document branch combines existPackage, isInsideFolder and
 * getMimeTypeFromFile.
 */
package com.sec.android.directshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

public class DirectShareActionGet extends Activity {
	
	/**
	 * Folder name under external storage where received files are expected; both the path check in
	 * sendActionView and FULL_PATH are built from it.
	 */
	private final String SUB_PATH = "SBeamShare";
	/**
	 * Relative path passed as the start folder to the file manager and the document app; unlike
	 * the paths in sendActionView it is not built from Environment.getExternalStorageDirectory.
	 */
	private final String FULL_PATH = "sdcard"+"/"+SUB_PATH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		Intent fromNoti = getIntent();
		String notiFlag = fromNoti.getStringExtra("notiFlag");
		String putMimeType = fromNoti.getStringExtra("putMimeType");
		
		// Nothing is launched unless notiFlag holds the literal value "notiFlag" and the complete
		// extra is true; otherwise onCreate returns and the activity stays open without starting
		// anything.
		if("notiFlag".equals(notiFlag)){
			boolean isComplete = fromNoti.getBooleanExtra("complete", false);
			if(isComplete){
				// A missing putMimeType selects the view path, which reads the file name and
				// download type extras; any non-null putMimeType is itself the tag passed to
				// sendActionGet.
				if(putMimeType == null){
					String mFileName = fromNoti.getStringExtra("extra_file_path");
					String mimeType = fromNoti.getStringExtra("extra_download_mimetype");
					String Check = fromNoti.getStringExtra("extra_mediascanner_file_check");
					Uri uri = fromNoti.getParcelableExtra("extra_mediascanner_uri_check");
					sendActionView(mFileName,mimeType,Check,uri);
				} else {
					String Check = fromNoti.getStringExtra("extra_mediascanner_file_check");
					Uri uri = fromNoti.getParcelableExtra("extra_mediascanner_uri_check");
					sendActionGet(putMimeType,Check,uri);
				}
			}
		}
	}
	
	/**
	 * Matches mimetype against the custom tags in order and starts an ACTION_VIEW intent for the
	 * received item, calling finish after each launch so this activity does not stay in the back
	 * stack. The CLEAR_TOP and NEW_TASK flags on _intent apply to every branch that uses it; the
	 * note branch builds its own intent with its own flags.
	 */
	private void sendActionView(String FILE_PATH, String mimetype, String fileChack, Uri mUri){
		Intent _intent = new Intent();
		_intent.setAction(android.content.Intent.ACTION_VIEW);
		_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Both accepted check values open the URI as an image in the gallery package; with any
		// other check value nothing is started and finish is not reached.
		if(mimetype.equals("text/DirectShareGallery")){
			if(fileChack.equals("text/DirectShareGallery")){
				_intent.setDataAndType(mUri, "image/*");
				_intent.setPackage("com.sec.android.gallery3d");
				startActivity(_intent);
				finish();
			}else if(fileChack.equals("text/DirectShareVideos")){
				_intent.setDataAndType(mUri, "image/*");
				_intent.setPackage("com.sec.android.gallery3d");
				startActivity(_intent);
				finish();
			} 
		} else if(mimetype.equals("text/DirectShareMusic")){
			_intent.setDataAndType(mUri, "audio/*");
			startActivity(_intent);
			finish();
		} else if(mimetype.equals("text/DirectShareVideos")){
			_intent.setDataAndType(mUri, "video/*");
			startActivity(_intent);
			finish();
		} else if(mimetype.equals("text/DirectShareFile")){
			// The file tag does not open the file itself but reuses sendActionGet to open the
			// share folder listing, which ignores the empty check and the null URI.
			sendActionGet("text/DirectShareFile", "", null);
		} else if(mimetype.equals("text/DirectSharePolarisViewer") || mimetype.equals("text/DirectSharePolarisEditor")){
			// Packages are probed in this fixed order and the first installed one is used; the
			// last one is chosen without a check, so startActivity can still fail and reach the
			// catch below.
			String packageName = null;
			if(existPackage("com.qo.android.spec")) packageName = "com.qo.android.spec";
			else if(existPackage("com.qo.android.spf")) packageName = "com.qo.android.spf";
			else if(existPackage("com.infraware.polarisviewer4")) packageName = "com.infraware.polarisviewer4";
			else if(existPackage("com.infraware.polarisviewer5")) packageName = "com.infraware.polarisviewer5";
			else if(existPackage("com.infraware.polarisoffice5")) packageName = "com.infraware.polarisoffice5";
			else packageName = "com.infraware.polarisoffice4";
			Log.d("[SBeam]","DirectShareActionGet: "+packageName);
			try{
			    // Takes the text after the last dot, so "report.DOC" gives "DOC"; a name with no
			    // dot makes lastIndexOf return -1, and the whole name is used as the extension.
			    String fileExt = FILE_PATH.substring(FILE_PATH.lastIndexOf(".") + 1, FILE_PATH.length());
				File baseDir = new File(Environment.getExternalStorageDirectory()+"/"+SUB_PATH);
				File targetFile = new File(Environment.getExternalStorageDirectory()+"/"+SUB_PATH+"/"+FILE_PATH);
				// The file is opened only when its canonical path lies under the share folder; a
				// name such as "../x.doc" resolves outside it, and the activity just finishes.
				if(!isInsideFolder(baseDir, targetFile)){
					Log.e("[SBeam]","DirectShareActionGet: file is outside of "+SUB_PATH);
					finish();
					return;
				}
				_intent.setPackage(packageName);
				// The extension is lowercased and given a leading dot, so "DOC" is looked up as
				// ".doc"; an unknown extension yields a null type.
				_intent.setDataAndType(Uri.fromFile(targetFile), getMimeTypeFromFile("."+fileExt.toLowerCase()));
				startActivity(_intent);
				finish();
			} catch(ActivityNotFoundException e){
				Log.d("[SBeam]","DirectShareActionGet:  ActivityNotFoundException ");
				Uri uri = Uri.parse("market://details?id="+"com.infraware.polarisoffice4");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				finish();
			}
		} else if(mimetype.equals("text/DirectShareSNote")){
			Intent s_note_intent = new Intent(Intent.ACTION_VIEW);
            try {                        
            	Log.d("[SBeam]", "DirectShareActionGet: sendActionView : " + mUri.getPath());
                s_note_intent.setDataAndType(mUri, "application/snb");
                s_note_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(s_note_intent);
            } catch (ActivityNotFoundException e) {       
            	Log.e("[SBeam]", "DirectShareActionGet:  ActivityNotFoundException " + e);
            	// With no handler for this type, the app's own popup is shown in no_application
            	// mode; the finally block calls finish on both paths.
            	Intent i = new Intent("com.sec.android.directshare.DirectSharePopUp");
                i.putExtra("POPUP_MODE", "no_application");
                startActivity(i);    			
            } finally{
            	finish();
            }
		}
	}
	
	/**
	 * Opens the destination app for a tag when no single file is named, calling finish after each
	 * launch. An unmatched tag, or a gallery tag with any other check value, starts nothing and
	 * does not finish.
	 */
	private void sendActionGet(String mimeType, String fileChack, Uri uri){
		if(mimeType.equals("text/DirectShareGallery")){			
			if(fileChack.equals("text/DirectShareGallery")){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setPackage("com.sec.android.gallery3d");
				intent.setData(uri);
				startActivity(intent);
				finish();
			} else if (fileChack.equals("text/DirectShareVideos"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setPackage("com.sec.android.gallery3d");
				intent.setDataAndType(uri, "image/*");
				startActivity(intent);
				finish();
			}
		} else if(mimeType.equals("text/DirectShareMusic")){
			// Starts the music app's launcher activity through an explicit component; the received
			// URI is not passed.
			ComponentName cn = new ComponentName("com.sec.android.app.music","com.sec.android.app.music.MusicActionTabActivity");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(cn);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} else if(mimeType.equals("text/DirectShareVideos")){
			Intent _intent = new Intent();
			_intent.setAction(android.content.Intent.ACTION_VIEW);
			_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_intent.setDataAndType(uri, "video/*");
			startActivity(_intent);
			finish();
		} else if (mimeType.equals("text/DirectShareFile")){
			Intent intent = new Intent();
			intent.setClassName("com.sec.android.app.myfiles","com.sec.android.app.myfiles.MainActivity");
			// START_FOLDER and LAUNCH_MODE are extras read by the file manager component;
			// FULL_PATH points it at the share folder.
			intent.putExtra("START_FOLDER", FULL_PATH);
			intent.putExtra("LAUNCH_MODE","NFC_MODE");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} else if(mimeType.equals("text/DirectSharePolarisEditor")){
            // Opens the document app's file list through a custom action and passes the share
            // folder as extra_polaris_path.
            Intent intent = new Intent("com.infraware.polarisoffice4.ACTION_FILE_LIST");
            intent.putExtra("extra_polaris_path", FULL_PATH);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
		} else if(mimeType.equals("text/DirectShareSNote")){
			Intent s_note_intent = new Intent(Intent.ACTION_VIEW);
            try {
                // Same fallback as the note branch of sendActionView: a missing handler shows the
                // no_application popup, and finish runs either way.
                s_note_intent.setDataAndType(uri, "application/snb");
                s_note_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(s_note_intent);
            } catch (ActivityNotFoundException e) {
            	Log.e("[SBeam]", "DirectShareActionGet:  ActivityNotFoundException " + e);
            	Intent i = new Intent("com.sec.android.directshare.DirectSharePopUp");
                i.putExtra("POPUP_MODE", "no_application");
                startActivity(i);    	
            } finally{
            	finish();
           }
		}
	}
	/**
	 * Expects a dotted extension such as ".pdf". ".hwp" is answered directly before MimeTypeMap is
	 * consulted, and MimeTypeMap returns null when it has no mapping. The ".hwp" match is exact
	 * and case-sensitive, so the caller lowercases first.
	 */
	public String getMimeTypeFromFile(String path) {
	    MimeTypeMap type = MimeTypeMap.getSingleton();
	    return 
	            (path.equals(".hwp")) ? ("application/hwp")
	            : type.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
	}
	
	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
	 * test. The separator added to basePath keeps a sibling such as "SBeamShareX/a" from matching,
	 * and the base folder itself is rejected. If either path cannot be resolved, the IOException
	 * makes the result false.
	 */
	private boolean isInsideFolder(File base, File file){
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch(IOException e){
			return false;
		}
	}
	
	/**
	 * Checks whether a package is installed by asking PackageManager for its ApplicationInfo. The
	 * name is lowercased first, and NameNotFoundException means the package is absent, so the
	 * method returns false.
	 */
	private boolean existPackage(String packageName){
		Log.d("[SBeam]", "DirectShareActionGet:  existPackage :" + packageName);
		boolean exists = false;
		PackageManager pm = this.getPackageManager();
		try {
			pm.getApplicationInfo(packageName.toLowerCase(), PackageManager.GET_META_DATA);
			return true;
		} catch(PackageManager.NameNotFoundException e){
			return exists;
		}
	}
}
