/*
 * A password prompt for a locked message: it finds the chat by "convo_id" and the message by
 * "message_id", then splits the message's pass_password into password and hint. A correct entry
 * runs AsyncUnlock, which marks the message and its child messages unlocked and copies their
 * secure files while showing progress. A wrong entry raises the attempt count on the same
 * messages. At max_attempts they are deleted locally, passFailConvo is reported and the dialog
 * closes. The "SIMPScreenOff" broadcast, registered in onCreate and unregistered in onDestroy,
 * closes the dialog at any point.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import net.obletra.app.SIMPBackgroundService.DataType;

public class PopupUnlockMessage extends Activity {
    Context ct;
    ObjectChat ch;
    ObjectChatMessage msg;

    ProgressBar barProgress;
    CheckBox chkShowPassword;
    TextView txtUnlockPrompt;
    EditText txtUnlockPassword;
    Button btnUnlockOk;

    /**
     * Placeholders that are replaced by the intent extras in onCreate.
     */
    String convo_id = "0";
    String msg_id = "0";

    /**
     * Copied from the message in onCreate. attempts is then counted here and written back to the
     * messages on each failure.
     */
    public String password;
    public int attempts;
    public int max_attempts;

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        SIMPBackgroundService.authorizedResume = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SIMPBackgroundService.authorizedResume = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call at the start of onCreate.
        unregisterReceiver(onScreenOff);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = this;
        try {
            registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));

            setContentView(R.layout.popup_unlock_message);

            chkShowPassword = (CheckBox) findViewById(R.id.chkShowPassword);
            txtUnlockPassword = (EditText) findViewById(R.id.txtUnlockPassword);
            txtUnlockPrompt = (TextView) findViewById(R.id.lblUnlockPrompt);
            btnUnlockOk = (Button) findViewById(R.id.fi_btnNext);
            barProgress = (ProgressBar) findViewById(R.id.progressUnlock);
            barProgress.setMax(100);
            barProgress.setVisibility(View.GONE);

            Bundle extras = getIntent().getExtras();
            convo_id = extras.getString("convo_id");
            msg_id = extras.getString("message_id");

            // Takes the first chat with this serverID. If none matches, ch stays null and the
            // message loop throws, which the catch sends as a bug report.
            for(int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
            {
                if(SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(convo_id))
                {
                    ch = SIMPBackgroundService.currentSIMPUser.chats.get(i);
                    break;
                }
            }

            for(int i = 0; i < ch.messages.size(); i++)
            {
                if(ch.messages.get(i).messageID.equals(msg_id))
                {
                    msg = ch.messages.get(i);
                    break;
                }
            }

            // Stored as "password:hint"
            String[] passInfo = msg.pass_password.split(":", 2);

            // split(":", 2) splits only at the first colon. For example "secret:my:hint" gives
            // password "secret" and hint "my:hint", while "secret" alone gives an empty hint.
            String hint = "";
            if(passInfo.length == 1)
                hint = "";
            else
                hint = passInfo[1];
            password = passInfo[0];

            attempts = msg.pass_attempts;
            max_attempts = msg.pass_max_attempts;

            txtUnlockPrompt.setText(getString(R.string.passwordhintfield) + " " + hint);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = getWindowManager().getDefaultDisplay().getWidth() - 40;
            params.gravity=  Gravity.CENTER;
            getWindow().setAttributes(params);

            chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                    // Input type and transformation change together: a null transformation shows
                    // plain text, and the password variation masks it again.
                    if(isChecked) {
                        txtUnlockPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                        txtUnlockPassword.setTransformationMethod(null);
                    } else {
                        txtUnlockPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        txtUnlockPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                }
            });

            txtUnlockPassword.setOnKeyListener(new EditText.OnKeyListener() {
                // Only the Enter key-down is consumed and submits. The key-up and other keys go on
                // to the EditText.
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        ok(v);
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            SIMPBackgroundService.sendBugReport(ct, ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Closes without setting authorizedResume, unlike finishMe.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finish();
            } catch (Exception ex) {
                SIMPBackgroundService.sendBugReport(ct, ex);
            }
        }
    };

    /**
     * The exit used after a successful unlock, which also authorizes the resume.
     */
    public void finishMe() {
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }

    public void ok(View v)
    {
        // An exact, case-sensitive match against the part before the first colon.
        if(password.equals(txtUnlockPassword.getText().toString()))
        {
            InputMethodManager inputManager =(InputMethodManager)ct.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            new AsyncUnlock().execute();
        } else {
            try {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.invalidpassword), ct);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // The count is kept in memory and copied to the locked message and its children, so a
            // later dialog starts from the saved value.
            attempts = attempts + 1;

            String sender = "";
            // Covers the locked message and every message whose parent_id is it. sender ends as
            // the Sender of the last one visited.
            for(int i = 0; i < ch.messages.size(); i++) {
                if(ch.messages.get(i).parent_id.equals(msg_id)) {
                    sender = ch.messages.get(i).Sender;
                    ch.messages.get(i).pass_attempts = attempts;
                } else if(ch.messages.get(i).messageID.equals(msg_id)) {
                    ch.messages.get(i).pass_attempts = attempts;
                    sender = ch.messages.get(i).Sender;
                }

                // At the limit each matching message is deleted and removed. The index steps back
                // so the element that shifts into slot i is still checked. For example, removing B
                // from [A, B, C] at i=1 moves C to 1, i becomes 0, and the loop's increment brings
                // it back to 1 to check C.
                if(attempts >= max_attempts)
                {
                    if(ch.messages.get(i).parent_id.equals(msg_id)
                            || ch.messages.get(i).messageID.equals(msg_id))
                    {
                        SIMPBackgroundService.localDelete(ch.serverID, ch.messages.get(i).messageID);
                        ch.messages.remove(i);
                        i = i - 1;
                    }
                }
            }

            if(attempts >= max_attempts)
                SIMPBackgroundService.passFailConvo(ch.serverID, msg_id, sender);

            // Saved whether or not the limit was reached, so the new attempt count survives.
            SIMPBackgroundService.saveData(DataType.CONVO, ch.serverID);

            // Below the limit the dialog stays open for another try. At the limit it closes with
            // finish, not finishMe, so authorizedResume is not changed.
            if(attempts >= max_attempts)
                finish();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker.
     * status is written by the worker and read in onProgressUpdate.
     */
    class AsyncUnlock extends AsyncTask<String, Integer, String> {
        public PowerManager.WakeLock wl;
        public String status;

        @Override
        protected void onPreExecute() {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A screen-dim wake lock keeps the device awake during the copy and is released in
            // onPostExecute.
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SIMP.ImportSMS");
            wl.acquire();
            super.onPreExecute();

            // Rotation is locked while the task runs, so the activity is not recreated mid-copy,
            // and it is restored to SENSOR when the task ends.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            txtUnlockPrompt.setText(getString(R.string.pleasewait));
            status = getString(R.string.pleasewait);
            btnUnlockOk.setVisibility(View.GONE);
            chkShowPassword.setVisibility(View.GONE);
            txtUnlockPassword.setVisibility(View.GONE);
            barProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            txtUnlockPrompt.setText(status);
            // progress[0] is a 0 to 100 value, matching setMax(100) in onCreate.
            barProgress.setProgress(progress[0]);
        }

        @Override
        protected String doInBackground(String... urls) {
            for(int i = 0; i < ch.messages.size(); i++)
            {
                ObjectChatMessage m = ch.messages.get(i);
                boolean included = false;
                if(m.parent_id.equals(msg_id)
                        || m.messageID.equals(msg_id))
                    included = true;
                if(included)
                {
                    // Every included message is marked unlocked, file or not, and the saveData
                    // call after the loop persists this.
                    m.pass_unlocked = true;
                    if(m.isfile)
                    {
                        // File messages whose text begins with "|1|" or "|2|" carry a path after
                        // those three characters.
                        if (m.Message.substring(0, 3).compareTo("|1|") == 0 || m.Message.substring(0, 3).compareTo("|2|") == 0) {
                            String file = m.Message.substring(3).toString();

                            File fObj = new File(file);
                            // Shows the file name and resets the bar to 0 before any copy.
                            status = fObj.getName();	publishProgress(0);

                            if (fObj.exists()) {
                                // Only files under main_path + ttid + "/secure_storage" are
                                // handled. Each is copied under the same name into
                                // global_path_secure, and the copy is skipped if the target
                                // already exists.
                                if (file.startsWith(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/secure_storage")) {
                                    int lastSlash = file.lastIndexOf("/");
                                    String fileName = file.substring(lastSlash + 1);
                                    String oTarget = SIMPBackgroundService.global_path_secure + "/" + fileName;

                                    if(!new File(oTarget).exists())
                                    {
                                        int jobid = SIMPBackgroundService.copyFile(file, oTarget);
                                        SIMPBackgroundService.simpLog(0, "UNLOCK", "GOT ID " + jobid);

                                        int progValue = 0; // progress, -1 when the copy is done
                                        // Polls the copy job every 250 ms and shows its progress
                                        // until copyFileGetProgress returns -1.
                                        while (progValue != -1) {
                                            progValue = SIMPBackgroundService.copyFileGetProgress(jobid);
                                            if (progValue == -1)
                                                break;

                                            publishProgress(progValue);
                                            try { Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }
                                        }
                                        SIMPBackgroundService.simpLog(0, "UNLOCK", "Copied " + file + " to " + oTarget);
                                    }
                                    // chmod 600 runs on the target even when the copy was skipped
                                    // because the file already existed.
                                    try { Runtime.getRuntime().exec(new String[] { "chmod", "600", oTarget }); } catch (IOException e) { e.printStackTrace(); }
                                }
                            }
                        }
                    }
                }
            }

            SIMPBackgroundService.saveData(DataType.CONVO, ch.serverID);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // The wake lock is released before finishMe closes the dialog with authorizedResume
            // set.
            wl.release();
            super.onPostExecute(result);
            finishMe();
        }
    }
}
