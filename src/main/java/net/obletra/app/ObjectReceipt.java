package net.obletra.app;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Class to hold information related to a SIMP message receipt
 */
public class ObjectReceipt {
	/**
	 * These values equal the ordinals of ReceiptType, because data saved with AppVer 10 or lower
	 * stores the enum and is mapped through ordinal(). Reordering either list corrupts old
	 * receipts.
	 */
	public static final int R_DELIVERED = 0;
	public static final int R_READ = 1;
	public static final int R_PASSFAIL = 2;
	public static final int R_SENT = 3;
	public static final int R_DL_START = 4;
	public static final int R_DL_END = 5;
	public static final int R_DL_ABORT = 6;
	public static final int R_FW_CREATE = 7;
	public static final int R_FORWARD = 8;
	public static final int R_COPIED = 9;
	public static final int R_SMS_DLR_FAIL = 10;
	public static final int R_SMS_FAIL = 11;
	public static final int R_SMS_NO_DLR = 12;
	public static final int R_INTERIM = 13;
	
	public String number;
	int rtype;
	long time;
	// used for forwarding
	String number_to;
	String fw_convo_id;
	String fw_msg_id;
	
	/**
	 * Generate new receipt with no forward information
	 * @param number number to receipt
	 * @param rtype type of receipt
	 * @param time time of receipt
	 */
	ObjectReceipt(String number, int rtype, long time) {
		this.number = number;
		this.rtype = rtype;
		this.time = time;
		number_to = "";
	}
	/**
	 * Load saved receipt from input stream
	 * @param ois input stream
	 * @param AppVer saved file version
	 * @throws Exception
	 */
	ObjectReceipt(ObjectInputStream ois, int AppVer) throws Exception {
		number = ois.readUTF();
		if(AppVer <= 10) {
			//use enum
			rtype = ((ReceiptType)ois.readObject()).ordinal();
		} else {
			//use int
			rtype = ois.readInt();
		}
		time = ois.readLong();
		// Forward details are in the stream only for R_FORWARD, so save() and this reader must
		// agree on that condition.
		if(rtype == R_FORWARD) {
			//retrieve formatted number and message info
			number_to = ois.readUTF();
			fw_convo_id = ois.readUTF();
			fw_msg_id = ois.readUTF();
		}
	}
	
	/**
	 * Save receipt to output stream
	 * @param oos output stream
	 * @throws Exception
	 */
	public void save(ObjectOutputStream oos) throws Exception {
		oos.writeUTF(number);
		// Always written as an int, so this output is readable only with AppVer above 10.
		oos.writeInt(rtype);
		oos.writeLong(time);
		if(rtype == R_FORWARD) {
			oos.writeUTF(number_to);
			oos.writeUTF(fw_convo_id);
			oos.writeUTF(fw_msg_id);
		}
	}
	
	enum ReceiptType {
		DELIVERED,
		READ,
		PASSFAIL,
		SENT,
		DL_START,
		DL_END,
		DL_ABORT,
		FW_CREATE,
		FORWARD,
		COPIED,
		SMS_DLR_FAIL,
		SMS_FAIL,
		SMS_NO_DLR,
		INTERIM
	}
	
}
