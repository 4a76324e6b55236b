/*
 * Keeps each author's calendar as a stream of serialized CalendarEvent objects in an app-private
 * file, plus a separate regional file, and rebuilds the day-by-day view the calendar draws from
 * them. WriteFile picks a read helper by mode to build the new event list, then truncates and
 * rewrites the file and, by default, refreshes alarms. The Event* methods pair each file change
 * with broadcasts of the event to its author and the people it is shared with. loadPreparedEvents
 * expands stored and regional events into per-day slices in the shared static eventDB, and
 * decodeRepeat tests one event against one day. Every file name is built from MainActivity.author
 * at call time, so changing it switches which calendar is read and written.
 */
package net.obletra.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class Utility {

    public static ArrayList<String> startDates = new ArrayList<>();
    public static ArrayList<String> endDates = new ArrayList<>();
    public static ArrayList<String> descriptions = new ArrayList<>();


    /**
     * One day's slice of one occurrence of an event: year, 0-based month as in Calendar.MONTH, and
     * day of month, plus the slice's start and end clock time on that day, so an occurrence
     * spanning three days becomes three of these.
     */
    static class PreparedEvent {

        int year;
        int month;
        int day;
        int starthour;
        int startminute;
        int endhour;
        int endminute;
        /**
         * The same CalendarEvent object is referenced by every slice of every occurrence built
         * from it, so a change to it shows in all of them.
         */
        CalendarEvent event;

        PreparedEvent(CalendarEvent event, int year, int month, int day, int starthour, int startminute, int endhour, int endminute) {
            this.year = year; this.month = month; this.day = day;
            this.starthour = starthour;
            this.startminute = startminute;
            this.endhour = endhour;
            this.endminute = endminute;
            this.event = event;
        }

    }

    /**
     * Replaced as a whole at the end of loadPreparedEvents, so it keeps the previous list until a
     * complete new one is ready.
     */
    public static ArrayList<PreparedEvent> eventDB = new ArrayList<>();


    /**
     * Returns every CalendarEvent in the author's file, in stored order, skipping any other object
     * type. Every exception is swallowed, so a missing file gives an empty list and an unreadable
     * entry ends the list at the entries read before it.
     */
    public static ArrayList<CalendarEvent> readCalendarEvent(Context context) throws IOException {
        ArrayList<CalendarEvent> tmpevent = new ArrayList<CalendarEvent>();
        try (FileInputStream freader = context.openFileInput(MainActivity.author + ".cal");
             ObjectInputStream oreader = new ObjectInputStream(freader)) {
            Object o;

            // readObject returns null only for a written null, so the loop normally ends when
            // EOFException is thrown at the end of the stream.
            while ((o = oreader.readObject()) != null) {
                if (o instanceof CalendarEvent) {
                    tmpevent.add((CalendarEvent)o);
                }
            }
            oreader.close();
            freader.close();
        } catch (Exception e) {
            // end of file reached
        }
        return tmpevent;
    }


    /**
     * Returns the whole stored list with each entry matching event2 by id and author replaced by
     * event2, keeping its position. If nothing matches, event2 is not added, and a missing file
     * yields an empty list.
     */
    public static ArrayList<CalendarEvent> EditCalendarEvent(Context context, CalendarEvent event2) throws IOException {
        ArrayList<CalendarEvent> tmpevent = new ArrayList<CalendarEvent>();
        try (FileInputStream freader = context.openFileInput(MainActivity.author + ".cal");
             ObjectInputStream oreader = new ObjectInputStream(freader)) {
            File file = new File(context.getFilesDir() + MainActivity.author + ".cal");
            Object o;

            while ((o = oreader.readObject()) != null) {
                if (o instanceof CalendarEvent) {
                    CalendarEvent event = (CalendarEvent) o;
                    // A match needs both the same id and an equal author string; a stored event
                    // with a null author throws here and the exception reaches the caller.
                    if (event.getId() == event2.getId() && event.getAuthor().equals(event2.getAuthor())) {
                        tmpevent.add(event2);
                    } else {
                        tmpevent.add((CalendarEvent)o);
                    }
                }
            }
            oreader.close();
            freader.close();
        } catch (EOFException | FileNotFoundException e) {
            // end of file reached, or no calendar yet. Any other failure reaches the caller, so
            // WriteFile does not replace the file with the part that was read.
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        return tmpevent;
    }


    /**
     * Returns the stored list without any entry that matches event2 by id and author; every
     * duplicate match is dropped, and the others keep their order.
     */
    public static ArrayList<CalendarEvent> DeleteCalendarEvent(Context context, CalendarEvent event2) throws IOException {
        ArrayList<CalendarEvent> tmpevent = new ArrayList<CalendarEvent>();
        try (FileInputStream freader = context.openFileInput(MainActivity.author + ".cal");
             ObjectInputStream oreader = new ObjectInputStream(freader)) {
            File file = new File(context.getFilesDir() + MainActivity.author + ".cal");
            Object o;

            while ((o = oreader.readObject()) != null) {
                if (o instanceof CalendarEvent) {
                    CalendarEvent event = (CalendarEvent)o;
                    // Kept unless both id and author match, so an event with the same id from
                    // another author survives.
                    if (!(event.getId() == event2.getId() && event.getAuthor().equals(event2.getAuthor()))) {
                        tmpevent.add((CalendarEvent)o);
                    }
                }
            }
            oreader.close();
            freader.close();
        } catch (EOFException | FileNotFoundException e) {
            // end of file reached, or no calendar yet; other failures reach the caller
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        return tmpevent;
    }


    /**
     * Looks up one event by id and author, but always in MainActivity.author's file, whatever
     * author is passed. Returns the first match, or null when there is none or reading fails for
     * any reason.
     */
    static public CalendarEvent getCalendarEvent(Context context, long id, String author) throws IOException {
        ArrayList<CalendarEvent> tmpevent = new ArrayList<CalendarEvent>();
        try (FileInputStream freader = context.openFileInput(MainActivity.author + ".cal");
             ObjectInputStream oreader = new ObjectInputStream(freader)) {
            File file = new File(context.getFilesDir() + MainActivity.author + ".cal");
            Object o;

            while ((o = oreader.readObject()) != null) {
                if (o instanceof CalendarEvent) {
                    CalendarEvent event = (CalendarEvent)o;
                    if (event.getId() == id && event.getAuthor().equals(author)) {
                        // Returning from inside the try still closes both streams through
                        // try-with-resources.
                        return event;
                    }
                }
            }
            oreader.close();
            freader.close();
        } catch (Exception e) {
            // end of file reached
        }
        return null;
    }


    /**
     * Packs the given values into a fresh WeekSets, starting slot and slotMax at zero.
     */
    static public WeekSets getWeekValues(CalendarEvent event, String jobID, String jobRefID, int tapMargin, int buttonHight, long id, String author, int color) {
        WeekSets weekSet = new WeekSets();
        weekSet.event = event;
        weekSet.jobID = jobID;
        weekSet.jobRefID = jobRefID;
        weekSet.tapMargin = tapMargin;
        weekSet.buttonHight = buttonHight;
        weekSet.id = id;
        weekSet.author = author;
        weekSet.color = color;
        weekSet.slot = 0;
        weekSet.slotMax = 0;
        return weekSet;
    }

    /**
     * Formats an epoch-millisecond time as yyyy-MM-dd in the device's default time zone.
     */
    static public String getDate(long millis) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return formatter.format(calendar.getTime());
    }

    /**
     * Returns the full month name in the given locale, for example "February" for month 1 with an
     * English locale.
     */
    static public String formatMonth(int month, Locale locale) {
        String format = "MMMM";
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        GregorianCalendar cal = new GregorianCalendar();
        // month is 0-based as in Calendar.MONTH; the day is set to the 1st so a shorter month
        // does not roll over, and the other fields keep today's values.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        return sdf.format(cal.getTime());
    }

    /**
     * Formats only the month name of the calendar's current time, in the given locale.
     */
    static public String formatGregMonth(GregorianCalendar calendar, Locale locale) {
        String format = "MMMM";
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        return sdf.format(calendar.getTime());
    }


    /**
     * Returns the seven dates of the current week, Sunday first, as yyyy-MM-dd strings.
     */
    static public String[] getWeekDay() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd");
        String[]dayarr=new String[7];
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so on a Wednesday (4) this moves back
        // 3 days to Sunday.
        calendar.add(Calendar.DAY_OF_MONTH,-calendar.get(Calendar.DAY_OF_WEEK)+1);
        for(int i=0;i<7;i++){
            dayarr[i]=format.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH,1);
        }
        return dayarr;
    }

    /**
     * Turns a yyyy-MM-dd string into its two-digit day, so a day part of 5 gives "05". Returns
     * null and prints the stack trace if the string does not parse.
     */
    static public String convertWeekDays(String value){
        String val = null;
        try{
            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date dateObj = curFormater.parse(value);
            SimpleDateFormat postFormater = new SimpleDateFormat("dd");
            val = postFormater.format(dateObj);
        }catch (Exception e){
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Reformats a yyyy-MM-dd string as dd-MMMM-yyyy, with the month name in the default locale, or
     * returns null if it does not parse.
     */
    static public String getdayforschedule(String value){
        String val = null;
        try{
            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date dateObj = curFormater.parse(value);
            SimpleDateFormat postFormater = new SimpleDateFormat("dd-MMMM-yyyy");
            val = postFormater.format(dateObj);
        }catch (Exception e){
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Returns this week's Sunday moved by offset days, as dd-MMMM-yyyy.
     */
    static public String getday(int offset) {
        Calendar now = (Calendar) Calendar.getInstance().clone();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMMM-yyyy");
        // The shift back to Sunday is taken from today before offset is applied. On a Wednesday,
        // offset 2 gives this week's Tuesday and offset 10 gives next week's Wednesday.
        int currentDay = -now.get(Calendar.DAY_OF_WEEK) + 1; //Sunday
        now.add(Calendar.DAY_OF_YEAR, offset);
        now.add(Calendar.DAY_OF_MONTH, currentDay);
        return formatter.format(now.getTime());
    }

    /**
     * Returns a new random (type 4) UUID on each call.
     */
    public static UUID randomkey() {
        UUID tmpuuid = UUID.randomUUID();
        return tmpuuid;
    }

    /**
     * Returns the Sunday-to-Saturday dates, as yyyy-MM-dd, of the week offset weeks from the
     * current one; 0 is this week and -1 is last week.
     */
    static public String[] getWeek(int offset) {
        Calendar now = (Calendar) Calendar.getInstance().clone();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String [] dayarr = new String[7];
        int currentDay = -now.get(Calendar.DAY_OF_WEEK) + 1; //Sunday
        // The weekday is unchanged by adding whole weeks, so the Sunday shift taken from today
        // still lands on that week's Sunday.
        now.add(Calendar.WEEK_OF_YEAR, offset);
        now.add(Calendar.DAY_OF_MONTH, currentDay);
        for (int i=0; i<7; i++ ) {
            dayarr[i] = formatter.format(now.getTime());
            now.add(Calendar.DAY_OF_MONTH,1);
        }
        return dayarr;
    }


    /**
     * Same as the four-argument form, with alarms refreshed after a successful write.
     */
    public static boolean WriteFile(CalendarEvent obj, Context context, int mode) throws FileNotFoundException {
        return WriteFile(obj, context, mode, true);
    }
    /**
     * Rewrites the author's file to reflect one change to obj, selected by mode, and returns
     * whether it succeeded.
     */
    public static boolean WriteFile(CalendarEvent obj, Context context, int mode, boolean refreshAlarms) throws FileNotFoundException {
        ArrayList<CalendarEvent> events = null;
        try {
            // Mode 0 keeps every stored event and appends obj; mode 2 drops the stored match;
            // modes 1, 3 and 4 replace the stored match with obj.
            if (mode == 0) {
                events = readCalendarEvent(context);
            } else if (mode == 2) {
                events = DeleteCalendarEvent(context, obj);
            } else if (mode==1 || mode==3 || mode==4) {
                events = EditCalendarEvent(context, obj);
            }
            // Opening with MODE_PRIVATE truncates the file, so the list must be read first. An
            // exception from the read helpers jumps to the catch before this line, leaving the
            // file as it was.
            FileOutputStream fwriter = context.openFileOutput(MainActivity.author + ".cal", Context.MODE_PRIVATE);
            ObjectOutputStream owriter = new ObjectOutputStream(fwriter);
            if (events != null) {
                for (int i = 0; i < events.size(); i++) {
                    owriter.writeObject(events.get(i));
                }
            }
            // Only mode 0 writes obj itself; in the other modes obj is already placed in, or left
            // out of, the list written above.
            if (mode == 0) owriter.writeObject(obj);
            owriter.flush();
            owriter.close();
        } catch (Exception e) {
            // Any failure prints the exception and returns false, and alarms are not refreshed.
            System.out.println(e);
            return false;
        }
        // Alarms are rebuilt only after a write that completed, and only when the caller asks for
        // it.
        if (refreshAlarms) {
            MainActivity.setAllAlarms(context);
        }
        return true;
    }


    /**
     * Replaces the author's file with exactly the given list, in order. Unlike WriteFile it does
     * not refresh alarms, and it returns false after printing any failure.
     */
    public static boolean SaveEvents(ArrayList<CalendarEvent> objArray, Context context) throws FileNotFoundException {
        try {
            FileOutputStream fwriter = context.openFileOutput(MainActivity.author + ".cal", Context.MODE_PRIVATE);
            ObjectOutputStream owriter = new ObjectOutputStream(fwriter);
            for (int i=0; i<objArray.size(); i++) {
                owriter.writeObject(objArray.get(i));
            }
            owriter.flush();
            owriter.close();
        } catch (Exception e) {
            System.out.println(e);
            return false;
        }
        return true;
    }

    /**
     * nextDouble is in [0, 1), so the scaled value is below 10000001 and truncation gives an
     * integer from 1 to 10000000 inclusive.
     */
    public static int showRandomInteger() {
        Random ran = new Random();
        return (int)(ran.nextDouble() * 10000000 + 1);
    }

    /**
     * Broadcasts the event's full contents as action 1, once to its author and once for each entry
     * of its share list. A null share list is treated as empty, so the author still gets one
     * broadcast.
     */
    public static void shareEvent(Context context, CalendarEvent event) {
        ArrayList<String> shareWith = event.getEventShare();
        if (shareWith == null) {
            shareWith = new ArrayList<String>();
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.obletra.app.CALENDAR_EVENT");
        // Setting the package limits delivery to receivers in this app's own package.
        broadcastIntent.setPackage(context.getPackageName());
        // The color is sent as a long extra, so a receiver must read it with the long getter.
        broadcastIntent.putExtra("color",(long)event.getColor());
        broadcastIntent.putExtra("details", event.getEventDetails());
        broadcastIntent.putExtra("title",event.getEventname());
        broadcastIntent.putExtra("contact", event.getEventContact());
        broadcastIntent.putExtra("location",event.getLocation());
        broadcastIntent.putExtra("meta", "");

        broadcastIntent.putExtra("date",event.getEventDate());
        broadcastIntent.putExtra("time_start", event.getEventTime());
        broadcastIntent.putExtra("time_end", event.getEventEnd());
        broadcastIntent.putExtra("from", event.getAuthor());
        broadcastIntent.putExtra("id", event.getId());
        broadcastIntent.putExtra("link", event.getLinkID());
        broadcastIntent.putExtra("business", event.getBusiness());
        broadcastIntent.putExtra("repeat", event.getRepeat());
        broadcastIntent.putExtra("frequency", event.getFrequency());
        broadcastIntent.putExtra("alarm1", event.getAlarm(0));
        broadcastIntent.putExtra("alarm2", event.getAlarm(1));
        broadcastIntent.putExtra("alarm3", event.getAlarm(2));
        broadcastIntent.putExtra("alarm4", event.getAlarm(3));
        broadcastIntent.putExtra("alarmsync", event.getSync());
        broadcastIntent.putExtra("type", event.getEventType());
        broadcastIntent.putExtra("fullday", event.getFullDay());

        // Action 1 tells the receiver the event was created or updated; deleteEvent sends action
        // 2.
        broadcastIntent.putExtra("action", 1);

        // Index -1 sends the first broadcast to the author with withim true. Each entry of the
        // share list then gets its own broadcast with withim false. One Intent is reused, and only
        // "to" and "withim" change between sends; each send takes a copy, with its own extras.
        for (int i=-1; i<shareWith.size(); i++) {
            if (i!=-1) {
                broadcastIntent.putExtra("to", (String)shareWith.get(i));
            } else {
                broadcastIntent.putExtra("to", event.getAuthor());
            }
            broadcastIntent.putExtra("withim",i==-1);
            Log.e("CALEVENT","From Calendar, sending request to share");

            context.sendBroadcast(new Intent(broadcastIntent));
        }
    }

    /**
     * Broadcasts a removal as action 2, with only the author, id and business flag, first to the
     * author and then to each share entry. Unlike shareEvent it sends no "withim" extra.
     */
    public static void deleteEvent(Context context, CalendarEvent event) {
        ArrayList<String> shareWith = event.getEventShare();
        if (shareWith == null) {
            shareWith = new ArrayList<String>();
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.obletra.app.CALENDAR_EVENT");
        broadcastIntent.setPackage(context.getPackageName());
        broadcastIntent.putExtra("from", event.getAuthor());
        broadcastIntent.putExtra("id", event.getId());
        broadcastIntent.putExtra("business", event.getBusiness());

        broadcastIntent.putExtra("action", 2);

        for (int i=-1; i<shareWith.size(); i++) {
            if (i != -1) {
                broadcastIntent.putExtra("to", (String) shareWith.get(i));
            } else {
                broadcastIntent.putExtra("to", event.getAuthor());
            }
            // Each send takes a copy, so changing "to" on the next pass does not affect an Intent
            // already sent.
            context.sendBroadcast(new Intent(broadcastIntent));
        }
    }

    /**
     * Gives a new event its id and author, appends it to the file, refreshes alarms and broadcasts
     * it.
     */
    public static void EventCreated(long ID, String author, CalendarEvent newEvent, Context context) throws FileNotFoundException {
        // Set before writing so both the stored copy and the broadcast carry them, and so later
        // edits and deletes can find the event by id and author.
        newEvent.setId(ID);
        newEvent.setAuthor(author);

        WriteFile(newEvent, context, 0);
        shareEvent(context, newEvent);
    }

    /**
     * Removes every stored match by id and author, then broadcasts the removal to the author and
     * the share list.
     */
    public static void EventDeleted(CalendarEvent calendarEvent, Context context) throws FileNotFoundException {
        Utility.WriteFile(calendarEvent, context, 2);
        deleteEvent(context, calendarEvent);
    }

    /**
     * Stores the event over its stored match, as in EventEdited, then broadcasts its contents with
     * the current share list.
     */
    public static void EventShared(CalendarEvent event, Context context) throws FileNotFoundException {
        Utility.WriteFile(event, context, 3);
        Utility.shareEvent(context, event);
    }

    /**
     * Replaces the stored match with the edited event and broadcasts the new contents as action 1.
     */
    public static void EventEdited(CalendarEvent event, Context context) throws FileNotFoundException {
        Utility.WriteFile(event, context, 1);
        Utility.shareEvent(context, event);
    }

    /**
     * Stores the event with its updated share list over its stored match, then broadcasts the
     * contents as action 1.
     */
    public static void EventUnshared(CalendarEvent event, Context context) throws FileNotFoundException {
        Utility.WriteFile(event, context, 4);
        Utility.shareEvent(context, event);  // Calendar shareEvent handles missing "shareWith" array
    }


    /**
     * Rebuilds eventDB by expanding every stored and regional event into per-day slices for each
     * occurrence up to the horizon. A read failure is printed and leaves only the regional events.
     */
    public static void loadPreparedEvents(Context context) {
        ArrayList<PreparedEvent> tmpevents = new ArrayList<>();

        Calendar curendtime = new GregorianCalendar();
        // The loop below runs while an occurrence's year is below this year, so occurrences are
        // kept through the end of the ninth year after the current one.
        curendtime.add(Calendar.YEAR, 10);          // show 10 years
        ArrayList<CalendarEvent> myCalendar = new ArrayList<>();
        try {
            myCalendar = readCalendarEvent(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The regional file is read twice, once marked personal and once business, so each
        // regional event appears in both views as two separately read objects.
        loadExtraEvents(context, myCalendar, false);    // Loads regional events
        loadExtraEvents(context, myCalendar, true);

        for (int i=0; i<myCalendar.size(); i++) {
            CalendarEvent tmpevent = (CalendarEvent)myCalendar.get(i);

            // Whole days between start and end, rounded down, which leads to the number of
            // calendar days the event touches.
            long diftime = tmpevent.getEventEnd() - tmpevent.getEventTime();
            diftime = (diftime/(24*60*60*1000));
            Calendar date2 = Calendar.getInstance();
            date2.setTime(new Date(tmpevent.getEventTime()));
            Calendar date3 = Calendar.getInstance();
            date3.setTime(new Date(tmpevent.getEventEnd()));

            int hr1 = date2.get(Calendar.HOUR_OF_DAY);
            int min1 = date2.get(Calendar.MINUTE);
            int hr2 = date3.get(Calendar.HOUR_OF_DAY);
            int min2 = date3.get(Calendar.MINUTE);

            // An end clock time earlier than the start time means one more midnight is crossed.
            // For 22:00 to 02:00 the next day, 4 hours give 0 days, plus 1 here and 1 below, for 2
            // slices: 22:00 to 23:59 and 00:00 to 02:00. A 10:00 to 11:00 event gives 1.
            if (hr2 < hr1 || (hr2 == hr1 && min2 < min1)) {
                diftime += 1;
            }
            diftime += 1;

            int starthour = hr1;
            int startminute = min1;
            int endhour = hr2;
            int endminute = min2;

            // A full-day event is drawn from 00:00 to 23:59 whatever its stored clock times.
            if (tmpevent.fullDay) {
                starthour = 0;
                startminute = 0;
                endhour = 23;
                endminute = 59;
            }

            int dayofweek = 0;
            int weekinmonth = 0;
            if (tmpevent.getRepeat()) {
                if (tmpevent.getFrequency() == 8 || tmpevent.getFrequency() == 9) {
                    int dayofmonth = date2.get(Calendar.DAY_OF_MONTH);
                    // The starting weekday and its week in the month are captured once, before
                    // the start date moves.
                    dayofweek = date2.get(Calendar.DAY_OF_WEEK);
                    weekinmonth = date2.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                }
            }

            // date2 is the start of the current occurrence; each pass adds its slices, then moves
            // date2 to the next occurrence by frequency.
            while (date2.get(Calendar.YEAR) < curendtime.get(Calendar.YEAR)) {
                // Over several days, the first slice runs from the start time to 23:59, the last
                // from 00:00 to the end time, and any day between covers the whole day.
                if (diftime != 1) {
                    for (long j=0; j<diftime; j++) {
                        Calendar tmpdate = (Calendar)date2.clone();
                        tmpdate.add(Calendar.DAY_OF_MONTH, (int)j);
                        if (j==0) {
                            tmpevents.add(new PreparedEvent(tmpevent,tmpdate.get(Calendar.YEAR),tmpdate.get(Calendar.MONTH),tmpdate.get(Calendar.DAY_OF_MONTH),starthour,startminute,23,59));
                        } else if (j == diftime-1) {
                            tmpevents.add(new PreparedEvent(tmpevent,tmpdate.get(Calendar.YEAR),tmpdate.get(Calendar.MONTH),tmpdate.get(Calendar.DAY_OF_MONTH),0,0,endhour,endminute));
                        } else {
                            tmpevents.add(new PreparedEvent(tmpevent,tmpdate.get(Calendar.YEAR),tmpdate.get(Calendar.MONTH),tmpdate.get(Calendar.DAY_OF_MONTH),0,0,23,59));
                        }
                    }
                } else {
                    tmpevents.add(new PreparedEvent(tmpevent,date2.get(Calendar.YEAR), date2.get(Calendar.MONTH), date2.get(Calendar.DAY_OF_MONTH), starthour, startminute, endhour, endminute));
                }

                // A non-repeating event adds only its first occurrence.
                if (!tmpevent.getRepeat()) {
                    break;
                }
                switch (tmpevent.getFrequency()) {
                    case 0:  //Weekdays
                        date2.add(Calendar.DAY_OF_MONTH, 1);
                        // Saturday (7) and Sunday (1) are skipped, so from a Friday this steps to
                        // Saturday, Sunday and then stops on Monday.
                        while (date2.get(Calendar.DAY_OF_WEEK) >= 7 || date2.get(Calendar.DAY_OF_WEEK) < 2) {
                            date2.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        break;
                    case 1:  //Daily
                        date2.add(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 2:  //Weekly
                        date2.add(Calendar.DAY_OF_MONTH, 7);
                        break;
                    case 3:  //Fortnightly
                        date2.add(Calendar.DAY_OF_MONTH, 14);
                        break;
                    case 4:  //Monthly
                        date2.add(Calendar.MONTH, 1);
                        break;
                    case 5:  //bi monthly
                        date2.add(Calendar.MONTH, 2);
                        break;
                    case 6:  //Quarterly
                        date2.add(Calendar.MONTH, 3);
                        break;
                    case 7:  //Yearly
                        date2.add(Calendar.YEAR, 1);
                        break;
                    case 8:  //monthday
                        date2.add(Calendar.MONTH, 1);
                        // Setting weekday and week-in-month after the month move resolves to the
                        // same nth weekday of the new month, for example the second Tuesday. A
                        // fifth occurrence that the month lacks rolls into the following month, as
                        // Calendar is lenient by default.
                        date2.set(Calendar.DAY_OF_WEEK, dayofweek);
                        date2.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekinmonth);
                        break;
                    case 9:  //yearday  ie. each Sunday in Jan
                        // Moves a year ahead, then lands on the same nth weekday of that month, in
                        // the same way as case 8.
                        date2.add(Calendar.YEAR, 1);
                        date2.set(Calendar.DAY_OF_WEEK, dayofweek);
                        date2.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekinmonth);
                        break;
                }
            }
        }

        eventDB = tmpevents;
    }


    /**
     * Tells whether the event, or one of its repeats, overlaps the calendar day holding date. Slot
     * 0 is 1 on a hit; slots 1 to 4 hold that day's start hour and minute and end hour and minute.
     * All fields are read with Date's local-time getters.
     */
    public static int[] decodeRepeat(Date date, CalendarEvent event) {
        int[] timearray = { 0, 0, 0, 0, 0 };

        long ldate = date.getTime();

        long ledate = event.getEventEnd();

        boolean repeat = event.getRepeat();

        // A non-repeating event that ended before date cannot overlap that day.
        if (repeat == false && ldate > ledate) {
            return timearray;
        }

        long eventstime = event.getEventTime();
        long diftime = ledate - eventstime;

        Date startdate = new Date(eventstime);
        Date enddate = new Date(ledate);

        // cdate1 and cdate2 bound the target day from 00:00:00 to 23:59:59.
        Date cdate1 = new Date(ldate);
        Date cdate2 = new Date(ldate);
        cdate1.setHours(0);
        cdate1.setMinutes(0);
        cdate1.setSeconds(0);
        cdate2.setHours(23);
        cdate2.setMinutes(59);
        cdate2.setSeconds(59);

        // For a repeating event past its first end, this steps back day by day from the target day
        // to the nearest day matching the repeat rule, since an occurrence starting up to the
        // event's length earlier can still reach the target day.
        if (repeat && ldate > ledate) {
            // The search covers the event's length plus one day. A 2-hour event gives 26 hours, so
            // the target day and the day before are checked. An event of 2 days and 2 hours gives
            // 74 hours, so four days are checked.
            long futurerepeats = diftime + (24 * 60 * 60 * 1000);
            while (futurerepeats > 0 && timearray[0] == 0) {
                switch (event.getFrequency()) {
                    case 0:   //Weekdays
                        // Date.getDay counts Sunday as 0, so days 1 to 5 are Monday to Friday.
                        if (cdate1.getDay() > 0 && cdate1.getDay() < 6) {
                            timearray[0] = 1;    //date met
                        }
                        break;
                    case 1:   //Daily
                        timearray[0] = 1;
                        break;
                    case 2:  //Weekly
                        if (cdate1.getDay() == startdate.getDay()) {
                            timearray[0] = 1;    //date met
                        }
                        break;
                    case 3:  //Fortnightly
                        if (cdate1.getDay() == startdate.getDay()) {
                            Date tmpdate = new Date(cdate1.getTime());
                            Date tmpdate2 = new Date(startdate.getTime());
                            tmpdate2.setHours(0);
                            tmpdate2.setMinutes(0);
                            tmpdate2.setSeconds(0);
                            // Half a day is added before dividing so a daylight-saving day of 23
                            // or 25 hours still rounds to whole days; 13 days 23 hours plus 12
                            // hours divides to 14.
                            long difdays = tmpdate.getTime() - tmpdate2.getTime() + (long) (0.5 * (24 * 60 * 60 * 1000));
                            difdays = difdays / (24 * 60 * 60 * 1000);
                            if ((difdays % 14) == 0) {
                                timearray[0] = 1;    //date met
                            }
                        }
                        break;
                    case 4:  //Monthly
                        if (cdate1.getDate() == startdate.getDate()) {
                            timearray[0] = 1;    //date met
                        }
                        break;
                    case 5:  //bi monthly
                        if (cdate1.getDate() == startdate.getDate()) {
                            // Because 12 is divisible by 2, and by 3 in the quarterly case, the
                            // month difference works across a year boundary. For a start in
                            // November (10) and a check in January (0), -10 % 2 is 0, a match.
                            if (((cdate1.getMonth() - startdate.getMonth()) % 2) == 0) {
                                timearray[0] = 1;    //date met
                            }
                        }
                        break;
                    case 6:  //quarterly
                        if (cdate1.getDate() == startdate.getDate()) {
                            if (((cdate1.getMonth() - startdate.getMonth()) % 3) == 0) {
                                timearray[0] = 1;    //date met
                            }
                        }
                        break;
                    case 7:  //Yearly
                        if (cdate1.getMonth() == startdate.getMonth() && cdate1.getDate() == startdate.getDate()) {
                            timearray[0] = 1;
                        }
                        break;
                    case 8:  //monthday  ie. each Sunday
                        // Both dates must share a weekday and fall in the same 7-day band of the
                        // month (1 to 7, 8 to 14, 15 to 21, 22 to 28), which makes them the same
                        // nth weekday; only days 1 to 28 fall in a band.
                        if (cdate1.getDay() == startdate.getDay()) {
                            //might have repeats on the exact same date ie. long-3day event
                            if (cdate1.getDate() < 8 && startdate.getDate() < 8) {
                                timearray[0] = 1;
                            }
                            if (cdate1.getDate() >= 8 && startdate.getDate() >= 8 && cdate1.getDate() <= 14 && startdate.getDate() <= 14) {
                                timearray[0] = 1;
                            }
                            if (cdate1.getDate() >= 15 && startdate.getDate() >= 15 && cdate1.getDate() <= 21 && startdate.getDate() <= 21) {
                                timearray[0] = 1;
                            }
                            if (cdate1.getDate() >= 22 && startdate.getDate() >= 22 && cdate1.getDate() <= 28 && startdate.getDate() <= 28) {
                                timearray[0] = 1;
                            }
                        }
                        break;
                    case 9:  //yearday  ie. each Sunday in Jan
                        // The same band test as monthday, but the month must also match.
                        if (cdate1.getMonth() == startdate.getMonth() && cdate1.getDay() == startdate.getDay()) {
                            //might have repeats on the exact same date ie. long-3day event
                            if (cdate1.getDate() < 8 && startdate.getDate() < 8) {
                                timearray[0] = 1;
                            }
                            if (cdate1.getDate() >= 8 && startdate.getDate() >= 8 && cdate1.getDate() <= 14 && startdate.getDate() <= 14) {
                                timearray[0] = 1;
                            }
                            if (cdate1.getDate() >= 15 && startdate.getDate() >= 15 && cdate1.getDate() <= 21 && startdate.getDate() <= 21) {
                                timearray[0] = 1;
                            }
                            if (cdate1.getDate() >= 22 && startdate.getDate() >= 22 && cdate1.getDate() <= 28 && startdate.getDate() <= 28) {
                                timearray[0] = 1;
                            }
                        }
                        break;
                }

                // Move back one day only on a miss, so after a hit cdate1 stays on the matched
                // day.
                if (timearray[0] == 0) {
                    futurerepeats -= (1 * 24 * 60 * 60 * 1000);
                    cdate1 = new Date(cdate1.getTime() - (1 * 24 * 60 * 60 * 1000));
                }
            }

            if (timearray[0] == 0) {
                return timearray;
            }

            // Builds the occurrence found: the matched day at the original start clock time,
            // ending after the original length.
            Date tmphr = new Date(cdate1.getTime());
            tmphr.setHours(startdate.getHours());
            tmphr.setMinutes(startdate.getMinutes());
            tmphr.setSeconds(0);

            startdate = new Date(tmphr.getTime());
            enddate = new Date(tmphr.getTime() + (diftime));

            // cdate1 was moved back by the search, so the target day's bounds are rebuilt from
            // ldate.
            cdate1 = new Date(ldate);
            cdate2 = new Date(ldate);
            cdate1.setHours(0);
            cdate1.setMinutes(0);
            cdate1.setSeconds(0);
            cdate2.setHours(23);
            cdate2.setMinutes(59);
            cdate2.setSeconds(59);

            eventstime = startdate.getTime();
            ledate = enddate.getTime();
            // Cleared so that only the overlap test below decides; a rule match whose occurrence
            // ends before the target day gives no hit.
            timearray[0] = 0;
        }

        // An overlap is a start inside the day, an end inside the day, or an event spanning the
        // whole day.
        if (eventstime >= cdate1.getTime() && eventstime <= cdate2.getTime()) {
            timearray[0] = 1;
        } else if (ledate >= cdate1.getTime() && ledate <= cdate2.getTime()) {
            timearray[0] = 1;
        } else if (eventstime < cdate1.getTime() && ledate >= cdate2.getTime()) {
            timearray[0] = 1;
        }

        if (timearray[0] == 0) {
            return timearray;
        }

        timearray[1] = startdate.getHours(); //Reset hours to trim the current day
        timearray[2] = startdate.getMinutes(); //Reset minutes to trim the current day
        timearray[3] = enddate.getHours();
        timearray[4] = enddate.getMinutes();

        // Clip to the target day: a start on an earlier day shows from 00:00 and an end on a later
        // day shows until 23:59.
        if (eventstime < cdate1.getTime()) {
            timearray[1] = 0;
            timearray[2] = 0;
        }
        if (ledate > cdate2.getTime()) {
            timearray[3] = 23;
            timearray[4] = 59;
        }

        return timearray;
    }

    /**
     * Returns true when date, formatted with dformat, equals selecteddate, whatever the repeat
     * setting. Otherwise it is false for non-repeating events and when eventime is before date.
     * Else it tests eventime against the repeat rule taken from date.
     */
    public static boolean decodeRepeat(Date eventime, Date date, String selecteddate, DateFormat dformat, boolean repeat, int frequency) {

        if (dformat.format(date).equals(selecteddate)) {
            return true;
        }
        if (!repeat) {
            return false;
        }

        if (eventime.getTime() < date.getTime()) {
            return false;
        }

        Date tmphr;
        Date tmphr2;
        switch (frequency) {
            case 0:   //Weekdays
                // The weekday test here reads eventime, not date.
                if (eventime.getDay() > 0 && eventime.getDay() < 6) {
                    return true;    //date met
                }
                break;
            case 1:   //Daily
                return true;
            case 2:  //Weekly
                if (eventime.getDay() == date.getDay()) {
                    return true;    //date met
                }
                break;
            case 3:  //Fortnightly
                if (eventime.getDay() == date.getDay()) {
                    tmphr = new Date();
                    // The day is set to 1 before year and month, so a current day of 31 cannot
                    // roll a shorter target month forward; the real day is set afterwards.
                    tmphr.setDate(1);
                    tmphr.setYear(eventime.getYear());
                    tmphr.setMonth(eventime.getMonth());
                    tmphr.setDate(eventime.getDate());
                    tmphr.setHours(0);
                    tmphr.setMinutes(0);
                    tmphr.setSeconds(0);
                    tmphr2 = new Date();
                    tmphr2.setDate(1);
                    tmphr2.setYear(date.getYear());
                    tmphr2.setMonth(date.getMonth());
                    tmphr2.setDate(date.getDate());
                    tmphr2.setHours(0);
                    tmphr2.setMinutes(0);
                    tmphr2.setSeconds(0);
                    // eventime is not earlier than date here, so the difference is not negative,
                    // and the half-day rounds daylight-saving days to whole days.
                    long difdays = tmphr.getTime() - tmphr2.getTime() + (long) (0.5 * (24 * 60 * 60 * 1000));
                    difdays = difdays / (24 * 60 * 60 * 1000);
                    if ((difdays % 14) == 0) {
                        return true;    //date met
                    }
                }
                break;
            case 4:  //Monthly
                if (eventime.getDate() == date.getDate()) {
                    return true;    //date met
                }
                break;
            case 5:  //bi monthly
                if (eventime.getDate() == date.getDate()) {
                    // Month difference taken mod 2 or 3 stays valid across a year boundary because
                    // 12 divides by both.
                    if (((eventime.getMonth() - date.getMonth()) % 2) == 0) {
                        return true;    //date met
                    }
                }
                break;
            case 6:  //quarterly
                if (eventime.getDate() == date.getDate()) {
                    if (((eventime.getMonth() - date.getMonth()) % 3) == 0) {
                        return true;    //date met
                    }
                }
                break;
            case 7:  //Yearly
                if (eventime.getMonth() == date.getMonth() && eventime.getDate() == date.getDate()) {
                    return true;
                }
                break;
            case 8:  //monthday  ie. each Sunday
                if (eventime.getDay() == date.getDay()) {
                    //might have repeats on the exact same date ie. long-3day event
                    if (eventime.getDate() < 8 && date.getDate() < 8) {
                        return true;
                    }
                    if (eventime.getDate() >= 8 && date.getDate() >= 8 && eventime.getDate() <= 14 && date.getDate() <= 14) {
                        return true;
                    }
                    if (eventime.getDate() >= 15 && date.getDate() >= 15 && eventime.getDate() <= 21 && date.getDate() <= 21) {
                        return true;
                    }
                    if (eventime.getDate() >= 22 && date.getDate() >= 22 && eventime.getDate() <= 28 && date.getDate() <= 28) {
                        return true;
                    }
                }
                break;
            case 9:  //yearday  ie. each Sunday in Jan
                if (eventime.getMonth() == date.getMonth() && eventime.getDay() == date.getDay()) {
                    //might have repeats on the exact same date ie. long-3day event
                    if (eventime.getDate() < 8 && date.getDate() < 8) {
                        return true;
                    }
                    if (eventime.getDate() >= 8 && date.getDate() >= 8 && eventime.getDate() <= 14 && date.getDate() <= 14) {
                        return true;
                    }
                    if (eventime.getDate() >= 15 && date.getDate() >= 15 && eventime.getDate() <= 21 && date.getDate() <= 21) {
                        return true;
                    }
                    if (eventime.getDate() >= 22 && date.getDate() >= 22 && eventime.getDate() <= 28 && date.getDate() <= 28) {
                        return true;
                    }
                }
                break;
        }

        return false;
    }


    /**
     * Replaces the author's regional file with the given list in order; failures are only printed.
     */
    public static void saveExtraEvents(Context context, ArrayList<CalendarEvent> events) {
        try {
            FileOutputStream fwriter = context.openFileOutput(MainActivity.author + ".cal.regional", Context.MODE_PRIVATE);
            ObjectOutputStream owriter = new ObjectOutputStream(fwriter);
            for (int i=0; i<events.size(); i++) {
                owriter.writeObject(events.get(i));
            }
            owriter.flush();
            owriter.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Appends the regional events to the given list, marking each with the given business flag and
     * a white color. A missing file or read failure is printed, and the list keeps whatever was
     * appended before it.
     */
    public static void loadExtraEvents(Context context, ArrayList<CalendarEvent> tmpevent, boolean business) {
        try (FileInputStream freader = context.openFileInput(MainActivity.author + ".cal.regional");
             ObjectInputStream oreader = new ObjectInputStream(freader)) {
            Object o;

            while ((o = oreader.readObject()) != null) {
                if (o instanceof CalendarEvent) {
                    CalendarEvent event = ((CalendarEvent)o);
                    // Each call reads fresh objects from the file, so this flag does not change
                    // events appended by an earlier call.
                    event.setBusiness(business);    // or personal
                    event.setColor(Color.rgb(255, 255, 255));
                    tmpevent.add(event);
                }
            }
            oreader.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

}
