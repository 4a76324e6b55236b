/*
 * Shows one conversation as a scrolling list of message bubbles and lets the user write and send
 * IM or SMS messages with attachments, voice notes, icons, drafts and per-message options.
 * onCreate looks up the chat named by the "convoID" extra in
 * SIMPBackgroundService.currentSIMPUser.chats, stores it in the static myChat and registers
 * broadcast receivers that redraw rows, receipts, labels and icons as the background service
 * reports changes. onResume rebuilds the list through refreshListView, which filters
 * myChat.messages into rows for ItemAdapter; its static populateView builds each bubble and its
 * replies. sendMessage turns the edit box, SIMPBackgroundService.attachments and the pending
 * compose flags into outgoing messages and then clears those flags. Much state is static and
 * shared with the adapter and other screens, and skipHint and authorizedResume are set before each
 * internal screen is launched so that onResume does not close the conversation.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.obletra.app.SIMPBackgroundService.DataType;
import net.obletra.calendar.CalendarEvent;
import net.obletra.calendar.EVENTActivity;
import net.obletra.calendar.Utility;
import net.obletra.calendar.ViewActivity;
import net.obletra.fileselector.GridFileListNew;
import net.obletra.fileselector.ListFileListNew;
import net.obletra.fileselector.MainActivity;

// simp convo activity
// shows a thread of conversation between you and one other
// person.

public class ActivityViewConvo extends Activity
{
	// general purpose SIMP Images
	//
	static Bitmap bmsib = null;

	static Bitmap bmsms = null;

	/**
	 * bmfemale is the default avatar. populateView and populateContact switch to bmsib for senders
	 * whose first device is named "SIB" or "SID", and to bmsms when the chat id starts with "-".
	 * All three are decoded in initHolderBitmaps, called from onCreate.
	 */
	static Bitmap bmfemale = null;

	// keep the root activity handy.
	static ActivityViewConvo act = null;

	/**
	 * Context used by static code, the adapter and the async tasks. onCreate sets it to the newest
	 * instance of this activity.
	 */
	static Context ct;

	/**
	 * Root layout of the screen. The background image is set on it, and refreshWarnings adds and
	 * removes broadcast bars above the views it held after layout.
	 */
	private RelativeLayout layback;

	/**
	 * Request codes for startActivityForResult. The calls and onActivityResult write the same
	 * values as literal numbers, so a change here must be matched at those places.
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

	/**
	 * Background in use: 0 day, 1 night, 2 sunset
	 */
	public static int isNight;

	// static ObjectChat that is displaying, so we can forward queries to it.
	public static ObjectChat myChat = null;

	/**
	 * dwidth and dheight are the display size divided by 1.5, set in onCreate. Image bubbles are
	 * dwidth wide and half of dheight tall. For example, a 1080x1920 display gives 720 and 1280,
	 * so images are 640 px tall.
	 */
	public static int dwidth = 0;

	public static int dheight = 0;

	// last drawn time
	public static long lastDrawn = 0L;

	/**
	 * File id of the image last sent to the image editor by context items 103 and 104. It names
	 * the m_, 3_manip_ and 3_thumb_ files under the thumbnails folder.
	 */
	public static long manipulate_image = 0L;

	/**
	 * Suffix of the manipulated-thumbnail file name checked when an image is long-pressed.
	 * Set by the image popup just before its context menu opens.
	 */
	static long temp_man_image = 0L;

	/**
	 * Set by an image's popup listener so that onCreateContextMenu builds the image menu even when
	 * the view tag is not "image_popup". It is cleared there.
	 */
	public static boolean lcimage = false;

	/**
	 * ctx_path and ctx_ext hold the path and lowercase extension of the long-pressed image.
	 * Context items 101 to 105 read them.
	 */
	public static String ctx_path = "";

	public static String ctx_ext = "";

	/**
	 * manipulate_file is the original image and manipulate_file_out the editor's output. Request
	 * 17 attaches the output when the editor returns RESULT_OK, otherwise the original. The camera
	 * handler also sets manipulate_file.
	 */
	public static String manipulate_file;

	public static String manipulate_file_out;

	/**
	 * Message id of the image whose popup menu was opened last.
	 */
	public static String manipulate_mid;

	/**
	 * Absolute path passed to the camera app as its output file. Request 12 attaches this path if
	 * the file exists when the camera returns.
	 */
	public static String take_image_name;

	// a list of times that need constant refresh
	public static ArrayList<TextView> timeViews = new ArrayList<TextView>();

	/**
	 * TextViews that count down to a ">DIAGWAKE>" time. Each is tagged with the wake time in
	 * milliseconds, rewritten every second by updateTimes and removed from the list when detached
	 * from its window.
	 */
	public static ArrayList<TextView> counterViews = new ArrayList<TextView>();

	/**
	 * The window opened from a message's <POPUP> section. The first back press closes it.
	 * downloadButtonImages writes refreshed text into popupText while a popup is open.
	 */
	public static PopupWindow popUp = null;

	public static TextView popupText = null;

	/**
	 * The text view of the last message drawn with a <POPUP> section. Back press and onDestroy
	 * clear it together with popUp.
	 */
	public static TextView onReplaceView = null;

	public static String lastPR = "";

	/** will there be a DLR once? (in this session) */
	public static boolean withDLROnce = false;

	/**
	 * Display themes. onCreate switches theme to THEME_LIST when the chat meta contains
	 * ">THEME:LIST>". That theme inflates dispitemlist rows without avatar, status icon or pin
	 * box, and turns off the auto icon and shorthand steps in sendMessage.
	 */
	public static int THEME_MAIN = 0;

	public static int THEME_LIST = 1;

	public static int theme = 0;

	// next item is secure
	public static boolean nextItemSecure = false;

	// last autocorrectFrom
	public static String last_auto_correct = "";

	/**
	 * last_auto_correct holds the text before icon and shorthand replacement, and
	 * last_auto_correct_mid the id of the message sent with the replaced text. populateView adds
	 * an undo button to that message, which sends the old text through replaceIM.
	 */
	public static String last_auto_correct_mid = "";

	/**
	 * The undo button currently shown. sendMessage hides it before sending the next message.
	 */
	public static Button last_auto_button;

	// no screen off from services
	public static boolean noScreenOff = false;

	// a cache of shorthand dictionaries
	public static ArrayList<ShortHand> shortDict = null;

	/**
	 * An abbreviation and its expansion. makeShortText and detectShortText match shortW as a whole
	 * word, ignoring case.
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

	/**
	 * The chat shown when the screen was last paused. onCreate clears the pending compose flags
	 * when a different chat opens, unless a forward is in progress.
	 */
	public static ObjectChat lastChat = null;

	//
	// a record of players
	//
	public static ArrayList<VSMSPlayer> players = new ArrayList<VSMSPlayer>();

	/**
	 * The GSM 7-bit character set. isAllGSM checks text against its own copy of these characters.
	 */
	private static final String GSM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 \r\n@£$¥èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ!\"#$%&'()*+,\\-./:;<=>?¡ÄÖÑÜ§¿äöñüà^{}[~]|€]*$";

	// redraw immediately
	public static boolean fullRefresh = false;

	/**
	 * Set by a locked message's unlock button. The next onResume clears it and redraws the visible
	 * rows whose messages are now unlocked.
	 */
	public static boolean refreshUnlock = false;

	/**
	 * True when the chat id starts with "-". Sending then goes out as SMS, the icon strip and
	 * several attach buttons are hidden, and many menu items are removed.
	 */
	public static boolean inSMS = false;

	// In case the search function is active
	public static String search = "";

	// urgent messaging.
	public static boolean urgentMessage = false;

	// replace flag for images.
	public static String replaceIM = "0";

	// a preset block of text for the SIMP message.
	public static String SIMPMessage = "";

	/**
	 * When set, the next IM gets ">HIDE>" in its meta and is not added to the local list.
	 * sendMessage clears it after each send.
	 */
	public static boolean SIMPHide = false;

	/**
	 * Paths of the manipulation data file and thumbnail of the image being edited, built from
	 * manipulate_image or temp_man_image.
	 */
	public static String datapath = "";

	public static String thumbpath = "";

	public static boolean isKeyboardShowing = false;

	/**
	 * Screen density in dots per inch, read in onCreate.
	 */
	public static int DPI = 0;

	/**
	 * Button that expands shorthand in the edit box. onCreate hides it, and procShortHand hides it
	 * again after replacing the text.
	 */
	public Button btnShortHand;

	/**
	 * The "image_paths" preferences. A chat's background path is stored under "image_path" + ttid
	 * + "_" + serverID. onCreate falls back to the plain "image_path" key when no chat key is set.
	 */
	SharedPreferences s_path;

	/**
	 * Display size in pixels, refreshed by getBitmapFromPath before it scales a background to fill
	 * the screen.
	 */
	int height;

	int width;

	// the last paused state
	static int pausedIndex = -1;

	/**
	 * Pixel offset of the first visible row when last paused, or -1 when there was no row.
	 * pausedConvoID names the chat it belongs to, and onResume restores the position only for that
	 * chat.
	 */
	static int pausedTop = -1;

	static String pausedConvoID = "0";

	/**
	 * True while the send button is held as a microphone. The recording thread loops while it
	 * stays true, and the touch listener clears it on release.
	 */
	public boolean isRecording = false;

	/**
	 * Proximity wake lock held while recording, so the screen turns off when the phone is at the
	 * ear. The recording thread releases it when it ends.
	 */
	public PowerManager.WakeLock wl = null;

	ItemAdapter itemAdapter;

	/**
	 * The message list. Each message row's tag is its message id, and receivers find visible rows
	 * by comparing those tags.
	 */
	ListView itemView;

	/**
	 * Set in onCreate when a contact starting with "11" has a social profile whose first device is
	 * named "SIB" or "SID", or when the chat id contains "sib-demo5". redrawDrafts then builds the
	 * SiB header and hides the usual compose buttons.
	 */
	boolean newSIBButton = false;

	public String newSIBID = "";

	/**
	 * Set before this screen launches one of its own screens, so that onUserLeaveHint keeps
	 * authorizedResume. onResume clears it.
	 */
	public static boolean skipHint = false;

	/** marks outgoing messages with >NODEPLOY> in their meta */
	public boolean noDeploy = false;

	/**
	 * From the "reverse" extra. refreshListView then walks messages from newest to oldest.
	 */
	public boolean reverseSort = false;

	/**
	 * The decoded background bitmap. getBitmapFromPath recycles the old one before decoding a new
	 * one.
	 */
	Bitmap image_bitmap;

	String str_picturepath;

	/**
	 * Shows the SMS segment counter in SMS mode. onAction also writes the text of ">STATUSBAR>"
	 * messages into it.
	 */
	public TextView smsCount;

	/**
	 * Set when the SiB header is built. sendMessage then skips automatic icons and shorthand.
	 */
	public boolean isSID = false;

	public Button btnSID = null;

	/**
	 * Receives "SIMPScreenOff". Unless noScreenOff is set, it stores the text being typed as a
	 * draft and closes the conversation.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			try
			{
				if ( noScreenOff )
					return;
				// keep the current draft, then close.
				SIMPBackgroundService.simpLog (0, "SCREENOFF", "GOT IT IN LIST");
				// getCurrent adds a draft only when there is text or an attachment.
				new Draft ().getCurrent ();
				finish ();
			}
			catch ( Exception nfe )
			{
				SIMPBackgroundService.sendBugReport (ct, nfe);
			}
		}
	};

	/**
	 * isOut and isArchived copy myChat.left and myChat.archived. refreshLabels refreshes them, and
	 * they hide the input and several menu items.
	 */
	public static boolean isOut;

	public static boolean isArchived;

	/** did we just send a message */
	public boolean justSentMessage = false;

	/**
	 * Saved drafts of this chat, persisted to the file drafts_<serverID> by saveDrafts and loaded
	 * by loadDrafts.
	 */
	public ArrayList<Draft> drafts = new ArrayList<Draft> ();

	// our new sib button
	Button messageSiB = null;

	// our name/title field
	public String meta = "";

	/**
	 * The message text view last tapped, tracked by the tap handler in populateView.
	 */
	public TextView lastLargeIcon = null;

	/**
	 * From the "searchID" extra. When it is not "0" or empty, only the message with that id is
	 * listed.
	 */
	public String searchID = "0";

	/**
	 * From the "users" extra. When it is not empty, only messages whose sender number appears
	 * inside this string are listed.
	 */
	public String userFilter = "";

	/**
	 * dstart and dend bound the listed message dates in milliseconds. A value of 0 leaves that
	 * side open.
	 */
	public long dstart = 0L;

	public long dend = 0L;

	public int myMax = 20;

	/**
	 * Strip of cards for the other active chats, rebuilt by refreshOthers.
	 */
	LinearLayout otherChats;

	boolean autoScroll = true;

	/**
	 * Holds the draft boxes, the SiB header, the "view full chat" button and the SMS-to-IM
	 * suggestion. redrawDrafts rebuilds it from scratch.
	 */
	LinearLayout draftLay;

	LinearLayout extraButtonLay;

	// if we warned we are offline from this activity
	boolean offlineWarned = false;

	/**
	 * Main-thread handler that runs updateTimes.
	 */
	private final Handler mHandler = new Handler ();

	/**
	 * Runs once a second from onResume until onPause removes it. It rewrites the wake countdowns
	 * and the times of messages whose time the user expanded.
	 */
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
					long absTime = (Long) one.getTag ();
					java.text.DateFormat reportDate = DateFormat.getTimeFormat (ct);
					String clocktime = reportDate.format (absTime);
					Date d3 = new Date ();
					// Splits the seconds left into hours, minutes and seconds. For example, 3725 s
					// gives 1, 2 and 5, shown as " 1h 02m 05s". With 125 s the hour is 0, so the
					// shorter form " 2m 05s" is used.
					long duration1 = (absTime - d3.getTime ()) / 1000;
					long duration12 = duration1 / 3600;
					long duration13 = duration1 - duration12 * 60L * 60L;
					long duration14 = duration13 / 60L;
					long duration15 = duration13 - 60L * duration14;
					String timestr2 = "%2dh %02dm %02ds";
					String formatted2 = String.format (timestr2, duration12, duration14, duration15);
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
					// populateView tags each time view with its message, so the text can be
					// rebuilt here from the message date.
					ObjectChatMessage sp = (ObjectChatMessage) one.getTag ();
					long startTime = (long) sp.date;
					String clocktime = fmtTime (
							(new Date ().getTime () - startTime) / 1000, startTime);
					String from_nick = "";
					if ( SIMPBackgroundService.getAssoc (
							SIMPBackgroundService.currentSIMPUser, sp.Sender, false).equals ("") )
						from_nick = sp.Sender;
					String theText = "";
					// Only messages whose time was expanded by a tap show any text. The others are
					// hidden.
					if ( sp.show_time )
						theText = theText + clocktime;
					if ( theText.equals ("") )
						one.setVisibility (View.GONE);
					else
						one.setVisibility (View.VISIBLE);
					one.setText (theText);

				}
				// Posting again keeps the one-second loop going. An exception before this line
				// skips the post, so the updates stop until onResume posts the runnable again.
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

	boolean lastOnline = false;

	boolean firstOnline = true;

	boolean skipScroll = false;

	/**
	 * Inserts a tapped emoticon into the edit box at the cursor as an [[I#id]] token, then
	 * re-renders the box through ImageCache so the token appears as its image.
	 */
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
				// Spans are cleared and the plain text rebuilt. For example, "hi there" with the
				// cursor at 3 and icon 12 becomes "hi [[I#12]]there", and the cursor moves to 3 +
				// 8 = 11, right after the token.
				edit.clearSpans ();
				String cont = edit.toString ();
				String id = "[[I#" + Integer.parseInt (iv.getTag ().toString ()) + "]]";
				String newStr = cont.substring (0, newPos) + id
						+ cont.substring (newPos, cont.length ());
				// now set it back at the place
				etMessage.setText (ImageCache.getSpannableString (
						ct, newStr, false, search, "0",
						null, 0));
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

	/**
	 * Receives "traitelSIMPIM" and sends whatever is in the edit box.
	 */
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

	/**
	 * Receives "ttmobilerec" and updates the status icon of a visible row. The icon is tagged with
	 * the message id. Action 1 shows read, 2 unread and 10 interim.
	 */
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
				// Action 0 carries no update.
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

	/**
	 * startRotation and stopRotation receive "ttmobilestart" and "ttmobilestop". They free the
	 * screen orientation or fix it so the sensor no longer rotates it.
	 */
	private final BroadcastReceiver startRotation = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			try
			{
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

	/**
	 * Receives "ttmobilechat" and tracks the connection state. firstOnline lets the first
	 * broadcast set lastOnline either way. Coming online enables the send button again.
	 */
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

    /**
     * Receives "ttmobileaction" with a message id, a chat id and an action code. Updates for other
     * chats can add a card to the active chats strip. Updates for this chat redraw one row when
     * they can and the whole list when they must.
     */
    private final BroadcastReceiver onAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try
            {
                String xmpp_mid = intent.getStringExtra("mid");
                if (xmpp_mid == null) xmpp_mid = "0";
                String xmpp_sid = intent.getStringExtra("sid");
                if (xmpp_sid == null) xmpp_sid = "0";
                int action = intent.getIntExtra("action", 0);
                intent.getStringExtra("extra");
                // For another chat, action 1 adds it to activeChats only if it is not an APP chat,
                // is in the current section, and its last message is an unread, non-diagnostic
                // message from someone else with new messages counted.
                if (!xmpp_sid.equals(myChat.serverID)) {
                    if (action == 1) {
                        boolean sec = (SIMPBackgroundService.currentSIMPUser.inSection == 1);
                        for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
                            if (SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(xmpp_sid)) {
                                if ((SIMPBackgroundService.currentSIMPUser.chats.get(i).business == sec)) {
                                    if (SIMPBackgroundService.currentSIMPUser.chats.get(i).meta.equals("APP"))
                                        return;
                                    ObjectChat ch = SIMPBackgroundService.currentSIMPUser.chats.get(i);

                                    int c = ch.messages.size();
                                    if ((c > 0) && (ch.messages.get(c - 1).meta.contains(">DIAG"))) {return;}
                                    if ((c > 0) && (ch.messages.get(c - 1).haveRead)) {return;}
                                    if ((c > 0) && (ch.messages.get(c - 1).Sender.equals(SIMPBackgroundService.currentSIMPUser.number))) {return;}
                                    if (ch.newMessages == 0)return;
                                    if (!ActivityViewConvoList.activeChats.contains(xmpp_sid)) ActivityViewConvoList.activeChats.add(xmpp_sid);

                                    refreshOthers();
                                }


                            }

                    }

                    return;
                }
                // Actions 1, 3, 4 and 5 first try to redraw just the visible row of the message. A
                // ">DIAG" message needs a full refresh in place, because diagnostics affect which
                // rows are listed.
                if ((action == 4) || (action == 5) || (action == 3) || (action == 1)) {
                    boolean found = false;
                    if ((!xmpp_mid.equals("0")) && (!xmpp_mid.equals(""))) {
                        for (int i = 0; i < itemView.getChildCount(); i++) {
                            View v = itemView.getChildAt(i);
                            String xid = (String) v.getTag();
                            if (xid.equals(xmpp_mid)) {
                                ObjectChatMessage pr = myChat.lookup.get(xmpp_mid);
                                if (pr != null) {
                                    ItemAdapter.populateView(v, pr);
                                    if (pr.meta.contains(">DIAG"))
                                        refreshListView(false);
                                    found = true;
                                    break;
                                }
                                // The row was found but the message is not in the lookup map yet,
                                // so the search stops and the steps below handle it.
                                break;
                            }
                        }
                    }
                    // A ">STATUSBAR>" message is never listed. Its text goes to smsCount instead.
                    if (!found) {
                        for (int i = 0; i < myChat.messages.size(); i++) {
                            if ((myChat.messages.get(i).messageID.equals(xmpp_mid)) && (myChat.messages.get(i).meta.contains(">STATUSBAR>"))) {
                                smsCount.setVisibility(View.VISIBLE);
                                smsCount.setText(myChat.messages.get(i).Message);
                                found = true;
                            }
                        }
                    }
                    if ((!found)) {
                        // A full rebuild scrolls to the end only when messages were added since
                        // the last draw, otherwise it keeps the position.
                        if (lastDrawn < myChat.messages.size()) refreshListView(true);
                        else refreshListView(false);
                    }


                } else {

                    refreshListView(true);
                }

            }
            catch (Exception e)
            {
                SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct, e);
            }
            catch (OutOfMemoryError e)
            {
                SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct, e);
            }
        }
    };
    /**
     * Receives "ttmobilecontact" and refreshes the avatars of visible rows, because a contact's
     * picture or profile changed.
     */
    private final BroadcastReceiver onBroadcast2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try
            {
                for (int i = 0; i < itemView.getChildCount(); i++) {
                    View v = itemView.getChildAt(i);
                    String xid = (String) v.getTag();
                    for (int j = 0; j < myChat.messages.size(); j++)
                        if (myChat.messages.get(j).messageID.equals(xid)) {
                            ItemAdapter.populateContact(v, myChat.messages.get(j));
                        }
                }
            }
            catch (Exception e)
            {
                SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct, e);
            }
            catch (OutOfMemoryError e)
            {
                SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct, e);
            }
        }
    };
    /**
     * Receives "ttmobiletyping" and switches the subject line to the typing notice and back.
     */
    private final BroadcastReceiver onTypeBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try
            {
                setTyping();
            }
            catch (Exception e)
            {
                SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct, e);
            }
            catch (OutOfMemoryError e)
            {
                SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct, e);
            }
        }
    };
    /**
     * Emoticon spans touched by a deletion. beforeTextChanged collects them, and afterTextChanged
     * deletes the rest of their token text.
     */
    private final ArrayList<ImageSpan> mEmoticonsToRemove = new ArrayList<ImageSpan>();
    public boolean queueImages = false;
    /**
     * Extra text appended to the subject line by setSubject.
     */
    public String subjectExtra = "";
    /**
     * Which rows refreshListView lists: 0 no filter, 1 pinned, 2 photos, 3 videos, 4 voice
     * messages, 5 any file, 6 diagnostics included. The values follow the order of the options in
     * showFilterPopup. onCreate reads the saved value from the chat's "filter" preference.
     */
    public int live_filter = 0;
    /**
     * From the "addimage" extra. onResume opens the image picker once and clears it.
     */
    public boolean toImages = false;
    /**
     * Child count of layback after its layout was set up. refreshWarnings removes only the views
     * added after these.
     */
    public int children = 0;
    /**
     * Receives "ttglobalwarning" and rebuilds the broadcast bars.
     */
    private final BroadcastReceiver onGlobalWarning = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            refreshWarnings();
        }
    };
    public Runnable memThread = null;
	/** is this a personal note to self **/
    public boolean personalNote = false;
    public long last_bottom = 0L;
    /**
     * Day, month and year of the last message listed by refreshListView, used to decide where a
     * date row is inserted. They are reset at the start of each rebuild.
     */
    int lastDay = 0;
    int lastMonth = 0;
    int lastYear = 0;

    /**
     * Requests 101, 102 and 103 are asked by launchTakePhoto, launchTakeVideo and
     * takeVSMSRecording. When the first permission is granted, the same action runs again and now
     * passes its permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission dialog pauses this screen, so returning from it must count as an
        // authorized resume.
        SIMPBackgroundService.authorizedResume = true;
        skipHint = true;
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) launchTakePhoto();
                break;
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) launchTakeVideo();
                break;
            case 103:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) takeVSMSRecording();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the voice message recorder. Without permission it asks and returns, and
     * onRequestPermissionsResult calls this again once permission is granted.
     */
    void takeVSMSRecording() {
        if (!ActivityGetPermissions.havePermission(ct, 103)) {
            skipHint = true;
            SIMPBackgroundService.authorizedResume = true;
            ActivityGetPermissions.askPermission(ct, 103);
            return;
        }
        // Stops playback of voice messages before recording starts.
        SIMPBackgroundService.stopAllVSMS = true;
        SIMPBackgroundService.authorizedResume = true;
        skipHint = true;
        PopupVSMSRecorder.tempVSMS = "";
        startActivity(new Intent(this, PopupVSMSRecorder.class));
    }

    /**
     * Without a video capture app the user gets a message box. Otherwise the recording returns
     * through request 11 in onActivityResult.
     */
    void launchTakeVideo() {
        if (!ActivityGetPermissions.havePermission(ct, 102)) {
            skipHint = true;
            SIMPBackgroundService.authorizedResume = true;
            ActivityGetPermissions.askPermission(ct, 102);
            return;
        }
        if (getPackageManager().queryIntentActivities(new Intent("android.media.action.VIDEO_CAPTURE"), PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
            try {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.novideoapp), this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SIMPBackgroundService.authorizedResume = true;
            skipHint = true;
            startActivityForResult(new Intent("android.media.action.VIDEO_CAPTURE"), 11);
        }
    }

    /**
     * Opens the camera app with an output file under global_path_images. The result comes back on
     * request 12, which attaches the file if it exists.
     */
    void launchTakePhoto() {
        if (!ActivityGetPermissions.havePermission(ct, 101)) {
            skipHint = true;
            SIMPBackgroundService.authorizedResume = true;
            ActivityGetPermissions.askPermission(ct, 101);
            return;
        }
        PackageManager pm = getPackageManager();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
            try {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.nocameraapp), ct);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                    + "/" + new Date().getTime() + "_" + SIMPBackgroundService.settings_number + ".jpg");
            // The file name is the current milliseconds, "_", the user's number and ".jpg", so two
            // shots never share a name.
            String name = new Date().getTime() + "_" + SIMPBackgroundService.settings_number + ".jpg";
            // Path of the image relative to external storage
            String relative = (SIMPBackgroundService.global_path_images + "/" + name)
                    .replace(Environment.getExternalStorageDirectory().toString() + "/", "");
            File file = new File(Environment.getExternalStorageDirectory(), relative);
            take_image_name = file.getAbsolutePath();
            // Before API 24 a file Uri can be passed. From API 24 the file is shared as a content
            // Uri through the app's FileProvider authority.
            if (Build.VERSION.SDK_INT < 24) {
                intent.putExtra("output", Uri.fromFile(file));
            } else {
                intent.putExtra("output", FileProvider.getUriForFile(this, "net.obletra.app.fileprovider", file));
            }
            SIMPBackgroundService.authorizedResume = true;
            skipHint = true;
            startActivityForResult(intent, 12);
        }
    }

    /**
     * Letters, digits and the apostrophe count as word characters when deciding whether a
     * shorthand match stands alone.
     */
    public static boolean isLetter(char check) {
        if (Character.isLetter(check)) return true;
        if (Character.isDigit(check)) return true;
        if (check == '\'') return true;
        return false;
    }


    /**
     * Builds the shorthand dictionary once per process. Later calls return at once. Entries are
     * applied in list order, so "u r l8r" becomes "you are later".
     */
    public static void initShortHand() {
        if (shortDict != null) return;
        shortDict = new ArrayList<ShortHand>();
        shortDict.add(new ShortHand("l8r", "later"));
        shortDict.add(new ShortHand("10q", "thank you"));
        shortDict.add(new ShortHand("ty", "thank you"));
        shortDict.add(new ShortHand("tx", "thanks"));
        shortDict.add(new ShortHand("@", "at"));
        shortDict.add(new ShortHand("u", "you"));
        shortDict.add(new ShortHand("w/e", "whatever"));
        shortDict.add(new ShortHand("ne", "any"));
        shortDict.add(new ShortHand("ne1", "anyone"));
        shortDict.add(new ShortHand("wb", "welcome back"));
        shortDict.add(new ShortHand("c", "see"));
        shortDict.add(new ShortHand("sw", "software"));
        shortDict.add(new ShortHand("s/w", "software"));
        shortDict.add(new ShortHand("b", "be"));
        shortDict.add(new ShortHand("2day", "today"));
        shortDict.add(new ShortHand("r", "are"));
        shortDict.add(new ShortHand("4ever", "forever"));
        shortDict.add(new ShortHand("10q", "thank you"));
        shortDict.add(new ShortHand("abt", "about"));
        shortDict.add(new ShortHand("bc", "because"));
        shortDict.add(new ShortHand("w", "with"));
        shortDict.add(new ShortHand("wo", "without"));
        shortDict.add(new ShortHand("w/o", "without"));
        shortDict.add(new ShortHand("rgr", "roger"));
        shortDict.add(new ShortHand("brb", "be right back"));
        shortDict.add(new ShortHand("otp", "on the phone"));
        shortDict.add(new ShortHand("h/o", "hold on"));
        shortDict.add(new ShortHand("ho", "hold on"));
        shortDict.add(new ShortHand("plz", "please"));

    }

    /**
     * Returns true at the first dictionary entry found as a whole word in the lower-cased text. It
     * needs initShortHand to have run, which onCreate does. SMS chats return false.
     */
    public boolean detectShortText(String in) {
        if (ActivityViewConvo.inSMS) return false;
        StringBuilder sb = new StringBuilder(in.toLowerCase());
        for (int i = 0; i < shortDict.size(); i++) {
            String find = shortDict.get(i).shortW;
            int start = 0;
            while (start != -1) {
                start = sb.indexOf(find, start);
                if (start == -1) break;
                int end = start + find.length();
                // A match preceded or followed by a word character is part of a longer word and is
                // skipped. For example, "bc" in "bcc" is followed by 'c', so it is left alone.
                if (start > 0) {
                    if (isLetter(sb.subSequence(start - 1, start).charAt(0))) {
                        start = end;
                        continue;
                    }
                }
                if (end < sb.length()) {
                    if (isLetter(sb.subSequence(end, end + 1).charAt(0))) {
                        start = end;
                        continue;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handler of the shorthand button. It expands the edit box text and hides the button.
     */
    public void procShortHand(View view) {
        if (ActivityViewConvo.inSMS) return;
        try {
            EditText et = (EditText) findViewById(R.id.convo_textmessage);
            String text = makeShortText(et.getText().toString());

            et.setText(ImageCache.getSpannableString(ct, text, false, "", null));
            btnShortHand.setVisibility(View.GONE);

        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        } catch (OutOfMemoryError e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }

    }

    /**
     * Expands shorthand words. sb keeps the original case, while sb2 is a lower-case copy used for
     * searching. Each replacement is made at the same index in both, so positions stay aligned.
     * "See U" becomes "See you". The expansions themselves are lower case.
     */
    public String makeShortText(String in) {
        try {
            StringBuilder sb = new StringBuilder(in);
            StringBuilder sb2 = new StringBuilder(in.toLowerCase());
            for (int i = 0; i < shortDict.size(); i++) {
                String find = shortDict.get(i).shortW;
                String replace = shortDict.get(i).longW;
                int start = 0;
                while (start != -1) {
                    start = sb2.indexOf(find, start);
                    if (start == -1) break;
                    int end = start + find.length();
                    if (start > 0) {
                        if (isLetter(sb2.subSequence(start - 1, start).charAt(0))) {
                            start = end;
                            continue;
                        }
                    }
                    if (end < sb2.length()) {
                        if (isLetter(sb2.subSequence(end, end + 1).charAt(0))) {
                            start = end;
                            continue;
                        }
                    }
                    sb.replace(start, start + find.length(), replace);
                    sb2.replace(start, start + find.length(), replace);
                    // The search continues after the inserted text, so an expansion is not matched
                    // again.
                    start += replace.length();
                }
            }
            return (sb.toString());
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        } catch (OutOfMemoryError e) {
            SIMPBackgroundService.sendBugReport(ct, e);

        }
        // On failure the input is returned unchanged.
        return in;
    }

    /**
     * Reads drafts_<serverID>: an int version, an int count, then that many Drafts in Draft.save
     * order. If reading fails, the file is deleted so the next open starts clean.
     */
    public void loadDrafts()
    {
        try
        {
            File file = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/drafts_" + ActivityViewConvo.myChat.serverID);
            if (file.exists()) {
                try (FileInputStream fileIn =  new FileInputStream(file);
                     ObjectInputStream in = new ObjectInputStream(fileIn)) {
                    // The version number is read and skipped.
                    in.readInt(); //version
                    int size=in.readInt();
                    drafts.clear();
                    for (int i = 0; i < size; i++) drafts.add(new Draft(in));
                }
            }
            // redrawDrafts also builds the SiB header and the search button, so it runs even when
            // no draft file exists.
            redrawDrafts();
        }
        catch (Exception e)
        {
            new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/drafts_" + ActivityViewConvo.myChat.serverID).delete();
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/drafts_" + ActivityViewConvo.myChat.serverID).delete();
            e.printStackTrace();
        }
    }
    /**
     * Overwrites the draft file with version 1 and the whole current list, and stores the count on
     * the chat.
     */
    public void saveDrafts() {
        try {
            File file = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/drafts_" + ActivityViewConvo.myChat.serverID);
            FileOutputStream fileOut = new FileOutputStream(file);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeInt(1); //version
            out.writeInt(drafts.size());
            for (int i = 0; i < drafts.size(); i++) drafts.get(i).save(out);
            out.close();
            myChat.drafts=drafts.size();
        }
        catch (Exception e)
        {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
        catch (OutOfMemoryError e)
        {
            SIMPBackgroundService.sendBugReport(ct, e);
        }

    }
	
	
	/**
	 * Rebuilds draftLay. SiB chats get a header with a keyboard toggle, an install button and a
	 * help button. In a search view a "view full chat" button replaces the drafts. Otherwise each
	 * draft gets a box with use and discard buttons, and SMS chats may get a suggestion to switch
	 * to IM.
	 */
	public void redrawDrafts()
	{
		try {
			
			draftLay.removeAllViews();


			ImageView imgsibstar=(ImageView)findViewById(R.id.chat_btn_sib);
			
			imgsibstar.setVisibility(View.GONE);
			
			
			Log.e("IS SIB BUTTON"," THE VALUE OF IS SIB BUTTON IS "+newSIBButton);
			// Read-only chats hide the input field and the system menu button.
			if(myChat.readOnly>0)
			{
				LinearLayout inp=(LinearLayout)findViewById(R.id.convo_inputfield);
				inp.setVisibility(View.GONE);
				
				ImageView img=(ImageView)findViewById(R.id.toptab_sysmenu);
				img.setVisibility(View.GONE);
			}
			
			
			if(newSIBButton && myChat.readOnly==0)
			{
				// Per-chat preferences "chat-<serverID>". The "keyboard" value 0 keeps the input
				// hidden under the SiB header, and the keyboard button flips and stores it.
				SharedPreferences cSettings=getSharedPreferences("chat-"+ActivityViewConvo.myChat.serverID, 0);				
				int keyboardEnabled=cSettings.getInt("keyboard", 0);
				
				if(keyboardEnabled==0)
				{				
					LinearLayout inp=(LinearLayout)findViewById(R.id.convo_inputfield);
					inp.setVisibility(View.GONE);
				}
				
				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.HORIZONTAL);


				
					
				Button incomebutton = new Button(this);
				messageSiB=incomebutton;
				incomebutton.setVisibility(Button.VISIBLE);
				incomebutton.setBackgroundResource(R.drawable.sibkeyboard);
				incomebutton.setOnClickListener(new View.OnClickListener()
				{			
				public void onClick(View v)
				{
				try{
						LinearLayout inp=(LinearLayout)findViewById(R.id.convo_inputfield);
						if(inp.getVisibility()==View.VISIBLE)
						{
							inp.setVisibility(View.GONE);
							
							SharedPreferences cSettings=getSharedPreferences("chat-"+ActivityViewConvo.myChat.serverID, 0);
							SharedPreferences.Editor cEdit=cSettings.edit();
							cEdit.putInt("keyboard", 0);
							cEdit.commit();
						}
						else
						{
							inp.setVisibility(View.VISIBLE);
							
							SharedPreferences cSettings=getSharedPreferences("chat-"+ActivityViewConvo.myChat.serverID, 0);
							SharedPreferences.Editor cEdit=cSettings.edit();
							cEdit.putInt("keyboard", 1);
							cEdit.commit();
						}
				}catch(Exception e)
				{
	        		SIMPBackgroundService.sendBugReport(ct, e);
				}
					
				} });
					
					
				
				
				ViewGroup.LayoutParams llparamst=null; // need this to define how to add to ll
				
				int logicalDensity = getResources().getDisplayMetrics().densityDpi/160;
				
				// Button with wrap width and a height of 70 density units
				float dpDimension2 = 70.0f;
				// densityDpi / 160 is an integer division done before multiplying by 70. For
				// example, 480 dpi gives 3 * 70 = 210 px, while 420 dpi gives 2 * 70 = 140 px.
				int pixels2 = (int) (getResources().getDisplayMetrics().densityDpi/160 * dpDimension2);
				llparamst = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,pixels2);



				// Center the content horizontally
				draftLay.setGravity(Gravity.CENTER_HORIZONTAL);
				
				// Set the padding of the box
				draftLay.setPadding(30, 10, 30, 10);
				
				
				
				
				
					Button helpbutton = new Button(this);
					helpbutton.setVisibility(Button.VISIBLE);
					helpbutton.setBackgroundResource(R.drawable.bookinfo); 
					helpbutton.setText(""); 	
					helpbutton.setOnClickListener(new View.OnClickListener()
					{			
					public void onClick(View v)
					{
					try{
						
						Intent selfIntent = new Intent(ActivityViewConvo.ct, ActivitySiBGUI.class);
						
						selfIntent.putExtra("cid",ActivityViewConvo.myChat.serverID);
						selfIntent.putExtra("sib",newSIBID);	
						selfIntent.putExtra("help",true);	
						           	
						ActivityViewConvo.ct.startActivity(selfIntent);
					}catch(Exception e)
					{
		        		SIMPBackgroundService.sendBugReport(ct, e);
					}
						
					} });


				// SIB header button
				Button incomebutton2 = new Button(this);
				incomebutton2.setVisibility(Button.VISIBLE);
				incomebutton2.setText(Html.fromHtml("Install a <b>new</b> SiB App!")); 
				incomebutton2.setTextSize(22);
				incomebutton2.setPadding(0, 40, 0, 40);
				incomebutton2.setBackgroundResource(R.drawable.shape_button_program);
				incomebutton2.setTextColor(Color.BLACK);
				// isSID makes sendMessage skip the icon and shorthand steps for this chat.
				isSID=true;
				btnSID=incomebutton2;
				incomebutton2.setOnClickListener(new View.OnClickListener()
				{			
				public void onClick(View v)
				{
				try{					
					
					Intent selfIntent = new Intent(ActivityViewConvo.ct, ActivitySiBGUI.class);
					
					// Pass in the chat ID into the callback
					selfIntent.putExtra("cid",ActivityViewConvo.myChat.serverID);
					selfIntent.putExtra("sib",newSIBID);	
						           	
					ActivityViewConvo.ct.startActivity(selfIntent);

				}catch(Exception e)
				{
	        		SIMPBackgroundService.sendBugReport(ct, e);
				}
				catch (OutOfMemoryError e) {
	        		SIMPBackgroundService.sendBugReport(ct, e);
	    		}
					
				} });
				
				LinearLayout.LayoutParams parmLeft   = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams parmRight  = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parmLeft.gravity = Gravity.BOTTOM | Gravity.LEFT;
				parmRight.gravity = Gravity.BOTTOM | Gravity.RIGHT;
							
				// Now set up the invisible spacers that hold the SIB Button

				LinearLayout.LayoutParams sparamst=null;
							
				// Two weight-1 spacers take the free width equally, which centres the install
				// button between the keyboard button on the left and the help button on the right.
				sparamst = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
				sparamst.weight = 1;				
				Space spacer1 = new Space(this);
				Space spacer2 = new Space(this);
				// add views to layout: keyboard button on the left
				ll.addView(incomebutton,parmLeft);


				// space						
				ll.addView(spacer1,sparamst);
				// SIB button in the middle
				ll.addView(incomebutton2,llparamst);
				// space						
				ll.addView(spacer2,sparamst);
				// add book button
				ll.addView(helpbutton,parmRight);
				
									// Hide the Book button on SIBs when no sib_app_id is stored
									if(myChat.sib_app_id==null || myChat.sib_app_id.equals(""))
									{
										// INVISIBLE rather than GONE keeps the help button's
										// width, so the middle button stays centred.
										helpbutton.setVisibility(Button.INVISIBLE);
									}									

				
				// Fill the width
				LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);				

				draftLay.addView(ll,mLayoutParams); // add sib header to main view 


				// SiB chats hide the lock, clock, attach and icon buttons and show the star
				// instead.
				ImageView lock=(ImageView)findViewById(R.id.chat_btn_lock);
				ImageView clock=(ImageView)findViewById(R.id.chat_btn_clock);
				ImageView attach=(ImageView)findViewById(R.id.chat_btn_attach);
				ImageView simplets=(ImageView)findViewById(R.id.chat_btn_simplets);
				
				lock.setVisibility(View.GONE);
				clock.setVisibility(View.GONE);
				attach.setVisibility(View.GONE);
				simplets.setVisibility(View.GONE);
	
				imgsibstar.setVisibility(View.VISIBLE);


			}
			
			
			// While a search is active, drafts are not shown. This button reopens the chat without
			// search extras and closes the filtered view.
			if(!search.equals(""))
			{
				Button viewAll=new Button(this);
				viewAll.setVisibility(Button.VISIBLE);
				viewAll.setText(getString(R.string.viewfullchat));
				viewAll.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) {
						try{
							Intent selfIntent = new Intent(ct, ActivityViewConvo.class);
							selfIntent.putExtra("convoID",myChat.serverID);
				    	
							SIMPBackgroundService.authorizedResume=true;
							skipHint=true;
							startActivity(selfIntent);
							finish(); 
						}catch(Exception e)
			    		{
			        		SIMPBackgroundService.sendBugReport(ct, e);
			    		}
						catch(OutOfMemoryError e)
			    		{
			        		SIMPBackgroundService.sendBugReport(ct, e);
			    		}
					}     
				
				});
				
				draftLay.addView(viewAll);
				return;
			}
			
			
			// One box per draft: the first 100 characters of the text followed by "...", the
			// number of attachments, and use and discard buttons. A 150-character draft shows 100
			// characters.
			for(int i=0; i<drafts.size(); i++)
			{
				final Draft dr=drafts.get(i);
				
				LinearLayout lay1=new LinearLayout(this);
				lay1.setOrientation(LinearLayout.VERTICAL);
				lay1.setBackgroundColor(0xCFAFAF50);
				lay1.setVisibility(LinearLayout.VISIBLE);
				
				TextView draftMes=new TextView(this);
				draftMes.setVisibility(TextView.VISIBLE);
				
				String dispMsg=getString(R.string.draftfield)+":\n";
				if(dr.message.length()>100)
					dispMsg+=dr.message.substring(0, 100)+"...";
				else
					dispMsg+=dr.message;
				dispMsg+="\n";
				
				if(dr.attachments.size()>0)
					dispMsg+=dr.attachments.size()+" "+getString(R.string.attachments)+"\n";
				
				draftMes.setText(ImageCache.getSpannableString(ct, dispMsg, false, "", null));
				
				lay1.addView(draftMes);
				
				LinearLayout hbox=new LinearLayout(this);
				hbox.setVisibility(LinearLayout.VISIBLE);
				hbox.setOrientation(LinearLayout.HORIZONTAL);
				
				
				Button use=new Button(this);
				use.setVisibility(Button.VISIBLE);
				use.setText(getString(R.string.usedraft));
				use.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View arg0) {
						try{
							dr.use();
						}catch(Exception e)
			    		{
			        		SIMPBackgroundService.sendBugReport(ct, e);
			    		}
						catch(OutOfMemoryError e)
			    		{
			        		SIMPBackgroundService.sendBugReport(ct, e);
			    		}
					}
					
				});
				hbox.addView(use);
				
				

				Button delete=new Button(this);
				delete.setVisibility(Button.VISIBLE);
				delete.setText(getString(R.string.discarddraft));
				delete.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View arg0) {
						try{
							
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
							        
							        	
							        	try{
											dr.delete();
										}catch(Exception e2)
							    		{
							        		SIMPBackgroundService.sendBugReport(ct, e2);
							    		}
										catch(OutOfMemoryError e2)
							    		{
							        		SIMPBackgroundService.sendBugReport(ct, e2);
							    		}
							        
							    }
							};
							String ms=getString(R.string.confirmdeldraft);
							
							SIMPBackgroundService.Prompt(ms, ct, dialogClickListener, "recallmessage");
							
							
						}catch(Exception e)
			    		{
			        		SIMPBackgroundService.sendBugReport(ct, e);
			    		}
						catch(OutOfMemoryError e)
			    		{
			        		SIMPBackgroundService.sendBugReport(ct, e);
			    		}
					}
					
				});
				hbox.addView(delete);
				

				
				lay1.addView(hbox);
				
				draftLay.addView(lay1);
			}
			
			
			// For SMS chats, verify runs on a background thread for the first contact. A result
			// other than null, "" or "0" shows a suggestion to continue by IM, which passes that
			// result to DeDupe as contacts.
			if(ActivityViewConvo.inSMS)
			{
				Thread t=new Thread(new Runnable()
				{
					@Override
					public void run()
				{
					try{
						final String v = SIMPBackgroundService.verify(ActivityViewConvo.myChat.contacts.get(0));
						
						if(v==null)
							return;
						if(v.equals("0") || v.equals(""))
							return;
				        // Views may only be changed on the UI thread, so the suggestion box is
				        // built there.
				        runOnUiThread(new Runnable()
				        {
				            @Override
				            public void run() 
				            {
				            	
				            	try{
									final LinearLayout lay1=new LinearLayout(ct);
									lay1.setOrientation(LinearLayout.VERTICAL);
									lay1.setBackgroundColor(0xCF5FAFF0);
									lay1.setVisibility(LinearLayout.VISIBLE);
									
									TextView draftMes=new TextView(ct);
									draftMes.setVisibility(TextView.VISIBLE);
									
									draftMes.setText(getString(R.string.useiminstead));
									
									lay1.addView(draftMes);
									
									LinearLayout hbox=new LinearLayout(ct);
									hbox.setVisibility(LinearLayout.VISIBLE);
									hbox.setOrientation(LinearLayout.HORIZONTAL);
									
									
									Button use=new Button(ct);
									use.setVisibility(Button.VISIBLE);
									use.setText(getString(R.string.gotoim));
									use.setOnClickListener(new View.OnClickListener()
									{

										@Override
										public void onClick(View arg0) {
											try{
												Intent dedupeIntent = new Intent(ct, DeDupe.class);
												dedupeIntent.putExtra("title", "");
												dedupeIntent.putExtra("contacts",v);
												dedupeIntent.putExtra("noSMS", true);
												ActivityViewConvo.skipHint=true;
												SIMPBackgroundService.authorizedResume=true;
												startActivity(dedupeIntent);
												finishMe();
											}catch(Exception e)
								    		{
								        		SIMPBackgroundService.sendBugReport(ct, e);
								    		}
											catch(OutOfMemoryError e)
								    		{
								        		SIMPBackgroundService.sendBugReport(ct, e);
								    		}
										}
										
									});
									hbox.addView(use);
									
									Button judgeJudy=new Button(ct);
									judgeJudy.setVisibility(Button.VISIBLE);
									judgeJudy.setText(getString(R.string.continuewithsms));
									judgeJudy.setOnClickListener(new View.OnClickListener()
									{

										@Override
										public void onClick(View arg0) {
											try{
												// Continuing with SMS just removes the suggestion
												// box.
												draftLay.removeView(lay1);
											}catch(Exception e)
								    		{
								        		SIMPBackgroundService.sendBugReport(ct, e);
								    		}
											catch(OutOfMemoryError e)
								    		{
								        		SIMPBackgroundService.sendBugReport(ct, e);
								    		}
										}
										
									});
									hbox.addView(judgeJudy);
									
	
									
									lay1.addView(hbox);
									
									draftLay.addView(lay1);
				            	}catch(Exception e)
					    		{
					        		SIMPBackgroundService.sendBugReport(ct, e);
					    		}
								catch(OutOfMemoryError e)
					    		{
					        		SIMPBackgroundService.sendBugReport(ct, e);
					    		}
				            
				            			
				            }
				        });
					}catch(Exception e)
		    		{
		        		SIMPBackgroundService.sendBugReport(ct, e);
		    		}
					catch(OutOfMemoryError e)
		    		{
		        		SIMPBackgroundService.sendBugReport(ct, e);
		    		}
					}
				});
				t.start();
			}
		}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
	
	
	public void finishMe()
	{
		try{
		finish();
		}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
	}


	
	/**
	 * Opens the gallery for a background picture. The result comes back on request 15.
	 */
	public void showBackgroundGallery()
	{
		try{
			Intent galleryIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// start the gallery pick Intent
			SIMPBackgroundService.authorizedResume=true;
			skipHint=true;
			startActivityForResult(galleryIntent, 15);
		}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
	
    /**
     * With no background stored for this chat it goes straight to the gallery. Otherwise a dialog
     * offers a new picture or removing the current one.
     */
    public void setBackground() {

    	try {
    		
			str_picturepath=s_path.getString("image_path"+SIMPBackgroundService.ttid+"_"+myChat.serverID, "");
			
			if(str_picturepath.equals(""))
			{
				showBackgroundGallery();
				return;
			}
			
	        AlertDialog alertDialog=new AlertDialog.Builder(ct).create();
	        
	        
	        alertDialog.setCancelable(true);
	        
	        alertDialog.setMessage(getString(R.string.selectbgsource));
	    
	        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.loadfromgallery), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	try{
		                dialog.dismiss();
		                showBackgroundGallery();
	            	}catch(Exception e)
	        		{
	            		SIMPBackgroundService.sendBugReport(ct, e);
	        		}
	        		catch(OutOfMemoryError e)
	        		{
	            		SIMPBackgroundService.sendBugReport(ct, e);
	        		}
	            }
	        });
	        
	        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.removebg), new DialogInterface.OnClickListener() {
	            @SuppressWarnings("deprecation")
				public void onClick(DialogInterface dialog, int which) {
	            	try{
		                dialog.dismiss();
		                // Remove the background
		                s_path.edit().putString("image_path"+SIMPBackgroundService.ttid+"_"+myChat.serverID, "").commit();
		                layback.setBackgroundDrawable(null);
	            	}catch(Exception e)
	        		{
	            		SIMPBackgroundService.sendBugReport(ct, e);
	        		}
	        		catch(OutOfMemoryError e)
	        		{
	            		SIMPBackgroundService.sendBugReport(ct, e);
	        		}
	            }
	        });
	        
	       
	
	        alertDialog.show();
    	}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
    }

	@
	Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig)
	{
		try{
		super.onConfigurationChanged(newConfig);
		}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
	}
	/**
	 * Saves the scroll position for onResume, stores the typed text as a draft if the screen is
	 * finishing, stops the time updates, lets notifications for this chat through again, and tells
	 * the service the chat is no longer live (2, where onResume sends 1).
	 */
	@
	Override
	public void onPause()
	{
		super.onPause();
		
		isRecording=false;
		
		amIPaused=true;
		try{
			// save index and top position
			if(itemView!=null)
			{
				pausedIndex = itemView.getFirstVisiblePosition();
				View v = itemView.getChildAt(0);
				pausedConvoID=myChat.serverID;
				// The offset is measured from the list padding, so a first row partly scrolled off
				// the top gives a negative number.
				pausedTop = (v == null) ? -1 : v.getTop() - itemView.getPaddingTop();
			}
			else
			{
				pausedIndex=-1;
				pausedTop=-1;
				pausedConvoID="0";
			}			
			
			
			if(isFinishing())
			{
				Draft d=new Draft();
		
				d.getCurrent();
			}
			
			mHandler.removeCallbacks(updateTimes);
			
			lastChat=myChat;

			// "0" means no chat has its notifications suppressed.
			SIMPBackgroundService.noNotificationChat="0"; // allow in alerts again
			SIMPBackgroundService.notifyLiveConvo(myChat.serverID, 2);
		}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		
	}
	
	/**
	 * Called when the user leaves for the home screen or another app. Unless this screen launched
	 * its own activity (skipHint), authorizedResume is cleared, so the next onResume relocks
	 * messages and closes the chat.
	 */
	@Override
	public void onUserLeaveHint()
	{
		try{
		    super.onUserLeaveHint();
		    
		    if(!skipHint)
		    {
		    	
			       SIMPBackgroundService.authorizedResume=false;
		    }
		}catch(Exception e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
		catch(OutOfMemoryError e)
		{
    		SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * The first back press only closes an open popup. Otherwise the screen closes and
	 * notifications for the chat are allowed again. Voice log chats return right after the default
	 * back handling.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (popUp != null) {
				popUp.dismiss();
				popUp = null;
				onReplaceView = null;
			} else {
				super.onBackPressed();
				if (myChat.serverID.startsWith("voicelog")) {
					return;
				}
				SIMPBackgroundService.noNotificationChat = "0";
				SIMPBackgroundService.authorizedResume = true;
				ActivityViewConvo.this.finish();
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * difference is seconds from timestamp to now, and timestamp is in milliseconds. A negative
	 * difference in an SMS chat is a scheduled send. For example, -5400 gives "in 1 hours and 30
	 * minutes", with an "s" appended unless the minute count is 1, prefixed by the scheduled text.
	 * Past times give "less than a minute ago" below 60 s, then minutes, then hours, and from
	 * 86400 s on the time of day.
	 */
	public static String fmtTime(long difference, long timestamp) {
		String logLine = "";
		boolean sched = false;
		try {
			if (difference < 0 && inSMS) {
				sched = true;
				difference = Math.abs(difference);
				if (difference < 60) {
					logLine = ct.getString(R.string.inlessthanaminute); // in less than a minute
				} else if (difference < 3600) {
					long hrDiff = difference / 60;
					logLine = ct.getString(R.string.in) + " " + Long.toString(hrDiff).concat(" " + ct.getString(R.string.minutes));
				} else if (difference < 86400) {
					long hrDifference = (difference / 60 / 60);
					logLine = ct.getString(R.string.in) + " " + Long.toString(hrDifference).concat(" " + ct.getString(R.string.hours));
					long minuteDifference = difference - (difference / 60 / 60 * 60 * 60);
					logLine += " " + ct.getString(R.string.xand) + " " + (minuteDifference / 60) + " " + ct.getString(R.string.minutes);
					logLine = logLine + ((minuteDifference / 60 != 1) ? "s" : "");
				} else {
					Date date = new Date();
					date.setTime(timestamp);
					logLine = DateFormat.getDateFormat(ct).format(date);
				}
			} else if (SIMPBackgroundService.currentSIMPUser.showFullTime) {
				Date date = new Date();
				date.setTime(timestamp);
				logLine = DateFormat.getDateFormat(ct).format(date) + " at " + DateFormat.getTimeFormat(ct).format(date);
			} else if (difference < 60) {
				logLine = ct.getString(R.string.lessthanaminuteago); // less than a minute ago
			} else if (difference < 3600) {
				logLine = Long.toString(difference / 60).concat(" " + ct.getString(R.string.minutesago)); // x minutes ago
			} else if (difference < 86400) {
				logLine = Long.toString(difference / 3600).concat(" " + ct.getString(R.string.hoursago)); // x hours ago
			} else {
				Date date = new Date();
				date.setTime(timestamp);
				logLine = DateFormat.getTimeFormat(ct).format(date);
			}
			if (sched) {
				logLine = ct.getString(R.string.scheduledtodeliver) + " " + logLine;
			}
			return logLine;
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
		// An empty string is returned after a failure is reported.
		return "";
	}

	/**
	 * Shows or hides the time of the message in bubble v (tagged with its message): its first
	 * child is the time view, which updateTimes keeps current while the time is shown.
	 */
	public static void expandTime (View v)
	{
		ObjectChatMessage pr = (ObjectChatMessage) v.getTag ();
		pr.show_time = !pr.show_time;
		View child = ((ViewGroup) v).getChildAt (0);
		// The time view is the first child of the bubble and is tagged with the same message
		// object. A bubble without it only has its flag toggled.
		if ( child instanceof TextView && child.getTag () == pr )
		{
			TextView txt = (TextView) child;
			if ( pr.show_time )
			{
				txt.setText (fmtTime ((new Date ().getTime () - pr.date) / 1000, pr.date));
				txt.setVisibility (View.VISIBLE);
			}
			else
			{
				txt.setText ("");
				txt.setVisibility (View.GONE);
			}
		}
	}

	/**
	 * Runs on every return to the chat: it checks that the chat and the user still exist and that
	 * the resume is authorized, then redraws, restores the scroll position, updates typing, icons
	 * and notifications, takes in file selections, and tells the service the chat is live.
	 */
	@Override
	public void onResume() {
		super.onResume();
		amIPaused = false;
		try {
			SIMPBackgroundService.wifiMeasure = "";
			noScreenOff = false;
			skipHint = false;
			mHandler.postDelayed(updateTimes, 1000);

			if (ActivityViewConvo.myChat == null) {
				ActivityViewConvo.this.finish();
				return;
			}

			if (SIMPBackgroundService.currentSIMPUser == null) {
				Intent nextIntent = new Intent(ActivityViewConvo.this, ActivityStartup.class);
				nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(nextIntent);
				ActivityViewConvo.this.finish();
				return;
			}
			SIMPBackgroundService.noNotificationChat = ActivityViewConvo.myChat.serverID;

			// Coming back without authorization, for example after the home screen, clears
			// temporary storage, hides locked messages, relocks every password-protected message
			// and closes the chat.
			if (!SIMPBackgroundService.authorizedResume) {
				SIMPBackgroundService.clearTempStorage();
				SIMPBackgroundService.showLocked = false;
				for (int i = 0; i < ActivityViewConvo.myChat.messages.size(); i++) {
					if (ActivityViewConvo.myChat.messages.get(i).pass_password.equals("")) {
						ActivityViewConvo.myChat.messages.get(i).pass_unlocked = true;
					} else {
						ActivityViewConvo.myChat.messages.get(i).pass_unlocked = false;
					}
				}
				ActivityViewConvo.this.finish();
				return;
			}

			refreshOthers();
			refreshLabels();

			// When nothing was added since the last draw, the list is rebuilt in place and the
			// saved offset is applied below. Otherwise it is rebuilt at the end.
			if (pausedTop != -1 && ActivityViewConvo.lastDrawn == ActivityViewConvo.myChat.messages.size()) {
				refreshListView(false);
			} else {
				refreshListView(true);
				ActivityViewConvo.lastDrawn = ActivityViewConvo.myChat.messages.size();
			}

			SIMPBackgroundService.simpLog(0, "Paused values are", "top " + pausedTop + "  and  " + pausedIndex);
			itemView.clearFocus();
			// The saved position is restored only for the same chat. Another chat, or no saved
			// row, goes to the last row.
			if (pausedTop > -1 && pausedConvoID.equals(myChat.serverID)) {
				itemView.setSelectionFromTop(pausedIndex, pausedTop);
			} else if (!pausedConvoID.equals(myChat.serverID) || pausedTop == -1) {
				itemView.setSelection(itemView.getCount() - 1);
				pausedTop = -1;
			}

			setTyping();
			populateIcons();

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(4);

			// Pending notifications of this chat are removed. The index steps back after a removal
			// so the element that moved into its place is also checked.
			for (int i = 0; i < SIMPBackgroundService.pendingNotifications.size(); i++) {
				if (SIMPBackgroundService.pendingNotifications.get(i).convo_id.equals(ActivityViewConvo.myChat.serverID)) {
					SIMPBackgroundService.pendingNotifications.remove(i);
					i--;
				}
			}

			refreshWarnings();
			if (refreshUnlock) {
				refreshUnlock = false;
				// Redraw visible rows whose messages have been unlocked
				itemView.postDelayed(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < itemView.getChildCount(); i++) {
							View v = itemView.getChildAt(i);
							final String tagger = (String) v.getTag();
							for (int j = 0; j < ActivityViewConvo.myChat.messages.size(); j++) {
								if (ActivityViewConvo.myChat.messages.get(j).messageID.equals(tagger)) {
									if (ActivityViewConvo.myChat.messages.get(j).pass_unlocked) {
										ItemAdapter.populateView(v, ActivityViewConvo.myChat.messages.get(j));
									}
									break;
								}
							}
						}
					}
				}, 200);
			}

			// The file selector screens return their picks through MainActivity's static fields.
			// Each path is attached once through attachIfNew, then the selection state is reset so
			// it is not attached again on a later resume.
			if (MainActivity.selectionMade) {
				if (!MainActivity.selectionPath.equals("")) {
					String filePath = MainActivity.selectionPath;
					if (filePath.length() == 0) {
						return;
					}
					attachIfNew(filePath);
					refreshLabels();
				}
				if (MainActivity.multiSelection != null) {
					for (int i = 0; i < MainActivity.multiSelection.length; i++) {
						String filePath = MainActivity.multiSelection[i];
						if (filePath.length() == 0) {
							return;
						}
						attachIfNew(filePath);
						refreshLabels();
					}
				}
				ListFileListNew.withThumbnails = true;
				MainActivity.selectionMade = false;
				MainActivity.selectionPath = "";
				MainActivity.multiSelection = null;
				MainActivity.filters = new ArrayList<>();
			}

			// The "addimage" extra opens the image grid once. Its item count comes from the
			// "settingRecentDisplay" preference, 30 by default.
			if (toImages) {
				SharedPreferences pref = ActivityViewConvo.ct.getSharedPreferences("prefs_" + SIMPBackgroundService.ttid,
						Context.MODE_PRIVATE);
				String maxItem = pref.getString("settingRecentDisplay", "30");
				int maxItemCount = Integer.parseInt(maxItem);
				GridFileListNew.maxItems = maxItemCount;
				SIMPBackgroundService.simpLog(0, "FILE SET", "Max items " + GridFileListNew.maxItems);

				MainActivity.filters = SIMPBackgroundService.currentSIMPUser.galleryFilters;
				SIMPBackgroundService.authorizedResume = true;
				skipHint = true;
				Intent nextIntent = new Intent(ActivityViewConvo.ct, GridFileListNew.class);
				nextIntent.putExtra("extType", "|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|");
				nextIntent.putExtra("multi", true);
				nextIntent.putExtra("bare", false);

				startActivity(nextIntent);
				toImages = false;
			}
			SIMPBackgroundService.notifyLiveConvo(ActivityViewConvo.myChat.serverID, 1);
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Builds the subject line from the subject or a "no subject" text, a memo mark or "with"
	 * followed by the first contact, a secured mark for ">L4>" chats, and subjectExtra. For
	 * example, three counted contacts give "with A and 2 others". Voice log chats show their own
	 * title instead.
	 */
	public void setSubject() {
		try {
			TextView subjectOut = (TextView) findViewById(R.id.convo_subject);

			if (ActivityViewConvo.myChat.serverID.startsWith("voicelog")) {
				subjectOut.setText(getString(R.string.voicelog));
				return;
			}

			int contactCount = myChat.contacts.size();
			String s = ActivityViewConvo.myChat.subject;
			if (s.equals("")) {
				s = getString(R.string.nosubject);
			}

			String txt = "";
			if (myChat.convo_type == 3) {
				txt = " - " + getString(R.string.memo);
			} else {
				if (newSIBButton) {
					s = ActivityViewConvo.myChat.subject;
				} else {
					// These contacts are not counted as participants
					for (int j = 1; j < myChat.contacts.size(); j++) {

						if (myChat.contacts.get(j).equals("1110000000842326")) {
							contactCount--;
						}

						if (myChat.contacts.get(j).equals("1110000000960640")) {
							contactCount--;
						}

						if (myChat.contacts.get(j).equals("1110000000792986")) {
							contactCount--;
						}

						if (myChat.contacts.get(j).equals("1110000001901255")) {
							contactCount--;
						}

					}
					// One counted contact shows only that name. With more, the first contact is
					// named and the rest are counted as others.
					if (contactCount == 1) {
						txt = " - " + getString(R.string.xwith) + " " + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, myChat.contacts.get(0), false);
					} else if (contactCount > 1) {
						contactCount = contactCount - 1;
						txt = " - " + getString(R.string.xwith) + " " + SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, myChat.contacts.get(0), false) + " " + getString(R.string.xand)
								+ " " + contactCount + " " + getString(R.string.others);
					}
				}
			}

			if (myChat.meta.contains(">L4>")) {
				txt = " " + getString(R.string.secured) + " " + txt;
			}

			String setter = s + (txt) + subjectExtra;
			subjectOut.setText(setter);
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * While the service reports typing, the subject line shows who is typing. Otherwise setSubject
	 * restores the normal line.
	 */
	public void setTyping() {
		try {
			TextView subjectOut = (TextView) findViewById(R.id.convo_subject);
			if (SIMPBackgroundService.isTyping == 0) {
				setSubject();
			} else {
				subjectOut.setText(ActivityViewConvo.myChat.subject + " - " + SIMPBackgroundService.whoIsTyping + " " + getString(R.string.istyping));
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Deletes a message and its replies (messages whose parent_id is its id), either only on this
	 * device or on every device. Downloads of file replies are stopped, and with deleteAttached
	 * their files are removed from disk. The list is walked backwards so removals do not shift the
	 * elements still to be visited.
	 */
	public void deleteItem(final ObjectChatMessage m, final boolean allDevices, boolean deleteAttached) {
		try {
			if (!allDevices) {
				SIMPBackgroundService.localDeleteSingle(ActivityViewConvo.myChat.serverID, m.messageID);
			} else {
				SIMPBackgroundService.localDelete(ActivityViewConvo.myChat.serverID, m.messageID);
			}
			for (int i = ActivityViewConvo.myChat.messages.size() - 1; i >= 0; i--) {
				if (ActivityViewConvo.myChat.messages.get(i).parent_id.equals(m.messageID)) {
					if (!allDevices) {
						SIMPBackgroundService.localDeleteSingle(ActivityViewConvo.myChat.serverID, ActivityViewConvo.myChat.messages.get(i).messageID);
					} else {
						SIMPBackgroundService.localDelete(ActivityViewConvo.myChat.serverID, ActivityViewConvo.myChat.messages.get(i).messageID);
					}
					if (ActivityViewConvo.myChat.messages.get(i).isfile) {
						SIMPBackgroundService.stopDownload(ActivityViewConvo.myChat.messages.get(i).fileid);
						if (deleteAttached) {
							String foundPath = ActivityViewConvo.myChat.messages.get(i).Message;
							// A stored file message starts with a three-character prefix. With
							// "|1|" or "|2|" the rest is a local path, so "|1|/x/a.jpg" gives
							// "/x/a.jpg".
							if (foundPath.substring(0, 3).compareTo("|1|") == 0 || foundPath.substring(0, 3).compareTo("|2|") == 0) {
								foundPath = foundPath.substring(3).toString();
								File fileCheck = new File(foundPath);
								if (fileCheck.exists()) {
									fileCheck.delete();
								}
							}
						}
					}

					ActivityViewConvo.myChat.messages.remove(i);
				}
			}

			if (m.isfile) {
				SIMPBackgroundService.stopDownload(m.fileid);
				if (deleteAttached) {
					String foundPath = m.Message;
					if (foundPath.substring(0, 3).compareTo("|1|") == 0 || foundPath.substring(0, 3).compareTo("|2|") == 0) {
						foundPath = foundPath.substring(3).toString();
						File fileCheck = new File(foundPath);
						if (fileCheck.exists()) {
							fileCheck.delete();
						}
					}
				}
			}

			ActivityViewConvo.myChat.messages.remove(m);

			// The pinned count drops for a pinned message and is kept from going below 0.
			if (m.sticky) {
				ActivityViewConvo.myChat.stickyMessages--;
			}

			if (ActivityViewConvo.myChat.stickyMessages < 0) {
				ActivityViewConvo.myChat.stickyMessages = 0;
			}

			refreshListView();
			SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, ActivityViewConvo.myChat.serverID);
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/**
	 * Asks whether to delete attached files only when the message or one of its replies is a file.
	 * Otherwise it deletes at once and keeps the files.
	 */
	public void deleteItem(final ObjectChatMessage m, final boolean allDevices) {
		try {
			boolean childCheck = m.isfile;
			for (int i = 0; i < ActivityViewConvo.myChat.messages.size(); i++) {
				if (ActivityViewConvo.myChat.messages.get(i).parent_id.equals(m.messageID)) {
					if (ActivityViewConvo.myChat.messages.get(i).isfile) {
						childCheck = true;
					}
				}
			}

			if (!childCheck) {
				deleteItem(m, allDevices, false);
				return;
			}

			DialogInterface.OnClickListener dialogClickListenerXX = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteItem(m, allDevices, true);
				}
			};

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteItem(m, allDevices, false);
				}
			};

			try {
				SIMPBackgroundService.MultiPrompt(getString(R.string.deleteattached), ct, dialogClickListenerXX, dialogClickListener, getString(R.string.yes), getString(R.string.no));
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			} catch (OutOfMemoryError e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		} catch (OutOfMemoryError e) {
			SIMPBackgroundService.sendBugReport(ct, e);
		}
	}

	/*
	 * MORE OPTIONS TAGS
	 * MORE = MORE OPTIONS
	 * MORE_(option) - Actions underneath a given option
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// The menu depends on the tag of the view that opened it: "pr" for the chat menu, an image
		// popup, "icons", "siboptions", "more" and the "more_*" buttons. Any other tag is a
		// message id and builds that message's menu. The item ids chosen here are handled in
		// onContextItemSelected.
		super.onCreateContextMenu(menu, v, menuInfo);
		try{
			menu.clear();

			String action = "";

			if (v.getTag() != null) {
				action = v.getTag().toString();
			}
			// Tells onContextItemSelected whether to read ids from the inflated chat menu or the
			// numeric item ids added below.
			amIInMainContext = false;
			// Check what called the context menu
			if(action.equals("pr")){
				amIInMainContext = true;
				menu.setHeaderTitle(getString(R.string.chatoptions));
				getMenuInflater().inflate(R.menu.menu,menu);
				if (myChat.serverID.startsWith("voicelog")) {
					menu.findItem(R.id.convomenu_addct).setVisible(false);
					menu.findItem(R.id.convomenu_changeSubject).setVisible(false);
					menu.findItem(R.id.convomenu_leave).setVisible(false);
					menu.findItem(R.id.convomenu_addmonitor).setVisible(false);
					menu.findItem(R.id.convomenu_filter).setVisible(false);
					menu.findItem(R.id.convomenu_privacy).setVisible(false);
					menu.findItem(R.id.convomenu_archive).setVisible(false);
					menu.findItem(R.id.convomenu_delete).setVisible(false);
				} else if (inSMS) {
					menu.findItem(R.id.convomenu_addct).setVisible(false);
					menu.findItem(R.id.convomenu_changeSubject).setVisible(false);
					menu.findItem(R.id.convomenu_leave).setVisible(false);
					menu.findItem(R.id.convomenu_addmonitor).setVisible(false);
				} else {
					if (myChat.convo_type == 3) {
						menu.findItem(R.id.convomenu_addct).setVisible(false);
					}
					if (isArchived || isOut || !search.equals("")) {
						menu.findItem(R.id.convomenu_addct).setVisible(false);
						if (isArchived) {
							menu.findItem(R.id.convomenu_archive).setTitle(getString(R.string.unarchive));
						}
						menu.findItem(R.id.convomenu_changeSubject).setVisible(false);
					} 
					
					if (!isOut && (myChat.contacts.size() > 1) && search.equals("") ) {
						menu.findItem(R.id.convomenu_leave).setVisible(true);
					} else {
						menu.findItem(R.id.convomenu_leave).setVisible(false);
					}
				}
			} else if (action.equals("image_popup") || lcimage){ // Long Clicking on Image
				lcimage = false;
				menu.setHeaderTitle(getString(R.string.withimage));
				// If the manipulated data file exists, "view image" opens the editor (101) and a
				// second item opens the original (102). Otherwise "view image" opens the file in
				// another app (102).
				datapath = SIMPBackgroundService.main_path+SIMPBackgroundService.ttid+"/thumbnails/3_manip_"+temp_man_image;
				File file = new File(datapath);
				if (file.exists()) {
					menu.add(0, 101, Menu.NONE,getString(R.string.viewimage));
					menu.add(0, 102, Menu.NONE,getString(R.string.vieworiginal));
				} else {
					// View as Original
					menu.add(0, 102, Menu.NONE,getString(R.string.viewimage));
				}
				menu.add(0, 103, Menu.NONE,getString(R.string.vieworiginal));
				
				menu.add(0, 104, Menu.NONE,getString(R.string.anontatewithothers));
				menu.add(0, 105, Menu.NONE,getString(R.string.viewdetails));
			} else if (action.equals("icons")) {
				menu.setHeaderTitle("Emoticons");
				menu.add(0,20,Menu.NONE,getString(R.string.addnewicon));
				menu.add(0,28,Menu.NONE,getString(R.string.deleteicon));
				MenuItem check = menu.add(0,21,Menu.NONE,getString(R.string.automaticicons));
				check.setCheckable(true);
				if (SIMPBackgroundService.icon_auto) {
					check.setChecked(true);
				} else  {
					check.setChecked(false);
				}
			} else if (action.equals("siboptions")) {
				menu.setHeaderTitle("SiB Options");
				MenuItem check202 = menu.add(0,202,Menu.NONE,"Hide Advanced Info");
				check202.setCheckable(true);
				if (live_filter == 6) {
					check202.setChecked(false);
				} else {
					check202.setChecked(true);
				}
			} else if (action.equals("more") && inSMS) {
				menu.setHeaderTitle(getString(R.string.messageoptions));
				 //Save as draft 
				menu.add(0, 98, Menu.NONE,getString(R.string.saveasdraft));
				 //Include delivery report once
				menu.add(0, 82, Menu.NONE,getString(R.string.withdeltracking));
				 //Always Include Delivery Reports
				MenuItem check81 = menu.add(0, 81, Menu.NONE,getString(R.string.alwaysdeltracking));
				check81.setCheckable(true);
				if (SIMPBackgroundService.currentSIMPUser.withDLR && !withDLROnce) {
					check81.setChecked(true);
				} else {
					check81.setChecked(false);
				}
				//Schedule for the Future
				menu.add(0, 11, Menu.NONE,getString(R.string.scheduleforfuture));
				 //Personal Note
				menu.add(0, 51, Menu.NONE,getString(R.string.personalnote));
			}else if (action.equals("more_attach") && !inSMS) {
				menu.setHeaderTitle(getString(R.string.attachments));
				menu.add(0, 13, Menu.NONE,getString(R.string.recordvsms));
				menu.add(0, 19, Menu.NONE,getString(R.string.recordvideo));
				menu.add(0, 27, Menu.NONE,getString(R.string.takepicture));
				menu.add(0, 14, Menu.NONE,getString(R.string.attachpicture));
				menu.add(0, 41, Menu.NONE,getString(R.string.attachvideo));
				menu.add(0, 43, Menu.NONE,getString(R.string.attachmusic));
				menu.add(0, 44, Menu.NONE,getString(R.string.attachdocument));
				menu.add(0, 15, Menu.NONE,getString(R.string.attachotherfile));
			}else if (action.equals("more_mic") && !inSMS) {
				menu.setHeaderTitle(getString(R.string.audiooptions));
				menu.add(0, 13, Menu.NONE,getString(R.string.recordvsms));
				menu.add(0, 43, Menu.NONE,getString(R.string.attachmusic));
			}else if (action.equals("more_photo") && !inSMS) {
				menu.setHeaderTitle(getString(R.string.cameraoptions));
				menu.add(0, 19, Menu.NONE,getString(R.string.recordvideo));
				menu.add(0, 27, Menu.NONE,getString(R.string.takepicture));
				menu.add(0, 14, Menu.NONE,getString(R.string.attachpicture));
				menu.add(0, 41, Menu.NONE,getString(R.string.attachvideo));
			}else if (action.equals("more_lock") && !inSMS) {
				menu.setHeaderTitle(getString(R.string.privacyoptions));
				menu.add(0, 16, Menu.NONE,getString(R.string.lockwithpassword));
			}else if (action.equals("more_clock")) {
				menu.setHeaderTitle(getString(R.string.timingoptions));
				menu.add(0, 11, Menu.NONE,getString(R.string.scheduleforfuture));
				if (!inSMS) {
					menu.add(0, 10, Menu.NONE,getString(R.string.setexpirydate));
					if (myChat.convo_type != 3) {
						menu.add(0, 63, Menu.NONE,getString(R.string.urgentmessage));
					}
					menu.add(0, 45, Menu.NONE,getString(R.string.scheduleanevent));	
				}
			} else if (action.equals("more") && !inSMS) {
				menu.setHeaderTitle(getString(R.string.messageoptions));
				 //Save as draft 
				menu.add(0, 98, Menu.NONE,getString(R.string.saveasdraft));
				if (myChat.convo_type != 3) {
					menu.add(0, 63, Menu.NONE,getString(R.string.urgentmessage));	
				}
				// Personal Note
				menu.add(0, 51, Menu.NONE, getString(R.string.personalnote));
				if (myChat.convo_type != 3 && SIMPBackgroundService.isConnected > 0) {
					menu.add(0, 12, Menu.NONE, "Start a Poll");
				}
			} else {
				// The tag is a message id. It is kept in actionID, because onContextItemSelected
				// has to find the same message again.
				actionID = "0";
				actionID = (String) v.getTag();	
				ObjectChatMessage chatter = null;
				for (int ii=0;ii<myChat.messages.size();ii++) {
					if (myChat.messages.get(ii).messageID.equals(actionID)) {
						chatter = myChat.messages.get(ii);
					}
				}
				if (chatter == null) {
					return;
				}
				boolean locked_message = false;
				if (!chatter.pass_password.equals("")) {
					locked_message = true;
				}
				Date temp = new Date();
			// Age of the message in whole minutes. Recall is offered only for the user's own
			// messages younger than 5 minutes.
			long diff = (temp.getTime()-chatter.date) / 1000 / 60;
			menu.setHeaderTitle(getString(R.string.performaction));
			if (myChat.serverID.startsWith("voicelog")) {
				menu.add(0, 29, Menu.NONE, getString(R.string.forward));
				menu.add(0, 62, Menu.NONE,getString(R.string.copytoclipboard));
				if (!chatter.locked && !myChat.retail) {
					menu.add(0,17, Menu.NONE,getString(R.string.hideandlockmessage));
				} else {
					if (!myChat.retail) {
						menu.add(0,18, Menu.NONE,getString(R.string.unlockmessage));
					}
				}
			} else if (inSMS) { 
				// Options for an SMS MESSAGE
				 //Delete This Message
				menu.add(0, 80, Menu.NONE,getString(R.string.deletethismessage));
				 //View Delivery Details
				if (chatter.Sender.equals(SIMPBackgroundService.settings_number) && !myChat.retail) {
					menu.add(0, 4, Menu.NONE,getString(R.string.viewdeldetails));
				}
				if (!locked_message) { 
					 //Forward Message
					menu.add(0, 29, Menu.NONE,getString(R.string.forward));
					 //Copy to Clipboard
					menu.add(0, 62, Menu.NONE,getString(R.string.copytoclipboard));
					 //Add to Calendar
					menu.add(0, 46, Menu.NONE,getString(R.string.addtocalendar));
					if (!chatter.Sender.equals(SIMPBackgroundService.settings_number)){
						 //Call Sender
						menu.add(0, 7, Menu.NONE,getString(R.string.callsender));
						// - - - - - - - - - - - - - MESSAGE SPECIFIC CONTEXT MENU EXTRAS - - - - - - - - - - -
						 //View Sender's Details
						boolean sibContact = false;
						// Section 0 checks social contacts and section 1 checks business and then
						// directory contacts. Any other section counts the sender as known, which
						// offers the profile view instead of "add to contacts".
						if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
							// Loop through SiB contacts to see if user in there 
							for (int io=0;io<SIMPBackgroundService.currentSIMPUser.socialProfiles.size();io++) {
								if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(io).number.equals(chatter.Sender)) {
									sibContact = true;
									break;
								}
							}
						} else if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
							for (int io=0;io<SIMPBackgroundService.currentSIMPUser.businessProfiles.size();io++) {
								if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(io).number.equals(chatter.Sender)) {
									sibContact = true;
									break;
								}
							}
							if (!sibContact) {
								for (int io=0;io<SIMPBackgroundService.currentSIMPUser.directoryProfiles.size();io++) {
									if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(io).number.equals(chatter.Sender)) {
										sibContact = true;
										break;
									}
								}
							}
						} else {
							// In any other section the sender is treated as a known contact
							sibContact = true;
						}
						if (!sibContact) {
							menu.add(0, 108, Menu.NONE, getString(R.string.addsendertocontacts));
						} else {
							menu.add(0, 5, Menu.NONE,getString(R.string.viewsenderprofile));
						}
					}	
				}
				
			} else {
				if (chatter.meta.contains(">MONITOR>")) {
					menu.add(0, 2, Menu.NONE,getString(R.string.deletethismonitor));
				} else {
					 //Delete This Message
					menu.add(0, 1, Menu.NONE,getString(R.string.deletethismessage));
					//Delete Multiple Messages
					menu.add(0, 40, Menu.NONE,getString(R.string.deletemultiplemessages));
					if (!myChat.retail) { 
						if (chatter.Sender.equals(SIMPBackgroundService.settings_number) && diff < 5) {
							// Include Recall Option only if the message is less than 5 minutes old
							 //Recall Latest Message
							menu.add(0, 2, Menu.NONE,getString(R.string.recall));
						}
					}
					Log.e("Determined", "Meta is " + chatter.meta + " and " + locked_message);
					if (!chatter.meta.contains("FL>") && (!locked_message)) {
						// Allow forwarding unless the meta holds "FL>" or the message is password-locked
						 //Forward Message
						menu.add(0, 29, Menu.NONE,getString(R.string.forward));
						 //Copy to Clipboard
						menu.add(0, 62, Menu.NONE,getString(R.string.copytoclipboard));
						 //Add to Calendar
						menu.add(0, 46, Menu.NONE,getString(R.string.addtocalendar));
						
					}
					if (!chatter.locked && !myChat.retail) {
						 //Hide and Lock Message
						menu.add(0,17, Menu.NONE,getString(R.string.hideandlockmessage));
					} else {
						if (!myChat.retail) {
							 //Unlock Message
							menu.add(0,18, Menu.NONE,getString(R.string.unlockmessage));
						}
					}
				
					if (!chatter.Sender.equals(SIMPBackgroundService.settings_number)){
						 //Call Sender
						menu.add(0, 7, Menu.NONE,getString(R.string.callsender));
						if (!myChat.retail) {
							 //Block From Sender
							menu.add(0, 3, Menu.NONE,getString(R.string.blocksender));
						}
						// - - - - - - - - - - - - - MESSAGE SPECIFIC CONTEXT MENU EXTRAS - - - - - - - - - - -
						 //View Sender's Details
						boolean sibContact = false;
						if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
							// Loop through SiB contacts to see if user in there 
							for (int io=0;io<SIMPBackgroundService.currentSIMPUser.socialProfiles.size();io++) {
								if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(io).number.equals(chatter.Sender)) {
									sibContact = true;
									break;
								}
							}
						} else if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
							for (int io=0;io<SIMPBackgroundService.currentSIMPUser.businessProfiles.size();io++) {
								if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(io).number.equals(chatter.Sender)) {
									sibContact = true;
									break;
								}
							}
							if (!sibContact) {
								for (int io=0;io<SIMPBackgroundService.currentSIMPUser.directoryProfiles.size();io++) {
									if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(io).number.equals(chatter.Sender)) {
										sibContact = true;
										break;
									}
								}
							}
						} else {
							// In any other section the sender is treated as a known contact
							sibContact = true;
						}
						if (!sibContact) {
							menu.add(0, 108, Menu.NONE, getString(R.string.addsendertocontacts));
						} else {
							menu.add(0, 5, Menu.NONE,getString(R.string.viewsenderprofile));
						}
						// Removing a sender is offered only in non-retail group chats owned by the
						// current user.
						if (!myChat.retail && myChat.contacts.size() > 1 && myChat.simp_owner.equals(SIMPBackgroundService.currentSIMPUser.number)) {
							 //Remove Sender
							if (!chatter.Sender.startsWith("11")) {
								menu.add(0, 61, Menu.NONE,getString(R.string.removesender));
							}
						}
						
					}
					if (!myChat.retail && chatter.Sender.equals(SIMPBackgroundService.settings_number)) {
						menu.add(0, 4, Menu.NONE,getString(R.string.viewdeldetails));
					}
					// Messages with an expiry time get an extra item showing when they expire. Its
					// id is -1, which onContextItemSelected does not handle.
					if (chatter.expiryTime > 0) {
					    Date dateObj = new Date();
					    dateObj.setTime(chatter.expiryTime);
					    String dateStr = DateFormat.getDateFormat(this).format(dateObj);
					    String timeStr = DateFormat.getTimeFormat(this).format(dateObj);
					    menu.add(0, -1, Menu.NONE, getString(R.string.expiresfield) + ": " + dateStr + " " + timeStr);
					}
				}
			}

			}
		} catch (Exception Ex) {
			SIMPBackgroundService.sendBugReport(ct,Ex);
		} catch (OutOfMemoryError MEx) {
			SIMPBackgroundService.sendBugReport(ct,MEx);
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
	// Handled in two stages. Items from the chat menu and the compose menus act without a message.
	// After them the message named by actionID is looked up, and the per-message ids act on it. If
	// no message is found, false is returned.
	try
	{
	    if (amIInMainContext)
	    {

		switch (item.getItemId())
		{
		    case R.id.convomenu_addmonitor:
			Intent monitorIntent = new Intent(this, PopupMonitorConvo.class);
			monitorIntent.putExtra("convo_id", myChat.serverID);
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			startActivity(monitorIntent);
			break;
		    case R.id.convomenu_viewmonitors:
			// The monitor view is a search for ">MONITOR>", which refreshListView matches against
			// the meta instead of the text.
			search = ">MONITOR>";
			refreshListView(true);
			break;
		    case R.id.convomenu_privacy:
			showPrivacyPopup();
			break;

		    case R.id.convomenu_filter:
			showFilterPopup();
			break;

		    case R.id.convomenu_background:
			setBackground();
			break;

		    case R.id.convomenu_addct:
			Intent intent = new Intent(this, PopupAddToConvo.class);
			intent.putExtra("convoID", myChat.serverID);
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			PopupAddToConvo.statProfiles.clear();
			PopupAddToConvo.statChecks.clear();
			startActivity(intent);
			break;

		    case R.id.convomenu_delete:
			OnClickListener o = new OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int whichButton)
			    {
				try
				{
				    SIMPBackgroundService.currentSIMPUser.chats.remove(myChat);
				    SIMPBackgroundService.noNotificationChat = "0";
				    SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
				    finish();
				}
				catch (Exception e)
				{
				    SIMPBackgroundService.sendBugReport(ct, e);
				}
			    }
			};

			SIMPBackgroundService.PromptSimple(getString(R.string.confirmdelchat), this, o);
			break;

		    case R.id.convomenu_changeSubject:
			Intent intent2 = new Intent(this, ChangeSubject.class);
			intent2.putExtra("convoID", myChat.serverID);
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			startActivity(intent2);
			break;

		    case R.id.convomenu_archive:
			if (myChat.archived)
			{
			    SIMPBackgroundService.unarchiveChat(myChat.serverID);
			    myChat.archived = false;
			}
			else
			{
			    SIMPBackgroundService.archiveChat(myChat.serverID);
			    myChat.archived = true;
			}

			SIMPBackgroundService.noNotificationChat = "0";
			SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
			SIMPBackgroundService.authorizedResume = true;
			finish();
			break;
		    case R.id.convomenu_leave:
			// Leaving removes the user's own number from the chat. The first argument is 1 for a
			// business chat and 0 otherwise.
			SIMPBackgroundService.kickContactFromChat(myChat.business ? 1 : 0, myChat.serverID, SIMPBackgroundService.settings_number);
			myChat.left = true;
			refreshLabels();
			SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
			break;
		    case R.id.convomenu_search:
			Intent intentS = new Intent(this, Search.class);
			intentS.putExtra("convoID", myChat.serverID);
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			startActivity(intentS);
			break;
		    case R.id.convomenu_showLocked:
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			Intent ds = new Intent(this, PopupHideLockAskPassword.class);
			startActivity(ds);
			break;
		}
		return true;
	    }

	    // Toggles "always request delivery reports". If a one-time report was pending, both flags
	    // are cleared first, so the toggle then turns reports on. For example, once-flag true and
	    // withDLR true ends with withDLR true and the once-flag false.
	    if (item.getItemId() == 81)
	    {
		if (withDLROnce)
		{
		    withDLROnce = false;
		    SIMPBackgroundService.currentSIMPUser.withDLR = false;
		}
		if (SIMPBackgroundService.currentSIMPUser.withDLR)
		{
		    SIMPBackgroundService.currentSIMPUser.withDLR = false;
		}
		else
		{
		    SIMPBackgroundService.currentSIMPUser.withDLR = true;
		}
		withDLROnce = false;
		refreshLabels();

		SIMPBackgroundService.saveData(DataType.GEN, "0");
	    }
	    else if (item.getItemId() == 101)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent intent = new Intent(ct, net.obletra.imagemanipulation.MainActivity.class);
		intent.putExtra("file", ctx_path);
		// The editor writes next to the source, with the extension replaced by "_manip.png". For
		// example, "/a/photo.jpg" gives "/a/photo_manip.png".
		intent.putExtra("file_out", ctx_path.substring(0, ctx_path.lastIndexOf("."))+"_manip.png");
		intent.putExtra("owner", SIMPBackgroundService.mobile);
		intent.putExtra("path_extra", SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/m_" + temp_man_image);
		intent.putExtra("fileid", temp_man_image);
		intent.putExtra("file_mods", datapath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_manip_" + temp_man_image);
		intent.putExtra("saveonly", true);
		startActivityForResult(intent, 16);
	    }
	    else if (item.getItemId() == 102)
	    {
		// open with third party
		String ext = ctx_ext;

		String path = ctx_path;

		String mimeType = null;

		SIMPBackgroundService.simpLog(0, "OPEN", path);

		if (ext != null)
		{
		    MimeTypeMap mime = MimeTypeMap.getSingleton();
		    mimeType = mime.getMimeTypeFromExtension(ext);
		}

		Intent intent = new Intent();

		// From API 23 the file is shared as a FileProvider content Uri with read permission. Its
		// path is first made relative to external storage, which also rewrites ctx_path. Older
		// versions use a file Uri with the MIME type from the extension.
		if (Build.VERSION.SDK_INT >= 23)
		{
		    intent.setAction(Intent.ACTION_VIEW);
		    Log.e("PATH IS", path);
		    Log.e("ext path is ", Environment.getExternalStorageDirectory().toString());
		    path = path.replace(Environment.getExternalStorageDirectory().toString() + "/", "");
		    ctx_path = path;
		    Log.e("PATH IS", path);
		    File sdcardFile = new File(Environment.getExternalStorageDirectory(), path);
		    Log.e("PATH IS", sdcardFile.toString());
		    Uri shareData = FileProvider.getUriForFile(this, "net.obletra.app.fileprovider", sdcardFile);
		    intent.setData(shareData);
		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		else
		{
		    intent.setAction(android.content.Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.parse("file://" + path), mimeType);
		}

		SIMPBackgroundService.authorizedResume = true;

		skipHint = true;

		try
		{
		    startActivity(intent);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		    SIMPBackgroundService.MessageBoxSimple(getString(R.string.noappcanopen), ct);
		}
	    }
	    else if (item.getItemId() == 103)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent intent = new Intent(ct, net.obletra.imagemanipulation.MainActivity.class);
		intent.putExtra("file", ctx_path);
		intent.putExtra("file_out", ctx_path.substring(0, ctx_path.lastIndexOf("."))+"_manip.png");
		intent.putExtra("owner", SIMPBackgroundService.mobile);
		intent.putExtra("fileid", manipulate_image = temp_man_image);
		intent.putExtra("path_extra", SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/m_" + manipulate_image);
		intent.putExtra("file_mods", datapath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_manip_" + manipulate_image);
		thumbpath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_thumb_" + manipulate_image + ".png";
		datapath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_manip_" + manipulate_image;
		startActivityForResult(intent, 16);
	    }
	    else if (item.getItemId() == 105)
	    {
		File f = new File(ctx_path);
		String xs = "Path:\n" + ctx_path + "\nSize: " + f.length() + " bytes";

		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds, decodeFile fills only outWidth and outHeight without loading
		// pixels, so the details need no memory for the image.
		o.inJustDecodeBounds = true; // Obtain size.

		BitmapFactory.decodeFile(ctx_path, o);
		xs += "\nDimensions: " + o.outWidth + "px x " + o.outHeight + "px";
		SIMPBackgroundService.MessageBoxSimple(xs, ct);
	    }
	    else if (item.getItemId() == 104)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent intent = new Intent(ct, net.obletra.imagemanipulation.MainActivity.class);
		intent.putExtra("file", ctx_path);
		intent.putExtra("file_out", ctx_path.substring(0, ctx_path.lastIndexOf("."))+"_manip.png");
		intent.putExtra("owner", SIMPBackgroundService.mobile);
		intent.putExtra("fileid", manipulate_image = temp_man_image);
		intent.putExtra("full_lock", true);
		intent.putExtra("path_extra", SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/m_" + manipulate_image);
		intent.putExtra("file_mods", datapath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_manip_" + manipulate_image);
		thumbpath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_thumb_" + manipulate_image + ".png";
		datapath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/thumbnails/3_manip_" + manipulate_image;
		startActivityForResult(intent, 16);
	    }
	    else if (item.getItemId() == 150)
	    {
		launchApp();
	    }
	    else if (item.getItemId() == 98)
	    {
		Draft d = new Draft();
		d.getCurrent();
	    }
	    else if (item.getItemId() == 99)
	    {
		nextItemSecure = true;
		refreshLabels();
	    }
	    else if (item.getItemId() == 82)
	    {

		// A delivery report for this one SMS. sendMessage clears withDLR again after sending while
		// withDLROnce is set.
		SIMPBackgroundService.currentSIMPUser.withDLR = true;

		withDLROnce = true;
		refreshLabels();
	    }		
	    else if(item.getItemId()==202){
		// Toggles between hiding and showing diagnostic messages and stores the choice in the
		// chat's "filter" preference, which onCreate reads back.
		if(live_filter==6)
		    live_filter=0;
		else
		    live_filter=6;
		SharedPreferences sp = getSharedPreferences("chat-" + myChat.serverID, MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("filter", live_filter);
		editor.commit();  
		refreshListView(true);
	    }
	    else if (item.getItemId() == 26)
	    {
		// Icon size level. A level above 0 makes sendMessage append a [[P#level]] tag to the text,
		// so level 50 adds "[[P#50]]".
		SIMPBackgroundService.icon_level = 100;
	    }
	    else if (item.getItemId() == 25)
	    {
		SIMPBackgroundService.icon_level = 75;
	    }
	    else if (item.getItemId() == 24)
	    {
		SIMPBackgroundService.icon_level = 50;
	    }
	    else if (item.getItemId() == 23)
	    {
		SIMPBackgroundService.icon_level = 25;
	    }
	    else if (item.getItemId() == 22)
	    {
		SIMPBackgroundService.icon_level = 0;
	    }
	    else if (item.getItemId() == 21)
	    {
		if (!SIMPBackgroundService.icon_auto)
		{
		    SIMPBackgroundService.icon_auto = true;
		}
		else
		    SIMPBackgroundService.icon_auto = false;
	    }
	    else if (item.getItemId() == 20)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent ds = new Intent(this, PopupManageCustomIcons.class);
		startActivity(ds);
		return true;
	    }
	    else if (item.getItemId() == 10)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent ds = new Intent(this, PopupSetExpiry.class);
		ds.putExtra("convoID", myChat.serverID);
		startActivity(ds);
		return true;
	    }
	    else if (item.getItemId() == 11)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent ds = new Intent(this, PopupSetSchedule.class);
		ds.putExtra("convoID", myChat.serverID);
		startActivity(ds);
		return true;
	    }
	    else if (item.getItemId() == 12)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent ds = new Intent(this, PopupCreatePoll.class);
		ds.putExtra("convoID", myChat.serverID);
		startActivity(ds);
		return true;
	    }
	    else if (item.getItemId() == 13)
	    {
		takeVSMSRecording();
		return true;
	    }
	    else if (item.getItemId() == 19)
	    {
		launchTakeVideo();
	    }
	    else if (item.getItemId() == 28)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent ds = new Intent(this, PopupDeleteIcons.class);
		startActivity(ds);
	    }
	    else if (item.getItemId() == 27)
	    {
		launchTakePhoto();
	    }
	    else if (item.getItemId() == 63)
	    {
		urgentMessage = true;
		refreshLabels();
	    }
	    else if (item.getItemId() == 14)
	    {
		// Picture, music (43) and video (41) picks all return on request 10, which takes the file
		// path from the MediaStore DATA column.
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 10);
	    }
	    else if (item.getItemId() == 43)
	    {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 10);
	    }
	    else if (item.getItemId() == 44)
	    {

		// Documents (44) and other files (15) use the document picker. Request 44 copies content
		// Uris into the images folder.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		startActivityForResult(intent, 44);
	    }
	    else if (item.getItemId() == 41)
	    {
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 10);
	    }
	    else if (item.getItemId() == 15)
	    {

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		startActivityForResult(intent, 44);
	    }
	    else if (item.getItemId() == 45)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;

		// The calendar screen reads its author and section from static fields, so they are set
		// before it starts.
		net.obletra.calendar.MainActivity.author = SIMPBackgroundService.settings_number;
		net.obletra.calendar.MainActivity.business = (SIMPBackgroundService.currentSIMPUser.inSection == 1);

		Intent eventIntent = new Intent(ct, EVENTActivity.class);
		eventIntent.putExtra("link", myChat.serverID);
		eventIntent.putExtra("business", myChat.business);

		String share = "";

		// The chat's contacts are passed as one string with "|" after each number, so the event is
		// shared with them.
		for (int w = 0; w < myChat.contacts.size(); w++)
		    share += myChat.contacts.get(w) + "|";

		eventIntent.putExtra("share", share);

		eventIntent.putExtra("eventdate", DateFormat.format("dd-MMMM-yyyy", new Date()));

		startActivity(eventIntent);
	    }
	    else if (item.getItemId() == 30)
	    { // lock
		SIMPBackgroundService.fwlock = true;
		refreshLabels();
	    }
	    else if (item.getItemId() == 42)
	    {
		SIMPBackgroundService.fwtrack = true;
		refreshLabels();
	    }
	    else if (item.getItemId() == 31)
	    {
		if (SIMPBackgroundService.currentSIMPUser.alwaysDisallow)
		{
		    SIMPBackgroundService.currentSIMPUser.alwaysDisallow = false;
		}
		else
		    SIMPBackgroundService.currentSIMPUser.alwaysDisallow = true;

		SIMPBackgroundService.saveData(DataType.GEN, "0");
	    }
	    else if (item.getItemId() == 33)
	    {
		if (SIMPBackgroundService.currentSIMPUser.alwaysTrack)
		{
		    SIMPBackgroundService.currentSIMPUser.alwaysTrack = false;
		}
		else
		    SIMPBackgroundService.currentSIMPUser.alwaysTrack = true;

		SIMPBackgroundService.saveData(DataType.GEN, "0");
	    }
	    else if (item.getItemId() == 51)
	    { // message to self
		personalNote = true;
		sendMessage();
	    }
	    else if (item.getItemId() == 16)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent ds = new Intent(this, PopupSetPassword.class);
		startActivity(ds);
		refreshLabels();
	    }

	    // Second stage: the remaining ids act on the message whose id was stored in actionID when
	    // the menu was built.
	    ObjectChatMessage selectedMessage = null;

	    for (int t = 0; t < myChat.messages.size(); t++)
	    {
		if (myChat.messages.get(t).messageID.equals(actionID))
		    selectedMessage = myChat.messages.get(t);
	    }

	    if (selectedMessage == null)
		return false;

	    if (item.getItemId() == 94)
	    {
		((EditText) findViewById(R.id.convo_textmessage)).setText(ImageCache.getSpannableString(ct, selectedMessage.Message, false, "0", null));
		replaceIM = selectedMessage.messageID;
		refreshLabels();
	    }
	    else if (item.getItemId() == 1)
	    {
		final ObjectChatMessage m = selectedMessage;

		OnClickListener o = new OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			// With one device the message is deleted everywhere. With more devices the user picks
			// all devices or this device only.
			if (SIMPBackgroundService.currentSIMPUser.myProfile.devices.size() <= 1)
			    deleteItem(m, true);
			else
			{
			    // Confirm
			    OnClickListener o1 = new OnClickListener()
			    {
				public void onClick(DialogInterface dialog, int whichButton)
				{
				    deleteItem(m, true);
				}
			    };

			    OnClickListener o2 = new OnClickListener()
			    {
				public void onClick(DialogInterface dialog, int whichButton)
				{
				    deleteItem(m, false);
				}
			    };

			    try
			    {
				SIMPBackgroundService.MultiPrompt(getString(R.string.deletechat), ct, o1, o2, getString(R.string.allmydevices), getString(R.string.thisdeviceonly));
			    }
			    catch (Exception e)
			    {
			    }
			}
		    }
		};
		SIMPBackgroundService.Prompt(getString(R.string.areyousuredelmessage), this, o, "localdeletemessage");
	    }
	    else if (item.getItemId() == 17)
	    {
		// The business section locks with the business lock password. If that password is empty,
		// the message is locked first and the password selection screen opens afterwards.
		if (SIMPBackgroundService.currentSIMPUser.inSection != 1)
		{
		    selectedMessage.locked = true;
		    SIMPBackgroundService.setLock(selectedMessage.messageID, myChat.serverID, SIMPBackgroundService.currentSIMPUser.lock_password1);
		    SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
		    refreshListView();

		    if (SIMPBackgroundService.currentSIMPUser.lock_password1.equals(""))
		    { // display
		      // password
		      // popup
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			Intent ds = new Intent(this, PopupHideLockSelectPassword.class);
			startActivity(ds);
		    }
		}
		else
		{
		    selectedMessage.locked = true;
		    SIMPBackgroundService.setLock(selectedMessage.messageID, myChat.serverID, SIMPBackgroundService.currentSIMPUser.bus_lock_password1);
		    SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
		    refreshListView();

		    if (SIMPBackgroundService.currentSIMPUser.bus_lock_password1.equals(""))
		    { // display
		      // password
		      // popup
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			Intent ds = new Intent(this, PopupHideLockSelectPassword.class);
			startActivity(ds);
		    }
		}
	    }
	    else if (item.getItemId() == 18)
	    {
		selectedMessage.locked = false;
		SIMPBackgroundService.deleteLock(selectedMessage.messageID, myChat.serverID);
		refreshListView();
		SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
	    }
	    else if (item.getItemId() == 80)
	    {
		final ObjectChatMessage m = selectedMessage;

		OnClickListener o = new OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			try
			{
			    SIMPBackgroundService.delSMS(myChat.serverID, m.messageID);
			    myChat.messages.remove(m);

			    if (m.sticky)
				myChat.stickyMessages--;

			    if (myChat.stickyMessages < 0)
				myChat.stickyMessages = 0;

			    refreshListView();
			    SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
			}
			catch (Exception e)
			{
			    SIMPBackgroundService.sendBugReport(ct, e);
			}
			catch (OutOfMemoryError e)
			{
			    SIMPBackgroundService.sendBugReport(ct, e);
			}
		    }
		};
		SIMPBackgroundService.Prompt(getString(R.string.areyousuredelmessage), this, o, "recallmessage");
	    }
	    else if (item.getItemId() == 2)
	    {
		final ObjectChatMessage m = selectedMessage;

		OnClickListener o = new OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			try
			{
			    // Recall deletes the message on the server, stops its download and also deletes
			    // the forwarded copies recorded as type 8 receipts.
			    SIMPBackgroundService.remoteDelete(myChat.serverID, m.messageID);

			    if (m.isfile)
				SIMPBackgroundService.stopDownload(m.fileid);

			    for (int z = 0; z < m.receipts.size(); z++)
			    {
				if (m.receipts.get(z).rtype == 8)
				    SIMPBackgroundService.remoteDelete(m.receipts.get(z).fw_convo_id, m.receipts.get(z).fw_msg_id);
			    }

			    myChat.messages.remove(m);
			    refreshListView();
			    SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
			}
			catch (Exception e)
			{
			    SIMPBackgroundService.sendBugReport(ct, e);

			}
			catch (OutOfMemoryError e)
			{
			    SIMPBackgroundService.sendBugReport(ct, e);

			}
		    }
		};

		SIMPBackgroundService.Prompt(getString(R.string.areyousuredelmessage), this, o, "recallmessage");
	    }
	    else if (item.getItemId() == 61)
	    {
		final ObjectChatMessage m = selectedMessage;

		OnClickListener o = new OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			try
			{
			    SIMPBackgroundService.kickContactFromChat(myChat.business ? 1 : 0, myChat.serverID, m.Sender);
			    myChat.contacts.remove(m.Sender);
			    refreshLabels();
			    SIMPBackgroundService.saveData(DataType.CONVO, myChat.serverID);
			}
			catch (Exception e)
			{
			    SIMPBackgroundService.sendBugReport(ct, e);

			}
			catch (OutOfMemoryError e)
			{
			    SIMPBackgroundService.sendBugReport(ct, e);

			}
		    }
		};

		SIMPBackgroundService.PromptSimple(getString(R.string.confirmremovecontact), this, o);
	    }
	    else if (item.getItemId() == 3)
	    {
		final ObjectChatMessage m = selectedMessage;

		OnClickListener o = new OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			SIMPBackgroundService.blockContact(m.Sender);
			SIMPBackgroundService.blockBusContact(m.Sender);
		    }
		};

		SIMPBackgroundService.PromptSimple(getString(R.string.areyousureblocksender), this, o);
	    }
	    else if (item.getItemId() == 108)
	    {
		// A verify result of "0" opens the profile editor for a new contact. Otherwise the sender
		// is invited and a placeholder profile is added to the current section's list, unless a
		// profile with that number exists.
		if (SIMPBackgroundService.verify(selectedMessage.Sender).equals("0"))
		{
		    skipHint = true;
		    SIMPBackgroundService.authorizedResume = true;
		    Intent pref = new Intent(this, ActivityProfileEdit.class);
		    pref.putExtra("number", selectedMessage.Sender);
		    pref.putExtra("new", true);
		    startActivity(pref);
		}
		else
		{
		    // Add sender to personal contacts
		    boolean exists = false;

		    if (SIMPBackgroundService.currentSIMPUser.inSection == 0)
		    {
			for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); cx++)
			{
			    if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(cx).number.equals(selectedMessage.Sender))
				exists = true;
			}
		    }
		    else
		    {

			for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); cx++)
			{
			    if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(cx).number.equals(selectedMessage.Sender))
				exists = true;
			}
		    }

		    if (!exists)
		    {

			if (SIMPBackgroundService.currentSIMPUser.inSection == 1)
			{
			    SIMPBackgroundService.inviteBusContact(selectedMessage.Sender);
			}
			else
			{
			    SIMPBackgroundService.inviteContact(selectedMessage.Sender);
			}

			ObjectProfile p = new ObjectProfile(false, selectedMessage.Sender, -1, selectedMessage.Sender, selectedMessage.Sender, "", "", "", "");

			if (SIMPBackgroundService.currentSIMPUser.inSection == 0)
			{
			    SIMPBackgroundService.currentSIMPUser.socialProfiles.add(p);
			}
			else
			{
			    SIMPBackgroundService.currentSIMPUser.businessProfiles.add(p);
			}
			Toast.makeText(ct, getString(R.string.contactinvitationsent), Toast.LENGTH_LONG).show();
		    }
		    else
			Toast.makeText(ct, getString(R.string.contactalreadyexists), Toast.LENGTH_LONG).show();

		    SIMPBackgroundService.saveData(DataType.PROFILE, "0");
		}
	    }
	    else if (item.getItemId() == 5)
	    {
		boolean exists = false;
		// A blank profile with only the number is shown if no match is found. Social profiles are
		// searched first. Business and then directory profiles are searched when none matched or
		// in the business section, and a later match replaces an earlier one.
		ObjectProfile p = new ObjectProfile(false, selectedMessage.Sender, 0, "", "", "", "", "", "");
		for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); cx++)
		{
		    if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(cx).number.equals(selectedMessage.Sender))
		    {
			exists = true;
			p = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(cx);
			break;
		    }
		}

		if (!exists || SIMPBackgroundService.currentSIMPUser.inSection == 1)
		{

		    for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); cx++)
		    {
			if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(cx).number.equals(selectedMessage.Sender))
			{
			    p = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(cx);
			    break;
			}
		    }
		}

		if (!exists || SIMPBackgroundService.currentSIMPUser.inSection == 1)
		{

		    for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); cx++)
		    {
			if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(cx).number.equals(selectedMessage.Sender))
			{
			    p = SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(cx);
			    break;
			}
		    }
		}

		SIMPBackgroundService.viewProfile = p;

		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent intent = new Intent(this, PopupViewProfile.class);
		startActivity(intent);

		return true;
	    }
	    else if (item.getItemId() == 4)
	    {
		Intent intent = new Intent(this, PopupViewDLR.class);
		intent.putExtra("convoID", myChat.serverID);
		intent.putExtra("messageID", selectedMessage.messageID);

		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		startActivity(intent);
	    }
	    else if (item.getItemId() == 7)
	    {
		skipHint = true;
		SIMPBackgroundService.authorizedResume = true;
		SIMPBackgroundService.callNumberPopup(selectedMessage.Sender, ct);
	    }
	    else if (item.getItemId() == 46)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;

		net.obletra.calendar.MainActivity.author = SIMPBackgroundService.settings_number;
		net.obletra.calendar.MainActivity.business = (SIMPBackgroundService.currentSIMPUser.inSection == 1);

		Intent eventIntent = new Intent(ct, EVENTActivity.class);
		eventIntent.putExtra("content", selectedMessage.Message);
		SIMPBackgroundService.simpLog(0, "CALENDAR", "Setting m " + selectedMessage.Message);

		eventIntent.putExtra("business", myChat.business);
		eventIntent.putExtra("eventdate", DateFormat.format("dd-MMMM-yyyy", new Date()));

		startActivity(eventIntent);
	    }
	    else if (item.getItemId() == 62)
	    {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(selectedMessage.Message);

		// Copying a forward-tracked message records the copy. The meta part "FT:a:b>" gives
		// forwardCopy(a, b), and the text and meta are kept so afterTextChanged can add the meta
		// back if the text is pasted.
		if (selectedMessage.meta.contains("FT:"))
		{
		    int tmpPos = selectedMessage.meta.indexOf("FT:") + 3;
		    String stripped = selectedMessage.meta.substring(tmpPos);
		    String linkID = stripped.substring(0, stripped.indexOf(">"));
		    String[] SP = linkID.split(":");
		    SIMPBackgroundService.forwardCopy(SP[0], SP[1]);
		    SIMPBackgroundService.copyTrapMeta = "FT:" + linkID + ">";
		    SIMPBackgroundService.copyTrapText = selectedMessage.Message;
		}
	    }
	    else if (item.getItemId() == 29)
	    {
		SIMPBackgroundService.forward_chat_id = myChat.serverID;
		SIMPBackgroundService.forward_chat_msg = selectedMessage.messageID;

		// A reply is forwarded through its parent, so the whole thread goes with it.
		if (!selectedMessage.parent_id.equals("") && !selectedMessage.parent_id.equals("0"))
		    SIMPBackgroundService.forward_chat_msg = selectedMessage.parent_id; // ensure
		// forward
		// of
		// thread!

		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;

		PopupForward.statChecks.clear();
		PopupForward.statProfiles.clear();

		Intent intent = new Intent(this, PopupForward.class);

		// Media goes along if the text holds [[ tokens, a reply belongs to the forwarded thread,
		// or the message is a file.
		boolean withMedia = selectedMessage.Message.contains("[[");

		for (int sd = 0; sd < myChat.messages.size(); sd++)
		{
		    if (!myChat.messages.get(sd).parent_id.equals("") && !myChat.messages.get(sd).parent_id.equals("0") && myChat.messages.get(sd).parent_id.equals(SIMPBackgroundService.forward_chat_msg))
		    {
			withMedia = true;
		    }
		}

		if (selectedMessage.isfile)
		    withMedia = true;

		intent.putExtra("withMedia", withMedia);

		startActivity(intent);
	    }
	    else if (item.getItemId() == 40)
	    {
		SIMPBackgroundService.authorizedResume = true;
		skipHint = true;
		Intent intent = new Intent(this, MultiDelete.class);
		intent.putExtra("convoID", myChat.serverID);
		startActivity(intent);
	    }
	    else if (item.getItemId() == 6)
	    {

	    }
	    else
		return false;
	}
	catch (Exception e)
	{
	    SIMPBackgroundService.sendBugReport(ct, e);
	}
	catch (OutOfMemoryError e)
	{
	    SIMPBackgroundService.sendBugReport(ct, e);
	}

	return true;
    }

	/**
	 * True when s contains no path separator, so a hash can be used as a single file name part
	 * under main_path.
	 */
	private static boolean isFileNamePart(String s)
		{
		return s.indexOf('/')<0 && s.indexOf('\\')<0 && s.indexOf(File.separatorChar)<0;
		}

    	/**
    	 * Scans [[button ...]] tokens in the message for http images in src and clicksrc with
    	 * their srchash and clicksrchash. Images already saved as interactive_<chat>_<hash>.png
    	 * replace their URL in the message text. The rest are fetched by downloadButtonImages.
    	 * Nothing runs while downloadCounter is 0 or less.
    	 */
    	public void genButtons(final TextView callers,final ObjectChatMessage m)
    		{
    		try
	    		{
	    		if(SIMPBackgroundService.downloadCounter<=0)return;
	    		
	    		//Image downloads
	    		ArrayList<String>todo=new ArrayList<String>();
	    		ArrayList<String>hashes=new ArrayList<String>();
	    			
			Pattern p=Pattern.compile("\\[\\[(.*?)\\]\\]");
			Matcher mc=p.matcher(m.Message);
			String thisY;
			String thisW;
			String pMsgs;
			String toasts;
	

			String hides="";
			String disables="";
			String hash="";
			String secondhash="";
			String target="";
			String clicksrc="";
			while(mc.find())
				{
				String bb= mc.group(1);
				thisY="";
				thisW="";
				hides="";
				pMsgs="";
				disables="";
				toasts="";
				hash="";
				secondhash="";
				target="";
				clicksrc="";
				if(bb.startsWith("button"))
					{
					Log.e("FOUND BUTTON","FOUND BUTTON");
					String get[]={};
					get=bb.split("\\s(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
					for(String item: get)
						{
						String [] vars=item.split("=",2);
						if(vars.length==0)continue;
						String value="";
						if(vars.length==2)
							value=vars[1];
						String dic=vars[0];
						value=value.replace("\"", "");
						if(dic.equals("src"))
							{
							thisY=value;
							}
						if(dic.equals("clicksrc"))
							{
							clicksrc=value;
							}
						if(dic.equals("width"))
							{
							thisW=value;
							}
						if(dic.equals("message"))
							{
							target=value;
							}
						if(dic.equals("post_message"))
							{
							pMsgs=value;
							}
						if(dic.equals("toast"))
							{
							target=value;
							}
						if(dic.equals("post_toast"))
							{
							toasts=value;
							}
						if(dic.equals("hide"))
							{
							hides=value;
							}
						if(dic.equals("disable_all"))
							{
							disables=value;
							}
						if(dic.equals("clicksrchash"))
							{
							secondhash=value;
							}
						if(dic.equals("srchash"))
							{
							hash=value;
							}
						}
					Log.e("TO download","Adding to download "+thisY+ " and "+hash);
					if(thisY.startsWith("http") && isFileNamePart(hash))
						{
						if(!todo.contains(thisY))
							{
							todo.add(thisY);
							hashes.add(hash);
							}
						}
					if(clicksrc.startsWith("http") && isFileNamePart(secondhash))
						{
						if(!todo.contains(clicksrc))
							{
							todo.add(clicksrc);
							hashes.add(secondhash);
							}
						}
					}
				}	
			//Remove those already downloaded		
			if(todo.size()>0)
				{
				for(int i=todo.size()-1;i>=0;i--)
					{
					String url=todo.get(i);
					String ha=hashes.get(i);
					String filename=SIMPBackgroundService.main_path+"interactive_"+myChat.serverID+"_"+ha+".png";
					File f=new File(filename);
					if(f.exists())
						{
						// Rewriting the text to the local file means the next scan finds no http
						// URL for this image, and the message is saved at once.
						m.Message=m.Message.replace(url, filename);
						SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);
						hashes.remove(i);
						todo.remove(i);
						}
					}
				}
			if(todo.size()==0)return;
			//Start the download
			if(todo.size()>0)
				{		
				ActivityViewConvo.downloadButtonImages dtask = new ActivityViewConvo.downloadButtonImages();
				dtask.urls=new String[todo.size()];
				dtask.hashes=new String[hashes.size()];
				for(int i=0;i<todo.size();i++)
					{
					dtask.urls[i]=todo.get(i);
					dtask.hashes[i]=hashes.get(i);
					}
				dtask.m=m;
				dtask.execute();
				}
				
			
	    		}
    		catch(Exception e)
    			{
    			SIMPBackgroundService.sendBugReport(ct,e);
    			}
		catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
    		}
     	/**
     	 * Runs on the thread started by populateIcons. Small icons are loaded off the UI thread,
     	 * then an ImageView is posted for each icon of the current section or of both sections
     	 * (business 2). The post for list index 0 removes the last child of the strip, the
     	 * "Loading" caption.
     	 */
     	public void runLoadIcons()
     		{
		try
			{
			final LinearLayout iconLayout=(LinearLayout)findViewById(R.id.convo_icons);
	    		//Optimization - Preload needed icons
	    		for(int i=0;i<SIMPBackgroundService.currentSIMPUser.icons.icons.size();i++)
		        	{
		        	SIMPBackgroundService.iCache.getSmall(SIMPBackgroundService.currentSIMPUser.icons.icons.get(i).id,ct);
		        	}
			for(int i=0;i<SIMPBackgroundService.currentSIMPUser.icons.icons.size();i++)
		        	{
		        	if(SIMPBackgroundService.currentSIMPUser.icons.icons.get(i).business!=2 && SIMPBackgroundService.currentSIMPUser.icons.icons.get(i).business!=SIMPBackgroundService.currentSIMPUser.inSection)
		        		continue;
					
				final int id=SIMPBackgroundService.currentSIMPUser.icons.icons.get(i).id;
		        	final int index=i;
		    		final BitmapDrawable currentDrawable = SIMPBackgroundService.iCache.getSmall(id,ct);
		
		    		if(currentDrawable!=null) 
		    			{
					runOnUiThread(new Runnable() 
			    			{
			
						public void run() 
							{
							try
								{
								if(index==0)
									iconLayout.removeViewAt(iconLayout.getChildCount()-1);
								ImageView iColumn = new ImageView(ct);
								iColumn.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT));
								iColumn.setAdjustViewBounds(true);
								iColumn.setMinimumWidth(1);
								iColumn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								final WindowManager.LayoutParams wp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
						 
								iColumn.setVisibility(View.VISIBLE);
						 
								iColumn.setTag(Integer.toString(id));
								iColumn.setImageBitmap(currentDrawable.getBitmap());
		
								iColumn.setOnClickListener(iconClick);
		
								iconLayout.addView(iColumn,wp);
								}
							catch(Exception e)
								{
								SIMPBackgroundService.sendBugReport(ct,e);
								}
							catch(OutOfMemoryError o)
								{	
				    				SIMPBackgroundService.sendBugReport(ct,o);
				    				}
				    			}
			    			});
				    	}
		        	}
			}
		catch(Exception e)
			{
			SIMPBackgroundService.sendBugReport(ct,e);
			}
		catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
    		// Cleared when the posts are queued, not when they have run.
    		inPopulateIcons=false;
    		}
	/**
	 * Rebuilds the icon strip. It keeps the first child, removes the rest, shows download and
	 * loading captions, then loads icons on a background thread after 100 ms. inPopulateIcons
	 * blocks a second rebuild while one is in progress, and SMS chats have no icons.
	 */
	public void populateIcons()
		{
		try
			{
		 	if(inSMS)return;
		 	if(inPopulateIcons)return;
		 	inPopulateIcons=true;
		 	LinearLayout iconLayout=(LinearLayout)findViewById(R.id.convo_icons);
			while(iconLayout.getChildCount()>1)
				iconLayout.removeViewAt(1);
			int pendingIcons=SIMPBackgroundService.getIconCount();
			if(pendingIcons>0)
				{
				TextView caption1 = new TextView(ct);
				caption1.setText(pendingIcons + " "+getString(R.string.iconsdownloading));
				iconLayout.addView(caption1);
				}
			TextView caption = new TextView(ct);
			caption.setText(getString(R.string.loading));
			iconLayout.addView(caption);
			new Thread()
				{
	    			public void run()
	    				{
	    				try
						{
						Thread.sleep(100);
						}
	    				catch(InterruptedException e)
						{
						e.printStackTrace();
						}
	    				runLoadIcons();
	    				}
				}.start();
			}
		catch(Exception e)
			{
			SIMPBackgroundService.sendBugReport(ct,e);
			}
	 	catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
		}
	
	/**
	 * Shows a card for each other chat in activeChats with its subject, contacts and unread count.
	 * The strip stays empty when at most one chat is active, since that one is this chat.
	 */
	public void refreshOthers()
		{
		try
			{
			otherChats = (LinearLayout) findViewById(R.id.chat_others);
			otherChats.removeAllViews();
			if(ActivityViewConvoList.activeChats.size()<=1)return;
			for(int i=0;i<ActivityViewConvoList.activeChats.size();i++)
				{
				String chatID = ActivityViewConvoList.activeChats.get(i);
				if(chatID.equals(myChat.serverID)==true)continue;
				
				MultiChats mc = new MultiChats(this);
				mc.chatID = chatID;
	
				String subject = "";
				String withs = "";
				String textIfNew = "";
				for(int j=0;j<SIMPBackgroundService.currentSIMPUser.chats.size();j++)
					{
					if(SIMPBackgroundService.currentSIMPUser.chats.get(j).serverID.equals(chatID)==true)
						{
						subject = SIMPBackgroundService.currentSIMPUser.chats.get(j).subject;
						if(subject.equals("")==false)
							{
							subject=getString(R.string.subjectfield) + " " + subject;
							}
						if(SIMPBackgroundService.currentSIMPUser.chats.get(j).convo_type==3)
							{
							withs=getString(R.string.memo);
							}
						else
							{
							if(SIMPBackgroundService.currentSIMPUser.chats.get(j).contacts.size()>0)
								withs=SIMPBackgroundService.currentSIMPUser.chats.get(j).contacts.get(0);
							else
								withs="";
							
							if(withs.equals("")==false)
								{
								withs=SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, withs);
								}
							// compared against the chat's raw subject, without the field prefix
							if(withs.equals(SIMPBackgroundService.currentSIMPUser.chats.get(j).subject)==true)
								withs="";
							else if(SIMPBackgroundService.currentSIMPUser.chats.get(j).contacts.size()>1)
								{
								// For example, a chat with contacts A, B and C reads "A and 2
								// others".
								withs=withs + " "+getString(R.string.xand)+" " + (SIMPBackgroundService.currentSIMPUser.chats.get(j).contacts.size()-1) + " "+getString(R.string.others);
								}
							}
						if(SIMPBackgroundService.currentSIMPUser.chats.get(j).newMessages>0)
							{
							textIfNew="\n"+SIMPBackgroundService.currentSIMPUser.chats.get(j).newMessages+" "+getString(R.string.unreadmessagesbang);
							}
						break;
						}
					}
				if(withs.equals("")==false)withs="\n"+getString(R.string.withfield)+" "+withs;
				mc.mcInfo.setText(getString(R.string.activechatfield)+"\n" + subject + withs + textIfNew);
				mc.mcGo.setTag(chatID);
				mc.mcDismiss.setTag(chatID);
				otherChats.addView(mc);
				}
			}
		catch(Exception e)
			{
			SIMPBackgroundService.sendBugReport(ct,e);
			}
		catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
		}

	/**
	 * Brings the compose area up to date. Input is hidden for archived, left, search and voice log
	 * views. The notices under the input are rebuilt for expiry, schedule, each attachment,
	 * password, forward lock and tracking, urgency, one-time DLR, replace mode and high security.
	 * A pending send request is sent, and the send button icon is set.
	 */
	public void refreshLabels()
		{
		try
			{
			isArchived = myChat.archived;
			isOut=myChat.left;
			if(isArchived==true || isOut==true || search.equals("")==false || myChat.serverID.startsWith("voicelog"))
				{
				ImageView imgSend = (ImageView)findViewById(R.id.chat_btn_send);
				EditText editChat = (EditText) findViewById(R.id.convo_textmessage);
				LinearLayout iconStrip =(LinearLayout)findViewById(R.id.convo_icons);
				imgSend.setVisibility(View.GONE);
				editChat.setVisibility(android.view.View.GONE);
				iconStrip.setVisibility(android.view.View.GONE);
				}
			else
				{
				ImageView imgSend = (ImageView)findViewById(R.id.chat_btn_send);
				EditText editChat = (EditText) findViewById(R.id.convo_textmessage);
				LinearLayout iconStrip =(LinearLayout)findViewById(R.id.convo_icons);
				imgSend.setVisibility(View.VISIBLE);
				editChat.setVisibility(android.view.View.VISIBLE);
				iconStrip.setVisibility(android.view.View.VISIBLE);
				}
			if(inSMS==true)
				{
				LinearLayout iconStrip =(LinearLayout)findViewById(R.id.convo_icons);
				iconStrip.setVisibility(android.view.View.GONE);
				}
			String withs = "";
			String temp = "";
			if(myChat.subject.equals("")==false)
				withs = myChat.subject +"\n";
			else
				withs = getString(R.string.chat)+"\n";
			if(myChat.convo_type==3)
				{
				withs=getString(R.string.memo);
				}
			else
				{
				withs =withs+ getString(R.string.withfield)+" ";
				for(int i=0;i<myChat.contacts.size();i++)
					{
					temp = myChat.contacts.get(i);
					temp=SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, temp,false);
					withs=withs+ temp;
					if(i<myChat.contacts.size()-1) withs=withs+ ", ";
					}
				}
			if(search.equals("")==false)withs=getString(R.string.searchresultsforfield)+" '" + search + "'";
			setSubject();
		
	
			final LinearLayout chatextras=(LinearLayout)findViewById(R.id.chatextras);
			chatextras.removeAllViews();
			Button sched = (Button) findViewById(R.id.convo_btnScheduled);
			if(myChat.scheduled.size()>0)
				{
				sched.setText(getString(R.string.messagesforfuture)+" "+ myChat.scheduled.size());
				sched.setVisibility(View.VISIBLE);
				}
			else sched.setVisibility(View.GONE);
		
			if(SIMPBackgroundService.convo_expiry>0)
				{
				Date messageTime=new Date();
				messageTime.setTime(SIMPBackgroundService.convo_expiry);
				String dPart=DateFormat.getDateFormat(this).format(messageTime);
				String tPart=DateFormat.getTimeFormat(this).format(messageTime);
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(true,false,false,0,getString(R.string.thismessagewillexpireon)+": " + dPart + " " + tPart);
				chatextras.addView(myReceipt);
				}
			if(SIMPBackgroundService.convo_schedule>0)
				{
				Date messageTime=new Date();
				messageTime.setTime(SIMPBackgroundService.convo_schedule);
				String dPart=DateFormat.getDateFormat(this).format(messageTime);
				String tPart=DateFormat.getTimeFormat(this).format(messageTime);
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,true,false,0,getString(R.string.thismessagewilldeliveron)+": " + dPart + " " + tPart);
				chatextras.addView(myReceipt);
				}
			for(int i=0;i<SIMPBackgroundService.attachments.size();i++)
				{
				String att = SIMPBackgroundService.attachments.get(i);
				ObjectAttached myAtt = new ObjectAttached(this);
				myAtt.setVisibility(View.VISIBLE);
		
				BitmapDrawable b=null;
				try
					{
					// A 120 px thumbnail is shown, then dropped from the cache to save memory. A
					// file that cannot be decoded just gets no thumbnail.
					b = ImageCache.loadScaled(att,120,"");
					}
				catch(Exception lX)
					{
					}
				if(b!=null)
					{					
					myAtt.att.setImageBitmap(b.getBitmap());
					myAtt.att.setVisibility(View.VISIBLE);
					ImageCache.removeFromCache(att);
					}
				int pos = att.lastIndexOf("/");
				if(pos>0)
					att = att.substring(pos+1);
				// The label keeps the name after the last slash, so "/x/y/a.jpg" shows "Attached:
				// a.jpg". The index i is passed along with it.
				myAtt.configure(false,false,false,i,"Attached: "+att);
				chatextras.addView(myAtt);
				}
			if(SIMPBackgroundService.convo_password.equals("")==false)
				{
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,0,getString(R.string.thismessagewillbepassword));
				chatextras.addView(myReceipt);
				}
			if(SIMPBackgroundService.fwlock==true)
				{
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,1,getString(R.string.thismessagewillnotforward));
				chatextras.addView(myReceipt);
				}
			if(SIMPBackgroundService.fwtrack==true)
				{
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,2,getString(R.string.thismessagewillbetracked));
				chatextras.addView(myReceipt);
				}
			if(urgentMessage==true)
				{	
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,3,getString(R.string.thismessageisurgent));
				chatextras.addView(myReceipt);
				}
			if(SIMPBackgroundService.currentSIMPUser.withDLR==true && inSMS && withDLROnce)
				{	
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,4,getString(R.string.deliverytrackingrequested));
				chatextras.addView(myReceipt);
				}
			if (replaceIM.equals("0") ==false && replaceIM.equals("")==false)
				{
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,5,getString(R.string.thismessagewillreplace));
				chatextras.addView(myReceipt);
				}
			if (nextItemSecure == true)
				{
				ObjectAttached myReceipt = new ObjectAttached(this);
				myReceipt.setVisibility(View.VISIBLE);
				myReceipt.configure(false,false,true,6,getString(R.string.messagewithhighsecurity));
				chatextras.addView(myReceipt);
				}
			layback.invalidate();
			// Another screen can ask for an immediate send through convo_send_now. It is sent here
			// once the notices are drawn.
			if(SIMPBackgroundService.convo_send_now==true) this.sendMessage();
			EditText editChat = (EditText)findViewById(R.id.convo_textmessage);
			if(inSMS==false && newSIBButton==false && theme==THEME_MAIN)
				{
				// With an empty box and no attachments, the main theme shows the microphone, and
				// the send button then records voice while held (see onPostCreate).
				if((editChat.getText().toString()).equals("") && SIMPBackgroundService.attachments.size()==0)
					((ImageView)findViewById(R.id.chat_btn_send)).setImageResource(R.drawable.micup);
				else
					((ImageView)findViewById(R.id.chat_btn_send)).setImageResource(R.drawable.b128send);
				}
			}
		catch(Exception e)
			{
			SIMPBackgroundService.sendBugReport(ct,e);
			}
		catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
		}

	/**
	 * Rebuilds the list from myChat.messages: top-level messages only (replies are drawn inside
	 * their parent's bubble), passed through the search terms, user filter, date range, searchID
	 * and live_filter, in reverse order when reverseSort is set. Status bar messages are never
	 * listed and diagnostics only under live_filter 6. A date row goes before the first message
	 * of each day. With toEnd the list scrolls to its last row, otherwise it keeps its place.
	 */
	public void refreshListView (boolean toEnd)
	{
		try
		{
			// The position is taken before the adapter is replaced, so toEnd false can restore it.
			int index = itemView.getFirstVisiblePosition ();
			View first = itemView.getChildAt (0);
			int top = (first == null) ? 0 : first.getTop () - itemView.getPaddingTop ();

			// Every word must appear in the text. A search of " " set by onCreate for filtered
			// views trims to "" and splits to one empty word, which every text contains, so all
			// messages pass.
			String[] words = search.trim ().toLowerCase ().split (" ");
			ArrayList<ObjectChatMessage> myArray = new ArrayList<ObjectChatMessage> ();
			lastDay = 0;
			lastMonth = 0;
			lastYear = 0;
			for ( int n = 0; n < myChat.messages.size (); n++ )
			{
				// With reverseSort, n = 0 reads the newest message.
				int i = reverseSort ? myChat.messages.size () - 1 - n : n;
				ObjectChatMessage pr = myChat.messages.get (i);
				if ( !pr.parent_id.equals ("0") && !pr.parent_id.equals ("") )
					continue;
				if ( pr.meta.contains (">STATUSBAR>") )
					continue;
				if ( pr.meta.contains (">DIAG") && live_filter != 6 )
					continue;
				if ( pr.locked && !SIMPBackgroundService.showLocked )
					continue;
				if ( dstart > 0 && pr.date < dstart )
					continue;
				if ( dend > 0 && pr.date > dend )
					continue;
				if ( !userFilter.equals ("") && !userFilter.contains (pr.Sender) )
					continue;
				if ( !searchID.equals ("") && !searchID.equals ("0") && !searchID.equals (pr.messageID) )
					continue;
				// every word of the search must appear in the text, in any order; the monitors'
				// search (">MONITOR>") looks in the meta
				boolean match = true;
				String text = (search.equals (">MONITOR>") ? pr.meta : pr.Message).toLowerCase ();
				for ( int k = 0; k < words.length; k++ )
				{
					if ( !text.contains (words[k]) )
						match = false;
				}
				if ( !match )
					continue;

				// live_filter, in the order of showFilterPopup: 1 pinned, 2 photos, 3 videos,
				// 4 voice messages, 5 any file. The message or one of its replies must hold it.
				if ( live_filter == 1 && !pr.sticky )
					continue;
				if ( live_filter >= 2 && live_filter <= 5 )
				{
					boolean found = false;
					for ( int j = 0; j < myChat.messages.size (); j++ )
					{
						ObjectChatMessage pm = myChat.messages.get (j);
						if ( pm != pr && !pm.parent_id.equals (pr.messageID) )
							continue;
						if ( !pm.isfile )
							continue;
						// The file path is the part after the last "|", so "|1|/x/v.mp4" gives
						// "/x/v.mp4" and the extension "mp4".
						String path = pm.Message.substring (pm.Message.lastIndexOf ("|") + 1);
						String ext = path.substring (path.lastIndexOf (".") + 1).toLowerCase ();
						if ( live_filter == 2 && (ext.equals ("gif") || ext.equals ("jpg")
								|| ext.equals ("jpeg") || ext.equals ("png")) )
							found = true;
						if ( live_filter == 3 && (ext.equals ("mp4") || ext.equals ("mpg")
								|| ext.equals ("avi") || ext.equals ("mpeg") || ext.equals ("wmv")
								|| ext.equals ("qt") || ext.equals ("mkv")) )
							found = true;
						if ( live_filter == 4 && ext.equals ("vsms") )
							found = true;
						if ( live_filter == 5 )
							found = true;
					}
					if ( !found )
						continue;
				}

				// a date row when the day changes
				Date d = new Date (pr.date);
				// Day, month and year are compared in local time, so a new date row starts at
				// local midnight.
				if ( d.getDate () != lastDay || d.getMonth () != lastMonth
						|| d.getYear () != lastYear )
				{
					lastDay = d.getDate ();
					lastMonth = d.getMonth ();
					lastYear = d.getYear ();
					ObjectChatMessage mark = new ObjectChatMessage ();
					mark.date = pr.date;
					mark.meta = ">DATEMARK>";
					myArray.add (mark);
				}
				myArray.add (pr);
			}

			// bubble shapes: a run of rows from one sender is top (1), middle (2), bottom (3)
			for ( int i = 0; i < myArray.size (); i++ )
			{
				ObjectChatMessage pr = myArray.get (i);
				if ( pr.meta.contains (">DATEMARK>") )
					continue;
				// A run of messages from one sender, not split by a date row, gets shapes 1, 2,
				// ... 2, 3. For example, senders A, A, A, B give 1, 2, 3, 1, and a single message
				// gets 1.
				boolean samePrev = i > 0 && myArray.get (i - 1).Sender.equals (pr.Sender)
						&& !myArray.get (i - 1).meta.contains (">DATEMARK>");
				boolean sameNext = i < myArray.size () - 1 && myArray.get (i + 1).Sender.equals (pr.Sender)
						&& !myArray.get (i + 1).meta.contains (">DATEMARK>");
				if ( !samePrev )
					pr.style_decider = 1;
				else if ( sameNext )
					pr.style_decider = 2;
				else
					pr.style_decider = 3;
			}

			// A new adapter is made on each rebuild. lastDrawn records the message count so
			// onResume and onAction can tell whether messages arrived since.
			itemAdapter = new ItemAdapter (this, myArray);
			itemView.setAdapter (itemAdapter);
			lastDrawn = myChat.messages.size ();
			if ( toEnd )
				itemView.setSelection (itemAdapter.getCount () - 1);
			else
				itemView.setSelectionFromTop (index, top);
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

	public void refreshListView ()
	{
		refreshListView (false);
	}

	/**
	 * Opens the chat menu as a context menu on the list view. The "pr" tag selects that menu in
	 * onCreateContextMenu.
	 */
	public void showContext(View v)
		{
		try
			{
			itemView.setTag("pr");
			registerForContextMenu(itemView);
			openContextMenu(itemView);
		    	unregisterForContextMenu(itemView);
			}
		catch(Exception e)
			{
			SIMPBackgroundService.sendBugReport(ct,e);
			}
		catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
		}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		try
			{
			if(inSMS)
				{
				menu.findItem(R.id.convomenu_addct).setVisible(false);
				menu.findItem(R.id.convomenu_changeSubject).setVisible(false);
				menu.findItem(R.id.convomenu_leave).setVisible(false);
				return true;
				}
			if(isArchived==true || isOut==true || search.equals("")==false)
				{
				menu.findItem(R.id.convomenu_addct).setVisible(false);
				if(isArchived)menu.findItem(R.id.convomenu_archive).setTitle(getString(R.string.unarchive));
				menu.findItem(R.id.convomenu_changeSubject).setVisible(false);
				}
			if(isOut==false && myChat.contacts.size()>1  && search.equals("")==true)
				{
				menu.findItem(R.id.convomenu_leave).setVisible(true);
				}
			else
				{
				menu.findItem(R.id.convomenu_leave).setVisible(false);
				}
			}
		catch(Exception e)
			{
			SIMPBackgroundService.sendBugReport(ct,e);
			}
		catch(OutOfMemoryError o)
			{
			SIMPBackgroundService.sendBugReport(ct,o);
			}
		return true;
		}

	// The method to call an opened app in a chat
	public void launchApp(int position) {
		ObjectApp thisApp = SIMPBackgroundService.currentSIMPUser.apps
				.get(position);

		// Find the app's own conversation so the launch can be sent to it
		ObjectChat thisChat = null;
		for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.chats.size(); i++)
			if (SIMPBackgroundService.currentSIMPUser.chats.get(i).meta
					.equals("APP")
					&& SIMPBackgroundService.currentSIMPUser.chats.get(i).contacts
							.get(0).equals(thisApp.id))
				thisChat = SIMPBackgroundService.currentSIMPUser.chats.get(i);

		// The instance id is the app chat id, "-instance-" and the current milliseconds.
		String mid = thisChat.serverID
				+ "-instance-" + new Date().getTime();
		// Intro message for the app: this user's number followed by the
		// other members of the chat
		String m = "multi\n" + SIMPBackgroundService.mobile + "\n";
		// The local user counts as one contact
		int iContacts = 1;
		// Every other member of the chat is added, but not ourself
		for (int i = 0; i < myChat.contacts.size(); i++) {
			if (!myChat.contacts.get(i)
					.equals(SIMPBackgroundService.mobile)) {
				m += myChat.contacts.get(i) + "\n";
				iContacts++;
			}
		}
		if (iContacts > thisApp.maxContacts
				|| iContacts < thisApp.minContacts) {
			try {
				// No contacts or too many contacts.
				// But supply a detailed error message as to why.
				if (thisApp.maxContacts == thisApp.minContacts)
					SIMPBackgroundService.MessageBoxSimple(
							String.format(
									getString(R.string.appcantlaunchtoomany),
									1 + myChat.contacts.size(), thisApp.title,
									thisApp.minContacts),
							ct);
				else
					SIMPBackgroundService
							.MessageBoxSimple(
									String.format(
											getString(R.string.appcantlaunchoutofrange),
											1 + myChat.contacts.size(), 
											thisApp.title,
											thisApp.minContacts,
											thisApp.maxContacts),
									ct);
			} catch (Exception er) {
			}
			return;
		}
		// The intro goes to the app chat with the meta ">APPIM>>APP>". The invite below uses
		// ">APPLAUNCH>", which populateView draws as a launch view.
		SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number,
				thisChat.serverID, mid, m, 0, 0, "", "", 0, ">APPIM>>APP>");
		String mid1 = myChat.serverID + "-instance-"
				+ new Date().getTime();
		// Invite the other members of this chat to the new app instance
		SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number,
				myChat.serverID, mid1, "AppInvite\nID=" + thisApp.id
						+ "\nMID=" + mid + "\n", 0, 0, "", "", 0,
				">APPLAUNCH>");
	}

	// Shows a chooser of the user's apps, with the app manager as last entry
	public void launchApp() {
		// Lists the user's apps plus a last entry that opens the app manager in the chat list
		// screen. Picking an app index calls launchApp(index).
		int nApps = SIMPBackgroundService.currentSIMPUser.apps.size();

		// Open chooser dialog
		CharSequence cs[] = new CharSequence[nApps + 1];
		for (int i = 0; i < SIMPBackgroundService.currentSIMPUser.apps.size(); i++) {
			cs[i] = SIMPBackgroundService.currentSIMPUser.apps.get(i).title;
		}
		cs[nApps] = getString(R.string.openappmanager);

		DialogInterface.OnCancelListener of = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(
				ActivityViewConvo.ct);
		builder.setOnCancelListener(of);
		builder.setTitle(getString(R.string.selectanappfield)).setItems(cs,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						if (index < SIMPBackgroundService.currentSIMPUser.apps.size())
							launchApp(index);
						else {
							// Open the local apps manager
							Intent hi = new Intent(
									ActivityViewConvo.ct,
									ActivityViewConvoList.class);
							hi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							SIMPBackgroundService.subSection = 3;
							SIMPBackgroundService.authorizedResume = true;
							ActivityViewConvo.skipHint = true;
							startActivity(hi);
							finishMe();
						}
					}
				});

		builder.show();
	}

	/**
	 * The selected index becomes live_filter directly, so the option order must match the values
	 * tested in refreshListView. This choice is not saved, unlike the SiB option 202.
	 */
	public void showFilterPopup() {
		final String[] options = { getString(R.string.nofilter),
				getString(R.string.showpinnedmessages),
				getString(R.string.showphotos), getString(R.string.showvideos),
				getString(R.string.showvsms), getString(R.string.showallfiles),
				getString(R.string.includediagnostics), };

		DialogInterface.OnCancelListener of = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(ct);
		builder.setOnCancelListener(of);
		builder.setTitle(getString(R.string.filterfield)).setItems(options,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Immediately refresh with the selected filter
						live_filter = which;
						refreshListView(true);
					}
				});
		builder.show();
	}

	/**
	 * Replaces the whole chat meta with ">L" + level + ">", for example ">L4>". sendMessage adds
	 * ">L4>" to every message while the chat meta contains it, and setSubject shows the chat as
	 * secured.
	 */
	public void SetConvoPrivacy(int level) {
		myChat.meta = ">L" + level + ">";
		SIMPBackgroundService.changeConvoMeta(myChat.serverID, myChat.meta);
		refreshLabels();
	}

	/**
	 * An account already at level 4 cannot raise a chat. Otherwise option 1 asks for confirmation
	 * and then sets level 4, and option 0 sets level 0.
	 */
	public void showPrivacyPopup() {
		try {
			// Behavior depends upon preexisting account privacy level
			if (SIMPBackgroundService.currentSIMPUser.privacy_level == 4) {
				// Already at highest level for account
				SIMPBackgroundService.MessageBoxSimple(
						getString(R.string.accountalreadyhighestsecurity),
						this);
				return;
			}
			final String[] options = { getString(R.string.normalencandsync),
					getString(R.string.privateencnosync), };

			DialogInterface.OnCancelListener of = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(ct);
			builder.setOnCancelListener(of);
			builder.setTitle(getString(R.string.privacylevelfield)).setItems(
					options, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int position) {
							if (position == 1) {
								DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										SetConvoPrivacy(4);
									}
								};
								try {
									String q = getString(R.string.highsecuritywarning);
									SIMPBackgroundService.Prompt(q, ct,
											ok, "convoprivacy");
								} catch (Exception er) {
									er.printStackTrace();
								}
								return;
							}
							SetConvoPrivacy(0);
						}
					});
			builder.show();
		} catch (Exception er) {
			er.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.menu, menu);
		} catch (Exception er) {
			SIMPBackgroundService.sendBugReport(ct, er);
		} 
		catch (OutOfMemoryError oomer) {
			SIMPBackgroundService.sendBugReport(ct, oomer);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Handle menu item selection
			switch (item.getItemId()) {
			case R.id.convomenu_search: {
				// Hand off to a second activity
				Intent hi = new Intent(ActivityViewConvo.this, Search.class);
				hi.putExtra("convoID", myChat.serverID);
				SIMPBackgroundService.authorizedResume = true;
				ActivityViewConvo.skipHint = true;
				startActivity(hi);
				return true;
			}
			case R.id.convomenu_addct: {
				// Hand off to a second activity
				Intent hi = new Intent(ActivityViewConvo.this,
						PopupAddToConvo.class);
				hi.putExtra("convoID", myChat.serverID);
				SIMPBackgroundService.authorizedResume = true;
				ActivityViewConvo.skipHint = true;
				PopupAddToConvo.statProfiles.clear();
				PopupAddToConvo.statChecks.clear();
				startActivity(hi);
				return true;
			}
			case R.id.convomenu_addmonitor: {
				// Hand off to a second activity
				Intent hi = new Intent(ActivityViewConvo.this,
						PopupMonitorConvo.class);
				hi.putExtra("convo_id", myChat.serverID);
				SIMPBackgroundService.authorizedResume = true;
				ActivityViewConvo.skipHint = true;
				startActivity(hi);
				return true;
			}
			case R.id.convomenu_changeSubject: {
				// Hand off to a second activity
				Intent hi = new Intent(ActivityViewConvo.this,
						ChangeSubject.class);
				hi.putExtra("convoID", myChat.serverID);
				SIMPBackgroundService.authorizedResume = true;
				ActivityViewConvo.skipHint = true;
				startActivity(hi);
				return true;
			}
			case R.id.convomenu_background:
				setBackground();
				return true;
			case R.id.convomenu_archive:
				if (myChat.archived) {
					SIMPBackgroundService.unarchiveChat(myChat.serverID);
					myChat.archived = false;
				} else {
					SIMPBackgroundService.archiveChat(myChat.serverID);
					myChat.archived = true;
				}
				SIMPBackgroundService.noNotificationChat = "0";
				SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);
				SIMPBackgroundService.authorizedResume = true;
				finish();
				return true;
			case R.id.convomenu_filter:
				showFilterPopup();
				return true;
			case R.id.convomenu_viewmonitors:
				// Immediately refresh with the monitor filter
				search = ">MONITOR>";
				refreshListView(true);
				return true;
			case R.id.convomenu_delete:
				DialogInterface.OnClickListener okDialog = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						 try {
							 SIMPBackgroundService.currentSIMPUser.chats
							 .remove(myChat);
							 SIMPBackgroundService.noNotificationChat = "0";
							 SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);
							 finish();
						 } catch (Exception er) {
							 SIMPBackgroundService
							 .sendBugReport(ct, er);
						 }
					}
				};
				SIMPBackgroundService.PromptSimple(getString(R.string.areyousuredeletechat), this,
						okDialog);
				return true;
			case R.id.convomenu_leave:
				// Leave the chat; past messages stay viewable
				SIMPBackgroundService.kickContactFromChat(
						myChat.business == true ? 1 : 0, myChat.serverID,
						SIMPBackgroundService.settings_number);
				myChat.left = true;
				refreshLabels();
				SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);
				return true;
			case R.id.convomenu_showLocked:
				SIMPBackgroundService.authorizedResume = true;
				ActivityViewConvo.skipHint = true;
				startActivity(new Intent(ActivityViewConvo.this,
						PopupHideLockAskPassword.class));
				return true;
			case R.id.convomenu_privacy:
				showPrivacyPopup();
				return true;
			default:
				break;
			}
		} catch (Exception er) {
			SIMPBackgroundService.sendBugReport(ct, er);
		}
		catch(OutOfMemoryError oomer) {
			SIMPBackgroundService.sendBugReport(ct, oomer);
		}
		return true;
	}

	// Add a file to the to-send queue if it isn't already there
	public void attachIfNew(String file) {
		for (int i = 0; i < SIMPBackgroundService.attachments.size(); i++)
			if (SIMPBackgroundService.attachments.get(i).equals(file))
				// file is already attached, do not add it again
				return;
		// File is new, so add the file
		SIMPBackgroundService.attachments.add(file);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Returning from our own activity must not trigger the lock screen
			SIMPBackgroundService.authorizedResume = true;
			// Request 20 is the contact picker opened by typing "imto" or "smto". The chosen
			// "users" text is appended with a space on each side.
			if (requestCode == 20) {
				if (resultCode == 1) {
					String filename = data.getStringExtra("users");
					if (filename == null)
						filename = "";
					if (!filename.equals("")) {
						EditText thiseditText = (EditText) this
								.findViewById(R.id.convo_textmessage);
						thiseditText.setText(thiseditText.getText()
								.append(" ").append(filename).append(" "));
					}
				}

			}
			if (requestCode == 16) {
				refreshListView();
			}
			if (requestCode == 17) {
				// The image has now been manipulated
				if (resultCode == RESULT_OK) {
					SIMPBackgroundService.scanPhoto(
							ActivityViewConvo.this, manipulate_file_out);
					attachIfNew(manipulate_file_out);
				} else {
					// Fall back to the original image
					SIMPBackgroundService.scanPhoto(
							ActivityViewConvo.this, manipulate_file);
					attachIfNew(manipulate_file);
				}
				refreshLabels();
				SIMPBackgroundService.authorizedResume = true;
			}
			if (requestCode == 15) {
				// image chooser for chat backgrounds handler
				if (resultCode == RESULT_OK && data != null) {
					// Get the image's path from its Uri
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// Gallery and media picks give a content Uri. The MediaStore DATA column gives
					// its file path, which is stored as the chat background.
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					String picturePath;
					try {
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
					} finally {
						cursor.close();
					}

					// Store the path
					s_path.edit()
							.putString(
									"image_path" + SIMPBackgroundService.ttid
											+ "_" + myChat.serverID, picturePath)
							.commit();

					// Use it as a background
					BitmapDrawable draw = new BitmapDrawable(
							getBitmapFromPath(picturePath));
					layback.setBackgroundDrawable(draw);
				}
			}
			// Request 11 is the video capture. The file path of the returned Uri is attached.
			if (requestCode == 11) {
				// code for gallery handler
				if (resultCode == RESULT_OK && data != null) {
					// Get the image's file location
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					String picturePath;
					try {
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
					} finally {
						cursor.close();
					}

					attachIfNew(picturePath);
					refreshLabels();
				}
			}
			// The camera wrote to take_image_name. Whether that file exists decides if it is
			// attached, not the result code.
			if (requestCode == 12) {
				// camera handler
				File file = new File(take_image_name);
				if (file.exists()) {
					SIMPBackgroundService.scanPhoto(ActivityViewConvo.this,
							manipulate_file = take_image_name);
					attachIfNew(manipulate_file);
				}
			}
			if (requestCode == 44) {
				if (resultCode == RESULT_OK && data != null) {
					// A file Uri gives its own path. A content Uri names no file, so its bytes are
					// copied into the images folder under its shown name, as a received file is.
					Uri doc = data.getData();
					String docPath = doc.getPath();
					// A content Uri names no file, so it is copied. A name clash gets a
					// millisecond prefix, so an existing "report.pdf" gives "<millis>_report.pdf".
					if ("content".equals(doc.getScheme())) {
						Cursor cursor = getContentResolver().query(doc, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
						try {
							cursor.moveToFirst();
							docPath = SIMPBackgroundService.global_path_images + "/" + new File(cursor.getString(0)).getName();
						} finally {
							cursor.close();
						}
						if (new File(docPath).exists()) docPath = SIMPBackgroundService.global_path_images + "/" + new Date().getTime() + "_" + new File(docPath).getName();
						InputStream in = getContentResolver().openInputStream(doc);
						FileOutputStream out = new FileOutputStream(docPath);
						byte[] buf = new byte[8192];
						// The bytes are copied in 8 KB blocks until read returns -1.
						for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
						in.close();
						out.close();
					}
					attachIfNew(docPath);
				}
			}

			if (requestCode == 10) {
				// Attach an audio file or voice message
				if (resultCode == RESULT_OK && data != null) {
					// Get the audio file's location
					Uri selectedAudio = data.getData();
					String[] filePathColumn = { MediaStore.Audio.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedAudio,
							filePathColumn, null, null, null);
					String audioPath;
					try {
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						audioPath = cursor.getString(columnIndex);
					} finally {
						cursor.close();
					}

					attachIfNew(audioPath);
					refreshLabels();
				}
			}

			if (requestCode == 13) {

				// Attach the video file
				if (resultCode == RESULT_OK && data != null) {
					// Get the video's file location
					Uri selectedVideo = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedVideo,
							filePathColumn, null, null, null);
					String videoPath;
					try {
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						videoPath = cursor.getString(columnIndex);
					} finally {
						cursor.close();
					}

					attachIfNew(videoPath);
					refreshLabels();
				}
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ActivityViewConvo.ct,
					e);
		}
		catch(OutOfMemoryError oomer) {
			SIMPBackgroundService.sendBugReport(ct, oomer);
		}
	}

	// Checks whether every character of the text is in the GSM 7-bit SMS
	// character set
	public static boolean isAllGSM(String s) {
		try {
			boolean good = true;
			String group = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 \r\n@£$¥èéùìòÇØøÅ" +
					"å\u0394_\u03A6\u0393\u039B\u03A9\u03A0\u03A8\u03A3\u0398\u039EÆæßÉ!\"#$%&'()*+,\\-./:;<=>?" +
					"¡ÄÖÑÜ§¿äöñüà^{}[~]|€]*$";
			for (int i = 0; i < s.length(); i++) {
				if (!group.contains(s.substring(i, i + 1))) {
					good = false;
					break;
				}
			}
			return good;
		} catch (Exception er) {
			SIMPBackgroundService.sendBugReport(ct, er);
		} 
		catch(OutOfMemoryError oomer) {
			SIMPBackgroundService.sendBugReport(ct, oomer);
		}
		return true;
	}

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {

            if (isArchived || isOut || !search.equals(""))
                return;

            final EditText textmessage = (EditText) findViewById(R.id.convo_textmessage);

            textmessage.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int kc, KeyEvent e) {
                    if (e.getAction() != KeyEvent.ACTION_DOWN) return false;

                    // With enter-to-send, Enter sends and Shift+Enter adds a new line. Without it,
                    // only Shift+Enter sends.
                    if (kc == KeyEvent.KEYCODE_ENTER) {
                        // are we in enter = send mode?
                        if (SIMPBackgroundService.currentSIMPUser.settings_enterToSend) {
                            // shift + enter inserts a new line
                            if (!e.isShiftPressed()) {
                                sendMessage();
                                return true;
                            }
                        } else {
                            // is shift pressed?
                            if (e.isShiftPressed()) {
                                sendMessage();
                                return true;
                            }
                        }
                    }

                    return false;
                }
            });

            final ImageView sendButton = (ImageView) findViewById(R.id.chat_btn_send);

            // SMS chats, the list theme and SiB chats use a plain send button, and a long press
            // sends a personal note. The main theme uses the touch listener below, where the same
            // button also records voice.
            if (inSMS || theme != THEME_MAIN || newSIBButton) {
                sendButton.setImageResource(R.drawable.b128send);
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMessage();
                    }
                });
                sendButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        personalNote = true;
                        sendMessage();
                        return false;
                    }
                });
            } else
                sendButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // With text or attachments the button sends on release. A press held over
                        // 1500 ms sends a personal note instead. Otherwise it acts as
                        // push-to-talk.
                        if (!isRecording && (!textmessage.getText().toString().equals("") || SIMPBackgroundService.attachments.size() > 0)) {
                            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                                if (motionEvent.getEventTime() - motionEvent.getDownTime() > 1500)
                                    personalNote = true;
                                sendMessage(textmessage);
                            }

                            return true;
                        }

                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            if (!ActivityGetPermissions.havePermission(ct, 103)) {
                                // ask for recording permission
                                skipHint = true;
                                SIMPBackgroundService.authorizedResume = true;
                                ActivityGetPermissions.askPermission(ct, 103);

                                return true;
                            }

                            sendButton.setImageResource(R.drawable.micdown);

                            try {
                                isRecording = true;
                                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                wl = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SIMPScreenControl");
                                wl.acquire();
                                textmessage.setText("0:00");

                                Thread t = new Thread() {
                                    public void run() {
                                        try {

                                            long startTime = new Date().getTime();
                                            long sec = new Date().getTime();

                                            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(sec);
                                            // The voice file is named after the user's number and
                                            // the start time, for example "<number>.2024-01-05
                                            // 10-30-00.vsms" in the audio folder.
                                            String voicePath = SIMPBackgroundService.global_path_audio + "/" + SIMPBackgroundService.mobile + "." + timeStamp + ".vsms";

                                            // switch to communication mode while recording
                                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                                            AndroidRecordingDevice recDevice = new AndroidRecordingDevice();
                                            AndroidAudioDevice.setSpeaker(true, ct);
                                            int recStart = SIMPBackgroundService.vsmsRecStart(voicePath);
                                            long fps = 0;
                                            while (isRecording) {
                                                short[] buffer = new short[AndroidRecordingDevice.AUDIO_SIZE];

                                                // Only full buffers are used. Each is split into
                                                // 160-sample frames for the encoder, so a buffer of
                                                // 480 samples would give 3 frames.
                                                if (recDevice.readBuffer(buffer) == AndroidRecordingDevice.AUDIO_SIZE) {
                                                    for (int i = 0; i < AndroidRecordingDevice.AUDIO_SIZE / 160; i++) {
                                                        short[] monoBuffer = new short[160];
                                                        for (int k = 0; k < 160; k++) {
                                                            monoBuffer[k] = buffer[(i * 160) + k];
                                                        }

                                                        SIMPBackgroundService.vsmsRecPutAudio(recStart, monoBuffer);
                                                    }

                                                    fps++;

                                                    // update the elapsed time shown in the text field every 50 buffers
                                                    if (fps % 50 == 0) {
                                                        sec = new Date().getTime() - startTime;
                                                        sec /= 1000;
                                                        final long elapsedSeconds = sec;

                                                        textmessage.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                int mins = (int) (elapsedSeconds / 60);
                                                                String minds = String.format("%d", mins);
                                                                String secs = String.format("%02d", (int) (elapsedSeconds - (mins * 60)));
                                                                textmessage.setText(minds + ":" + secs);
                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            SIMPBackgroundService.vsmsRecStop(recStart);
                                            // return to normal audio mode
                                            audioManager.setMode(AudioManager.MODE_NORMAL);

                                            // The recording becomes an attachment. 50 ms later, on
                                            // the UI thread, the wake lock is released, the box
                                            // cleared and the message sent.
                                            SIMPBackgroundService.attachments.add(voicePath);
                                            textmessage.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    wl.release();
                                                    textmessage.setText("");
                                                    sendMessage();
                                                }
                                            }, 50);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
                                            if (wl != null && wl.isHeld())
                                                wl.release();
                                        }
                                    }
                                };

                                t.start();
                            } catch (Exception e) {
                                SIMPBackgroundService.sendBugReport(ct, e);
                            }
                        }

                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                            // Releasing the button ends the recording loop and restores the
                            // microphone icon.
                            sendButton.setImageResource(R.drawable.micup);
                            isRecording = false;
                        }

                        return true;
                    }

                });

            textmessage.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    try {

                        if (!inSMS && !newSIBButton && theme == THEME_MAIN) {
                            if (textmessage.getText().toString().equals("") && SIMPBackgroundService.attachments.size() == 0)
                                ((ImageView) findViewById(R.id.chat_btn_send)).setImageResource(R.drawable.micup);
                            else
                                ((ImageView) findViewById(R.id.chat_btn_send)).setImageResource(R.drawable.b128send);
                        }

                        // Typing "imto" or "smto" at the end opens the contact picker. The chosen
                        // numbers are appended by request 20.
                        if (textmessage.getText().toString().toLowerCase().endsWith("imto") || textmessage.getText().toString().toLowerCase().endsWith("smto")) {
                            SIMPBackgroundService.authorizedResume = true;
                            skipHint = true;
                            Intent selectgroup = new Intent(ct, ActivityContactList.class);
                            selectgroup.putExtra("single", false);
                            selectgroup.putExtra("simponly", true);
                            selectgroup.putExtra("tag", "chat");
                            startActivityForResult(selectgroup, 20);
                        }

                        // remove the text of emoticon spans that were partly deleted
                        if (mEmoticonsToRemove.size() > 0) {
                            final Editable mutableText = textmessage.getEditableText();
                            for (ImageSpan span : mEmoticonsToRemove) {
                                int start = mutableText.getSpanStart(span);
                                int end = mutableText.getSpanEnd(span);
                                mutableText.removeSpan(span);
                                if (start != end) {
                                    mutableText.delete(start, end);
                                }
                            }

                            mEmoticonsToRemove.clear();
                        }

                        // send typing packet unless in a stealth mode
                        boolean sendTyping = true;

                        if (SIMPBackgroundService.currentSIMPUser.operatingType == SIMPBackgroundService.OT_STEALTH)
                            sendTyping = false;

                        if (SIMPBackgroundService.currentSIMPUser.operatingType == SIMPBackgroundService.OT_STEALTH_DND)
                            sendTyping = false;

                        if (sendTyping && !inSMS)
                            SIMPBackgroundService.typing(myChat.serverID);

                        // Clearing the box also drops the forward-tracking meta of a pasted copy.
                        if (meta.contains("FT:") && s.toString().equals(""))
                            meta = "";

                        if (inSMS) {
                            String in = s.toString();
                            if (in.equals("")) {
                                smsCount.setText("");
                            } else {
                                boolean gsm = isAllGSM(in);
                                // Single SMS hold 160 GSM or 70 other characters. Longer texts use
                                // 154 or 67 per segment. For example, 200 GSM characters give
                                // count 2, 200 % 154 = 46, 154 - 46 = 108, shown as "2x 108/154".
                                // 100 characters show "60/160", and 160 show "0/160".
                                int max = gsm ? 160 : 70;
                                int count = 1, mod, rem;

                                // have segments
                                if (((in.length() - 1) / max) + 1 > 1) {
                                    max = gsm ? 154 : 67;
                                    count = ((in.length() - 1) / max) + 1;
                                }

                                rem = in.length() % max;
                                rem = max - rem;
                                if (rem == max)
                                    rem = 0;
                                mod = rem;

                                if (count > 1) {
                                    smsCount.setText(count + "x " + mod + "/" + max + " ");
                                } else
                                    smsCount.setText(mod + "/" + max + " ");
                            }
                        }

                        // While copied tracked text is still on the clipboard, pasting it sets the
                        // tracking meta for the next message. Once the clipboard changes, the
                        // stored copy is cleared.
                        if (!SIMPBackgroundService.copyTrapText.equals("")) {
                            ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cb.getText().equals(SIMPBackgroundService.copyTrapText)) {
                                // if they pasted it
                                if (s.toString().contains(SIMPBackgroundService.copyTrapText))
                                    meta = SIMPBackgroundService.copyTrapMeta;

                                return;
                            }
                            // clipboard no longer holds the trap text: clear it
                            SIMPBackgroundService.copyTrapMeta = "";
                            SIMPBackgroundService.copyTrapText = "";
                        }

                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(ct, e);
                    } catch (OutOfMemoryError e) {
                        SIMPBackgroundService.sendBugReport(ct, e);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    if (count > 0) {
                        int end = start + count;
                        final Editable mutableText = textmessage.getEditableText();
                        ImageSpan[] list = mutableText.getSpans(start, end, ImageSpan.class);

                        for (ImageSpan span : list) {
                            final int spanStart = mutableText.getSpanStart(span);
                            final int spanEnd = mutableText.getSpanEnd(span);
                            if ((spanStart < end) && (spanEnd > start)) {
                                // add to removal list
                                mEmoticonsToRemove.add(span);
                            }
                        }
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }
            });

        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        } catch (OutOfMemoryError e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        popUp = null;
        onReplaceView = null;

        unregisterReceiver(onScreenOff);
        unregisterReceiver(onGlobalWarning);
        unregisterReceiver(onSIMPIM);
        unregisterReceiver(onIconBroadcast);
        unregisterReceiver(onLabelBroadcast);
        unregisterReceiver(onTypeBroadcast);
        unregisterReceiver(onBroadcast);
        unregisterReceiver(onBroadcast2);
        unregisterReceiver(onAction);
        unregisterReceiver(stopRotation);
        unregisterReceiver(startRotation);
        unregisterReceiver(onReceipt);
    }

    /**
     * Decodes a background resource at a reduced size. The factor is screenHeight / image height
     * in integer division, but never below 3. For example, a 1000 px image on a 1920 px screen
     * gives 1, raised to 3. The decoder applies inSampleSize in powers of two.
     */
    public Bitmap scaleBG(int id, int screenHeight) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),
                id, option);
        int maxScaleFactor = screenHeight / option.outHeight;
        int scaleFactor = maxScaleFactor < 3 ? 3 : maxScaleFactor;
        option.inJustDecodeBounds = false;
        option.inSampleSize = scaleFactor;
        return BitmapFactory.decodeResource(getResources(), id, option);
    }

	/**
	 * Loads the default avatars used when a sender has no picture of its own.
	 */
	void initHolderBitmaps ()
	{
		bmfemale = BitmapFactory.decodeResource (getResources (), R.drawable.bmfemale);
		bmsib = BitmapFactory.decodeResource (getResources (), R.drawable.bmsib);
		bmsms = BitmapFactory.decodeResource (getResources (), R.drawable.bmsms);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) { 
         super.onCreate(savedInstanceState);
   		Thread.setDefaultUncaughtExceptionHandler(SIMPBackgroundService.handleAppCrash);
		
   			ct=this;
   			last_auto_button=null;
   			popUp=null;
   			onReplaceView=null;
   			try{
   	   	   // Content transitions must be requested before setContentView, which comes later in
   	   	   // this method.
   	   	   if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
 	        	getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
	        	Slide slideTransition=new Slide();
 	             slideTransition.setDuration(500);
	        	   slideTransition.setSlideEdge(Gravity.LEFT);
	        	   slideTransition.setInterpolator(new DecelerateInterpolator());
	        	   getWindow().setExitTransition(slideTransition);
	        	   getWindow().setEnterTransition(slideTransition);
	   	   }
        	
     
         theme=THEME_MAIN;
         
         this.registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
         this.registerReceiver(onGlobalWarning, new IntentFilter("ttglobalwarning"));
         this.registerReceiver(onReceipt, new IntentFilter("ttmobilerec"));
         this.registerReceiver(onAction, new IntentFilter("ttmobileaction"));
         this.registerReceiver(onLabelBroadcast, new IntentFilter("ttmobilelabel"));
         this.registerReceiver(onIconBroadcast , new IntentFilter("simpicon"));
         this.registerReceiver(onSIMPIM , new IntentFilter("traitelSIMPIM"));
         this.registerReceiver(onTypeBroadcast, new IntentFilter("ttmobiletyping"));
         this.registerReceiver(onBroadcast, new IntentFilter("ttmobilechat"));
         this.registerReceiver(onBroadcast2, new IntentFilter("ttmobilecontact"));
         this.registerReceiver(stopRotation, new IntentFilter("ttmobilestop"));
         this.registerReceiver(startRotation, new IntentFilter("ttmobilestart"));
         nextItemSecure=false;  
         last_auto_correct="";
         last_auto_correct_mid="";
         initShortHand();
         this.live_filter=0;
         withDLROnce=false;
         this.subjectExtra="";
        	        	try{
        	        	act=this;
        	        	skipHint=false;
        	        	search="";
        	        	ctx_ext="";
        	            ctx_path="";
        	            temp_man_image=0;
        	        	inSMS=false;
        	        initHolderBitmaps();
        		        ImageCache.clearCache();
        		        
        		        Display display = getWindowManager().getDefaultDisplay();
        		        int width =  display.getWidth();
        		        // The display width and height divided by 1.5 size the image bubbles. For
        		        // example, 1080x1920 gives 720 and 1280.
        		        dwidth=(int) (((double)(width))/1.5);
        		        int height = display.getHeight();
        		        dheight=(int) (((double)(height))/1.5);
        		        
   			   DisplayMetrics metrics = new DisplayMetrics();
   		        getWindowManager().getDefaultDisplay().getMetrics(metrics);
   		         DPI= metrics.densityDpi;
   		    
        }catch(Exception e){
	SIMPBackgroundService.sendBugReport(ct,e);	
return;
}catch(OutOfMemoryError e){
SIMPBackgroundService.sendBugReport(ct,e);
return;
}

         Bundle extras=getIntent().getExtras();
         String chatid=extras.getString("convoID");
        
         if(chatid==null){
        	 finish();
        	 return;
         }
         
         // Chat ids starting with "-" are SMS threads.
         if(chatid.startsWith("-"))
        	 inSMS=true;
         
         reverseSort=extras.getBoolean("reverse", false);
      
         search=extras.getString("search");
         this.dstart=extras.getLong("dstart", 0);
         this.dend=extras.getLong("dend", 0);
         searchID=extras.getString("searchID");
         if(searchID==null)searchID="0";
         userFilter=extras.getString("users");
         if(userFilter==null)userFilter="";
         
         
	if(search==null)search="";
	
         // A date range, a single message id or a user filter sets search to " ". The screen then
         // behaves as a search view, with input hidden and the "view full chat" button, while " "
         // still matches every message.
         if(dstart>0){
         if(search.equals(""))
    		 search=" ";	 
     	}
         if(!searchID.equals("")&&!searchID.equals("0"))search=" ";
        if(!userFilter.equals(""))
        	if(search.equals(""))search=" ";   
        
    	     
         myChat=null;
         for(int i=0;i<SIMPBackgroundService.currentSIMPUser.chats.size();i++){
        	 if(SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(chatid)){
        		 myChat=SIMPBackgroundService.currentSIMPUser.chats.get(i);
        		 break;
        	 }
         }
         
         // An unknown chat id goes back to the conversation list.
         if(myChat==null){
        	 SIMPBackgroundService.authorizedResume=true;
        	 
        	 Intent in=new Intent(this,ActivityViewConvoList.class);
        	 
        	 startActivity(in);
        	 finish();
        	 return;
         }
         
        		
         
         SIMPBackgroundService.liveChatID=myChat.serverID;
         
         if(!myChat.isLoaded){
        	 myChat.loadFull(SIMPBackgroundService.currentSIMPUser);
         }
         
         // Opening a different chat drops the compose state left from the previous one, unless a
         // forward is being set up.
         if(lastChat!=null&&!lastChat.equals(myChat)&&!SIMPBackgroundService.inForward){
        	  SIMPBackgroundService.convo_expiry=0;
        	   SIMPBackgroundService.attachments=new ArrayList<>();
        	   SIMPBackgroundService.icon_auto=true;
        	   SIMPBackgroundService.icon_level=0;
        	   SIMPBackgroundService.convo_schedule=0;
        	   replaceIM="0";
        	   SIMPBackgroundService.convo_send_now=false;
        	   SIMPBackgroundService.convo_password="";
        	   SIMPBackgroundService.convo_attempts=0;
        	   SIMPBackgroundService.fwlock=false;
        	   SIMPBackgroundService.fwmeta="";
        	   meta="";
        	   urgentMessage=false;
        	   
         }
         if(SIMPBackgroundService.inForward){
        	 replaceIM="0";
        	 meta=SIMPBackgroundService.fwmeta; 
         }
         
         // The loop stops once a SiB contact is found.
         for(int i=0;i<myChat.contacts.size()&&!newSIBButton;i++)
        	 if(myChat.contacts.get(i).startsWith("11")){
        		 for(int j=0;j<SIMPBackgroundService.currentSIMPUser.socialProfiles.size();j++){
        			 if(SIMPBackgroundService.currentSIMPUser.socialProfiles.get(j).number.equals(myChat.contacts.get(i))){
        				 ObjectProfile myProfile=SIMPBackgroundService.currentSIMPUser.socialProfiles.get(j);
        				 if(myProfile.devices.size()>0&&(myProfile.devices.get(0).name.equals("SIB")||myProfile.devices.get(0).name.equals("SID"))){
        					 newSIBButton=true;
        					 newSIBID=myProfile.number;
        					 break;
        				 }
        			 }
        		 }
        	 }
         
        if(myChat.serverID.contains("sib-demo5")){
        	newSIBButton=true;
        	newSIBID="";
        }
        SIMPBackgroundService.noNotificationChat=chatid;
        
         setContentView(R.layout.convo);
         
         smsCount=(TextView)findViewById(R.id.convo_sms_remaining);
        
          btnShortHand=(Button)findViewById(R.id.convo_shorthand);
          btnShortHand.setVisibility(View.GONE);
          
         if(!inSMS)
        	smsCount.setVisibility(View.GONE);
         else{
        	
        	 findViewById(R.id.chat_btn_attach).setVisibility(View.GONE);
        	 findViewById(R.id.chat_btn_lock).setVisibility(View.GONE);
        	 findViewById(R.id.chat_btn_simplets).setVisibility(View.GONE);
         }
         
         
      
         // Messages without a password start unlocked and password messages start locked.
         for(int i=0;i<myChat.messages.size();i++){
        	 if(myChat.messages.get(i).pass_password.equals(""))
        		 myChat.messages.get(i).pass_unlocked=true;
        	 else 
        	 	myChat.messages.get(i).pass_unlocked=false;
         }
         
         NotificationManager mNotificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
         mNotificationManager.cancel(1);
         
         layback=(RelativeLayout)findViewById(R.id.lay_back);
         layback.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
         {
              @Override
               public void onGlobalLayout()
               {
                    // Measures the visible frame; the result is not used
                    Rect r = new Rect();
                    View rootView = layback.getRootView();
                    layback.getWindowVisibleDisplayFrame(r);

                    int screenHeight = rootView.getHeight();
                    int visibleBottom = r.bottom;
               }
          }); 
         
         EditText elemText=(EditText)findViewById(R.id.convo_textmessage);
         	elemText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
				public void onFocusChange(View arg0, boolean arg1) {
				}
         });
         elemText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	 @Override
        	 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	     boolean handled = false;
        	     try{
        	     if (actionId == EditorInfo.IME_ACTION_SEND) {
        	    	 sendMessage();
        	         handled = true;
        	     }
        	     }catch(Exception e){
        	SIMPBackgroundService.sendBugReport(ct,e);
        	}
        	     return handled;
        	 }
        	});
         if(SIMPBackgroundService.inForward){
        	 elemText.setText(SIMPBackgroundService.inForwardMessage);
        	 SIMPBackgroundService.inForward=false;
        	 
        	 
         }
         
         itemView=(ListView)findViewById(R.id.chatitems);
        	itemView.setLongClickable(true); 
        	
        	draftLay=(LinearLayout)findViewById(R.id.draftwindow);
        	extraButtonLay=(LinearLayout)findViewById(R.id.extrabutton);
        	
        	 isArchived=myChat.archived;
          isOut=myChat.left;
        	if(isArchived||isOut||!search.equals("")){
        		ImageView elemImage=(ImageView)findViewById(R.id.chat_btn_send);
            	elemImage.setVisibility(View.GONE);
            	elemText.setVisibility(View.GONE);
        	}
         s_path=getSharedPreferences("image_paths", 0);
        
         // The chat's own background comes first, then the global one. Without either, a picture
         // by hour is used: 8 to 17 day, 6 to 7 and 18 to 19 sunset, otherwise night. For example,
         // hour 19 gives isNight 2 and hour 21 gives 1.
         str_picturepath=s_path.getString("image_path"+SIMPBackgroundService.ttid+"_"+myChat.serverID,"");
         if(str_picturepath.equals("")){
        	 str_picturepath=s_path.getString("image_path","");
        	 
         }
         if(!str_picturepath.equals("")){
        	 BitmapDrawable d=new BitmapDrawable(getBitmapFromPath(str_picturepath));
        	 layback.setBackgroundDrawable(d);
        	 
         }else{
        
         DisplayMetrics displaymetrics = new DisplayMetrics();
 	     ((ActivityViewConvo)this).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
 	     int h = displaymetrics.heightPixels;
 	     Date d_check=new Date();
 	     if(d_check.getHours()>=6&&d_check.getHours()<20){
 	    	 
 	    	 if(d_check.getHours()>=8&&d_check.getHours()<18){
 	    	    isNight=0;
		    	            ((ActivityViewConvo)this).layback.setBackgroundDrawable(new BitmapDrawable(scaleBG(R.drawable.newsky,h)));
		     			
		   }else{
			   isNight=2;
		    	            ((ActivityViewConvo)this).layback.setBackgroundDrawable(new BitmapDrawable(scaleBG(R.drawable.newsunset,h)));
		     			
		   }
  	     }else{
  	    	 isNight=1;
	            ((ActivityViewConvo)this).layback.setBackgroundDrawable(new BitmapDrawable(scaleBG(R.drawable.newnight,h)));
	
         }
         }
         loadDrafts();
        	
        	itemView.setOnScrollListener(new AbsListView.OnScrollListener() {
        	    @Override
        	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {   }

        	    @Override
        	    public void onScrollStateChanged(AbsListView view, int scrollState) {
        	        
        	    }
        	});
     // The list starts empty. onResume fills it with refreshListView.
     ArrayList<ObjectChatMessage> myArray=new ArrayList<ObjectChatMessage>();
     myArray.ensureCapacity(myChat.messages.size());
     
       	   itemAdapter =new ItemAdapter(this,myArray);
       	itemView.setAdapter(itemAdapter);
           
           // Views already in layback now are kept by refreshWarnings. Only the broadcast bars
           // added later are removed.
           children=layback.getChildCount();
           this.toImages=extras.getBoolean("addimage",false);
           
if(myChat.meta!=null){
	if(myChat.meta.contains(">ADDMETA:NODEPLOY>"))noDeploy=true;
	if(myChat.meta.contains(">THEME:LIST>")){
		if(theme!=THEME_LIST){
		layback.setBackgroundColor(Color.WHITE);
		findViewById(R.id.chat_btn_attach).setVisibility(View.GONE);
      	findViewById(R.id.chat_btn_clock).setVisibility(View.GONE);
      	findViewById(R.id.chat_btn_lock).setVisibility(View.GONE);
      	findViewById(R.id.chat_btn_simplets).setVisibility(View.GONE);
		}
		theme=THEME_LIST;
	}
	
}
	// The filter chosen through the SiB option 202 is restored.
	live_filter=getSharedPreferences("chat-"+myChat.serverID,0).getInt("filter",0);          
         
	}catch(Exception e){
		SIMPBackgroundService.sendBugReport(ct,e);	
	}catch(OutOfMemoryError e){
		SIMPBackgroundService.sendBugReport(ct,e);
	}
          
          
    }
	/**
	 * Removes the old broadcast bars and stacks one bar per broadcast below the bottom bar, each
	 * placed below the previous one. A bar's id is a fixed offset plus its message_id, so the next
	 * bar can refer to it.
	 */
	public void refreshWarnings(){
		for(int i=layback.getChildCount()-1;i>=children;i--){
			layback.removeViewAt(i);
		}
    	long last=R.id.chat_bottom_bar;
    	
		for(int i=0;i<SIMPBackgroundService.broadcasts.size();i++){
			SIMPBackgroundService.BroadcastMessage b=SIMPBackgroundService.broadcasts.get(i);
			BroadcastMessage bm=new BroadcastMessage(ct);
			bm.setVisibility(BroadcastMessage.VISIBLE);
			bm.setDisplay(b.message,b.message_id);
			
			  bm.setBackgroundColor(Color.rgb(208,255,208));
			                bm.txtMessage.setTextColor(Color.rgb(0,0,0));
			               
		                bm.setId((int) (268435456L+b.message_id));
		                       RelativeLayout.LayoutParams rlp_find =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		                      
		                        
		    		rlp_find.addRule(RelativeLayout.BELOW,(int)last);
		    	
			
	     layback.addView(bm,rlp_find);
	     last=(long) (268435456L+b.message_id);
	     
		}
	}
	/**
	 * Decodes the picture at full size and scales it to the display size. On out of memory it
	 * retries with the smaller RGB_565 format. Other failures return null, which leaves the
	 * background empty.
	 */
	public Bitmap getBitmapFromPath(String str_picturepath){
		try{
		
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
           this.width =  display.getWidth();
           this.height = display.getHeight();
		
		try{
	    
	     // The previous background is recycled first, so two full-screen bitmaps are not held at
	     // once.
	     if(this.image_bitmap!=null)
	    	 {
	    	 this.image_bitmap.recycle();
	    	 this.image_bitmap=null;
	    	 System.gc();
	    	 }
		 this.image_bitmap=BitmapFactory.decodeFile(str_picturepath);
	    	     this.image_bitmap=Bitmap.createScaledBitmap(image_bitmap,width,height,true);
		
			}catch(OutOfMemoryError e){
				
				if(this.image_bitmap!=null)
		    	 {
		    	 this.image_bitmap.recycle();
		    	 this.image_bitmap=null;
		    	 System.gc();
		    	 }
				// Retry with a lighter pixel format
				 BitmapFactory.Options bmOptions;
			        bmOptions = new BitmapFactory.Options();
			        bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			        bmOptions.inSampleSize = 1;
			        bmOptions.inPurgeable = true;
			        this.image_bitmap = BitmapFactory.decodeFile(str_picturepath, bmOptions);
			       
					  
			        this.image_bitmap=Bitmap.createScaledBitmap(image_bitmap,width,height,true);
			}
				 
				} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(ct,e);	
	         
	        
	 	     return null;
	        }catch(OutOfMemoryError e){
				SIMPBackgroundService.sendBugReport(ct,e);
				
		        
		 	     return null;	
			}
		return image_bitmap;
		       
	       }
	@Override
	public void onStart() {
		super.onStart();
		try{
		if(myChat==null){
			finish();
			return;
		}
		
		SIMPBackgroundService.noNotificationChat=myChat.serverID;
		
		itemView.post(new Runnable() {
	        @Override
	        public void run() {
	        	SIMPBackgroundService.isTyping=0;
	            SIMPBackgroundService.whoIsTyping="";
	            setTyping();
	        }
	    });
	} catch (Exception e) {
	SIMPBackgroundService.sendBugReport(ct,e);	
} catch(OutOfMemoryError e){
	SIMPBackgroundService.sendBugReport(ct,e);
}
		
	}
	
	@Override
	public void onStop(){
		super.onStop();
		try{
		SIMPBackgroundService.noNotificationChat="0";
	}catch (Exception e) {
	SIMPBackgroundService.sendBugReport(ct,e);	
} catch(OutOfMemoryError e){
	SIMPBackgroundService.sendBugReport(ct,e);
}
		
	}
	
	/**
	 * Send button hook from the layout.
	 */
	public void sendMessage(View v){
		sendMessage();
	}

	
	/** searches for the icons sent with message and replaces the words with [[I#xx]] format **/
	
	String makeIcons(String text)
	{
		String result = text;
		try
    	{
			StringBuilder sb_a = new StringBuilder(text);
			StringBuilder sb_b = new StringBuilder(text.toLowerCase());
			

			for(int r = 0; r < SIMPBackgroundService.currentSIMPUser.icons.icons.size(); r++)
			{
				ObjectIcons.TraiTelIcon to = SIMPBackgroundService.currentSIMPUser.icons.icons.get(r);

				if(	to.business!=2 )
					if(to.business!=SIMPBackgroundService.currentSIMPUser.inSection) continue;
				
				String word = to.words;
				if(word.equals("")) continue;
				
				String[] a_word = word.split(" ");
				String nw = "[[I#" + to.id + "]]";
				/** for each word **/
				for(int l = 0; l < a_word.length; l++)
				{
					String find = a_word[l].toLowerCase();
					
					if(find.equals("")) continue;
					
					int pos = -2;
					int start_pos = 0;
					do
					{
						
						pos = sb_b.indexOf(find,start_pos);
						if(pos!=-1) 
						{
							sb_a.replace(pos, pos+find.length() , nw);
							sb_b.replace(pos, pos+find.length() , nw);
							
							// The search resumes after the inserted token, so the token is not
							// matched again.
							start_pos = pos + nw.length();
						}
						else
						{
							break;
						}
					}
					while( pos!=-1 );
				}

			}
			
			result = sb_a.toString();

    	}
    	catch(Exception e)
    	{
    		
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
		return result;
	}

	
	
	/**
	 * Below API 17 airplane mode is read from System settings, later from Global settings.
	 */
	public static boolean isAirplaneModeOn(Context context) {
		boolean airplane_mode_status = true;
		if(Build.VERSION.SDK_INT<17) //the setting moved from 'System' to 'Global'
			airplane_mode_status = (android.provider.Settings.System.getInt(context.getContentResolver(),android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0);
		else
			airplane_mode_status = (android.provider.Settings.Global.getInt(context.getContentResolver(),android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0);

	  return airplane_mode_status;
	}
	
	/** send message to the data server **/
	public void sendMessage()
	{
		// The outgoing queue stays paused while this send builds its messages. It is resumed after
		// the try block, and also before each early return.
		SIMPBackgroundService.pauseQueue();
		justSentMessage = true;
		try
    	{
			if(last_auto_button!=null)
			{
				try
				{
					last_auto_button.setVisibility(View.GONE);
					last_auto_button = null;
				}
				catch(Exception e)
				{
				}
			}
    		EditText msgBox = (EditText)findViewById(R.id.convo_textmessage);
    		
    		
    		if(!SIMPMessage.equals(""))
    		{
    			msgBox.setText(SIMPMessage);
    		}
    		
    		String msg = msgBox.getText().toString();
    		/** send as SMS unless this is a personal note **/
    		if(inSMS && !personalNote)
    		{
    			// An empty SMS is not sent.
    			if(msg.equals("")) { SIMPBackgroundService.resumeQueue(); return; }
    			last_auto_correct_mid = "";
    			last_auto_correct  = "";
    			long loc_date = new Date().getTime();
    			// A scheduled SMS carries its future time. loc_date_s is that time in seconds for
    			// addSMS.
    			if(SIMPBackgroundService.convo_schedule>0) loc_date = SIMPBackgroundService.convo_schedule;
				long loc_date_s = loc_date / 1000;
    			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    			if(tm!=null && SIMPBackgroundService.smsNumber!=null)
    				if(isAirplaneModeOn(ct))
    				{

    					SIMPBackgroundService.MessageBoxSimple(getString(R.string.smsinairplane), ct);
    					SIMPBackgroundService.resumeQueue();
    					return;
    				}
    			
    			int tm_date = (int)( new Date().getTime() / 1000);
    			myChat.addMessage(SIMPBackgroundService.currentSIMPUser, SIMPBackgroundService.mobile, msg, 0, Integer.toString(tm_date), 0, loc_date, "0", "", 0, "");
    			
    			int source = 0;
    			ObjectChatMessage ocm = myChat.messages.get(myChat.messages.size()-1);
    			ocm.not_sent = true;
    			
    			refreshListView(true );

				// Source 0 when the SMS number is the user's own mobile number, otherwise 1.
				if(tm!=null && SIMPBackgroundService.smsNumber!=null && SIMPBackgroundService.smsNumber.equals(SIMPBackgroundService.mobile) )
				{
					String contact_name =  myChat.contacts.get(0);
					source = 0;
				}
				else
					source = 1;

    			SIMPBackgroundService.addSMS(SIMPBackgroundService.mobile, myChat.contacts.get(0), msg,source,myChat.serverID,Integer.toString(tm_date),SIMPBackgroundService.mobile,loc_date_s,SIMPBackgroundService.currentSIMPUser.withDLR ? 1 : 0);
    			
    			
    			/** add a receipt to the message **/
    			
    			if(!SIMPBackgroundService.currentSIMPUser.withDLR)
    			{
	    			ObjectReceipt or = new ObjectReceipt(SIMPBackgroundService.smsNumber, 12 , new Date().getTime() / 1000L );
	    			ocm.receipts.add(or);
	    			SIMPBackgroundService.submitSMSNoDLR(myChat.serverID,ocm.messageID,SIMPBackgroundService.smsNumber);
    			}
    			
    			msgBox.setText("");
    			
    			// A one-time delivery report is spent once this SMS is queued.
    			if(withDLROnce) SIMPBackgroundService.currentSIMPUser.withDLR = false; /** done */
    		}
    		else
    		{

        		String foldPath = SIMPBackgroundService.currentSIMPUser.fileLocationsSocial;
        		/** check to see that the user has selected a folder if attachments are used **/
        		if(SIMPBackgroundService.attachments.size()>0)
        		{
            		// Attachments need a storage folder set for the current section. Without one
            		// the send stops with a message.
            		if(SIMPBackgroundService.currentSIMPUser.inSection==1) foldPath = SIMPBackgroundService.currentSIMPUser.fileLocationsBusiness;

            		if(foldPath.equals(""))
        			{
        		
        				SIMPBackgroundService.MessageBoxSimple(getString(R.string.youdidnotselectfilelocaiton), ct);
        				SIMPBackgroundService.resumeQueue();
        				return;
        			}
            		
        		}

        		// SiB chats and the list theme send the text as typed. Otherwise icons and
        		// shorthand are applied, and the text from before shorthand is kept for the undo
        		// button.
        		if( isSID || theme==THEME_LIST )
        		{
        			last_auto_correct = "";
        			last_auto_correct_mid = "";
        		}
        		else
        		{
        		
	        		/** do auto-icon replace **/
	        		
	    			if(SIMPBackgroundService.icon_auto) msg = makeIcons(msg);
	    			
	        		last_auto_correct = msg;
	    			last_auto_correct_mid = "";
	    			
	        		/** do a custom dictionary find + replace **/
	        		
	        		if(SIMPBackgroundService.currentSIMPUser.settings_autoShortHand)
	        		{
	        			msg = makeShortText(msg);
	        			if(last_auto_correct.equals(msg)) last_auto_correct = "";
	        		}
	        		
        		}
    			// Nothing to send. Replace mode is also cancelled.
    			if(msg.length()==0 && SIMPBackgroundService.attachments.size()==0){ SIMPBackgroundService.resumeQueue(); replaceIM = "0"; return;}
    			
    			// Replace mode edits the chosen message's text locally and on the server.
    			// Attachments are not sent in this mode.
    			if(!( replaceIM.equals("0") || replaceIM.equals("") ))
    			{
    				ObjectChatMessage ocm_found = null;
    				for(int ra = 0; ra < myChat.messages.size(); ra++ )
    				{
    					if(myChat.messages.get(ra).messageID.equals(replaceIM))
    					{
    						ocm_found = myChat.messages.get(ra);
    						break;
    					}
    				}
    				
    				ocm_found.Message = msg;
    				
    				refreshListView(true);
    				
    				/** tell the server to make the changes **/
    				SIMPBackgroundService.replaceIM(myChat.serverID,ocm_found.messageID, msg);
    				
    				
    			}
    			else
    			{
    			
    			
	    			
	        		Long loc_date = new Date().getTime();
	        		// Flags are prepended in this order, so the last one added comes first. For
	        		// example, forward lock plus urgent gives ">UR>>FL>".
	        		if(SIMPBackgroundService.fwlock || SIMPBackgroundService.currentSIMPUser.alwaysDisallow)
	        		{
	        			if(!meta.contains(">FL>") ) meta = ">FL>" + meta;
	        		}
	        		


	            	if(nextItemSecure || myChat.meta.contains(">L4>"))
	            	{
	            		meta = ">L4>" + meta;
	            	}


	        		
	        		if(SIMPBackgroundService.fwtrack || SIMPBackgroundService.currentSIMPUser.alwaysTrack)
	        		{
	        			// Forward tracking records the user's mobile number and the send time, as
	        			// ">FT:<mobile>:<millis>>".
	        			if(!meta.contains("FT:") ) meta =  ">FT:" + SIMPBackgroundService.mobile + ":"+loc_date+">" + meta;
	        		}
	
	        		if(personalNote)
	        		{
	        			meta = ">PN>" + meta;
	        		}
	        		
	        		
	        		if(urgentMessage)
	        		{
	        			meta = ">UR>" + meta;
	        		}

	        	    
	        	    if(SIMPHide)
	        	    {
	        	    	meta = ">HIDE>" + meta; 
	        	    }
	        	    
	        	    if(noDeploy)
	        	    {
	        	    	meta = ">NODEPLOY>" + meta; 
	        	    }
	        	    
	        	    /**  reset note value **/
        	    	personalNote = false;
	        		

	        	    
	        	    String tag = "";
	        	    // An icon size level above 0 adds its tag, so level 75 appends "[[P#75]]".
	        	    if(SIMPBackgroundService.icon_level>0)
	        	    {
	        	    	tag="[[P#" + Integer.toString(SIMPBackgroundService.icon_level) + "]]";
	        	    }
	        	    
	    			ObjectChatMessage ocm = new ObjectChatMessage();
	    			ocm.messageID = ObjectChatMessage.genID();
	    			last_auto_correct_mid = ocm.messageID;
	    			
	        		// The text is passed to the service first. Its new id is the parent id of
	        		// every attachment below.
	        		SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number,myChat.serverID,ocm.messageID,msg + tag,SIMPBackgroundService.convo_expiry,SIMPBackgroundService.convo_schedule ,"0",SIMPBackgroundService.convo_password, SIMPBackgroundService.convo_attempts,meta);
	        		/** this is the messsage id to be used for the attachment parent **/
	        		String mid = ocm.messageID;
	        		
	        		ocm.date = new Date().getTime();
	        		ocm.expiryTime = 0;
	        		ocm.fileid = 0;
	        		ocm.haveRead = true;
	        		ocm.isfile = false;
	        		ocm.pass_unlocked = true;
	        		ocm.pass_password = "";
        			ocm.meta = meta;
					ocm.pass_attempts = 0;
					ocm.pass_max_attempts = 0;
					ocm.parent_id = "0";
					ocm.not_sent = true;
	        		ocm.Message = msg + tag;
	        		ocm.Sender = SIMPBackgroundService.settings_number;
	        		
	        		ocm.expiryTime = SIMPBackgroundService.convo_expiry;
	        		// A scheduled message goes to myChat.scheduled, which feeds the scheduled
	        		// button, and not to the visible list.
	        		if(SIMPBackgroundService.convo_schedule>0)
	    			{
	        			ocm.date = SIMPBackgroundService.convo_schedule;
	        			myChat.scheduled.add(ocm);
	    			}
	    			else
	    			{
	    				// A hidden message is sent but not listed.
	    				if(!SIMPHide)
	    				{
	    				
	    					myChat.messages.add(ocm);
	    					myChat.addIntoMap(ocm);
	    					
	    					if(myChat.last_time<ocm.date) myChat.last_time = ocm.date;
	    					refreshListView(true);
	    				}

	    			}
	        		

	        		/** add the attachments **/

	        		for(int b = 0; b < SIMPBackgroundService.attachments.size(); b++)
	        		{

	            		// Each attachment becomes its own message whose parent_id is the text
	            		// message. A thumbnail pthumb_<date>.png is written before sendFile, which
	            		// receives the same date.
	            		ObjectChatMessage oa = new ObjectChatMessage();

	        			String filePath = SIMPBackgroundService.attachments.get(b);

	            		oa.parent_id = mid;
	            		oa.pass_unlocked = true;
	            		oa.pass_password = "";
	            		oa.pass_attempts = 0;
	            		oa.pass_max_attempts = 0;
	            		oa.not_sent = true;

	            		long date = new Date().getTime();
	            		String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
	            		

	        			/** save the first thumbnail **/
	        			
	        			if(	filePath.toLowerCase().endsWith("mp4") 
	        					|| filePath.toLowerCase().endsWith("mpg") 
	    						|| filePath.toLowerCase().endsWith("mpeg")
	    						|| filePath.toLowerCase().endsWith("flv")
	    						|| filePath.toLowerCase().endsWith("avi")
	    						|| filePath.toLowerCase().endsWith("3gp")
	    						|| filePath.toLowerCase().endsWith("wmv")
	    						|| filePath.toLowerCase().endsWith("qt")
	    						|| filePath.toLowerCase().endsWith("mkv")
	    						)
	        			{
	        				 Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath , MediaStore.Images.Thumbnails.MINI_KIND);
	        			     // Video thumbnails are cut to 160x90. Images get a 120 px thumbnail
	        			     // from ImageCache.
	        			     Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(thumb, 160, 90);
	        			     if(ThumbImage!=null)
	        			     {
	        			    	 FileOutputStream out = new FileOutputStream(SIMPBackgroundService.main_path + "pthumb_" + date + ".png");
	        			    	 ThumbImage.compress(Bitmap.CompressFormat.PNG,90, out);
	        			    	 out.close();
	        			    	 ThumbImage.recycle();
	        			     }
	        			}
	        			else if(filePath.toLowerCase().endsWith(".png") 
	    						|| filePath.toLowerCase().endsWith(".jpg")
	    						|| filePath.toLowerCase().endsWith(".gif")
	    						|| filePath.toLowerCase().endsWith(".bmp")
	    						|| filePath.toLowerCase().endsWith(".jpeg") )
	        			{
		    	    			BitmapDrawable dr = ImageCache.loadScaled(filePath, 120,"");
		    	    			if(dr!=null)
		    	    			{
		    	    				Bitmap bm_t = Bitmap.createScaledBitmap(dr.getBitmap(), dr.getIntrinsicWidth(), dr.getIntrinsicHeight(), true);
		    	    				
		    	    				FileOutputStream out = new FileOutputStream(SIMPBackgroundService.main_path+"pthumb_" + date + ".png");
		    	    				bm_t.compress(Bitmap.CompressFormat.PNG, 90, out);
		    	    				out.close();
		    		    			ImageCache.removeFromCache(filePath); //save memory
		    	    				bm_t.recycle();
		    	    			}
	        			}
	        			
	        			oa.date = new Date().getTime();
	        			oa.messageID = ObjectChatMessage.genID();

	            		SIMPBackgroundService.sendFile(SIMPBackgroundService.currentSIMPUser.number,myChat.serverID, oa.messageID,  filePath, SIMPBackgroundService.convo_expiry, SIMPBackgroundService.convo_schedule , mid, SIMPBackgroundService.convo_password, SIMPBackgroundService.convo_attempts,  meta, date, foldPath);

	            		oa.expiryTime = 0;
	            		oa.fileid = 0;
	            		oa.haveRead = true;
	            		oa.isfile = true;
	            		oa.not_sent = true;
	            			oa.meta = meta;
	            			
	            			
	            		// A placeholder status prefix before the path, so refreshListView and
	            		// populateView find the path after the last "|".
	            		oa.Message = "|0:0:0:0|" + filePath;
	            		oa.Sender = SIMPBackgroundService.settings_number;
	            		
	            		oa.expiryTime = SIMPBackgroundService.convo_expiry;
	            			
	            			
	            		if(SIMPBackgroundService.convo_schedule>0)
	        			{
	            			oa.date = SIMPBackgroundService.convo_schedule;
	            			// A scheduled attachment is listed as "File: <name>" until it is sent.
	            			oa.Message = "File: " + fileName;
	            			myChat.scheduled.add(oa);
	        			}
	        			else
	        			{
		    				myChat.messages.add(oa);
		    				myChat.addIntoMap(oa);
		    				myChat.addIntoMap(oa);
		    				if(myChat.last_time<oa.date) myChat.last_time = oa.date;
		    				
		    	    		refreshListView(true);
	        			}


	        		}

    			}
    		}

    		// Every pending compose option is reset so the next message starts plain, then the
    		// chat is saved and redrawn.
    		msgBox.setText("");

    		SIMPMessage = "";
    		SIMPHide = false;
    		SIMPBackgroundService.convo_expiry = 0;
    		SIMPBackgroundService.convo_schedule = 0;
    		SIMPBackgroundService.attachments = new ArrayList<String>();

    		SIMPBackgroundService.convo_send_now = false;
    		SIMPBackgroundService.convo_attempts = 0;
    		SIMPBackgroundService.convo_password = "";
    		SIMPBackgroundService.fwlock = false;
    		SIMPBackgroundService.fwtrack = false;

        	SIMPBackgroundService.forwardCallVSMS = "";
        	SIMPBackgroundService.forwardCallString = "";
        	
        	urgentMessage = false;
            SIMPBackgroundService.fwmeta = "";
        	meta = "";
        	
        	replaceIM = "0";
    		/** update the last message for the conversation screen **/


			SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO,myChat.serverID);
    		refreshLabels();
    		refreshListView(true);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
		// The queue paused at the start resumes here, whether the send worked or failed.
		SIMPBackgroundService.resumeQueue();
	}
	
	
	
	
	
	
	/** called when user presses the "extra" button **/
	public void extra(View v)
	{
		try
    	{
			// The view's tag chooses the menu that onCreateContextMenu builds. The view is
			// registered only while the menu opens.
			v.setTag("more");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}
	
	
	/**
	 * Opens the SiB options menu, whose one item toggles the diagnostics filter.
	 */
	public void sib_options(View v)
	{

		v.setTag("siboptions");
		registerForContextMenu(v);
        openContextMenu(v);
		unregisterForContextMenu(v);
		
	}
	
	
	/**
	 * Shows or hides the icon strip.
	 */
	public void extra_simplets(View v)
	{
		try
    	{
			final HorizontalScrollView sv_icons = (HorizontalScrollView) findViewById(R.id.convo_iconscroll);
			if(sv_icons.getVisibility()==View.VISIBLE)
			{
				sv_icons.setVisibility(View.GONE);
			}
			else
			{
				sv_icons.setVisibility(View.VISIBLE);
			}
			
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}
	
	
	

	/** called when user presses the "extra_photo" button **/
	public void extra_photo(View v)
	{
		try
    	{
			v.setTag("more_photo");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}

	/** called when user presses the "extra_mic" button **/
	public void extra_mic(View v)
	{
		try
    	{
			v.setTag("more_mic");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}

	/** called when user presses the "extra_attach" button **/
	public void extra_attach(View v)
	{
		try
    	{
			v.setTag("more_attach");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}
	
	/** called when user presses the "extra_lock" button **/
	public void extra_lock(View v)
	{
		try
    	{
			v.setTag("more_lock");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}
	
	/**
	 * Same "more" menu as extra.
	 */
	public void extra_more(View v)
	{
		try
    	{
			v.setTag("more");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}
	
	/**
	 * Opens the timing menu: schedule, and outside SMS also expiry, urgency and events.
	 */
	public void extra_clock(View v)
	{
		try
    	{
			v.setTag("more_clock");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}
	
	/**
	 * Opens the list of this chat's scheduled messages.
	 */
	public void viewScheduled(View v)
	{
		try
    	{
			SIMPBackgroundService.authorizedResume = true;
			skipHint = true;
			Intent intent = new Intent(ActivityViewConvo.this,PopupViewScheduled.class);
			intent.putExtra("convoID", myChat.serverID);
			startActivity(intent);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}


	/**
	 * Opens the emoticon menu to add or delete icons or toggle automatic icons.
	 */
	public void customIcons(View v)
	{
		try
    	{
			v.setTag("icons");
			registerForContextMenu(v);
	        openContextMenu(v);
			unregisterForContextMenu(v);
    	}
    	catch(Exception e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
    	catch(OutOfMemoryError e)
    	{
    		SIMPBackgroundService.sendBugReport(ct, e);
    	}
	}

    /**
     * Renders a <POPUP> text off the UI thread and then sets it on view. The popup first shows a
     * quick version, and this one replaces it.
     */
    public static class popupExpander extends AsyncTask<Void, Void, String>
    {
    	public TextView view;
    	public SpannableStringBuilder m2;
    	public String action;
    	public ObjectChatMessage m;
    	public String chatID;
    	
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();	
		}

    	@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
		@Override
		protected String doInBackground(Void... params)
		{
			try
			{
				m2 = new SpannableStringBuilder("");
				try
				{
					m2 = ImageCache.getSpannableString(ct, action, false, search, myChat.serverID, this.m, 0);
				}
				catch (Exception e)
				{
					SIMPBackgroundService.sendBugReport(ct, e);
				}
				catch (OutOfMemoryError e)
				{
					SIMPBackgroundService.sendBugReport(ct, e);
				}
			}
			catch (Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			catch (OutOfMemoryError e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			return null;
		}
		 
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			view.setText(m2);
		}
    }

	/**
	 * Adapter over the rows from refreshListView: messages and date rows. Its static helpers also
	 * redraw single rows for the receivers.
	 */
	public static class ItemAdapter extends BaseAdapter
	{	
	    private Activity activity;
	    private ArrayList<ObjectChatMessage> data;
	    /**
	     * Static, so each new adapter replaces the inflater used by every row.
	     */
	    private static LayoutInflater inflater=null;
	    
	    public ItemAdapter(Activity a, ArrayList<ObjectChatMessage> d)
	    {
	    	try
	    	{
		        activity = a;
		        data = d;
		        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	}
			catch (Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			catch (OutOfMemoryError e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
	    }
	
	    @Override
	    public int getCount()
	    {
	    	try
	    	{
	        	return data.size();
	    	}
			catch (Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			catch (OutOfMemoryError e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
	    	return 0;
	    }
	
	    @Override
	    public Object getItem(int position)
	    {
	    	try
	    	{
	        	return data.get(position);
	    	}
			catch (Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			catch (OutOfMemoryError e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
	    	return null;
	    }
	    
	    /**
	     * Redraws only the round avatar of a row. The profile is taken from the user's own,
	     * social, or business and directory lists. Senders starting with "1100" that have no
	     * profile use an operator logo.
	     */
	    public static View populateContact(View vi, ObjectChatMessage chatMessage)
	    {
	    	try
	    	{
   		 		ImageView thumb_image = (ImageView)vi.findViewById(R.id.chat_item_image);
   		 		Bitmap imageBM = null;
   		 		
	    		ObjectProfile myProfile = null;
	    		if (chatMessage.Sender.equals(SIMPBackgroundService.currentSIMPUser.myProfile.number))
	    		{
	    			myProfile = SIMPBackgroundService.currentSIMPUser.myProfile;
	    		}
	    		else
	    		{
	    			if (SIMPBackgroundService.currentSIMPUser.inSection == 0)
	    			{
		    			for (int x = 0; x < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); x++)
		    			{
		    				if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(x).number.equals(chatMessage.Sender))
		    				{
		    					myProfile = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(x);
			    				break;
		    				}
		    			}
	    			}
	    			else
	    			{
		    			for (int x = 0; x < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); x++)
		    			{
		    				if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(x).number.equals(chatMessage.Sender))
		    				{
		    					myProfile = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(x);
			    				break;
		    				}
		    			}
			    		// A directory entry takes precedence over a business profile
			    		for (int x = 0; x < SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); x++)
			    		{
			    			if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(x).number.equals(chatMessage.Sender))
			    			{
			    				myProfile = SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(x);
			    				break;
			    			}
			    		}	
	    			}
	    		}

		 		if (myProfile != null)
		 		{
		 			imageBM = myProfile.loadBitmap();
		 			
			 		if (imageBM != null)
			 		{
			 			// Crop to a centred square
				 		if (imageBM.getWidth() >= imageBM.getHeight())
				 		{	
				 		    // Crops to a centred square. For example, 400x300 takes x from 50 and
				 		    // gives 300x300.
				 		    imageBM = Bitmap.createBitmap(
				 		    		imageBM, 
				 		    		imageBM.getWidth()/2 - imageBM.getHeight()/2,
				 		      0,
				 		      imageBM.getHeight(), 
				 		    		imageBM.getHeight()
				 		      );
				 		}
				 		else
				 		{
				 		    imageBM = Bitmap.createBitmap(
				 		    		imageBM, 
				 		    		0,
				 		    		imageBM.getHeight()/2 - imageBM.getWidth()/2,
				 		    		imageBM.getWidth(), 
				 		    		imageBM.getWidth()
				 		      ); 
				 		}
			 		}
		 		}
		 		else if ((chatMessage.Sender.length() >= 4) && (chatMessage.Sender.substring(0, 4).equals("1100")))
		 		{
		    		boolean isListed = false;
	    			for (int x = 0; x < SIMPZone.operators.size(); x++)
	    			{
	    				SIMPZone.Operator op = SIMPZone.operators.get(x);
	    				
	    				if (op.op_id == Long.parseLong(chatMessage.Sender))
	    				{
	    					imageBM = op.getLogo();	
	    					isListed = true;
	    				}
	    			}
	    			if (!isListed)
	    			{
	    				SIMPZone.Operator newOP = new SIMPZone.Operator();
	    				newOP.display_name = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, chatMessage.Sender, false);
	    				newOP.op_id = Long.parseLong(chatMessage.Sender);
	    				imageBM = newOP.getLogo();
	    			}
		 		}	
		 		int status = 0;
		 		String status_text = "";
		 		
		 		if (myProfile != null)
		 		{
		 			// Status is stored as "<code>|<text>"
			 		String[] bits = myProfile.newstatus.split("\\|", 2);
					try 
					{	
					    if(bits.length == 2)
					    {
					        status = Integer.parseInt(bits[0]);
					        status_text = bits[1];
					    }
					    else if(bits.length == 1)
					    {
					        status = Integer.parseInt(bits[0]);
					    }
					}
					catch(Exception | OutOfMemoryError e)
					{
					}
					
					switch (status)
					{
						case 1:
						{
							status_text = ct.getString(R.string.away);
							break;
						}
						case 2:
						{
							status_text = ct.getString(R.string.busy);
							break;
						}
						case 3:
						{
							status_text = ct.getString(R.string.dnd);
							break;
						}
						case 4:
						{
							status_text = ct.getString(R.string.away);
							break;
						}
						case 5:
						{
							status_text = ct.getString(R.string.dnd);
							break;
						}
						case 6:
						{
							status_text = ct.getString(R.string.offline);
							break;
						}
						default:
						{
							if (myProfile.group_id >= 0)
							{
								status_text = ct.getString(R.string.online);
							}
						}
					}
			 		
			 		if (myProfile.number.equals(SIMPBackgroundService.mobile))
			 		{
				 		if (SIMPBackgroundService.currentSIMPUser.amInDND)
				 		{
				 			status_text = ct.getString(R.string.dnd);
				 		}
			 		}
			 		if (status_text.equals(""))
			 		{
			 		}		 			
		 		}

 				Bitmap bm;
		 		if (imageBM != null)
		 		{
		 			bm = imageBM;
		 		}
		 		else
		 		{
		 			bm = bmfemale;
		 			
		 			
		 			if ((myProfile != null) && 
		 					(myProfile.devices.size() > 0) &&
		 					((myProfile.devices.get(0).name.equals("SIB")) 
		 							|| (myProfile.devices.get(0).name.equals("SID"))
									))
		 			{
		 				bm = bmsib;	
		 			}
		 			
		 			if (myChat.serverID.startsWith("-"))
		 			{
		 				bm = bmsms;	
		 			}	
		 			    
		 		}
   		
   				RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(null, bm);
   				
   				roundedBitmapDrawable.setCornerRadius(bm.getWidth() * 0.5f);
   				roundedBitmapDrawable.getBitmap();

   	    		thumb_image.setImageDrawable(roundedBitmapDrawable);

		 		String myName = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, chatMessage.Sender, false);
		 		
				if (!myName.equals(""))
				{
				}
	    	}
			catch (Exception e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			catch (OutOfMemoryError e)
			{
				SIMPBackgroundService.sendBugReport(ct, e);
			}
	    	return vi;
	    }

		/**
		 * Fills a message row. It tags the row with the message id, picks the status icon from
		 * receipts, sets the avatar and bubble side and shape, and adds the time view and undo
		 * button. A locked message shows only an unlock prompt. Otherwise the message and each of
		 * its replies are drawn by type: app, voice log, download, command, wake timer, monitor,
		 * event, poll, file, plain text or context text.
		 */
		public static View populateView(View vi, final ObjectChatMessage pr) {
			if (vi==null)
			return null;
			try{ 
				if(vi.getTag()!=null) {
					if(vi.getTag().equals("DATEMARK")) {
						return vi;
					}
				}
				vi.setTag(pr.messageID);
				
				ObjectProfile p = null;

				Bitmap bm = null;
				ImageView i1=(ImageView)vi.findViewById(R.id.chat_item_image);
				ImageView i2=(ImageView)vi.findViewById(R.id.chat_item_status);
				final CheckBox cb=(CheckBox)vi.findViewById(R.id.chat_check_stick);
				ImageView secure_icon = (ImageView) vi.findViewById(R.id.chat_item_secure);
				if (pr.meta.contains(">L4>")) {
					secure_icon.setVisibility(View.VISIBLE);
				} else {
					secure_icon.setVisibility(View.GONE);
				}
								
				cb.setVisibility(View.VISIBLE);
				if(pr.sticky)
					cb.setChecked(true);
				else
					cb.setChecked(false);
				cb.setOnClickListener(new View.OnClickListener(){

					public void onClick(View v) {
						// Pinning updates the pinned count, kept from going below 0, tells the
						// server and saves the chat.
						pr.sticky=cb.isChecked();
						if(pr.sticky) {
							myChat.stickyMessages++;
							SIMPBackgroundService.setSticky(myChat.serverID, pr.messageID, 1);
						}
						else {
							myChat.stickyMessages--;
							SIMPBackgroundService.setSticky(myChat.serverID, pr.messageID, 0);
						}
							

						if(myChat.stickyMessages<0)
							myChat.stickyMessages=0;
						SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);

						pr.Sender.equals(SIMPBackgroundService.mobile);
						for(int i=0;i<myChat.contacts.size();i++) {
							myChat.contacts.get(i).equals(pr.Sender);
						}
						
					}
					
				});
				i2.setTag(pr.messageID);
			
				final LinearLayout v2 = (LinearLayout)vi.findViewById(R.id.chat_item_view);
				int greenClock = 0;
				int blueClock = 0;
				int blueCheck = 0;
				int redX = 0;
				i2.setOnClickListener(new View.OnClickListener(){

					public void onClick(View v) {
					try{
						Intent goi = new Intent(ct,PopupViewDLR.class);
						goi.putExtra("convoID", myChat.serverID);
						goi.putExtra("messageID", pr.messageID);
						SIMPBackgroundService.authorizedResume=true;
						skipHint=true;
						act.startActivity(goi);
						}
						catch(Exception e) {
						    SIMPBackgroundService.sendBugReport(ct, e);
						}
					catch(OutOfMemoryError ex) { SIMPBackgroundService.sendBugReport(ct, ex);}
					}
					
				});
				
				if(!pr.pass_password.equals("")) {
					SIMPBackgroundService.simpLog(0, "UNLOCK", "phase 3");


				}
				// Receipts are counted by kind. rtype 0 and 1 from others are delivered and read,
				// 10 is failed and 13 is interim. last_dlr adds one more.
				if(pr.last_dlr.equals("api")) {
					blueCheck++;
				}
				else if(pr.last_dlr.equals("read")) {
					blueClock++;
				}
				else if(pr.last_dlr.equals("delivered")) {
					greenClock++;
				}
				for(int i=0;i<pr.receipts.size();i++) {
					ObjectReceipt r = pr.receipts.get(i);
					if(r.rtype==0 && !r.number.equals(SIMPBackgroundService.mobile)) {
						greenClock++;
					} else if(r.rtype==1 && !r.number.equals(SIMPBackgroundService.mobile)) {
						blueClock++;
					} else if(r.rtype==10) {
						redX++;
					} else if (r.rtype==13) {
						blueCheck++;
					}
					
				}
					
					i2.setImageResource(R.drawable.mail_read);
					// The first matching case wins: scheduled SMS, unread incoming, read incoming,
					// then for own messages failed, read, delivered, interim, and otherwise in
					// transit. Locked messages show a lock.
					if(pr.pass_unlocked)
					{
						if(inSMS && pr.not_sent && pr.date>new Date().getTime()) {
							i2.setImageResource(R.drawable.mail_scheduled);
						}
						else if(!pr.Sender.equals(SIMPBackgroundService.mobile) && pr.haveRead==false)
							i2.setImageResource(R.drawable.mail_new);
						else if(!pr.Sender.equals(SIMPBackgroundService.mobile) && pr.haveRead==true) 
							i2.setImageResource(R.drawable.mail_read);
						else if(redX>0)
							i2.setImageResource(R.drawable.mail_fail);
						else if(blueClock>0) 
							i2.setImageResource(R.drawable.mail_read);
						else if(greenClock>0) 
							i2.setImageResource(R.drawable.mail_unread);
						else if(blueCheck>0) {
							i2.setImageResource(R.drawable.mail_interim);
							Log.d("IMG SELECT", "SELECTED INTERIM");
						}
						else if(greenClock==0) 
							i2.setImageResource(R.drawable.mail_in_transit);
					}
					else
						i2.setImageResource(R.drawable.mail_lock);
					String other_numb=pr.Sender;
					
					if(!other_numb.equals(SIMPBackgroundService.currentSIMPUser.myProfile.number)) {
						if(SIMPBackgroundService.currentSIMPUser.inSection==0) {
							for(int i=0;i<SIMPBackgroundService.currentSIMPUser.socialProfiles.size();i++) {
								if(SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i).number.equals(other_numb)) {
									p=SIMPBackgroundService.currentSIMPUser.socialProfiles.get(i);
									break;
								}		
							}
						}
						else {
							for(int i=0;i<SIMPBackgroundService.currentSIMPUser.businessProfiles.size();i++) {
								if(SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i).number.equals(other_numb)) {
									p=SIMPBackgroundService.currentSIMPUser.businessProfiles.get(i);
									break;
								}		
							}
							for(int i=0;i<SIMPBackgroundService.currentSIMPUser.directoryProfiles.size();i++) {
								if(SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i).number.equals(other_numb)) {
									p=SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(i);
									break;
								}		
							}
						}
					}
					else
					p=SIMPBackgroundService.currentSIMPUser.myProfile;

				if(!pr.pass_password.equals("")) {
					SIMPBackgroundService.simpLog(0, "UNLOCK", "phase 4");
				
				}
					if(p!=null) {
						
						bm=p.loadBitmap();
						if(bm!=null) {
							// Crop to a centred square
							if(bm.getWidth()>=bm.getHeight()) {
							bm=Bitmap.createBitmap(bm, bm.getWidth()/2-bm.getHeight()/2, 0, bm.getHeight(), bm.getHeight());
							} else {
								bm=Bitmap.createBitmap(bm, 0, bm.getHeight()/2-bm.getWidth()/2, bm.getWidth(), bm.getWidth());
							}
						}
				}

					String status = "";
					
					String newstatus1;
					int newstatus;
						if(p!=null) {
						
						String nst[] = p.newstatus.split("\\|",2);
						if(nst.length==2) {
							try {
								newstatus1 = nst[0];
								newstatus = Integer.parseInt(newstatus1);
								status = nst[1];
							} catch(Exception e) {
								status = "";
								newstatus = 0;
							}
						} else if(nst.length==1) {
							try {
								newstatus1 = nst[0];
								newstatus = Integer.parseInt(newstatus1);
							} catch(Exception e) {
								newstatus = 0;
							}
							
						} else {
							newstatus = 0;
						}
						switch(newstatus)
						{
							case 2: status = ct.getString(R.string.busy); break;
							case 1: status = ct.getString(R.string.away); break;
							case 3: status = ct.getString(R.string.dnd); break;
							case 4: status = ct.getString(R.string.away); break;
							case 5: status = ct.getString(R.string.dnd); break;
							case 6: status = ct.getString(R.string.offline); break;
							default: 
								if(p.group_id<0) {
					
								}
								else 
									status = ct.getString(R.string.includediagnostics);

								break;
	
							
						}
						if(p.number.equals(SIMPBackgroundService.mobile)) {
							if(SIMPBackgroundService.currentSIMPUser.amInDND)
								status = ct.getString(R.string.dnd);
						}
						if(status.equals(""))
						{
							
						}
						}
						
					if(!pr.pass_password.equals("")) {
						SIMPBackgroundService.simpLog(0, "UNLOCK", "phase 5");
					
					}
					if (bm == null) {
						bm = bmfemale;
						if (p != null) {
							if (p.devices.size() > 0) {
								if (p.devices.get(0).name.equals("SIB")
										|| p.devices.get(0).name.equals("SID")) {
									bm = bmsib;
								}
							}
						}
						if (myChat.serverID.startsWith("-")) {
							bm = bmsms;
						}
					}
					// A corner radius of half the width turns the square avatar into a circle.
					RoundedBitmapDrawable bmRound = RoundedBitmapDrawableFactory.create(null, bm);
					bmRound.setCornerRadius(bm.getWidth() * .5f);

					bm = bmRound.getBitmap();
					i1.setImageDrawable(bmRound);
					String data = "";
					data = "For number " + other_numb + " has bm? " + (bm == null ? "no" : "yes") + " and has prf : " + (p == null ? "no" : "yes");
					
				SIMPBackgroundService.simpLog(0, "PROFILE2", data);
				boolean premium = false;
				if(other_numb.equals(SIMPBackgroundService.mobile))
					premium=true;
				String msgtime=fmtTime((new Date().getTime()-pr.date)/1000,pr.date);
				String aName;
					aName = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, other_numb, false);
					if(aName.equals("")) {
					}
					vi.setBackgroundColor(0x00000000);

				// The message itself followed by its child messages
				ArrayList<ObjectChatMessage> groupMessage = new ArrayList<>();
				groupMessage.add(pr);
				for(int i = 0; i< myChat.messages.size(); i++) {
					ObjectChatMessage childMessage = myChat.messages.get(i);
					if(childMessage.parent_id.equals(pr.messageID)) {
						groupMessage.add(childMessage);
					}
				}
				
						if(theme==THEME_LIST) {
						i1.setMaxHeight(1);
						secure_icon.setVisibility(View.GONE);
						i1.setVisibility(View.GONE);
						i2.setVisibility(View.GONE);
						cb.setVisibility(View.GONE);
						RelativeLayout.LayoutParams vlay = (RelativeLayout.LayoutParams)v2.getLayoutParams();
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					     
					     vlay.addRule(RelativeLayout.LEFT_OF,0);
					     vlay.addRule(RelativeLayout.RIGHT_OF,0);
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					     vlay.addRule(RelativeLayout.BELOW,0);
					     v2.setGravity(Gravity.LEFT);
				
					v2.setLayoutParams(vlay);
					
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)v2.getLayoutParams();
					
					param.setMargins(10,0,10,0);
					
					v2.setLayoutParams(param);
					
					
					v2.setPadding(0, 0, 0, 0);
					v2.setMinimumHeight(1);
						} else {
							if (!(pr.parent_id.equals("0") || pr.parent_id.equals("")))
								i1.setVisibility(View.INVISIBLE);
							else
								i1.setVisibility(View.VISIBLE);
					// Own messages put the avatar on the right with the bubble to its left. Others
					// are the other way round.
					if(pr.Sender.equals(SIMPBackgroundService.currentSIMPUser.number)) {
					     RelativeLayout.LayoutParams vlay = (RelativeLayout.LayoutParams)i1.getLayoutParams();
						
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					     
					     
					     i1.setLayoutParams(vlay);
					     
					     vlay = (RelativeLayout.LayoutParams)v2.getLayoutParams();
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					     vlay.addRule(RelativeLayout.RIGHT_OF,0);
					     vlay.addRule(RelativeLayout.LEFT_OF,R.id.chat_item_image);
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
					     v2.setGravity(Gravity.RIGHT);
					    v2.setLayoutParams(vlay);
					}
					else {

					     RelativeLayout.LayoutParams vlay = (RelativeLayout.LayoutParams)i1.getLayoutParams();
						
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
					     
					     
					     i1.setLayoutParams(vlay);
					     
					     vlay = (RelativeLayout.LayoutParams)v2.getLayoutParams();
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					     vlay.addRule(RelativeLayout.LEFT_OF,0);
					     vlay.addRule(RelativeLayout.RIGHT_OF,R.id.chat_item_image);
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
					     v2.setGravity(Gravity.LEFT);
					    v2.setLayoutParams(vlay);
					}
					
					// Set appearance of chat message groups 
					v2.setTag(pr);
					v2.setOnClickListener(new View.OnClickListener(){
		
						public void onClick(View v) {

							try {
								expandTime(v);

							}  catch(Exception e) { e.printStackTrace(); }

						}
						
					});
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)v2.getLayoutParams();
					
					param.setMargins(5,40,5,0);
					
					v2.setLayoutParams(param);
					
					// Bubble shape from style_decider: top for the first of a run, middle, bottom
					// for the last.
					if(pr.Sender.equals(SIMPBackgroundService.currentSIMPUser.number)) {
						if(pr.style_decider<2)
							v2.setBackgroundResource(R.drawable.shape_convo_bubble_right_top);
						else if(pr.style_decider==2)
							v2.setBackgroundResource(R.drawable.shape_convo_bubble_right);
						else
							v2.setBackgroundResource(R.drawable.shape_convo_bubble_right_bottom);
					}
					else {
						if(pr.style_decider<2)
							v2.setBackgroundResource(R.drawable.shape_convo_bubble_left_top);
						else if(pr.style_decider==2)
							v2.setBackgroundResource(R.drawable.shape_convo_bubble_left);
						else
							v2.setBackgroundResource(R.drawable.shape_convo_bubble_left_bottom);
					}
					
					
					
						}
										
					//End group appearance
					
					if(myChat.convo_type==3 || myChat.serverID.startsWith("voicelog")) {
						i2.setVisibility(View.INVISIBLE);
						i1.setVisibility(View.GONE);
						cb.setVisibility(View.GONE);
					}
					
					// A reused row still holds the views of its last message, so the bubble is
					// emptied before being filled.
					v2.removeAllViews();
					
					if(pr.show_time) {
					    msgtime=""+msgtime;
					}
					else
						msgtime="";
					
					// Only the first bubble of a run shows the avatar. INVISIBLE keeps its space,
					// so the bubbles stay aligned.
					if(pr.style_decider>=2)
						i1.setVisibility(View.INVISIBLE);
					else
					{
						if(theme!=THEME_LIST)
							i1.setVisibility(View.VISIBLE);

					}

				TextView txt=new TextView(ct); 								    			
						   txt.setText(msgtime);		
						   txt.setTextSize(SIMPBackgroundService.currentSIMPUser.screenSize-3);
						   txt.setTextColor(0xff606060);
						   // The time view is the first child of the bubble and tagged with the
						   // message, so expandTime and updateTimes find it. It leaves timeViews
						   // when detached.
						   txt.setTag(pr);
			    		   if(msgtime.equals(""))
			    			   txt.setVisibility(View.GONE);
			    		   else
			    			   txt.setVisibility(View.VISIBLE);
			    		   if(theme!=THEME_LIST) {
			    			   v2.addView(txt);
							   txt.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
								   @Override
								   public void onViewDetachedFromWindow(View arg0) { timeViews.remove(arg0); }
								   @Override
								   public void onViewAttachedToWindow(View arg0) { }
							   });
							   timeViews.add(txt);
						   }
				// The message sent with replaced text gets an undo button that sends the original
				// text as a replacement.
				if (last_auto_correct_mid.equals(pr.messageID) && !pr.messageID.equals("") && !ActivityViewConvo.last_auto_correct.equals("")) {
					final Button btnUndoAutoCorrect = new Button(ct);
							btnUndoAutoCorrect.setVisibility(View.VISIBLE);
					btnUndoAutoCorrect.setText(ct.getString(R.string.undoautocorrect));
							btnUndoAutoCorrect.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									SIMPBackgroundService.replaceIM(myChat.serverID, pr.messageID, last_auto_correct);
									btnUndoAutoCorrect.setVisibility(View.GONE);
									last_auto_correct_mid = "";
									last_auto_correct = "";
								}
							});

					v2.addView(btnUndoAutoCorrect);
					last_auto_button = btnUndoAutoCorrect;
				}
								
					// Long press opens this row's message menu. onCreateContextMenu reads the
					// message id from this tag.
					act.registerForContextMenu(vi);
					vi.setTag(pr.messageID);
					// For Item in Context Menu 
					vi.setPadding(2,2,0,0);
					// Later checks override earlier ones: an unsent own message is coloured over a
					// personal note, which is coloured over urgent, which is coloured over locked.
					if(pr.locked)
						vi.setBackgroundColor(0xCF600030);
					if(pr.meta.contains("UR>"))
						vi.setBackgroundColor(0xCF606000);
					if(pr.meta.contains(">PN>"))
						vi.setBackgroundColor(0xCF808040);
					if(pr.not_sent && pr.Sender.equals(SIMPBackgroundService.mobile)) {
						vi.setBackgroundColor(0xCF500000);
						
					}

				if(!pr.pass_password.equals("")) {
					SIMPBackgroundService.simpLog(0, "UNLOCK", "phase 7");
				}	
					if(!pr.pass_unlocked)
						{
						SIMPBackgroundService.simpLog(0, "UNLOCKED", "THIS MESSAGE IS NOT UNLOCKED");
							String aHint = "";

							// The part after the first colon is shown as a hint. For example,
							// "x:pet name" shows "Hint: pet name". Nothing else of the message is
							// drawn until it is unlocked.
							String[] toks = pr.pass_password.split(":",2);
							if(toks.length==1) {
								aHint = "";
							}
						else
							aHint = toks[1];
						TextView lockedExplainerTv = new TextView(ct);
						String lockexp = ct.getString(R.string.thismessageislocked);
						if(!aHint.equals(""))
							lockexp+="\nHint: "+aHint;
						lockedExplainerTv.setText(lockexp);
						lockedExplainerTv.setTextSize(SIMPBackgroundService.currentSIMPUser.screenSize-1);
						v2.addView(lockedExplainerTv);

						final Button unlockButton = new Button(ct);
						unlockButton.setText(ct.getString(R.string.unlockmessage));
						unlockButton.setVisibility(View.VISIBLE);
						unlockButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent goi = new Intent(ct,PopupUnlockMessage.class);
								goi.putExtra("convo_id", myChat.serverID);
								goi.putExtra("message_id", pr.messageID);
								skipHint=true;	
								SIMPBackgroundService.authorizedResume=true;
								refreshUnlock=true;
								ct.startActivity(goi);
							}
						});

						v2.addView(unlockButton);

						return vi;
					}
				if(!pr.pass_password.equals("")) {
					SIMPBackgroundService.simpLog(0, "UNLOCK", "THIS MESSAGE IS NUNLOCKED");
				}
						for(final ObjectChatMessage pmsg : groupMessage) {
							
							// When the stored file is missing from disk, the prefix is dropped.
							// The text then no longer starts with "|", so it is drawn as a
							// download preview further on.
							if(pmsg.isfile) {
							
								if(
								   (pmsg.Message.substring(0, 3).compareTo("|1|")==0) ||
								   (pmsg.Message.substring(0, 3).compareTo("|2|")==0) 
									) {
							String pfinal=pmsg.Message.substring(3).toString();
							if((new File(pfinal)).exists()) {

							}
							else
							{

								pmsg.Message = pfinal;
															
							}
							}
					}
						// Text holding <CONTEXT> or <ELLIPSIZE> takes the interactive branch at
						// the end. In the list theme every text takes that branch.
						if(!pmsg.Message.contains("<CONTEXT>") && !pmsg.Message.contains("<ELLIPSIZE>") && theme!=THEME_LIST) {
				
						vi.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
						}
						});
						v2.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							return false;
						}
						});
						vi.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							return false;
						}
						});
					//Add appropriate handler for app_launch event
						if(pmsg.meta.contains(">APPLAUNCH>")) {
							ViewAppLaunch vapp = new ViewAppLaunch(ct);
							vapp.setup(pmsg.Message);
							v2.addView(vapp);
						}	
						else if(pmsg.meta.contains(">voicelog>") && !pmsg.isfile) {
							ViewVoiceLog vlog = new ViewVoiceLog(ct);
							vlog.setup(myChat, pmsg, myChat.serverID, pmsg.messageID);
							v2.addView(vlog);
						}
						else if(pmsg.isfile && (pmsg.Message.substring(0, 1).compareTo("|") != 0)) {
					    		ViewDownloadPreview vdp = new ViewDownloadPreview(ct);
					    		vdp.setup(myChat, pmsg, myChat.serverID, pmsg.messageID);
					    		v2.addView(vdp);
					    	}
						else if(pmsg.meta.contains(">APICMD:")) {
							TextView apitv = new TextView(ct);
							apitv.setText(pmsg.Message);
							v2.addView(apitv);
							Button api_config_button = new Button(ct);
							api_config_button.setText(ct.getString(R.string.configureprogram));
							api_config_button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									SIMPBackgroundService.authorizedResume=true;
									skipHint=true;
									Intent i = new Intent(ct,ActivitySIBConfigure.class);
									i.putExtra("cid", myChat.serverID);
									i.putExtra("mid", pmsg.messageID);
									i.putExtra("meta", pmsg.meta);
									i.putExtra("msg", pmsg.Message);
									ct.startActivity(i);

								}
							});
							v2.addView(api_config_button);
						}
						else if(pmsg.meta.contains(">DIAGWAKE>")) {
							TextView ui = new TextView(ct);	

							// The message text is the wake time in milliseconds. updateTimes keeps
							// the countdown current through counterViews.
							long date = Long.parseLong(pmsg.Message);
							ui.setTag(date);
		    				String dat = DateFormat.getTimeFormat(ct).format(date);
						    long seconds = (date - new Date().getTime())/1000;
						    long h = seconds/3600;
						    seconds-=h*60*60;
						    long m = seconds/60;
						    seconds -= m*60;
						    		    
						    Long Lh=h;
						    Long Lm=m;
						    Long Ls=seconds;
						    String s = String.format("%2dh %02dm %02ds",Lh,Lm,Ls);
						    if(h==0) {

						    	s = String.format("%2dm %02ds",Lm,Ls);
						    	
						    }
						    ui.setText(ct.getString(R.string.willwakein)+" "+s+"\n"+ct.getString(R.string.atfield)+" "+dat);

							ui.setTextColor(0xFF000000);
							ui.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

								@Override
								public void onViewAttachedToWindow(View v) {
									
								}

								@Override
								public void onViewDetachedFromWindow(View v) {
									counterViews.remove(v);
								}
							});
							counterViews.add(ui);
							v2.addView(ui);
							
						}
						else if(pmsg.meta.contains(">APP>")) {
							ViewAppLaunch vapp = new ViewAppLaunch(ct);
							vapp.setup("AppInvite\nID="+myChat.contacts.get(0)+"\nMID="+pmsg.messageID+"\n");
							v2.addView(vapp);
						}
						else if(pmsg.meta.contains(">MONITOR>")) {
							final TextView tv = new TextView(ct);
							tv.setVisibility(View.VISIBLE);
							// A monitor is stored as key=value lines that are turned into a
							// readable description.
							String[] lines = pmsg.Message.split("\n");
							String monitorText = ct.getString(R.string.anactivitymonitor)+"\n";
							Map<String,String> values = new HashMap<>();
							for(int i=0;i<lines.length;i++) {
								String[] toks = lines[i].split("=",2);
								if(toks.length==2) {
									values.put(toks[0],toks[1]);
								}
							}
							String value = values.get("monitor");
							if(value != null) {
								if(value.equals("noactivity")) {
									monitorText+="If no new messages are received after "+values.get("param_1")+" seconds, ";
								}
								else if(value.equals("contains")) {
									monitorText+="If a new message is received containing \""+values.get("param_1")+"\", ";
								}
								else if(value.equals("read")) {
									monitorText+="If a message is read by \""+SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, values.get("param_1"))+"\", ";
								}
								else if(value.equals("downloaded")) {
									monitorText+="If a file is downloaded by \""+SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, values.get("param_1"))+"\", ";
								}
							}
							String action = values.get("action");
							String message = values.get("message");
							String convoid = values.get("target_param_1");
							String tray = values.get("target_param_2");
							String tcid = values.get("target_convo_id");
							String repeat = values.get("repeat");
							String seconds = values.get("seconds");
							monitorText+="send a message in convo: \"";
							for(int i=0;i<SIMPBackgroundService.currentSIMPUser.chats.size();i++) {
								if(SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(tcid)) {
									monitorText=monitorText+SIMPBackgroundService.currentSIMPUser.chats.get(i).subject;
								}
							}
							monitorText=monitorText+"\"";
							if(convoid.equals("1"))
								monitorText+=" visible only to me";
							if(tray.equals("urgent")) {
								monitorText+=" as an urgent message";
							}
							if(tray.equals("silent")) {
								monitorText+=" as a silent message";
							}
							monitorText+=".\n";
							if(repeat.equals("1"))
								monitorText+="Repeat trigger with a "+seconds+"s pause\n";
							else
								monitorText+="Trigger will only occur once\n";
							monitorText+="\n"+message.replace("\\n","\n").replace("\\r","\r")+"\n\n";

							tv.setText(Html.fromHtml(TextUtils.htmlEncode(monitorText).replace("\n","<br/>")+"<small>To delete this monitor, long-click this message and choose 'Delete'</small>"));
							v2.addView(tv);
						} 
						else if(pmsg.Message.length()>9 && pmsg.Message.substring(0,9).toString().compareTo("CALEVENT{")==0) {
							net.obletra.calendar.MainActivity.author = SIMPBackgroundService.mobile;
						    net.obletra.calendar.MainActivity.nextBackAction = -1;
						    TextView bub = new TextView(ct);
						    Button viewEvent = new Button(ct);
						    int par1Start = pmsg.Message.indexOf("{");
						    if(par1Start>0)
							{
								// "CALEVENT{author:id}" names the event. For example,
								// "CALEVENT{N:42}" gives author N and event 42.
								String[] toks = pmsg.Message.substring(par1Start+1).replace("}","").split(":");
								String authorID = toks[0];
								long eventID = Long.parseLong(toks[1]);
							
								bub.setVisibility(View.VISIBLE);
								viewEvent.setVisibility(View.VISIBLE);
						        final CalendarEvent tmp = Utility.getCalendarEvent(ct, eventID, authorID);
						        if(tmp == null) {
									bub.setText("A scheduled event has expired or was deleted.");
									v2.addView(bub);
						            // A missing event shows a note and moves on to the next part
						            // of the group.
						            continue;         
						        }
						        long nextevent = net.obletra.calendar.MainActivity.getNextEventDate(tmp);
						        String startd = DateFormat.getDateFormat(ct).format(new Date(nextevent));
						        String startt = DateFormat.getTimeFormat(ct).format(new Date(tmp.getEventTime()));
								String eventt = DateFormat.getTimeFormat(ct).format(new Date(tmp.getEventEnd()));
								long SpanTime = tmp.getEventEnd()-tmp.getEventTime();
		    					String endd = DateFormat.getDateFormat(ct).format(new Date(nextevent + SpanTime));
	    						String timeString = (" from "+startt+" to ");
			    				if(!startd.equals(endd)) 
			    					 timeString= timeString+endd+" at ";		    	
			    				 timeString = timeString+eventt;
								if(tmp.getFullDay()) {
									timeString = "";
								}
						        String displayDate = "An event was created. Here are the details: \nDate: "+startd+timeString+"\nTitle: "+tmp.getEventname()+"\nDetails: "+tmp.getEventDetails();
								bub.setText(displayDate);
								viewEvent.setText("View Event Details");
								viewEvent.setOnClickListener(new View.OnClickListener()
								{
									public void onClick(View arg0) {
										skipHint=true;
										net.obletra.calendar.MainActivity.author = SIMPBackgroundService.mobile;

										net.obletra.calendar.MainActivity.business = SIMPBackgroundService.currentSIMPUser.inSection==1;
										SIMPBackgroundService.authorizedResume = true;
										Intent goi = new Intent(ct,ViewActivity.class);
										goi.putExtra("eventobj", tmp);
									    goi.putExtra("fromconvo", true);
									    ct.startActivity(goi);
									}
								});
								v2.addView(bub);
								v2.addView(viewEvent);
							}
						}
						else if(pmsg.Message.length()>5 && pmsg.Message.substring(0,5).toString().compareTo("POLL{")==0)
						{
							// Fields split by "|": 1 is the question, 2 to 7 the options, 8 the
							// state ("0" not voted, "2" vote sent, otherwise results), and the
							// counts follow at the option index + 7.
							String[] poll = pmsg.Message.split("\\|");
							TextView bub = new TextView(ct);
							bub.setText("POLL: "+poll[1]);
							bub.setTextSize(SIMPBackgroundService.currentSIMPUser.screenSize-1);
							v2.addView(bub);
							if(poll[8].equals("2")) {

								TextView btn2 = new TextView(ct);
								btn2.setText("Your vote has been submitted.\nThe current results will be presented to you shortly.");
								btn2.setTextSize(SIMPBackgroundService.currentSIMPUser.screenSize-1);
								v2.addView(btn2);
							} else if(poll[8].equals("0")) {
								// Not voted yet: one button per option
								for(int i=2;i<8;i++)
								{
									if(poll[i].equals(""))
										continue;
									Button btn = new Button(ct);
									btn.setText(poll[i]);
									btn.setTextSize(SIMPBackgroundService.currentSIMPUser.screenSize-1);
									// The tag holds the message id and the option number 1 to 6,
									// so the listener needs no captured state.
									btn.setTag(pmsg.messageID+","+Integer.toString(i-1));									
									btn.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											try {
												String vtag = (String) v.getTag().toString();
												String[] ks = vtag.split(",");
												String vmid=ks[0];
												int vote = Integer.parseInt(ks[1]);
												SIMPBackgroundService.votePoll(myChat.serverID, vmid, vote);
												for(int i=0;i<myChat.messages.size();i++)
												{
													if(myChat.messages.get(i).messageID.equals(vmid))
													{
														String[] tok = myChat.messages.get(i).Message.split("\\|");
														if(tok.length<14)	
															return;
														// The local copy is marked as voted by setting field
														// 8 to "2" and joining the first 15 fields again.
														tok[8]="2";
														String msg = "";
														for(int ttk=0;ttk<15;ttk++)
														{
															if(ttk>0)
																msg=msg+"|";
															msg=msg+tok[ttk];
														}
														myChat.messages.get(i).Message=msg;																					
														break;
													}	
												}
											}
											catch(Exception e)
											{
												SIMPBackgroundService.sendBugReport(ct, e);
											}
											catch(OutOfMemoryError ex) { SIMPBackgroundService.sendBugReport(ct, ex);}
										}
									});
									v2.addView(btn);	
									
								}
							
							} else {
								// Show the current results
								for(int i=2;i<8;i++)
								{
									if(poll[i].equals(""))
										continue;
									TextView btn = new TextView(ct);
									btn.setText(poll[i]+": "+poll[i+7]+" votes");
									btn.setTextSize(SIMPBackgroundService.currentSIMPUser.screenSize-1);
									btn.setTag(pmsg.messageID+","+Integer.toString(i-1));									
									v2.addView(btn);	
									
								}
								}
								
							}
	
						else if(pmsg.isfile) {
								if(
								   (pmsg.Message.substring(0, 3).compareTo("|1|")==0) ||
								   (pmsg.Message.substring(0, 3).compareTo("|2|")==0) 
									) {

									String pfinal = pmsg.Message.substring(3).toString();

									final String ext2 = pfinal.substring(pfinal.lastIndexOf(".")+1,pfinal.length()).toLowerCase();

										if(
				                        		(ext2.compareTo("mp4")==0) ||
												(ext2.compareTo("mpg")==0) ||
												(ext2.compareTo("avi")==0) ||
												(ext2.compareTo("mpeg")==0) ||
				                        		(ext2.compareTo("wmv")==0) || 
				                        		(ext2.compareTo("qt")==0) || 
				                        		(ext2.compareTo("mkv")==0) )
				                        {
											String pvideo = pfinal;
											// Files under the user's secure_storage folder are
											// opened from global_path_secure under the same name.
											if (pvideo.startsWith(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/secure_storage")) {

												String fname = pvideo.substring(pvideo.lastIndexOf("/") + 1);

												pvideo = SIMPBackgroundService.global_path_secure + "/" + fname;
											}

				                            ImageView thbn = new ImageView(ct);
				                            final String pfin = pvideo;
				                            final AsyncLoadVideoThumb task = new AsyncLoadVideoThumb();
				                        	task.imv = thbn;

				                        	task.execute(pvideo);
				                        	thbn.setImageResource(R.drawable.black);
				                        	thbn.setVisibility(View.VISIBLE);
				                        	v2.addView(thbn);
				                        	
				                        	thbn.setOnClickListener(new View.OnClickListener() {
												
												@Override
												public void onClick(View v) {
													try{
														SIMPBackgroundService.authorizedResume=true;
														skipHint=true;
														Intent i = new Intent(ct,VideoDisplay.class);
														i.putExtra("path", pfin);
														ct.startActivity(i);
													}
													catch(Exception e) {
													    SIMPBackgroundService.sendBugReport(ct, e);
													}
												catch(OutOfMemoryError ex) { SIMPBackgroundService.sendBugReport(ct, ex);}
												}
											});
				                        	
				                            TextView txt2 = new TextView(ct);
				                            txt2.setVisibility(View.VISIBLE);
				                            txt2.setText("Video: Click thumbnail to play");

				                            v2.addView(txt2);

				                        }
				                        else if(ext2.compareTo("vsms")==0) {
				                        	// One player per voice file is kept in players and
				                        	// moved into the new bubble, so playback continues
				                        	// when rows are rebuilt.
				                        	boolean alreadyPlayer = false;
				                            for(int i=0;i<players.size();i++) {
				                            	if(players.get(i).pathToVSMS.equals(pfinal)) {
					                            	VSMSPlayer player = players.get(i);
					                            	LinearLayout prevParent = (LinearLayout)player.getParent();
					                            	if(prevParent!=null)
					                            		prevParent.removeView(player);
					                            	v2.addView(players.get(i));
					                            	alreadyPlayer = true;
					                            	break;
					                            }
				                            }
				                            if(alreadyPlayer==false) {
					                        VSMSPlayer player = new VSMSPlayer(ct);
					                    	player.pathToVSMS = pfinal;	               
						                    player.prepareVSMS();
					                    	v2.addView(player);
					                    	players.add(player);

				                        }
				                        	
				                        
				                        }
										else {
				                            String txtt = "Open File: ";
											txtt+=pfinal.substring(pfinal.lastIndexOf("/")+1);

											Button btn = new Button(ct);

									    	btn.setText(txtt);
											btn.setTextSize(SIMPBackgroundService.currentSIMPUser.screenSize);
									    	btn.setHint(pfinal);
									    	
											btn.setOnClickListener(new View.OnClickListener() {

												public void onClick(View v) {
												try {
															    String fileName = ((Button) v).getHint().toString();
																if(fileName.startsWith(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/secure_storage")) {

																	String fname = fileName.substring(fileName.lastIndexOf("/") + 1);

																	fileName = SIMPBackgroundService.global_path_secure + "/" + fname;
																}
										                        String ext2 = fileName.substring(fileName.lastIndexOf(".")+1,fileName.length()).toLowerCase().toLowerCase();
															    String mimeType;
															    if (ext2 != null) {
															        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext2);
															    } else {
															        mimeType = null;
															    }
	
															Intent newIntent = new Intent();
															newIntent.setAction(android.content.Intent.ACTION_VIEW);
															newIntent.setDataAndType(Uri.parse("file://"+fileName), mimeType);							
															if (Build.VERSION.SDK_INT >= 24) {
																newIntent.setDataAndType(FileProvider.getUriForFile(ct, "net.obletra.app.fileprovider", new File(fileName)), mimeType);
																newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
															}
															SIMPBackgroundService.authorizedResume=true;
															skipHint=true;
															try
															{
																ct.startActivity(newIntent);
															}
															catch(Exception appE)
															{
																SIMPBackgroundService.MessageBoxSimple("There is no app installed on your device that can open this file", ct);
															}
														
										                }		                
												catch(Exception e) {
												    SIMPBackgroundService.sendBugReport(ct, e);
												}
											catch(OutOfMemoryError ex) { SIMPBackgroundService.sendBugReport(ct, ex);}
												}
												
											});

				                     	// Images get the annotated view below instead of the open
				                     	// button.
				                     	if(ext2.compareTo("gif")==0 ||
				                        		(ext2.compareTo("jpg")==0) ||
				                        		(ext2.compareTo("jpeg")==0) || 
				                        		(ext2.compareTo("png")==0))
				                        		btn.setVisibility(View.GONE);
				                         v2.addView(btn);

				                    	}

										if ((ext2.compareTo("gif") == 0 ||
												(ext2.compareTo("jpg") == 0) ||
												(ext2.compareTo("jpeg") == 0) ||
												(ext2.compareTo("png") == 0))) {
											String pimage = pfinal;
											if (pimage.startsWith(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/secure_storage")) {

												String fname = pimage.substring(pimage.lastIndexOf("/") + 1);

												pimage = SIMPBackgroundService.global_path_secure + "/" + fname;
											}
											final AnnotatedImage myImage = new AnnotatedImage(ct);
											myImage.file_id = pmsg.fileid;
											myImage.ext = ext2;
											final String pfina = pimage;
											myImage.pfinal = pimage;
											myImage.message_id = pmsg.messageID;
											// Sets the statics the image menu reads before it
											// opens.
											myImage.setOnPopupListener(new AnnotatedImage.OnPopupListener() {
												public void onPopup() {
													temp_man_image = pmsg.fileid;
													manipulate_mid = pmsg.messageID;
													ctx_path = pfina;
													ctx_ext = ext2;
													myImage.setTag("image_popup");
													lcimage = true;
													myImage.showContextMenu();
												}
											});
											WindowManager.LayoutParams params = new WindowManager.LayoutParams();
											params.height = (int) (0.5 * dheight);
											// With dheight still 0 the height is 0 and the image
											// is not added.
											if (params.height > 0) {
												myImage.setLayoutParams(params);
												myImage.setWidth = dwidth;
												myImage.setHeight = (int) (0.5 * dheight);
												myImage.loadGUI();
												myImage.loadImage(pfinal, pmsg.fileid);
												myImage.setGravity(Gravity.CENTER);
												v2.addView(myImage, params);
												myImage.loadThumb();
											}
										}
				                }
								else {
									// Any other status prefix means the file is still being
									// transferred.
									ViewDownloadProgress vdprog = new ViewDownloadProgress(ct);
									vdprog.setup(myChat, pmsg, myChat.serverID, pmsg.messageID);
									v2.addView(vdprog);
								}
						}
						else
						{
							final TextView txt2 = new TextView(ct);
							txt2.setTextColor(0xFF000000);
							// Starts fetching images referenced by [[button]] tokens before the
							// text is rendered.
							act.genButtons(txt2, pmsg);
							SpannableStringBuilder msg = new SpannableStringBuilder("");
							try {
								msg = ImageCache.getSpannableString(ct, pmsg.Message, false, search, myChat.serverID, pmsg, 0);
							} catch (Exception e) {
								SIMPBackgroundService.sendBugReport(ct, e);
							} catch (OutOfMemoryError e) {
								SIMPBackgroundService.sendBugReport(ct, e);
							}
							if(pmsg.Sender.equals(SIMPBackgroundService.currentSIMPUser.number)) {
								v2.setGravity(Gravity.LEFT);
							}
							else {
								v2.setGravity(Gravity.RIGHT);
							}
							txt2.setText(msg);
							txt2.setTextSize(SIMPBackgroundService.currentSIMPUser.screenSize);
							txt2.setMovementMethod(LinkMovementMethod.getInstance());
							txt2.setClickable(true);
							txt2.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT));
							txt2.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									try {
										TextView tv = (TextView) v;
										expandTime((View) tv.getParent());
										// Only one message is shown with large icons at a time
										if(act.lastLargeIcon == tv) {
											tv.setText(ImageCache.getSpannableString(ct, tv.getText().toString(), false, search, myChat.serverID, pmsg, 0), TextView.BufferType.SPANNABLE);
											act.lastLargeIcon = null;
										}
										else if(act.lastLargeIcon != null) {
											SpannableStringBuilder previous = ImageCache.getSpannableString(ct, act.lastLargeIcon.getText().toString(), false, search, myChat.serverID, pmsg, 0);
											act.lastLargeIcon.setText(previous, TextView.BufferType.SPANNABLE);
											act.lastLargeIcon = tv;
											tv.setText(ImageCache.getSpannableString(ct, tv.getText().toString(), false, search, myChat.serverID, pmsg, 0), TextView.BufferType.SPANNABLE);
										}
										else {
											SpannableStringBuilder current = ImageCache.getSpannableString(ct, tv.getText().toString(), false, search, myChat.serverID, pmsg, 0);
											tv.setText(current == null ? new SpannableStringBuilder("") : current, TextView.BufferType.SPANNABLE);
											act.lastLargeIcon = tv;
										}
										try {
											// Keep the last item in view when it grows
											if(act.itemView.getPositionForView(vi) == act.itemView.getLastVisiblePosition() && act.lastLargeIcon != null) {
												act.itemView.post(new Runnable() {
													@Override
													public void run() {
														SIMPBackgroundService.simpLog(0, "BOTTOMT", "EXTRA 1");
														act.itemView.setSelection(act.itemView.getPositionForView(vi));
													}
												});
											}
										} catch (Exception e) {
										} catch (OutOfMemoryError e) {
											SIMPBackgroundService.sendBugReport(ct, e);
										}
									} catch (Exception e) {
										SIMPBackgroundService.sendBugReport(ct, e);
									} catch (OutOfMemoryError e) {
										SIMPBackgroundService.sendBugReport(ct, e);
									}
								}
							});
							v2.addView(txt2);
									if(pmsg.meta.contains("FT:"))
									{
										TextView icon = new TextView(ct);
										icon.setText("This message has Forward-Tracking enabled (ICON HERE) "+pmsg.meta);
										v2.addView(icon);
									}
						}
						}
						else {
							// Separator line above the context message
							ImageView separator = new ImageView(ct);
							LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
							sepParams.setMargins(0, 25, 0, 20);
							sepParams.height = 2;
							separator.setLayoutParams(sepParams);
							separator.setBackgroundResource(R.drawable.color_list_separator);
							v2.addView(separator, sepParams);
				                final TextView txt2 = new TextView(ct);								    			
			                			txt2.setTextColor(0xFF000000);
										txt2.setGravity(Gravity.CENTER_VERTICAL);
										if(pr.meta.contains("ALIGN:CENTER"))
											txt2.setGravity(Gravity.CENTER);
										else if(pr.meta.contains("ALIGN:RIGHT"))
											txt2.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
										else
											txt2.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
				                		act.genButtons(txt2, pmsg);
											  String temp = pmsg.Message;
											  boolean ellipsize = false;
												txt2.setMinHeight(60);
											  if(temp.contains("<ELLIPSIZE>"))
											  {
												  temp = temp.replace("<ELLIPSIZE>","");
												  ellipsize=true;
											  }
				                		 // Parts split by <CONTEXT>: the first is the shown text,
				                		 // which may end with <POPUP>. The others are
				                		 // "Label|action" entries, and a "Click" entry acts on
				                		 // tap. For example,
				                		 // "Menu<CONTEXT>Click|go<CONTEXT>Help|<POPUP>info</POPUP>"
				                		 // sends "go" on tap, and a long press offers "Help",
				                		 // which opens a popup with "info".
				                		 final String[] _cts = temp.split("<CONTEXT>");
				                		 final String[] _onClick = _cts[0].split("<POPUP>");
				                		 _cts[0] = _onClick[0];
										 SpannableStringBuilder shown = new SpannableStringBuilder("");
										 try {
											 shown = ImageCache.getSpannableString(ct, _cts[0], false, search, myChat.serverID, pmsg, 0);
										 } catch (Exception e) {
											 SIMPBackgroundService.sendBugReport(ct, e);
										 } catch (OutOfMemoryError e) {
											 SIMPBackgroundService.sendBugReport(ct, e);
										 }
										 txt2.setText(shown);
										 txt2.setTextSize(SIMPBackgroundService.currentSIMPUser.screenSize);
										 txt2.setMovementMethod(LinkMovementMethod.getInstance());
										 txt2.setClickable(true);
										 txt2.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT));
										 final String[] _action = {""};
										 final int _ctscnt;
										 int actionCount = 0;
										 int contextCount = 0;
										 //Find the 'click' instruction, if any
										 for(int i=1;i<_cts.length;i++) {
											 String[] _act = _cts[i].split("\\|");
											 if(_act[0].equals("Click")) {
												 // actionCount stores i + 1, so 0 means no Click
												 // entry. A later Click entry replaces an earlier
												 // one.
												 actionCount = i+1;
											 } else {
												 contextCount++;
											 }
										 }
										 _ctscnt = contextCount;
										 if(actionCount>0) {
											 _action[0] = _cts[actionCount-1];
											 View.OnClickListener o = new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													Toast.makeText(ct, ct.getString(R.string.pleasewait), Toast.LENGTH_SHORT).show();
														String[] toks = _action[0].split("\\|");
														String randmsg = myChat.serverID+"-button-"+new Date().getTime();
														// The tap sends the action text as a hidden message
														// that is not deployed.
														SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number,
																myChat.serverID, randmsg, toks[1], 0, 0, "", "",0
																,">HIDE>NODEPLOY>");

												}
											 };
											 v2.setOnClickListener(o);
											 txt2.setOnClickListener(o);
										 }
										 else
										 {
											 v2.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														
													}
													});
											 txt2.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														
													}
													});
										 }
										  // Shows one line with an ellipsis. Tapping switches to
										  // the full text and back, tracked by the tag "1" for
										  // collapsed.
										  if(ellipsize)
										  {
										  	txt2.setMaxLines(1);
											txt2.setSingleLine(true);
											 txt2.setTag("1");  
											 txt2.setEllipsize(TextUtils.TruncateAt.END);
											 final String _oct = _cts[0];
												txt2.setOnClickListener(new View.OnClickListener() {
												
													public void onClick(View v) {

													// Toggle between the one-line and the full text
													if(((TextView)v).getTag().toString().equals("1")){
													((TextView)v).setMaxLines(100);
													((TextView)v).setTag("0");  
													((TextView)v).setSingleLine(false);
													SpannableStringBuilder msg = new SpannableStringBuilder("");

														try {
															// In the expanded view each ]] token is followed by
															// a line break.
															String _oct2 = _oct.replace("]]","]]\n");
					
															msg = ImageCache.getSpannableString(ct, _oct2, true, search, myChat.serverID, pmsg, 0);
														} catch (Exception e) {
															SIMPBackgroundService.sendBugReport(ct, e);
														} catch (OutOfMemoryError e) {
															SIMPBackgroundService.sendBugReport(ct, e);
														}
													((TextView)v).setText(msg);
													}
													else
													{
														((TextView)v).setSingleLine(true);
														((TextView)v).setMaxLines(1);  
														((TextView)v).setTag("1");
														SpannableStringBuilder msg = new SpannableStringBuilder("");

														try {
															msg = ImageCache.getSpannableString(ct, _oct, false, search, myChat.serverID, pmsg, 0);
														} catch (Exception e) {
															SIMPBackgroundService.sendBugReport(ct, e);
														} catch (OutOfMemoryError e) {
															SIMPBackgroundService.sendBugReport(ct, e);
														}
													((TextView)v).setText(msg);
													
													}
													}
												});											
											
										  }

										  // Tapping opens the text after <POPUP> in a popup
										  // window. popupExpander replaces its text once the full
										  // render is ready.
										  if(_onClick.length>1)
										  {
											  onReplaceView = txt2;
											  txt2.setCompoundDrawablesWithIntrinsicBounds(null, null, ct.getResources().getDrawable(R.drawable.flat_search), null);
											  final String _clicked_action;
											  _clicked_action = _onClick[1];
											  View.OnClickListener o = new View.OnClickListener() {

												  @Override
												  public void onClick(View v) {

													  String action = _clicked_action.replace("</POPUP>", "");


														  Log.e("DMM", "Start onclick action");
													  SpannableStringBuilder action2 = new SpannableStringBuilder("");
													  try {

														  action2 = ImageCache.getSpannableString(ct, action, false, search, myChat.serverID, pmsg, 2);
													  } catch (Exception e) {
														  SIMPBackgroundService.sendBugReport(ct, e);
													  } catch (OutOfMemoryError e) {
														  SIMPBackgroundService.sendBugReport(ct, e);
													  }
													  Log.e("DMM", "setup popup window");
													  popUp = new PopupWindow(ct);
													  ScrollView myScrollView = new ScrollView(ct);

													  TextView t = new TextView(ct);
													  popupText = t;


													  t.setTextColor(0xFF000000);
													  t.setText(action2);
													  t.setGravity(Gravity.CENTER);
													  t.setClickable(true);
													  t.setTextSize(SIMPBackgroundService.currentSIMPUser.screenSize*1.25f);
													  t.setMovementMethod(LinkMovementMethod.getInstance());

													  t.setBackgroundColor(0xFFFFFFFF);

													  myScrollView.addView(t);
													  WindowManager.LayoutParams p = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
													  myScrollView.setVerticalScrollBarEnabled(true);
													  myScrollView.setLayoutParams(p);
													  myScrollView.setVisibility(View.VISIBLE);


													  popUp.setContentView(myScrollView);
													  popUp.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
													  popUp.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
													  // Shown in the centre of the screen. The anchor view
													  // only supplies the window.
													  popUp.showAtLocation(myScrollView, Gravity.CENTER, 10, 20);
													  popupExpander pexp = new popupExpander();
													  pexp.action = action;
													  pexp.chatID = myChat.serverID;
													  pexp.m = pmsg;
													  pexp.view = popupText;
													  pexp.execute();
												  }
											  };

											  v2.setOnClickListener(o);
										  	  txt2.setOnClickListener(o);


										  }
										  if(_ctscnt>0) {
											  View.OnLongClickListener o = new View.OnLongClickListener() {

												@Override
												public boolean onLongClick(View v) {

													
													// The long-press list holds the non-Click labels in
													// order. A pick is matched back to its entry by
													// counting the same way.
													CharSequence[] ops = new CharSequence[_ctscnt];
													int cc = 0;
													for(int i=1;i<_cts.length;i++) {
														 String[] _acts = _cts[i].split("\\|");
														 if(_acts[0].equals("Click")) {
															 
														 } else {
															 String action = _acts[0];
															 ops[cc] = action;
															 cc++;
														 }
													}

													AlertDialog.Builder builder;
													builder = new AlertDialog.Builder(ct);

													builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
														public void onCancel(DialogInterface dialog) {	
														}
													});
													builder.setTitle("")
													.setItems(ops, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
														
															int cc = 0;
															for(int i=1;i<_cts.length;i++) {
																
																 String[] _acts = _cts[i].split("\\|",2);
																 if(_acts[0].equals("Click")) {
																	 
																 } else {
																	 if(cc==which) {											

																		 if(_acts[1].contains("<POPUP>"))
																		  {                               
					
																			  String action = _acts[1].replace("</POPUP>", "").replace("<POPUP>","");	

																			  SpannableStringBuilder action2 = new SpannableStringBuilder("");
																			  try {
				
																				  action2 = ImageCache.getSpannableString(ct, action, false, search, myChat.serverID, pmsg, 2);
																			  } catch (Exception e) {
																				  SIMPBackgroundService.sendBugReport(ct, e);
																			  } catch (OutOfMemoryError e) {
																				  SIMPBackgroundService.sendBugReport(ct, e);
																			  }

																			  popUp = new PopupWindow(ct);   
																			  ScrollView myScrollView = new ScrollView(ct);
				
																			  TextView t = new TextView(ct);
							
																			  popupText = t;
																			  
																			  t.setTextColor(0xFF000000);
																				  
																			  t.setText(action2);
																			  t.setGravity(Gravity.CENTER);
																			  t.setClickable(true);
																			  t.setTextSize(SIMPBackgroundService.currentSIMPUser.screenSize*1.25f);
																			  t.setMovementMethod(LinkMovementMethod.getInstance());
																			  t.setBackgroundColor(0xFFFFFFFF);
					
																			  myScrollView.addView(t);


																			  WindowManager.LayoutParams p =
																	    					    			new WindowManager.LayoutParams(
																	    					    		    		WindowManager.LayoutParams.WRAP_CONTENT,   
																	    					    		    		WindowManager.LayoutParams.WRAP_CONTENT
																	    					    		    		)  ;
																			  myScrollView.setVerticalScrollBarEnabled(true);
																			  popUp.setContentView(myScrollView);
																			  
																			  popUp.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
																			  popUp.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
																			  popUp.showAtLocation(myScrollView, Gravity.BOTTOM, 10, 20);
																			  								   
																			   popupExpander pexp = new popupExpander();
																			   pexp.action = action;
																			   pexp.chatID = myChat.serverID;
																			   pexp.m = pmsg;
																			   pexp.view = popupText;
																			   pexp.execute();
	
																			  }
																		  else
																		  {
																			String randmsg = myChat.serverID+"-button-"+new Date().getTime();
																		  SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number,
																				myChat.serverID, randmsg, _acts[1], 0, 0, "", "",0
																				,">HIDE>NODEPLOY>");
																		  }
																	 }
																	 cc++;
																 }																 																
															}
														}
														});
													
													builder.show();
													return true;
												}
											};
											  vi.setOnLongClickListener(o);
											  v2.setOnLongClickListener(o);
											  txt2.setOnLongClickListener(o);

										  }
										  v2.addView(txt2);
						}
					}
			
			return vi;
			}
			catch(Exception e) {
			    SIMPBackgroundService.sendBugReport(ct, e);
				return null;
			}
			catch(OutOfMemoryError ex) { SIMPBackgroundService.sendBugReport(ct, ex); return null;}
	}

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ObjectChatMessage pr = data.get(position);
            if (pr == null) return 0;

            if (pr.meta.contains("DATEMARK"))
            {
                return 1;
            }
            return 0;
        }

        @Override
    	public long getItemId(int position) {
			return position;
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {

				ObjectChatMessage pr = data.get(position);

				// Date rows are plain TextViews in white on the night background, otherwise black.
				// The year adds 1900 because getYear counts from 1900.
				if (pr != null && pr.meta.contains(">DATEMARK>")) {
					TextView itemSep = (TextView) convertView;
					if (convertView == null) {

						itemSep = new TextView(ct);
						itemSep.setGravity(Gravity.CENTER_HORIZONTAL);
						if (isNight == 1) {
							itemSep.setTextColor(0xFFFFFFFF);
						} else {
							itemSep.setTextColor(0xFF000000);
						}
					}
					Date d = new Date(pr.date);
					String monthName = "January";
					if (d.getMonth() == 1) {
						monthName = "February";
					}
					if (d.getMonth() == 2) {
						monthName = "March";
					}
					if (d.getMonth() == 3) {
						monthName = "April";
					}
					if (d.getMonth() == 4) {
						monthName = "May";
					}
					if (d.getMonth() == 5) {
						monthName = "June";
					}
					if (d.getMonth() == 6) {
						monthName = "July";
					}
					if (d.getMonth() == 7) {
						monthName = "August";
					}
					if (d.getMonth() == 8) {
						monthName = "September";
					}
					if (d.getMonth() == 9) {
						monthName = "October";
					}
					if (d.getMonth() == 10) {
						monthName = "November";
					}
					if (d.getMonth() == 11) {
						monthName = "December";
					}
					int mYear = d.getYear() + 1900;
					itemSep.setText(monthName + " " + d.getDate() + ", " + mYear);
					convertView = itemSep;
					convertView.setTag("DATEMARK");
					return convertView;
				}

				LayoutInflater vi = inflater;
				boolean refresh = false; // set when an old view is reused
				ObjectChatMessage row = pr;

				// OK, find a good view to try to use
				View rowView;
				if (convertView == null) { // No viable convert view.  Create a new one.
					if (theme == THEME_LIST) {
						rowView = vi.inflate(R.layout.dispitemlist, null);
					} else {
						rowView = vi.inflate(R.layout.dispitem, null);
					}
				} else { // Here we have a convert view
					refresh = true;
					rowView = convertView;
				}

				if ((position >= data.size())) {
					return rowView;
				}


				// The view already shows this message
				if (convertView != null && convertView.getTag().toString() == row.messageID && !fullRefresh)
					return rowView;

				// Clear annotations left on images of a reused view
				if (refresh) {
					// Image views in a reused row are cleared of their annotations before the row
					// is filled again.
					LinearLayout chatItem = (LinearLayout) rowView.findViewById(R.id.chat_item_view);
					if (chatItem != null) {
						for (int cnt = 0; cnt < chatItem.getChildCount(); cnt++) {
							View child = chatItem.getChildAt(cnt);
							if (child.getClass() == AnnotatedImage.class) {
								AnnotatedImage image = (AnnotatedImage) child;
								image.mImageAnnotations.clear();
								image.mTextAnnotations.clear();
								image.reset();
							}
						}
					}
				}

				populateView(rowView, row);

				return rowView;
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			} catch (OutOfMemoryError e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			return null;
		}

        public static void populateTime(View vi) {

        }
	}

    /**
     * The compose state saved as a draft: text, lock, schedule, expiry, forward flags, urgency,
     * attachments and SMS report choice. save and Draft(ObjectInputStream) must keep the same
     * field order, because the file has no field names.
     */
    public class Draft {
        private String message;
        private long stamp;
        private String lock_pass;
        private int lock_attempts;
        private long schedule;
        private long expiry;
        private boolean fw_lock;
        private boolean fw_track;
        private String fw_meta;
        private boolean urgent;
        private ArrayList<String> attachments;
        private boolean sms_withDLR;

        /**
         * Copies the current compose state into this draft, saves it, clears the edit box and
         * resets the compose state.
         */
        public void getCurrent() {
            try {
                attachments = new ArrayList<String>();

                EditText inType = ((EditText) findViewById(R.id.convo_textmessage));
                message = inType.getText().toString();
                if (message.equals("") && SIMPBackgroundService.attachments.size() == 0) return;
                stamp = (new Date()).getTime();


                lock_pass = SIMPBackgroundService.convo_password;
                lock_attempts = SIMPBackgroundService.convo_attempts;
                schedule = SIMPBackgroundService.convo_schedule;
                expiry = SIMPBackgroundService.convo_expiry;
                fw_lock = SIMPBackgroundService.fwlock;
                fw_track = SIMPBackgroundService.fwtrack;
                fw_meta = SIMPBackgroundService.fwmeta;
                urgent = urgentMessage;
                sms_withDLR = SIMPBackgroundService.currentSIMPUser.withDLR;

                for (int cnt = 0; cnt < SIMPBackgroundService.attachments.size(); cnt++) {
                    attachments.add(SIMPBackgroundService.attachments.get(cnt));
                }

                drafts.add(this);
                saveDrafts();
                redrawDrafts();

                inType.setText("");

                SIMPBackgroundService.convo_expiry = 0L;
                SIMPBackgroundService.convo_schedule = 0L;
                SIMPBackgroundService.attachments = new ArrayList<String>();
                SIMPBackgroundService.convo_send_now = false;
                SIMPBackgroundService.convo_attempts = 0;
                SIMPBackgroundService.convo_password = "";
                SIMPBackgroundService.fwlock = false;
                SIMPBackgroundService.fwtrack = false;
                urgentMessage = false;
                SIMPBackgroundService.fwmeta = "";
                replaceIM = "0";
                SIMPBackgroundService.currentSIMPUser.withDLR = false;
                refreshLabels();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }

        /**
         * Loads this draft into the edit box and compose state, replacing what was there, and
         * removes it from the saved list.
         */
        public void use() {
            try {
                drafts.remove(this);

                EditText inType = ((EditText) findViewById(R.id.convo_textmessage));
                inType.setText(message);

                SIMPBackgroundService.convo_password = lock_pass;
                SIMPBackgroundService.convo_attempts = lock_attempts;
                SIMPBackgroundService.convo_schedule = schedule;
                SIMPBackgroundService.convo_expiry = expiry;
                SIMPBackgroundService.fwlock = fw_lock;
                SIMPBackgroundService.fwtrack = fw_track;
                SIMPBackgroundService.fwmeta = fw_meta;
                urgentMessage = urgent;
                SIMPBackgroundService.currentSIMPUser.withDLR = sms_withDLR;
                replaceIM = "0";
                SIMPBackgroundService.attachments = new ArrayList<String>();
                for (int cnt = 0; cnt < attachments.size(); cnt++) {
                    SIMPBackgroundService.attachments.add(attachments.get(cnt));
                }
                saveDrafts();
                redrawDrafts();
                refreshLabels();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }

        public void delete() {
            try {
                drafts.remove(this);
                saveDrafts();
                redrawDrafts();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }

        /**
         * Writes the fields in the order the reading constructor reads them. A null fw_meta is
         * written as "".
         */
        public void save(ObjectOutputStream oos) {
            try {
                oos.writeUTF(message);
                oos.writeLong(stamp);
                oos.writeUTF(lock_pass);
                oos.writeInt(lock_attempts);
                oos.writeLong(schedule);
                oos.writeLong(expiry);
                oos.writeBoolean(fw_lock);
                oos.writeBoolean(fw_track);
                oos.writeUTF(fw_meta == null ? "" : fw_meta);
                oos.writeBoolean(urgent);
                oos.writeInt(attachments.size());
                for (int cnt = 0; cnt < attachments.size(); cnt++) {
                    oos.writeUTF(attachments.get(cnt));
                }
                oos.writeBoolean(sms_withDLR);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        /**
         * Reads a draft written by save, field by field in the same order.
         */
        public Draft(ObjectInputStream ois) {
            try {
                message = ois.readUTF();
                stamp = ois.readLong();
                lock_pass = ois.readUTF();
                lock_attempts = ois.readInt();
                schedule = ois.readLong();
                expiry = ois.readLong();
                fw_lock = ois.readBoolean();
                fw_track = ois.readBoolean();
                fw_meta = ois.readUTF();
                urgent = ois.readBoolean();
                int sz = ois.readInt();
                attachments = new ArrayList<String>();
                for (int cnt = 0; cnt < sz; cnt++) {
                    attachments.add(ois.readUTF());
                }
                sms_withDLR = ois.readBoolean();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public Draft() {
            message = "";
            stamp = 0;
            lock_pass = "";
            lock_attempts = 0;
            schedule = 0;
            expiry = 0;
            fw_lock = false;
            fw_track = false;
            fw_meta = "";
            urgent = false;
            attachments = new ArrayList<String>();
            sms_withDLR = false;
        }

    }

    /**
     * Makes a 160x90 video thumbnail in the background and sets it on imv.
     */
    public static class AsyncLoadVideoThumb extends AsyncTask<String, Integer, Integer> {
        ImageView imv=null;
        Bitmap bmp=null;

        @Override
        protected void onPreExecute() {}

        @Override
        protected Integer doInBackground(String... files) {
            try {
                bmp = ThumbnailUtils.createVideoThumbnail(files[0], MediaStore.Video.Thumbnails.MINI_KIND);
                bmp = ThumbnailUtils.extractThumbnail(bmp, 160, 90);
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {}

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (bmp != null) {
                    imv.setImageBitmap(bmp);
                }
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }
    }

     /**
      * Downloads the [[button]] images of message m into interactive_<chat>_<hash>.png, waits
      * until no images are pending, then redraws the open popup or the message row and saves the
      * chat.
      */
     private class downloadButtonImages extends AsyncTask<Void,Void,String>{
        public String[] hashes;
        public ObjectChatMessage m;
        public String[] urls;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        @Override
        protected String doInBackground(Void... params) {
		try {
				// Fetches each image into the file genButtons and ImageCache look for.
				for(int i=0;i<urls.length;i++)
				{
					try (java.io.InputStream in=new java.net.URL(urls[i]).openStream();
						FileOutputStream out=new FileOutputStream(SIMPBackgroundService.main_path+"interactive_"+myChat.serverID+"_"+hashes[i]+".png"))
					{
						byte[] buf=new byte[8192];
						int n;
						while((n=in.read(buf))!=-1) out.write(buf,0,n);
					}
				}
				// This message no longer waits for images.
				SIMPBackgroundService.pendingImages.remove(m.messageID);
				Log.i("DM","Waiting for items");
				int cycCount=SIMPBackgroundService.downloadCounter;
				
				// Polls every 200 ms while downloads are counted. When nothing is pending any
				// more, the counter is reset so the loop ends.
				while(SIMPBackgroundService.downloadCounter > 0)
				{
					Thread.sleep(200);
					if(SIMPBackgroundService.pendingImages.size()==0)
					{
						// Nothing is pending any more: reset the counter so the loop ends.
						SIMPBackgroundService.downloadCounter=0;
					}
				}
				Log.i("DM","All Items finished");
				
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ct,e);
			} catch (OutOfMemoryError e) {
				SIMPBackgroundService.sendBugReport(ct,e);
			}
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
				// With a popup open, only the popup text is rendered again from the message's
				// <POPUP> section.
				if (popUp!=null && popupText!=null)
				{
					 SpannableStringBuilder initSBP=new SpannableStringBuilder("");
					 String str=m.Message.split("<POPUP>")[1].split("</POPUP>")[0];

                     try {
                         initSBP = ImageCache.getSpannableString(ct, str, false, search, myChat.serverID, m, 0);
                     } catch (Exception e) {
                         SIMPBackgroundService.sendBugReport(ct, e);
                     } catch (OutOfMemoryError e) {
                         SIMPBackgroundService.sendBugReport(ct, e);
                     }

					 popupText.setText(initSBP);
					return;
					
				}
            	// Otherwise the visible row of the message is redrawn, then the whole list is
            	// rebuilt at the end.
            	for (int cnt = 0; cnt < itemView.getChildCount(); cnt++) {
            		View rowView = itemView.getChildAt(cnt);
            		if (((String) rowView.getTag()).equals(m.messageID)) {
            		
					    for(int cnt2=0; cnt2< myChat.messages.size(); cnt2++)
					    {
						if(myChat.messages.get(cnt2).messageID.equals(m.messageID))
						{
							ItemAdapter.populateView(rowView, myChat.messages.get(cnt2));
						}
					}
            		
            		break;
            		}
                }

            refreshListView(true);
				SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);
				
				
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }
 }
}
