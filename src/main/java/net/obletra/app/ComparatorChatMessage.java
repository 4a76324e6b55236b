package net.obletra.app;

import java.util.Comparator;

public class ComparatorChatMessage implements Comparator<ObjectChatMessage> {
    @Override
    public int compare(ObjectChatMessage o1, ObjectChatMessage o2) {
        // Sorts oldest first by date; equal dates compare as 0.
        if (o1.date > o2.date) {
            return 1;
        } else if (o1.date < o2.date) return -1; 
        return 0;
    }
}
