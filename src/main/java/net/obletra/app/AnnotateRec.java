/*
 * Receives a broadcast that sends the edited image for the message chosen in ActivityViewConvo. It
 * then finds that message in the open chat, gives it parent_id "0" and a date from sendManip's
 * result, moves it to the end of the list, and saves the chat.
 */
package net.obletra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class AnnotateRec extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		ObjectChat c = ActivityViewConvo.myChat;
		Date d = new Date();
		
		// Send the manip
		SIMPBackgroundService.simpLog(0, "MANIP", "OUT 1");
		long out = SIMPBackgroundService.sendManip(ActivityViewConvo.myChat.serverID, 
				ActivityViewConvo.manipulate_mid, 
				ActivityViewConvo.manipulate_image, 
				ActivityViewConvo.thumbpath, 
				ActivityViewConvo.datapath, d.getTime());
		SIMPBackgroundService.simpLog(0, "MANIP", "OUT 2");
		ObjectChatMessage mess = null;
		// Searches the messages by ID; if none matches, nothing is changed or saved.
		for(int j = 0; j < c.messages.size(); j++)
			if(c.messages.get(j).messageID.equals(ActivityViewConvo.manipulate_mid)) {
				mess = c.messages.get(j);
				break;
			}
		SIMPBackgroundService.simpLog(0, "MANIP", "OUT 3");
		if(mess != null) {
			// Removing and re-adding the message moves it to the end of the list.
			c.messages.remove(mess);
			mess.parent_id = "0";
			// sendManip's return value is multiplied by 1000; for example, 5 is stored as 5000.
			mess.date = out * 1000;
			c.messages.add(mess);
			SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, c.serverID);
		}
		SIMPBackgroundService.simpLog(0, "MANIP", "OUT 4");
	}

}
