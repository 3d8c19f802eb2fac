/*
 * Test helper that resets process-wide state and launches MainActivity through its launcher
 * intent, with the services the app expects. It then polls logs and Amplitude's database for
 * results that arrive asynchronously. Every test calls launch or freshProcess first, then uses the
 * await helpers, which idle the main looper while they poll.
 */
package com.samplestudio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.google.android.gms.measurement.AppMeasurementService;
import com.qualedex.utils.BaseMainActivity;
import com.qualedex.utils.NativeGame;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android does, playing the host's parts that Robolectric leaves to a test. */
final class App
{
	/**
	 * These are the first four bytes of the PNG file signature, used to check that written images
	 * are PNG-encoded.
	 */
	static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

	/** Statics start empty in a new process; Robolectric keeps them from one test to the next. */
	static void freshProcess()
	{
		// Only static reference fields that are not final are reset, since primitives cannot hold
		// null.
		for (Field field : BaseMainActivity.class.getDeclaredFields())
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive())
				ReflectionHelpers.setStaticField(field, null);
		// Clearing Amplitude's instance maps makes the next test build a new client and database
		// helper bound to its own application.
		ReflectionHelpers.<Map<?, ?>>getStaticField(Amplitude.class, "instances").clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(ReflectionHelpers.loadClass(App.class.getClassLoader(), "com.amplitude.api.DatabaseHelper"), "instances").clear();
	}

	static ActivityController<MainActivity> launch()
	{
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		// Normal permissions, granted at install, and the measurement service that Android would bind.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		Intent measurement = new Intent("com.google.android.gms.measurement.START").setComponent(new ComponentName(app, AppMeasurementService.class));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(measurement, measurement.getComponent(),
				Robolectric.setupService(AppMeasurementService.class).onBind(measurement));
		// Verbose FA logging makes Firebase print the "Logging event" lines that TrackingTest
		// waits for.
		ShadowLog.setLoggable("FA", Log.VERBOSE);
		// setup runs create, start, post-create, resume and visible, so the returned activity is
		// already resumed.
		return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	/** Waits for a log line of tag that holds every text, running the main looper meanwhile. */
	static void awaitLog(String tag, String... texts)
	{
		// It polls up to 200 times, 50 ms apart, which is about ten seconds before the test fails.
		for (int i = 0; i < 200; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
				if (Arrays.stream(texts).allMatch(item.msg::contains))
					return;
			// Idling runs callbacks posted to the main thread, which many of the awaited results
			// depend on.
			ShadowLooper.idleMainLooper();
			sleep();
		}
		fail("no " + tag + " log with " + String.join(", ", texts));
	}

	/** Waits for what reached the native side, which the stand-in logs. */
	static void awaitNative(String text)
	{
		awaitLog(NativeGame.TAG, text);
	}

	static int nativeResponses()
	{
		// This counts every native log line since the log was last cleared, so callers compare it
		// against the responses they caused.
		return ShadowLog.getLogsForTag(NativeGame.TAG).size();
	}

	/** The event of that type that Amplitude stored in its database. */
	static JSONObject amplitudeEvent(String type) throws Exception
	{
		File database = RuntimeEnvironment.getApplication().getDatabasePath("com.amplitude.api");
		// The sleep sits in the loop's update step, so a pass skipped because the database file is
		// still absent waits too.
		for (int i = 0; i < 200; i++, sleep()) {
			if (!database.exists())
				continue;
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				 Cursor cursor = db.rawQuery("SELECT event FROM events", null)) {
				while (cursor.moveToNext()) {
					// Each row's event column holds one event as JSON, and the first row with a
					// matching event_type is returned.
					JSONObject event = new JSONObject(cursor.getString(0));
					if (type.equals(event.getString("event_type")))
						return event;
				}
			}
		}
		throw new AssertionError("Amplitude stored no " + type + " event");
	}

	private static void sleep()
	{
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			// An interrupt fails the test rather than cutting the wait short.
			throw new AssertionError(e);
		}
	}
}
