package com.sellevo.seafight;

import android.provider.Settings;

import net.iharder.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects usage statistics in a JSON object: a format version, the device's Android ID, the
 * login, the creation time and the app version, plus any entries added later. encode turns the
 * object into an encrypted Base64 string. A JSONException from put is printed and otherwise
 * ignored. Adding an entry under a name that is already present replaces the earlier value.
 */
public class GameStat {

	private JSONObject data = new JSONObject();
	
	public GameStat(SeaFight owner) {
		String android_id = Settings.Secure.getString(owner.getContentResolver(), Settings.Secure.ANDROID_ID); 
		try {
			data.put("version", 1);
			data.put("android_id", android_id);
			data.put("login", owner.settings().username);
			data.put("time", System.currentTimeMillis());
			data.put("app_version", owner.version());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addEntry(String name, String value) {
		try {
			data.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addEntry(String name, JSONObject value) {
		try {
			data.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String encode() throws JSONException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		String ret = data.toString();
		// pad to the AES block size
		while (ret.length() % 16 != 0) {
			ret += "{";
		}
		// NoPadding only accepts whole 16-byte blocks, which the loop above provides. ECB encrypts
		// each block on its own with the same key.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        SecretKey aesKey = new SecretKeySpec("AES_KEY_16_BYTES".getBytes("KOI8-R"), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        byte[] encrypted = cipher.doFinal(ret.getBytes("KOI8-R"));
        return Base64.encodeBytes(encrypted);
	}
	
}
