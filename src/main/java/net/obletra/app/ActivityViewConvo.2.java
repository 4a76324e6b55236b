package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class ActivityViewConvo extends Activity {
    /**
     * Static, so the receivers can send bug reports with it.
     */
    static Context ct;

    public Button btnShortHand;
    ListView itemView;
    public static ObjectChat myChat;

    public TextView smsCount;

    public ArrayList<Draft> drafts=new ArrayList<Draft>();
    public String meta = "";

    public static boolean skipHint = false;
    public static long lastDrawn = 0L;

    // An abbreviation and the words it expands to.
    public static class ShortHand {
        String shortW;
        String longW;

        ShortHand (String s,String l)
        {
            shortW=s;
            longW=l;
        }
    }
    public static ArrayList<ShortHand> shortDict = null;


    public static String take_image_name;
    private final BroadcastReceiver onAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try
            {
                String xmpp_mid = intent.getStringExtra("mid");
                if (xmpp_mid == null) xmpp_mid = "0";
                String xmpp_sid = intent.getStringExtra("sid");
                if (xmpp_sid == null) xmpp_sid = "0";
                int action = intent.getIntExtra("action", 0);
                intent.getStringExtra("extra");
                // Events for other chats only matter for new messages (action 1); they mark that
                // chat active and never touch this list.
                if (!xmpp_sid.equals(myChat.serverID)) {
                    if (action == 1) {
                        boolean sec = (SIMPBackgroundService.currentSIMPUser.inSection == 1);
                        for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
                            if (SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(xmpp_sid)) {
                                // Only chats whose business flag matches the current section
                                // (inSection 1) are considered.
                                if ((SIMPBackgroundService.currentSIMPUser.chats.get(i).business == sec)) {
                                    if (SIMPBackgroundService.currentSIMPUser.chats.get(i).meta.equals("APP"))
                                        return;
                                    ObjectChat ch = SIMPBackgroundService.currentSIMPUser.chats.get(i);

                                    int c = ch.messages.size();
                                    // Nothing is marked when the last message is diagnostic,
                                    // already read or sent by this user, or when there are no new
                                    // messages.
                                    if ((c > 0) && (ch.messages.get(c - 1).meta.contains(">DIAG"))) {return;}
                                    if ((c > 0) && (ch.messages.get(c - 1).haveRead)) {return;}
                                    if ((c > 0) && (ch.messages.get(c - 1).Sender.equals(SIMPBackgroundService.currentSIMPUser.number))) {return;}
                                    if (ch.newMessages == 0)return;
                                    // Kept free of duplicates.
                                    if (!ActivityViewConvoList.activeChats.contains(xmpp_sid)) ActivityViewConvoList.activeChats.add(xmpp_sid);

                                    refreshOthers();
                                }


                            }

                    }

                    return;
                }
                // For actions 1, 3, 4 and 5, the row for the message is refreshed in place where
                // possible; any other action redraws the whole list.
                if ((action == 4) || (action == 5) || (action == 3) || (action == 1)) {
                    boolean found = false;
                    // "0" is what a missing "mid" extra becomes, so it means no specific message.
                    if ((!xmpp_mid.equals("0")) && (!xmpp_mid.equals(""))) {
                        for (int i = 0; i < itemView.getChildCount(); i++) {
                            View v = itemView.getChildAt(i);
                            // Each visible row is tagged with the ID of the message it shows.
                            String xid = (String) v.getTag();
                            if (xid.equals(xmpp_mid)) {
                                // When the ID is not in the lookup, the loop stops without setting
                                // found, so the status bar check and a full redraw follow.
                                ObjectChatMessage pr = myChat.lookup.get(xmpp_mid);
                                if (pr != null) {
                                    ItemAdapter.populateView(v, pr);
                                    if (pr.meta.contains(">DIAG"))
                                        refreshListView(false);
                                    found = true;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    if (!found) {
                        for (int i = 0; i < myChat.messages.size(); i++) {
                            // Status bar messages are shown in the counter rather than the list;
                            // there is no break, so the last match wins.
                            if ((myChat.messages.get(i).messageID.equals(xmpp_mid)) && (myChat.messages.get(i).meta.contains(">STATUSBAR>"))) {
                                smsCount.setVisibility(View.VISIBLE);
                                smsCount.setText(myChat.messages.get(i).Message);
                                found = true;
                            }
                        }
                    }
                    if ((!found)) {
                        // lastDrawn holds the message count at the last draw, so a larger count
                        // means new messages.
                        if (lastDrawn < myChat.messages.size()) refreshListView(true);
                        else refreshListView(false);
                    }


                } else {

                    refreshListView(true);
                }

            }
            catch (Exception e)
            {
                SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct, e);
            }
            catch (OutOfMemoryError e)
            {
                SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct, e);
            }
        }
    };
    private final BroadcastReceiver onBroadcast2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try
            {
                // Refreshes the contact part of every visible row, scanning all messages for each
                // row.
                for (int i = 0; i < itemView.getChildCount(); i++) {
                    View v = itemView.getChildAt(i);
                    String xid = (String) v.getTag();
                    for (int j = 0; j < myChat.messages.size(); j++)
                        if (myChat.messages.get(j).messageID.equals(xid)) {
                            ItemAdapter.populateContact(v, myChat.messages.get(j));
                        }
                }
            }
            catch (Exception e)
            {
                SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct, e);
            }
            catch (OutOfMemoryError e)
            {
                SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct, e);
            }
        }
    };
    private final BroadcastReceiver onTypeBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try
            {
                setTyping();
            }
            catch (Exception e)
            {
                SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct, e);
            }
            catch (OutOfMemoryError e)
            {
                SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct, e);
            }
        }
    };
    public static boolean inSMS = false;
    private final ArrayList<ImageSpan> mEmoticonsToRemove = new ArrayList<ImageSpan>();
    public boolean queueImages = false;
    public String subjectExtra = "";
    public int live_filter = 0;
    public boolean toImages = false;
    public int children = 0;
    private final BroadcastReceiver onGlobalWarning = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            refreshWarnings();
        }
    };
    public Runnable memThread = null;
    public boolean personalNote = false;
    public long last_bottom = 0L;
    int lastDay = 0;
    int lastMonth = 0;
    int lastYear = 0;

    /**
     * Request codes 101, 102 and 103 match the askPermission calls for photo, video and voice
     * recording; a grant re-enters the launcher, which checks the permission again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Set for every result, whether granted or denied.
        SIMPBackgroundService.authorizedResume = true;
        skipHint = true;
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) launchTakePhoto();
                break;
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) launchTakeVideo();
                break;
            case 103:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) takeVSMSRecording();
                break;
            default:
                break;
        }
    }

    void takeVSMSRecording() {
        // Without permission this only asks and returns; onRequestPermissionsResult starts the
        // recording after a grant.
        if (!ActivityGetPermissions.havePermission(ct, 103)) {
            skipHint = true;
            SIMPBackgroundService.authorizedResume = true;
            ActivityGetPermissions.askPermission(ct, 103);
            return;
        }
        SIMPBackgroundService.stopAllVSMS = true;
        SIMPBackgroundService.authorizedResume = true;
        skipHint = true;
        PopupVSMSRecorder.tempVSMS = "";
        startActivity(new Intent(this, PopupVSMSRecorder.class));
    }

    void launchTakeVideo() {
        if (!ActivityGetPermissions.havePermission(ct, 102)) {
            skipHint = true;
            SIMPBackgroundService.authorizedResume = true;
            ActivityGetPermissions.askPermission(ct, 102);
            return;
        }
        // With no app able to record video, a message is shown instead; results come back with
        // request code 11.
        if (getPackageManager().queryIntentActivities(new Intent("android.media.action.VIDEO_CAPTURE"), PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
            try {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.novideoapp), this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SIMPBackgroundService.authorizedResume = true;
            skipHint = true;
            startActivityForResult(new Intent("android.media.action.VIDEO_CAPTURE"), 11);
        }
    }

    void launchTakePhoto() {
        if (!ActivityGetPermissions.havePermission(ct, 101)) {
            skipHint = true;
            SIMPBackgroundService.authorizedResume = true;
            ActivityGetPermissions.askPermission(ct, 101);
            return;
        }
        PackageManager pm = getPackageManager();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // With no camera app, a message is shown instead.
        if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
            try {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.nocameraapp), ct);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                    + "/" + new Date().getTime() + "_" + SIMPBackgroundService.settings_number + ".jpg");
            String name = new Date().getTime() + "_" + SIMPBackgroundService.settings_number + ".jpg";
            // Path of the image relative to external storage
            String relative = (SIMPBackgroundService.global_path_images + "/" + name)
                    .replace(Environment.getExternalStorageDirectory().toString() + "/", "");
            File file = new File(Environment.getExternalStorageDirectory(), relative);
            // Kept static so the path is still known when the camera returns with request code 12.
            take_image_name = file.getAbsolutePath();
            if (Build.VERSION.SDK_INT < 24) {
                intent.putExtra("output", Uri.fromFile(file));
            } else {
                intent.putExtra("output", FileProvider.getUriForFile(this, "net.obletra.app.fileprovider", file));
            }
            SIMPBackgroundService.authorizedResume = true;
            skipHint = true;
            startActivityForResult(intent, 12);
        }
    }

    /**
     * Letters, digits and apostrophes count as word characters, so an abbreviation only matches as
     * a whole word: "u" is not found in "you're" or "u2".
     */
    public static boolean isLetter(char check) {
        if (Character.isLetter(check)) return true;
        if (Character.isDigit(check)) return true;
        if (check == '\'') return true;
        return false;
    }


    /**
     * Builds the shared dictionary once; later calls keep the existing list.
     */
    public static void initShortHand() {
        if (shortDict != null) return;
        shortDict = new ArrayList<ShortHand>();
        shortDict.add(new ShortHand("l8r", "later"));
        shortDict.add(new ShortHand("10q", "thank you"));
        shortDict.add(new ShortHand("ty", "thank you"));
        shortDict.add(new ShortHand("tx", "thanks"));
        shortDict.add(new ShortHand("@", "at"));
        shortDict.add(new ShortHand("u", "you"));
        shortDict.add(new ShortHand("w/e", "whatever"));
        shortDict.add(new ShortHand("ne", "any"));
        shortDict.add(new ShortHand("ne1", "anyone"));
        shortDict.add(new ShortHand("wb", "welcome back"));
        shortDict.add(new ShortHand("c", "see"));
        shortDict.add(new ShortHand("sw", "software"));
        shortDict.add(new ShortHand("s/w", "software"));
        shortDict.add(new ShortHand("b", "be"));
        shortDict.add(new ShortHand("2day", "today"));
        shortDict.add(new ShortHand("r", "are"));
        shortDict.add(new ShortHand("4ever", "forever"));
        shortDict.add(new ShortHand("10q", "thank you"));
        shortDict.add(new ShortHand("abt", "about"));
        shortDict.add(new ShortHand("bc", "because"));
        shortDict.add(new ShortHand("w", "with"));
        shortDict.add(new ShortHand("wo", "without"));
        shortDict.add(new ShortHand("w/o", "without"));
        shortDict.add(new ShortHand("rgr", "roger"));
        shortDict.add(new ShortHand("brb", "be right back"));
        shortDict.add(new ShortHand("otp", "on the phone"));
        shortDict.add(new ShortHand("h/o", "hold on"));
        shortDict.add(new ShortHand("ho", "hold on"));
        shortDict.add(new ShortHand("plz", "please"));

    }

    /**
     * Needs initShortHand to have run first. Returns true at the first whole-word,
     * case-insensitive match and never in SMS mode.
     */
    public boolean detectShortText(String in) {
        if (ActivityViewConvo.inSMS) return false;
        StringBuilder sb = new StringBuilder(in.toLowerCase());
        for (int i = 0; i < shortDict.size(); i++) {
            String find = shortDict.get(i).shortW;
            int start = 0;
            while (start != -1) {
                start = sb.indexOf(find, start);
                if (start == -1) break;
                int end = start + find.length();
                // The boundary checks skip a hit inside a longer word and resume the search just
                // after it.
                if (start > 0) {
                    if (isLetter(sb.subSequence(start - 1, start).charAt(0))) {
                        start = end;
                        continue;
                    }
                }
                if (end < sb.length()) {
                    if (isLetter(sb.subSequence(end, end + 1).charAt(0))) {
                        start = end;
                        continue;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void procShortHand(View view) {
        if (ActivityViewConvo.inSMS) return;
        try {
            EditText et = (EditText) findViewById(R.id.convo_textmessage);
            String text = makeShortText(et.getText().toString());

            et.setText(ImageCache.getSpannableString(ct, text, false, "", null));
            btnShortHand.setVisibility(View.GONE);

        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        } catch (OutOfMemoryError e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }

    }

    public String makeShortText(String in) {
        try {
            // Matching runs on the lowercased copy while the original keeps its case; both get the
            // same replacement at the same offset so their indexes stay aligned.
            StringBuilder sb = new StringBuilder(in);
            StringBuilder sb2 = new StringBuilder(in.toLowerCase());
            // Later entries scan text already expanded by earlier ones, so the list order matters:
            // "c u l8r" becomes "c u later", then "c you later", then "see you later".
            for (int i = 0; i < shortDict.size(); i++) {
                String find = shortDict.get(i).shortW;
                String replace = shortDict.get(i).longW;
                int start = 0;
                while (start != -1) {
                    start = sb2.indexOf(find, start);
                    if (start == -1) break;
                    int end = start + find.length();
                    if (start > 0) {
                        if (isLetter(sb2.subSequence(start - 1, start).charAt(0))) {
                            start = end;
                            continue;
                        }
                    }
                    if (end < sb2.length()) {
                        if (isLetter(sb2.subSequence(end, end + 1).charAt(0))) {
                            start = end;
                            continue;
                        }
                    }
                    sb.replace(start, start + find.length(), replace);
                    sb2.replace(start, start + find.length(), replace);
                    // Resumes after the inserted words so this entry does not rescan its own
                    // expansion.
                    start += replace.length();
                }
            }
            return (sb.toString());
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        } catch (OutOfMemoryError e) {
            SIMPBackgroundService.sendBugReport(ct, e);

        }
        // Any failure returns the input unchanged.
        return in;
    }

    public void loadDrafts()
    {
        try
        {
            // Drafts are stored in one file per chat, keyed by its server ID.
            File file = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/drafts_" + ActivityViewConvo.myChat.serverID);
            if (file.exists()) {
                FileInputStream fileIn =  new FileInputStream(file);
                ObjectInputStream in = new ObjectInputStream(fileIn);
                // File layout: an int version, which is ignored here, an int count, then each
                // Draft; it must stay in step with saveDrafts.
                in.readInt(); //version
                int size=in.readInt();
                // Cleared only after the header is read; if a Draft then fails to read, the ones
                // already read stay in the list.
                drafts.clear();
                for (int i = 0; i < size; i++) drafts.add(new Draft(in));
                in.close();
            }
            // Runs even when no file exists, so the drafts view is always redrawn.
            redrawDrafts();
        }
        catch (Exception e)
        {
            // An unreadable file is deleted so the next load starts empty.
            new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/drafts_" + ActivityViewConvo.myChat.serverID).delete();
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/drafts_" + ActivityViewConvo.myChat.serverID).delete();
            e.printStackTrace();
        }
    }
    public void saveDrafts() {
        try {
            File file = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/drafts_" + ActivityViewConvo.myChat.serverID);
            FileOutputStream fileOut = new FileOutputStream(file);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Format version 1, read back by loadDrafts.
            out.writeInt(1); //version
            out.writeInt(drafts.size());
            for (int i = 0; i < drafts.size(); i++) drafts.get(i).save(out);
            out.close();
            // The chat's draft count is updated only after the whole file is written.
            myChat.drafts=drafts.size();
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
}
