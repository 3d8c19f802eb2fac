/*
 * Queued work runs in order on a plain Java thread that has no GL context.
 */
package com.qualedex.utils;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's native (C++) side and its GL thread, which are not part of this
 * project: a runner with a "GL" thread of its own, and the native entry points that
 * UtilActivity calls, which only log what they receive.
 */
public final class NativeGame
{
	public static final String TAG = "NativeGame";

	private static final ExecutorService glThread = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "GL"));

	public static void runOnGLThread(Runnable runnable)
	{
		glThread.execute(runnable);
	}

	public static void nativeResponse(int category, int value)
	{
		Log.i(TAG, "nativeResponse category=" + category + " value=" + value);
	}

	public static void nativeResponseOnDemand(int category, int value, String tag)
	{
		Log.i(TAG, "nativeResponseOnDemand category=" + category + " value=" + value + " tag=" + tag);
	}
}
