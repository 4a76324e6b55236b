/*
 * Holds the list of chat types, each with an id, label and info, together with a version, and
 * persists it to a chat_types file under main_path. update fetches the English list from
 * SIMPBackgroundService as comma-separated lines, rebuilds items and saves. load restores version
 * and items from the file written by save. save writes the version, the count and then each item,
 * in the same field order the stream constructor reads.
 */
package net.obletra.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class DataChatTypes { 

	public static class Item {
		long id;
		String label;

		String info;
		
		/**
		 * Read errors are reported and rethrown, so the load loop stops at a bad record.
		 */
		public Item(ObjectInputStream ois) throws Exception {
			try {
				id = ois.readLong();
				label = ois.readUTF();
				info = ois.readUTF();
			
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(SIMPBackgroundService.myct, e);
				throw e;
			}
		}
		
		/**
		 * A null label or info is written as "", so an item whose parse failed can still be saved.
		 */
		public void save(ObjectOutputStream oos) throws Exception {
			try {
				oos.writeLong(id);
				oos.writeUTF(label == null ? "" : label);
				oos.writeUTF(info == null ? "" : info);
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(SIMPBackgroundService.myct, e);
			}
		}
		
		/**
		 * Expects exactly id,label,info; any other field count gives id 0 with empty strings, so a
		 * label containing a comma turns the whole line into a blank item. A non-numeric id is
		 * reported and leaves the fields at their defaults.
		 */
		public Item(String itm) {
			try {
				String[] units = itm.split(",");

				if (units.length!=3) {
					id = 0;
					label = "";
					info = "";
				} else {
					id = Long.parseLong(units[0]);
					label = units[1];
					info = units[2];
				}
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(SIMPBackgroundService.myct, e);
			}

		} 
		
		
	}
	
	public int version = 0;
	public ArrayList<Item> items = new ArrayList();
	
	public void load() {
		
		try {
			// Reset first so a missing or unreadable file leaves version 0 and an empty list. A
			// bad record stops the loop, keeping the items read so far.
			version = 0;
			items.clear();
			
			File f3 = new File ( SIMPBackgroundService.main_path + "chat_types");
			
			if(f3.exists()){
				try {
					/// load it
					
					FileInputStream fos = new FileInputStream(f3);
					try {
						ObjectInputStream os = new ObjectInputStream(fos);
						version = os.readInt();
						int size = os.readInt();
					
						for (int i=0;i<size;i++) {
							Item p = new Item(os);
							items.add(p);
						}
					
						os.close();
					} finally {
						fos.close();
					}
				} catch (Exception e) {
					SIMPBackgroundService.sendBugReport(null, e);
				}
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(SIMPBackgroundService.myct, e);
		}
	}
	
	public void save() {
		
		try {
			File f3 = new File ( SIMPBackgroundService.main_path + "chat_types");
			
			try {
				FileOutputStream fos = new FileOutputStream(f3);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeInt(version);
				os.writeInt(items.size());
				for (int i=0;i<items.size();i++) {
					// save them
					items.get(i).save(os);
				}
				
				os.close();
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(null, e);
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(SIMPBackgroundService.myct, e);
		}
	}
	
	/**
	 * appContext is not used here. The version is set before the fetch, blank lines are skipped,
	 * and save runs only if nothing threw.
	 */
	public void update(int version, Context appContext) {
		
		try {
		
			this.version = version;
			
			String temp = SIMPBackgroundService.getChatTypes("en");
			String[] lines = temp.split("\n");
			
			items.clear();
			
			for (int i=0;i<lines.length;i++) {
				if (!lines[i].equals("")) {
					items.add(new Item(lines[i]));
				}
			}
			
			save();
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(SIMPBackgroundService.myct, e);
		}
	}
		


}
