package net.obletra.app;

import java.util.Comparator;

public class ComparatorProfileStraight implements Comparator<ObjectProfile> {
    @Override
    public int compare(ObjectProfile arg0, ObjectProfile arg1) {

        // Falls back from full name to display to number. The number is not lowercased. A profile
        // with all three empty sorts last.
        String mx = arg0.getFullName().toLowerCase();
        String yyy = arg1.getFullName().toLowerCase();
        
        if (mx.equals("")) mx = arg0.display.toLowerCase();
        if (mx.equals("")) mx = arg0.number;
        if (yyy.equals("")) yyy = arg1.display.toLowerCase();
        if (yyy.equals("")) yyy = arg1.number;
        
        if (mx.equals("")) return 1;
        if (yyy.equals("")) return -1;
        return mx.compareTo(yyy);
    }
}
