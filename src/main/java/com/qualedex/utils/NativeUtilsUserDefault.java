/*
 * Each set draws a fresh random IV, encrypts the UTF-8 value, puts the IV in front and writes the
 * result as Base64 to the default preferences. Each get reverses those steps and returns the
 * caller's default when nothing is stored or any step fails. Both depend on a UtilActivity having
 * been created, since the key and the preferences come from its context.
 */
package com.qualedex.utils;

import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String store for the native side. Each value is kept in the app's default SharedPreferences,
 * AES encrypted with a key derived from the package name, as Base64 text of the IV followed by
 * the cipher text.
 */
public class NativeUtilsUserDefault
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static String getEncryptedStringForKey(String key, String defaultValue)
	{
		String stored = preferences().getString(key, null);
		if (stored == null)
			return defaultValue;
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 16 decoded bytes are the IV and the rest is the cipher text. A wrong key
			// or damaged text fails at doFinal and, like malformed Base64, ends in the default.
			cipher.init(Cipher.DECRYPT_MODE, secretKey(), new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	public static void setEncryptedStringForKey(String key, String value)
	{
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// Example: "12 840 points" is 13 bytes, which padding makes 16 cipher bytes, so data
			// is 32 bytes and the stored Base64 is 44 characters.
			byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
			preferences().edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).apply();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	private static SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(UtilActivity.getContext());
	}

	private static SecretKeySpec secretKey() throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(UtilActivity.getContext().getPackageName().getBytes(StandardCharsets.UTF_8));
		// The first 16 of the 32 digest bytes form an AES-128 key, which is the same on every run
		// for one package name.
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
