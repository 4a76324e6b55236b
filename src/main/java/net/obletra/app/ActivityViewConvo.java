package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Date;

// simp convo activity
// shows a thread of conversation between you and one other
// person.

public class ActivityViewConvo extends Activity
{
	// general purpose SIMP Images
	//
	static Bitmap bmsib = null;

	static Bitmap bmsms = null;

	static Bitmap bmfemale = null;

	// keep the root activity handy.
	static ActivityViewConvo act = null;

	static Context ct;

	private RelativeLayout layback;

	/**
	 * Request codes must stay distinct so each returned result can be told apart.
	 */
	private static final int RESULT_LOAD_IMAGE = 10;

	private static final int ACTION_TAKE_VIDEO = 11;

	private static final int RESULT_TAKE_IMAGE = 12;

	private static final int RESULT_LOAD_VIDEO = 13;

	private static final int LOAD_BACKGROUND = 15;

	private static final int MANIPULATE_IMAGE = 16;

	private static final int MANIPULATE_FINAL = 17;

	private static final int RESULT_ADD_CONTACT = 18;

	private static final int RESULT_IMTO_CONTACT = 20;

	private static final int RESULT_LOAD_DOCO = 44;

	public static int isNight;

	// static ObjectChat that is displaying, so we can forward queries to it.
	public static ObjectChat myChat = null;

	public static int dwidth = 0;

	public static int dheight = 0;

	// last drawn time
	public static long lastDrawn = 0L;

	public static long manipulate_image = 0L;

	static long temp_man_image = 0L;

	public static boolean lcimage = false;

	public static String ctx_path = "";

	public static String ctx_ext = "";

	public static String manipulate_file;

	public static String manipulate_file_out;

	public static String manipulate_mid;

	public static String take_image_name;

	// a list of times that need constant refresh
	public static ArrayList<TextView> timeViews = new ArrayList<TextView>();

	/**
	 * Views showing a countdown to a wake time, refreshed every second by updateTimes.
	 */
	public static ArrayList<TextView> counterViews = new ArrayList<TextView>();

	public static PopupWindow popUp = null;

	public static TextView popupText = null;

	public static TextView onReplaceView = null;

	public static String lastPR = "";

	public static boolean withDLROnce = false;

	public static int THEME_MAIN = 0;

	public static int THEME_LIST = 1;

	public static int theme = 0;

	// next item is secure
	public static boolean nextItemSecure = false;

	// last autocorrectFrom
	public static String last_auto_correct = "";

	public static String last_auto_correct_mid = "";

	public static Button last_auto_button;

	// no screen off from services
	public static boolean noScreenOff = false;

	// a cache of shorthand dictionaries
	public static ArrayList<ShortHand> shortDict = null;

	/**
	 * A pair of a short form and the long text it stands for.
	 */
	public static class ShortHand
	{
		String shortW;

		String longW;

		ShortHand (String shortW, String longW)
		{
			this.shortW = shortW;
			this.longW = longW;
		}
	}

	public static ObjectChat lastChat = null;

	//
	// a record of players
	//
	public static ArrayList<VSMSPlayer> players = new ArrayList<VSMSPlayer>();

	private static final String GSM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 \r\n@£$¥èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ!\"#$%&'()*+,\\-./:;<=>?¡ÄÖÑÜ§¿äöñüà^{}[~]|€]*$";

	// redraw immediately
	public static boolean fullRefresh = false;

	public static boolean refreshUnlock = false;

	public static boolean inSMS = false;

	public static String search = "";

	// urgent messaging.
	public static boolean urgentMessage = false;

	// replace flag for images.
	public static String replaceIM = "0";

	// a preset block of text for the SIMP message.
	public static String SIMPMessage = "";

	public static boolean SIMPHide = false;

	public static String datapath = "";

	public static String thumbpath = "";

	public static boolean isKeyboardShowing = false;

	public static int DPI = 0;

	public Button btnShortHand;

	SharedPreferences s_path;

	int height;

	int width;

	// the last paused state
	static int pausedIndex = -1;

	static int pausedTop = -1;

	static String pausedConvoID = "0";

	public boolean isRecording = false;

	public PowerManager.WakeLock wl = null;

	ItemAdapter itemAdapter;

	ListView itemView;

	boolean newSIBButton = false;

	public String newSIBID = "";

	public static boolean skipHint = false;

	public boolean noDeploy = false;

	public boolean reverseSort = false;

	Bitmap image_bitmap;

	String str_picturepath;

	public TextView smsCount;

	public boolean isSID = false;

	public Button btnSID = null;

	private final BroadcastReceiver onScreenOff = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			try
			{
				// Services set noScreenOff to keep this screen open when the display turns off.
				if ( noScreenOff )
					return;
				// keep the current draft, then close.
				SIMPBackgroundService.simpLog (0, "SCREENOFF", "GOT IT IN LIST");
				// The current draft is kept first, so the typed text is not lost when the activity
				// closes.
				new Draft ().getCurrent ();
				finish ();
			}
			catch ( Exception nfe )
			{
				SIMPBackgroundService.sendBugReport (ct, nfe);
			}
		}
	};

	public static boolean isOut;

	public static boolean isArchived;

	public boolean justSentMessage = false;

	public ArrayList<Draft> drafts = new ArrayList<Draft> ();

	// our new sib button
	Button messageSiB = null;

	// our name/title field
	public String meta = "";

	public TextView lastLargeIcon = null;

	public String searchID = "0";

	public String userFilter = "";

	public long dstart = 0L;

	public long dend = 0L;

	public int myMax = 20;

	LinearLayout otherChats;

	boolean autoScroll = true;

	LinearLayout draftLay;

	LinearLayout extraButtonLay;

	// if we warned we are offline from this activity
	boolean offlineWarned = false;

	private final Handler mHandler = new Handler ();

	private Runnable updateTimes = new Runnable ()
	{
		@Override
		public void run ()
		{
			try
			{
				// the wake counters
				for ( int i = 0; i < counterViews.size (); i++ )
				{
					TextView one = counterViews.get (i);
					// Each counter view's tag must be a Long holding the wake time in epoch
					// milliseconds. A missing or differently typed tag throws and stops the
					// refresh.
					long absTime = (Long) one.getTag ();
					java.text.DateFormat reportDate = DateFormat.getTimeFormat (ct);
					String clocktime = reportDate.format (absTime);
					Date d3 = new Date ();
					long duration1 = (absTime - d3.getTime ()) / 1000;
					long duration12 = duration1 / 3600;
					// Splits the remaining seconds into hours, minutes and seconds. With 5400
					// seconds left, hours is 1, the remainder is 1800, minutes is 30 and seconds
					// is 0, so the text reads " 1h 30m 00s".
					long duration13 = duration1 - duration12 * 60L * 60L;
					long duration14 = duration13 / 60L;
					long duration15 = duration13 - 60L * duration14;
					String timestr2 = "%2dh %02dm %02ds";
					String formatted2 = String.format (timestr2, duration12, duration14, duration15);
					// Under an hour the hours field is dropped, so 125 seconds left shows as " 2m
					// 05s".
					if ( duration12 == 0 )
					{
						timestr2 = "%2dm %02ds";
						formatted2 = String.format (timestr2, duration14, duration15);
					}

					one.setText ("Will wake in:" + formatted2 + "\nAt: " + clocktime);
				}
				// then the message times
				for ( int i = 0; i < timeViews.size (); i++ )
				{
					TextView one = timeViews.get (i);
					ObjectChatMessage sp = (ObjectChatMessage) one.getTag ();
					long startTime = (long) sp.date;
					String clocktime = fmtTime (
							(new Date ().getTime () - startTime) / 1000, startTime);
					String from_nick = "";
					if ( SIMPBackgroundService.getAssoc (
							SIMPBackgroundService.currentSIMPUser, sp.Sender, false).equals ("") )
						from_nick = sp.Sender;
					String theText = "";
					// Messages with show_time off get empty text, and that hides their time view.
					if ( sp.show_time )
						theText = theText + clocktime;
					if ( theText.equals ("") )
						one.setVisibility (View.GONE);
					else
						one.setVisibility (View.VISIBLE);
					one.setText (theText);

				}
				// Each run posts exactly one follow-up, which keeps a single once-a-second loop.
				// Any exception above skips this line and ends the loop.
				mHandler.postDelayed (updateTimes, 1000L);
			}
			catch ( Exception nfe )
			{
				SIMPBackgroundService.sendBugReport (ct, nfe);
			}
			catch ( OutOfMemoryError oome )
			{
				SIMPBackgroundService.sendBugReport (ct, oome);
			}
		}

	};

	public boolean amIPaused = false;

	public String actionID = "0";

	boolean amIInMainContext = false;

	boolean isPlaying = false;

	/**
	 * Whether the last connection broadcast reported online.
	 */
	boolean lastOnline = false;

	boolean firstOnline = true;

	boolean skipScroll = false;

	public View.OnClickListener iconClick = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v)
		{
			try
			{
				// add this icon to message at the cursor.
				ImageView iv = (ImageView) v;
				EditText etMessage = (EditText) findViewById (R.id.convo_textmessage);
				int newPos = etMessage.getSelectionStart ();
				Editable edit = (Editable) etMessage.getText ();
				// Spans are cleared before the text is read, because the whole string is rebuilt
				// into new spans below.
				edit.clearSpans ();
				String cont = edit.toString ();
				// The icon's tag must parse as an int, otherwise the click is only reported as a
				// bug.
				String id = "[[I#" + Integer.parseInt (iv.getTag ().toString ()) + "]]";
				// Inserts the icon token at the cursor. With "abcdef", the cursor at 3 and tag 7,
				// this gives "abc[[I#7]]def".
				String newStr = cont.substring (0, newPos) + id
						+ cont.substring (newPos, cont.length ());
				// now set it back at the place
				etMessage.setText (ImageCache.getSpannableString (
						ct, newStr, false, search, "0",
						null, 0));
				// Setting the text moves the cursor, so it is put back just after the inserted
				// token. In the example above that is 3 + 7 = 10.
				etMessage.setSelection (newPos + id.length ());
			}
			catch ( Exception nfe )
			{
				SIMPBackgroundService.sendBugReport (ct, nfe);
			}
			catch ( OutOfMemoryError oome )
			{
				SIMPBackgroundService.sendBugReport (ct, oome);
			}
		}
	};

	boolean inPopulateIcons = false;

	public boolean inInitial = false;

	private final BroadcastReceiver onSIMPIM = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			try
			{

				// send this message.
				sendMessage ();
			}
			catch ( Exception nfe )
			{
				SIMPBackgroundService.sendBugReport (ct, nfe);
			}
			catch ( OutOfMemoryError oome )
			{
				SIMPBackgroundService.sendBugReport (ct, oome);
			}
		}
	};

	//
	// start listening to icons and labels
	//
	private final BroadcastReceiver onIconBroadcast = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			try
			{
				populateIcons ();
				// now go through the children
				// and redraw each one from its message.
				for ( int i = 0; i < itemView.getChildCount (); i++ )
				{
					View v = itemView.getChildAt (i);
					// Each row's tag is its message ID. A row whose ID matches no message in the
					// chat is left as drawn.
					String mid = (String) v.getTag ();
					for ( int k = 0; k < myChat.messages.size (); k++ )
					{
						if ( myChat.messages.get (k).messageID.equals (mid) )
						{
							ItemAdapter.populateView (v, myChat.messages.get (k));
							break;
						}

					}
				}
			}
			catch ( Exception nfe )
			{
				SIMPBackgroundService.sendBugReport (ct, nfe);
			}
			catch ( OutOfMemoryError oome )
			{
				SIMPBackgroundService.sendBugReport (ct, oome);
			}

		}
	};

	//
	// start listening to icons and labels
	//
	private final BroadcastReceiver onLabelBroadcast = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			try
			{
				int isAttach = intent.getIntExtra ("isAttach", 0);
				// An isAttach value of 5 empties the message field before the labels are redrawn.
				if ( isAttach == 5 )
				{
					// clear current message from edit
					EditText etMessage = (EditText) findViewById (R.id.convo_textmessage);
					etMessage.setText ("");
				}

				refreshLabels ();
			}
			catch ( Exception nfe )
			{
				SIMPBackgroundService.sendBugReport (ct, nfe);
			}
			catch ( OutOfMemoryError oome )
			{
				SIMPBackgroundService.sendBugReport (ct, oome);
			}
		}
	};

	private final BroadcastReceiver onReceipt = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			try
			{
				String mid = intent.getStringExtra ("mid");
				String sid = intent.getStringExtra ("sid");
				if ( mid == null )
					mid = "0";
				if ( sid == null )
					sid = "0";
				int action = intent.getIntExtra ("action", 0);
				// Action 0 means no usable receipt. Any other action that is not 1, 2 or 10 still
				// matches rows but leaves their icons unchanged.
				if ( action == 0 )
					return;

				// make sure we stay in correct convo
				if ( !sid.equals (myChat.serverID) )
					return;

				for ( int i = 0; i < itemView.getChildCount (); i++ )
				{
					View one = itemView.getChildAt (i);
					ImageView cb = (ImageView) one.findViewById (R.id.chat_item_status);
					if ( cb != null )
					{
						// The status icon's tag holds its message's ID. Only rows currently on
						// screen are updated.
						if ( mid.equals ((String) cb.getTag ()) )
						{
							if ( action == 1 )
							{
								cb.setImageResource (R.drawable.mail_read);
							}
							else if ( action == 2 )
							{
								cb.setImageResource (R.drawable.mail_unread);
							}
							else if ( action == 10 )
							{
								cb.setImageResource (R.drawable.mail_interim);
							}

							cb.invalidate ();
						}
					}
				}
			}
			catch ( Exception nfe )
			{
				SIMPBackgroundService.sendBugReport (ct, nfe);
			}
			catch ( OutOfMemoryError oome )
			{
				SIMPBackgroundService.sendBugReport (ct, oome);
			}
		}
	};

	private final BroadcastReceiver startRotation = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			try
			{
				// Lets the screen follow the sensor again.
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			catch ( Exception nfe )
			{
				SIMPBackgroundService.sendBugReport (ct, nfe);
			}
			catch ( OutOfMemoryError oome )
			{
				SIMPBackgroundService.sendBugReport (ct, oome);
			}
		}
	};
	private final BroadcastReceiver stopRotation = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			try
			{
				// Fixes the orientation so the sensor no longer rotates the screen.
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			}
			catch ( Exception nfe )
			{
				SIMPBackgroundService.sendBugReport (ct, nfe);
			}
			catch ( OutOfMemoryError oome )
			{
				SIMPBackgroundService.sendBugReport (ct, oome);
			}
		}
	};

	private final BroadcastReceiver onBroadcast = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{

			try
			{
				// track going offline and coming back online
				if ( (lastOnline == true || firstOnline )
						&& SIMPBackgroundService.isConnected == 0 )
				{
					lastOnline = false;
				}
				else if ( (lastOnline == false || firstOnline )
						&& SIMPBackgroundService.isConnected == 1 )
				{
					lastOnline = true;
					// enable the send button again
					ImageView sendB = (ImageView) findViewById (R.id.chat_btn_send);

					// Only coming online touches the send button; going offline leaves it as it
					// is.
					sendB.setEnabled (true);
				}
				firstOnline = false;

			}
			catch ( Exception nfe )
			{
				SIMPBackgroundService.sendBugReport (ct, nfe);
			}
			catch ( OutOfMemoryError oome )
			{
				SIMPBackgroundService.sendBugReport (ct, oome);
			}

		}
	};
}
