/*
 * Pairs a business group's numeric id with its name and writes them to an object stream, id first
 * and then name, which the stream constructor reads back in that order.
 */
package net.obletra.app;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectBusinessGroup {

    public int id;
    public String name;

    ObjectBusinessGroup(int id, String name) {
        this.id = id;
        this.name = name;
    }

    ObjectBusinessGroup(ObjectInputStream inStream) throws Exception {
        id = inStream.readInt();
        name = (String) inStream.readObject();
    }

    public void save(ObjectOutputStream outStream) throws Exception {
        outStream.writeInt(id);
        outStream.writeObject(name);
    }

}
