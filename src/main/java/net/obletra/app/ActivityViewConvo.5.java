package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.Date;

/*
 * Conversation screen. Holds the shared state fields for the conversation and builds the
 * long-press context menu for its views, choosing entries by the view's tag, the chat type
 * and the message sender.
 */
public class ActivityViewConvo extends Activity{
	static Context ct;
	/*
	 * MORE OPTIONS TAGS
	 * MORE = MORE OPTIONS
	 * MORE_(option) - Actions underneath a given option
	 */

	public static boolean isArchived = false;
	public static boolean withDLROnce = false;
	public static boolean isOut = false;
	public static boolean inSMS = false;
	public static ObjectChat myChat = null;
	public String actionID = "0";
	public static String search = "";
	public static String datapath = "";
	/**
	 * Suffix of the manipulated-thumbnail file name checked when an image is long-pressed.
	 */
	static long temp_man_image = 0L;
	public static boolean lcimage = false;
	
	boolean amIInMainContext = false;
	/**
	 * Read only by the SiB options menu, where 6 means advanced info is shown.
	 */
	public int live_filter = 0;
	/**
	 * Builds the long-press menu from the view's tag. "pr" gives chat options, other known tags
	 * give option groups, and any other tag is taken as a message ID.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try{
			// Discards anything the superclass added, so the menu holds only the entries chosen
			// below.
			menu.clear();

			String action = "";

			// A null tag leaves action empty, so no named branch matches and the message branch
			// gets a null ID that matches no message, leaving the menu empty.
			if (v.getTag() != null) {
				action = v.getTag().toString();
			}
			// Reset on every menu so that only the "pr" header menu leaves it true.
			amIInMainContext = false;
			// Check what called the context menu
			if(action.equals("pr")){
				amIInMainContext = true;
				menu.setHeaderTitle(getString(R.string.chatoptions));
				getMenuInflater().inflate(R.menu.menu,menu);
				// Voice-log chats are tested before inSMS, so they get the reduced menu even in
				// SMS mode.
				if (myChat.serverID.startsWith("voicelog")) {
					menu.findItem(R.id.convomenu_addct).setVisible(false);
					menu.findItem(R.id.convomenu_changeSubject).setVisible(false);
					menu.findItem(R.id.convomenu_leave).setVisible(false);
					menu.findItem(R.id.convomenu_addmonitor).setVisible(false);
					menu.findItem(R.id.convomenu_filter).setVisible(false);
					menu.findItem(R.id.convomenu_privacy).setVisible(false);
					menu.findItem(R.id.convomenu_archive).setVisible(false);
					menu.findItem(R.id.convomenu_delete).setVisible(false);
				} else if (inSMS) {
					menu.findItem(R.id.convomenu_addct).setVisible(false);
					menu.findItem(R.id.convomenu_changeSubject).setVisible(false);
					menu.findItem(R.id.convomenu_leave).setVisible(false);
					menu.findItem(R.id.convomenu_addmonitor).setVisible(false);
				} else {
					if (myChat.convo_type == 3) {
						menu.findItem(R.id.convomenu_addct).setVisible(false);
					}
					// Archived, outgoing or searching views hide add-contact and change-subject.
					// Archived views also retitle the archive item as unarchive.
					if (isArchived || isOut || !search.equals("")) {
						menu.findItem(R.id.convomenu_addct).setVisible(false);
						if (isArchived) {
							menu.findItem(R.id.convomenu_archive).setTitle(getString(R.string.unarchive));
						}
						menu.findItem(R.id.convomenu_changeSubject).setVisible(false);
					} 
					
					// Leave is set explicitly either way, overriding the visibility from the
					// inflated resource.
					if (!isOut && (myChat.contacts.size() > 1) && search.equals("") ) {
						menu.findItem(R.id.convomenu_leave).setVisible(true);
					} else {
						menu.findItem(R.id.convomenu_leave).setVisible(false);
					}
				}
			} else if (action.equals("image_popup") || lcimage){ // Long Clicking on Image
				lcimage = false;
				menu.setHeaderTitle(getString(R.string.withimage));
				// The thumbnail path ends in "3_manip_" plus temp_man_image. With temp_man_image 0
				// the file is ".../thumbnails/3_manip_0". datapath stays set after the menu
				// closes.
				datapath = SIMPBackgroundService.main_path+SIMPBackgroundService.ttid+"/thumbnails/3_manip_"+temp_man_image;
				File file = new File(datapath);
				// Item 102 is titled "view image" when no manipulated thumbnail exists. Item 103
				// is added in both cases.
				if (file.exists()) {
					menu.add(0, 101, Menu.NONE,getString(R.string.viewimage));
					menu.add(0, 102, Menu.NONE,getString(R.string.vieworiginal));
				} else {
					// View as Original
					menu.add(0, 102, Menu.NONE,getString(R.string.viewimage));
				}
				menu.add(0, 103, Menu.NONE,getString(R.string.vieworiginal));
				
				menu.add(0, 104, Menu.NONE,getString(R.string.anontatewithothers));
				menu.add(0, 105, Menu.NONE,getString(R.string.viewdetails));
			} else if (action.equals("icons")) {
				menu.setHeaderTitle("Emoticons");
				menu.add(0,20,Menu.NONE,getString(R.string.addnewicon));
				menu.add(0,28,Menu.NONE,getString(R.string.deleteicon));
				MenuItem check = menu.add(0,21,Menu.NONE,getString(R.string.automaticicons));
				check.setCheckable(true);
				if (SIMPBackgroundService.icon_auto) {
					check.setChecked(true);
				} else  {
					check.setChecked(false);
				}
			} else if (action.equals("siboptions")) {
				menu.setHeaderTitle("SiB Options");
				MenuItem check202 = menu.add(0,202,Menu.NONE,"Hide Advanced Info");
				check202.setCheckable(true);
				// A live_filter of 6 shows the item unticked; any other value shows it ticked.
				if (live_filter == 6) {
					check202.setChecked(false);
				} else {
					check202.setChecked(true);
				}
			} else if (action.equals("more") && inSMS) {
				menu.setHeaderTitle(getString(R.string.messageoptions));
				 //Save as draft 
				menu.add(0, 98, Menu.NONE,getString(R.string.saveasdraft));
				 //Include delivery report once
				menu.add(0, 82, Menu.NONE,getString(R.string.withdeltracking));
				 //Always Include Delivery Reports
				MenuItem check81 = menu.add(0, 81, Menu.NONE,getString(R.string.alwaysdeltracking));
				check81.setCheckable(true);
				// Ticked only when the user's default is on and the one-time flag is not set.
				if (SIMPBackgroundService.currentSIMPUser.withDLR && !withDLROnce) {
					check81.setChecked(true);
				} else {
					check81.setChecked(false);
				}
				//Schedule for the Future
				menu.add(0, 11, Menu.NONE,getString(R.string.scheduleforfuture));
				 //Personal Note
				menu.add(0, 51, Menu.NONE,getString(R.string.personalnote));
			}else if (action.equals("more_attach") && !inSMS) {
				menu.setHeaderTitle(getString(R.string.attachments));
				menu.add(0, 13, Menu.NONE,getString(R.string.recordvsms));
				menu.add(0, 19, Menu.NONE,getString(R.string.recordvideo));
				menu.add(0, 27, Menu.NONE,getString(R.string.takepicture));
				menu.add(0, 14, Menu.NONE,getString(R.string.attachpicture));
				menu.add(0, 41, Menu.NONE,getString(R.string.attachvideo));
				menu.add(0, 43, Menu.NONE,getString(R.string.attachmusic));
				menu.add(0, 44, Menu.NONE,getString(R.string.attachdocument));
				menu.add(0, 15, Menu.NONE,getString(R.string.attachotherfile));
			}else if (action.equals("more_mic") && !inSMS) {
				menu.setHeaderTitle(getString(R.string.audiooptions));
				menu.add(0, 13, Menu.NONE,getString(R.string.recordvsms));
				menu.add(0, 43, Menu.NONE,getString(R.string.attachmusic));
			}else if (action.equals("more_photo") && !inSMS) {
				menu.setHeaderTitle(getString(R.string.cameraoptions));
				menu.add(0, 19, Menu.NONE,getString(R.string.recordvideo));
				menu.add(0, 27, Menu.NONE,getString(R.string.takepicture));
				menu.add(0, 14, Menu.NONE,getString(R.string.attachpicture));
				menu.add(0, 41, Menu.NONE,getString(R.string.attachvideo));
			}else if (action.equals("more_lock") && !inSMS) {
				menu.setHeaderTitle(getString(R.string.privacyoptions));
				menu.add(0, 16, Menu.NONE,getString(R.string.lockwithpassword));
			}else if (action.equals("more_clock")) {
				menu.setHeaderTitle(getString(R.string.timingoptions));
				menu.add(0, 11, Menu.NONE,getString(R.string.scheduleforfuture));
				// SMS chats get only scheduling here; expiry, urgent and event entries need a
				// non-SMS chat.
				if (!inSMS) {
					menu.add(0, 10, Menu.NONE,getString(R.string.setexpirydate));
					if (myChat.convo_type != 3) {
						menu.add(0, 63, Menu.NONE,getString(R.string.urgentmessage));
					}
					menu.add(0, 45, Menu.NONE,getString(R.string.scheduleanevent));	
				}
			} else if (action.equals("more") && !inSMS) {
				menu.setHeaderTitle(getString(R.string.messageoptions));
				 //Save as draft 
				menu.add(0, 98, Menu.NONE,getString(R.string.saveasdraft));
				if (myChat.convo_type != 3) {
					menu.add(0, 63, Menu.NONE,getString(R.string.urgentmessage));	
				}
				// Personal Note
				menu.add(0, 51, Menu.NONE, getString(R.string.personalnote));
				// Polls need a live connection (isConnected above 0) and a convo_type other than
				// 3.
				if (myChat.convo_type != 3 && SIMPBackgroundService.isConnected > 0) {
					menu.add(0, 12, Menu.NONE, "Start a Poll");
				}
			} else {
				actionID = "0";
				// The cast requires a String tag. Any other type throws, and the throw is reported
				// by the catch below.
				actionID = (String) v.getTag();	
				ObjectChatMessage chatter = null;
				// There is no break, so if two messages share an ID, the last one wins.
				for (int ii=0;ii<myChat.messages.size();ii++) {
					if (myChat.messages.get(ii).messageID.equals(actionID)) {
						chatter = myChat.messages.get(ii);
					}
				}
				// The menu was cleared above, so an unknown message ID shows nothing.
				if (chatter == null) {
					return;
				}
				boolean locked_message = false;
				// A non-empty pass_password marks a password-locked message. This is separate from
				// chatter.locked, which drives the lock/unlock entries.
				if (!chatter.pass_password.equals("")) {
					locked_message = true;
				}
				Date temp = new Date();
			// Whole minutes since the message date, truncated. For example, 299,999 ms gives 4 and
			// allows recall, while 300,000 ms gives 5 and does not. A date in the future gives a
			// negative value, which also passes the under-5 test.
			long diff = (temp.getTime()-chatter.date) / 1000 / 60;
			menu.setHeaderTitle(getString(R.string.performaction));
			// As in the header menu, the voice-log test takes precedence over inSMS.
			if (myChat.serverID.startsWith("voicelog")) {
				menu.add(0, 29, Menu.NONE, getString(R.string.forward));
				menu.add(0, 62, Menu.NONE,getString(R.string.copytoclipboard));
				if (!chatter.locked && !myChat.retail) {
					menu.add(0,17, Menu.NONE,getString(R.string.hideandlockmessage));
				} else {
					if (!myChat.retail) {
						menu.add(0,18, Menu.NONE,getString(R.string.unlockmessage));
					}
				}
			} else if (inSMS) { 
				// Options for an SMS MESSAGE
				 //Delete This Message
				menu.add(0, 80, Menu.NONE,getString(R.string.deletethismessage));
				 //View Delivery Details
				if (chatter.Sender.equals(SIMPBackgroundService.settings_number) && !myChat.retail) {
					menu.add(0, 4, Menu.NONE,getString(R.string.viewdeldetails));
				}
				if (!locked_message) { 
					 //Forward Message
					menu.add(0, 29, Menu.NONE,getString(R.string.forward));
					 //Copy to Clipboard
					menu.add(0, 62, Menu.NONE,getString(R.string.copytoclipboard));
					 //Add to Calendar
					menu.add(0, 46, Menu.NONE,getString(R.string.addtocalendar));
					if (!chatter.Sender.equals(SIMPBackgroundService.settings_number)){
						 //Call Sender
						menu.add(0, 7, Menu.NONE,getString(R.string.callsender));
						// - - - - - - - - - - - - - MESSAGE SPECIFIC CONTEXT MENU EXTRAS - - - - - - - - - - -
						 //View Sender's Details
						boolean sibContact = false;
						// Section 0 checks social profiles only, and section 1 checks business
						// profiles and then directory profiles. Any other section skips the lookup
						// and offers the profile view.
						if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
							// Loop through SiB contacts to see if user in there 
							for (int io=0;io<SIMPBackgroundService.currentSIMPUser.socialProfiles.size();io++) {
								if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(io).number.equals(chatter.Sender)) {
									sibContact = true;
									break;
								}
							}
						} else if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
							for (int io=0;io<SIMPBackgroundService.currentSIMPUser.businessProfiles.size();io++) {
								if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(io).number.equals(chatter.Sender)) {
									sibContact = true;
									break;
								}
							}
							if (!sibContact) {
								for (int io=0;io<SIMPBackgroundService.currentSIMPUser.directoryProfiles.size();io++) {
									if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(io).number.equals(chatter.Sender)) {
										sibContact = true;
										break;
									}
								}
							}
						} else {
							// In any other section the sender is treated as a known contact
							sibContact = true;
						}
						if (!sibContact) {
							menu.add(0, 108, Menu.NONE, getString(R.string.addsendertocontacts));
						} else {
							menu.add(0, 5, Menu.NONE,getString(R.string.viewsenderprofile));
						}
					}	
				}
				
			} else {
				// Item ID 2 is also used for recall below. Both never appear in one menu, because
				// this branch adds nothing else.
				if (chatter.meta.contains(">MONITOR>")) {
					menu.add(0, 2, Menu.NONE,getString(R.string.deletethismonitor));
				} else {
					 //Delete This Message
					menu.add(0, 1, Menu.NONE,getString(R.string.deletethismessage));
					//Delete Multiple Messages
					menu.add(0, 40, Menu.NONE,getString(R.string.deletemultiplemessages));
					if (!myChat.retail) { 
						// Recall is offered only for the user's own messages, under 5 minutes old,
						// in non-retail chats.
						if (chatter.Sender.equals(SIMPBackgroundService.settings_number) && diff < 5) {
							// Include Recall Option only if the message is less than 5 minutes old
							 //Recall Latest Message
							menu.add(0, 2, Menu.NONE,getString(R.string.recall));
						}
					}
					Log.e("Determined", "Meta is " + chatter.meta + " and " + locked_message);
					if (!chatter.meta.contains("FL>") && (!locked_message)) {
						// Allow forwarding unless the meta holds "FL>" or the message is password-locked
						 //Forward Message
						menu.add(0, 29, Menu.NONE,getString(R.string.forward));
						 //Copy to Clipboard
						menu.add(0, 62, Menu.NONE,getString(R.string.copytoclipboard));
						 //Add to Calendar
						menu.add(0, 46, Menu.NONE,getString(R.string.addtocalendar));
						
					}
					if (!chatter.locked && !myChat.retail) {
						 //Hide and Lock Message
						menu.add(0,17, Menu.NONE,getString(R.string.hideandlockmessage));
					} else {
						if (!myChat.retail) {
							 //Unlock Message
							menu.add(0,18, Menu.NONE,getString(R.string.unlockmessage));
						}
					}
				
					if (!chatter.Sender.equals(SIMPBackgroundService.settings_number)){
						 //Call Sender
						menu.add(0, 7, Menu.NONE,getString(R.string.callsender));
						if (!myChat.retail) {
							 //Block From Sender
							menu.add(0, 3, Menu.NONE,getString(R.string.blocksender));
						}
						// - - - - - - - - - - - - - MESSAGE SPECIFIC CONTEXT MENU EXTRAS - - - - - - - - - - -
						 //View Sender's Details
						boolean sibContact = false;
						if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
							// Loop through SiB contacts to see if user in there 
							for (int io=0;io<SIMPBackgroundService.currentSIMPUser.socialProfiles.size();io++) {
								if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(io).number.equals(chatter.Sender)) {
									sibContact = true;
									break;
								}
							}
						} else if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
							for (int io=0;io<SIMPBackgroundService.currentSIMPUser.businessProfiles.size();io++) {
								if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(io).number.equals(chatter.Sender)) {
									sibContact = true;
									break;
								}
							}
							if (!sibContact) {
								for (int io=0;io<SIMPBackgroundService.currentSIMPUser.directoryProfiles.size();io++) {
									if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(io).number.equals(chatter.Sender)) {
										sibContact = true;
										break;
									}
								}
							}
						} else {
							// In any other section the sender is treated as a known contact
							sibContact = true;
						}
						if (!sibContact) {
							menu.add(0, 108, Menu.NONE, getString(R.string.addsendertocontacts));
						} else {
							menu.add(0, 5, Menu.NONE,getString(R.string.viewsenderprofile));
						}
						// Remove is offered only in non-retail group chats owned by the current
						// user, and never for senders starting with "11".
						if (!myChat.retail && myChat.contacts.size() > 1 && myChat.simp_owner.equals(SIMPBackgroundService.currentSIMPUser.number)) {
							 //Remove Sender
							if (!chatter.Sender.startsWith("11")) {
								menu.add(0, 61, Menu.NONE,getString(R.string.removesender));
							}
						}
						
					}
					if (!myChat.retail && chatter.Sender.equals(SIMPBackgroundService.settings_number)) {
						menu.add(0, 4, Menu.NONE,getString(R.string.viewdeldetails));
					}
					// Item -1 only shows the expiry time; expiryTime is read as milliseconds since
					// the epoch.
					if (chatter.expiryTime > 0) {
					    Date dateObj = new Date();
					    dateObj.setTime(chatter.expiryTime);
					    String dateStr = DateFormat.getDateFormat(this).format(dateObj);
					    String timeStr = DateFormat.getTimeFormat(this).format(dateObj);
					    menu.add(0, -1, Menu.NONE, getString(R.string.expiresfield) + ": " + dateStr + " " + timeStr);
					}
				}
			}

			}
		} catch (Exception Ex) {
			// Any exception or OutOfMemoryError is reported through ct instead of propagating, and
			// the menu keeps whatever was added before the failure.
			SIMPBackgroundService.sendBugReport(ct,Ex);
		} catch (OutOfMemoryError MEx) {
			SIMPBackgroundService.sendBugReport(ct,MEx);
		}
	}


}
