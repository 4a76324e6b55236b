/*
 * Type pairs a color integer with a name, and its static methods keep a list of them in an
 * app-private file named from MainActivity.author. loadTypes reads objects until end of stream and
 * keeps only Type instances. When the file is absent, it writes two default types and returns
 * them. saveTypes overwrites the file with one object per list element. Other exceptions are
 * swallowed in both methods, so a failed load may return a partial or empty list.
 */
package net.obletra.calendar;

import android.content.Context;
import android.graphics.Color;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class Type implements Serializable {
    
    /**
     * Stored files were written with this value, so changing it makes readObject reject them.
     */
    private static final long serialVersionUID = 1;
    private int color;
    private String name;
    public Type(int color, String name) {
        super();
        this.color = color;
        this.name = name;
    }
    public String getName() {
        return name;
    }
    public int getColor() {
        return color;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setColor(int color) {
        this.color = color;
    }
    public static ArrayList<Type> loadTypes(Context c) {
        FileInputStream fis = null;
        ArrayList<Type> li = new ArrayList<Type>();
        
        try {
            fis = c.openFileInput(MainActivity.author + ".cal.types");
            ObjectInputStream ois = new ObjectInputStream(fis);
            try {
                // ObjectInputStream signals the last object with EOFException, which ends this
                // loop; a stored null element also stops reading.
                while (true) {
                    Object o = ois.readObject();
                    if (o == null) {
                        break;
                    }
                    if (o instanceof Type) {
                        Type t = (Type) o;
                        li.add(t);
                    }
                }
            } catch (EOFException e) {
                // end of the stored list
            }
            ois.close();
            fis.close();
        } catch (FileNotFoundException e) {
            // no file yet: store the default types
            Type typeEvent = new Type(Color.rgb(0, 0, 128), "Event");
            Type typeTodo = new Type(Color.rgb(0, 128, 0), "Task");
            li.add(typeEvent);
            li.add(typeTodo);
            // The defaults are saved at once, so the next load reads them from the file.
            saveTypes(c, li);
        } catch (Exception e) {
        } finally {
            // This still closes the stream when reading fails partway.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return li;
    }
    public static void saveTypes(Context c, ArrayList<Type> li) {
        FileOutputStream fos;
        
        try {
            // Mode 0 is MODE_PRIVATE, which replaces the file. A single stream header then lets
            // loadTypes read every object in sequence.
            fos = c.openFileOutput(MainActivity.author + ".cal.types", 0);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            for (int i = 0; i < li.size(); i++) {
                oos.writeObject(li.get(i));
            }
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
        
    }
    
}
