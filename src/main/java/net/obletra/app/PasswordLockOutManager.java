package net.obletra.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;

import java.util.Date;

/**
 * Utility class for password lock checks
 * This checks if a password is invalid
 * and launches an alarm and possible
 * account deletion action if specified
 */
public class PasswordLockOutManager {
	static Ringtone r; 
	public static void startAlarm(Context c) { 
		  // The same Ringtone is reused, and it is stopped first so that a repeated trigger
		  // restarts it.
		  if(r==null) r = RingtoneManager.getRingtone(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)); 
		  r.stop();
		  //play on the alarm stream at maximum volume
		  AudioManager mgr = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		  // Raises the system alarm stream to its maximum without showing any UI (flags 0).
		  mgr.setStreamVolume(AudioManager.STREAM_ALARM, mgr.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		  r.setStreamType(AudioManager.STREAM_ALARM); 
		  r.play(); 
	 } 
	
	/**
	 * Check if user has reached invalid password count
	 * May also generate an alarm or delete account depending
	 * on user settings 
	 * @param c Android application context
	 * @param curSimpUser user to check
	 * @return true if the account was deleted, else false
	 */
	public static boolean triggerInvalidPassword(Context c, SIMPUser curSimpUser) {
		//increment counter
		boolean actionSuccess = false;
		// Three stages each have their own threshold, action and alarm. Only the branch for the
		// current stage can fire, because the stage is not changed here.
		curSimpUser.pwlock_actual_attempts++;
		
		//compare current attempts
		if(curSimpUser.pwlock_actual_stage == 0 && curSimpUser.pwlock_actual_attempts >= curSimpUser.pwlock_attempts1) {
			// Action codes below 140 are timed lockouts that start now. 140 and above delete the
			// account. Each further failure past the threshold restarts the lockout time.
			if(curSimpUser.pwlock_action1 < 140) {
				curSimpUser.pwlock_last_lock_state = (new Date()).getTime();
			} else {
				actionSuccess = true;
				deleteAccountFromSIMP(c, curSimpUser);
			}
			if(curSimpUser.pwlock_alarm1) {
				startAlarm(c);
			}
		}
		if(curSimpUser.pwlock_actual_stage == 1 && curSimpUser.pwlock_actual_attempts >= curSimpUser.pwlock_attempts2) {
			if(curSimpUser.pwlock_action2 < 140) {
				curSimpUser.pwlock_last_lock_state = (new Date()).getTime();
			} else {
				actionSuccess = true;
				deleteAccountFromSIMP(c, curSimpUser);
			}
			if(curSimpUser.pwlock_alarm2) {
				startAlarm(c);
			}
		}
		if(curSimpUser.pwlock_actual_stage == 2 && curSimpUser.pwlock_actual_attempts >= curSimpUser.pwlock_attempts3) {
			if(curSimpUser.pwlock_action3 < 140) {
				curSimpUser.pwlock_last_lock_state = (new Date()).getTime();
			} else {
				actionSuccess = true;
				deleteAccountFromSIMP(c, curSimpUser);
			}
			if(curSimpUser.pwlock_alarm3) {
				startAlarm(c);
			}
		}
		SIMPBackgroundService.saveUsers();
		return actionSuccess;
	}
	
	/**
	 * Perform pre-check to see if user is allowed to enter password
	 * either because no previous fail or timeout has expired
	 * If not allowed, display amount of time until next entry may be allowed
	 * @param c Android application context
	 * @param curSimpUser user to check
	 * @return true if user is found to be locked out, else false
	 */
	public static boolean prePasswordPrompt(Context c, SIMPUser curSimpUser) {
		//is it even begun?
		if(curSimpUser.pwlock_last_lock_state == 0) return false;
		
		long check_action = curSimpUser.pwlock_action1;
		if(curSimpUser.pwlock_actual_stage == 1) check_action = curSimpUser.pwlock_action2;
		else if(curSimpUser.pwlock_actual_stage == 2) check_action = curSimpUser.pwlock_action3;
		
		//convert to useful data
		if(check_action == 10) check_action = 60;
		else if(check_action == 20) check_action = 3 * 60;
		else if(check_action == 30) check_action = 5 * 60;
		else if(check_action == 40) check_action = 10 * 60;
		else if(check_action == 50) check_action = 15 * 60;
		else if(check_action == 60) check_action = 30 * 60;
		else if(check_action == 70) check_action = 60 * 60;
		else if(check_action == 80) check_action = 2 * 60 * 60;
		else if(check_action == 90) check_action = 4 * 60 * 60;
		else if(check_action == 100) check_action = 6 * 60 * 60;
		else if(check_action == 110) check_action = 8 * 60 * 60;
		else if(check_action == 120) check_action = 12 * 60 * 60;
		else if(check_action == 130) check_action = 24 * 60 * 60;
		
		long current_time = (new Date()).getTime();
		long time_passed = (current_time - curSimpUser.pwlock_last_lock_state) / (long)1000;
		// Strictly greater, so the full duration must elapse. On expiry the stage advances 0→1→2
		// and wraps back to 0.
		if(time_passed > check_action) {
			//unlock user
			curSimpUser.pwlock_actual_attempts = 0;
			curSimpUser.pwlock_last_lock_state = 0;
			curSimpUser.pwlock_actual_stage++;
			if(curSimpUser.pwlock_actual_stage == 3) curSimpUser.pwlock_actual_stage = 0;
			SIMPBackgroundService.saveUsers();
			return false;
		}
		
		//else calculate time remaining
		long time_remaining = (check_action - time_passed);
		
		//hours
		long hours = time_remaining / (long)3600;
		// Worked example: 3725 seconds remaining gives 1 hour, 2 minutes and 5 seconds.
		time_remaining = time_remaining - ((long)60 * (long)60 * hours);
		
		//minutes
		long minutes = time_remaining / (long)60;
		time_remaining = time_remaining - ((long)60 * minutes);
		
		//seconds
		long seconds = time_remaining;
		
		// A failure to show the message is swallowed, and the user still counts as locked out.
		try {
			String t = String.format(SIMPBackgroundService.myct.getString(R.string.lockedforhours), hours, minutes, seconds);
			SIMPBackgroundService.MessageBoxSimple(t, c);
		} catch(Exception e) { }
		
		return true;
	}
	
	/**
	 * Check whether the duress password was entered and delete the
	 * account if a duress action is set
	 * @param c Android application context
	 * @param curSimpUser user to check
	 * @param s entered password to check
	 * @return true if Duress password entered, else false
	 */
	public static boolean verifyDuressPassword(Context c, SIMPUser curSimpUser, String s) {
		// An empty duress password never matches. A match returns true even when no delete action
		// is set.
		if(s.equals(curSimpUser.pw_duress) && !curSimpUser.pw_duress.equals("")) {
			//Duress password entered
			if(curSimpUser.pw_duress_action > 0) {
				deleteAccountFromSIMP(c, curSimpUser);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Reset stored password attempts once a valid entry has been detected
	 * @param c Android application context
	 * @param curSimpUser user to check
	 */
	public static void validPassword(Context c, SIMPUser curSimpUser) {
		//stop any running alarm
		if(r != null) {
			r.stop();
		}
		// The ringtone is dropped so that the next startAlarm fetches a new one.
		r = null;
		
		curSimpUser.pwlock_last_lock_state = 0;
		curSimpUser.pwlock_actual_attempts = 0;
		curSimpUser.pwlock_actual_stage = 0;
		SIMPBackgroundService.saveUsers();
	}

	/**
	 * Remove all data about a specific user
	 * @param c Android application context
	 * @param curSimpUser user to delete
	 */
	public static void deleteAccountFromSIMP(Context c, SIMPUser curSimpUser) {
		//close and destroy this session
		SIMPBackgroundService.removeSession(SIMPBackgroundService.mobile);
		// removeSession runs above while mobile still holds the account. The credentials are then
		// cleared together under datalock before reconnecting.
		SIMPBackgroundService.datalock.lock();
		SIMPBackgroundService.ttid = 0;
		SIMPBackgroundService.settings_deviceID = 0;
		SIMPBackgroundService.mobile = "";
		SIMPBackgroundService.password = "";
		SIMPBackgroundService.settings_number = "";
		SIMPBackgroundService.datalock.unlock();
		SIMPBackgroundService.connectToService();
		SIMPBackgroundService.currentSIMPUser = null;
		
		//delete this data
		curSimpUser.deleteAllData();
		SIMPBackgroundService.simpUsers.remove(curSimpUser);
		SIMPBackgroundService.saveUsers();
	}
}
