/*
 * Checks that tracking calls reach Firebase Analytics, seen through its verbose log, and
 * Amplitude, seen through its event database. It also checks that install attribution reads the
 * Play Store install referrer once and stores the campaign in the encrypted user defaults.
 * attributeInstallFrom builds the Play Store side for each attribution test.
 */
package com.samplestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import androidx.preference.PreferenceManager;

import com.qualedex.stubs.PlayStoreInstallReferrer;
import com.qualedex.utils.BaseMainActivity;
import com.qualedex.utils.NativeUtilsUserDefault;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest
{
	/** Installs a Play Store whose install referrer service answers with referrer, and asks it. */
	private static String attributeInstallFrom(String referrer)
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.setLongVersionCode(80837300);
		// A Play Store package, its referrer service and a filter for the bind action let the
		// install referrer library find and bind the service.
		shadowOf(app.getPackageManager()).installPackage(store);
		ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
		String bind = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind));
		// The bound service answers with the referrer and two timestamps, which are reported as
		// the click and install times.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(service), service,
				new PlayStoreInstallReferrer(referrer, 1765800000L, 1765800120L));

		BaseMainActivity.getAttributionData();
		// Idling delivers the service connection, so the referrer is read and stored before the
		// lookup below.
		ShadowLooper.idleMainLooper();
		// This gives "" when no campaign was stored.
		return NativeUtilsUserDefault.getEncryptedStringForKey("UDEF_CAMPAIGN_ID", "");
	}

	@Test
	public void screenIsTrackedAsAFirebaseScreenView()
	{
		App.launch();

		BaseMainActivity.startTrackScreen("Gallery");
		// The screen name is logged as _sn and the activity class as _sc.
		App.awaitLog("FA", "Logging event: origin=app,name=screen_view", "ga_screen(_sn)=Gallery", "ga_screen_class(_sc)=MainActivity");
	}

	@Test
	public void eventGoesToFirebaseAndAmplitudeWithTheStoredCampaign() throws Exception
	{
		App.launch();
		// Stored first, because each event carries the campaign id from the encrypted defaults.
		NativeUtilsUserDefault.setEncryptedStringForKey("UDEF_CAMPAIGN_ID", "spring_sale");

		BaseMainActivity.startTrackEvent("Menu Open", "tap", "play", "ok", 3);
		// The space in "Menu Open" becomes an underscore, and bundle and campaignId are added to
		// the given fields.
		App.awaitLog("FA", "Logging event: origin=app,name=Menu_Open", "action=tap", "label=play", "status=ok", "value=3",
				"bundle=com.samplestudio", "campaignId=spring_sale");
		JSONObject properties = App.amplitudeEvent("Menu_Open").getJSONObject("event_properties");
		assertEquals("tap", properties.getString("action"));
		// Amplitude receives the value as text, "3".
		assertEquals("3", properties.getString("value"));
		assertEquals("spring_sale", properties.getString("campaignId"));
	}

	@Test
	public void installReferrerStoresTheCampaignAndSendsTheAdsEvent() throws Exception
	{
		App.launch();

		// The utm_campaign value is what attribution stores.
		assertEquals("spring_sale", attributeInstallFrom("utm_source=google&utm_medium=cpc&utm_campaign=spring_sale&utm_term=paint kids&anid=admob"));
		JSONObject ads = App.amplitudeEvent("ADS").getJSONObject("event_properties");
		assertEquals("ADS_DATA", ads.getString("action"));
		assertEquals("google", ads.getString("source"));
		assertEquals("cpc", ads.getString("medium"));
		// utm_term is split on spaces into a keyword list, and anid gives the ad network.
		assertEquals("[paint, kids]", ads.getString("keywords"));
		assertEquals("admob", ads.getString("adnetwork"));
		// The click and install times come from the referrer response, not from the referrer
		// string.
		assertEquals(1765800000L, ads.getLong("clicktime"));
		assertEquals(1765800120L, ads.getLong("installtime"));
		App.awaitLog("FA", "Logging event: origin=app,name=ADS", "source=google", "campaignid=spring_sale", "bundle=com.samplestudio");
	}

	@Test
	public void referrerRules() throws Exception
	{
		App.launch();

		// A source that was not set gives no campaign.
		assertEquals("-1", attributeInstallFrom("utm_source=not%20set&utm_campaign=spring_sale"));
		// Once the campaign id is set, the Play Store is not asked again.
		int connections = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		// A different campaign still reads back "-1", the value stored by the first call.
		assertEquals("-1", attributeInstallFrom("utm_source=google&utm_campaign=autumn"));
		assertEquals(connections, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		// A source without a campaign stores "-1" and still sends the event; '+' keeps one keyword.
		NativeUtilsUserDefault.setEncryptedStringForKey("UDEF_CAMPAIGN_ID", "");
		assertEquals("-1", attributeInstallFrom("utm_source=facebook&utm_term=paint+kids"));
		JSONObject ads = App.amplitudeEvent("ADS").getJSONObject("event_properties");
		assertEquals("facebook", ads.getString("source"));
		// The event's campaignid is empty even though "-1" is stored.
		assertEquals("", ads.getString("campaignid"));
		assertEquals("[paint+kids]", ads.getString("keywords"));
	}

	@Test
	public void encryptedUserDefaultsReadBackWhatWasSetAndStoreNoPlainText()
	{
		MainActivity activity = App.launch().get();

		// With nothing stored, the caller's default comes back.
		assertEquals("fallback", NativeUtilsUserDefault.getEncryptedStringForKey("UDEF_BEST_SCORE", "fallback"));
		NativeUtilsUserDefault.setEncryptedStringForKey("UDEF_BEST_SCORE", "12 840 points");
		assertEquals("12 840 points", NativeUtilsUserDefault.getEncryptedStringForKey("UDEF_BEST_SCORE", "fallback"));
		String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("UDEF_BEST_SCORE", "");
		// The stored text is the Base64 of the IV and cipher text, so it is neither empty nor
		// holding the plain digits.
		assertFalse(stored.isEmpty() || stored.contains("840"));
	}
}
