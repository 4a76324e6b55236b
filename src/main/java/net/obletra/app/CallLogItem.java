/*
 * Holds one call-log entry, set by initRec for a recording or by init for a plain call, and stored
 * through save and load on object streams. save writes only the newest layout; load takes a
 * version number, reads older layouts too and fills defaults for fields they lack.
 */
package net.obletra.app;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class CallLogItem {
	String from;
	String to;
	String disp_to;
	String disp_from;
	int duration;
	int direction;
	int answered;
	long time;
	boolean recording;
	String path;
	int forceSection;
	/**
	 * Marks the entry as a recording; direction and answered are not set here and keep the values
	 * the object already had.
	 */
	public void initRec(String from, String to, int duration, long time, String path, int forceSection, String dfrom, String dto) {
		this.from = from;
		this.to = to;
		this.duration = duration;
		this.time = time;
		this.recording = true;
		this.path = path;
		this.forceSection = forceSection;
		this.disp_from = dfrom;
		this.disp_to = dto;
	}
	public void init(String from, String to, int direction, int duration, int answered, long time, int forceSection, String dfrom, String dto) {
		this.recording = false;
		this.path = "";
		this.from = from;
		this.to = to;
		this.direction = direction;
		this.duration = duration;
		this.answered = answered;
		this.time = time;
		this.forceSection = forceSection;
		this.disp_from = dfrom;
		this.disp_to = dto;
	}
	/**
	 * Below version 3, from and to are read as serialized objects instead of UTF strings; the
	 * remaining fields follow in the order save writes them.
	 */
	public void load(ObjectInputStream ois, int version) throws OptionalDataException, ClassNotFoundException, IOException {
		if (version < 3) {
			from = (String) ois.readObject();
			to = (String) ois.readObject();
		} else {
			from = ois.readUTF();
			to = ois.readUTF();
		}
		direction = ois.readInt();
		duration = ois.readInt();
		answered = ois.readInt();
		time = ois.readLong();
		recording = ois.readBoolean();
		path = ois.readUTF();
		// Version 1 streams carry no forceSection value, so it defaults to 0.
		if (version == 1) {
			forceSection = 0;
		} else {
			forceSection = ois.readInt();
		}
		if (version >= 3) {
			disp_from = ois.readUTF();
			disp_to = ois.readUTF();
		} else {
			// Streams below version 3 hold no display names, so from and to are reused.
			disp_from = from;
			disp_to = to;
		}
	}
	/**
	 * Writes the layout load expects for version 3 or later, so data written here must be read
	 * back with such a version.
	 */
	public void save(ObjectOutputStream oos) throws IOException {
		oos.writeUTF(from);
		oos.writeUTF(to);
		oos.writeInt(direction);
		oos.writeInt(duration);
		oos.writeInt(answered);
		oos.writeLong(time);
		oos.writeBoolean(recording);
		oos.writeUTF(path);
		oos.writeInt(forceSection);
		oos.writeUTF(disp_from);
		oos.writeUTF(disp_to);
	}
}
