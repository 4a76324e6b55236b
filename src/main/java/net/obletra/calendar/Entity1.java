/*
 * Public-field record; DailyActivity fills either its job fields or its button fields through two
 * static builders.
 */
package net.obletra.calendar;

public class Entity1 {
	public String  Name;
	public String refID;
	public int isFrist;
	public String isOne;
	public int layoutView;
	public int buttonTag;
	public String jobID;
	public String JobRefID;
	public String JobIDForButton;
}
