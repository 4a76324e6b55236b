/*
 * Keeps a versioned list of icon entries (words, id, business) and saves or restores it as
 * version, count, then each entry's words object, id and business. addIcon makes sure the big and
 * small image files for an id are on disk, downloading missing ones through SIMPBackgroundService,
 * before adding the entry; deleteIcon removes entries that match both id and business.
 */
package net.obletra.app;

import android.content.Context;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ObjectIcons {

    public int version;

    /**
     * An inner class rather than a static one, so instances are created through an ObjectIcons, as
     * the reader and addIcon do.
     */
    public class TraiTelIcon {

        public String words;
        public int id;
        public int business;
    }

    public ArrayList<TraiTelIcon> icons = null;

    public ObjectIcons() {
        icons = new ArrayList();
        version = 0;
    }

    public ObjectIcons(ObjectInputStream ois) throws Exception {
        icons = new ArrayList();

        this.version = ois.readInt();

        int size = ois.readInt();

        for (int a = 0; a < size; a++) {
            TraiTelIcon b = new TraiTelIcon();
            // words is written with writeObject, so it is read with readObject and cast, and the
            // stream must hold a String or null at this point.
            b.words = (String) ois.readObject();
            b.id = ois.readInt();
            b.business = ois.readInt();
            icons.add(b);
        }
    }

    public void save(ObjectOutputStream ois) throws Exception {
        ois.writeInt(version);
        ois.writeInt(icons.size());
        for (int s = 0; s < icons.size(); s++) {
            ois.writeObject(icons.get(s).words);
            ois.writeInt(icons.get(s).id);
            ois.writeInt(icons.get(s).business);
        }
    }

    public void deleteIcon(int id, int bus) throws Exception {
        for (int i = 0; i < icons.size(); i++) {
            if (icons.get(i).id == id && icons.get(i).business == bus) {
                icons.remove(i);
            }
        }

    }

    public void addIcon(int id, String words, int bus, Context mContext) throws Exception {

        int mSmall = SIMPBackgroundService.iCache.iconGetSmallSize(mContext);
        int mBig = SIMPBackgroundService.iCache.iconGetLargeSize(mContext);
        // A size of 0 or less skips that download, and a file already on disk is not fetched
        // again.
        if(mBig > 0){
            File f = new File(SIMPBackgroundService.main_path+"icon_"+id+"_big.png");
		if(!f.exists())SIMPBackgroundService.downloadIcon(id, mBig, 1, 0);
        }
        if(mSmall > 0){
            File f = new File(SIMPBackgroundService.main_path+"icon_"+id+"_small.png");
		if(!f.exists())SIMPBackgroundService.downloadIcon(id, mSmall, 1, 1);
        }
        // An id already in the list is not added again whatever its business, though the downloads
        // above have already run by this point.
        for (int i = 0; i < icons.size(); i++) {

            if (icons.get(i).id == id) {
                SIMPBackgroundService.simpLog(0,"ICON EXISTS","ICON EXISTS " + id);
                return;
            }
        }
        SIMPBackgroundService.simpLog(0,"ICON EXISTS"," does not"+" and on "+bus);
        TraiTelIcon b = new TraiTelIcon();
        b.id = id;
        b.words = words;
        b.business = bus;
        icons.add(b);

    }

}
