/*
 * Holds one profile group's id, name, business value and rights string, and can write them to an
 * object stream or rebuild itself from one.
 */
package net.obletra.app;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ProfileGroup {
	long id;
	String name;
	int business;
	String rights;
	
	ProfileGroup(String name, long id, int business, String rights) {
		this.id = id;
		this.name = name;
		this.business = business;
		this.rights = rights;
	}
	
	/**
	 * Reads the fields in the same order save writes them, so changing either order breaks stored
	 * data.
	 */
	ProfileGroup(ObjectInputStream in) throws Exception {
		id = in.readLong();
		name = in.readUTF();
		business = in.readInt();
		rights = in.readUTF();
	}
	
	
	public void save(ObjectOutputStream out) throws Exception {
		out.writeLong(id);
		out.writeUTF(name);
		out.writeInt(business);
		out.writeUTF(rights);
	}

}
