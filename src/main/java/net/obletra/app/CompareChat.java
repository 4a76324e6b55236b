package net.obletra.app;

import java.util.Comparator;

public class CompareChat implements Comparator<ObjectChat> {
	@Override
	public int compare(ObjectChat lhs, ObjectChat rhs) {
	    // The sum is capped at 1, so any unread, draft or sticky message counts the same. Those
	    // chats come first, then the most recent last_time.
	    int m1 = lhs.newMessages + lhs.drafts + lhs.stickyMessages;
	    if (m1>1) m1 = 1;
        int m2 = rhs.newMessages + rhs.drafts + rhs.stickyMessages;
	    if (m2>1) m2 = 1;
	    //priority new messages
	    if (m1 > m2) return -1;
        if (m2 > m1) return 1;
        
        //priority late
        if (lhs.last_time > rhs.last_time) return -1;
        if (rhs.last_time > lhs.last_time) return 1;
        
        // The name of the first contact breaks ties. If either chat has no contacts, the result is
        // -1.
        if (lhs.contacts.size()>0 && rhs.contacts.size()>0) {
            String nm1 = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, lhs.contacts.get(0)); 
            String nm2 = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, rhs.contacts.get(0));
            return nm1.compareTo(nm2);
        } else return -1;
	}
	
}
