package com.jallatix.incruitview.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
	private static final byte[] ASID_KEY = "asid-cookie-key!".getBytes(StandardCharsets.UTF_8);

	/**
	 * A UUID made from the device's ANDROID_ID, the same on every call.
	 */
	public static String getDeviceUUID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return UUID.nameUUIDFromBytes(StringUtils.nvl(androidId).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * AES of the ASID, as URL-safe Base64 fit for a cookie.
	 */
	public static String encryptASID(String asid) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ASID_KEY, "AES"), new IvParameterSpec(ASID_KEY));
		byte[] encrypted = cipher.doFinal(asid.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
