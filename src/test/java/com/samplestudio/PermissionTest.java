/*
 * Checks BaseMainActivity's photo library permission helpers and how permission results reach
 * native code as category 6 responses. The SDK level is set by reflection to reach the API 29
 * path. Results are fed straight to onRequestPermissionsResult rather than through a dialog.
 */
package com.samplestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.qualedex.utils.BaseMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest
{
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	// PermissionRequestCode ordinals: twitter_write_external, photo_write_external.
	private static final int TWITTER = 0;
	private static final int PHOTO = 1;

	@Test
	public void photoLibraryPermissionIsSettledAboveApi29()
	{
		MainActivity activity = App.launch().get();

		// Above API 29 the status is already settled and the permission is held, with no prompt
		// shown.
		assertTrue(BaseMainActivity.isPhotoLibraryPermissionStatusDetermined(true));
		assertTrue(BaseMainActivity.hasPhotoLibraryPermission());
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void photoLibraryPromptsOnlyWhileUndeterminedAndAskedUpToApi29()
	{
		MainActivity activity = App.launch().get();
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
		try {
			// With false, the helper only reports the status as undetermined and requests nothing.
			assertFalse(BaseMainActivity.isPhotoLibraryPermissionStatusDetermined(false));
			assertNull(shadowOf(activity).getLastRequestedPermission());

			// With true, it requests storage with the PHOTO request code.
			assertFalse(BaseMainActivity.isPhotoLibraryPermissionStatusDetermined(true));
			ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
			assertEquals(PHOTO, prompt.requestCode);
			assertEquals(STORAGE, prompt.requestedPermissions[0]);
			assertFalse(BaseMainActivity.hasPhotoLibraryPermission());

			// Denied for good: the stored rationale flag settles it and no prompt follows.
			shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
			activity.onRequestPermissionsResult(PHOTO, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
			assertTrue(BaseMainActivity.isPhotoLibraryPermissionStatusDetermined(true));
			// Getting the same request object back shows that no second prompt was made.
			assertSame(prompt, shadowOf(activity).getLastRequestedPermission());
			assertFalse(BaseMainActivity.hasPhotoLibraryPermission());

			// Granting afterwards is seen at once, so the permission check is not cached.
			shadowOf(activity).grantPermissions(STORAGE);
			assertTrue(BaseMainActivity.hasPhotoLibraryPermission());
		} finally {
			// The level is restored in finally, so a failed assertion cannot leave the faked level
			// in place.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void permissionResultsReachTheNativeSideAndDenialsStoreTheirRationale()
	{
		MainActivity activity = App.launch().get();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		// Results map to native values: photo granted gives 600, photo denied 601, twitter granted
		// 602 and twitter denied 603.
		activity.onRequestPermissionsResult(PHOTO, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		App.awaitNative("category=6 value=600");

		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		activity.onRequestPermissionsResult(PHOTO, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		App.awaitNative("category=6 value=601");
		// A photo denial stores whether the system would show a rationale, which is true here.
		assertTrue(preferences.getBoolean("PERMISSION_PHOTO_RATIONALE", false));

		activity.onRequestPermissionsResult(TWITTER, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		App.awaitNative("category=6 value=602");

		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
		activity.onRequestPermissionsResult(TWITTER, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		App.awaitNative("category=6 value=603");
		// A twitter denial stores its flag under the camera key. Here false is stored; with
		// nothing stored, the default true would be read.
		assertFalse(preferences.getBoolean("PERMISSION_CAMERA_RATIONALE", true));
	}

	@Test
	public void emptyPermissionResultDoesNothing()
	{
		MainActivity activity = App.launch().get();

		// An empty result sends nothing and stores no rationale. The twitter result after it shows
		// that responses still arrive, and the count of 1 shows only that one came.
		activity.onRequestPermissionsResult(PHOTO, new String[0], new int[0]);
		activity.onRequestPermissionsResult(TWITTER, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		App.awaitNative("category=6 value=602");
		assertEquals(1, App.nativeResponses());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("PERMISSION_PHOTO_RATIONALE"));
	}
}
