/*
 * Shows one chat message full screen as an AnnotatedImage, either as an interactive app view or as
 * a plain file view. onCreate looks up the chat and message in
 * SIMPBackgroundService.currentSIMPUser by the "cid" and "mid" extras and sends a refresh request.
 * It then builds the view at once, or waits on a background thread until the message arrives.
 * While resumed, broadcast receivers handle later updates, offline failures and app end, and
 * onResume hands files picked in other screens back to the image as an upload. The chat and
 * message are kept in the fields ch and msg, and the static flags in SIMPBackgroundService and
 * MainActivity carry state between these screens.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Date;

import net.obletra.fileselector.ListFileListNew;
import net.obletra.fileselector.MainActivity;

public class ActivityAppViewer extends Activity {
    /**
     * Chat that holds the shown message, found by server ID in onCreate and looked up again in
     * onAction; launchApp and the upload in onResume read it without a null check.
     */
    ObjectChat ch;
    /**
     * Message being shown; stays null until it is found in ch.messages, which decides whether
     * onCreate launches at once or starts polling.
     */
    ObjectChatMessage msg;
    Context ct;
    /**
     * Usable screen height in pixels, less a 46 dp band, set in onCreate and readable by other
     * classes.
     */
    public static int dheight;
    public static int dwidth;
    /**
     * App view built by launchApp; null for plain file views and before a delayed launch, so each
     * use is guarded.
     */
    AnnotatedImage myImage;
    /**
     * Registered in onCreate and unregistered in onDestroy rather than onPause, so a
     * "SIMPScreenOff" broadcast closes the viewer even while it is paused.
     */
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context _cont, Intent _intent)
        {
            try {
                ActivityAppViewer.this.finish();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }
    };

    /**
     * Message ID of the shown app, published as SIMPBackgroundService.inApp while resumed and
     * cleared on pause.
     */
    public String appMID = "";
    boolean alreadyOffline = false;
    /**
     * On "simpmessagefailure", shows a dialog that cannot be cancelled, and its OK button closes
     * the viewer; alreadyOffline means at most one dialog is shown per activity instance.
     */
    private final BroadcastReceiver onOffline = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context _cont, Intent _intent)
        {
            if (alreadyOffline)
                return;

            alreadyOffline = true;
            //TELL USER THEY ARE OFFLINE
            try {
                final AlertDialog alertDialog = new AlertDialog.Builder(ct).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage(getString(R.string.interneterroronlyonline));
                alertDialog.setButton(getString(R.string.gen_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ActivityAppViewer.this.finish();
                        } catch (Exception ex) {
                            SIMPBackgroundService.sendBugReport(null, ex);
                        }
                    }
                });

                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * On "simp-app-end", closes the viewer and opens the conversation list, first setting
     * authorizedResume so the next screen resumes without interruption.
     */
    private final BroadcastReceiver onEndApp = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context _cont, Intent _intent)
        {
            try {
                ActivityAppViewer.this.finish();
                SIMPBackgroundService.authorizedResume = true;
                ct.startActivity(new Intent(ct, ActivityViewConvoList.class));
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }
    };
    /**
     * On "ttmobileaction", reloads the shown app with new message content when the broadcast names
     * this message and chat and carries action 1.
     */
    private final BroadcastReceiver onAction = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context _cont, Intent _intent)
        {
            try {
                if (msg == null)
                    return;

                // The spinner is hidden for every broadcast, even ones rejected by the checks
                // below.
                LinearLayout spinner = (LinearLayout) findViewById(R.id.appview_spinner);
                spinner.setVisibility(View.GONE);

                String mid = _intent.getStringExtra("mid");
                String sid = _intent.getStringExtra("sid");
                if (mid == null || sid == null)
                    return;

                // A missing "action" extra reads as 0, which the action check below rejects.
                int action = _intent.getIntExtra("action", 0);

                if (!mid.equals(msg.messageID))
                    return;

                if (!sid.equals(ch.serverID))
                    return;

                if (action != 1)
                    return;

                //find chat
                for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
                    if (SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(sid)) {
                        // The chat and message are looked up again by ID so that the fresh objects
                        // from the user's list are used, not the ones found in onCreate.
                        ch = SIMPBackgroundService.currentSIMPUser.chats.get(i);

                        //find message
                        for (int j = 0; j < ch.messages.size(); j++)
                            if (ch.messages.get(j).messageID.equals(mid)) {
                                msg = ch.messages.get(j);
                                break;
                            }

                        break;
                    }

                String realData = msg.Message.substring(0, Math.min(50, msg.Message.length()));
                // If the app view is not built yet, one retry is posted 500 ms later; if myImage
                // is still null then, the update is dropped.
                if (myImage != null)
                    myImage.replace(msg.Message);
                else {
                    final String messageText = msg.Message;

                    LinearLayout vScroll = (LinearLayout) findViewById(R.id.chatscroll);
                    if (vScroll != null) {
                        vScroll.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (myImage != null) {
                                    myImage.replace(messageText);
                                }
                            }
                        }, 500);
                    }
                }
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError f) {
                SIMPBackgroundService.sendBugReport(ct, f);
            }
        }
    };

    /**
     * Passes picker results back to the app view: a route pick needs RESULT_OK, while a contact
     * pick is matched on request code 3 with result code 1, not RESULT_OK (-1).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == RESULT_OK) {
                if (requestCode == AnnotatedImage.CODE_ROUTE) { // route
                    long RouteID = data.getExtras().getLong("route");
                    String tag = data.getExtras().getString("tag");
                    String routeTitle = data.getExtras().getString("name", "0");
                    // myImage is set only for app views, so this assumes the route picker was
                    // started by the app view.
                    myImage.setRoute(tag, RouteID, routeTitle);
                }
            }

            if (requestCode == 3 && resultCode == 1) { //contact select
                String tag = data.getStringExtra("tag");
                String contacts = data.getStringExtra("users");

                // A contact result without a "users" extra is passed on as an empty string, not
                // null.
                if (contacts == null)
                    contacts = "";

                myImage.contactResult(tag, contacts);
            }
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    /**
     * Only onScreenOff is unregistered here; the other three receivers are already unregistered in
     * onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }

    boolean alreadyLaunched = false;
    /**
     * The app view gets the back press first; the viewer finishes only when there is no app view
     * or backPressed() returns false.
     */
    @Override
    public void onBackPressed() {
        if (myImage == null || myImage.backPressed() == false) {
            // pass on to be processed as normal
            SIMPBackgroundService.authorizedResume = true;
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The launch dialog is shown only on the first resume with the app launched; myImage takes
        // it over and removes it.
        if (!alreadyLaunched && myImage != null) {
            alreadyLaunched = true;

            ProgressDialog pxd = new ProgressDialog(ct, R.style.style_progress_dialog);
            pxd.setTitle(getString(R.string.pleasewait));
            pxd.setMessage(getString(R.string.appislaunching));
            pxd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pxd.show();
            myImage.setRemoveSpinner(pxd);
        }

        // These three receivers are registered on each resume and unregistered in onPause, so the
        // pairs must stay matched or a second register or unregister will fail.
        registerAppReceiver(onOffline, new IntentFilter("simpmessagefailure"));
        registerAppReceiver(onAction, new IntentFilter("ttmobileaction"));
        registerAppReceiver(onEndApp, new IntentFilter("simp-app-end"));

        // While the viewer is in front, the volume keys control the voice call stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        SIMPBackgroundService.inApp = appMID;

        //respond to file choices
        if (myImage != null && myImage.expectingFileSelector > 0) {
            // When a file picker returns, the chosen path is read from shared static state; an
            // empty path means no file was chosen and nothing is uploaded.
            String filePath = "";
            // For CODE_VSMS, only the first entry of SIMPBackgroundService.attachments is used,
            // and the whole list is cleared so it is not picked up twice.
            if (myImage.expectingFileSelector == AnnotatedImage.CODE_VSMS) {
                if (SIMPBackgroundService.attachments.size() > 0) {
                    filePath = SIMPBackgroundService.attachments.get(0);
                    SIMPBackgroundService.attachments.clear();
                }
            } else if (myImage.expectingFileSelector == AnnotatedImage.CODE_FILE) {
                if (MainActivity.selectionMade) {
                    // we returned - take the selected file
                    filePath = MainActivity.selectionPath;

                    // A picker flagged as finished with an empty path returns before the reset
                    // below, so MainActivity's selection state and expectingFileSelector stay as
                    // they are.
                    if (filePath.equals(""))
                        return;

                    ListFileListNew.withThumbnails = true;

                    // Resets the shared picker state so that a later picker opened elsewhere
                    // starts clean.
                    MainActivity.selectionMade = false;
                    MainActivity.selectionPath= "";
                    MainActivity.multiSelection = null;
                    MainActivity.filters = new ArrayList<String>();
                }
            }

            if (!filePath.equals("")) {
                String fileLocations = SIMPBackgroundService.currentSIMPUser.fileLocationsSocial;
                // With no upload location set, the user is told and the method returns, leaving
                // expectingFileSelector set.
                if (fileLocations.equals("")) {
                    try {
                        SIMPBackgroundService.MessageBoxSimple(getString(R.string.youdidnotselectfilelocaiton), ct);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                SIMPBackgroundService.simpLog(0, "ATTAChING", "File: " + filePath);
                //time to upload
                String rx = ch.serverID;
                // The new message ID is the chat server ID followed by the current time in
                // milliseconds, and the attachment ID adds "_att1"; for server ID "c42" at time
                // 1234 they are "c421234" and "c421234_att1".
                String mid = rx + Long.toString(new Date().getTime());
                String midAtt = mid + "_att1";

                // A message with the ">APPIM>>HIDE>" meta tells the chat which app message the
                // attachment belongs to, and sendFile then uploads the file under the attachment
                // ID with the same parent message ID.
                SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, rx, mid, msg.messageID + "\nFILE\n" + midAtt, 0, 0, "", "", 0, ">APPIM>>HIDE>");
                SIMPBackgroundService.sendFile(SIMPBackgroundService.currentSIMPUser.number, rx, midAtt, filePath, 0, 0, mid, "", 0, "", new Date().getTime(), fileLocations);

                //add back to form
                myImage.formValues.add(new AnnotatedImage.FormData("!file", filePath));
            }

            //no longer waiting for a file selection
            myImage.expectingFileSelector = 0;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Gives the volume keys back to their default stream, undoing the change made in onResume.
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        unregisterReceiver(onAction);
        unregisterReceiver(onOffline);
        unregisterReceiver(onEndApp);

        // Sets authorizedResume and clears inApp on every pause, so the service no longer treats
        // this app as the open one.
        SIMPBackgroundService.authorizedResume = true;
        SIMPBackgroundService.inApp = "";

        // wifiMeasure is cleared only when the viewer is really closing, not on a short pause.
        if (isFinishing()) {
            //if we are closing
            SIMPBackgroundService.wifiMeasure = "";
        }
    }

    /**
     * From API level 33 a runtime receiver must state whether it is exported;
     * RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Builds the app view from ch and msg, so both must be set; it is called from onCreate or from
     * the UI-thread runnable posted after polling.
     */
    public void launchApp() {
        // Setting myImage here also lets onResume show the launch dialog and lets the pending
        // onAction retry reach the view.
        myImage = new AnnotatedImage(ct);
        myImage.firstView = true;
        myImage.convoID = ch.serverID;
        myImage.annotation = msg.Message;
        myImage.appMode = true;
        myImage.message_id = msg.messageID;

        myImage.setOnPopupListener(new AnnotatedImage.OnPopupListener() {
            @Override
            public void onPopup() {
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        myImage.setLayoutParams(layoutParams);

        myImage.fullscreen = true;
        myImage.loadGUI();
        // App mode passes an empty path, so the view loads by the message's file ID.
        myImage.loadImage("", msg.fileid);

        // Adds the view to the chatscroll layout of activity_view_app, which setContentView must
        // have loaded first.
        LinearLayout vScroll = (LinearLayout) findViewById(R.id.chatscroll);
        vScroll.addView(myImage, layoutParams);

        myImage.loadThumb();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Registered before anything that can throw, so that onDestroy always has a receiver
            // to unregister.
            registerAppReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));

            ct = this;

            // The height is cut by 46 dp in pixels, which is densityDpi * 46 / 160; at 320 dpi
            // that is 92 px, so a 1920 px display gives dheight 1828.
            Display display = getWindowManager().getDefaultDisplay();
            dwidth = (int) display.getWidth();
            dheight = (int) display.getHeight();
            float calDens = getResources().getDisplayMetrics().densityDpi;
            float pix46dips = (calDens * 46 / 160);
            dheight = dheight - (int) pix46dips;

            setContentView(R.layout.activity_view_app);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // The intent must carry "cid" and "mid"; a missing bundle throws and is sent as a bug
            // report.
            Bundle extras = getIntent().getExtras();
            final String cid = extras.getString("cid");
            final String mid = extras.getString("mid");

            appMID = mid;
            LinearLayout spinner = (LinearLayout) findViewById(R.id.appview_spinner);
            spinner.setVisibility(View.GONE);

            SIMPBackgroundService.simpLog(0, "APPVIEW", "1");
            //find chat
            for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
                if (SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(cid)) {
                    ch = SIMPBackgroundService.currentSIMPUser.chats.get(i);

                    //find message
                    for (int j = 0; j < ch.messages.size(); j++)
                        if (ch.messages.get(j).messageID.equals(mid)) {
                            msg = ch.messages.get(j);
                            break;
                        }

                    break;
                }

            SIMPBackgroundService.simpLog(0, "APPVIEW", "2");
            // The refresh body is "\nrefresh\n" plus the message ID and a newline, sent with
            // ">APPIM>>APP>" meta.
            String sid = "\nrefresh\n";
            String finalData = sid + mid + "\n";
            // Both branches send the same refresh, so in effect it is sent for any stored message
            // not starting with "Version".
            if (msg != null && msg.Message.startsWith("multi")) {
                SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, cid, mid, finalData, 0, 0, "", "", 0, ">APPIM>>APP>");
            }
            else if (msg != null && !msg.Message.startsWith("Version")) {
                SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, cid, mid, finalData, 0, 0, "", "", 0, ">APPIM>>APP>");
            }

            if (msg != null && !msg.Message.startsWith("Version")) {
                // The stored message text is also given to recvManipStr with 1, unless it starts
                // with "Version".
                SIMPBackgroundService.recvManipStr(msg.Message, 1, SIMPBackgroundService.currentSIMPUser.number);
            }

            // The message is not stored yet. A background thread asks for a refresh and polls the
            // chat every second until it appears or the activity finishes; dialog and launch calls
            // are posted to the view so they run on the UI thread.
            if (msg == null) {
                // Used only for the first open of a message not yet stored; it is shown and
                // dismissed by runnables posted to ldata.
                final ProgressDialog pxd = new ProgressDialog(new ContextThemeWrapper(ct, R.style.style_alertdialog));

                final LinearLayout ldata = (LinearLayout) findViewById(R.id.chatscroll);
                final String finalmid = mid;
                final String finalcid = cid;
                // request the message and wait until it arrives, then launch
                Thread t = new Thread()
                {
                    public void run() {
                        ldata.post(new Runnable() {
                            @Override
                            public void run() {
                                pxd.setTitle(getString(R.string.syncapppleasewait));
                                pxd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                pxd.show();
                            }
                        });

                        // Sends the same refresh request as the non-null path above, since no
                        // message was found to trigger it there.
                        String sid = "\nrefresh\n";
                        String finalData = sid + finalmid + "\n";
                        SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, finalcid, finalmid, finalData, 0, 0, "", "", 0, ">APPIM>>APP>");

                        // Polls every second until the message shows up in ch.messages or the
                        // activity is finishing; an interrupt only skips one wait.
                        while (msg == null && !isFinishing()) {
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            //find message
                            for (int j = 0; j < ch.messages.size(); j++)
                                if (ch.messages.get(j).messageID.equals(finalmid)) {
                                    msg = ch.messages.get(j);
                                    break;
                                }
                        }

                        ldata.post(new Runnable() {
                            @Override
                            public void run() {
                                pxd.dismiss();
                                // If the user left while waiting, the dialog is dismissed but
                                // nothing is launched.
                                if (!isFinishing())
                                    launchApp();
                            }
                        });
                    } // run
                }; // thread
                t.start();

                return;
            } else {
                SIMPBackgroundService.simpLog(0, "APPVIEW", "3");
                // Messages whose meta contains ">APP>" open as apps; the rest are treated as file
                // messages.
                if (msg.meta.contains(">APP>")) {
                    SIMPBackgroundService.simpLog(0, "APPVIEW", "prelaunch");
                    launchApp();
                    SIMPBackgroundService.simpLog(0, "APPVIEW", "launched");
                    return;
                }

                //get file type
                String path = msg.Message.substring(3).toString();
                // The extension is the text after the last dot, lowercased; "abc/dir/photo.JPG"
                // gives path "/dir/photo.JPG" and ext "jpg", and a path with no dot gives the
                // whole path lowercased.
                String ext = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();

                //path may be tt id, or global
                String orig = path;
                // A path under this user's own secure storage is moved to the shared secure
                // folder, keeping only the file name; orig keeps the path from the message for
                // loadImage.
                if (path.startsWith(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/secure_storage"))
                    path = SIMPBackgroundService.global_path_secure + "/" + path.substring(path.lastIndexOf("/") + 1);


                // The file view is a local AnnotatedImage, not myImage, so the onResume launch
                // dialog and onAction updates never apply to it.
                AnnotatedImage image = new AnnotatedImage(ct);
                image.file_id = msg.fileid;
                image.ext = ext;
                image.pfinal = path;
                image.message_id = msg.messageID;

                image.setOnPopupListener(new AnnotatedImage.OnPopupListener() {
                    @Override
                    public void onPopup() {
                    }
                });

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
                image.setLayoutParams(layoutParams);

                image.fullscreen = true;
                image.loadGUI();
                image.loadImage(orig, msg.fileid);

                LinearLayout vScroll = (LinearLayout) findViewById(R.id.chatscroll);
                vScroll.addView(image, layoutParams);

                image.loadThumb();
            }
        } catch (Exception e) {
            // Any failure while building the screen is sent as a bug report, and the activity
            // stays open with whatever was shown.
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }


}
