/*
 * Drives the static PasswordLockOutManager calls against the account a fresh AppHost registers,
 * and reads their boolean answers and the user's counters. Time passing is simulated by
 * subtracting milliseconds from pwlock_last_lock_state. Deletion is checked in the service's user
 * list, its current user, the account's directory under main_path and the server's sessions.
 */
package net.obletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lockout tiers of PasswordLockOutManager and the duress password's actions, on a registered account. */
@RunWith(RobolectricTestRunner.class)
public class LockOutRulesTest {

	AppHost host;
	SIMPUser user;

	@Before
	public void launch() throws Exception {
		host = new AppHost();
		host.register("15550001", "secret");
		// Kept after registering, so the test changes the same object the manager reads, even once
		// a deleting tier clears currentSIMPUser.
		user = SIMPBackgroundService.currentSIMPUser;
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void eachTierLocksForItsTimeThenTheNextTierCountsAndTheLastWrapsAround() {
		// Two failures in the first tier and one each in the second and third; the timings below
		// show how long each action value locks.
		user.pwlock_attempts1 = 2;
		user.pwlock_action1 = 10;
		user.pwlock_attempts2 = 1;
		user.pwlock_action2 = 130;
		user.pwlock_attempts3 = 1;
		user.pwlock_action3 = 20;
		// A false answer here means the account was not deleted; one failure of two leaves the
		// prompt open, and prePasswordPrompt answers true only while locked.
		assertFalse(PasswordLockOutManager.triggerInvalidPassword(host.screen, user));
		assertFalse(PasswordLockOutManager.prePasswordPrompt(host.screen, user));
		PasswordLockOutManager.triggerInvalidPassword(host.screen, user);
		assertTrue(PasswordLockOutManager.prePasswordPrompt(host.screen, user));
		// one minute later: the second tier, one failure locks for a day
		user.pwlock_last_lock_state -= 61000;
		// After 61 s the first lock is over: the stage moves to 1 and the count restarts at 0.
		assertFalse(PasswordLockOutManager.prePasswordPrompt(host.screen, user));
		assertEquals(1, user.pwlock_actual_stage);
		assertEquals(0, user.pwlock_actual_attempts);
		// asked again, the second tier's lock has not begun
		assertFalse(PasswordLockOutManager.prePasswordPrompt(host.screen, user));
		PasswordLockOutManager.triggerInvalidPassword(host.screen, user);
		user.pwlock_last_lock_state -= 23 * 3600 * 1000L;
		assertTrue(PasswordLockOutManager.prePasswordPrompt(host.screen, user));
		// 23 h plus 3601 s is 24 h 1 s, just past the day, so the prompt opens.
		user.pwlock_last_lock_state -= 3601 * 1000L;
		assertFalse(PasswordLockOutManager.prePasswordPrompt(host.screen, user));
		// the third tier's lock over, counting starts again at the first
		PasswordLockOutManager.triggerInvalidPassword(host.screen, user);
		// After 181 s the third lock is over and the stage wraps back to 0.
		user.pwlock_last_lock_state -= 181000;
		assertFalse(PasswordLockOutManager.prePasswordPrompt(host.screen, user));
		assertEquals(0, user.pwlock_actual_stage);
		// the right password clears it all
		PasswordLockOutManager.triggerInvalidPassword(host.screen, user);
		PasswordLockOutManager.validPassword(host.screen, user);
		assertEquals(0, user.pwlock_actual_attempts);
		assertFalse(PasswordLockOutManager.prePasswordPrompt(host.screen, user));
	}

	@Test
	public void aDeletingTierRemovesTheAccountItsDataAndItsSession() {
		user.pwlock_attempts1 = 1;
		user.pwlock_action1 = 140;
		// With one attempt and action 140, the first failure deletes and returns true.
		assertTrue(PasswordLockOutManager.triggerInvalidPassword(host.screen, user));
		assertTrue(SIMPBackgroundService.simpUsers.isEmpty());
		assertEquals(null, SIMPBackgroundService.currentSIMPUser);
		assertFalse(new File(SIMPBackgroundService.main_path + user.ttid).exists());
		assertTrue(host.server.sessions.isEmpty());
		// Reloading still finds no user, so the removal reached storage as well as memory.
		SIMPBackgroundService.loadUsers();
		assertTrue(SIMPBackgroundService.simpUsers.isEmpty());
	}

	@Test
	public void theDuressPasswordDeletesOnlyWithAnAction() {
		assertFalse(PasswordLockOutManager.verifyDuressPassword(host.screen, user, ""));
		user.pw_duress = "help";
		// The account's own password does not count as the duress one.
		assertFalse(PasswordLockOutManager.verifyDuressPassword(host.screen, user, "secret"));
		assertTrue(PasswordLockOutManager.verifyDuressPassword(host.screen, user, "help"));
		// A match returns true, but until an action is set the account stays.
		assertEquals(1, SIMPBackgroundService.simpUsers.size());
		user.pw_duress_action = 3;
		assertTrue(PasswordLockOutManager.verifyDuressPassword(host.screen, user, "help"));
		assertTrue(SIMPBackgroundService.simpUsers.isEmpty());
	}
}
