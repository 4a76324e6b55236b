/*
 * A serializable data holder for one calendar event, such as the object ConfirmMinutes receives as
 * an Intent extra. It stores the name, date, time, end, details, contact, location, sharing list,
 * color, flags, repeat frequency and type, plus four alarm times reached by index through setAlarm
 * and getAlarm.
 */
package net.obletra.calendar;

import java.io.Serializable;
import java.util.ArrayList;

public class CalendarEvent implements Serializable {
	/**
	 * Objects serialized under one value of this ID fail to deserialize once it changes.
	 */
	private static final long serialVersionUID = 4L;
	private long id;
	private long EventDate=0;
	private long EventTime=0;
	private long EventEnd;
	private String Eventname;
	private String EventDetails;
	private String EventContact;
	private String location;
	/**
	 * The setter stores the given list reference and the getter returns that same list, so changes
	 * made through either are shared.
	 */
	private ArrayList<String> EventShare;
	private int color;
	private boolean business;
	private boolean repeat; 
	private int frequency;
	/**
	 * Public even though it also has a getter and setter, so it can be changed directly.
	 */
	public boolean fullDay=false;
	private String author;
	private String link_id;
	public String eventType;
	public long alarm1, alarm2, alarm3, alarm4;
	/**
	 * Package-private, defaults to false, and is reached outside the package through getSync and
	 * setSync.
	 */
	boolean alarmSync = false;
	public long getEventEnd() {
		return EventEnd;
	}
	public void setEventEnd(long eventEnd) {
		EventEnd = eventEnd;
	}
	public long getId() {
		return id;
	}

	public void setId(long i) {
		id = i;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String s) {
		author = s;
	}

	public String getEventname() {
		return Eventname;
	}

	public void setEventname(String eventname) {
		Eventname = eventname;
	}

	public long getEventDate() {
		return EventDate;
	}

	public void setEventDate(long d) {
		EventDate = d;
	}

	public long getEventTime() {
		return EventTime;
	}

	public void setEventTime(long t) {
		EventTime = t;
	}

	public String getEventDetails() {
		return EventDetails;
	}

	public void setEventDetails(String eventDetails) {
		EventDetails = eventDetails;
	}

	public String getEventContact() {
		return EventContact;
	}

	public void setEventContact(String eventContact) {
		EventContact = eventContact;
	}


	public ArrayList<String> getEventShare() {
		return EventShare;
	}

	public void setEventShare(ArrayList<String> eventShare) {
		EventShare = eventShare;
	}

	public void setColor(int i) {
		color = i;
	}

	public int getColor() {
		return color;
	}

	public void setBusiness(boolean b) {
		business = b;
	}

	public boolean getBusiness() {
		return business;
	}

	public String getLinkID() {
		return link_id;
	}

	public void setLinkID(String b) {
		link_id = b;
	}

	public void setLocation(String s) {
		location = s;
	}

	public String getLocation() {
		return location;
	}

	public void setFrequency(int f) {
		frequency = f;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setRepeat(boolean b) {
		repeat = b;
		
	}
	
	public boolean getRepeat(){
		return repeat;
	}
	
	public String getEventType() {
		return eventType;
	}
	
	public void setEventType(String type) {
		this.eventType = type;
	}
	
	public boolean getFullDay() {
		return fullDay;
	}
	
	public void setFullDay(boolean b) {
		this.fullDay = b;
	}

	/**
	 * Indexes 0, 1 and 2 go to alarm1 to alarm3; any other index, including a negative one or 7,
	 * writes alarm4.
	 */
	public void setAlarm(int i, long t) {
		if (i == 0) alarm1 = t;
		else if (i == 1) alarm2 = t;
		else if (i == 2) alarm3 = t;
		else alarm4 = t;
	}

	/**
	 * Uses the same index mapping as setAlarm, so any index outside 0 to 2 reads alarm4.
	 */
	public long getAlarm(int i) {
		if (i == 0) return alarm1;
		else if (i == 1) return alarm2;
		else if (i == 2) return alarm3;
		else return alarm4;
	}

	public boolean getSync() {
		return alarmSync;
	}

	public void setSync(boolean b) {
		alarmSync = b;
	}

}
