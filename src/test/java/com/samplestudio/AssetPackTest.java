/*
 * Drives BaseMainActivity's asset-pack bridge against Play Core with no Play Store present. A pack
 * that is not on the device gives an empty path and a failing fetch. States fed to the registered
 * listener show which of them reach native code as category 7 responses.
 */
package com.samplestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.qualedex.utils.BaseMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AssetPackTest
{
	/**
	 * Builds a fixed AssetPackState from the given values; its other getters return 0.
	 */
	private static AssetPackState state(String name, int status, int errorCode, long downloaded, long total)
	{
		return new AssetPackState() {
			@Override public String name() { return name; }
			@Override public int status() { return status; }
			@Override public int errorCode() { return errorCode; }
			@Override public long bytesDownloaded() { return downloaded; }
			@Override public long totalBytesToDownload() { return total; }
			@Override public int transferProgressPercentage() { return 0; }
			@Override public int a() { return 0; }
		};
	}

	@Test
	public void packNotOnTheDeviceIsFetchedAndItsStatesReachTheNativeSide()
	{
		App.launch();
		// Waiting for the failed sync shows that the asset pack manager was initialized before the
		// calls below.
		App.awaitLog("PlayCore", "Could not sync active asset packs");

		// Both calls return false because the pack is not on the device; only the second is then
		// awaited for a fetch error.
		assertFalse(BaseMainActivity.downloadAssetPack("level1", false));
		assertEquals("", BaseMainActivity.getAbsoluteAssetPath("asset_level1", "textures"));
		// Without the Play Store, Play Core answers the fetch with PLAY_STORE_NOT_FOUND (-11).
		ShadowLog.clear();
		// The log was cleared just before, so the awaited onError and the final count of 5 refer
		// only to what follows.
		assertFalse(BaseMainActivity.downloadAssetPack("level1", true));
		App.awaitLog("PlayCore", "onError(-11)");

		// Play's asset-delivery service can't run here: the states reach the listener that
		// initializeAssetPackManager registered, as Play Core hands them on.
		AssetPackStateUpdateListener listener = ReflectionHelpers.getStaticField(BaseMainActivity.class, "assetPackStateUpdateListener");
		// A DOWNLOADING update sends nothing: the six updates below give five native responses.
		listener.onStateUpdate(state("asset_level1", AssetPackStatus.DOWNLOADING, 0, 512, 2048));
		listener.onStateUpdate(state("asset_level1", AssetPackStatus.COMPLETED, 0, 2048, 2048));
		// The "asset_" prefix is dropped from the pack name, and value 0 marks completion.
		App.awaitNative("category=7 value=0 tag=level1");
		listener.onStateUpdate(state("asset_level2", AssetPackStatus.FAILED, -10, 0, 2048));
		// Error -10 is sent with the tag low_space. Other failures, cancellations and unknown
		// states send value 1 with the raw error code as the tag.
		App.awaitNative("category=7 value=1 tag=low_space");
		listener.onStateUpdate(state("asset_level3", AssetPackStatus.FAILED, -6, 0, 2048));
		App.awaitNative("category=7 value=1 tag=-6");
		listener.onStateUpdate(state("asset_level4", AssetPackStatus.CANCELED, -7, 0, 2048));
		App.awaitNative("category=7 value=1 tag=-7");
		listener.onStateUpdate(state("asset_level5", AssetPackStatus.UNKNOWN, -2, 0, 0));
		App.awaitNative("category=7 value=1 tag=-2");
		assertEquals(5, App.nativeResponses());
	}
}
