/*
 * Checks BaseMainActivity's device-facing static helpers end to end under Robolectric, playing the
 * parts of the MediaStore, print spooler, media framework and package manager through shadows.
 * Each test launches MainActivity first so the helpers have a context, then checks intents,
 * content rows, files, toasts and logs.
 */
package com.samplestudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;

import com.dlabs.activity.PrintDialogActivity;
import com.qualedex.utils.BaseMainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTest.PrintSpooler.class)
public class DeviceTest
{
	/** The print spooler's part, for which Robolectric has no print service: it takes the job. */
	@Implements(PrintManager.class)
	public static class PrintSpooler
	{
		/**
		 * These are static so the test can read what the most recent print call received after the
		 * activity has handled it.
		 */
		static String jobName;
		static PrintDocumentAdapter document;

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes)
		{
			jobName = printJobName;
			document = documentAdapter;
			return null;
		}
	}

	@Test
	public void screenshotIsAPngInPicturesSampleStudioThroughMediaStore()
	{
		App.launch();
		// The MediaStore's part: the first row inserted gets id 1, and its stream is kept here.
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);

		// The array holds four bytes for each of the 3×2 pixels.
		BaseMainActivity.takeScreenshot(new byte[3 * 2 * 4], 3, 2);
		// The helper inserts one row, and its first insert statement carries the image's metadata.
		ContentValues row = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getContentValues();
		// The name is eight digits, then T, then six digits, then .png.
		assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("\\d{8}T\\d{6}\\.png"));
		assertEquals("image/png", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals("Pictures/SampleStudio", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		// The stream opened on row 1's URI received PNG-encoded bytes.
		assertArrayEquals(App.PNG_SIGNATURE, Arrays.copyOf(written.toByteArray(), 4));
	}

	@Test
	public void connectionStatusIsOneOnlyWhileConnectedOrConnecting()
	{
		ConnectivityManager connectivity = (ConnectivityManager) App.launch().get().getSystemService(Context.CONNECTIVITY_SERVICE);

		// Robolectric's default active network counts as connected.
		assertEquals(1, BaseMainActivity.startGetConnectionStatus());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		// CONNECTING also gives 1; only DISCONNECTED, or no network at all, gives 0.
		assertEquals(1, BaseMainActivity.startGetConnectionStatus());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(0, BaseMainActivity.startGetConnectionStatus());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(0, BaseMainActivity.startGetConnectionStatus());
	}

	@Test
	public void paintingIsSavedAndPrintedThroughThePrintFramework() throws Exception
	{
		MainActivity activity = App.launch().get();

		// The byte count 48 equals the array's length: 4×3 pixels of four bytes each.
		BaseMainActivity.startPrintPaintImage(new byte[4 * 3 * 4], 48, 4, 3);
		Intent print = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
		// The painting is saved as a PNG in the app's files directory, and its file name also
		// serves as the print job title.
		File painting = new File(print.getStringExtra("path"));
		assertEquals(activity.getFilesDir(), painting.getParentFile());
		assertTrue(painting.getName().matches("SampleStudio_\\d{8}T\\d{6}\\.png"));
		assertEquals(painting.getName(), print.getStringExtra("title"));
		assertEquals(Uri.fromFile(painting), print.getData());
		assertEquals("image/png", print.getType());
		assertArrayEquals(App.PNG_SIGNATURE, Arrays.copyOf(Files.readAllBytes(painting.toPath()), 4));

		// setup runs PrintDialogActivity.onCreate, which hands the job to the shadowed
		// PrintManager.
		ActivityController<PrintDialogActivity> dialog = Robolectric.buildActivity(PrintDialogActivity.class, print).setup();
		assertEquals(painting.getName(), PrintSpooler.jobName);
		assertFalse(dialog.get().isFinishing());
		// Finishing the document runs PrintHelper's callback, which is the activity's finish.
		PrintSpooler.document.onFinish();
		assertTrue(dialog.get().isFinishing());
	}

	@Test
	public void pdfAssetIsCopiedAndViewedThroughTheFileProvider() throws Exception
	{
		MainActivity activity = App.launch().get();

		// The asset is copied into the files directory first, then viewed through the
		// FileProvider's content URI with a read grant.
		BaseMainActivity.startPdfViewer("help.pdf");
		try (InputStream asset = activity.getAssets().open("help.pdf")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(activity.getFilesDir(), "help.pdf").toPath()));
		}
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.parse("content://com.samplestudio.provider/files/help.pdf"), view.getData());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// With activity checking on, nothing resolves the view intent, so the helper takes its
		// not-found path and shows the toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		BaseMainActivity.startPdfViewer("help.pdf");
		assertEquals("No Application Available to View PDF", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingPdfAssetIsLoggedAndNothingIsCopied()
	{
		MainActivity activity = App.launch().get();

		BaseMainActivity.startPdfViewer("missing.pdf");
		assertFalse(new File(activity.getFilesDir(), "missing.pdf").exists());
		// The name of the asset that failed is logged under the Exception tag.
		assertEquals("missing.pdf", ShadowLog.getLogsForTag("Exception").get(0).msg);
	}

	@Test
	public void appFactsComeFromThePackageAndSettings()
	{
		MainActivity activity = App.launch().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a0e12d4b678");

		assertEquals("1.0", BaseMainActivity.startGetAppVersion());
		assertEquals("com.samplestudio", BaseMainActivity.startGetBundleID());
		assertEquals("5f3c9a0e12d4b678", BaseMainActivity.startGetAndroidID());
	}

	@Test
	public void screenInchesKeepTheFractionOfEachSide()
	{
		App.launch();
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setWidth(1080);
		display.setHeight(2400);
		display.setDensityDpi(420);

		// 6.27 is sqrt((1080/420)² + (2400/420)²) = sqrt(2.571² + 5.714²) ≈ 6.266. Dividing to
		// whole inches first would give sqrt(2² + 5²) ≈ 5.39, which falls outside the 0.01
		// tolerance.
		assertEquals(6.27, BaseMainActivity.getScreenInches(), 0.01);
	}

	@Test
	public void localPlayerNameIsNull()
	{
		App.launch();

		assertNull(BaseMainActivity.getLocalPlayerName());
	}

	@Test
	public void debugSoundsAreTheMp3AssetsWithoutTheMainTheme()
	{
		App.launch();

		// pop.mp3 is the only mp3 asset that counts, so index 1 is past the end and gives "".
		assertEquals("pop.mp3", BaseMainActivity.getDebugSound(0));
		assertEquals("", BaseMainActivity.getDebugSound(1));
	}

	@Test
	public void audioDurationIsInSecondsForAnAssetOrAFileAndZeroWhenUnreadable() throws Exception
	{
		MainActivity activity = App.launch().get();
		// The media framework's part: each source's metadata, an asset known by its offset in the APK.
		DataSource.setFileDescriptorTransform((fileDescriptor, offset) -> "apk@" + offset);
		long offset = activity.getAssets().openFd("pop.mp3").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("apk@" + offset), MediaMetadataRetriever.METADATA_KEY_DURATION, "261");
		File recording = new File(activity.getFilesDir(), "recording.mp3");
		Files.write(recording.toPath(), new byte[]{1});
		ShadowMediaMetadataRetriever.addMetadata(recording.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");

		// Durations are stored in milliseconds and returned in seconds: 261 ms gives 0.261 and
		// 2500 ms gives 2.5.
		assertEquals(0.261f, BaseMainActivity.startAudioDuration("assets/pop.mp3"), 0.0001f);
		assertEquals(2.5f, BaseMainActivity.startAudioDuration(recording.getPath()), 0.0001f);
		// An "assets/" prefix selects the APK's assets, and an asset or file that cannot be read
		// gives 0.
		assertEquals(0f, BaseMainActivity.startAudioDuration("assets/missing.mp3"), 0f);
		assertEquals(0f, BaseMainActivity.startAudioDuration(new File(activity.getFilesDir(), "none.mp3").getPath()), 0f);
	}
}
