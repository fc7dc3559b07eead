/*
 * Stores a hashed device identifier and three integer layout ids in a private preferences file,
 * and reads the ids back. saveAdInfo writes the hash every time but writes the ids only when all
 * three are valid, and records which case applied in the islayoutset flag. loadLayoutIds reads the
 * ids back, using -1 for any that were never saved. The hash uses the telephony device id, or the
 * secure Android id when the device id is not a nonzero number.
 */
package com.garberio.adutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AdPreferences {

	/**
	 * ids must not be null. The hash, the ids and the flag go through one editor and one commit,
	 * so they are written together. If the length is not 3 or any entry is -1, only the flag
	 * changes to false, and ids saved earlier stay in the file.
	 */
	public static void saveAdInfo(final Context context, final int[] ids) {
		String imeiHash = getImeiHash(context);

		SharedPreferences sPreference = context.getSharedPreferences("adinformation", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sPreference.edit(); 

		spEditor.putString("imei", imeiHash);
		if (ids.length == 3 && ids[0] != -1 && ids[1] != -1 && ids[2] != -1) {
			spEditor.putInt("layout_id", ids[0]);
			spEditor.putInt("icon_id", ids[1]);
			spEditor.putInt("title_id", ids[2]);			
			spEditor.putBoolean("islayoutset", true);
		} else {
			spEditor.putBoolean("islayoutset", false);
		}

		spEditor.commit();
	}

	/**
	 * Allocates four slots but fills only the first three, so the last slot stays 0. It does not
	 * check islayoutset, so callers must treat -1 entries as unset.
	 */
	public static int[] loadLayoutIds(final Context context) {
		final int[] id = new int[4];
		final SharedPreferences sPreference = context.getSharedPreferences("adinformation", Context.MODE_PRIVATE);
		id[0] = sPreference.getInt("layout_id", -1);
		id[1] = sPreference.getInt("icon_id", -1);
		id[2] = sPreference.getInt("title_id", -1);
		return id;
	}
	
	
	private static String getImeiHash(final Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		// An all-zero id such as "000000000000000" parses to 0. Null or non-numeric text fails to
		// parse. Both cases take the fallback.
		if (!isNonZeroNumber(imei)) {
			imei = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.update(imei.getBytes(), 0, imei.length());
		byte[] md5Hash = md.digest();

		// Lowercase hex encoding of the digest
		final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
		final char[] hexChars = new char[md5Hash.length * 2];

		for(int j = 0; j < md5Hash.length; j++) {
			// Each byte is sign-extended into v, and the masks keep only its two nibbles. For
			// example, byte 0xAB (v = -85) becomes 'a' then 'b', so the 16 digest bytes give 32
			// hex characters.
			final int v = md5Hash[j];
			hexChars[j * 2] = HEX_ARRAY[(v & 0xF0) >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}

		return new String(hexChars);
	}

	/**
	 * True only for text that parses as a long and is not zero. Null, non-numeric text and values
	 * beyond the long range all return false.
	 */
	private static boolean isNonZeroNumber(final String s) {
		try {
			final long i = Long.valueOf(s);
			return (i != 0);
		} catch (NumberFormatException nfe) {
			return false;
		}
	}	
}
