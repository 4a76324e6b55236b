/*
 * Dialog-sized screen that lists one conversation's top-level messages as checkboxes and deletes
 * the checked ones together with their thread replies. onCreate finds the chat named by the
 * convoID extra and schedules redraw, which builds one CheckBox per listed message with its
 * messageID as tag. done counts the checks and runs one or two confirmation prompts, after which
 * deleteSelected starts the deleteItems task. That task gathers the checked tags on the UI thread,
 * deletes in the background through the service, saves the conversation and closes the screen. The
 * static authorizedResume flag and a screen-off broadcast make the screen close itself when the
 * user leaves it.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class MultiDelete extends Activity {

    LinearLayout items;
    ObjectChat myChat;
    Button multiDone;
    Button multiCancel;
    ProgressBar multiProgress;
    Context ct;
    /**
     * Selects localDelete when true and localDeleteSingle when false; only the second prompt
     * changes it, so with at most one device the current value is used.
     */
    boolean allDevices = true;

    /**
     * Closes the screen whenever the SIMPScreenOff broadcast arrives; registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finish();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }
    };

    /**
     * Leaving by home or a switch to another app clears authorizedResume, so onResume finishes
     * this screen on return; back and finishMe set it true so the screen underneath is allowed to
     * resume.
     */
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        SIMPBackgroundService.authorizedResume = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SIMPBackgroundService.authorizedResume = true;
    }

    public void onResume() {
        super.onResume();
        if (!SIMPBackgroundService.authorizedResume) {
            finish();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = this;
        try {
            // Registered first in the try so that the unregister in onDestroy still has a match if
            // a later step throws.
            registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
            setContentView(R.layout.multi_delete);
            items = (LinearLayout) findViewById(R.id.chatwindow);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // The window is the display width less 40 pixels, e.g. 1080 becomes 1040, and is
            // centred.
            params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);
            String convoID = this.getIntent().getExtras().getString("convoID");
            // If several chats share the serverID the last one wins; with no match myChat stays
            // null.
            for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++) {
                if (SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID
                        .equals(convoID)) {
                    myChat = SIMPBackgroundService.currentSIMPUser.chats.get(i);
                }
            }
            TextView please = new TextView(MultiDelete.this);
            please.setText(getString(R.string.pleasewaitpopulating));
            items.addView(please);
            multiDone = (Button) findViewById(R.id.btnIoTDone);
            multiCancel = (Button) findViewById(R.id.btnIoTCancel);
            multiProgress = (ProgressBar) findViewById(R.id.multi_progress);
            // The buttons stay hidden until redraw has replaced the placeholder with checkboxes,
            // because done and onPreExecute cast every child of items to CheckBox and the
            // placeholder TextView would fail that cast.
            multiProgress.setVisibility(View.GONE);
            multiDone.setVisibility(View.GONE);
            multiCancel.setVisibility(View.GONE);
            // Posted 50 ms later so the placeholder text can be drawn before the list is built on
            // the UI thread.
            items.postDelayed(new Runnable() {
                public void run() {
                    redraw();
                }
            }, 50);
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public void finishMe() {
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }

    public void deleteSelected() {
        multiDone.setEnabled(false);
        multiCancel.setEnabled(false);
        multiProgress.setVisibility(View.VISIBLE);
        new deleteItems().execute("");
    }

    /**
     * With nothing checked the screen just closes. Otherwise the first prompt shows the count,
     * e.g. three checked boxes format confirmdelmessages with 3; confirming deletes at once when
     * the profile has at most one device, else a second prompt chooses all devices or this device
     * before deleteSelected runs.
     */
    public void done(View v) {
        int i;
        int found = 0;
        for (i = 0; i < items.getChildCount(); i++) {
            CheckBox selected = (CheckBox) items.getChildAt(i);
            if (selected.isChecked()) {
                found++;
            }
        }
        if (found == 0) {
            finish();
            return;
        }
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int value) {
                if (SIMPBackgroundService.currentSIMPUser.myProfile.devices.size() <= 1) {
                    deleteSelected();
                } else {
                    DialogInterface.OnClickListener dialogClickAllDevices = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int value) {
                            allDevices = true;
                            deleteSelected();
                        }
                    };
                    DialogInterface.OnClickListener dialogClickThisDevice = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int value) {
                            allDevices = false;
                            deleteSelected();
                        }
                    };
                    try {
                        SIMPBackgroundService.MultiPrompt(getString(R.string.deletechaton), ct, dialogClickAllDevices, dialogClickThisDevice, getString(R.string.allmydevices),
                                getString(R.string.thisdeviceonly));
                    } catch (Exception e) {
                    }
                }
            }
        };
        String alertStr = String.format(getString(R.string.confirmdelmessages), found);
        try {
            SIMPBackgroundService.PromptSimple(alertStr, MultiDelete.this, dialogClickListener);
        } catch (Exception e) {
        }
    }

    public void cancel(View v) {
        finish();
    }

    /**
     * Rebuilds the list from myChat.messages in order, skipping thread replies (parent_id neither
     * "0" nor empty) and, unless showLocked is set, locked messages. Each label is an
     * age-and-sender line followed by a preview.
     */
    public void redraw() {
        try {
            items.removeAllViews();
            ObjectChatMessage message;
            String itemToDo = "";
            for (int i = 0; i < myChat.messages.size(); i++) {
                message = myChat.messages.get(i);
                if (!message.parent_id.equals("0") && !message.parent_id.equals("")) {
                    // do nothing because it is a thread reply, not the original message
                } else {
                    if (message.locked && (SIMPBackgroundService.showLocked == false)) {
                        // do not show locked message in the list
                    } else {
                        itemToDo = message.Message;
                        // File messages show only the part after the last | and then after the
                        // last /, e.g. "x|docs/report.pdf" becomes "report.pdf".
                        if (message.isfile == true) {
                            int start = itemToDo.lastIndexOf("|");
                            if (start >= 0) {
                                itemToDo = itemToDo.substring(start + 1);
                            }
                            start = itemToDo.lastIndexOf("/");
                            if (start >= 0) {
                                itemToDo = itemToDo.substring(start + 1);
                            }
                        } else {
                            // Non-file text starting with | is labelled as a file, and text longer
                            // than five characters starting with POLL{ as a poll; a bare "POLL{"
                            // is left as it is.
                            if (itemToDo.startsWith("|")) {
                                itemToDo = getString(R.string.file);
                            } else {
                                if (itemToDo.length() > 5) {
                                    if (itemToDo.substring(0, 5).compareTo("POLL{") == 0) {
                                        itemToDo = getString(R.string.poll);
                                    }
                                }
                            }
                        }
                        // A password replaces whatever preview was chosen, so the message content
                        // is not shown in this list.
                        if (!message.pass_password.equals("")) {
                            itemToDo = getString(R.string.passwordprotectedmessage);
                        }
                        // The age in seconds is now minus message.date over 1000, so date is taken
                        // as milliseconds; e.g. a message 150000 ms old gives 150 s, which fmtTime
                        // shows as 2 minutes.
                        itemToDo = fmtTime((new Date().getTime() - message.date) / 1000, message.date) + " " + getString(R.string.from) + " " + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, message.Sender) + "\n" + itemToDo;
                        CheckBox checkBox = new CheckBox(this);
                        SpannableStringBuilder sb = ImageCache.getSpannableString(ct, itemToDo, false, "0", null);
                        // Caps the label at 200 characters: a 350-character spannable loses
                        // characters 200 to 349, while one of 120 is left whole.
                        int stringLength = 200;
                        if (stringLength > sb.length()) {
                            stringLength = sb.length();
                        }
                        if (stringLength != sb.length()) {
                            sb.delete(stringLength, sb.length());
                        }
                        checkBox.setText(sb);
                        checkBox.setVisibility(View.VISIBLE);
                        // The messageID tag is what onPreExecute later reads back to know which
                        // messages to delete.
                        checkBox.setTag(message.messageID);
                        items.addView(checkBox);
                    }
                }
            }
            multiDone.setVisibility(View.VISIBLE);
            multiCancel.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after the new checkboxes are laid out, leaving the view at
            // the end of the list.
            items.post(new Runnable() {
                public void run() {
                    ScrollView scrollView = (ScrollView) findViewById(R.id.multi_scroll);
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }

    }

    /**
     * Its dels list is filled from the checkboxes in onPreExecute, on the UI thread, before
     * doInBackground reads it, so the background step never touches views.
     */
    private class deleteItems extends AsyncTask<String, Void, String> {

        ArrayList<String> dels = new ArrayList<String>();

        protected String doInBackground(String... urls) {
            try {
                for (int i = 0; i < dels.size(); i++) {
                    String message_id = dels.get(i);
                    // Walks the chat backwards so removing element j leaves the unvisited lower
                    // indices in place. A match is the chosen message itself or a reply whose
                    // parent_id names it, and each match is deleted through the service according
                    // to allDevices before it leaves the in-memory list.
                    for (int j = myChat.messages.size() - 1; j >= 0; j--) {
                        ObjectChatMessage mc = myChat.messages.get(j);
                        if (mc.messageID.equals(message_id) || (mc.parent_id.equals(message_id) && !mc.parent_id.equals("") && !mc.parent_id.equals("0"))) {
                            if (allDevices) {
                                SIMPBackgroundService.localDelete(myChat.serverID, mc.messageID);
                            } else {
                                SIMPBackgroundService.localDeleteSingle(myChat.serverID, mc.messageID);
                            }
                            myChat.messages.remove(mc);
                        }
                    }
                }
                // Saves the conversation once, after every removal, rather than once per message.
                SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
            return null;
        }

        protected void onPostExecute(String result) {
            try {
                // finishMe sets authorizedResume before finishing so the screen underneath resumes
                // normally.
                finishMe();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }

        protected void onPreExecute() {
            try {
                Button itemCancel = (Button) findViewById(R.id.btnIoTCancel);
                Button itemDone = (Button) findViewById(R.id.btnIoTDone);
                itemCancel.setVisibility(View.GONE);
                itemDone.setVisibility(View.GONE);
                for (int i = 0; i < items.getChildCount(); i++) {
                    CheckBox selected = (CheckBox) items.getChildAt(i);
                    if (selected.isChecked()) {
                        String mid = (String) selected.getTag();
                        dels.add(mid);
                    }
                }
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }

        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * ttime is an age in seconds. Under 60 it is shown in seconds, under 3600 in whole minutes,
     * and under 86400 in whole hours, with integer division, so 3599 gives 59 minutes and 7200
     * gives 2 hours; larger ages show timevalue as a locale date instead.
     */
    public String fmtTime(long ttime, long timevalue) {
        String fin = "";
        if (ttime < 60) {
            fin = Long.toString(ttime).concat(" " + getString(R.string.secondsago));
        } else if (ttime < 3600) {
            ttime = ttime / 60;
            fin = Long.toString(ttime).concat(" " + getString(R.string.minutesago));
        } else if (ttime < 86400) {
            ttime = ttime / 3600;
            fin = Long.toString(ttime).concat(" " + getString(R.string.hoursago));
        } else {
            Date dis = new Date();
            dis.setTime(timevalue);
            fin = DateFormat.getDateFormat(this).format(dis);
        }
        return fin;
    }

}
