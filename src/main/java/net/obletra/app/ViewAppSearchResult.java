/*
 * A list row that shows one app search result and installs that app for the current user's active
 * section when its button is tapped. setup() fills the text views, stores the id and the contact
 * limits, and attaches the click handler. The handler checks the shared user's app list; if the
 * app is not already there, a background thread either flags the existing entry for the current
 * section or creates an app chat and waits for the downloads it triggers. Finally it records the
 * app, saves all data and closes the hosting activity.
 */
package net.obletra.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class ViewAppSearchResult extends LinearLayout {

    /**
     * The view references stay null until setup() looks them up, so the click handler depends on
     * setup() having run.
     */
    public TextView txtTitle;
    public TextView txtAuthor;
    public TextView txtDescription;
    public Button btnInstall;
    public String id;
    /**
     * Contact limits passed to setup(); they are copied onto the ObjectApp built at install time.
     */
    public int min = 0;
    public int max = 0;

    /**
     * Used for inflating, toasts and the progress dialog, and cast to ActivityAppSearch at the
     * end, so the row must live inside that activity.
     */
    Context ct;

    public ViewAppSearchResult(Context c) {
        super(c);
        ct = c;

        try {
            // Inflates the row layout into this LinearLayout; any failure is reported through
            // sendBugReport instead of propagating out of the constructor.
            LayoutInflater.from(ct).inflate(R.layout.view_appsearch_result, this);
            loadViews();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public ViewAppSearchResult(Context c, AttributeSet attrs) {
        super(c, attrs);
        ct = c;

        try {
            LayoutInflater.from(ct).inflate(R.layout.view_appsearch_result, this);
            loadViews();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    private void loadViews() {


    }

    public void setup(String title, String author, String description, String appID, int minContacts, int maxContacts) {
        min = minContacts;
        max = maxContacts;
        // The lookups happen on every setup() call, so a recycled row rebinds to its own children
        // before any text is set.
        txtTitle = (TextView) findViewById(R.id.txtAppTitle);
        txtAuthor = (TextView) findViewById(R.id.txtAppAuthor);
        txtDescription = (TextView) findViewById(R.id.txtAppDescription);
        btnInstall = (Button) findViewById(R.id.btnAppInstall);

        id = appID;
        txtTitle.setText(title);
        txtAuthor.setText(author);
        txtDescription.setText(description);

        btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isAlreadyInstalled = false;
                // The app counts as installed if it is in both sections, or in the section the
                // user is viewing (0 with inSocial, 1 with inWork); for example, an entry with
                // only inSocial while inSection is 1 is not installed, so installing continues.
                for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.apps.size(); i++) {
                    final ObjectApp app = SIMPBackgroundService.currentSIMPUser.apps.get(i);
                    if (app.id.equals(id)) {
                        if (app.inSocial && app.inWork) {
                            isAlreadyInstalled = true;
                        }
                        if (app.inSocial && SIMPBackgroundService.currentSIMPUser.inSection == 0) {
                            isAlreadyInstalled = true;
                        }
                        if (app.inWork && SIMPBackgroundService.currentSIMPUser.inSection == 1) {
                            isAlreadyInstalled = true;
                        }
                    }
                }

                if (isAlreadyInstalled) {
                    Toast.makeText(ct, ct.getString(R.string.thisappisalreadyinstalled), Toast.LENGTH_LONG).show();
                } else {
                    // Disabling the button before starting the thread keeps a second tap from
                    // launching a parallel install.
                    btnInstall.setEnabled(false);
                    final ProgressDialog pxd = new ProgressDialog(ct);
                    SIMPBackgroundService.authorizedResume = true;
                    new Thread() {
                        @Override
                        public void run() {
                            // The thread is not the UI thread, so every dialog change is posted
                            // through txtTitle.
                            txtTitle.post(new Runnable() {
                                @Override
                                public void run() {
                                    pxd.setTitle(ct.getString(R.string.installingapp));
                                    pxd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    pxd.setMax(100);
                                    pxd.show();
                                }
                            });

                            // If the id is already listed for the other section, the entry only
                            // gains the current section's flag and is saved; no chat is created
                            // and no download wait happens.
                            boolean foundAppWithSameIdOnDifferentSection = false;
                            for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.apps.size(); i++) {
                                ObjectApp app = SIMPBackgroundService.currentSIMPUser.apps.get(i);
                                if (app.id.equals(id)) {
                                    if (!app.inSocial && SIMPBackgroundService.currentSIMPUser.inSection == 0) {
                                        foundAppWithSameIdOnDifferentSection = true;
                                        app.inSocial = true;
                                    } else if (!app.inWork && SIMPBackgroundService.currentSIMPUser.inSection == 1) {
                                        foundAppWithSameIdOnDifferentSection = true;
                                        app.inWork = true;
                                    }
                                }
                            }

                            if (foundAppWithSameIdOnDifferentSection) {
                                SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.ALL, "");
                            }

                            if (!foundAppWithSameIdOnDifferentSection) {
                                //Add resource chat
                                int currentAttachmentQueueSize = SIMPBackgroundService.getDownloadCount();

                                // Looks for an earlier APP chat whose first contact is this app's
                                // id, and deletes it both from the list and locally so a fresh one
                                // replaces it.
                                ObjectChat appChat = null;
                                for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++) {
                                    ObjectChat c = SIMPBackgroundService.currentSIMPUser.chats.get(i);
                                    if (c.meta.equals("APP")) {
                                        if (c.contacts.get(0).equals(id)) {
                                            appChat = c;
                                            break;
                                        }
                                    }
                                }
                                if (appChat != null) {
                                    SIMPBackgroundService.currentSIMPUser.chats.remove(appChat);
                                    SIMPBackgroundService.localDeleteChat(appChat.serverID);
                                    appChat = null;
                                }
                                // Always true at this point, because any chat that was found was
                                // set back to null above.
                                if (appChat == null) {
                                    appChat = new ObjectChat();
                                    appChat.contacts.add(id);
                                    appChat.convo_type = 0;
                                    appChat.meta = "APP";
                                    appChat.subject = txtTitle.getText().toString();
                                    appChat.business = SIMPBackgroundService.currentSIMPUser.inSection == 1;

                                    // The server creates the chat from the same fields set here,
                                    // and its id becomes the chat's serverID and later the app's
                                    // convoID.
                                    appChat.serverID = SIMPBackgroundService.serverCreateChat(appChat.business, appChat.contacts,
                                            appChat.subject, appChat.meta, appChat.convo_type);
                                    SIMPBackgroundService.currentSIMPUser.chats.add(appChat);
                                    // The message id joins the chat's server id, the literal
                                    // "-install-" and the current epoch milliseconds.
                                    String msgID = appChat.serverID + "-install-" + new Date().getTime();

                                    SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number,
                                            appChat.serverID, msgID, "install", 0, 0, "", "", 0,
                                            ">APPIM>HIDE>");
                                    // The 12-second sleep runs before the counter is read again,
                                    // so downloads queued during that time are included in the
                                    // queue size.
                                    try {
                                        Thread.sleep(12000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Example: the counter was 3 before and 8 now, so queue and the
                                // dialog's max are both 5; if nothing was queued the wait loop
                                // below is skipped.
                                int queue = SIMPBackgroundService.getDownloadCount() - currentAttachmentQueueSize;
                                int totalQueue = queue;

                                txtTitle.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pxd.setMax(totalQueue);
                                        pxd.show();
                                    }
                                });
                                // Polls every 200 ms and pushes a UI update only when the count
                                // changes. The value set as progress is the number of downloads
                                // still outstanding, and the loop ends when that count falls back
                                // to the baseline or below.
                                while (queue > 0) {
                                    int newQueueCount = SIMPBackgroundService.getDownloadCount() - currentAttachmentQueueSize;
                                    if (newQueueCount != queue) {
                                        queue = newQueueCount;
                                        final int progress = queue;
                                        txtTitle.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                pxd.setProgress(progress);
                                            }
                                        });
                                    }
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Removes every entry with this id. The i-- re-examines the index
                                // that the next element shifted into, so adjacent duplicates are
                                // not skipped.
                                for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.apps.size(); i++) {
                                    if (SIMPBackgroundService.currentSIMPUser.apps.get(i).id.equals(id)) {
                                        SIMPBackgroundService.currentSIMPUser.apps.remove(i);
                                        i--;
                                    }
                                }

                                // The new entry takes its text from the views and is flagged only
                                // for the section the user is in now.
                                ObjectApp app = new ObjectApp();
                                app.title = txtTitle.getText().toString();
                                app.author = txtAuthor.getText().toString();
                                app.description = txtDescription.getText().toString();
                                app.id = id;
                                app.convoID = appChat.serverID;
                                app.installed = true;
                                app.minContacts = min;
                                app.maxContacts = max;
                                if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
                                    app.inSocial = true;
                                } else {
                                    app.inWork = true;
                                }
                                SIMPBackgroundService.currentSIMPUser.apps.add(app);
                                SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.ALL, "");
                            }

                            // Runs on both the flag-only path and the full install path,
                            // dismissing the dialog and finishing the activity.
                            txtTitle.post(new Runnable() {
                                @Override
                                public void run() {
                                    pxd.dismiss();
                                    ((ActivityAppSearch) ct).finish();
                                }
                            });
                        }
                    }.start();
                }
            }
        });
    }

}
