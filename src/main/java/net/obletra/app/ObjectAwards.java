/*
 * Holds the user's awards, each a name, numeric id and description, plus a version number, and
 * writes or reads them on an object stream as version, count, then each award's name, id and
 * description. addAward makes sure both award images are on disk and appends the award unless one
 * with the same id and name is already held.
 */
package net.obletra.app;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ObjectAwards {

    public int version = 0;

    public class TraiTelAward {

        public String name;
        public int id;
        public String desc;
    }

    public ArrayList<TraiTelAward> awards = new ArrayList<TraiTelAward>();

    public ObjectAwards() {

    }

    public ObjectAwards(ObjectInputStream inStream) throws Exception {
        version = inStream.readInt();
        // The count read here bounds the loop, so exactly that many name, id and description
        // groups must follow it.
        int bus = inStream.readInt();
        for (int i = 0; i < bus; i++) {
            TraiTelAward tta = new TraiTelAward();
            tta.name = (String) inStream.readObject();
            tta.id = inStream.readInt();
            tta.desc = (String) inStream.readObject();
            awards.add(tta);
        }
    }

    public void save(ObjectOutputStream outStream) throws Exception {
        outStream.writeInt(version);
        outStream.writeInt(awards.size());
        for (int i = 0; i < awards.size(); i++) {
            outStream.writeObject(awards.get(i).name);
            outStream.writeInt(awards.get(i).id);
            outStream.writeObject(awards.get(i).desc);
        }
    }

    public void addAward(int AI, String AN, String AD) throws Exception {
        String fullipath = SIMPBackgroundService.main_path + "award_off_" + AI + ".png";
        String fullpath = SIMPBackgroundService.main_path + "award_on_" + AI + ".png";
        File f = new File(fullpath);
        File fi = new File(fullipath);
        // A download is requested when either image is missing, before the duplicate check, so it
        // can happen for an award already in the list.
        if (!f.exists() || !fi.exists()) {
            SIMPBackgroundService.downloadAwardImages(AI);
        }
        for (int i = 0; i < awards.size(); i++) {
            TraiTelAward ta = awards.get(i);
            // A null-safe name comparison; the description plays no part, so a repeat with new
            // text keeps the stored one.
            if ((ta.id == AI) && (ta.name == null ? AN == null : ta.name.equals(AN))) {
                return;
            }
        }
        TraiTelAward tta = new TraiTelAward();
        tta.id = AI;
        tta.name = AN;
        tta.desc = AD;
        awards.add(tta);
    }

}
