package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Date;
import net.obletra.app.SIMPBackgroundService.DataType;
import net.obletra.calendar.EVENTActivity;

public class ActivityViewConvo extends Activity
{
    static Context ct;

    public static ObjectChat myChat;

    public static boolean withDLROnce = false;

    public static boolean nextItemSecure = false;

    public static String search = "";

    public static boolean urgentMessage = false;

    public static String replaceIM = "0";

    public static String datapath = "";
    public static String thumbpath = "";

    public static boolean skipHint = false;

    static long temp_man_image = 0L;

    public static String ctx_path = "";
    public static String ctx_ext = "";

    public static long manipulate_image = 0L;

    public String meta = "";

    public String actionID = "0";

    boolean amIInMainContext = false;
    
    public int live_filter=0;
    
    public boolean personalNote = false;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
	try
	{
	    // Items from the conversation menu are matched by resource ID and always consumed. Numeric
	    // IDs below come from the message and attachment context menus.
	    if (amIInMainContext)
	    {

		switch (item.getItemId())
		{
		    case R.id.convomenu_addmonitor:
			Intent monitorIntent = new Intent(this, PopupMonitorConvo.class);
			monitorIntent.putExtra("convo_id", myChat.serverID);
			// Every launch of another screen in this method sets authorizedResume and skipHint
			// before startActivity.
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			startActivity(monitorIntent);
			break;
		    case R.id.convomenu_viewmonitors:
			search = ">MONITOR>";
			refreshListView(true);
			break;
		    case R.id.convomenu_privacy:
			showPrivacyPopup();
			break;

		    case R.id.convomenu_filter:
			showFilterPopup();
			break;

		    case R.id.convomenu_background:
			setBackground();
			break;

		    case R.id.convomenu_addct:
			Intent intent = new Intent(this, PopupAddToConvo.class);
			intent.putExtra("convoID", myChat.serverID);
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			// These popup lists are static and outlive the popup, so they are emptied before each
			// opening.
			PopupAddToConvo.statProfiles.clear();
			PopupAddToConvo.statChecks.clear();
			startActivity(intent);
			break;

		    case R.id.convomenu_delete:
			OnClickListener o = new OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int whichButton)
			    {
				try
				{
				    // The chat is removed from memory before saveData, so the saved state no
				    // longer holds it. finish() then leaves the deleted chat's screen.
				    SIMPBackgroundService.currentSIMPUser.chats.remove(myChat);
				    SIMPBackgroundService.noNotificationChat = "0";
				    SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
				    finish();
				}
				catch (Exception e)
				{
				    SIMPBackgroundService.sendBugReport(ct, e);
				}
			    }
			};

			SIMPBackgroundService.PromptSimple(getString(R.string.confirmdelchat), this, o);
			break;

		    case R.id.convomenu_changeSubject:
			Intent intent2 = new Intent(this, ChangeSubject.class);
			intent2.putExtra("convoID", myChat.serverID);
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			startActivity(intent2);
			break;

		    case R.id.convomenu_archive:
			// Archive state is toggled on the server and locally, saved, then the screen closes.
			if (myChat.archived)
			{
			    SIMPBackgroundService.unarchiveChat(myChat.serverID);
			    myChat.archived = false;
			}
			else
			{
			    SIMPBackgroundService.archiveChat(myChat.serverID);
			    myChat.archived = true;
			}

			SIMPBackgroundService.noNotificationChat = "0";
			SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
			SIMPBackgroundService.authorizedResume = true;
			finish();
			break;
		    case R.id.convomenu_leave:
			// Leaving removes this user's own number; the first argument is 1 for business chats,
			// otherwise 0.
			SIMPBackgroundService.kickContactFromChat(myChat.business ? 1 : 0, myChat.serverID, SIMPBackgroundService.settings_number);
			myChat.left = true;
			refreshLabels();
			SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
			break;
		    case R.id.convomenu_search:
			Intent intentS = new Intent(this, Search.class);
			intentS.putExtra("convoID", myChat.serverID);
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			startActivity(intentS);
			break;
		    case R.id.convomenu_showLocked:
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			Intent ds = new Intent(this, PopupHideLockAskPassword.class);
			startActivity(ds);
			break;
		}
		return true;
	    }

	    // Item 81 flips withDLR and persists it. If item 82 set a one-shot report just before,
	    // withDLR is first cleared and then flipped back on, so 81 turns that one-shot report into
	    // a lasting setting.
	    if (item.getItemId() == 81)
	    {
		if (withDLROnce)
		{
		    withDLROnce = false;
		    SIMPBackgroundService.currentSIMPUser.withDLR = false;
		}
		if (SIMPBackgroundService.currentSIMPUser.withDLR)
		{
		    SIMPBackgroundService.currentSIMPUser.withDLR = false;
		}
		else
		{
		    SIMPBackgroundService.currentSIMPUser.withDLR = true;
		}
		withDLROnce = false;
		refreshLabels();

		SIMPBackgroundService.saveData(DataType.GEN, "0");
	    }
	    else if (item.getItemId() == 101)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent intent = new Intent(ct, net.obletra.imagemanipulation.MainActivity.class);
		intent.putExtra("file", ctx_path);
		// Output name is the input name without its extension, plus "_manip.png": "/d/pic.jpg"
		// becomes "/d/pic_manip.png". A path with no '.' makes lastIndexOf return -1, so substring
		// throws and the outer catch reports it.
		intent.putExtra("file_out", ctx_path.substring(0, ctx_path.lastIndexOf("."))+"_manip.png");
		intent.putExtra("owner", SIMPBackgroundService.mobile);
		intent.putExtra("path_extra", SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/m_" + temp_man_image);
		intent.putExtra("fileid", temp_man_image);
		// Item 101 passes temp_man_image as fileid but leaves manipulate_image and thumbpath
		// untouched. Items 103 and 104 set all three. The result arrives under request code 16 in
		// all three cases.
		intent.putExtra("file_mods", datapath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_manip_" + temp_man_image);
		intent.putExtra("saveonly", true);
		startActivityForResult(intent, 16);
	    }
	    else if (item.getItemId() == 102)
	    {
		// open with third party
		String ext = ctx_ext;

		String path = ctx_path;

		String mimeType = null;

		SIMPBackgroundService.simpLog(0, "OPEN", path);

		if (ext != null)
		{
		    MimeTypeMap mime = MimeTypeMap.getSingleton();
		    mimeType = mime.getMimeTypeFromExtension(ext);
		}

		Intent intent = new Intent();

		if (Build.VERSION.SDK_INT >= 23)
		{
		    intent.setAction(Intent.ACTION_VIEW);
		    Log.e("PATH IS", path);
		    Log.e("ext path is ", Environment.getExternalStorageDirectory().toString());
		    path = path.replace(Environment.getExternalStorageDirectory().toString() + "/", "");
		    ctx_path = path;
		    Log.e("PATH IS", path);
		    File sdcardFile = new File(Environment.getExternalStorageDirectory(), path);
		    Log.e("PATH IS", sdcardFile.toString());
		    Uri shareData = FileProvider.getUriForFile(this, "net.obletra.app.fileprovider", sdcardFile);
		    intent.setData(shareData);
		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		else
		{
		    intent.setAction(android.content.Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse("file://" + path), mimeType);
		}

		SIMPBackgroundService.authorizedResume = true;

		skipHint = true;

		try
		{
		    startActivity(intent);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		    // Covers ActivityNotFoundException when no installed app handles this file or type.
		    SIMPBackgroundService.MessageBoxSimple(getString(R.string.noappcanopen), ct);
		}
	    }
	    else if (item.getItemId() == 103)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent intent = new Intent(ct, net.obletra.imagemanipulation.MainActivity.class);
		intent.putExtra("file", ctx_path);
		intent.putExtra("file_out", ctx_path.substring(0, ctx_path.lastIndexOf("."))+"_manip.png");
		intent.putExtra("owner", SIMPBackgroundService.mobile);
		intent.putExtra("fileid", manipulate_image = temp_man_image);
		intent.putExtra("path_extra", SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/m_" + manipulate_image);
		intent.putExtra("file_mods", datapath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_manip_" + manipulate_image);
		thumbpath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_thumb_" + manipulate_image + ".png";
		datapath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_manip_" + manipulate_image;
		startActivityForResult(intent, 16);
	    }
	    else if (item.getItemId() == 105)
	    {
		File f = new File(ctx_path);
		String xs = "Path:\n" + ctx_path + "\nSize: " + f.length() + " bytes";

		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds, decodeFile returns no bitmap and only fills outWidth and
		// outHeight. For a file that isn't an image they stay -1.
		o.inJustDecodeBounds = true; // Obtain size.

		BitmapFactory.decodeFile(ctx_path, o);
		xs += "\nDimensions: " + o.outWidth + "px x " + o.outHeight + "px";
		SIMPBackgroundService.MessageBoxSimple(xs, ct);
	    }
	    else if (item.getItemId() == 104)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent intent = new Intent(ct, net.obletra.imagemanipulation.MainActivity.class);
		intent.putExtra("file", ctx_path);
		intent.putExtra("file_out", ctx_path.substring(0, ctx_path.lastIndexOf("."))+"_manip.png");
		intent.putExtra("owner", SIMPBackgroundService.mobile);
		intent.putExtra("fileid", manipulate_image = temp_man_image);
		intent.putExtra("full_lock", true);
		intent.putExtra("path_extra", SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/m_" + manipulate_image);
		intent.putExtra("file_mods", datapath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_manip_" + manipulate_image);
		thumbpath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_thumb_" + manipulate_image + ".png";
		datapath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_manip_" + manipulate_image;
		startActivityForResult(intent, 16);
	    }
	    else if (item.getItemId() == 150)
	    {
		launchApp();
	    }
	    else if (item.getItemId() == 98)
	    {
		Draft d = new Draft();
		d.getCurrent();
	    }
	    else if (item.getItemId() == 99)
	    {
		nextItemSecure = true;
		refreshLabels();
	    }
	    else if (item.getItemId() == 82)
	    {

		SIMPBackgroundService.currentSIMPUser.withDLR = true;

		withDLROnce = true;
		refreshLabels();
	    }		
	    else if(item.getItemId()==202){
		// Toggles between filter 6 and no filter (0); any other current value switches to 6. It is
		// stored per chat under "chat-<serverID>" with commit() so the value is on disk before the
		// list reloads.
		if(live_filter==6)
		    live_filter=0;
		else
		    live_filter=6;
		SharedPreferences sp = getSharedPreferences("chat-" + myChat.serverID, MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("filter", live_filter);
		editor.commit();  
		refreshListView(true);
	    }
	    else if (item.getItemId() == 26)
	    {
		SIMPBackgroundService.icon_level = 100;
	    }
	    else if (item.getItemId() == 25)
	    {
		SIMPBackgroundService.icon_level = 75;
	    }
	    else if (item.getItemId() == 24)
	    {
		SIMPBackgroundService.icon_level = 50;
	    }
	    else if (item.getItemId() == 23)
	    {
		SIMPBackgroundService.icon_level = 25;
	    }
	    else if (item.getItemId() == 22)
	    {
		SIMPBackgroundService.icon_level = 0;
	    }
	    else if (item.getItemId() == 21)
	    {
		if (!SIMPBackgroundService.icon_auto)
		{
		    SIMPBackgroundService.icon_auto = true;
		}
		else
		    SIMPBackgroundService.icon_auto = false;
	    }
	    else if (item.getItemId() == 20)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent ds = new Intent(this, PopupManageCustomIcons.class);
		startActivity(ds);
		// Items 20, 10, 11, 12, 13 and 5 return here and skip the message lookup below.
		return true;
	    }
	    else if (item.getItemId() == 10)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent ds = new Intent(this, PopupSetExpiry.class);
		ds.putExtra("convoID", myChat.serverID);
		startActivity(ds);
		return true;
	    }
	    else if (item.getItemId() == 11)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent ds = new Intent(this, PopupSetSchedule.class);
		ds.putExtra("convoID", myChat.serverID);
		startActivity(ds);
		return true;
	    }
	    else if (item.getItemId() == 12)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent ds = new Intent(this, PopupCreatePoll.class);
		ds.putExtra("convoID", myChat.serverID);
		startActivity(ds);
		return true;
	    }
	    else if (item.getItemId() == 13)
	    {
		takeVSMSRecording();
		return true;
	    }
	    else if (item.getItemId() == 19)
	    {
		launchTakeVideo();
	    }
	    else if (item.getItemId() == 28)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent ds = new Intent(this, PopupDeleteIcons.class);
		startActivity(ds);
	    }
	    else if (item.getItemId() == 27)
	    {
		launchTakePhoto();
	    }
	    else if (item.getItemId() == 63)
	    {
		urgentMessage = true;
		refreshLabels();
	    }
	    else if (item.getItemId() == 14)
	    {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Images, audio (43) and video (41) all return under request code 10. Documents (44 and
		// 15) return under code 44.
		startActivityForResult(intent, 10);
	    }
	    else if (item.getItemId() == 43)
	    {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 10);
	    }
	    else if (item.getItemId() == 44)
	    {

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		startActivityForResult(intent, 44);
	    }
	    else if (item.getItemId() == 41)
	    {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 10);
	    }
	    else if (item.getItemId() == 15)
	    {

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		startActivityForResult(intent, 44);
	    }
	    else if (item.getItemId() == 45)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;

		net.obletra.calendar.MainActivity.author = SIMPBackgroundService.settings_number;
		net.obletra.calendar.MainActivity.business = (SIMPBackgroundService.currentSIMPUser.inSection == 1);

		Intent eventIntent = new Intent(ct, EVENTActivity.class);
		eventIntent.putExtra("link", myChat.serverID);
		eventIntent.putExtra("business", myChat.business);

		String share = "";

		// Contacts joined with a trailing separator: ["A","B"] gives "A|B|"; no contacts gives "".
		for (int w = 0; w < myChat.contacts.size(); w++)
		    share += myChat.contacts.get(w) + "|";

		eventIntent.putExtra("share", share);

		eventIntent.putExtra("eventdate", DateFormat.format("dd-MMMM-yyyy", new Date()));

		startActivity(eventIntent);
	    }
	    else if (item.getItemId() == 30)
	    { // lock
		SIMPBackgroundService.fwlock = true;
		refreshLabels();
	    }
	    else if (item.getItemId() == 42)
	    {
		SIMPBackgroundService.fwtrack = true;
		refreshLabels();
	    }
	    else if (item.getItemId() == 31)
	    {
		if (SIMPBackgroundService.currentSIMPUser.alwaysDisallow)
		{
		    SIMPBackgroundService.currentSIMPUser.alwaysDisallow = false;
		}
		else
		    SIMPBackgroundService.currentSIMPUser.alwaysDisallow = true;

		SIMPBackgroundService.saveData(DataType.GEN, "0");
	    }
	    else if (item.getItemId() == 33)
	    {
		if (SIMPBackgroundService.currentSIMPUser.alwaysTrack)
		{
		    SIMPBackgroundService.currentSIMPUser.alwaysTrack = false;
		}
		else
		    SIMPBackgroundService.currentSIMPUser.alwaysTrack = true;

		SIMPBackgroundService.saveData(DataType.GEN, "0");
	    }
	    else if (item.getItemId() == 51)
	    { // message to self
		personalNote = true;
		sendMessage();
	    }
	    else if (item.getItemId() == 16)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent ds = new Intent(this, PopupSetPassword.class);
		startActivity(ds);
		// startActivity returns at once, so labels refresh before the password popup has done
		// anything.
		refreshLabels();
	    }

	    // Only item IDs that act on one message need this lookup. The other IDs that fall through
	    // reach it as well, and they return false here when actionID matches no message. With no
	    // break in the loop, the last message with a matching ID wins.
	    ObjectChatMessage selectedMessage = null;

	    for (int t = 0; t < myChat.messages.size(); t++)
	    {
		if (myChat.messages.get(t).messageID.equals(actionID))
		    selectedMessage = myChat.messages.get(t);
	    }

	    if (selectedMessage == null)
		return false;

	    if (item.getItemId() == 94)
	    {
		((EditText) findViewById(R.id.convo_textmessage)).setText(ImageCache.getSpannableString(ct, selectedMessage.Message, false, "0", null));
		replaceIM = selectedMessage.messageID;
		refreshLabels();
	    }
	    else if (item.getItemId() == 1)
	    {
		final ObjectChatMessage m = selectedMessage;

		OnClickListener o = new OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			// With one device or none, the message is deleted for all devices without a second
			// question. With more devices the user chooses between all devices (true) and this one
			// (false).
			if (SIMPBackgroundService.currentSIMPUser.myProfile.devices.size() <= 1)
			    deleteItem(m, true);
			else
			{
			    // Confirm
			    OnClickListener o1 = new OnClickListener()
			    {
				public void onClick(DialogInterface dialog, int whichButton)
				{
				    deleteItem(m, true);
				}
			    };

			    OnClickListener o2 = new OnClickListener()
			    {
				public void onClick(DialogInterface dialog, int whichButton)
				{
				    deleteItem(m, false);
				}
			    };

			    try
			    {
				SIMPBackgroundService.MultiPrompt(getString(R.string.deletechat), ct, o1, o2, getString(R.string.allmydevices), getString(R.string.thisdeviceonly));
			    }
			    catch (Exception e)
			    {
			    }
			}
		    }
		};
		SIMPBackgroundService.Prompt(getString(R.string.areyousuredelmessage), this, o, "localdeletemessage");
	    }
	    else if (item.getItemId() == 17)
	    {
		// Business section (inSection 1) locks with bus_lock_password1, any other section with
		// lock_password1. The lock is stored even when that password is still empty; the
		// select-password popup opens only after that.
		if (SIMPBackgroundService.currentSIMPUser.inSection != 1)
		{
		    selectedMessage.locked = true;
		    SIMPBackgroundService.setLock(selectedMessage.messageID, myChat.serverID, SIMPBackgroundService.currentSIMPUser.lock_password1);
		    SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
		    refreshListView();

		    if (SIMPBackgroundService.currentSIMPUser.lock_password1.equals(""))
		    { // display
		      // password
		      // popup
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			Intent ds = new Intent(this, PopupHideLockSelectPassword.class);
			startActivity(ds);
		    }
		}
		else
		{
		    selectedMessage.locked = true;
		    SIMPBackgroundService.setLock(selectedMessage.messageID, myChat.serverID, SIMPBackgroundService.currentSIMPUser.bus_lock_password1);
		    SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
		    refreshListView();

		    if (SIMPBackgroundService.currentSIMPUser.bus_lock_password1.equals(""))
		    { // display
		      // password
		      // popup
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			Intent ds = new Intent(this, PopupHideLockSelectPassword.class);
			startActivity(ds);
		    }
		}
	    }
	    else if (item.getItemId() == 18)
	    {
		selectedMessage.locked = false;
		SIMPBackgroundService.deleteLock(selectedMessage.messageID, myChat.serverID);
		refreshListView();
		SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
	    }
	    else if (item.getItemId() == 80)
	    {
		final ObjectChatMessage m = selectedMessage;

		OnClickListener o = new OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			try
			{
			    SIMPBackgroundService.delSMS(myChat.serverID, m.messageID);
			    myChat.messages.remove(m);

			    // stickyMessages is lowered for a removed sticky message and clamped so it never
			    // goes below zero.
			    if (m.sticky)
				myChat.stickyMessages--;

			    if (myChat.stickyMessages < 0)
				myChat.stickyMessages = 0;

			    refreshListView();
			    SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
			}
			catch (Exception e)
			{
			    SIMPBackgroundService.sendBugReport(ct, e);
			}
			catch (OutOfMemoryError e)
			{
			    SIMPBackgroundService.sendBugReport(ct, e);
			}
		    }
		};
		SIMPBackgroundService.Prompt(getString(R.string.areyousuredelmessage), this, o, "recallmessage");
	    }
	    else if (item.getItemId() == 2)
	    {
		final ObjectChatMessage m = selectedMessage;

		OnClickListener o = new OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			try
			{
			    SIMPBackgroundService.remoteDelete(myChat.serverID, m.messageID);

			    if (m.isfile)
				SIMPBackgroundService.stopDownload(m.fileid);

			    // Receipts of rtype 8 carry the conversation and message ID of a forwarded copy;
			    // those copies are remote-deleted too.
			    for (int z = 0; z < m.receipts.size(); z++)
			    {
				if (m.receipts.get(z).rtype == 8)
				    SIMPBackgroundService.remoteDelete(m.receipts.get(z).fw_convo_id, m.receipts.get(z).fw_msg_id);
			    }

			    myChat.messages.remove(m);
			    refreshListView();
			    SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
			}
			catch (Exception e)
			{
			    SIMPBackgroundService.sendBugReport(ct, e);

			}
			catch (OutOfMemoryError e)
			{
			    SIMPBackgroundService.sendBugReport(ct, e);

			}
		    }
		};

		SIMPBackgroundService.Prompt(getString(R.string.areyousuredelmessage), this, o, "recallmessage");
	    }
	    else if (item.getItemId() == 61)
	    {
		final ObjectChatMessage m = selectedMessage;

		OnClickListener o = new OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			try
			{
			    SIMPBackgroundService.kickContactFromChat(myChat.business ? 1 : 0, myChat.serverID, m.Sender);
			    // The sender is removed from the server chat first, then from the local contact
			    // list.
			    myChat.contacts.remove(m.Sender);
			    refreshLabels();
			    SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
			}
			catch (Exception e)
			{
			    SIMPBackgroundService.sendBugReport(ct, e);

			}
			catch (OutOfMemoryError e)
			{
			    SIMPBackgroundService.sendBugReport(ct, e);

			}
		    }
		};

		SIMPBackgroundService.PromptSimple(getString(R.string.confirmremovecontact), this, o);
	    }
	    else if (item.getItemId() == 3)
	    {
		final ObjectChatMessage m = selectedMessage;

		OnClickListener o = new OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			// The sender is blocked in both the personal and the business list.
			SIMPBackgroundService.blockContact(m.Sender);
			SIMPBackgroundService.blockBusContact(m.Sender);
		    }
		};

		SIMPBackgroundService.PromptSimple(getString(R.string.areyousureblocksender), this, o);
	    }
	    else if (item.getItemId() == 108)
	    {
		// When verify answers "0" the sender is opened in a new-profile editor. Otherwise an
		// invite is sent, unless the number is already in the list for the current section.
		if (SIMPBackgroundService.verify(selectedMessage.Sender).equals("0"))
		{
		    skipHint = true;
		    SIMPBackgroundService.authorizedResume = true;
		    Intent pref = new Intent(this, ActivityProfileEdit.class);
		    pref.putExtra("number", selectedMessage.Sender);
		    pref.putExtra("new", true);
		    startActivity(pref);
		}
		else
		{
		    // Add sender to personal contacts
		    boolean exists = false;

		    if (SIMPBackgroundService.currentSIMPUser.inSection == 0)
		    {
			for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); cx++)
			{
			    if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(cx).number.equals(selectedMessage.Sender))
				exists = true;
			}
		    }
		    else
		    {

			for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); cx++)
			{
			    if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(cx).number.equals(selectedMessage.Sender))
				exists = true;
			}
		    }

		    if (!exists)
		    {

			if (SIMPBackgroundService.currentSIMPUser.inSection == 1)
			{
			    SIMPBackgroundService.inviteBusContact(selectedMessage.Sender);
			}
			else
			{
			    SIMPBackgroundService.inviteContact(selectedMessage.Sender);
			}

			// Placeholder profile that uses the sender number in every name field until real data
			// arrives.
			ObjectProfile p = new ObjectProfile(false, selectedMessage.Sender, -1, selectedMessage.Sender, selectedMessage.Sender, "", "", "", "");

			if (SIMPBackgroundService.currentSIMPUser.inSection == 0)
			{
			    SIMPBackgroundService.currentSIMPUser.socialProfiles.add(p);
			}
			else
			{
			    SIMPBackgroundService.currentSIMPUser.businessProfiles.add(p);
			}
			Toast.makeText(ct, getString(R.string.contactinvitationsent), Toast.LENGTH_LONG).show();
		    }
		    else
			Toast.makeText(ct, getString(R.string.contactalreadyexists), Toast.LENGTH_LONG).show();

		    SIMPBackgroundService.saveData(DataType.PROFILE, "0");
		}
	    }
	    else if (item.getItemId() == 5)
	    {
		boolean exists = false;
		// Profile lookup order. A social match is used as is unless the user is in the business
		// section. Otherwise business profiles are searched, then directory profiles, and a later
		// match replaces an earlier one, so a directory entry wins. With no match, p stays a blank
		// profile holding only the sender number.
		ObjectProfile p = new ObjectProfile(false, selectedMessage.Sender, 0, "", "", "", "", "", "");
		for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); cx++)
		{
		    if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(cx).number.equals(selectedMessage.Sender))
		    {
			exists = true;
			p = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(cx);
			break;
		    }
		}

		if (!exists || SIMPBackgroundService.currentSIMPUser.inSection == 1)
		{

		    for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); cx++)
		    {
			if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(cx).number.equals(selectedMessage.Sender))
			{
			    p = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(cx);
			    break;
			}
		    }
		}

		if (!exists || SIMPBackgroundService.currentSIMPUser.inSection == 1)
		{

		    for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); cx++)
		    {
			if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(cx).number.equals(selectedMessage.Sender))
			{
			    p = SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(cx);
			    break;
			}
		    }
		}

		SIMPBackgroundService.viewProfile = p;

		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent intent = new Intent(this, PopupViewProfile.class);
		startActivity(intent);

		return true;
	    }
	    else if (item.getItemId() == 4)
	    {
		Intent intent = new Intent(this, PopupViewDLR.class);
		intent.putExtra("convoID", myChat.serverID);
		intent.putExtra("messageID", selectedMessage.messageID);

		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		startActivity(intent);
	    }
	    else if (item.getItemId() == 7)
	    {
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		SIMPBackgroundService.callNumberPopup(selectedMessage.Sender, ct);
	    }
	    else if (item.getItemId() == 46)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;

		net.obletra.calendar.MainActivity.author = SIMPBackgroundService.settings_number;
		net.obletra.calendar.MainActivity.business = (SIMPBackgroundService.currentSIMPUser.inSection == 1);

		Intent eventIntent = new Intent(ct, EVENTActivity.class);
		eventIntent.putExtra("content", selectedMessage.Message);
		SIMPBackgroundService.simpLog(0, "CALENDAR", "Setting m " + selectedMessage.Message);

		eventIntent.putExtra("business", myChat.business);
		eventIntent.putExtra("eventdate", DateFormat.format("dd-MMMM-yyyy", new Date()));

		startActivity(eventIntent);
	    }
	    else if (item.getItemId() == 62)
	    {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(selectedMessage.Message);

		if (selectedMessage.meta.contains("FT:"))
		{
		    // Parses the "FT:<a>:<b>>" part of meta. For meta "xFT:12:34>y", linkID is "12:34" and
		    // SP is {"12","34"}. A missing '>' or ':' throws, which the outer catch reports. The
		    // clipboard text is already set by then.
		    int tmpPos = selectedMessage.meta.indexOf("FT:") + 3;
		    String stripped = selectedMessage.meta.substring(tmpPos);
		    String linkID = stripped.substring(0, stripped.indexOf(">"));
		    String[] SP = linkID.split(":");
		    SIMPBackgroundService.forwardCopy(SP[0], SP[1]);
		    SIMPBackgroundService.copyTrapMeta = "FT:" + linkID + ">";
		    SIMPBackgroundService.copyTrapText = selectedMessage.Message;
		}
	    }
	    else if (item.getItemId() == 29)
	    {
		SIMPBackgroundService.forward_chat_id = myChat.serverID;
		SIMPBackgroundService.forward_chat_msg = selectedMessage.messageID;

		// A reply has a parent_id other than "" or "0". Forwarding then targets the thread's root
		// message, so the whole thread is forwarded.
		if (!selectedMessage.parent_id.equals("") && !selectedMessage.parent_id.equals("0"))
		    SIMPBackgroundService.forward_chat_msg = selectedMessage.parent_id; // ensure
		// forward
		// of
		// thread!

		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;

		PopupForward.statChecks.clear();
		PopupForward.statProfiles.clear();

		Intent intent = new Intent(this, PopupForward.class);

		// withMedia is true if the text contains "[[", if the message is a file, or if any message
		// in the chat replies to the forwarded root, whatever that reply holds.
		boolean withMedia = selectedMessage.Message.contains("[[");

		for (int sd = 0; sd < myChat.messages.size(); sd++)
		{
		    if (!myChat.messages.get(sd).parent_id.equals("") && !myChat.messages.get(sd).parent_id.equals("0") && myChat.messages.get(sd).parent_id.equals(SIMPBackgroundService.forward_chat_msg))
		    {
			withMedia = true;
		    }
		}

		if (selectedMessage.isfile)
		    withMedia = true;

		intent.putExtra("withMedia", withMedia);

		startActivity(intent);
	    }
	    else if (item.getItemId() == 40)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent intent = new Intent(this, MultiDelete.class);
		intent.putExtra("convoID", myChat.serverID);
		startActivity(intent);
	    }
	    else if (item.getItemId() == 6)
	    {

	    }
	    else
		return false;
	}
	catch (Exception e)
	{
	    // OutOfMemoryError is caught as well. After any failure the method still returns true, so
	    // the menu event counts as consumed.
	    SIMPBackgroundService.sendBugReport(ct, e);
	}
	catch (OutOfMemoryError e)
	{
	    SIMPBackgroundService.sendBugReport(ct, e);
	}

	return true;
    }
}
