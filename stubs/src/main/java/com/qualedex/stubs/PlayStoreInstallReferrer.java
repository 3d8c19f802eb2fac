/*
 * Every request gets the same details, ignoring the asking package, whereas Play answers for the
 * package the request names.
 */
package com.qualedex.stubs;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/**
 * Stand-in for the Play Store's install referrer service, which is not on this machine: a Binder
 * on the installreferrer library's public AIDL stub that answers the referrer, click and install
 * times it was given, under the keys that the library's ReferrerDetails reads.
 */
public class PlayStoreInstallReferrer extends IGetInstallReferrerService.Stub
{
	private final String referrer;
	private final long clickTimestampSeconds;
	private final long installBeginTimestampSeconds;

	public PlayStoreInstallReferrer(String referrer, long clickTimestampSeconds, long installBeginTimestampSeconds)
	{
		this.referrer = referrer;
		this.clickTimestampSeconds = clickTimestampSeconds;
		this.installBeginTimestampSeconds = installBeginTimestampSeconds;
	}

	// The AIDL's only call: the request names the asking package, the answer holds its details.
	@Override
	public Bundle c(Bundle request)
	{
		Bundle details = new Bundle();
		details.putString("install_referrer", referrer);
		details.putLong("referrer_click_timestamp_seconds", clickTimestampSeconds);
		details.putLong("install_begin_timestamp_seconds", installBeginTimestampSeconds);
		return details;
	}
}
