package net.obletra.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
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

public class ActivityViewConvo extends Activity {
	
	static ActivityViewConvo act;
	public static Button last_auto_button=null; 
	/**
	 * Background in use: 0 day, 1 night, 2 sunset
	 */
	public static int isNight;
	private RelativeLayout layback;
	public static boolean isArchived;
	public static boolean isOut;
	public static ObjectChat myChat;
	public static PopupWindow popUp=null;
	static Context ct;
	public static TextView onReplaceView=null;
	public static boolean withDLROnce=false;
	
	public static int THEME_MAIN=0;
	public static int THEME_LIST=1;
	public static int theme=THEME_MAIN;
	public static boolean nextItemSecure=false;
	public static String last_auto_correct="";
	public static String last_auto_correct_mid="";
	public static ObjectChat lastChat=null;
	public static boolean inSMS=false;
	public static String search="";
	public static boolean urgentMessage=false;
	public static String replaceIM="0";
	public static boolean skipHint=false;
	public static int dwidth=0,dheight=0;
	static long temp_man_image=0L;
	public static String ctx_path="";
	public static String ctx_ext="";
	public static int DPI=0;
	
	public Button btnShortHand;
	LinearLayout draftLay;
	LinearLayout extraButtonLay;
	int height;
	Bitmap image_bitmap;
	ListView itemView;
	SharedPreferences s_path;
	public TextView smsCount;
	String str_picturepath;
	int width;
	boolean newSIBButton=false;
	public String newSIBID="";
	public boolean noDeploy=false;
	public boolean reverseSort=false;
	public String meta="";
	public String searchID="0";
	public String userFilter="";
	public long dstart=0L;
	public long dend=0L;
	public String subjectExtra="";
	public int live_filter=0;
	public boolean toImages=false;
	public int children=0;
	
	private final BroadcastReceiver onGlobalWarning = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	refreshWarnings();
        }
	};
	
	ItemAdapter itemAdapter;
	@Override
    public void onCreate(Bundle savedInstanceState) { 
         super.onCreate(savedInstanceState);
   		// Installed first so a crash anywhere later in startup goes to the shared crash handler.
   		Thread.setDefaultUncaughtExceptionHandler(SIMPBackgroundService.handleAppCrash);
		
   			// These statics outlive any one activity instance, so they are cleared on every
   			// create.
   			ct=this;
   			last_auto_button=null;
   			popUp=null;
   			onReplaceView=null;
   			try{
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
        	        	// If setup fails here, a bug report is sent and onCreate returns before
        	        	// setContentView, so the activity shows no layout.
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
        		        // The display size is reduced to two thirds. For example, 1080 x 1920
        		        // gives dwidth 720 and dheight 1280.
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
	
         if(dstart>0){
         if(search.equals(""))
    		 search=" ";	 
     	}
         if(!searchID.equals("")&&!searchID.equals("0"))search=" ";
        if(!userFilter.equals(""))
        	if(search.equals(""))search=" ";   
        
    	     
         // This is a linear search by serverID, and the first match wins.
         for(int i=0;i<SIMPBackgroundService.currentSIMPUser.chats.size();i++){
        	 if(SIMPBackgroundService.currentSIMPUser.chats.get(i).serverID.equals(chatid)){
        		 myChat=SIMPBackgroundService.currentSIMPUser.chats.get(i);
        		 break;
        	 }
         }
         
         // With no matching chat, the user is sent back to the chat list. authorizedResume is set
         // before that activity starts.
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
         
         // Opening a different chat resets the compose state held in static fields (expiry,
         // attachments, schedule, password and so on). A forward skips this so its state carries
         // into the target chat.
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
         
         // The outer loop stops once `newSIBButton` is set. The inner `break` only leaves the
         // profile loop. Only contacts starting with "11" whose first device is named SIB or SID
         // count.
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
        // onStart sets this again and onStop resets it to "0", so it names the open chat only
        // while the screen is visible.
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
         
         
      
         // On every create, messages with an empty pass_password count as unlocked and all others
         // are locked again.
         for(int i=0;i<myChat.messages.size();i++){
        	 if(myChat.messages.get(i).pass_password.equals(""))
        		 myChat.messages.get(i).pass_unlocked=true;
        	 else 
        	 	myChat.messages.get(i).pass_unlocked=false;
         }
         
         NotificationManager mNotificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
         // Clears the notification with id 1 when a conversation is opened.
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
        	     // Only the send action is consumed. Other editor actions return false so the
        	     // default handling still runs.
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
         // The background path is looked up per user and chat first, then the global "image_path".
         // Only when both are empty is a time-of-day image used.
         s_path=getSharedPreferences("image_paths", 0);
        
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
 	     // Hours 8 to 17 give the sky background (0). Hours 6, 7, 18 and 19 give sunset (2). All
 	     // other hours give night (1).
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
     ArrayList<ObjectChatMessage> myArray=new ArrayList<ObjectChatMessage>();
     // The adapter starts empty. Capacity is only reserved for the chat's message count.
     myArray.ensureCapacity(myChat.messages.size());
     
       	   itemAdapter =new ItemAdapter(this,myArray);
       	itemView.setAdapter(itemAdapter);
           
           // Recorded after the layout is built, so refreshWarnings can tell added banners from
           // original children.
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
	// The filter is stored per chat and defaults to 0.
	live_filter=getSharedPreferences("chat-"+myChat.serverID,0).getInt("filter",0);          
         
	}catch(Exception e){
		SIMPBackgroundService.sendBugReport(ct,e);	
	}catch(OutOfMemoryError e){
		SIMPBackgroundService.sendBugReport(ct,e);
	}
          
          
    }
	public void refreshWarnings(){
		// Only views added after onCreate recorded `children` are removed, so repeated broadcasts
		// replace the banners instead of stacking them. The original layout children below that
		// index stay.
		for(int i=layback.getChildCount()-1;i>=children;i--){
			layback.removeViewAt(i);
		}
    	// The first banner sits below the bottom bar, and each later one sits below the banner
    	// before it.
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
	 * Decodes the image and scales it to the full display size. Any previously held bitmap is
	 * recycled first. Returns null if decoding fails with an exception or runs out of memory
	 * twice.
	 */
	public Bitmap getBitmapFromPath(String str_picturepath){
		try{
		
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
           this.width =  display.getWidth();
           this.height = display.getHeight();
		
		try{
	    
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
		
		// This is posted to the list's queue so the typing state is cleared and redrawn after the
		// view is attached.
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
	 * The View parameter matches the signature a layout click handler needs. It is ignored.
	 */
	public void sendMessage(View v){
		sendMessage();
	}
	
	
	
	
}
