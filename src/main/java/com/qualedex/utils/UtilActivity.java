/*
 * Base activity that records the application context in a static for the static native-bridge
 * helpers, and forwards responses to native code by posting them to the GL thread.
 */
package com.qualedex.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class UtilActivity extends Activity
{
	/**
	 * This stays null until either onCreate overload runs. It holds the application context rather
	 * than the activity, so it outlives any one activity.
	 */
	private static Context myContext;

	public static Context getContext()
	{
		return myContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myContext = getApplicationContext();
	}

	protected void onCreate(Bundle savedInstanceState, ConfigUtils.ProjectConfig projectConfig) {
		super.onCreate(savedInstanceState);
		myContext = getApplicationContext();
	}

	// Hands a response to the game's native code on its GL thread.
	public static void sendNativeResponseOnOpenGLThread(final int category, final int value)
	{
		NativeGame.runOnGLThread(() -> NativeGame.nativeResponse(category, value));
	}

	public static void sendNativeResponseOnDemandOnOpenGLThread(final int category, final int value, final String tag)
	{
		NativeGame.runOnGLThread(() -> NativeGame.nativeResponseOnDemand(category, value, tag));
	}
}
