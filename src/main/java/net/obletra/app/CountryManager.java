/*
 * Keeps a process-wide table of countries and uses it to normalize phone numbers and to map
 * between names, dialing codes and ISO ids. Each country has a dialing code, trunk and
 * international prefixes, and ISO identifiers. The table is filled lazily: each lookup calls init,
 * which reads the cache file under main_path. If that file is missing, empty or unreadable, init
 * calls update(0), which fetches the list from SIMPBackgroundService and rewrites the file. init
 * and update must read and write the seven fields in the same order, and lookups that find loading
 * failed fall back to their input or a default.
 */
package net.obletra.app;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class CountryManager {
	
	/**
	 * Version stored in the cache file; update compares the requested version against it.
	 */
	static int version = -1;
	/**
	 * Country names in table order, parallel to countries.
	 */
	static String[] nameArray;
	
	static ArrayList<Country> countries;
	
	/**
	 * Set only after a nonempty load or a successful update; callers check it again after init to
	 * detect a failed fetch.
	 */
	static boolean isInit = false;
	
	static class Country {
		String code;
		String name;
		
		String trunkprefix;
		String intprefix;
		
		String iso_2;
		String iso_3;
		String iso_num;
		
	}

	
	/**
	 * Finds the longest dialing code that the number starts with, or returns "" if none matches.
	 * Only codes longer than the current best are tried, so with codes "1" and "1242" the number
	 * "12425550000" gives "1242". The number must be digits only, as fixNumber returns it, because
	 * a leading + matches no code.
	 */
	static String getPrefixFromNumber(String no) throws Exception {
		if (!isInit) init();
		if (!isInit) return no;
		
		int biggestMatch = 0;
		String code = "";
		
		for (int i=0;i<countries.size();i++) {
			Country c = countries.get(i);
			
			String prefix = c.code;
			
			if (c.code.length()>biggestMatch) {
				if (no.startsWith(prefix)) {
					code = prefix;
					biggestMatch = prefix.length();
				}
			}
		}
		return code;
	}
	
	/**
	 * Joins with ", " the names of all countries sharing this code, so a shared code yields
	 * several names. Any entry whose two-letter ISO is us is shown as United States. Falls back to
	 * settings_country when nothing matches or the table can't be loaded.
	 */
	static String getNamesFromPrefix(String code) throws Exception {
		
		if (!isInit) init();
		
		if (!isInit) return SIMPBackgroundService.settings_country;
		String result = "";
		
		for (int i=0;i<countries.size();i++) {
			if (countries.get(i).code.equals(code)) {
				if (!result.equals("")) result += ", ";
				String temp = countries.get(i).name;
				if (countries.get(i).iso_2.toLowerCase().equals("us")) temp="United States";
				result += temp;
			}
		}
		if (result.equals("")) return SIMPBackgroundService.settings_country;
		return result;
	}
	
	/**
	 * Returns the code of the first country whose name equals name exactly, or "" if there is
	 * none.
	 */
	static String getCode(String name) throws Exception {
		
		if (!isInit) init();
		
		if (!isInit) return "";
		for (int i=0;i<countries.size();i++) {
			if (countries.get(i).name.equals(name)) {
				return countries.get(i).code;
			}
		}
		
		return "";
	}
	
	/**
	 * Turns a dialed number into international digits without +, using the named country's
	 * prefixes. Input starting with + is only stripped of non-digits. Otherwise the checks run in
	 * order: already starts with the code (kept as is), starts with the international prefix
	 * (prefix removed), starts with the trunk prefix (replaced by the code), else the code is
	 * prepended. Example with code 44, trunk 0 and international 00: "0 20 7946" becomes
	 * "0207946", fails the first two tests and returns "44207946".
	 */
	static String fixNumber(String no, String country) throws Exception {
		
		if (!isInit) init();
		
		if (!isInit) return no;
		
		if (no.length()==0) return "";
		
		if (no.substring(0,1).equals("+")) {
			String result = no.replaceAll("[^0-9]", "");
			return result;
		}
		
		String temp = no.replaceAll("[^0-9]", "");
		
		for (int i=0;i<countries.size();i++) {
			if (countries.get(i).name.equals(country)) {
				Country c = countries.get(i);
				
				if (temp.startsWith(c.code)) return temp;
				
				if (c.intprefix.length()>0&&temp.startsWith(c.intprefix)) return temp.substring(c.intprefix.length());
				
				if (c.trunkprefix.length()>0&&temp.startsWith(c.trunkprefix)) return c.code+temp.substring(c.trunkprefix.length());
				
				return c.code+temp;
			}
		}
		
		return temp;
	}
	
	/**
	 * Same rules as fixNumber, but the country is chosen by dialing code; when several countries
	 * share the code, the first in table order wins.
	 */
	static String fixNumberByPrefix(String no, String prefix) throws Exception {
		
		if (!isInit) init();
		
		if (!isInit) return no;
		
		if (no.length()==0) return "";
		
		if (no.substring(0,1).equals("+")) {
			String result = no.replaceAll("[^0-9]", "");
			return result;
		}
		
		String temp = no.replaceAll("[^0-9]", "");
		
		for (int i=0;i<countries.size();i++) {
			if (countries.get(i).code.equals(prefix)) {
				Country c = countries.get(i);
				
				if (temp.startsWith(c.code)) return temp;
				
				if (c.intprefix.length()>0&&temp.startsWith(c.intprefix)) return temp.substring(c.intprefix.length());
				
				if (c.trunkprefix.length()>0&&temp.startsWith(c.trunkprefix)) return c.code+temp.substring(c.trunkprefix.length());
				
				return c.code+temp;
			}
		}
		
		return temp;
	}
	
	/**
	 * Loads the table once and returns true if it is already loaded. A file with zero records, or
	 * any read or cast error, leads to a fresh fetch through update(0), whose result is returned.
	 */
	static boolean init() throws Exception {
		
		Log.e("COUNTRY SYNC","Sync request");
		
		if (isInit) {
			Log.e("COUNTRY SYNC","Is already done");
			return true;
		}
		
		File f3 = new File ( SIMPBackgroundService.main_path + "countries.xml");

		if(f3.exists()){
			Log.e("COUNTRY SYNC","Data file found");
			FileInputStream fos = null;
			try {
				/// load it
				countries = new ArrayList();
				
				fos = new FileInputStream(f3);
				ObjectInputStream os = new ObjectInputStream(fos);
				
				// Record layout is version, count, then for each country: name, trunk prefix,
				// international prefix, code and the three ISO ids. This matches the order in
				// which update writes them.
				version = os.readInt();
				int csize = os.readInt();
				nameArray = new String[csize];
				
				for (int i=0;i<csize;i++) {
					Country c = new Country();
					c.name = (String)os.readObject();
					c.trunkprefix = (String)os.readObject();
					c.intprefix = (String)os.readObject();
					c.code = (String)os.readObject();
					
					c.iso_2 = (String)os.readObject();			
					c.iso_3 = (String)os.readObject();
					c.iso_num = (String)os.readObject();	
					

					countries.add(c);
					nameArray[i] = c.name;
					Log.e("COUNTRY SYNC"," Adding "+c.name);
				}
				
				
				os.close();
			
				
				Log.e("COUNTRY SYNC","Data file loaded");
				if (countries.size()==0) {
					Log.e("COUNTRY SYNC","Data file empty; syncing again");
					return update(0);
				}
				isInit = true;
				Log.e("COUNTRY SYNC","Data file good");
				return true;
				
			} catch (Exception e) {
				// Closing fos also releases the object stream wrapped around it; the error is
				// reported and control drops to the refetch below.
				if (fos != null) try { fos.close(); } catch (Exception e2) {}
				Log.e("COUNTRY SYNC","Sync exception");
				SIMPBackgroundService.sendBugReport(null,e);
			}
		}
		
		Log.e("COUNTRY SYNC","No data file; syncing");
		return update(0);
	}
	
	
	/**
	 * Maps an ISO code to a country name, case-insensitively, in three tries. A two-letter input
	 * is matched against alpha-2. An input containing exactly three digits is compared, as given,
	 * against the numeric id. A three-letter input is matched against alpha-3. Returns the
	 * lowercased input if nothing matches; it reads countries directly, so the table must already
	 * be loaded.
	 */
	static String getISOCountry(String iso) throws Exception {
		
		String compstr = iso.toLowerCase();
		String compstr2 = compstr.replaceAll("[^0-9]", "");
		
		
		if (compstr.length()==2) {
			for (int i=0;i<countries.size();i++) {
				if (countries.get(i).iso_2.toLowerCase().equals(compstr)) {
					return countries.get(i).name;
				}
			}
		}
		
		if (compstr2.length()==3) {
			for (int i=0;i<countries.size();i++) {
				if (countries.get(i).iso_num.toLowerCase().equals(compstr)) {
					return countries.get(i).name;
				}
			}
		}
		
		if (compstr.length()==3) {
			for (int i=0;i<countries.size();i++) {
				if (countries.get(i).iso_3.toLowerCase().equals(compstr)) {
					return countries.get(i).name;
				}
			}
		}
		
		return compstr;
	}
	
	/**
	 * Refetches the list when ver differs from the stored version or is 0, and otherwise keeps the
	 * current table. In both cases it stores ver, rewrites the cache file and marks the table
	 * loaded. It returns false, leaving state unchanged, only when the fetch yields no entries.
	 */
	static boolean update(int ver) throws Exception {
		
		Log.e("COUNTRY SYNC","Entering sync");
		
		if (CountryManager.version!=ver||ver==0) {
		
			Log.e("COUNTRY SYNC","Version mismatch");
			
			// Buffer for the fetched lines; getCountryList returns how many it filled.
			String[] temp = new String[300];

			int csize = SIMPBackgroundService.getCountryList(temp);
			
			if (csize<=0) return false;
			
			countries = new ArrayList();
			
			nameArray = new String[csize];
			
			for (int i=0;i<csize;i++) {
			
				// Each line is name|code|international|trunk|iso2|iso3|isonum; the pipe is escaped
				// because split takes a regex. Missing trailing fields default to "", and lines
				// with fewer than two fields are skipped.
				String[] units = temp[i].split("\\|");
				
				if (units.length>1) {
					Country c = new Country();
					
					if (units.length>=7) {
						c.iso_num = units[6];
					} else {
						c.iso_num = "";
					}
					
					if (units.length>=6) {
						c.iso_3 = units[5];
					} else {
						c.iso_3 = "";
					}
					
					if (units.length>=5) {
						c.iso_2 = units[4];
					} else {
						c.iso_2 = "";
					}
					
					if (units.length>=4) {
						c.trunkprefix = units[3];
					} else {
						c.trunkprefix = "";
					}
					
					if (units.length>=3) {
						c.intprefix = units[2];
					} else {
						c.intprefix = "";
					}
					
					c.code = units[1];
					c.name = units[0];
					nameArray[i] = c.name;
					countries.add(c);
				}
			}
		}
		CountryManager.version = ver;
		
		File f3 = new File ( SIMPBackgroundService.main_path + "countries.xml");

		FileOutputStream fos = null;
		// A write failure is only reported; the in-memory table is still marked loaded and true is
		// returned.
		try {
			fos = new FileOutputStream(f3);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			
			os.writeInt(version);
			os.writeInt(countries.size());
			
			for (int i=0;i<countries.size();i++) {
				Country c = countries.get(i);
				os.writeObject(c.name);
				os.writeObject(c.trunkprefix);
				os.writeObject(c.intprefix);
				os.writeObject(c.code);
				
				os.writeObject(c.iso_2);			
				os.writeObject(c.iso_3);
				os.writeObject(c.iso_num);	
			}
			
			os.close();
			
		} catch (Exception e) {
			if (fos != null) try { fos.close(); } catch (Exception e2) {}
			SIMPBackgroundService.sendBugReport(null, e);
		}
		
		isInit = true;
		return true;	
	}
	
	
}
