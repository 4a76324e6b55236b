package net.obletra.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Class object to store profile data for SIMP users
 * Includes various functions for extracting data for
 * display in interface elements
 */
public class ObjectProfile {
	public String number;
	public String display;
	public String sex;
	public String bdisplay;
	public String bsex;
	public long group_id;
	public ArrayList<ObjectProfileDevice> devices;
	public ArrayList<Integer> awards;
	public String extension;
	public String timezone;
	public String newstatus;
	public String profileString;
	public boolean isAccepted;
	
	//profile cache values
	String cache_disp = "";
	String b_cache_disp = "";
	String cache_name = "";
	String b_cache_name = "";
	String cache_bday = "";
	String b_cache_bday = "";
	String cache_rel = "";
	String b_cache_rel = "";
	String cache_role = "";
	String b_cache_role = "";
	String cache_occ = "";
	String b_cache_occ = "";
	String cache_co = "";
	String b_cache_co = "";
	
	public String[] profileLines = null;
	
	//profile's profile picture
	public Bitmap bmp_p = null;
	
	//profile picture for section 1 (business)
	public Bitmap bmp_b = null;
	
	/**
	 * Constructor from data input stream
	 * @param ois input stream
	 * @param AppVer data version number
	 * @throws Exception
	 */
	public ObjectProfile(ObjectInputStream ois, int AppVer) throws Exception {
		// Fields are read in exactly the order save() writes them, so any change to one method
		// must be mirrored in the other.
		isAccepted = ois.readBoolean();
		number = ois.readUTF();
		display = ois.readUTF();
		sex = ois.readUTF();
		bdisplay = ois.readUTF();
		bsex = ois.readUTF();
		group_id = ois.readLong();
		devices = new ArrayList<ObjectProfileDevice>();
		awards = new ArrayList<Integer>();
		int dev_num = ois.readInt();
		for(int i = 0; i < dev_num; i++) devices.add(new ObjectProfileDevice(ois));
		int awd_num = ois.readInt();
		for(int i = 0; i < awd_num; i++) 
		{
			int nid = ois.readInt();
			awards.add(nid);
		}
		extension = ois.readUTF();
		timezone = ois.readUTF();
		newstatus = ois.readUTF();
		profileString = ois.readUTF();
		// Runs after all fields are read, so values in the profile lines replace the display and
		// sex read above.
		getCachedValues();
	}
	
	/**
	 * Save profile data to output stream
	 * @param oos output stream
	 * @throws Exception
	 */
	public void save(ObjectOutputStream oos) throws Exception {
		// Write order is the read order of the stream constructor.
		oos.writeBoolean(isAccepted);
		oos.writeUTF(number);
		oos.writeUTF(display);
		oos.writeUTF(sex);
		oos.writeUTF(bdisplay);
		oos.writeUTF(bsex);
		oos.writeLong(group_id);
		oos.writeInt(devices.size());
		for(int i = 0; i < devices.size(); i++) {
			devices.get(i).save(oos);
		}
		oos.writeInt(awards.size());
		for(int i = 0; i < awards.size(); i++) {
			oos.writeInt(awards.get(i));
		}
		oos.writeUTF(extension == null ? "" : extension);
		oos.writeUTF(timezone);
		oos.writeUTF(newstatus);
		oos.writeUTF(profileString);
	}

	/**
	 * Construct a new ObjectProfile object with a unique ID and human readable display
	 * @param number unique ID (SIMP number)
	 * @param display human readable display
	 */
	public ObjectProfile(String number, String display) {
		isAccepted = false;
		devices = new ArrayList<ObjectProfileDevice>();
		awards = new ArrayList<Integer>();
		this.number = number;
		this.display = display;
		sex = "";
		bdisplay = display;
		bsex = "";
		newstatus = "";
		timezone = "";
		// 49153 is 0xC001, meaning business flag 0x8000, personal flag 0x4000 and field 1, so this
		// one line sets both display names when parsed.
		profileString = Integer.toString(49153) + "," + display + "\n";
		group_id = 0;
		getCachedValues();
	}
	
	/**
	 * Construct a new ObjectProfile with a unique ID and human readable display
	 * @param number unique ID (SIMP number)
	 * @param display human readable display
	 * @param group_id known Group ID
	 */
	public ObjectProfile(String number, String display, long group_id) {
		isAccepted = false;
		devices = new ArrayList<ObjectProfileDevice>();
		awards = new ArrayList<Integer>();
		this.number = number;
		this.display = display;
		sex = "";
		bdisplay = display;
		bsex = "";
		newstatus = "";
		timezone = "";
		profileString = Integer.toString(49153) + "," + display + "\n";
		this.group_id = group_id;
		getCachedValues();
	}
	
	/**
	 * Construct new basic SIMP contact
	 * @param isAccepted whether the contact is accepted
	 * @param number unique ID (SIMP number)
	 * @param display human readable display
	 * @param bdisplay human readable display for business section (if used)
	 * @param sex User's gender
	 * @param bsex User's business gender (if used)
	 * @param profileString raw profile string
	 * @param extension extension data
	 */
	public ObjectProfile(boolean isAccepted, String number, String display, String bdisplay,
			String sex, String bsex, String profileString, String extension) {
		this.isAccepted = isAccepted;
		devices = new ArrayList<ObjectProfileDevice>();
		awards = new ArrayList<Integer>();
		this.number = number;
		this.display = display;
		this.sex = sex;
		this.bdisplay = bdisplay;
		this.bsex = bsex;
		this.extension = extension;
		this.newstatus = "";
		this.timezone = "";
		this.profileString = profileString;
		this.group_id = 0;
		getCachedValues();
	}
	
	/**
	 * Construct new basic SIMP contact
	 * @param isAccepted whether the contact is accepted
	 * @param number unique ID (SIMP number)
	 * @param group_id known Group ID
	 * @param display human readable display
	 * @param bdisplay human readable display for business section (if used)
	 * @param sex User's gender
	 * @param bsex User's business gender (if used)
	 * @param profileString raw profile string
	 * @param extension extension data
	 */
	public ObjectProfile(boolean isAccepted, String number, int group_id, String display, String bdisplay,
			String sex, String bsex, String profileString, String extension) {
		this.isAccepted = isAccepted;
		devices = new ArrayList<ObjectProfileDevice>();
		awards = new ArrayList<Integer>();
		this.number = number;
		this.display = display;
		this.sex = sex;
		this.bdisplay = bdisplay;
		this.bsex = bsex;
		this.extension = extension;
		this.newstatus = "";
		this.timezone = "";
		this.profileString = profileString;
		this.group_id = group_id;
		getCachedValues();
	}
	
	/**
	 * Set the raw profile string
	 * Calls getCachedValues to populate processed profile lines
	 * @param profileString raw profile data
	 */
	public void setProfileString(String profileString) {
		this.profileString = profileString;
		getCachedValues();
	}
	
	/**
	 * Load profile bitmap image
	 * @return profile bitmap image or null if no image available
	 */
	public Bitmap loadBitmap() {
		//check for bitmap in memory
		if(SIMPBackgroundService.currentSIMPUser.inSection == 1) {
			if(bmp_b != null) return bmp_b;
		}
		if(SIMPBackgroundService.currentSIMPUser.inSection != 1) {
			if(bmp_p != null) return bmp_p;
		}
		
		//else check for bitmap in file
		try {
			Bitmap b = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only reads the dimensions, which are used to pick a sample size
			// before the real decode.
			options.inJustDecodeBounds = true;
			options.inSampleSize = 1;
			String filePrefix = "ap_";
			if(SIMPBackgroundService.currentSIMPUser.inSection == 1) {
				filePrefix = "ab_";
			}
			// A group_id of -4 uses its own prefix and never falls back to another section's file.
			if(group_id == -4) {
				filePrefix = "au_";
			}
			if(new File(SIMPBackgroundService.main_path + filePrefix + number + ".png").exists()) {
				BitmapFactory.decodeFile(SIMPBackgroundService.main_path + filePrefix + number + ".png", options);
				// Downscales by width against 400 and clamps the factor to 1..3. For example, 1000
				// px gives 2, 1600 px gives 4 and is clamped to 3, and 300 px gives 0 and becomes
				// 1.
				options.inSampleSize = options.outWidth / 400;
				if(options.inSampleSize <= 0) options.inSampleSize = 1;
				if(options.inSampleSize >= 3) options.inSampleSize = 3; //never scale more than 3 times
				options.inJustDecodeBounds = false;
				b = BitmapFactory.decodeFile(SIMPBackgroundService.main_path + filePrefix + number + ".png", options);
			} else if(group_id != -4) {
				//fall back to the other section's photo
				if(SIMPBackgroundService.currentSIMPUser.inSection == 1) {
					filePrefix = "ap_";
				} else {
					filePrefix = "ab_";
				}
				if(new File(SIMPBackgroundService.main_path + filePrefix + number + ".png").exists()) {
					BitmapFactory.decodeFile(SIMPBackgroundService.main_path + filePrefix + number + ".png", options);
					options.inSampleSize = options.outWidth / 400;
					if(options.inSampleSize <= 0) options.inSampleSize = 1;
					if(options.inSampleSize >= 3) options.inSampleSize = 3; //never scale more than 3 times
					options.inJustDecodeBounds = false;
					b = BitmapFactory.decodeFile(SIMPBackgroundService.main_path + filePrefix + number + ".png", options);
				}
			}
			// A fallback picture is cached under the current section, so it is not searched for
			// again until clearBitmap.
			if(SIMPBackgroundService.currentSIMPUser.inSection == 1) {
				bmp_b = b;
			} else {
				bmp_p = b;
			}
			return b;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Clear bitmap image from memory
	 */
	public void clearBitmap() {
		bmp_p = null;
		bmp_b = null;
	}
	
	/**
	 * Helper function to read profile string into individual lines and split fields
	 * correctly by profile object status 
	 */
	public void getCachedValues() {
		// Each line is "flags,value". The low 12 bits are the field id, 0x8000 marks a business
		// line and 0x4000 a personal one, and a line may carry both. Later lines overwrite earlier
		// ones.
		profileLines = profileString.split("\n");
		boolean domapping = false;
		for(int i = 0 ; i < profileLines.length; i++) {
			// Only the text before the first comma is kept as the value.
			String[] line = profileLines[i].split(",");
			if(line.length >= 2) {
				// A first field that is not numeric throws NumberFormatException out of this
				// method and out of any constructor calling it.
				int val = Integer.parseInt(line[0]);
				if( (val & 0x8000) > 0) {
					//business profile
					if((val & 0xFFF) == 1) bdisplay = line[1]; //display name
					if((val & 0xFFF) == 9) bsex = line[1]; //sex
					if((val & 0xFFF) == 5) b_cache_name = line[1]; //full name
					if((val & 0xFFF) == 8) b_cache_bday = line[1]; //birth date
					if((val & 0xFFF) == 10) b_cache_rel = line[1]; //relationship
					if((val & 0xFFF) == 11) b_cache_occ = line[1]; //occupation
					if((val & 0xFFF) == 12) b_cache_role = line[1]; //role
					if((val & 0xFFF) == 13) b_cache_co = line[1]; //company
				}
				if( (val & 0x4000) > 0) {
					//personal profile
					if((val & 0xFFF) == 1) { display = line[1]; domapping = true; }
					if((val & 0xFFF) == 9) { sex = line[1]; }
					if((val & 0xFFF) == 5) { cache_name = line[1]; }
					if((val & 0xFFF) == 8) { cache_bday = line[1]; }
					if((val & 0xFFF) == 10) { cache_rel = line[1]; }
					if((val & 0xFFF) == 11) { cache_occ = line[1]; }
					if((val & 0xFFF) == 12) { cache_role = line[1]; }
					if((val & 0xFFF) == 13) { cache_co = line[1]; }
				}
			}
		}
		
		//set cache display
		cache_disp = number;
		
		if(!display.equals("")) {
			cache_disp = display;
		}
		
		if(cache_disp.equals(number)) {
			if(!cache_name.equals("")) {
				cache_disp = cache_name;
			}
		}
		
		//set cache display for second section
		b_cache_disp = number;
		
		if(!bdisplay.equals("")) {
			b_cache_disp = bdisplay;
		}
		
		if(b_cache_disp.equals(number)) {
			if(!b_cache_name.equals("")) {
				b_cache_disp = b_cache_name;
			}
		}
		
		//populate static friend mapping
		if(domapping && SIMPBackgroundService.currentSIMPUser != null) {
			SIMPBackgroundService.currentSIMPUser.assocMap.put(number, display);
		}
	}
	
	/**
	 * Helper function to retrieve string value associated with a profile field
	 * @param to_war flag mask a line must match (e.g. personal or business)
	 * @param val field id to look up
	 * @return requested value or empty string if nothing found
	 */
	public String getStringValue(int to_war, int val) {
		// After any constructor profileLines is already set, because getCachedValues fills it.
		if(profileLines == null) {
			profileLines = profileString.split("\n");
		}
		for(int i = 0; i < profileLines.length; i++) {
			String[] line = profileLines[i].split(",");
			if(line.length >= 2) {
				int test = Integer.parseInt(line[0]);
				// A line matches if it shares any flag bit with to_war. Unlike getCachedValues,
				// the first matching line wins here.
				if((test & to_war) != 0) {
					if((test & 0xFFF) == val) {
						return line[1];
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Helper method to get friend full name based on current section mode
	 * @return correct full name based on section
	 */
	public String getFullName() {
		// All these getters need currentSIMPUser to be non-null. Section 1 selects the business
		// values.
		if(SIMPBackgroundService.currentSIMPUser.inSection == 1) {
			return b_cache_name;
		}
		return cache_name;
	}
	
	/**
	 * Helper method to get friend's company
	 * @return correct company based on section
	 */
	public String getCompany() {
		if(SIMPBackgroundService.currentSIMPUser.inSection == 1) {
			return b_cache_co;
		}
		return cache_co;
	}
	
	/**
	 * Helper method to get friend's occupation
	 * @return correct occupation based on section
	 */
	public String getOccupation() {
		if(SIMPBackgroundService.currentSIMPUser.inSection == 1) {
			return b_cache_occ;
		}
		return cache_occ;
	}
	
	/**
	 * Helper method to get friend's role
	 * @return correct role based on section
	 */
	public String getRole() {
		if(SIMPBackgroundService.currentSIMPUser.inSection == 1) {
			return b_cache_role;
		}
		return cache_role;
	}
	
	/**
	 * Helper method to get friend's relationship
	 * @return correct relationship based on section
	 */
	public String getRelationship() {
		if(SIMPBackgroundService.currentSIMPUser.inSection == 1) {
			return b_cache_rel;
		}
		return cache_rel;
	}
	
	/**
	 * Helper method to get friend's display name
	 * @return correct display based on section
	 */
	public String getDisplay() {
		if(SIMPBackgroundService.currentSIMPUser.inSection == 1) {
			return b_cache_disp;
		}
		return cache_disp;
	}
	
	/**
	 * Helper method to get friend's birth date
	 * @return correct birth date based on section
	 */
	public String getBirthDay() {
		if(SIMPBackgroundService.currentSIMPUser.inSection == 1) {
			return b_cache_bday;
		}
		return cache_bday;
	}
}
