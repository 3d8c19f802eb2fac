/*
 * Game entry activity: after the base setup it starts asset-pack handling and then tracking with
 * its Amplitude key.
 */
package com.samplestudio;

import android.os.Bundle;

import com.qualedex.utils.BaseMainActivity;

public class MainActivity extends BaseMainActivity
{
	private static final String AMPLITUDE_API_KEY = "samplestudio-amplitude-api-key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeAssetPackManager();
		initTracking(AMPLITUDE_API_KEY);
	}
}
