/*
 * Hosts a web-based mini-app inside a chat: the page is loaded from the catalogue server, and page
 * scripts call back into Java through the "Android" bridge's setAction(action, value). Each action
 * is checked against the catalogue host on the UI thread. It may then launch a picker, the voice
 * recorder or a browser, update the chat or send messages. Results come back through
 * onActivityResult, onResume and broadcast receivers, and are pushed into the page as script calls
 * such as setRemoteValue or setRemoteFile. State shared across these steps includes
 * expectingFileSelector, fileToField, the upload dialog pgd, skipHint and the service's
 * authorizedResume flag.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class ActivitySiBGUI extends Activity {
	
	/**
	 * Spinner shown while the first page loads; the WebViewClient hides it once the page is
	 * visible or finished.
	 */
	ProgressBar waiting;
	
	/**
	 * Support-request parts set one at a time by the supporttitle, supportcategory and supportdata
	 * actions; supportsubmit combines them and then resets all three to "".
	 */
	public String submitTitle   = "";
	public String submitCategory = "";
	public String submitData    = "";
	
	/**
	 * Mini-app id taken from the "sib" intent extra; it is sent in the page URL, returned to the
	 * page by fetchsibid, and matched against a receipt's sender in onReceipt.
	 */
	public String sibID = "";

	/**
	 * Returns the SHA-1 digest of the UTF-8 bytes of s as 40 uppercase hex characters, two per
	 * byte, so a byte of -1 becomes "FF". If either exception is thrown, it returns "", so callers
	 * get a blank name rather than an error.
	 */
	public static String makeHash(String s) {
		try {
			 MessageDigest md = null;
			 byte[] d = null;
			 md = MessageDigest.getInstance("SHA-1");
			 d = md.digest(s.getBytes("UTF-8"));
			 
            StringBuilder sb = new StringBuilder();
            
            for(byte b : d) {
                sb.append(String.format("%02X", b));
            }
            
            return sb.toString();
		} 
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	private static String jsString(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"':  sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '<':  sb.append("\\u003C"); break;
				case '>':  sb.append("\\u003E"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04X", (int) c));
					}
					else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Set to this activity in onCreate; used as the Context for dialogs, intents, bug reports and
	 * the bridge's startActivityForResult casts.
	 */
	Context context = null;
	/**
	 * Server id of the chat this screen belongs to, from the "cid" intent extra; used to find chat
	 * and as the prefix of message ids built here.
	 */
	String cid = "";
	String sibNumber = "";
	
	/**
	 * Downloads the image at src and caches it as PNG at main_path/hash.png, then broadcasts
	 * "ttmobilechat". If the file already exists, it returns at once without a broadcast, so a
	 * given hash is fetched only once. It blocks on the network, so callers run it on a worker
	 * thread. If the response does not decode to a bitmap, it writes nothing and sends no
	 * broadcast. IOExceptions are printed and swallowed.
	 */
	public static void getPNGFromURL(Context main, String src, String hash) {
	    try {
	    	String file = SIMPBackgroundService.main_path + "/" + hash + ".png";
	    	
	    	File f = new File(file);
	    	if (f.exists()) {
	    		return;
	    	}
	    	
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        try {
	        	connection.setDoInput(true);
	        	connection.connect();
	        	InputStream input = connection.getInputStream();
	        	Bitmap myBitmap;
	        	try {
	        		myBitmap = BitmapFactory.decodeStream(input);
	        	}
	        	finally {
	        		input.close();
	        	}
	        	
	        	if (myBitmap == null) {
	        		return;
	        	}
	        	
	        	// PNG is lossless, so the quality argument of 100 has no effect on the output.
	        	FileOutputStream out = new FileOutputStream(file);
	        	try {
	        		myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	        	}
	        	finally {
	        		out.close();
	        	}
	        }
	        finally {
	        	connection.disconnect();
	        }
	        
	        Log.e("Saving Bitmap Name", "is: "+file);
	        
	        main.sendBroadcast(new Intent("ttmobilechat"));
	    } 
	    catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Chat whose server id equals cid, found in onCreate; it stays null if the user has no such
	 * chat.
	 */
	ObjectChat chat = null;
	
	WebView web = null;
	ProgressDialog pgd = null;

	/**
	 * Set to CODE_VSMS by the vsms action just before the recorder starts; onResume then treats
	 * the next attachment as this page's voice file and resets it to 0.
	 */
	int expectingFileSelector = 0;
	/**
	 * Page field tag given with the vsms action; onResume fills it with the file name, and
	 * onVSMSAttach uses the part before the first '-' as the tag for setRemoteFile.
	 */
	String fileToField = "";
	String intoVSMSBox = "";
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			try {
				// Route picker result: the chosen route id and name are handed to the page for the
				// field tag that requested them. If no name is returned, "0" is used.
				if (resultCode == Activity.RESULT_OK && requestCode == CODE_ROUTE) {
					Log.e("REsume", "Code Route");
					// If data or its extras are null, this throws; the outer catch turns that into
					// a bug report instead of a crash.
					long router = data.getExtras().getLong("route"); 
					String tag  = data.getExtras().getString("tag"); 
					String name = data.getExtras().getString("name", "0"); 
	
					String scr = "setRemoteValue(\""+jsString(tag)+"\",\""+router+"\",\""+jsString(name)+"\");";
					Log.e("REsume", "Set tag to "+tag+" and " + router + " and "+name);
					// evaluateJavascript exists from API 19; older devices run the same script
					// through a javascript: URL. This pattern repeats in every place that calls
					// into the page.
					if (Build.VERSION.SDK_INT >= 19) {
						web.evaluateJavascript(scr, new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {
							}
						});
					}
					else {
						web.loadUrl("javascript:"+scr);
					}	
				}
				
				// contact picker results are requested with the same code as VSMS
				if (requestCode == CODE_VSMS) {
					// Only result code 1 is acted on here, so a picker closed with RESULT_OK (-1)
					// or RESULT_CANCELED changes nothing in the page.
					if (resultCode == 1) {
						String users = data.getStringExtra("users");
						String tag = data.getStringExtra("tag");
						
						if (users == null) {
							users = "";
						}
						
						// The users string is passed as both the value and the display text of the
						// field.
						String scr = "setRemoteValue(\""+jsString(tag)+"\",\""+jsString(users)+"\",\""+jsString(users)+"\");";
						Log.e("Script", scr);
						
						if (Build.VERSION.SDK_INT >= 19) {
							web.evaluateJavascript(scr, new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String s) {
								}
							});
						}
						else {
							web.loadUrl("javascript:"+scr);
						}
					}
				}
				
				
			}
			catch (Exception e) {
				SIMPBackgroundService.sendBugReport(context, e);
			}
		}
	
		@Override
		public void onBackPressed() {
			// The page decides what Back does. evaluateJavascript returns the result JSON-encoded,
			// so a script returning the string close arrives as "\"close\"" with quotes, and only
			// then does the screen close. On older devices loadUrl gives no result, so only the
			// bridge's back/close action can close the screen.
			if (Build.VERSION.SDK_INT >= 19) {
				web.evaluateJavascript("performBack()", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {
						Log.e("BACK PRESS RES", "is "+s);
						if (s.equals("\"close\"")) {
							SIMPBackgroundService.authorizedResume = true;
							finishMe();
						}
					}
				});
			}
			else {
				web.loadUrl("javascript:performOldBack()");
			}
			
			
		}  
	
	/**
	 * Receives the upload result for the voice file sent in onResume. It passes name, size,
	 * storage location, key and object id to the page, then dismisses the upload dialog. It is
	 * registered only between onResume and onPause.
	 */
	private final BroadcastReceiver onVSMSAttach = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	  		String name = intent.getStringExtra("fname");
	  		String size = intent.getStringExtra("fsize");
	  		String loc  = intent.getStringExtra("floc");
	  		String key  = intent.getStringExtra("key");
	  		String oid  = intent.getStringExtra("oid");
	  		
	  		Log.e("Attaching VSMS", "1");
	  		// Takes the text before the first '-', so "voice-2" gives "voice"; if there is no
	  		// dash, the whole string is kept.
	  		String tag = fileToField.split("-")[0];
	  		String scr = "setRemoteFile(\""+jsString(tag)+"\",\""+jsString(name)+"\",\""+jsString(size)+"\",\""+jsString(oid)+"\",\""+jsString(loc)+"\",\""+jsString(key)+"\");";
	  		
	  		Log.e("Attach", scr);
	  		
	  		if (Build.VERSION.SDK_INT >= 19) {
				web.evaluateJavascript(scr, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {
					}
				});
			}
			else {
				web.loadUrl("javascript:"+scr);
			}
	  		
	  		if (pgd != null) {
	  			pgd.dismiss();
	  			pgd = null;
	  		}
	      }
	};

	/**
	 * Fills a page view from data left in the service's static htmlGuiPopData and htmlGuiPopTag.
	 * Newlines become commas, so "a\nb" is sent as "a,b". Unlike the other receivers, it is
	 * registered in onCreate and removed in onDestroy, so it also fires while the screen is
	 * paused.
	 */
	private final BroadcastReceiver onHtmlGuiPop = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				SIMPBackgroundService.htmlGuiPopData = SIMPBackgroundService.htmlGuiPopData.replace("\n", ",");

				// The values go inside single-quoted literals; jsString also escapes single
				// quotes, so they cannot end the literal early.
				String scr = "autoFillView('" + jsString(SIMPBackgroundService.htmlGuiPopTag) + "','" + jsString(SIMPBackgroundService.htmlGuiPopData) + "');";

				if (Build.VERSION.SDK_INT >= 19) {
					web.evaluateJavascript(scr, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
						}
					});
				} else {
					web.loadUrl("javascript:" + scr);
				}
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ActivitySiBGUI.this.context, e);
			}

			Log.e("POP TAG", "SENT TO HTML "+SIMPBackgroundService.htmlGuiPopData+" as tag " + SIMPBackgroundService.htmlGuiPopTag);

			// Both static fields are cleared after each delivery, even when the script call
			// failed, so the same data is never sent twice.
			SIMPBackgroundService.htmlGuiPopData = "";
			SIMPBackgroundService.htmlGuiPopTag  = "";
		}
	};


	/**
	 * On the "sibFinished" broadcast, switches the page to its finish view.
	 */
	private final BroadcastReceiver onFinishGUIApp = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	    	  try {
					if (Build.VERSION.SDK_INT >= 19) {
						web.evaluateJavascript("changeView('finish');", new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {
							}
						});
					}
					else {
						web.loadUrl("javascript:"+"changeView('finish');");
					}	 
	        }
	        catch (Exception e) {
	      	  SIMPBackgroundService.sendBugReport(ActivitySiBGUI.this.context, e);
	        }
	      }
	};
	
	/**
	 * On a receipt broadcast with action 1 whose sender is this mini-app's id, calls the page's
	 * decDCount(). Any other receipt is ignored.
	 */
	private final BroadcastReceiver onReceipt = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	        try {
		        intent.getStringExtra("mid");
		        intent.getStringExtra("sid");
		        String sender    = intent.getStringExtra("sender");
		        intent.getStringExtra("sender");
		        int action       = intent.getIntExtra("action",0);
		        
		        if (sender != null && sender.equals(sibID) && action == 1) {
		        	Log.e("SIBTAG", "GOT A DLR!");
		        	if (Build.VERSION.SDK_INT >= 19) {
						web.evaluateJavascript("decDCount();", new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {
							}
						});
					}
					else {
						web.loadUrl("javascript:"+"decDCount();");
					}	
		        }
	        }
	        catch (Exception e) {
	      	  SIMPBackgroundService.sendBugReport(ActivitySiBGUI.this.context, e);
	        }
	        catch (OutOfMemoryError e) {
	      	  SIMPBackgroundService.sendBugReport(ActivitySiBGUI.this.context, e);
	        }
	      }
	};
	
	  /**
	   * Closes the screen as a deliberate exit: setting skipHint first keeps onUserLeaveHint from
	   * clearing authorizedResume while the activity finishes.
	   */
	  public void finishMe() {
	    	SIMPBackgroundService.authorizedResume = true;
	    	skipHint = true;
	    	finish();
	    }
	    
		
		/**
		 * True while this screen starts another activity or finishes on purpose; onResume sets it
		 * back to false.
		 */
		boolean skipHint = false;
		
		  @Override
		    public void onUserLeaveHint() {
		        super.onUserLeaveHint();
		  	  // Leaving through Home or a similar user action marks the resume as unauthorized.
		  	  // Flows started here set skipHint first so they keep authorizedResume true.
		  	  if (!skipHint) {
		  		  SIMPBackgroundService.authorizedResume = false;
		  	  }
		  }
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		try {
			// Registered before the rest of setup, so the page can still be filled even if a later
			// step throws into the catch below.
			registerReceiver(onHtmlGuiPop, new IntentFilter("htmlGuiPop"));
			
			setContentView(R.layout.activity_sib_gui);
			
			// Drops attachments left by earlier screens, so onResume only picks up a file recorded
			// for this page.
			SIMPBackgroundService.attachments.clear();
			
			web = (WebView)findViewById(R.id.sib_gui_webview);
			waiting = (ProgressBar)findViewById(R.id.web_progress);
			waiting.animate();
			
			web.setWebChromeClient(new MyChrome());
	        
	        web.setWebViewClient(new WebViewClient(){
	            @Override
	            public void onPageCommitVisible(WebView view, String url) {
	                super.onPageCommitVisible(view, url);
	                
	                waiting.setVisibility(View.GONE);
	            }
	            
	            @Override
	            public void onPageFinished(WebView view, String url){
	            	super.onPageFinished(view, url);
	            	
	            	waiting.setVisibility(View.GONE);
	            }
	        });
	        
			// DOM storage, form data, file/content access, app cache and databases are enabled;
			// cache and database files are placed under the app's files directory.
			web.getSettings().setDomStorageEnabled(true);
			
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setSaveFormData(true);
			web.getSettings().setAllowContentAccess(true);
			web.getSettings().setAllowFileAccess(true);
			web.getSettings().setAppCacheEnabled(true);
			
			web.getSettings().setAppCachePath(getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");
			
			web.getSettings().setDatabaseEnabled(true);
			web.getSettings().setDatabasePath(getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");
			web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			
			web.getSettings().setSupportZoom(true);
			web.getSettings().setPluginState(WebSettings.PluginState.ON);
			
			web.setClickable(false);
			
		    boolean help = getIntent().getBooleanExtra("help", false);
	        
	        cid   = getIntent().getStringExtra("cid");
	        sibID = getIntent().getStringExtra("sib");
	        
			int size = ActivityViewConvoList.pixels;
						
			for (int x = 0; x < SIMPBackgroundService.currentSIMPUser.chats.size(); x++) {
				if (SIMPBackgroundService.currentSIMPUser.chats.get(x).serverID.equals(cid)) {
					chat = SIMPBackgroundService.currentSIMPUser.chats.get(x); 
				    break;
				}
			}
	        
			// Both branches load the same catalogue menu with author, device id, mini-app id and
			// ISO-3 language; help adds help=1.
			if (help) {
				web.loadUrl(SIMPBackgroundService.sibCatalogue + "/apps/ex/menu.pl?author="+SIMPBackgroundService.currentSIMPUser.number+"&did="+SIMPBackgroundService.settings_deviceID+"&help=1&sib_id="+sibID+"&lang="+Locale.getDefault().getISO3Language()); 
			}
			else {
				Log.e("Webview", "Coming from INternet");
				
				web.loadUrl(SIMPBackgroundService.sibCatalogue + "/apps/ex/menu.pl?author="+SIMPBackgroundService.currentSIMPUser.number+"&did="+SIMPBackgroundService.settings_deviceID+"&sib_id="+sibID+"&lang="+Locale.getDefault().getISO3Language()); 
			}
			
			// Exposes WebAppInterface to page scripts as window.Android.
			web.addJavascriptInterface(new WebAppInterface(this, web), "Android");
		}
		catch (Exception e) {
			SIMPBackgroundService.sendBugReport(context, e);
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Paired with the registration in onCreate; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(onHtmlGuiPop);
	}
	
	/**
	 * Request codes for startActivityForResult; every contact-picker action uses CODE_VSMS, and
	 * route selection uses CODE_ROUTE.
	 */
	int CODE_RECIPIENTS = 1;
	int CODE_RECIPIENT  = 2;
	int CODE_VSMS       = 3;
	int CODE_ROUTE      = 4;
	
	@Override
	public void onPause() {
		super.onPause();
		
		// These three must stay paired with the registrations in onResume; an unpaired unregister
		// throws IllegalArgumentException.
		unregisterReceiver(onFinishGUIApp);
		unregisterReceiver(onVSMSAttach);
		unregisterReceiver(onReceipt);
		
		// A pending upload dialog is dropped when the screen pauses; onVSMSAttach handles a null
		// dialog.
		if (pgd != null) {
			pgd.dismiss();
			pgd = null;
		}
	}
	
	@Override
	public void onResume() {
		skipHint = false;
		super.onResume();
		
		registerReceiver(onFinishGUIApp, new IntentFilter("sibFinished"));
		registerReceiver(onReceipt, new IntentFilter("ttmobilerec"));
		registerReceiver(onVSMSAttach, new IntentFilter("onVSMSAttach"));
		
		
		// Runs only after the vsms action has launched the recorder. It takes the first recorded
		// attachment and clears the list. If there is none, it just resets the flag.
		if (expectingFileSelector == CODE_VSMS) {
			Log.e("VSMS REsume", "Code VSMS");
			
			String path = "";
			
			if (expectingFileSelector == CODE_VSMS) {
				if (SIMPBackgroundService.attachments.size() > 0) {
					path = SIMPBackgroundService.attachments.get(0);
					
					SIMPBackgroundService.attachments.clear();
				}	
			}
			
			Log.e("VSMS REsume", "Code VSMS 1 path "+path);
			
			if (!path.equals("")) {
				String locations = SIMPBackgroundService.currentSIMPUser.fileLocationsSocial;
				Log.e("VSMS Resume", "Check locations "+locations);
				// Without storage regions, the user is asked to set them and the method returns
				// before the flag is reset; the attachment list is already empty, so the next
				// resume then only resets it.
				if (locations.equals("")) {
					try {
						SIMPBackgroundService.MessageBoxSimple("You have not selected region(s) where you wish your files to be stored.  Please do so in Settings: Privacy before sending.", context);
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
					Log.e("VSMS REsume", "Code VSMS 1b");
					return;
				}
				
				// Non-cancelable dialog that stays until onVSMSAttach reports the upload or
				// onPause dismisses it.
				pgd = new ProgressDialog(context);
				
				pgd.setTitle("Please Wait");
		        pgd.setCancelable(false);
		        pgd.setProgress(0);  
		        pgd.setMax(100);
		        pgd.setMessage("Please wait while your VSMS is uploaded.");
		        
		        pgd.show();
				
				Log.e("VSMS REsume", "Code VSMS 2");
				
				SIMPBackgroundService.simpLog(0, "ATTAChING", "File: "+path);
				
					// Message id is cid followed by the time in milliseconds, and the file id adds
					// "_att1": cid "c9" at 1000 gives "c91000" and "c91000_att1". An empty message
					// with that id is queued first, then the file is sent with mid as its parent.
					String mid = cid + Long.toString(new Date().getTime());
					String fid = mid + "_att1";
					
					SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, cid, mid, "", 0L, 0L, "", "", 0, "");
					SIMPBackgroundService.sendFile(SIMPBackgroundService.currentSIMPUser.number, cid, fid, path, 0L, 0L, mid, "", 0, "", new Date().getTime(), locations);
					
					String fileName = (new File(path)).getName();
					
					// The page field shows the file name at once; onVSMSAttach later supplies the
					// full upload details for the same field.
					String scr = "setRemoteValue(\""+jsString(fileToField)+"\",\""+jsString(fileName)+"\",\""+jsString(fileName)+"\");";
					
					if (Build.VERSION.SDK_INT >= 19) {
						web.evaluateJavascript(scr, new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {
							}
						});
					}
					else {
						web.loadUrl("javascript:"+scr);
					}	
					
				}
			
			expectingFileSelector = 0;
		}
	}
	
	/**
	 * Bridge object exposed to page scripts. Its only method, setAction, reads the action name and
	 * runs the matching branch.
	 */
	public class WebAppInterface {
	    Context mContext;
	    WebView mView;
	    
	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c, WebView view) {
	        mContext = c;
	        mView = view;
	    }

	    /** Handles an action sent by the page's script */
	    @JavascriptInterface
	    public void setAction(String _a, String _v) {
	    	// Bridge methods are called off the UI thread, and WebView calls such as getUrl must
	    	// run on it, so all work is posted to the view.
	    	mView.post(new Runnable() {
				@Override
				public void run() {
					Log.e("HTML Action", "A: "+_a+" and v "+_v);
					
					String page = web.getUrl();
					String host = Uri.parse(SIMPBackgroundService.sibCatalogue).getHost();
					// Actions are dropped unless the current page's host equals the catalogue's
					// host, compared ignoring case; a null page URL or host also drops them.
					if (page == null || host == null || !host.equalsIgnoreCase(Uri.parse(page).getHost())) {
						return;
					}
					
					// Stores the mini-app id as a chat tag on the tag server in the background,
					// and saves it locally at once without waiting for the request.
					if (_a.equals("sib_app_id")) {
				    	Thread thread = new Thread() {

						   @Override
						   public void run() {
							   
							   try {
									URL url;
									// The value is URL-encoded, so characters such as '&' or '='
									// cannot add extra query parameters.
									url = new URL(SIMPBackgroundService.sibTags + "/settag.cgi?v=1&profile="+SIMPBackgroundService.currentSIMPUser.number+"&cid="+chat.serverID+"&tag=sib_app_id&value="+URLEncoder.encode(_v, "utf-8"));
									
									HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
									
								    try {
								        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
								    }
								    finally {
								        urlConnection.disconnect();
								    }
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
						   
						   }
						};
				    
						thread.start();
						
						chat.sib_app_id = _v;
						SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, chat.serverID);
					}
					
					// Sets the chat icon. The URL is saved as a server tag. The chat meta becomes
					// ">ICON:<SHA-1 of the URL>>". The image is cached under that same hash, so a
					// repeated URL skips the download.
					if (_a.equals("icon")) {
				    	Thread thread = new Thread() {

						   @Override
						   public void run() {
							   
							   try {
									URL url;
									url = new URL(SIMPBackgroundService.sibTags + "/settag.cgi?v=1&profile="+SIMPBackgroundService.currentSIMPUser.number+"&cid="+chat.serverID+"&tag=icon&value="+URLEncoder.encode(_v, "utf-8"));
									
									HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
									
								    try {
								        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
								    }
								    finally {
								        urlConnection.disconnect();
								    }
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
						   
						   }
						};
				    
						thread.start();
						
						final String sha = makeHash(_v);
						
						chat.meta = ">ICON:"+sha+">";
						SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, chat.serverID);
						
						Thread thread2 = new Thread() {

							   @Override
							   public void run() {
								   ActivitySiBGUI.getPNGFromURL(context, _v, sha);			   
								}
							};
					    
							thread2.start();

					}
					
					// Opens the value as a URI in another app. authorizedResume and skipHint are
					// set first, so coming back is not treated as an unauthorized resume.
					if (_a.equals("openlink")) {
						SIMPBackgroundService.authorizedResume = true;
						skipHint = true;
						
						Intent i = new Intent(Intent.ACTION_VIEW,  
						Uri.parse(_v));  
						startActivity(i); 
					}
					
					if (_a.equals("fetchsibid")) {
						String scr = "setSIBID(\""+jsString(sibID)+"\");";
						Log.e("Execute HTML", scr);
						
						if (Build.VERSION.SDK_INT >= 19) {
							web.evaluateJavascript(scr, new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String s) {
								}
							});
						}
						else {
							web.loadUrl("javascript:"+scr);
						}	
					}
					
					// Lets the page close the screen, the same as performBack returning "close";
					// this is the only close route when loadUrl is used for Back.
					if (_a.equals("back") && _v.equals("close")) {
						
						finishMe();
					}
					
					if (_a.equals("tone")) {
						web.playSoundEffect(SoundEffectConstants.CLICK);
					}
					
					if (_a.equals("toast")) {
						Toast.makeText(mContext, _v, Toast.LENGTH_LONG).show();
					}
					
					Log.e("RemoteAction", "Action: "+_a+" and value "+_v);
					
					// Sends the value as a message in this chat, tagged with debug and no-notify
					// markers. It pauses the service queue, which stays paused until the page
					// sends unpause. A matching local message marked not_sent is added, and
					// last_time moves forward if needed.
					if (_a.equals("deploy")) {
						
						long time = new Date().getTime();
						
						SIMPBackgroundService.pauseQueue();
						// The id is cid + "-GUI-" + time; cid "c9" at 1700 gives "c9-GUI-1700",
						// and the local message below reuses it.
						SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, cid, cid+"-GUI-"+time, _v, 0, 0, "", "", 0, ">DIAGLOG>DIAGDEBUG>NOINFORM>");
						Log.e("Sending IM", "IM as "+SIMPBackgroundService.currentSIMPUser.number + " and cid " + cid);
						ObjectChatMessage msg = new ObjectChatMessage();
						
						msg.messageID		= cid+"-GUI-"+time;
				        msg.date			= new Date().getTime();
				        msg.expiryTime    	= 0;
				        msg.fileid        	= 0;
				        msg.haveRead      	= true;
				        msg.isfile        	= false;
				        msg.pass_unlocked 	= true;
				        msg.pass_password 	= "";
				        msg.meta          	= ">DIAGLOG>DIAGDEBUG>NOINFORM>";
				        msg.pass_attempts 	= 0;
				        msg.pass_max_attempts = 0;
				        msg.parent_id		= "0";
				        msg.not_sent 		= true;
				        msg.Message  		= _v;
				        msg.Sender			= SIMPBackgroundService.settings_number;
				        msg.expiryTime = 0;
				        
				        chat.messages.add(msg);
				        chat.addIntoMap(msg);
				        
				        if (chat.last_time < msg.date) {
							chat.last_time = msg.date;
						}
				        
				        // This sleep runs inside the posted Runnable, so it holds the UI thread
				        // for 100 ms.
				        try {
							Thread.sleep(100);
						} 
				        catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// The four recipient actions open the contact list with a different
					// single/simponly pair. All use CODE_VSMS, so the chosen users come back
					// through that branch of onActivityResult, with the value as the field tag.
					if (_a.equals("recipient")) {
						skipHint = true;
						SIMPBackgroundService.authorizedResume = true;	
						Intent intent = new Intent(context, ActivityContactList.class);
						intent.putExtra("single", true);
						intent.putExtra("simponly", true);
						intent.putExtra("tag", _v);
						((Activity) context).startActivityForResult(intent, CODE_VSMS);
					}
					
					if (_a.equals("recipients")) {
						skipHint = true;
						SIMPBackgroundService.authorizedResume = true;	
						Intent intent = new Intent(context, ActivityContactList.class);
						intent.putExtra("single", false);
						intent.putExtra("simponly", true);
						intent.putExtra("tag", _v);
						((Activity) context).startActivityForResult(intent, CODE_VSMS);
					}

					if (_a.equals("recipientsout")) {
						skipHint = true;
						SIMPBackgroundService.authorizedResume = true;

						Intent intent = new Intent(context, ActivityContactList.class);
						intent.putExtra("single", false);
						intent.putExtra("simponly", false);
						intent.putExtra("tag", _v);
						((Activity) context).startActivityForResult(intent, CODE_VSMS);
					}
										
					if (_a.equals("recipientout")) {
						skipHint = true;
						SIMPBackgroundService.authorizedResume = true;

						Intent intent = new Intent(context, ActivityContactList.class);
						intent.putExtra("single", true);
						intent.putExtra("simponly", false);
						intent.putExtra("tag", _v);
						((Activity) context).startActivityForResult(intent, CODE_VSMS);
					}
					
					// Opens the route picker in result mode; onActivityResult passes the route
					// back for the tag in the value.
					if (_a.equals("route")) {
						SIMPBackgroundService.authorizedResume = true;
						skipHint = true;

						Intent i = new Intent(context, CallRouteSelect.class);
										
						i.putExtra("result", true);
						i.putExtra("tag", _v);
						
						((Activity) context).startActivityForResult(i, CODE_ROUTE);
					}
					
					if (_a.equals("supporttitle")) {
						submitTitle = _v;
					}
					
					if (_a.equals("unpause")) {
						SIMPBackgroundService.resumeQueue();
					}
					
					if (_a.equals("supportcategory")) {
						submitCategory = _v;
					}
					
					if (_a.equals("supportdata")) {
						submitData = _v;
					}
					
					// Creates a new two-member support conversation and registers it on the
					// server. Its server id is mobile-ttid-sib-request-time. The saved title,
					// category and details are sent as one message tagged with this mini-app's id.
					// The message is also added locally, then the fields are cleared and the chat
					// list is re-sorted and saved.
					if (_a.equals("supportsubmit")) {
						// This local chat hides the activity's chat field inside this branch.
						ObjectChat chat = new ObjectChat();
						
						chat.contacts.add(SIMPBackgroundService.settings_number);
						chat.contacts.add("1110000000000001");
						
						chat.convo_type = 1;
						chat.meta = "";
						chat.subject = "SiB Request: "+submitTitle;
						chat.business = false;
						
						long time = new Date().getTime();
						
						chat.serverID	   = SIMPBackgroundService.mobile +"-"+Integer.toString(SIMPBackgroundService.ttid) + "-sib-request-" + Long.toString(time);
						chat.retail		   = false;
						
						String contacts = SIMPBackgroundService.settings_number + ",1110000000000001";
						
						SIMPBackgroundService.getServerCreateChat(SIMPBackgroundService.mobile, 0, contacts, chat.subject, "", 1, chat.serverID);
						Log.e("CREATE CHAT", "CREATE DEMO CHAT");
						
						String mid = "SIBREQUEST-"+SIMPBackgroundService.currentSIMPUser.number+"-"+time;
						
						SIMPBackgroundService.currentSIMPUser.chats.add(chat);
						
						String text = "This is a request for a SiB Program or Accessory\n\nTitle: "+submitTitle +"\nCategory:" +submitCategory+"\n\n"+submitData;
						
						SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, chat.serverID, mid, text, 0, 0, "", "", 0, ">SIBID:"+sibID+">");
						
						try {
							chat.addMessage(SIMPBackgroundService.currentSIMPUser, SIMPBackgroundService.currentSIMPUser.number, text, 0, false, 0, mid, 0, new Date().getTime(), "", "", 3, "");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						submitTitle = "";
						submitCategory = "";
						submitData = "";
						
						Collections.sort(SIMPBackgroundService.currentSIMPUser.chats, new CompareChat());
						SIMPBackgroundService.saveDataTrue();
					}
					
					// Opens the mini-app permissions popup, marked as a deliberate exit so the
					// resume stays authorized.
					if (_a.equals("permissions")) {
						SIMPBackgroundService.authorizedResume = true;
						skipHint = true;

						Intent i = new Intent(context, PopupSiBAppPermissions.class);
						
						((Activity) context).startActivity(i);
					}
					
					if (_a.equals("vsms")) {
						// If permission 103 is missing, the request is made and nothing else
						// happens, so the page must send vsms again after it is granted.
						if (!ActivityGetPermissions.havePermission(context, 103)) {
							skipHint = true;
							SIMPBackgroundService.authorizedResume = true;	
							ActivityGetPermissions.askPermission(context, 103);
						} 
						else {
							
							// State read by onResume when the recorder closes: the flag, the
							// target field, and stopAllVSMS plus the recorder's static options,
							// set before it starts.
							expectingFileSelector = CODE_VSMS;
							fileToField = _v;
							intoVSMSBox  = "";
							 
							SIMPBackgroundService.stopAllVSMS = true;
							
							SIMPBackgroundService.authorizedResume = true;
							skipHint = true;
							
							PopupVSMSRecorder.tempVSMS = "";
							PopupVSMSRecorder.hideSendNow = true;
							((Activity) context).startActivity(new Intent(context, PopupVSMSRecorder.class));
						}
					}
					
				}
	    	
	    	});
	    	
	    }
	}
	
	
	  /**
	   * Handles full-screen video for the page. onShowCustomView lays the player view over the
	   * whole window and saves the previous UI visibility and orientation. onHideCustomView
	   * restores them and informs the WebView.
	   */
	  private class MyChrome extends WebChromeClient {

	      private View mCustomView;
	      private WebChromeClient.CustomViewCallback mCustomViewCallback;
	      protected FrameLayout mFullscreenContainer;
	      private int mOriginalOrientation;
	      private int mOriginalSystemUiVisibility;

	      MyChrome() {
	      }

	      @Override
	      public Bitmap getDefaultVideoPoster()
	      {
	          // With no full-screen view the WebView gets null for its poster; otherwise a fixed
	          // drawable resource is decoded.
	          if (mCustomView == null)
	          {
	              return null;
	          }
	          return BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573);
	      }

	      @Override
	      public void onHideCustomView()
	      {
	          ((FrameLayout)getWindow().getDecorView()).removeView(this.mCustomView);
	          // Restores the saved UI flags and orientation before calling onCustomViewHidden; the
	          // callback is then cleared so a later hide does not reuse it.
	          this.mCustomView = null;
	          getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
	          setRequestedOrientation(this.mOriginalOrientation);
	          this.mCustomViewCallback.onCustomViewHidden();
	          this.mCustomViewCallback = null;
	      }

	      @Override
	      public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback)
	      {
	          // If a view is already shown, a second show request hides it instead and ignores the
	          // new view.
	          if (this.mCustomView != null)
	          {
	              onHideCustomView();
	              return;
	          }
	          this.mCustomView = paramView;
	          this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
	          this.mOriginalOrientation = getRequestedOrientation();
	          this.mCustomViewCallback = paramCustomViewCallback;
	          ((FrameLayout)getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
	          getWindow().getDecorView().setSystemUiVisibility(3846);
	      }
	  }
	
}
