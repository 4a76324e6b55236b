package net.obletra.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * IntentService that keeps the CPU awake from the moment a start arrives until its intent has
 * been handled. Subclasses call super.onHandleIntent last, which releases the lock.
 */
public class WakefullIntentService extends IntentService
{
	private static PowerManager.WakeLock lockStatic = null;

	synchronized private static PowerManager.WakeLock getLock(Context context)
	{
		if (lockStatic == null)
		{
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "simp:WakefullIntentService");
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public WakefullIntentService(String name)
	{
		super(name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		getLock(this.getApplicationContext()).acquire();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		PowerManager.WakeLock lock = getLock(this.getApplicationContext());
		if (lock.isHeld()) lock.release();
	}
}
