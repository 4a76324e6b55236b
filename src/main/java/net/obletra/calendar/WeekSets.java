/*
 * Mutable record of public fields with no behavior; only the CalendarEvent reference is
 * package-private.
 */
package net.obletra.calendar;

public class WeekSets {
	public long id;
	public String jobID;
	public String jobRefID;
	public String day;
	public int slot;
	public String author;
	CalendarEvent event;
	public int color;
	public int slotMax;
	public int tapMargin;
	public int buttonHight;

}
