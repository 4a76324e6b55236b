/*
 * Stores one device entry of a profile and reads or writes it as deviceID, status, name, stamp;
 * the stream constructor and save must keep that same order.
 */
package net.obletra.app;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Small class to hold data for device connections related to a specific profile
 */
public class ObjectProfileDevice {
	public int deviceID;
	public int status;
	public String name;
	public long stamp;
	
	public ObjectProfileDevice() {
		name = "";
		deviceID = 0;
		status = 0;
		stamp = 0;
	}
	
	public ObjectProfileDevice(ObjectInputStream ois) throws Exception {
		deviceID = ois.readInt();
		status = ois.readInt();
		// name goes through writeObject and readObject rather than UTF, so a null name survives
		// the round trip.
		name = (String)ois.readObject();
		stamp = ois.readLong();
	}
	
	public void save(ObjectOutputStream oos) throws Exception {
		oos.writeInt(deviceID);
		oos.writeInt(status);
		oos.writeObject(name);
		oos.writeLong(stamp);
	}
}
