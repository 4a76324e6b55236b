package net.obletra.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import net.obletra.fileselector.GridFileListNew;
import net.obletra.fileselector.ListFileListNew;
import net.obletra.fileselector.MainActivity;

public class ActivityViewConvo extends Activity {
	ListView itemView;
	static Context ct;
	public static ObjectChat myChat;
	public static PopupWindow popUp = null;
	public static TextView onReplaceView = null;
	public static boolean noScreenOff = false;
	public static boolean inSMS = false;
	static int pausedIndex = -1;
	static int pausedTop = -1;
	static String pausedConvoID = "0";
	public static boolean skipHint = false;
	public static long lastDrawn = 0;
	public static boolean refreshUnlock = false;

	@Override
	public void onBackPressed() {
		try {
			// Back closes an open popup first instead of leaving the screen.
			if (popUp != null) {
				popUp.dismiss();
				popUp = null;
				onReplaceView = null;
			} else {
				super.onBackPressed();
				// Voicelog conversations return here without resetting noNotificationChat or
				// authorizedResume.
				if (myChat.serverID.startsWith("voicelog")) {
					return;
				}
				SIMPBackgroundService.noNotificationChat = "0";
				SIMPBackgroundService.authorizedResume = true;
				ActivityViewConvo.this.finish();
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	boolean newSIBButton = false;

	/**
	 * Formats a message age or delay in seconds, using 60, 3600 and 86400 as the minute, hour and
	 * day limits. For example, 7300 gives "2 hours ago". Returns "" if formatting throws.
	 */
	public static String fmtTime(long difference, long timestamp) {
		String logLine = "";
		boolean sched = false;
		try {
			// A negative difference counts as a scheduled delivery only while inSMS. Otherwise it
			// falls through to the branches below and, being under 60, reads "less than a minute
			// ago".
			if (difference < 0 && inSMS) {
				sched = true;
				difference = Math.abs(difference);
				if (difference < 60) {
					logLine = ct.getString(R.string.inlessthanaminute); // in less than a minute
				} else if (difference < 3600) {
					long hrDiff = difference / 60;
					logLine = ct.getString(R.string.in) + " " + Long.toString(hrDiff).concat(" " + ct.getString(R.string.minutes));
				} else if (difference < 86400) {
					long hrDifference = (difference / 60 / 60);
					logLine = ct.getString(R.string.in) + " " + Long.toString(hrDifference).concat(" " + ct.getString(R.string.hours));
					// This is the remainder in seconds past the whole hours. For example, 5400
					// gives 1 hour, with 1800 seconds left, which is 30 minutes.
					long minuteDifference = difference - (difference / 60 / 60 * 60 * 60);
					logLine += " " + ct.getString(R.string.xand) + " " + (minuteDifference / 60) + " " + ct.getString(R.string.minutes);
					logLine = logLine + ((minuteDifference / 60 != 1) ? "s" : "");
				} else {
					Date date = new Date();
					date.setTime(timestamp);
					logLine = DateFormat.getDateFormat(ct).format(date);
				}
			} else if (SIMPBackgroundService.currentSIMPUser.showFullTime) {
				Date date = new Date();
				date.setTime(timestamp);
				logLine = DateFormat.getDateFormat(ct).format(date) + " at " + DateFormat.getTimeFormat(ct).format(date);
			} else if (difference < 60) {
				logLine = ct.getString(R.string.lessthanaminuteago); // less than a minute ago
			} else if (difference < 3600) {
				logLine = Long.toString(difference / 60).concat(" " + ct.getString(R.string.minutesago)); // x minutes ago
			} else if (difference < 86400) {
				logLine = Long.toString(difference / 3600).concat(" " + ct.getString(R.string.hoursago)); // x hours ago
			} else {
				Date date = new Date();
				date.setTime(timestamp);
				logLine = DateFormat.getTimeFormat(ct).format(date);
			}
			// The scheduled prefix goes on every branch of the scheduled case, including the
			// date-only one.
			if (sched) {
				logLine = ct.getString(R.string.scheduledtodeliver) + " " + logLine;
			}
			return logLine;
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
		return "";
	}

	@Override
	public void onResume() {
		super.onResume();
		amIPaused = false;
		try {
			SIMPBackgroundService.wifiMeasure = "";
			noScreenOff = false;
			skipHint = false;
			mHandler.postDelayed(updateTimes, 1000);

			if (ActivityViewConvo.myChat == null) {
				ActivityViewConvo.this.finish();
				return;
			}

			if (SIMPBackgroundService.currentSIMPUser == null) {
				Intent nextIntent = new Intent(ActivityViewConvo.this, ActivityStartup.class);
				nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(nextIntent);
				ActivityViewConvo.this.finish();
				return;
			}
			// Notifications for the open conversation are suppressed; onBackPressed sets this back
			// to "0".
			SIMPBackgroundService.noNotificationChat = ActivityViewConvo.myChat.serverID;

			// On a resume that was not authorized, clear temporary storage and relock every
			// message that has a non-empty pass_password, then leave. Messages without a password
			// stay unlocked.
			if (!SIMPBackgroundService.authorizedResume) {
				SIMPBackgroundService.clearTempStorage();
				SIMPBackgroundService.showLocked = false;
				for (int i = 0; i < ActivityViewConvo.myChat.messages.size(); i++) {
					if (ActivityViewConvo.myChat.messages.get(i).pass_password.equals("")) {
						ActivityViewConvo.myChat.messages.get(i).pass_unlocked = true;
					} else {
						ActivityViewConvo.myChat.messages.get(i).pass_unlocked = false;
					}
				}
				ActivityViewConvo.this.finish();
				return;
			}

			refreshOthers();
			refreshLabels();

			// Keep the current rows only if a scroll position was saved and the message count
			// still matches the last full draw. Otherwise redraw fully and record the new count.
			if (pausedTop != -1 && ActivityViewConvo.lastDrawn == ActivityViewConvo.myChat.messages.size()) {
				refreshListView(false);
			} else {
				refreshListView(true);
				ActivityViewConvo.lastDrawn = ActivityViewConvo.myChat.messages.size();
			}

			SIMPBackgroundService.simpLog(0, "Paused values are", "top " + pausedTop + "  and  " + pausedIndex);
			itemView.clearFocus();
			// The saved scroll position is restored only for the same conversation. Any other case
			// jumps to the newest message and clears the saved position.
			if (pausedTop > -1 && pausedConvoID.equals(myChat.serverID)) {
				itemView.setSelectionFromTop(pausedIndex, pausedTop);
			} else if (!pausedConvoID.equals(myChat.serverID) || pausedTop == -1) {
				itemView.setSelection(itemView.getCount() - 1);
				pausedTop = -1;
			}

			setTyping();
			populateIcons();

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(4);

			// Removing shifts the next entry into slot i, so i is stepped back to avoid skipping
			// it.
			for (int i = 0; i < SIMPBackgroundService.pendingNotifications.size(); i++) {
				if (SIMPBackgroundService.pendingNotifications.get(i).convo_id.equals(ActivityViewConvo.myChat.serverID)) {
					SIMPBackgroundService.pendingNotifications.remove(i);
					i--;
				}
			}

			refreshWarnings();
			if (refreshUnlock) {
				refreshUnlock = false;
				// Redraw visible rows whose messages have been unlocked
				itemView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Each row's tag holds the messageID it shows. Only the first matching
						// message is checked, and only unlocked ones are repopulated.
						for (int i = 0; i < itemView.getChildCount(); i++) {
							View v = itemView.getChildAt(i);
							final String tagger = (String) v.getTag();
							for (int j = 0; j < ActivityViewConvo.myChat.messages.size(); j++) {
								if (ActivityViewConvo.myChat.messages.get(j).messageID.equals(tagger)) {
									if (ActivityViewConvo.myChat.messages.get(j).pass_unlocked) {
										ItemAdapter.populateView(v, ActivityViewConvo.myChat.messages.get(j));
									}
									break;
								}
							}
						}
					}
				}, 200);
			}

			// Files picked in the selector are attached here, both the single path and each
			// multi-selection entry. The picker state is cleared afterwards so the next resume
			// does not see the same selection.
			if (MainActivity.selectionMade) {
				if (!MainActivity.selectionPath.equals("")) {
					String filePath = MainActivity.selectionPath;
					if (filePath.length() == 0) {
						return;
					}
					attachIfNew(filePath);
					refreshLabels();
				}
				if (MainActivity.multiSelection != null) {
					for (int i = 0; i < MainActivity.multiSelection.length; i++) {
						String filePath = MainActivity.multiSelection[i];
						if (filePath.length() == 0) {
							return;
						}
						attachIfNew(filePath);
						refreshLabels();
					}
				}
				ListFileListNew.withThumbnails = true;
				MainActivity.selectionMade = false;
				MainActivity.selectionPath = "";
				MainActivity.multiSelection = null;
				MainActivity.filters = new ArrayList<>();
			}

			// Opening the gallery sets authorizedResume first, so returning from it does not take
			// the relock branch above.
			if (toImages) {
				SharedPreferences pref = ActivityViewConvo.ct.getSharedPreferences("prefs_" + SIMPBackgroundService.ttid,
						Context.MODE_PRIVATE);
				String maxItem = pref.getString("settingRecentDisplay", "30");
				int maxItemCount = Integer.parseInt(maxItem);
				GridFileListNew.maxItems = maxItemCount;
				SIMPBackgroundService.simpLog(0, "FILE SET", "Max items " + GridFileListNew.maxItems);

				MainActivity.filters = SIMPBackgroundService.currentSIMPUser.galleryFilters;
				SIMPBackgroundService.authorizedResume = true;
				skipHint = true;
				Intent nextIntent = new Intent(ActivityViewConvo.ct, GridFileListNew.class);
				nextIntent.putExtra("extType", "|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|");
				nextIntent.putExtra("multi", true);
				nextIntent.putExtra("bare", false);

				startActivity(nextIntent);
				toImages = false;
			}
			SIMPBackgroundService.notifyLiveConvo(ActivityViewConvo.myChat.serverID, 1);
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	public void setSubject() {
		try {
			TextView subjectOut = (TextView) findViewById(R.id.convo_subject);

			if (ActivityViewConvo.myChat.serverID.startsWith("voicelog")) {
				subjectOut.setText(getString(R.string.voicelog));
				return;
			}

			// The first contact is always counted and named. The loop starts at 1, so only later
			// contacts can be subtracted. For example, four contacts with one listed ID among them
			// give "with <first> and 2 others".
			int contactCount = myChat.contacts.size();
			String s = ActivityViewConvo.myChat.subject;
			if (s.equals("")) {
				s = getString(R.string.nosubject);
			}

			String txt = "";
			// Memo conversations show the memo label instead of any participant text.
			if (myChat.convo_type == 3) {
				txt = " - " + getString(R.string.memo);
			} else {
				if (newSIBButton) {
					s = ActivityViewConvo.myChat.subject;
				} else {
					// These contacts are not counted as participants
					for (int j = 1; j < myChat.contacts.size(); j++) {

						if (myChat.contacts.get(j).equals("1110000000842326")) {
							contactCount--;
						}

						if (myChat.contacts.get(j).equals("1110000000960640")) {
							contactCount--;
						}

						if (myChat.contacts.get(j).equals("1110000000792986")) {
							contactCount--;
						}

						if (myChat.contacts.get(j).equals("1110000001901255")) {
							contactCount--;
						}

					}
					if (contactCount == 1) {
						txt = " - " + getString(R.string.xwith) + " " + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, myChat.contacts.get(0), false);
					} else if (contactCount > 1) {
						contactCount = contactCount - 1;
						txt = " - " + getString(R.string.xwith) + " " + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, myChat.contacts.get(0), false) + " " + getString(R.string.xand)
								+ " " + contactCount + " " + getString(R.string.others);
					}
				}
			}

			// The ">L4>" marker in meta puts the secured label before the rest of the suffix.
			if (myChat.meta.contains(">L4>")) {
				txt = " " + getString(R.string.secured) + " " + txt;
			}

			String setter = s + (txt) + subjectExtra;
			subjectOut.setText(setter);
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	public void setTyping() {
		try {
			TextView subjectOut = (TextView) findViewById(R.id.convo_subject);
			// When isTyping is 0, the normal subject line is drawn. Otherwise the raw subject is
			// shown with the typing name.
			if (SIMPBackgroundService.isTyping == 0) {
				setSubject();
			} else {
				subjectOut.setText(ActivityViewConvo.myChat.subject + " - " + SIMPBackgroundService.whoIsTyping + " " + getString(R.string.istyping));
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Deletes m and every message whose parent_id is m's ID, then saves the conversation. The
	 * deleteAttached flag decides whether local files behind file messages are removed too.
	 */
	public void deleteItem(final ObjectChatMessage m, final boolean allDevices, boolean deleteAttached) {
		try {
			if (!allDevices) {
				SIMPBackgroundService.localDeleteSingle(ActivityViewConvo.myChat.serverID, m.messageID);
			} else {
				SIMPBackgroundService.localDelete(ActivityViewConvo.myChat.serverID, m.messageID);
			}
			// Iterates backwards so that removing index i does not shift entries not yet visited.
			for (int i = ActivityViewConvo.myChat.messages.size() - 1; i >= 0; i--) {
				if (ActivityViewConvo.myChat.messages.get(i).parent_id.equals(m.messageID)) {
					if (!allDevices) {
						SIMPBackgroundService.localDeleteSingle(ActivityViewConvo.myChat.serverID, ActivityViewConvo.myChat.messages.get(i).messageID);
					} else {
						SIMPBackgroundService.localDelete(ActivityViewConvo.myChat.serverID, ActivityViewConvo.myChat.messages.get(i).messageID);
					}
					if (ActivityViewConvo.myChat.messages.get(i).isfile) {
						SIMPBackgroundService.stopDownload(m.fileid);
						if (deleteAttached) {
							String foundPath = ActivityViewConvo.myChat.messages.get(i).Message;
							// Only paths stored with a "|1|" or "|2|" prefix are treated as local
							// files. The path is everything after those three characters.
							if (foundPath.substring(0, 3).compareTo("|1|") == 0 || foundPath.substring(0, 3).compareTo("|2|") == 0) {
								foundPath = foundPath.substring(3).toString();
								File fileCheck = new File(foundPath);
								if (fileCheck.exists()) {
									fileCheck.delete();
								}
							}
						}
					}

					ActivityViewConvo.myChat.messages.remove(i);
				}
			}

			if (m.isfile) {
				SIMPBackgroundService.stopDownload(m.fileid);
				if (deleteAttached) {
					String foundPath = m.Message;
					if (foundPath.substring(0, 3).compareTo("|1|") == 0 || foundPath.substring(0, 3).compareTo("|2|") == 0) {
						foundPath = foundPath.substring(3).toString();
						File fileCheck = new File(foundPath);
						if (fileCheck.exists()) {
							fileCheck.delete();
						}
					}
				}
			}

			ActivityViewConvo.myChat.messages.remove(m);

			if (m.sticky) {
				ActivityViewConvo.myChat.stickyMessages--;
			}

			// Clamp the counter so it never goes below zero.
			if (ActivityViewConvo.myChat.stickyMessages < 0) {
				ActivityViewConvo.myChat.stickyMessages = 0;
			}

			refreshListView();
			SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, ActivityViewConvo.myChat.serverID);
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Asks about attached files only when m or one of its children is a file. Otherwise it deletes
	 * at once and keeps files.
	 */
	public void deleteItem(final ObjectChatMessage m, final boolean allDevices) {
		try {
			boolean childCheck = m.isfile;
			for (int i = 0; i < ActivityViewConvo.myChat.messages.size(); i++) {
				if (ActivityViewConvo.myChat.messages.get(i).parent_id.equals(m.messageID)) {
					if (ActivityViewConvo.myChat.messages.get(i).isfile) {
						childCheck = true;
					}
				}
			}

			if (!childCheck) {
				deleteItem(m, allDevices, false);
				return;
			}

			DialogInterface.OnClickListener dialogClickListenerXX = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "Yes" deletes the attached files as well; "No" keeps them.
					deleteItem(m, allDevices, true);
				}
			};

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteItem(m, allDevices, false);
				}
			};

			try {
				SIMPBackgroundService.MultiPrompt(getString(R.string.deleteattached), ct, dialogClickListenerXX, dialogClickListener, getString(R.string.yes), getString(R.string.no));
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			} catch (OutOfMemoryError e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	private final Handler mHandler = new Handler();
	public boolean amIPaused = false;
	public String subjectExtra = "";
	public boolean toImages = false;


}
