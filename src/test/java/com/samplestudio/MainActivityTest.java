/*
 * Covers MainActivity's lifecycle and BaseMainActivity's navigation helpers. Each test launches or
 * builds an activity, calls one static helper and checks the intent it started, the requested
 * orientation or Play Core's log. assertStarted takes started intents one at a time, so successive
 * checks see the launches in order.
 */
package com.samplestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.qualedex.utils.BaseMainActivity;
import com.qualedex.utils.ConfigUtils;
import com.qualedex.utils.NativeUtilsSocial;
import com.qualedex.utils.UtilActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** A game activity that creates itself through a project config. */
	public static class ConfigActivity extends BaseMainActivity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// This calls the config overload instead of the one-argument onCreate, so that path
			// alone must set up the context and the bridge.
			onCreate(savedInstanceState, new ConfigUtils.ProjectConfig());
		}
	}

	private static void assertStarted(String action, String uri)
	{
		// Each call consumes one started intent from the application's queue.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(action, started.getAction());
		assertEquals(Uri.parse(uri), started.getData());
	}

	@Test
	public void launcherStartsMainActivityWithBridgeAssetPacksAndTracking()
	{
		MainActivity activity = App.launch().get();

		// The launcher intent reaches RESUMED, and the bridge's shared context is the application
		// context.
		assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
		assertSame(activity.getApplicationContext(), UtilActivity.getContext());
		// Play Core logs the listener that initializeAssetPackManager registers.
		App.awaitLog("PlayCore", "registerListener");
		assertEquals("", BaseMainActivity.getAbsoluteAssetPath("asset_level1", ""));
		BaseMainActivity.startTrackScreen("Home");
		assertEquals("com.samplestudio", BaseMainActivity.startGetBundleID());
	}

	@Test
	public void projectConfigCreateSetsTheBridgeUp()
	{
		// freshProcess clears whatever an earlier launch left behind, so the context and bridge
		// checked below can only come from this activity's create.
		App.freshProcess();
		ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();

		assertSame(activity.getApplicationContext(), UtilActivity.getContext());
		assertEquals("com.samplestudio", BaseMainActivity.startGetBundleID());
		assertEquals("pop.mp3", BaseMainActivity.getDebugSound(0));
	}

	@Test
	public void backFromFacebookRequestsSensorPortraitOnce()
	{
		ActivityController<MainActivity> controller = App.launch();
		// Set as the native side does when it opens the Facebook app.
		NativeUtilsSocial.facebookAppStarted = true;

		controller.pause();
		// The first pause after Facebook requests sensor portrait and clears the flag.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, controller.get().getRequestedOrientation());
		assertFalse(NativeUtilsSocial.facebookAppStarted);
		controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// A later pause without the flag leaves whatever orientation was set.
		controller.resume().pause();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
	}

	@Test
	public void destroyUnregistersTheAssetPackListener()
	{
		// This runs the whole teardown in order; Play Core's log is the only sign of the
		// unregister.
		App.launch().pause().stop().destroy();

		App.awaitLog("PlayCore", "unregisterListener");
	}

	@Test
	public void openURLViewsTheUrl()
	{
		App.launch();

		BaseMainActivity.openURL("https://www.example.com/help?page=2");
		assertStarted(Intent.ACTION_VIEW, "https://www.example.com/help?page=2");
	}

	@Test
	public void facebookPageUsesTheSchemeOnlyWhenTheFacebookAppIsInstalled()
	{
		MainActivity activity = App.launch().get();

		BaseMainActivity.openFacebookUrlScheme("fb://page/123", "https://www.facebook.com/samplestudio");
		assertStarted(Intent.ACTION_VIEW, "https://www.facebook.com/samplestudio");
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		BaseMainActivity.openFacebookUrlScheme("fb://page/123", "https://www.facebook.com/samplestudio");
		assertStarted(Intent.ACTION_VIEW, "fb://page/123");
	}

	@Test
	public void reviewsPageOpensTheStoreListing()
	{
		App.launch();

		BaseMainActivity.openReviewsPage();
		assertStarted(Intent.ACTION_VIEW, "market://details?id=com.samplestudio");
	}

	@Test
	public void inAppReviewIsRequestedFromPlayAndNothingLaunchesWhenItFails()
	{
		App.launch();

		BaseMainActivity.startReviewManager();
		// Play Core logs the request, then fails because no Play Store is installed, and the
		// helper launches nothing.
		App.awaitLog("PlayCore", "requestInAppReview (com.samplestudio)");
		App.awaitLog("PlayCore", "Play Store app is either not installed");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void settingsOpenTheAppDetails()
	{
		App.launch();

		BaseMainActivity.openSettings();
		// The package: URI names this app, so its details page opens.
		assertStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.samplestudio");
	}

	@Test
	public void gameCenterFallsBackToTheWebStoreWithoutAStoreApp()
	{
		MainActivity activity = App.launch().get();
		// With activity checking on, only intents given a ResolveInfo resolve, so the helper has
		// to pick among them.
		shadowOf(activity.getApplication()).checkActivities(true);
		String web = "http://play.google.com/store/apps/details?id=com.samplestudio";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());

		// At first only the web store resolves, so it is used; once the market scheme also
		// resolves, the market scheme wins.
		BaseMainActivity.openGameCenter();
		assertStarted(Intent.ACTION_VIEW, web);
		String market = "market://details?id=com.samplestudio";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), new ResolveInfo());
		BaseMainActivity.openGameCenter();
		assertStarted(Intent.ACTION_VIEW, market);
	}
}
