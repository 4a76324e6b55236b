/*
 * Orders call log items newest first by descending time; equal times compare as 0.
 */
package net.obletra.app;

import java.util.Comparator;

public class CallLogComparator implements Comparator<CallLogItem>{
	  @Override
	  public int compare(CallLogItem c1, CallLogItem c2) {
			if (c1.time > c2.time) {
				return -1;
			}
			else if (c1.time <  c2.time) {
				return 1;
			} else {
				return 0;
			}
	  }
}
