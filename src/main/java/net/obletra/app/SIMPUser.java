/*
 * Holds one account's settings plus its in-memory lists, and reads and writes the settings as a
 * fixed sequence of primitive stream values. The stream constructor reads fields in exactly the
 * order save() writes them. Fields added later are read only when the given version reaches 2, 3
 * or 4, while save() always writes all of them. WalletItem and Ad each pair a stream constructor
 * with a save method in the same way, and saveAds() writes the ads list to a file of its own.
 * deleteAllData() removes the account's folders through the recursive deleteTree and empties
 * chats.
 */
package net.obletra.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One account (identity) on this device. The account fields and settings are saved in the users
 * file by SIMPBackgroundService.saveUsers(); save() and the stream constructor must keep the same
 * field order. Chats, profiles and other data live in files under main_path + ttid.
 */
public class SIMPUser {

	/**
	 * Readers gate later-added fields on the stream version, as ObjectChat does.
	 */
	public static int VERSION = 4;

	/**
	 * These four are the first values of the stream, read and written in this order.
	 */
	public String number = "";
	public String password = "";
	public String country = "";
	/**
	 * Also the name of this account's folder under main_path, used by saveAds and deleteAllData,
	 * so two accounts with the same ttid would share one folder.
	 */
	public int ttid = 0;

	public boolean nopassword = false;
	public boolean singlePassword = false;
	public boolean offlinePassword = false;
	/**
	 * Not written by save(), so it is false after every stream load.
	 */
	public boolean failed_password = false;
	/**
	 * Read only from version 2 streams onward; an older stream leaves it false.
	 */
	public boolean hasLockControl = false;
	/**
	 * ringDelay, doNotRing and ringOnly are read only from version 3 onward and otherwise keep 0
	 * and false.
	 */
	public int ringDelay = 0;
	public boolean doNotRing = false;
	public boolean ringOnly = false;

	public String pw_duress = "";
	public int pw_duress_action = 0;
	public int pwlock_attempts1 = 0;
	public int pwlock_attempts2 = 0;
	public int pwlock_attempts3 = 0;
	public int pwlock_action1 = 0;
	public int pwlock_action2 = 0;
	public int pwlock_action3 = 0;
	public boolean pwlock_alarm1 = false;
	public boolean pwlock_alarm2 = false;
	public boolean pwlock_alarm3 = false;
	/**
	 * The live attempt count, stage and last lock time are written by save(), so lock progress
	 * carries over from one load to the next.
	 */
	public int pwlock_actual_attempts = 0;
	public int pwlock_actual_stage = 0;
	public long pwlock_last_lock_state = 0;

	public String lock_password1 = "";
	public String lock_password2 = "";
	public String lock_password3 = "";
	public String bus_lock_password1 = "";
	public String bus_lock_password2 = "";
	public String bus_lock_password3 = "";
	public String secure_code = "";

	/**
	 * Section shown on start: ViewTopTabs highlights 0 social, 1 work, 2 retail.
	 */
	public int inSection = 0;
	public int operatingType = 0;
	/**
	 * Of the fields from here to newItems, save() writes only storagePath, fileLocationsSocial,
	 * fileLocationsBusiness and calendarRegions; the rest start at the values set here after each
	 * stream load.
	 */
	public int privacy_level = 0;
	public boolean amInDND = false;
	public boolean stopNotices = false;
	public boolean withDLR = false;
	public boolean alwaysTrack = false;
	public boolean alwaysDisallow = false;
	public boolean showFullTime = false;
	public boolean setting_auto_record = false;
	public boolean settings_autoShortHand = false;
	public boolean settings_enterToSend = false;
	public boolean settings_business_accepted = false;
	public boolean settings_business_invite = false;
	public String settings_business_name = "";
	public String settings_simpZoneDisplayName = "";
	public int screenSize = 16;
	public int simpletSmallScale = 100;
	public int simpletLargeScale = 100;
	public int cttree = 1;
	public int shared_phonebook = 0;
	public int b_shared_phonebook = 0;
	public int lastContactsCount = 0;
	public int b_lastContactsCount = 0;
	public String phonetone = "";
	public String holdMusic = "";
	public String storagePath = "";
	public String calendarRegions = "";
	public String fileLocationsSocial = "";
	public String fileLocationsBusiness = "";
	public String scanCountry = "";
	public long lastPathUsed = 0;
	public int voicemail_messages = 0;
	public int newItems = 0;

	/**
	 * Ten slots each, initially null rather than empty strings; neither array goes through save().
	 */
	public String[] lastDialedP = new String[10];
	public String[] lastDialedB = new String[10];
	/**
	 * Saved as a count followed by that many UTF strings.
	 */
	public ArrayList<String> galleryFilters = new ArrayList<String>();
	public ArrayList<String> scanBookPreviousContacts = new ArrayList<String>();

	/**
	 * Starts null with both constructors; none of the fields below is written by save().
	 */
	public ObjectProfile myProfile;
	public ArrayList<ObjectChat> chats = new ArrayList<ObjectChat>();
	public ArrayList<ObjectProfile> socialProfiles = new ArrayList<ObjectProfile>();
	public ArrayList<ObjectProfile> businessProfiles = new ArrayList<ObjectProfile>();
	public ArrayList<ObjectProfile> directoryProfiles = new ArrayList<ObjectProfile>();
	public ArrayList<ObjectBusinessGroup> directoryGroups = new ArrayList<ObjectBusinessGroup>();
	public ArrayList<ProfileGroup> profileGroups = new ArrayList<ProfileGroup>();
	public ArrayList<CallLogItem> callLog = new ArrayList<CallLogItem>();
	public ArrayList<ObjectApp> apps = new ArrayList<ObjectApp>();
	public ArrayList<DID> didList = new ArrayList<DID>();
	public ArrayList<SIMPZone.Invitation> ZoneInvites = new ArrayList<SIMPZone.Invitation>();
	public HashMap<String, String> assocMap = new HashMap<String, String>();
	public ObjectIcons icons = new ObjectIcons();
	public ObjectAwards awards = new ObjectAwards();

	/**
	 * The ads list is written only by saveAds(), never by save().
	 */
	public long wallet = 0;
	public ArrayList<WalletItem> walletItems = new ArrayList<WalletItem>();
	public long adVersion = 0;
	public ArrayList<Ad> ads = new ArrayList<Ad>();

	/**
	 * A phone number (DID) of the account; isBusiness 1 puts calls to it in the business section.
	 */
	public static class DID {
		public String did = "";
		public int isBusiness = 0;
	}

	/**
	 * One wallet entry: value in cents, stamp in epoch milliseconds.
	 */
	public static class WalletItem {
		public long stamp;
		public String item;
		public long value;

		public WalletItem(long stamp, String item, long value) {
			this.stamp = stamp;
			this.item = item;
			this.value = value;
		}

		/**
		 * Reads stamp, item and value in the order save() writes them.
		 */
		public WalletItem(ObjectInputStream in) throws Exception {
			stamp = in.readLong();
			item = in.readUTF();
			value = in.readLong();
		}

		/**
		 * writeUTF throws UTFDataFormatException when item encodes to more than 65535 bytes.
		 */
		public void save(ObjectOutputStream out) throws Exception {
			out.writeLong(stamp);
			out.writeUTF(item);
			out.writeLong(value);
		}
	}

	/**
	 * One retail banner. Its two images are cached under main_path + "ad_h_"/"ad_v_" + uid.
	 */
	public static class Ad {
		public long uid;
		public long version;
		public String url;
		public String image_long;
		public String image_tall;
		public long expiry;

		public Ad(long uid, long version, String url, String image_long, String image_tall, long expiry) {
			this.uid = uid;
			this.version = version;
			this.url = url;
			this.image_long = image_long;
			this.image_tall = image_tall;
			this.expiry = expiry;
		}

		/**
		 * Field order must match save() below.
		 */
		public Ad(ObjectInputStream in) throws Exception {
			uid = in.readLong();
			version = in.readLong();
			url = in.readUTF();
			image_long = in.readUTF();
			image_tall = in.readUTF();
			expiry = in.readLong();
		}

		public void save(ObjectOutputStream out) throws Exception {
			out.writeLong(uid);
			out.writeLong(version);
			out.writeUTF(url);
			out.writeUTF(image_long);
			out.writeUTF(image_tall);
			out.writeLong(expiry);
		}

		/**
		 * For uid 42 this gives main_path + "ad_h_42.png"; the images sit directly in main_path,
		 * not in the ttid folder that saveAds writes to.
		 */
		public String getHFile() {
			return SIMPBackgroundService.main_path + "ad_h_" + uid + ".png";
		}

		public String getVFile() {
			return SIMPBackgroundService.main_path + "ad_v_" + uid + ".png";
		}
	}

	/**
	 * Leaves every field at its initializer, for an account that has not yet been saved.
	 */
	public SIMPUser() {
	}

	/**
	 * version tells which later fields the stream carries; with version 3, for example, reading
	 * stops after ringOnly and calendarRegions stays "".
	 */
	public SIMPUser(ObjectInputStream in, int version) throws Exception {
		number = in.readUTF();
		password = in.readUTF();
		country = in.readUTF();
		ttid = in.readInt();
		nopassword = in.readBoolean();
		singlePassword = in.readBoolean();
		offlinePassword = in.readBoolean();
		pw_duress = in.readUTF();
		pw_duress_action = in.readInt();
		pwlock_attempts1 = in.readInt();
		pwlock_attempts2 = in.readInt();
		pwlock_attempts3 = in.readInt();
		pwlock_action1 = in.readInt();
		pwlock_action2 = in.readInt();
		pwlock_action3 = in.readInt();
		pwlock_alarm1 = in.readBoolean();
		pwlock_alarm2 = in.readBoolean();
		pwlock_alarm3 = in.readBoolean();
		pwlock_actual_attempts = in.readInt();
		pwlock_actual_stage = in.readInt();
		pwlock_last_lock_state = in.readLong();
		lock_password1 = in.readUTF();
		lock_password2 = in.readUTF();
		lock_password3 = in.readUTF();
		bus_lock_password1 = in.readUTF();
		bus_lock_password2 = in.readUTF();
		bus_lock_password3 = in.readUTF();
		secure_code = in.readUTF();
		inSection = in.readInt();
		operatingType = in.readInt();
		storagePath = in.readUTF();
		fileLocationsSocial = in.readUTF();
		fileLocationsBusiness = in.readUTF();
		// Count prefix written by save(); a count of 0 leaves the list empty.
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			galleryFilters.add(in.readUTF());
		}
		if (version >= 2) {
			hasLockControl = in.readBoolean();
		}
		if (version >= 3) {
			ringDelay = in.readInt();
			doNotRing = in.readBoolean();
			ringOnly = in.readBoolean();
		}
		if (version >= 4) {
			calendarRegions = in.readUTF();
		}
	}

	/**
	 * Writes everything the version 4 reader expects, so the stream must be tagged with VERSION; a
	 * reader given a lower version would stop early and leave the trailing values unread.
	 */
	public void save(ObjectOutputStream out) throws Exception {
		out.writeUTF(number);
		out.writeUTF(password);
		out.writeUTF(country);
		out.writeInt(ttid);
		out.writeBoolean(nopassword);
		out.writeBoolean(singlePassword);
		out.writeBoolean(offlinePassword);
		out.writeUTF(pw_duress);
		out.writeInt(pw_duress_action);
		out.writeInt(pwlock_attempts1);
		out.writeInt(pwlock_attempts2);
		out.writeInt(pwlock_attempts3);
		out.writeInt(pwlock_action1);
		out.writeInt(pwlock_action2);
		out.writeInt(pwlock_action3);
		out.writeBoolean(pwlock_alarm1);
		out.writeBoolean(pwlock_alarm2);
		out.writeBoolean(pwlock_alarm3);
		out.writeInt(pwlock_actual_attempts);
		out.writeInt(pwlock_actual_stage);
		out.writeLong(pwlock_last_lock_state);
		out.writeUTF(lock_password1);
		out.writeUTF(lock_password2);
		out.writeUTF(lock_password3);
		out.writeUTF(bus_lock_password1);
		out.writeUTF(bus_lock_password2);
		out.writeUTF(bus_lock_password3);
		out.writeUTF(secure_code);
		out.writeInt(inSection);
		out.writeInt(operatingType);
		out.writeUTF(storagePath);
		out.writeUTF(fileLocationsSocial);
		out.writeUTF(fileLocationsBusiness);
		out.writeInt(galleryFilters.size());
		for (int i = 0; i < galleryFilters.size(); i++) {
			out.writeUTF(galleryFilters.get(i));
		}
		// These later fields follow the gallery list, in the order the version checks in the
		// constructor read them.
		out.writeBoolean(hasLockControl);
		out.writeInt(ringDelay);
		out.writeBoolean(doNotRing);
		out.writeBoolean(ringOnly);
		out.writeUTF(calendarRegions);
	}

	/**
	 * The section (social 0, business 1) saved with the account becomes the current one.
	 */
	public int getLastSection() {
		return inSection;
	}

	/**
	 * Writes ads3.xml in the layout ActivityRetail.loadAds reads.
	 */
	public void saveAds() {
		// Written inside the account's folder; if that folder is missing, the stream cannot be
		// opened and the catch block runs.
		File file = new File(SIMPBackgroundService.main_path + ttid + "/ads3.xml");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			// Layout: the int 1, then adVersion, the ad count, then each Ad's own fields.
			out.writeInt(1);
			out.writeLong(adVersion);
			out.writeInt(ads.size());
			for (int i = 0; i < ads.size(); i++) {
				ads.get(i).save(out);
			}
			// Closing the object stream flushes it and closes fos as well.
			out.close();
		} catch (Exception e) {
			// On failure the raw stream is closed and the partial file deleted, so no truncated
			// ads file is left behind; the error goes out as a bug report.
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
				}
			}
			file.delete();
			SIMPBackgroundService.sendBugReport(null, e);
		}
	}

	/**
	 * The files offered to this account and not yet accepted ("chatID:fileID").
	 */
	public ArrayList<String> downloadQueue = new ArrayList<String>();

	/**
	 * Builds the key in the same "chatID:fileID" form, e.g. "abc:7"; only the first matching entry
	 * is removed, and nothing happens when there is none.
	 */
	public void removeFromDownloadQueue(String chatID, int fileID) {
		downloadQueue.remove(chatID + ":" + fileID);
	}

	/**
	 * Deletes everything stored for this account: under main_path + ttid, and its files folder.
	 */
	public void deleteAllData() {
		// Removes the account folder, then the files folder, each depth-first.
		deleteTree(new File(SIMPBackgroundService.main_path + ttid));
		deleteTree(new File(SIMPBackgroundService.filesBase(this)));
		// Only chats is emptied in memory; the other lists keep their contents.
		chats.clear();
	}

	/**
	 * Children go first because File.delete does not remove a directory that still has entries;
	 * listFiles gives null for a plain file or a missing path, and failed deletes are ignored.
	 */
	private static void deleteTree(File f) {
		File[] list = f.listFiles();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				deleteTree(list[i]);
			}
		}
		f.delete();
	}
}
