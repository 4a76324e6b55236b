package net.obletra.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives the device one UUID. It is made on first use and kept in the app's preferences, so every
 * later call on this device returns the same value.
 */
public class DeviceUuidFactory
{
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";

	protected static UUID uuid;

	public DeviceUuidFactory(Context context)
	{
		if (uuid == null)
		{
			synchronized (DeviceUuidFactory.class)
			{
				if (uuid == null)
				{
					SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
					String id = prefs.getString(PREFS_DEVICE_ID, null);
					if (id != null)
					{
						uuid = UUID.fromString(id);
					}
					else
					{
						uuid = UUID.randomUUID();
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
					}
				}
			}
		}
	}

	public UUID getDeviceUuid()
	{
		return uuid;
	}
}
