package net.obletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.obletra.calendar.CalendarEvent;
import net.obletra.calendar.Utility;
import net.obletra.calendar.ViewActivity;

/**
 * Conversation screen. Most fields are static so the static adapter code and its listeners can
 * reach the current activity state. Static fields outlive any one instance.
 */
public class ActivityViewConvo extends Activity {
	
	public String meta = "";
	
	public static ObjectChat myChat = null;

	public static ArrayList<TextView> timeViews = new ArrayList<TextView>();
	public static ArrayList<TextView> counterViews = new ArrayList<TextView>();
	public static PopupWindow popUp = null;
	public static TextView popupText = null;
	public static TextView onReplaceView = null;
	/**
	 * When theme equals this, rows use the compact list layout.
	 */
	public static int THEME_LIST = 1;
	public static int theme = 0;
	public static String last_auto_correct = "";
	public static String last_auto_correct_mid = "";
	/**
	 * VSMS players cached by pathToVSMS and reused when a row is rebound.
	 */
	public static ArrayList<VSMSPlayer> players = new ArrayList<VSMSPlayer>();
	/**
	 * Set by the image popup just before its context menu opens.
	 */
	static long temp_man_image = 0;
	public static boolean lcimage = false;
	public static String ctx_path = "";
	public static String ctx_ext = "";

	public static boolean inSMS = false;

	public static String search = "";
	
	public static String replaceIM = "0";

	/**
	 * Display size used to size images. 0 means images are not shown.
	 */
	public static int dwidth = 0;
	public static int dheight = 0;
	public static String manipulate_mid;
	static Bitmap bmsms;

	public static boolean skipHint = false;

	static Bitmap bmsib;
	static Bitmap bmfemale;
	public static boolean refreshUnlock = false;
	/**
	 * Used by the static adapter and its listeners; both must be set before rows are bound.
	 */
	static ActivityViewConvo act;
	static Context ct;
	ListView itemView;
	int height;
	public static Button last_auto_button;

	public TextView lastLargeIcon = null;

	public static class ItemAdapter extends BaseAdapter {
		/**
		 * Binds one chat row, and returns vi or null. The bubble shows pr plus every message whose
		 * parent_id equals pr.messageID. A locked pr shows only the unlock prompt. Relies on the
		 * static act, ct and myChat being set. Any exception or OutOfMemoryError is reported and
		 * yields null.
		 */
		public static View populateView(View vi, final ObjectChatMessage pr) {
			if (vi==null)
			return null;
			try{ 
				// Date separator rows are returned untouched; every other row is rebuilt from
				// scratch.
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
				// Shown for messages whose meta contains ">L4>".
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
				// Keeps stickyMessages in step with the checkbox and clamps it at 0, then saves
				// the convo.
				cb.setOnClickListener(new View.OnClickListener(){

					public void onClick(View v) {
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
				// Opens the receipt details for this message. authorizedResume and skipHint are
				// set before starting the activity.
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
				if(pr.last_dlr.equals("api")) {
					blueCheck++;
				}
				else if(pr.last_dlr.equals("read")) {
					blueClock++;
				}
				else if(pr.last_dlr.equals("delivered")) {
					greenClock++;
				}
				// Receipts for this device's own number are ignored for types 0 and 1. Types 10
				// and 13 count whoever sent them.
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
					
					// Priority of the status icon. A scheduled unsent SMS comes first, then the
					// read state of incoming messages, then for own messages: failure, read,
					// delivered, interim, in transit. Locked messages always show the lock.
					i2.setImageResource(R.drawable.mail_read);
					if(pr.pass_unlocked)
					{
						// Scheduled only while in SMS mode, unsent, and dated in the future.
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
					
					// The sender's own messages use myProfile directly. Other senders stay null
					// when no profile matches.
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
							// Business section: business profiles are searched first, then
							// directory profiles. A directory match overrides a business match for
							// the same number.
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
							// Centred square crop. For 400x300, x = 200 - 150 = 50, giving a
							// 300x300 bitmap; the portrait case is mirrored.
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
						
						// newstatus is "code|text". "2|In meeting" parses code 2. A missing or
						// non-numeric code becomes 0.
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
						// Codes 1 to 6 replace the text with a localized string. Other codes keep
						// the parsed text only when group_id is negative.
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
						// The user's own DND flag overrides any status code.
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
					// Fallback avatars apply only when the profile gave no bitmap. A first device
					// named "SIB" or "SID" selects bmsib. A server id starting with "-" selects
					// bmsms, which overrides both.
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
					// A radius of half the width turns the square bitmap into a circle.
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
				// Passes the age in seconds along with the original timestamp.
				String msgtime=fmtTime((new Date().getTime()-pr.date)/1000,pr.date);
				String aName;
					aName = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, other_numb, false);
					if(aName.equals("")) {
					}
					// Clears any highlight colour left from a previous binding; the state checks
					// below set it again.
					vi.setBackgroundColor(0x00000000);

				// The message itself followed by its child messages
				ArrayList<ObjectChatMessage> groupMessage = new ArrayList<>();
				groupMessage.add(pr);
				// Children are collected in list order, so they render in the order they sit in
				// myChat.messages.
				for(int i = 0; i< myChat.messages.size(); i++) {
					ObjectChatMessage childMessage = myChat.messages.get(i);
					if(childMessage.parent_id.equals(pr.messageID)) {
						groupMessage.add(childMessage);
					}
				}
				
						// List theme hides the avatar, status icon and checkbox and stretches the
						// bubble edge to edge.
						if(theme==THEME_LIST) {
						i1.setMaxHeight(1);
						secure_icon.setVisibility(View.GONE);
						i1.setVisibility(View.GONE);
						i2.setVisibility(View.GONE);
						cb.setVisibility(View.GONE);
						RelativeLayout.LayoutParams vlay = (RelativeLayout.LayoutParams)v2.getLayoutParams();
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					     vlay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					     
					     // addRule with 0 removes a rule left from a previous binding of this
					     // recycled view.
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
							// Child messages keep the avatar's space but hide it, so the bubble
							// lines up under its parent.
							if (!(pr.parent_id.equals("0") || pr.parent_id.equals("")))
								i1.setVisibility(View.INVISIBLE);
							else
								i1.setVisibility(View.VISIBLE);
					// Own messages put the avatar on the right with the bubble to its left; other
					// senders are mirrored.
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
					
					// style_decider chooses the bubble shape: below 2 is the top of a run, 2 is
					// the middle, above 2 is the bottom.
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
					
					// Recycled rows still hold the children of the message they showed before.
					// Without this, content from an old binding would pile up.
					v2.removeAllViews();
					
					if(pr.show_time) {
					    msgtime=""+msgtime;
					}
					else
						msgtime="";
					
					// Only the top of a run shows the avatar. INVISIBLE keeps the alignment for
					// the rest.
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
						   txt.setTag(pr);
			    		   if(msgtime.equals(""))
			    			   txt.setVisibility(View.GONE);
			    		   else
			    			   txt.setVisibility(View.VISIBLE);
			    		   if(theme!=THEME_LIST) {
			    			   v2.addView(txt);
							   // Registered views drop out once detached, so timeViews holds only
							   // views on screen.
							   txt.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
								   @Override
								   public void onViewDetachedFromWindow(View arg0) { timeViews.remove(arg0); }
								   @Override
								   public void onViewAttachedToWindow(View arg0) { }
							   });
							   timeViews.add(txt);
						   }
				// Shown only on the row of the last auto-corrected message, and only while both
				// fields are set.
				if (last_auto_correct_mid.equals(pr.messageID) && !pr.messageID.equals("") && !ActivityViewConvo.last_auto_correct.equals("")) {
					final Button btnUndoAutoCorrect = new Button(ct);
							btnUndoAutoCorrect.setVisibility(View.VISIBLE);
					btnUndoAutoCorrect.setText(ct.getString(R.string.undoautocorrect));
							btnUndoAutoCorrect.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									SIMPBackgroundService.replaceIM(myChat.serverID, pr.messageID, last_auto_correct);
									btnUndoAutoCorrect.setVisibility(View.GONE);
									// Clearing both fields ensures the undo is offered once.
									last_auto_correct_mid = "";
									last_auto_correct = "";
								}
							});

					v2.addView(btnUndoAutoCorrect);
					last_auto_button = btnUndoAutoCorrect;
				}
								
					// The tag is reset to messageID because earlier steps may change it.
					act.registerForContextMenu(vi);
					vi.setTag(pr.messageID);
					// For Item in Context Menu 
					vi.setPadding(2,2,0,0);
					// These run in order and the last match wins. Unsent own message beats ">PN>",
					// which beats "UR>", which beats locked.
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
					// Locked messages stop here. Only the explainer and the unlock button are
					// added, and grouped children are not drawn.
					if(!pr.pass_unlocked)
						{
						SIMPBackgroundService.simpLog(0, "UNLOCKED", "THIS MESSAGE IS NOT UNLOCKED");
							String aHint = "";

							// pass_password is "secret:hint" and splits at the first colon only.
							// "abc:my pet" gives the hint "my pet"; no colon gives no hint.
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
						// Rendered once per message in the group, parent first. A `continue` below
						// skips only the current member.
						for(final ObjectChatMessage pmsg : groupMessage) {
							
							if(pmsg.isfile) {
							
								// A "|1|" or "|2|" prefix marks a local path. If that file is
								// gone, the prefix is stripped in place. The message then fails
								// the "|" test below and shows a download preview instead.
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
						// Dispatch order matters. The first matching meta tag or prefix wins. In
						// list theme, every message takes the context branch.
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

							// Message holds a target time in epoch milliseconds.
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
						    // 3725 seconds gives " 1h 02m 05s". When the hour is 0 the hour part
						    // is dropped. A past time gives negative values.
						    String s = String.format("%2dh %02dm %02ds",Lh,Lm,Ls);
						    if(h==0) {

						    	s = String.format("%2dm %02ds",Lm,Ls);
						    	
						    }
						    ui.setText(ct.getString(R.string.willwakein)+" "+s+"\n"+ct.getString(R.string.atfield)+" "+dat);

							ui.setTextColor(0xFF000000);
							// counterViews likewise keeps only attached countdown views.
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
							// Uses the first contact as the invite's ID.
							vapp.setup("AppInvite\nID="+myChat.contacts.get(0)+"\nMID="+pmsg.messageID+"\n");
							v2.addView(vapp);
						}
						else if(pmsg.meta.contains(">MONITOR>")) {
							final TextView tv = new TextView(ct);
							tv.setVisibility(View.VISIBLE);
							String[] lines = pmsg.Message.split("\n");
							String monitorText = ct.getString(R.string.anactivitymonitor)+"\n";
							Map<String,String> values = new HashMap<>();
							for(int i=0;i<lines.length;i++) {
								// Each line is "key=value", split at the first '='. Lines without
								// '=' are ignored.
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
							// Expects target_param_1, target_param_2, repeat and message to be
							// present. target_param_1 "1" means visible only to me; target_param_2
							// chooses urgent or silent.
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
							// Turns literal "\n" and "\r" escapes in the stored text into real
							// line breaks.
							monitorText+="\n"+message.replace("\\n","\n").replace("\\r","\r")+"\n\n";

							// The text is HTML-encoded before newlines become <br/>, so monitor
							// text shows as plain text.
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
								// "CALEVENT{abc:42}" gives authorID "abc" and eventID 42. The
								// brace is always at index 8 here.
								String[] toks = pmsg.Message.substring(par1Start+1).replace("}","").split(":");
								String authorID = toks[0];
								long eventID = Long.parseLong(toks[1]);
							
								bub.setVisibility(View.VISIBLE);
								viewEvent.setVisibility(View.VISIBLE);
						        final CalendarEvent tmp = Utility.getCalendarEvent(ct, eventID, authorID);
						        if(tmp == null) {
									bub.setText("A scheduled event has expired or was deleted.");
									v2.addView(bub);
						            // Skips only this group member; the rest of the bubble still
						            // renders.
						            continue;         
						        }
						        // Uses the next occurrence for the date, and the original span for
						        // the end date.
						        long nextevent = net.obletra.calendar.MainActivity.getNextEventDate(tmp);
						        String startd = DateFormat.getDateFormat(ct).format(new Date(nextevent));
						        String startt = DateFormat.getTimeFormat(ct).format(new Date(tmp.getEventTime()));
								String eventt = DateFormat.getTimeFormat(ct).format(new Date(tmp.getEventEnd()));
								long SpanTime = tmp.getEventEnd()-tmp.getEventTime();
		    					String endd = DateFormat.getDateFormat(ct).format(new Date(nextevent + SpanTime));
	    						// The end date is added only when it falls on another day.
	    						// Full-day events show the date alone.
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
							// Fields split on '|': [1] question, [2..7] options (empty ones are
							// skipped), [8] state, [9..14] counts. State "0" means not voted, "2"
							// means submitted, and anything else shows results.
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
									// The tag is "messageID,vote", where vote runs 1 to 6 for
									// options [2..7].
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
														tok[8]="2";
														String msg = "";
														// Rejoins fields 0 to 14 with the state set to "2",
														// so the next render shows the submitted text.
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
									// The count for option i is field i+7: option [2] pairs with
									// [9].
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

									// The extension is taken after the last '.' and lowercased.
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
											// Files under secure_storage are opened from
											// global_path_secure under the same file name.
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
				                        	// One player per path is reused across bindings. A
				                        	// View can have only one parent, so it is detached
				                        	// from its old row first.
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
									    	// The hint carries the path for the click handler.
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
															        // The MIME type may be null for unknown extensions.
															        // If no app handles the intent, the user gets a
															        // message instead of a crash.
															        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext2);
															    } else {
															        mimeType = null;
															    }
	
															Intent newIntent = new Intent();
															newIntent.setAction(android.content.Intent.ACTION_VIEW);
															newIntent.setDataAndType(Uri.parse("file://"+fileName), mimeType);							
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

				                     	// Images get the button too, but hidden, since the image
				                     	// view below replaces it.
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
											// Saves the image's id, path and extension in statics
											// before opening the context menu, which reads them.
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
											// Half the display height: 1920 gives 960. When
											// dheight is still 0, the image is not added.
											WindowManager.LayoutParams params = new WindowManager.LayoutParams();
											params.height = (int) (0.5 * dheight);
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
									// A "|" prefix other than "|1|" or "|2|" shows download
									// progress.
									ViewDownloadProgress vdprog = new ViewDownloadProgress(ct);
									vdprog.setup(myChat, pmsg, myChat.serverID, pmsg.messageID);
									v2.addView(vdprog);
								}
						}
						else
						{
							final TextView txt2 = new TextView(ct);
							txt2.setTextColor(0xFF000000);
							act.genButtons(txt2, pmsg);
							SpannableStringBuilder msg = new SpannableStringBuilder("");
							// If span building fails, the message shows as empty.
							try {
								msg = ImageCache.getSpannableString(ct, pmsg.Message, false, search, myChat.serverID, pmsg, 0);
							} catch (Exception e) {
								SIMPBackgroundService.sendBugReport(ct, e);
							} catch (OutOfMemoryError e) {
								SIMPBackgroundService.sendBugReport(ct, e);
							}
							// Gravity inside the bubble: own messages align left, others right.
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
												// Posted so the selection runs after the row has
												// re-laid out at its new size.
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
									// Messages with "FT:" in meta get a notice line that includes
									// the meta.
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
										// Alignment comes from the group parent's meta, not the
										// member's.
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
				                		 // Layout of a context message: main text, then an
				                		 // optional "<POPUP>popup text", then any number of
				                		 // "<CONTEXT>Label|payload" entries. A label of "Click"
				                		 // marks the tap action; every other label becomes a
				                		 // long-press menu item.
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
										 // A one-element array so the anonymous listener can read
										 // a value assigned after its creation.
										 final String[] _action = {""};
										 final int _ctscnt;
										 int actionCount = 0;
										 int contextCount = 0;
										 //Find the 'click' instruction, if any
										 for(int i=1;i<_cts.length;i++) {
											 String[] _act = _cts[i].split("\\|");
											 if(_act[0].equals("Click")) {
												 // Stored as index+1 so that 0 means "no Click
												 // entry". A later Click entry overwrites an earlier
												 // one. For example,
												 // "Hi<CONTEXT>Click|go<CONTEXT>Info|x" gives
												 // actionCount 2 and contextCount 1.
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
														// A hidden message built from the convo id and the
														// current time in milliseconds. Its body is the
														// payload after the first '|' of the Click entry.
														// The ">HIDE>NODEPLOY>" meta marks it as hidden.
														String randmsg = myChat.serverID+"-button-"+new Date().getTime();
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
											 // Empty listeners replace the expandTime listener put
											 // on v2 earlier, so a context message without a Click
											 // entry does nothing on tap.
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
										  // Listener order matters on txt2. The Click action is
										  // set first, then this expand toggle replaces it, and a
										  // <POPUP> handler below replaces both. The last one set
										  // wins.
										  if(ellipsize)
										  {
										  	txt2.setMaxLines(1);
											txt2.setSingleLine(true);
											 // The tag holds the toggle state: "1" means collapsed
											 // to one line, "0" means expanded.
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
															// The expanded form starts a new line after each
															// "]]" and passes true to the span builder.
															// Collapsing rebuilds from the untouched text.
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

										  if(_onClick.length>1)
										  {
											  // Only the most recently bound popup-bearing row is
											  // kept here. Each tap replaces popUp and popupText
											  // with new ones.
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
													  // popupText is handed to popupExpander, which can
													  // update the popup after it is shown.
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

													
													// Sized by contextCount, which counts exactly the
													// non-Click entries the loop below fills in.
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
																
																 // Index mapping for the chosen item: it must skip
																 // the same "Click" entries as the loop that built
																 // ops, in the same order, so that `which` lands on
																 // the right entry. This split uses a limit of 2, so
																 // a payload may itself contain '|'.
																 String[] _acts = _cts[i].split("\\|",2);
																 if(_acts[0].equals("Click")) {
																	 
																 } else {
																	 if(cc==which) {											

																		 // A payload wrapped in <POPUP> opens a popup
																		 // anchored at the bottom. Any other payload is sent
																		 // as a hidden message, like the Click action.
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
			    // Any failure while binding is reported, and the row comes back null.
			    SIMPBackgroundService.sendBugReport(ct, e);
				return null;
			}
			catch(OutOfMemoryError ex) { SIMPBackgroundService.sendBugReport(ct, ex); return null;}
	}
}

}
