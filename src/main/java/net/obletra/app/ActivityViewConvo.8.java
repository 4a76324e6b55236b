package net.obletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Date;

public class ActivityViewConvo extends Activity {
	static Context ct;
	public static String manipulate_file;
	public static String manipulate_file_out;
	public static ObjectChat myChat;
	public static String take_image_name;
	// In case the search function is active
	public static String search = "";
	public static boolean skipHint = false;

	private RelativeLayout layback;
	SharedPreferences s_path;
	public int live_filter = 0;

	// The method to call an opened app in a chat
	public void launchApp(int position) {
		// position indexes currentSIMPUser.apps in the same order the chooser lists them.
		ObjectApp thisApp = SIMPBackgroundService.currentSIMPUser.apps
				.get(position);

		// Find the app's own conversation so the launch can be sent to it
		ObjectChat thisChat = null;
		// If several chats have meta "APP" and this app's id as first contact, the last one in the
		// list wins.
		for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
			if (SIMPBackgroundService.currentSIMPUser.chats.get(i).meta
					.equals("APP")
					&& SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts
							.get(0).equals(thisApp.id))
				thisChat = SIMPBackgroundService.currentSIMPUser.chats.get(i);

		// mid is the app chat's serverID plus the current time in milliseconds, e.g. serverID "42"
		// at 1000 ms gives "42-instance-1000". The invite sent below carries this same mid, so
		// invitees can refer to the instance message.
		String mid = thisChat.serverID
				+ "-instance-" + new Date().getTime();
		// Intro message for the app: this user's number followed by the
		// other members of the chat
		String m = "multi\n" + SIMPBackgroundService.mobile + "\n";
		// The local user counts as one contact
		int iContacts = 1;
		// Every other member of the chat is added, but not ourself
		for (int i = 0; i < myChat.contacts.size(); i++) {
			if (!myChat.contacts.get(i)
					.equals(SIMPBackgroundService.mobile)) {
				m += myChat.contacts.get(i) + "\n";
				iContacts++;
			}
		}
		if (iContacts > thisApp.maxContacts
				|| iContacts < thisApp.minContacts) {
			// Whether or not the message box can be shown, the launch is refused by the return
			// below.
			try {
				// No contacts or too many contacts.
				// But supply a detailed error message as to why.
				if (thisApp.maxContacts == thisApp.minContacts)
					SIMPBackgroundService.MessageBoxSimple(
							String.format(
									getString(R.string.appcantlaunchtoomany),
									1 + myChat.contacts.size(), thisApp.title,
									thisApp.minContacts),
							ct);
				else
					SIMPBackgroundService
							.MessageBoxSimple(
									String.format(
											getString(R.string.appcantlaunchoutofrange),
											1 + myChat.contacts.size(), 
											thisApp.title,
											thisApp.minContacts,
											thisApp.maxContacts),
									ct);
			} catch (Exception er) {
			}
			return;
		}
		// The instance message to the app's chat goes first, then the invite in this chat that
		// points at its mid.
		SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number,
				thisChat.serverID, mid, m, 0, 0, "", "", 0, ">APPIM>>APP>");
		String mid1 = myChat.serverID + "-instance-"
				+ new Date().getTime();
		// Invite the other members of this chat to the new app instance
		SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number,
				myChat.serverID, mid1, "AppInvite\nID=" + thisApp.id
						+ "\nMID=" + mid + "\n", 0, 0, "", "", 0,
				">APPLAUNCH>");
	}

	// Shows a chooser of the user's apps, with the app manager as last entry
	public void launchApp() {
		int nApps = SIMPBackgroundService.currentSIMPUser.apps.size();

		// Open chooser dialog
		CharSequence cs[] = new CharSequence[nApps + 1];
		for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.apps.size(); i++) {
			cs[i] = SIMPBackgroundService.currentSIMPUser.apps.get(i).title;
		}
		// The extra last slot, at index nApps, opens the app manager. With no apps it is the only
		// entry.
		cs[nApps] = getString(R.string.openappmanager);

		DialogInterface.OnCancelListener of = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(
				ActivityViewConvo.ct);
		builder.setOnCancelListener(of);
		builder.setTitle(getString(R.string.selectanappfield)).setItems(cs,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						// Any index past the app list means the manager entry.
						if (index < SIMPBackgroundService.currentSIMPUser.apps.size())
							launchApp(index);
						else {
							// Open the local apps manager
							Intent hi = new Intent(
									ActivityViewConvo.ct,
									ActivityViewConvoList.class);
							hi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							SIMPBackgroundService.subSection = 3;
							// Marks the next resume as app-initiated so returning does not trigger
							// the lock screen, as for every other hand-off here.
							SIMPBackgroundService.authorizedResume = true;
							ActivityViewConvo.skipHint = true;
							startActivity(hi);
							finishMe();
						}
					}
				});

		builder.show();
	}

	public void showFilterPopup() {
		// The chosen index is stored as live_filter, so the order of these options defines the
		// filter codes. Index 0 is no filter.
		final String[] options = { getString(R.string.nofilter),
				getString(R.string.showpinnedmessages),
				getString(R.string.showphotos), getString(R.string.showvideos),
				getString(R.string.showvsms), getString(R.string.showallfiles),
				getString(R.string.includediagnostics), };

		DialogInterface.OnCancelListener of = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(ct);
		builder.setOnCancelListener(of);
		builder.setTitle(getString(R.string.filterfield)).setItems(options,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Immediately refresh with the selected filter
						live_filter = which;
						refreshListView(true);
					}
				});
		builder.show();
	}

	public void SetConvoPrivacy(int level) {
		// Overwrites the whole meta string, e.g. level 4 gives ">L4>". The change is sent with
		// changeConvoMeta and the labels are redrawn.
		myChat.meta = ">L" + level + ">";
		SIMPBackgroundService.changeConvoMeta(myChat.serverID, myChat.meta);
		refreshLabels();
	}

	public void showPrivacyPopup() {
		try {
			// Behavior depends upon preexisting account privacy level
			if (SIMPBackgroundService.currentSIMPUser.privacy_level == 4) {
				// Already at highest level for account
				SIMPBackgroundService.MessageBoxSimple(
						getString(R.string.accountalreadyhighestsecurity),
						this);
				return;
			}
			final String[] options = { getString(R.string.normalencandsync),
					getString(R.string.privateencnosync), };

			DialogInterface.OnCancelListener of = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(ct);
			builder.setOnCancelListener(of);
			builder.setTitle(getString(R.string.privacylevelfield)).setItems(
					options, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int position) {
							// The private level (4) needs a confirmed warning first. The normal
							// option applies level 0 at once.
							if (position == 1) {
								DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										SetConvoPrivacy(4);
									}
								};
								try {
									String q = getString(R.string.highsecuritywarning);
									SIMPBackgroundService.Prompt(q, ct,
											ok, "convoprivacy");
								} catch (Exception er) {
									er.printStackTrace();
								}
								return;
							}
							SetConvoPrivacy(0);
						}
					});
			builder.show();
		} catch (Exception er) {
			er.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.menu, menu);
		} catch (Exception er) {
			SIMPBackgroundService.sendBugReport(ct, er);
		} 
		catch (OutOfMemoryError oomer) {
			SIMPBackgroundService.sendBugReport(ct, oomer);
		}
		// Returns true even if inflation failed, so the menu is still offered.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Handle menu item selection
			switch (item.getItemId()) {
			case R.id.convomenu_search: {
				// Hand off to a second activity
				Intent hi = new Intent(ActivityViewConvo.this, Search.class);
				hi.putExtra("convoID", myChat.serverID);
				SIMPBackgroundService.authorizedResume = true;
				ActivityViewConvo.skipHint = true;
				startActivity(hi);
				return true;
			}
			case R.id.convomenu_addct: {
				// Hand off to a second activity
				Intent hi = new Intent(ActivityViewConvo.this,
						PopupAddToConvo.class);
				hi.putExtra("convoID", myChat.serverID);
				SIMPBackgroundService.authorizedResume = true;
				ActivityViewConvo.skipHint = true;
				// These lists are static and outlive the popup, so they are emptied before it
				// opens.
				PopupAddToConvo.statProfiles.clear();
				PopupAddToConvo.statChecks.clear();
				startActivity(hi);
				return true;
			}
			case R.id.convomenu_addmonitor: {
				// Hand off to a second activity
				Intent hi = new Intent(ActivityViewConvo.this,
						PopupMonitorConvo.class);
				hi.putExtra("convo_id", myChat.serverID);
				SIMPBackgroundService.authorizedResume = true;
				ActivityViewConvo.skipHint = true;
				startActivity(hi);
				return true;
			}
			case R.id.convomenu_changeSubject: {
				// Hand off to a second activity
				Intent hi = new Intent(ActivityViewConvo.this,
						ChangeSubject.class);
				hi.putExtra("convoID", myChat.serverID);
				SIMPBackgroundService.authorizedResume = true;
				ActivityViewConvo.skipHint = true;
				startActivity(hi);
				return true;
			}
			case R.id.convomenu_background:
				setBackground();
				return true;
			// Toggles archiving, saves it and closes the conversation.
			case R.id.convomenu_archive:
				if (myChat.archived) {
					SIMPBackgroundService.unarchiveChat(myChat.serverID);
					myChat.archived = false;
				} else {
					SIMPBackgroundService.archiveChat(myChat.serverID);
					myChat.archived = true;
				}
				SIMPBackgroundService.noNotificationChat = "0";
				SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);
				SIMPBackgroundService.authorizedResume = true;
				finish();
				return true;
			case R.id.convomenu_filter:
				showFilterPopup();
				return true;
			case R.id.convomenu_viewmonitors:
				// Immediately refresh with the monitor filter
				search = ">MONITOR>";
				refreshListView(true);
				return true;
			case R.id.convomenu_delete:
				DialogInterface.OnClickListener okDialog = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						 try {
							 // The chat is dropped from memory, then saved by serverID, and the
							 // screen closes only after the save.
							 SIMPBackgroundService.currentSIMPUser.chats
							 .remove(myChat);
							 SIMPBackgroundService.noNotificationChat = "0";
							 SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);
							 finish();
						 } catch (Exception er) {
							 SIMPBackgroundService
							 .sendBugReport(ct, er);
						 }
					}
				};
				SIMPBackgroundService.PromptSimple(getString(R.string.areyousuredeletechat), this,
						okDialog);
				return true;
			case R.id.convomenu_leave:
				// Leave the chat; past messages stay viewable
				SIMPBackgroundService.kickContactFromChat(
						myChat.business == true ? 1 : 0, myChat.serverID,
						SIMPBackgroundService.settings_number);
				myChat.left = true;
				refreshLabels();
				SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);
				return true;
			case R.id.convomenu_showLocked:
				SIMPBackgroundService.authorizedResume = true;
				ActivityViewConvo.skipHint = true;
				startActivity(new Intent(ActivityViewConvo.this,
						PopupHideLockAskPassword.class));
				return true;
			case R.id.convomenu_privacy:
				showPrivacyPopup();
				return true;
			default:
				break;
			}
		} catch (Exception er) {
			SIMPBackgroundService.sendBugReport(ct, er);
		}
		catch(OutOfMemoryError oomer) {
			SIMPBackgroundService.sendBugReport(ct, oomer);
		}
		// Unhandled items are also reported as handled.
		return true;
	}

	// Add a file to the to-send queue if it isn't already there
	public void attachIfNew(String file) {
		// Exact string comparison only, so the same file under a different path string is queued
		// twice.
		for (int i = 0; i < SIMPBackgroundService.attachments.size(); i++)
			if (SIMPBackgroundService.attachments.get(i).equals(file))
				// file is already attached, do not add it again
				return;
		// File is new, so add the file
		SIMPBackgroundService.attachments.add(file);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Returning from our own activity must not trigger the lock screen
			SIMPBackgroundService.authorizedResume = true;
			if (requestCode == 20) {
				if (resultCode == 1) {
					// The returned text is appended with a space on each side. A null or empty
					// result leaves the message unchanged.
					String filename = data.getStringExtra("users");
					if (filename == null)
						filename = "";
					if (!filename.equals("")) {
						EditText thiseditText = (EditText) this
								.findViewById(R.id.convo_textmessage);
						thiseditText.setText(thiseditText.getText()
								.append(" ").append(filename).append(" "));
					}
				}

			}
			if (requestCode == 16) {
				refreshListView();
			}
			if (requestCode == 17) {
				// The image has now been manipulated
				if (resultCode == RESULT_OK) {
					SIMPBackgroundService.scanPhoto(
							ActivityViewConvo.this, manipulate_file_out);
					attachIfNew(manipulate_file_out);
				} else {
					// Fall back to the original image
					SIMPBackgroundService.scanPhoto(
							ActivityViewConvo.this, manipulate_file);
					attachIfNew(manipulate_file);
				}
				refreshLabels();
				SIMPBackgroundService.authorizedResume = true;
			}
			if (requestCode == 15) {
				// image chooser for chat backgrounds handler
				if (resultCode == RESULT_OK && data != null) {
					// Get the image's path from its Uri
					Uri selectedImage = data.getData();
					// The DATA column yields a filesystem path, which is what the attachment queue
					// holds.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					cursor.close();

					// Store the path
					s_path.edit()
							.putString(
									"image_path" + SIMPBackgroundService.ttid
											+ "_" + myChat.serverID, picturePath)
							.commit();

					// Use it as a background
					BitmapDrawable draw = new BitmapDrawable(
							getBitmapFromPath(picturePath));
					layback.setBackgroundDrawable(draw);
				}
			}
			if (requestCode == 11) {
				// code for gallery handler
				if (resultCode == RESULT_OK && data != null) {
					// Get the image's file location
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					cursor.close();

					attachIfNew(picturePath);
					refreshLabels();
				}
			}
			if (requestCode == 12) {
				// camera handler
				File file = new File(take_image_name);
				if (file.exists()) {
					SIMPBackgroundService.scanPhoto(ActivityViewConvo.this,
							manipulate_file = take_image_name);
					attachIfNew(manipulate_file);
				}
			}
			if (requestCode == 44) {
				if (resultCode == RESULT_OK && data != null) {
					// This uses the Uri's own path, with no MediaStore lookup.
					attachIfNew(data.getData().getPath());
				}
			}

			if (requestCode == 10) {
				// Attach an audio file or voice message
				if (resultCode == RESULT_OK && data != null) {
					// Get the audio file's location
					Uri selectedAudio = data.getData();
					String[] filePathColumn = { MediaStore.Audio.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedAudio,
							filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String audioPath = cursor.getString(columnIndex);
					cursor.close();

					attachIfNew(audioPath);
					refreshLabels();
				}
			}

			if (requestCode == 13) {

				// Attach the video file
				if (resultCode == RESULT_OK && data != null) {
					// Get the video's file location
					Uri selectedVideo = data.getData();
					// Images.Media.DATA and the video DATA constant name the same "_data" column,
					// so this returns the video's path.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedVideo,
							filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String videoPath = cursor.getString(columnIndex);
					cursor.close();

					attachIfNew(videoPath);
					refreshLabels();
				}
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct,
					e);
		}
		catch(OutOfMemoryError oomer) {
			SIMPBackgroundService.sendBugReport(ct, oomer);
		}
	}

	// Checks whether every character of the text is in the GSM 7-bit SMS
	// character set
	public static boolean isAllGSM(String s) {
		try {
			boolean good = true;
			// contains is a plain substring test, not a regex, so every character in this literal,
			// including '\\', '*' and ']', counts as allowed.
			String group = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 \r\n@£$¥èéùìòÇØøÅ" +
					"å\u0394_\u03A6\u0393\u039B\u03A9\u03A0\u03A8\u03A3\u0398\u039EÆæßÉ!\"#$%&'()*+,\\-./:;<=>?" +
					"¡ÄÖÑÜ§¿äöñüà^{}[~]|€]*$";
			for (int i = 0; i < s.length(); i++) {
				// The check works one UTF-16 unit at a time, so a surrogate pair never matches. An
				// empty string yields true.
				if (!group.contains(s.substring(i, i + 1))) {
					good = false;
					break;
				}
			}
			return good;
		} catch (Exception er) {
			SIMPBackgroundService.sendBugReport(ct, er);
		} 
		catch(OutOfMemoryError oomer) {
			SIMPBackgroundService.sendBugReport(ct, oomer);
		}
		// Reached only after an error, in which case the text is treated as GSM.
		return true;
	}
}
