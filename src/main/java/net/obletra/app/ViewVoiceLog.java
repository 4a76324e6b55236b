/*
 * Shows one voice-log chat message as a text card. The constructor adds a single TextView, and
 * setup() parses the message body and fills that view. setup() must run before the card shows
 * anything, and it also keeps the chat, message and their IDs for the owner to use. A parse or
 * format error goes out as a bug report, and the text is left unset.
 */
package net.obletra.app;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * Chat card for a ">>voicelog>>" message: the call record ActivityCall.logRecording posts, one
 * "key=value" per line (Type, Direction, Answered, From, To, Time, Duration), shown the way the
 * call log shows a call.
 */
public class ViewVoiceLog extends LinearLayout {

    public TextView logDetails;
    public ObjectChat myChat;
    public ObjectChatMessage myMessage;
    public String myChatID,myMessageID;
    Context ct;

    public ViewVoiceLog(Context context) {
        super(context);
        try {
            this.ct = context;
            setOrientation(LinearLayout.VERTICAL);
            logDetails = new TextView(ct);
            addView(logDetails);
        }
        catch(Exception f)
        {
            SIMPBackgroundService.sendBugReport(ct,f);
        }
    }

    /**
     * Each line is split at its first "=", so a value may itself contain "=". Lines without one
     * and unknown keys such as Type are skipped. A missing Time stays 0, which formats as the
     * epoch date, and a non-numeric Time or Duration throws NumberFormatException, which ends in
     * the catch.
     */
    public void setup(ObjectChat thechat,ObjectChatMessage message,String chatID,String messageID)
    {
        try {
            myChatID = chatID;
            myMessageID = messageID;
            myChat = thechat;
            myMessage = message;

            String direction = "", answered = "", from = "", to = "";
            long time = 0, duration = 0;
            String[] lines = message.Message.split("\n");
            for (int i = 0; i < lines.length; i++) {
                int eq = lines[i].indexOf("=");
                if (eq < 0) continue;
                String key = lines[i].substring(0, eq);
                String value = lines[i].substring(eq + 1);
                if (key.equals("Direction")) direction = value;
                else if (key.equals("Answered")) answered = value;
                else if (key.equals("From")) from = value;
                else if (key.equals("To")) to = value;
                else if (key.equals("Time")) time = Long.parseLong(value);
                else if (key.equals("Duration")) duration = Long.parseLong(value);
            }

            String txtout;
            // Any direction other than exactly "outbound", including a missing one, is shown as
            // inbound.
            if (direction.equals("outbound"))
                txtout = ct.getString(R.string.outboundcallfield) + "\n";
            else
                txtout = ct.getString(R.string.inboundcallfield) + "\n";
            txtout += ct.getString(R.string.fromfield) + " " + from + "  " + ct.getString(R.string.tofield) + " " + to + "\n";
            // Only the exact value "yes" counts as answered.
            if (answered.equals("yes"))
                txtout += ct.getString(R.string.answered) + " - ";
            else
                txtout += ct.getString(R.string.notanswered) + " - ";
            // Duration is in milliseconds and shown as h:mm:ss.
            int seconds = (int) (duration / 1000);
            // For example, 3725000 ms gives 3725 s, which is shown as "1:02:05".
            txtout += ct.getString(R.string.durationfield) + " " + String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
            Date callDate = new Date(time);
            // Date and time follow the device's locale formats.
            txtout += "\n" + DateFormat.getDateFormat(ct).format(callDate) + " " + DateFormat.getTimeFormat(ct).format(callDate);
            logDetails.setText(txtout);
        }
        catch(Exception ggt)
        {
            SIMPBackgroundService.sendBugReport(ct,ggt);
        }
    }
}
