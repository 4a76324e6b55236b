/*
 * Holds the profile field definitions with a version, cached in a profile_structure file under
 * main_path. Each definition has a label, a type with extras, a section, max, visibility settings
 * and an order. update fetches the English definition from SIMPBackgroundService, parses one
 * comma-separated line per item, logs the result and saves; load reads the file back. The stream
 * constructor and save must keep the same nine-field order, because the file carries no field
 * names.
 */
package net.obletra.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class DataProfileStructure {

    public static class Item {

	   int id;
	   String label;
       String type;
       String typeExtras;
       int section;
       int max;
       int hideBefore;
       int hiddenByDefault;
       int order;

	   /**
	    * Reads one record in save's order; errors propagate, so load's loop stops at the first bad
	    * record.
	    */
	   public Item(ObjectInputStream ois) throws Exception {
		   
		   id = ois.readInt();
		   label = ois.readUTF();
		   type = ois.readUTF();
		   typeExtras = ois.readUTF();
		   section = ois.readInt();
		   max = ois.readInt();
		   hideBefore = ois.readInt();
		   hiddenByDefault = ois.readInt();
		   order = ois.readInt();
	   }
		
	   public void save(ObjectOutputStream oos) throws Exception {
		   
		   oos.writeInt(id);
		   // writeUTF needs non-null strings; the string constructor always sets them, at least to
		   // "", whenever it returns normally.
		   oos.writeUTF(label);
		   oos.writeUTF(type);
		   oos.writeUTF(typeExtras);
		   oos.writeInt(section);
		   oos.writeInt(max);
		   oos.writeInt(hideBefore);
		   oos.writeInt(hiddenByDefault);
		   oos.writeInt(order);
	   }
		
		/**
		 * Accepts two line shapes. With three fields, only the label (second) and the
		 * hidden-by-default flag (third) are used. With eight fields the order is id, label, type,
		 * section, max, hideBefore, hiddenByDefault, order. Any other count gives a blank item,
		 * and a non-numeric number field throws out of the constructor.
		 */
		public Item(String itm) {
			
			String[] units = itm.split(",");
			
			if (units.length==3) {
			
				// three fields: label and hidden-by-default flag only
				id = 0;
				label = units[1];
				type = "";
		        typeExtras = "";
		        section = 0;
		        max = 0;
		        hideBefore = 0;
				hiddenByDefault = Integer.parseInt(units[2]);
		        order = 0;
			}
			
			else if (units.length!=8) {
		
				id = 0;
				label = "";
				type = "";
		        typeExtras = "";
		        section = 0;
		        max = 0;
		        hideBefore = 0;
		        hiddenByDefault = 0;
		        order = 0;
			} else {
				
				id = Integer.parseInt(units[0]);
				label = units[1];
				
				// type field may carry extras after a colon
				String[] subunits = units[2].split(":");
				
				if (subunits.length==2) {
					typeExtras = subunits[1];
				} else {
					typeExtras = "";
				}
				type = subunits[0];
				
		        section = Integer.parseInt(units[3]);
		        max = Integer.parseInt(units[4]);
		        hideBefore = Integer.parseInt(units[5]);
				hiddenByDefault = Integer.parseInt(units[6]);
		        order = Integer.parseInt(units[7]);
			}
		}        
    }
 
	public int version = 0;
	public ArrayList<Item> items = new ArrayList();
			
	public void load() {
		
		// Reset so a missing file leaves an empty, version-0 structure; on a read error the items
		// already read are kept.
		version = 0;
		items.clear();
		
		File f3 = new File ( SIMPBackgroundService.main_path + "profile_structure");
		
		if(f3.exists()){
			FileInputStream fos = null;
			try {
				/// load it
				
				fos = new FileInputStream(f3);
				ObjectInputStream os = new ObjectInputStream(fos);
				version = os.readInt();
				int size = os.readInt();
				
				for (int i=0;i<size;i++) {
					Item p = new Item(os);
					items.add(p);
				}
				
				os.close();
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(null, e);
			} finally {
				if (fos != null) {
					try { fos.close(); } catch (Exception e) {}
				}
			}
		}
	}
	
	public void save() {
		
		File f3 = new File ( SIMPBackgroundService.main_path + "profile_structure");
		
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
	}
	
	/**
	 * appContext is unused. The version is set first and save runs last, so a parse error in any
	 * line throws out of update before saving. The file is then unchanged while items holds the
	 * lines parsed so far.
	 */
	public void update(int version, Context appContext) {
		this.version = version;
		
		String temp = SIMPBackgroundService.getProfileStructure("en");
		SIMPBackgroundService.simpLog(0,"profiles","got str");
		SIMPBackgroundService.simpLog(0,"profiles",temp);
		String[] lines = temp.split("\n");
		
		items.clear();
		
		for (int i=0;i<lines.length;i++) {
			if (!lines[i].equals("")) {
				items.add(new Item(lines[i]));
			}
		}
		SIMPBackgroundService.simpLog(0,"PROFILES","Got items: "+items.size());
		
		for (int i=0;i<items.size();i++) {
			SIMPBackgroundService.simpLog(0,"PROFILES","Item 1 Label/type/id/order: "+items.get(i).label+","+items.get(i).type+","+items.get(i).id+","+items.get(i).order);
		}
		
		save();
	}

}
