/*
 * Holds one chat message with its password state, delivery fields and receipts, and reads or
 * writes it as a fixed sequence of stream fields. The stream constructor and save must list those
 * fields in the same order; ObjectChat calls both for each message it stores, and genID produces
 * IDs for new messages. save trims the text so that writeUTF can encode it.
 */
package net.obletra.app;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class ObjectChatMessage {

	public boolean force_tx =false;

	public boolean sticky = false;

	public String last_dlr;
	public String parent_id;

	public String pass_password;
	public boolean pass_unlocked;
	public int pass_attempts;
	public int pass_max_attempts;

	public boolean locked;

	String messageID;

	long date;
	boolean isfile;
	long fileid;
	long expiryTime;
	public ArrayList<ObjectReceipt> receipts;

	public boolean haveRead;

	public String meta;

	public int style_decider;
	public boolean show_time;

	public boolean not_sent;

	/**
	 * Per-process counter, so that two IDs made in the same millisecond still differ.
	 */
	public static int incre = 0;

	/**
	 * IDs take the form mobile-millis-counter, with the counter rising by one on each call.
	 */
	public static String genID() {
		return (SIMPBackgroundService.mobile + "-" + new Date().getTime() + "-" + (incre++));
	}

	public ObjectChatMessage() {
		force_tx=false;
		sticky = false;
		Message = "";
		Sender = "";
		messageID = "0";
		date = 0;
		isfile = false;
		fileid = 0;
		expiryTime = 0;
		receipts = new ArrayList();
		haveRead = false;
		meta = "";
		sticky = false;
		last_dlr = "";    
		parent_id = "0";
		
		pass_password = "";
		pass_unlocked = false;
		pass_attempts = 0;
		pass_max_attempts = 0;
		locked = false;
		
		not_sent = false;
	}

	/**
	 * Reads fields in the order save writes them; the version only decides whether sticky is
	 * present (version 7 and later). Receipts follow as a count and then that many ObjectReceipt
	 * records.
	 */
	public ObjectChatMessage(ObjectInputStream in, int version)
			throws Exception {
		force_tx =false;
		sticky = false;
		
		parent_id = in.readUTF();
		last_dlr = in.readUTF();

		pass_password = in.readUTF();
		pass_unlocked = in.readBoolean();
		pass_attempts = in.readInt();
		pass_max_attempts = in.readInt();

		locked = in.readBoolean();

		Message = in.readUTF();
		Sender = in.readUTF();
		messageID = in.readUTF();
		date = in.readLong();
		isfile = in.readBoolean();
		fileid = in.readLong();
		expiryTime = in.readLong();
		haveRead = in.readBoolean();
		meta = in.readUTF();

		receipts = new ArrayList();

		not_sent = in.readBoolean();

		if (version >= 7)
			sticky = in.readBoolean();
		else
			sticky = false;

		int ses = in.readInt();

		for (int s = 0; s < ses; s++) {
			receipts.add(new ObjectReceipt(in, version));

		}
	}

	/**
	 * Writes the layout the stream constructor reads, with sticky always included, so the output
	 * matches readers at version 7 or later.
	 */
	public void save(ObjectOutputStream out) throws Exception {
		
        out.writeUTF(parent_id);		
		out.writeUTF(last_dlr);
		
		out.writeUTF(pass_password);
        out.writeBoolean(pass_unlocked);		
        out.writeInt(pass_attempts);
        out.writeInt(pass_max_attempts);
        
        out.writeBoolean(locked);
		
		// Text is cut to 60000 chars and then to what writeUTF can hold; both cuts are stored back
		// into Message, not just into the stream.
		if(Message.length()>60000)
			Message = Message.substring(0,60000);
		Message = fitUTF(Message);
		
		
		out.writeUTF(Message);
		out.writeUTF(Sender);
		out.writeUTF(messageID);
		out.writeLong(date);
		out.writeBoolean(isfile);
		out.writeLong(fileid);
		out.writeLong(expiryTime);
		out.writeBoolean(haveRead);
		out.writeUTF(meta);
		out.writeBoolean(not_sent);
		out.writeBoolean(sticky);
		
		int ses = receipts.size();
		out.writeInt(ses);

		for (int s = 0; s < ses; s++) {
			receipts.get(s).save(out);
		}
	}

	/**
	 * Counts bytes the way writeUTF encodes them: one for chars 1 to 0x7F, two for char 0 and
	 * anything up to 0x7FF, and three otherwise, then cuts before the char that would pass 65535.
	 * If the cut would leave a high surrogate at the end, that char is dropped too, so no pair is
	 * split. For example, 60000 three-byte chars reach 65535 bytes after 21845 chars, so the first
	 * 21845 are kept.
	 */
	private static String fitUTF(String s) {
		int bytes = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			bytes += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
			if (bytes > 65535) {
				if (i > 0 && Character.isHighSurrogate(s.charAt(i - 1)))
					i--;
				return s.substring(0, i);
			}
		}
		return s;
	}

	String Message;
	String Sender;
}
