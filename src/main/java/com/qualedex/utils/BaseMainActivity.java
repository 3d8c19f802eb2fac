/*
 * Bridges static calls from native game code to Android services, all running through one static
 * activity pointer and application context that onCreate stores for the static methods. It covers
 * runtime storage permissions, store and settings links, saving or printing raw RGBA pixel buffers
 * as PNG, copying a bundled PDF out for a viewer, device and app info, and analytics events sent
 * to Firebase and/or Amplitude depending on ConfigUtils flags. It also manages on-demand asset
 * packs and reads install-referrer campaign data, and results reach native code through
 * sendNativeResponseOnOpenGLThread-style callbacks. initTracking must run before any tracking
 * call, and initializeAssetPackManager must run before asset-pack queries and before onDestroy.
 */
package com.qualedex.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.amplitude.api.Amplitude;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.dlabs.activity.PrintDialogActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMainActivity extends UtilActivity
{
	public static final boolean DEBUG_BASEMAINACTIVITY = false;
	/**
	 * Body is empty, so a call has no effect beyond building its string argument; logWarn and
	 * logInfo below behave the same way.
	 */
	protected static void logDebug(String tag, String text)
	{
	}

	private static void logWarn(String tag, String text, Throwable e)
	{
	}
	private static void logInfo(String tag, String text)
	{
	}

	public static final String TAG = "BaseMainActivity";

	private static FirebaseAnalytics firebaseAnalytics = null;
	/**
	 * Set by both onCreate overloads; every static bridge method that needs an Activity
	 * (startActivity, permission checks, package name) goes through it, so none may be called
	 * before an instance has been created.
	 */
	private static BaseMainActivity thisStaticPointer;
	/**
	 * Application context kept next to the activity pointer for calls that need only a Context,
	 * such as content resolver, assets, connectivity and asset packs.
	 */
	private static Context myAppContext;

	private static boolean waitForWifiConfirmationShown = false;

	/**
	 * Created and given its listener by initializeAssetPackManager; onDestroy,
	 * getAbsoluteAssetPath and downloadAssetPack all dereference it.
	 */
	private static AssetPackManager assetPackManager;
	private static AssetPackStateUpdateListener assetPackStateUpdateListener;

	/**
	 * Each ordinal is sent as the permission request code and read back by indexing values() in
	 * onRequestPermissionsResult, so reordering or inserting constants changes which case a
	 * pending result maps to.
	 */
	private enum PermissionRequestCode {
		twitter_write_external,
		photo_write_external
	}

	public BaseMainActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisStaticPointer = this;
		myAppContext = getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState, ConfigUtils.ProjectConfig projectConfig) {
		super.onCreate(savedInstanceState, projectConfig);
		thisStaticPointer = this;
		myAppContext = getApplicationContext();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When the flag is set, the activity is forced back to sensor portrait and the flag is
		// cleared, so this reset happens once per pause that follows setting it.
		if (NativeUtilsSocial.facebookAppStarted)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			NativeUtilsSocial.facebookAppStarted = false;
		}
	}

	public void onResume() {
		super.onResume();
		logDebug("@@@", "@@@ ON_RESUME");
	}

	protected void onDestroy()
	{
		logDebug("@@@", "on Destroy");
		// Removes the listener that initializeAssetPackManager registered, so the static manager
		// stops calling back into code tied to this activity.
		assetPackManager.unregisterListener(assetPackStateUpdateListener);
		super.onDestroy();
	}

    @Override
	public void onAttachedToWindow()
	{
        super.onAttachedToWindow();
	}

    protected void onRestart() {
        super.onRestart();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
	}

    // Forwards the permission result to the native side
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Below Marshmallow, permissions are granted at install and no result needs forwarding; an
        // empty result array means the request was interrupted, and native code is not notified.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        if(grantResults.length <= 0)
            return;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Converts the request code back to the enum by ordinal, matching the ordinal() passed to
        // requestPermissions in isPermissionStatusDetermined.
        PermissionRequestCode permissionRequestCode = PermissionRequestCode.values()[requestCode];
        logDebug("Permission", "Request Code: " + permissionRequestCode + " Permission: " + permissions[0] + " was " + grantResults[0]);
        switch (grantResults[0]) {
            case PackageManager.PERMISSION_DENIED:
                {
                    // The rationale flag is saved so that isPermissionStatusDetermined can later
                    // tell a plain denial (true, ask again) from a "don't ask again" denial
                    // (false, stop asking).
                    boolean shouldShowRationale = shouldShowRequestPermissionRationale(permissions[0]);
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(thisStaticPointer);
                    SharedPreferences.Editor sharedPrefChangeValue = sharedPref.edit();
                    switch (permissionRequestCode) {
                        case twitter_write_external: {
                            sharedPrefChangeValue.putBoolean("PERMISSION_CAMERA_RATIONALE", shouldShowRationale);
                            // This branch saves asynchronously with apply, while the photo branch
                            // saves synchronously with commit before notifying native code.
                            sharedPrefChangeValue.apply();
                            // Native code gets result group 6 with a code per case: 603 and 601
                            // for denied, 602 and 600 for granted, depending on which request it
                            // was.
                            sendNativeResponseOnOpenGLThread(6, 603);
                        }
                        break;
                        case photo_write_external: {
                            sharedPrefChangeValue.putBoolean("PERMISSION_PHOTO_RATIONALE", shouldShowRationale);
                            sharedPrefChangeValue.commit();
                            sendNativeResponseOnOpenGLThread(6, 601);
                        }
                        break;
                    } //end SWITCH - Switch sulla permission che abbiamo ricevuto
                }
            break;//end CASE DENIED
            case PackageManager.PERMISSION_GRANTED: {
                switch (permissionRequestCode) {
                    case twitter_write_external: {
                        sendNativeResponseOnOpenGLThread(6, 602);
                    }
                    break;
                    case photo_write_external: {
                        sendNativeResponseOnOpenGLThread(6, 600);
                    }
                    break;
                }
            }
          break;//end CASE GRANTED
        } //end SWITCH
    } //end onRequestPermissionsResult


	/**
	 * Returns true when no further prompt is pending, meaning the permission is granted or the
	 * user chose not to be asked again. It returns false when it is denied but may still be asked,
	 * and in that case it also shows the system prompt if requestPermissonOnAsked is set. Example:
	 * on first use, no preference exists, so the rationale flag defaults to true and a denied
	 * permission gives false plus a request. After a "don't ask again" denial, the stored flag is
	 * false, so the result is true even though access is still denied.
	 */
	private boolean isPermissionStatusDetermined(String selectedPermission, PermissionRequestCode permissionRequestCode, boolean requestPermissonOnAsked)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			logDebug("Permission", "Permission is granted");
			return true;
		} else {
			switch (permissionRequestCode) {
				case photo_write_external: {
					// Above Android 10 the photo case needs no runtime permission, since
					// takeScreenshot writes through MediaStore there, so it counts as determined.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
						return true;
					}
				} break;
				default: break;
			}
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(thisStaticPointer);
		// Defaults to true so that a permission never asked before is treated as askable.
		boolean shouldShowRequestPermissionRationale = true;

		switch(permissionRequestCode)
		{
			case twitter_write_external:
			{
				shouldShowRequestPermissionRationale = sharedPref.getBoolean("PERMISSION_CAMERA_RATIONALE", shouldShowRequestPermissionRationale);
			}break;

			case photo_write_external:
			{
				shouldShowRequestPermissionRationale = sharedPref.getBoolean("PERMISSION_PHOTO_RATIONALE", shouldShowRequestPermissionRationale);
			}break;
		}
		if (thisStaticPointer.checkSelfPermission(selectedPermission)
				== PackageManager.PERMISSION_DENIED && shouldShowRequestPermissionRationale)
		{//permission denied
			logDebug("Permission", "Permission is revoked");
			if(requestPermissonOnAsked)
				ActivityCompat.requestPermissions(thisStaticPointer, new String[]{selectedPermission}, permissionRequestCode.ordinal());
			return false;

		} else {
			logDebug("Permission", "Permission is granted");
			return true;
		}
	}

	/**
	 * Unlike isPermissionStatusDetermined, this ignores the stored rationale and reports only the
	 * current grant state, with the same below-M and above-Q shortcuts.
	 */
	private boolean hasPermission(String selectedPermission, PermissionRequestCode permissionRequestCode)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			logDebug("Permission", "Permission is granted");
			return true;
		} else {
			switch (permissionRequestCode) {
				case photo_write_external: {
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
						return true;
					}
				} break;
				default: break;
			}
		}
		if (thisStaticPointer.checkSelfPermission(selectedPermission)
				== PackageManager.PERMISSION_GRANTED) {//permission granted
			logDebug("Permission", "Permission is granted");
			return true;
		} else {//permission denied
			logDebug("Permission", "Permission is revoked");
			return false;
		}
	}

	/**
	 * Storage write access is the permission checked for the photo library, because saved images
	 * go to shared external storage on older systems.
	 */
	public static boolean isPhotoLibraryPermissionStatusDetermined(boolean requestPermissonOnAsked)
	{
		return thisStaticPointer.isPermissionStatusDetermined(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionRequestCode.photo_write_external, requestPermissonOnAsked);
	}

	public static boolean hasPhotoLibraryPermission()
	{
		return thisStaticPointer.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionRequestCode.photo_write_external);
	}

	public static void openURL (final String url)
	{
		logDebug("BRIDGE", "Arrivato a openURL, url: "+url);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		thisStaticPointer.startActivity(i);
	}

	public static void openFacebookUrlScheme (final String urlScheme, final String backupUrl)
	{
		logDebug("BRIDGE", "Arrivato a openFacebookUrlScheme, scheme: "+urlScheme+" - url: "+backupUrl);
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Opens the scheme link when NativeUtilsSocial reports the app is present, and otherwise
		// opens the backup web address.
		if (NativeUtilsSocial.facebookAppExist())
			i.setData(Uri.parse(urlScheme));
		else
			i.setData(Uri.parse(backupUrl));
		thisStaticPointer.startActivity(i);
	}

	public static void openReviewsPage ()
	{
		logDebug("BRIDGE", "Arrivato a openReviewsPage");
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Uses the store's market scheme by default, and switches to the alternate store scheme
		// when the package name contains the checked substring.
		String storeUrl = "market://details?id="+thisStaticPointer.getPackageName();
		if (thisStaticPointer.getPackageName().contains("amazon"))
			storeUrl = "amzn://apps/android?p="+thisStaticPointer.getPackageName();

		i.setData(Uri.parse(storeUrl));
		thisStaticPointer.startActivity(i);
    }

	/**
	 * Requests review info asynchronously and launches the in-app review flow only if that request
	 * succeeded; on failure nothing is shown and native code gets no callback.
	 */
	public static void startReviewManager() {
		ReviewManager manager = ReviewManagerFactory.create(thisStaticPointer);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			try {
				if (task.isSuccessful()) {
					// We can get the ReviewInfo object
					ReviewInfo reviewInfo = task.getResult();

					manager.launchReviewFlow(thisStaticPointer, reviewInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	public static void openSettings ()
	{
		Intent i = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
		// The package-scheme URI points the details screen at this app, where the user can change
		// permissions that were denied with "don't ask again".
		Uri uri = Uri.fromParts( "package", thisStaticPointer.getPackageName(), null );
		i.setData( uri );
		thisStaticPointer.startActivity( i );
	}

	/**
	 * Expects pixels to hold width*height*4 bytes in RGBA order for ARGB_8888. For example, 100x50
	 * needs 20000 bytes, and copyPixelsFromBuffer throws if the buffer is too small. The file is
	 * named from the current time as yyyyMMdd'T'HHmmss plus ".png", under Pictures/SampleStudio.
	 */
	public static void takeScreenshot (final byte[] pixels, final int width, final int height)
	{
		logDebug("BRIDGE", "Arrivato a takeScreenshot, width: "+width+" height: "+height);
	    Calendar rightNow = new GregorianCalendar();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		String time = dateFormat.format(rightNow.getTime());

		String folder="SampleStudio";
		OutputStream outputStream = null;
		File output = null;

		// Up to Android 10 the file is written directly into the public Pictures directory, and
		// from Android 11 a MediaStore row is inserted with RELATIVE_PATH and the stream is opened
		// through the resolver.
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q) {
			File filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/" + folder);
			output = new File(filePath, time + ".png");

			try {
				filePath.mkdirs();
				outputStream = new FileOutputStream(output);
			} catch (IOException e) {//Catch exception if any
				logWarn("ExternalStorage", "Error writing " + output, e);
			}
		} else {
			ContentResolver resolver = myAppContext.getContentResolver();
			Uri uri = null;
			try {
				final ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, time + ".png");
				values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder);

				uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				outputStream = resolver.openOutputStream(uri);

			} catch (IOException e) {
				logWarn("ExternalStorage", "Error writing file", e);
				if (uri != null) {
					// Don't leave an orphan entry in the MediaStore
					resolver.delete(uri, null, null);
				}
			}
		}

	    Bitmap bitmap =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality argument of 100 has no effect on the output.
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    byte[] bitmapdata = baos.toByteArray();

		// A null stream means opening failed above; the bitmap is still encoded but nothing is
		// written.
		if (outputStream != null) {
			try {
				outputStream.write(bitmapdata);
				outputStream.close();
			} catch (IOException e) {
				logWarn("ExternalStorage", "Error writing image to output stream ", e);
			}
		}

		// Only the direct-file path needs a media scan so the image appears in the gallery,
		// because a MediaStore insert is indexed already.
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q) {
			MediaScannerConnection.scanFile(myAppContext, new String[]{output.toString()}, null,
					(path, uri) -> {
						logInfo("ExternalStorage", "Scanned " + path + ":");
						logInfo("ExternalStorage", "-> uri=" + uri);
					});
		}
	}

	/**
	 * Returns an int rather than a boolean for the native bridge: 1 when an active network is
	 * connected or connecting, and 0 when none exists or any lookup throws.
	 */
	public static int startGetConnectionStatus() {
		int connected = 0;
		try {
			ConnectivityManager conMgr = (ConnectivityManager)myAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
				connected = 1;
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		logDebug("BRIDGE", "Connection Status: " + connected);
		return connected;
	}


	/**
	 * Writes the PNG to app-private storage under a time-stamped name, then hands its file URI,
	 * name and path to PrintDialogActivity. The size argument is only logged; width, height and
	 * the pixel length must follow the same RGBA rule as takeScreenshot.
	 */
	public static void startPrintPaintImage (final byte[] pixels, final int size, final int width, final int height)
	{
		logDebug("BRIDGE", "Arrivato a startPrintPaintImage, size: "+size+" width: "+width+" height: "+height);
		Calendar rightNow = new GregorianCalendar();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		String time = dateFormat.format(rightNow.getTime());

		OutputStream outputStream = null;
		File filePath = thisStaticPointer.getFilesDir();
		File output = new File(filePath,"SampleStudio_"+time+".png");
		try
		{
		    Bitmap bitmap =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		    byte[] bitmapdata = baos.toByteArray();

			outputStream = new FileOutputStream(output);
			outputStream.write(bitmapdata);
			outputStream.close();

			Uri path = Uri.fromFile(output);

			Intent printIntent = new Intent(myAppContext,
					PrintDialogActivity.class);
			printIntent.setDataAndType(path, "image/png");
			printIntent.putExtra("title", output.getName());
			printIntent.putExtra("path", output.getPath());
			thisStaticPointer.startActivity(printIntent);

		} catch (IOException e)
		{//Catch exception if any
			logWarn("ExternalStorage", "Error writing " + output, e);
		}

	}

	/**
	 * Copies the named asset into the files directory under the same name, overwriting any earlier
	 * copy, then opens it in an external PDF viewer.
	 */
	public static void startPdfViewer(String sourcePdfFile) {
		logDebug("BRIDGE", "Arrivato a startPdfViewer, fileName: "+sourcePdfFile);
		try {
			myAppContext.getFilesDir().mkdirs();
			File outFile = new File(myAppContext.getFilesDir(), sourcePdfFile);

			try {
				// open your input file
				InputStream inputStream = myAppContext.getAssets().open(sourcePdfFile);

				// create your output file
				FileOutputStream fileOutputStream = new FileOutputStream(outFile);

				// copy contents from input to output
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, len);
				}

				// close your streams
				inputStream.close();
				fileOutputStream.close();

			} catch (Exception e) {
				Log.e("Exception", e.getMessage());
				return;
			}

			// The authority is the package name plus ".provider" and must match a FileProvider
			// declared in the manifest, or getUriForFile throws and the toast below is shown.
			Uri uri = FileProvider.getUriForFile(myAppContext, myAppContext.getPackageName() + ".provider", outFile);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Gives the receiving viewer temporary read access to the content URI, since the file
			// lives in private storage.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			thisStaticPointer.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(myAppContext, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
		}
	}

	public static String startGetAppVersion ()
	{
		logDebug("BRIDGE", "Arrivato a startGetAppVersion");
		// Returns "1.0" only if the package lookup fails, which cannot normally happen for the
		// app's own package.
		String appVersion = "1.0";
		try {
			PackageInfo info = thisStaticPointer.getPackageManager().getPackageInfo(thisStaticPointer.getPackageName(), 0);
			appVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	    logDebug("BRIDGE", "Version: "+appVersion);
	    return appVersion;
	}

	public static String startGetBundleID ()
	{
		logDebug("BRIDGE", "Arrivato a startGetBundleID");
		// Fallback returned only if looking up the running package fails; normally the real
		// package name is returned.
		String appBundle = "com.samplestudio";
		try {
			PackageInfo info = thisStaticPointer.getPackageManager().getPackageInfo(thisStaticPointer.getPackageName(), 0);
			appBundle = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		logDebug("BRIDGE", "BundleID: "+appBundle);
	    return appBundle;
	}

	public static String startGetAndroidID()
	{
		logDebug("BRIDGE", "Arrivato a startGetAndroidID");
		String ID = Settings.Secure.getString(UtilActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		logDebug("BRIDGE", "AndroidID: "+ID);
		return ID;
	}

	public static void startTrackScreen (final String screenName)
	{
		logDebug("BRIDGE", "Arrivato a startTrackScreen: " + screenName);
		// firebaseAnalytics is assigned only by initTracking, so this requires initTracking to
		// have run with Firebase enabled.
		if (ConfigUtils.USE_FIREBASE == true) {
			Bundle params = new Bundle();
			params.putString("screen_name", screenName);
			params.putString("screen_class", "MainActivity");
			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
		}
	}

	/**
	 * Sends one event to every enabled backend, with value converted to a string and campaignId
	 * read from the value stored by getAttributionData: empty if attribution never ran, "-1" if no
	 * campaign was found.
	 */
	public static void startTrackEvent (final String category, String action, String label, String status, int value)
	{
		logDebug("BRIDGE", "Arrivato a startTrackEvent");
		String logEventName = category;


		if (ConfigUtils.USE_FIREBASE == true) {
			//Firebase
			logEventName = category.replace(" ", "_");
			Bundle params = new Bundle();
			params.putString("action", action);
			params.putString("action", action);
			params.putString("label", label);
			params.putString("value", Integer.toString(value));
			params.putString("status", status);
			params.putString("bundle", thisStaticPointer.getPackageName());
			params.putString("campaignId", NativeUtilsUserDefault.getEncryptedStringForKey("UDEF_CAMPAIGN_ID", ""));

			logDebug(TAG, "Sending to Firebase!: " + params.toString());
			firebaseAnalytics.logEvent(logEventName, params);
		}

		if (ConfigUtils.USE_AMPLITUDE == true) {
			//Amplitude
			JSONObject eventProperties = new JSONObject();
			try {
				eventProperties.put("action", action);
				eventProperties.put("label", label);
				eventProperties.put("value", Integer.toString(value));
				eventProperties.put("status", status);
				eventProperties.put("bundle", thisStaticPointer.getPackageName());
				eventProperties.put("campaignId", NativeUtilsUserDefault.getEncryptedStringForKey("UDEF_CAMPAIGN_ID", ""));
			} catch (JSONException exception) {
				logDebug(TAG, "JSONException: " + exception.getMessage());
				return;
			}
			// Amplitude is only initialized on Marshmallow and above in initTracking, so sends are
			// gated by the same check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Amplitude.getInstance().logEvent(logEventName, eventProperties);
			}
		}
	}

	/**
	 * Computes the diagonal in inches as sqrt((w/dpi)^2 + (h/dpi)^2). Example: 1080x1920 at 480
	 * dpi gives 2.25 and 4.0 inches, and sqrt(5.0625 + 16) is about 4.59. densityDpi is a density
	 * bucket rather than the measured dpi, so the result is an approximation.
	 */
	public static double getScreenInches ()
	{
		DisplayMetrics dm = new DisplayMetrics();
		thisStaticPointer.getWindowManager().getDefaultDisplay().getMetrics(dm);

		double x = Math.pow((double)dm.widthPixels/dm.densityDpi,2);
		double y = Math.pow((double)dm.heightPixels/dm.densityDpi,2);

		logDebug(TAG, "Screen inches display metrics widthPixels " + dm.widthPixels);
		logDebug(TAG, "Screen inches display metrics heightPixels " + dm.heightPixels);
		logDebug(TAG, "Screen inches display metrics xdpi " + dm.xdpi + ". NB: DO NOT USE THIS. USE densityDpi INSTEAD");
		logDebug(TAG, "Screen inches display metrics ydpi " + dm.ydpi + ". NB: DO NOT USE THIS. USE densityDpi INSTEAD");
		logDebug(TAG, "Screen inches display metrics densityDPI " + dm.densityDpi + ". NB: USE THIS.");
		logDebug(TAG, "Screen inches display metrics x " + x);
		logDebug(TAG, "Screen inches display metrics y " + y);
		logDebug(TAG, "Screen inches : " + Math.sqrt(x+y));
		return Math.sqrt(x+y);
    }

	public static String getLocalPlayerName ()
	{
        return null;
    }

	/**
	 * Opens the store listing through the market scheme, and falls back to the web store page when
	 * no app handles that scheme.
	 */
	public static void openGameCenter ()
	{
		logDebug("GAMECENTER", "Arrivato a openGameCenter.");
		String packageName = thisStaticPointer.getPackageName();
	    try {
	        thisStaticPointer.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	    } catch (ActivityNotFoundException anfe) {
	        thisStaticPointer.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
	    }
    }
	/**
	 * Lists the root asset folder, keeps names containing ".mp3" except those containing
	 * "maintheme" in listing order, and returns the soundid-th one, or "" when the index is out of
	 * range or listing fails. Example: with [a.mp3, maintheme.mp3, b.mp3], soundid 1 gives
	 * "b.mp3".
	 */
	public static String getDebugSound(int soundid) {
		AssetManager am = myAppContext.getAssets();
		try {
			//List all assets
			String[] assets = am.list("");
			String[] assetsmp3 = new String[assets.length];

			if (assets != null) {
				int count = 0;
				for (String asset: assets) {
					if (asset.contains(".mp3") && asset.contains("maintheme") == false) {
				        assetsmp3[count] = asset;
						count++;
					}
				}
				// The loop works only as a bounds check, so an index at or beyond the match count
				// falls through to the empty result.
				for (int i = 0; i < count; i++) {
					if (i == soundid) {
						Log.d("Assets:", soundid + " - /" + assetsmp3[soundid]);
						return assetsmp3[soundid];
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}


    /**
     * Returns the duration in seconds as a float, for example 2500 ms gives 2.5, and returns 0 on
     * any failure, including a missing duration key.
     */
    public static float startAudioDuration (String audioPath) {
        logDebug(TAG, "entered startAudioDuration");
        boolean isAsset = false;
        long timeInMillisec = 0;

		// A path starting with "assets/" (7 characters) is treated as a bundled asset, with the
		// prefix stripped before opening. Any other path is passed straight to the retriever as a
		// file path.
		if(audioPath.length() > 8 && audioPath.startsWith( "assets/" )) {
            audioPath = audioPath.substring( 7 );
            isAsset = true;
        }
        try {
			MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
			if (isAsset == true) {
				// openFd works only on assets stored uncompressed in the package; a compressed
				// asset throws here and the method returns 0.
				AssetFileDescriptor afd = myAppContext.getAssets().openFd(audioPath);
				metaRetriver.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else
				metaRetriver.setDataSource(audioPath);

			String duration = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			metaRetriver.release();
			timeInMillisec = Long.parseLong(duration);
			double result = timeInMillisec;
			result /= 1000;
            logDebug(TAG, "Duration of the audio: " + (float)(result));

            return (float)(result);
        }
        catch (Exception e)
        {
			logDebug(TAG, "startAudioDuration EXCEPTION! : " + e.getMessage());
        }
        return 0;
    }

	/**
	 * Must run before downloadAssetPack, getAbsoluteAssetPath and onDestroy. The listener reports
	 * finished, failed, canceled and unknown states to native code under result group 7: 0 for
	 * success with the pack tag, 1 for failure with a reason string.
	 */
	public static void initializeAssetPackManager() {
		logDebug("onDemand", "Initializing assetPackManager");
		assetPackManager = AssetPackManagerFactory.getInstance(myAppContext);

		assetPackStateUpdateListener = new AssetPackStateUpdateListener() {
			public void onStateUpdate(AssetPackState assetPackState) {
				switch (assetPackState.status()) {
					case AssetPackStatus.PENDING:
						logDebug("onDemand", "Pending");
						break;
					case AssetPackStatus.DOWNLOADING:
						long downloaded = assetPackState.bytesDownloaded();
						long totalSize = assetPackState.totalBytesToDownload();
						// The percentage is only logged.
						double percent = 100.0 * downloaded / totalSize;
						logDebug("onDemand", "PercentDone=" + String.format("%.2f", percent));
						break;
					case AssetPackStatus.TRANSFERRING:
						// 100% downloaded and assets are being transferred.
						break;
					case AssetPackStatus.COMPLETED:
						logDebug("onDemand", "Pack Download Complete! of pack: " + assetPackState.name());
						// substring(6) removes the six-character "asset_" prefix that
						// downloadAssetPack adds, so "asset_level2" is reported back as "level2".
						sendNativeResponseOnDemandOnOpenGLThread(7, 0, assetPackState.name().substring(6));
						break;
					case AssetPackStatus.FAILED:
						// Request failed. Notify user; error -10 means not enough storage.
						logDebug("onDemand", String.valueOf(assetPackState.errorCode()));
						// Storage shortage is sent as the fixed reason "low_space"; any other
						// failure sends its numeric error code as text.
						if (assetPackState.errorCode() == AssetPackErrorCode.INSUFFICIENT_STORAGE) {
							sendNativeResponseOnDemandOnOpenGLThread(7, 1, "low_space");
						}
						else {
							sendNativeResponseOnDemandOnOpenGLThread(7, 1, Integer.toString(assetPackState.errorCode()));
						}
						break;
					case AssetPackStatus.CANCELED:
						// Request canceled. Notify user.
						sendNativeResponseOnDemandOnOpenGLThread(7, 1, Integer.toString(assetPackState.errorCode()));
						break;
					case AssetPackStatus.WAITING_FOR_WIFI:
						break;
					case AssetPackStatus.NOT_INSTALLED:
						// Asset pack is not downloaded yet.
						break;
					default:
						break;
					case AssetPackStatus.UNKNOWN:
						// Something went wrong
						logDebug(TAG, "Asset pack status unknown");
						sendNativeResponseOnDemandOnOpenGLThread(7, 1, Integer.toString(assetPackState.errorCode()));
						break;
				}
			}
		};
		assetPackManager.registerListener(assetPackStateUpdateListener);
	}

	/**
	 * Returns the installed pack's assets directory, or "" while the pack is not yet available.
	 * Callers pass the full pack name here, not the bare tag used by downloadAssetPack.
	 */
	public static String getAbsoluteAssetPath (String assetName, String subPath) {
		logDebug("onDemand", "assetName arrived : "+assetName);
		AssetPackLocation assetPackPath = assetPackManager.getPackLocation(assetName);
		if (assetPackPath==null)  {
			logDebug("onDemand", "assetName: "+assetName+" is not ready");
			return "";
		}
		return assetPackPath.assetsPath();
	}
	/**
	 * With ask_for_download false, this only reports whether "asset_" plus the tag is installed.
	 * With it true, it starts a fetch and always returns false, and the outcome arrives later
	 * through the listener registered in initializeAssetPackManager.
	 */
	public static boolean downloadAssetPack (String tagName, boolean ask_for_download) {

		logDebug("onDemand", "Checking asset pack, should download? "+ask_for_download+" tagName: "+tagName);
		AssetPackLocation assetPackPath = null;
		String bundleName = "asset_"+tagName;
		if (ask_for_download==false) {
			assetPackPath = assetPackManager.getPackLocation(bundleName);
			if (assetPackPath!=null)
				return true;
			else
				return false;
		}

		logDebug("onDemand", "Trying to fetch asset "+bundleName);

		assetPackManager.fetch(Collections.singletonList(bundleName));

		return false;
	}

	public static void getAttributionData () {
		//Controllo se l'id campagna è stato già settato
		if(NativeUtilsUserDefault.getEncryptedStringForKey("UDEF_CAMPAIGN_ID", "").isEmpty()==false) {
			logDebug(TAG, "Attribution campaignID already set");
			return;
		}

		final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(thisStaticPointer).build();
		referrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				ReferrerDetails referrerDetails = null;
				Matcher matcher;
				switch (responseCode) {
					case InstallReferrerResponse.OK:
						// Connection established
						logDebug(TAG, "InstallReferrer response OK");
						try {
							referrerDetails = referrerClient.getInstallReferrer();
						} catch (RemoteException e) {
							e.printStackTrace();
							return;
						}
						// referrerDetails contiene:
						// – Install Referrer URL
						// - Referrer Click Timestamp
						// - App Install Begin Timestamp
						String referrerUrl = referrerDetails.getInstallReferrer();
						long referrerClickTime = referrerDetails.getReferrerClickTimestampSeconds();
						long appInstallTime = referrerDetails.getInstallBeginTimestampSeconds();

						logDebug(TAG, "ATTRIBUTION referrerUrl: " + referrerUrl);
						String campaignid;
						String adnetwork;
						// Each pattern captures one query value up to the next '&',
						// case-insensitively, without URL-decoding. For example
						// "utm_source=news&utm_medium=cpc&utm_campaign=42" gives source "news",
						// medium "cpc" and campaign "42".
						final Pattern sourcePattern = Pattern.compile( "utm_source=([^&]+)&?", Pattern.CASE_INSENSITIVE );
						matcher = sourcePattern.matcher( referrerUrl );
						String source;
						if (matcher.find())
							source = matcher.group(1);
						else
							source = "";

						// Because values are not decoded, an unset source can show up as
						// "not%20set" or "not+set". Both, or a missing source, store "-1" and
						// close the connection without sending analytics.
						if (source == null || source.equals( "not%20set" ) || source.equals("not+set") || source.isEmpty()) {
							logDebug(TAG, "source not valid");
							NativeUtilsUserDefault.setEncryptedStringForKey("UDEF_CAMPAIGN_ID", "-1");
							referrerClient.endConnection();
							return;
						}

						final Pattern mediumPattern = Pattern.compile( "utm_medium=([^&]+)&?", Pattern.CASE_INSENSITIVE );
						matcher = mediumPattern.matcher( referrerUrl );
						String medium;
						if (matcher.find())
							medium = matcher.group(1);
						else
							medium = "";

						final Pattern campaignPattern = Pattern.compile( "utm_campaign=([^&]+)&?", Pattern.CASE_INSENSITIVE );
						matcher = campaignPattern.matcher( referrerUrl );
						if (matcher.find())
							campaignid = matcher.group(1);
						else
							campaignid = "";

						final Pattern keywordPattern = Pattern.compile( "utm_term=([^&]+)&?", Pattern.CASE_INSENSITIVE );
						matcher = keywordPattern.matcher( referrerUrl );
						String keywordsList;
						if (matcher.find())
							keywordsList = matcher.group(1);
						else
							keywordsList = "";
						List<String> keywords = new ArrayList<>();

						if (keywordsList.isEmpty() == false) {
							// Splits the term value on whitespace into separate keywords; since
							// values stay encoded, "red+shoes" stays a single keyword.
							final Pattern specificKeywordPattern = Pattern.compile("([^\\s]+)\\s?", Pattern.CASE_INSENSITIVE);
							matcher = specificKeywordPattern.matcher(keywordsList);

							while(matcher.find())
							{
								keywords.add(matcher.group(1));
								logDebug(TAG, "ATTRIBUTION keyword found: "+matcher.group(1));
							}
						}

						final Pattern adnetworkPattern = Pattern.compile( "anid=([^&]+)&?", Pattern.CASE_INSENSITIVE );
						matcher = adnetworkPattern.matcher( referrerUrl );
						if (matcher.find())
							adnetwork = matcher.group(1);
						else
							adnetwork = "";

						// "-1" is stored when no campaign is present, so the early check at the
						// top still skips future lookups.
						if (campaignid.isEmpty())
							NativeUtilsUserDefault.setEncryptedStringForKey("UDEF_CAMPAIGN_ID", "-1");
						else
							NativeUtilsUserDefault.setEncryptedStringForKey("UDEF_CAMPAIGN_ID", campaignid);

						if (ConfigUtils.USE_AMPLITUDE) {
							//Amplitude
							JSONObject eventProperties = new JSONObject();
							try {
								eventProperties.put("action", "ADS_DATA");
								eventProperties.put("source", source);
								eventProperties.put("medium", medium);
								eventProperties.put("campaignid", campaignid);
								eventProperties.put("keywords", keywords.toString());
								eventProperties.put("adnetwork", adnetwork);
								eventProperties.put("clicktime", referrerClickTime);
								eventProperties.put("installtime", appInstallTime);
								eventProperties.put("bundle", thisStaticPointer.getPackageName());
							} catch (JSONException exception) {
								logDebug(TAG, "JSONException: " + exception.getMessage());
								return;
							}
							logDebug(TAG, "JSON created: " + eventProperties);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								logDebug(TAG, "Sending to Amplitude!: " + eventProperties);
								Amplitude.getInstance().logEvent("ADS", eventProperties);
							}
						}
						if (ConfigUtils.USE_FIREBASE == true) {
							//Firebase
							Bundle params = new Bundle();
							params.putString("action", "ADS_DATA");
							params.putString("source", source);
							params.putString("medium", medium);
							params.putString("campaignid", campaignid);
							params.putString("keywords", keywords.toString());
							params.putString("adnetwork", adnetwork);
							params.putLong("clicktime", referrerClickTime);
							params.putLong("installtime", appInstallTime);
							params.putString("bundle", thisStaticPointer.getPackageName());

							logDebug(TAG, "Sending to Firebase!: " + params.toString());
							firebaseAnalytics.logEvent("ADS", params);
						}

						// The connection is closed only at the end of the OK path and the
						// invalid-source branch; the other response codes only log.
						referrerClient.endConnection();
						break;
					case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						// API not available on the current Play Store app

						logDebug(TAG, "InstallReferrer API not available in the current Play Store app");
						break;
					case InstallReferrerResponse.SERVICE_UNAVAILABLE:
						// Connection could not be established

						logDebug(TAG, "Referrer service unavailable");
						break;
				}

			}
			@Override
			public void onInstallReferrerServiceDisconnected() {
			}
		});

	}

	/**
	 * Must be called before startTrackScreen, startTrackEvent or getAttributionData send anything.
	 * Firebase needs only the context, while Amplitude is started with the given API key, with
	 * COPPA control on, automatic session events off, and foreground tracking tied to the
	 * application.
	 */
	protected void initTracking(String apiKey) {
		// firebase
		if (ConfigUtils.USE_FIREBASE == true) {
			firebaseAnalytics = FirebaseAnalytics.getInstance(myAppContext);
		}

		if (ConfigUtils.USE_AMPLITUDE == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//Amplitude
			Amplitude.getInstance().trackSessionEvents(false);
			Amplitude.getInstance().enableCoppaControl();
			Amplitude.getInstance().initialize(this, apiKey).enableForegroundTracking(getApplication());
		}
	}
}
