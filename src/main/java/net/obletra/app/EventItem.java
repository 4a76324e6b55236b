/*
 * Holds one event record: p_mob, ex, a delivery-or-read timestamp, message text and eventID, all
 * set by the constructor.
 */
package net.obletra.app;

public class EventItem {
	long p_mob = 0;
	long ex = 0;
	long stamp = 0;
	String message = "";
	int eventID = 0;
	
	public EventItem(long pn, long ex_mob, long deliver_or_read_stamp, String message, int eventID)
	{
	  p_mob = pn;
	  ex = ex_mob;
	  stamp = deliver_or_read_stamp;
	  this.message = message;
	  this.eventID = eventID;
	}
}
