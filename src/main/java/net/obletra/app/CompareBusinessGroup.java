package net.obletra.app;

import java.util.Comparator;

public class CompareBusinessGroup implements Comparator<ObjectBusinessGroup> {
    @Override
    public int compare(ObjectBusinessGroup o1, ObjectBusinessGroup o2) {
        // Case-sensitive ordering by String.compareTo, so uppercase names sort before lowercase
        // ones.
        return o1.name.compareTo(o2.name);
    }
}
