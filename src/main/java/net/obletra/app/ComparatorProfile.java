package net.obletra.app;

import java.util.Comparator;

public class ComparatorProfile implements Comparator<ObjectProfile> {
    @Override
    public int compare(ObjectProfile arg0, ObjectProfile arg1) {

    	// With cttree 2, groups below -90 come first, then groups at or below 0, then positive
    	// groups. An id of exactly -90 fails both sides of the first test.
    	if (SIMPBackgroundService.currentSIMPUser.cttree==2) {
    		if (arg0.group_id<-90 && arg1.group_id>-90) return -1;
    		if (arg1.group_id<-90 && arg0.group_id>-90) return 1;
    	
    		if (arg0.group_id<=0 && arg1.group_id>0) return -1;
    		if (arg1.group_id<=0 && arg0.group_id>0) return 1;
    		
    		String mex = arg0.getFullName();
    		String yourx = arg1.getFullName();
    		
    		// The display name stands in for an empty full name. Empty names sort last, and if
    		// both are empty the numbers decide.
    		if (mex.equals("")) mex = arg0.display;
    		if (yourx.equals("")) yourx = arg1.display;
    		
    		mex = mex.toLowerCase();
    		yourx = yourx.toLowerCase();
    		
    		if (mex.equals("") && yourx.equals("")) {
    			return arg0.number.compareTo(arg1.number);
    		} if (mex.equals("")) return 1;
    		if (yourx.equals("")) return -1;
    		return mex.compareTo(yourx);
    	} else {
    		int mezg = 0;
    		int yourg = 0;
    		
    		// In other modes, only group -2 is lifted above the rest; everything else sorts by
    		// name.
    		if (arg0.group_id==-2) {
    			mezg = 1;
    		} if (arg1.group_id==-2) {
    			yourg = 1;
    		}
    		
    		if (mezg>yourg) return -1;
    		if (yourg>mezg) return 1;
    		
    		String mex = arg0.getFullName();
    		String yourx = arg1.getFullName();
    		
    		if (mex.equals("")) mex = arg0.getDisplay();
    		if (yourx.equals("")) yourx = arg1.getDisplay();
    		
    		mex = mex.toLowerCase();
    		yourx = yourx.toLowerCase();
    		
    		if (mex.equals("") && yourx.equals("")) {
    			return arg0.number.compareTo(arg1.number);
    		} else if (mex.equals("")) {
    			return 1;
    		} else if (yourx.equals("")) {
    			return -1;
    		} else return mex.compareTo(yourx);
    	}
    }
}
