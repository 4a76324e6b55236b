/*
 * Shows a file attached to a chat message with its name, size and a thumbnail, plus a button that
 * starts the download. setup stores the chat and message, writes the detail text from the
 * message's meta string and, unless a no_ marker file exists for the file id, starts loadThumbnail
 * to fetch and scale the thumbnail off the UI thread and size the ImageView when it finishes. The
 * button calls downloadFile, which takes the OFFERINFO segment from meta, sends the accept through
 * SIMPBackgroundService and broadcasts action 1 for the message. fileID is shared by setup and the
 * background task and is set before the task starts.
 */
package net.obletra.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class ViewDownloadPreview extends LinearLayout {

    public TextView downloadDetails;
    public Button downloadButton;
    public ImageView downloadPreview;
    public ObjectChat myChat;
    public ObjectChatMessage myMessage;
    public String myChatID,myMessageID;
    Context ct;


    public ViewDownloadPreview(Context context) {
        super(context);
        try {
            this.ct = context;
            LayoutInflater.from(this.ct).inflate(R.layout.download_preview, this);
            loadViews();
        }
        catch(Exception f)
        {
            SIMPBackgroundService.sendBugReport(ct,f);
        }

    }

    public ViewDownloadPreview(Context context, AttributeSet attr) {
        super(context,attr);
        try {
        this.ct = context;
        LayoutInflater.from(this.ct).inflate(R.layout.download_preview, this);
        loadViews();
        }
        catch(Exception ff)
        {
            SIMPBackgroundService.sendBugReport(ct,ff);
        }


    }


    private void loadViews()
    {
        try {
            downloadButton = (Button) this.findViewById(R.id.download_preview_button);
            downloadPreview = (ImageView) this.findViewById(R.id.download_preview_image);
            downloadDetails = (TextView) this.findViewById(R.id.download_preview_text);
            downloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadFile(v);
                }
            });
        }
        catch(Exception ff)
        {
            SIMPBackgroundService.sendBugReport(ct,ff);
        }
    }

    /**
     * Written by setup before the task is started and read by the task on both threads to build
     * the thumbnail file names.
     */
    long fileID = 0;
    public void setup(ObjectChat thechat,ObjectChatMessage message,String chatID,String messageID)
    {
        try {
            myChatID = chatID;
            myMessageID = messageID;
            myChat = thechat;
            myMessage = message;

            // Produces two lines, the file field label with the message text, then the size line
            // when meta has one.
            String txtout = ct.getString(R.string.filefield) + " " + myMessage.Message;
            txtout = txtout + "\n";
            // Example: meta "...SIZE:2 MB>..." yields "2 MB"; with no '>' after SIZE: the rest of
            // meta is used, and a '>' right after SIZE: also leaves the rest untruncated.
            if (message.meta.contains("SIZE:")) {
                int in = message.meta.indexOf("SIZE:") + 5;
                String subs = message.meta.substring(in);
                in = subs.indexOf(">");
                if (in > 0) subs = subs.substring(0, in);
                txtout = txtout + ct.getString(R.string.sizefield) + " " + subs;
            }
            downloadDetails.setText(txtout);
            fileID = message.fileid;

            // A no_ marker means an earlier fetch found no thumbnail, so the image is hidden
            // without fetching again.
            File test = new File(SIMPBackgroundService.global_path_thumb + "/no_" + message.fileid + ".png");
            if (test.exists()) {
                downloadPreview.setVisibility(View.GONE);
            } else {

                // A new task each time, since an AsyncTask instance can only be executed once.
                loadThumbnail ld = new loadThumbnail();
                ld.execute(0);
            }
        }
        catch(Exception ggt)
        {
            SIMPBackgroundService.sendBugReport(ct,ggt);
        }
    }

    private void sendAction(String gmessageid,String groupid,int action,String data)
    {
        // Broadcasts with extras mid, sid, action and extra; receivers are matched only by the
        // action string.
        Intent i = new Intent("ttmobileaction");
        i.putExtra("mid",gmessageid);
        i.putExtra("sid",groupid);
        i.putExtra("action",action);
        i.putExtra("extra",data);
        ct.sendBroadcast(i);
    }

    public void downloadFile(View view)
    {
        String order = "";
        // Meta is split on '>', so a segment like "OFFERINFO<abc" is passed on without its closing
        // '>'; the first matching segment wins.
        String[] spl = myMessage.meta.split(">");
        for(int i = 0;i < spl.length; i++)
        {
            if(spl[i].contains("OFFERINFO<"))
            {
                order = spl[i];
                break;
            }

        }

        // Without an OFFERINFO segment the user gets a message box and nothing is sent or changed.
        if(order.equals("")) {
            try {
                SIMPBackgroundService.MessageBoxSimple("This file cannot be downloaded as it was received prior to the latest version of SIMP.  You must update SIMP, wipe data and re-sync in order to launch this download.",ct);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }


        SIMPBackgroundService.setFilePaths(SIMPBackgroundService.currentSIMPUser);
        // The file id is cast to int for both the accept and the queue removal.
        SIMPBackgroundService.sendAccept(SIMPBackgroundService.mobile,myChat.serverID,(int)myMessage.fileid,order);
        SIMPBackgroundService.currentSIMPUser.removeFromDownloadQueue(myChat.serverID,(int)myMessage.fileid);
        // The prefix is added to the in-memory message text before the broadcast below.
        myMessage.Message = "|0:0:0:0|"+myMessage.Message;
        sendAction(myMessage.messageID,myChatID,1,"");
        // Only files sent by someone else report the download start back to their sender.
        if(!myMessage.Sender.equals(SIMPBackgroundService.settings_number))
        {
            SIMPBackgroundService.dlrDlStart(myChatID,myMessage.messageID,myMessage.Sender);
        }
    }

    private class loadThumbnail extends AsyncTask<Integer,Integer,Integer>
    {
        BitmapDrawable bm = null;

        @Override
        protected Integer doInBackground(Integer... params) {

            try {

                // Reuses a thumbnail already on disk; otherwise asks getThumb for it and checks
                // the file again.
                File test = new File(SIMPBackgroundService.global_path_thumb + "/thumb_" + fileID + ".png");

                if (!test.exists()) {
                    SIMPBackgroundService.getThumb((int)fileID);
                    File tst = new File(SIMPBackgroundService.global_path_thumb + "/thumb_" + fileID + ".png");
                    // Creating the empty no_ marker makes later setup calls hide the preview
                    // instead of starting another fetch.
                    if (!tst.exists()) {
                        // marker so later views skip fetching a missing thumbnail
                        new File(SIMPBackgroundService.global_path_thumb + "/no_" + fileID + ".png").createNewFile();
                    } else {
                        bm = ImageCache.loadScaled(test.getAbsolutePath(),120,"");
                    }
                } else {
                    bm = ImageCache.loadScaled(test.getAbsolutePath(),120,"");
                }
            }
            catch(Exception f)
            {
                SIMPBackgroundService.sendBugReport(ct,f);
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                File check = new File(SIMPBackgroundService.global_path_thumb + "/thumb_" + fileID + ".png");
                if (!check.exists()) {
                    downloadPreview.setVisibility(View.GONE);
                } else {
                    if (bm != null) {

                        downloadPreview.setImageDrawable(bm);

                        int w = bm.getIntrinsicWidth();
                        float prescale = SIMPBackgroundService.scale;
                        int h = bm.getIntrinsicHeight();
                        prescale = SIMPBackgroundService.scale;
                        // The view is sized to the drawable's intrinsic size times scale, e.g. 120
                        // by 90 with scale 2.0 gives 240 by 180.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (bm.getIntrinsicWidth() * SIMPBackgroundService.scale), (int) (bm.getIntrinsicHeight() * SIMPBackgroundService.scale));

                        downloadPreview.setLayoutParams(layoutParams);
                    }
                }
            }
            catch(Exception e)
            {
                SIMPBackgroundService.sendBugReport(ct,e);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

}
