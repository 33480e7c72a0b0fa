/*
 * The constructor sets the static uuid once per process. It reads a saved id from preferences, or
 * else derives one from the Android id or makes a random one, and then saves it.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable id of the device: made once, from the Android id where the device has one, else at
 * random, and kept in preferences.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";

	public static UUID uuid;

	public DeviceUuidFactory(Context context) {
		if (uuid != null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id != null) {
			uuid = UUID.fromString(id);
			return;
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// nameUUIDFromBytes is deterministic, so the same Android id always yields the same UUID.
		uuid = androidId != null
				? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
				: UUID.randomUUID();
		// commit writes synchronously, so the id is stored before the constructor returns.
		prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
	}
}
