/*
 * Shows a configuration dialog for a program described by the "meta" intent extra, and turns the
 * user's choices into one command line sent as a hidden message. onCreate splits meta into entries
 * and adds a row for each APICMD entry: a TextView whose tag holds a placeholder word, followed by
 * a button or input. Picker results come back in two ways: onActivityResult (recipients, route,
 * camera), or static state read in onResume (SIMPBackgroundService.attachments for VSMS,
 * MainActivity.selectionMade/selectionPath for files and photos). Each filled row has its tag
 * replaced by the chosen value and its button hidden. The OK handler reads the tags in order and
 * refuses while any placeholder remains.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.obletra.fileselector.GridFileListNew;
import net.obletra.fileselector.ListFileListNew;
import net.obletra.fileselector.MainActivity;

public class ActivitySIBConfigure extends Activity{
	
	Context ct;
	TextView txtInfo;
	LinearLayout list;
	Button btnOK;
	Button btnCancel;
	String meta;
	String msg;
	String mid;
	String cid;
	/**
	 * Only CODE_RECIPIENTS, CODE_RECIPIENT, CODE_CAMERA and CODE_ROUTE are passed to
	 * startActivityForResult. CODE_FILE and CODE_PHOTO are stored in expectingFileSelector, so
	 * onResume knows which row a file-selector result belongs to.
	 */
	int CODE_RECIPIENTS=1;
	int CODE_RECIPIENT=2;
	int CODE_VSMS=3;
	int CODE_FILE=4;
	int CODE_CAMERA=5;
	int CODE_PHOTO=6;
	int CODE_ROUTE=7;
	/**
	 * Set only when meta lacks ">APITRIGGER>". The OK loop skips this view by identity, so its tag
	 * "sequence" never reaches the command line.
	 */
	TextView sequenceString=null;
	/**
	 * apiCode and sequence always form the first two tokens of the command line. The sequence is
	 * "S" until the user picks another in executeSelectSequence.
	 */
	String apiCode="";
	String sequence="S";
	/**
	 * Absolute path of the camera output file. It is set in executeTakePhoto and read in
	 * onActivityResult, and it is cleared only after the file was found.
	 */
	String take_image_name="";
	int expectingFileSelector=0;
	/**
	 * Set to true just before starting one of this activity's own pickers, so onUserLeaveHint
	 * keeps authorizedResume. onResume sets it back to false.
	 */
	boolean skipHint=false;
	
	/**
	 * Each branch finds the first plain TextView whose tag is still the placeholder and replaces
	 * its text and tag with the result. It then hides the button that onCreate placed directly
	 * after it. Because the tag changes, the same row is not matched again.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
		 	
		try{
			SIMPBackgroundService.authorizedResume=true;
			
			// The user selector reports success with result code 1, which differs from RESULT_OK
			// (-1). So recipients are handled outside the RESULT_OK block.
			if (resultCode==1 && (requestCode==CODE_RECIPIENTS || requestCode==CODE_RECIPIENT)) {
				String users = data.getExtras().getString("users", "");
				// Drops one trailing comma, so "ann,bob," becomes "ann,bob".
				if (users.endsWith(",")) users = users.substring(0, users.length()-1);
			
				if (users!=null){
					Toast.makeText(ct, users, Toast.LENGTH_LONG).show();
					for (int i=0;i<list.getChildCount();i++){
						View vw=list.getChildAt(i);
						// An exact class match, because Button and EditText are subclasses of
						// TextView and must not be treated as labels.
						if (vw.getClass()==TextView.class){
							TextView txt=(TextView)vw;
							if (
								(txt.getTag().toString().equals("recipients")==true && requestCode==CODE_RECIPIENTS) ||
								(txt.getTag().toString().equals("recipient")==true && requestCode==CODE_RECIPIENT) 
								)
							{
								txt.setText(getString(R.string.recipientsfield)+" "+users);
								// The tag becomes the value itself; the OK handler copies tags
								// into the command line.
								txt.setTag(users);
								 // Relies on onCreate adding the button immediately after its
								 // label.
								 Button btn=(Button)list.getChildAt(i+1);
								 btn.setVisibility(View.GONE);
								break;
							}
						}
					}
					
				}

			}
			
			if (resultCode==RESULT_OK){
				if (requestCode==CODE_ROUTE){
					long route=data.getExtras().getLong("route");
					String routeName=data.getExtras().getString("name","0");
					for (int i=0;i<list.getChildCount();i++){
						View vw=list.getChildAt(i);
						if (vw.getClass()==TextView.class){
							TextView txt=(TextView)vw;
							if (txt.getTag().toString().equals("pstn")==true){
								txt.setText(getString(R.string.routeviafield)+" "+routeName);
								// The route id is kept as a decimal string so the OK handler can
								// append it like any other tag.
								txt.setTag(Long.toString(route));
								 Button btn=(Button)list.getChildAt(i+1);
								 btn.setVisibility(View.GONE);
								break;
							}
						}
					}
				}
				
				
				if (requestCode==CODE_CAMERA){
					File image=new File(take_image_name);
					// If the camera wrote no file, nothing changes and take_image_name stays set.
					if (image.exists()==true){
						for (int i=0;i<list.getChildCount();i++){
							View vw=list.getChildAt(i);
							if (vw.getClass()==TextView.class){
								TextView txt=(TextView)vw;
								if (txt.getTag().toString().equals("photo")==true){
									txt.setText(getString(R.string.photofield)+" "+take_image_name);
									txt.setTag(take_image_name);
									 Button btn=(Button)list.getChildAt(i+1);
									 btn.setVisibility(View.GONE);
									// Photo rows have two buttons, gallery then camera, and both
									// are hidden once a photo is chosen.
									Button btn2=(Button)list.getChildAt(i+2);
									 btn2.setVisibility(View.GONE);
									break;
								}
							}
						}
						take_image_name="";
						return;
					}
					
				}
			}
			

			
		} catch (Exception ie){
			// Errors are reported instead of crashing the dialog.
			SIMPBackgroundService.sendBugReport(ct, ie);
		} catch (OutOfMemoryError oe){
			SIMPBackgroundService.sendBugReport(ct, oe);
		}
		
	}
	
	/**
	 * Offers sixteen click patterns. The item index maps to a code used as the second command-line
	 * token, for example which 4 gives "SL" and which 14 gives "ANY".
	 */
	void executeSelectSequence(){
		
		CharSequence charSelection[] = new CharSequence[]
	    	{
				getString(R.string.seqs),
				getString(R.string.seqss),
				getString(R.string.seql),
				getString(R.string.seqll),
				getString(R.string.seqsl),
				getString(R.string.seqls),
				getString(R.string.seqsss),
				getString(R.string.seqlll),
				getString(R.string.seqssl),
				getString(R.string.seqsll),
				getString(R.string.seqsls),
				getString(R.string.seqlls),
				getString(R.string.seqlss),
				getString(R.string.seqlsl),
				getString(R.string.seqany),
				getString(R.string.seqall)

	    	};
		
		
		
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(ct);
		builderSingle.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {}	});
		builderSingle.setTitle("Select Click Sequence:").
    	setItems(charSelection, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			
    			// Index 0, and any index not matched below, falls back to "S".
    			String result=getString(R.string.seqs);
    			sequence="S";
    			
    			if (which==1) {result=getString(R.string.seqss); sequence="SS"; }
    			 if (which==2) {result=getString(R.string.seql); sequence="L"; }
    			 if (which==3) {result=getString(R.string.seqll); sequence="LL"; }
    			 if (which==4) {result=getString(R.string.seqsl); sequence="SL"; }
    			 if (which==5) {result=getString(R.string.seqls); sequence="LS"; }
    			 if (which==6) {result=getString(R.string.seqsss); sequence="SSS"; }
    			 if (which==7) {result=getString(R.string.seqlll); sequence="LLL"; }
    			 if (which==8) {result=getString(R.string.seqssl); sequence="SSL"; }
    			 if (which==9) {result=getString(R.string.seqsll); sequence="SLL"; }
    			 if (which==10) {result=getString(R.string.seqsls); sequence="SLS"; }
    			 if (which==11) {result=getString(R.string.seqlls); sequence="LLS"; }
    			 if (which==12) {result=getString(R.string.seqlss); sequence="LSS"; }
    			 if (which==13) {result=getString(R.string.seqlsl); sequence="LSL"; }
    			 if (which==14) {result=getString(R.string.seqany); sequence="ANY"; }
    			 if (which==15) {result=getString(R.string.seqall); sequence="ALL"; }
    				 
    			 // This only updates the visible label; the chosen code lives in sequence.
    			 sequenceString.setText(getString(R.string.triggersonfield)+" "+result);

           } });  builderSingle.show();
		
	}
	
	/**
	 * xx is the raw meta entry "APICMD:customsel:<title>:<option>...", so elements 0 to 2 are
	 * header fields and the options start at index 3. For example,
	 * "APICMD:customsel:Colour:red:blue" shows title "Colour" with items red and blue. Choosing
	 * which 1 yields elements[4], "blue". The entry needs at least three fields.
	 */
	void executeCustomSel(String xx){
		
		final String elements[]=xx.split(":");
		CharSequence charSelection[] = new CharSequence[elements.length-3];
		for (int i=3;i<elements.length;i++){
			charSelection[i-3]=elements[i];
		}

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(ct);
		builderSingle.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {}	});
		builderSingle.setTitle(elements[2]).
    	setItems(charSelection, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			String result=elements[which+3];
    			for (int i=0;i<list.getChildCount();i++){
    				View vw=list.getChildAt(i);
    				if (vw.getClass()==TextView.class){
    					TextView txt=(TextView)vw;
    					// Only the first row still tagged "customsel" receives the choice, so
    					// several customsel rows fill in top-down order.
    					if (txt.getTag().toString().equals("customsel")==true){
    						txt.setText(result);
    						txt.setTag(result);
    						 Button btn=(Button)list.getChildAt(i+1);
    						 btn.setVisibility(View.GONE);
    						break;
    					}
    				}
    			}
           } });  builderSingle.show();
		
	}
	
	void executeCustomMulti(String xx){
		
	}
	
	
	
	/**
	 * Starts the file selector with startActivity, not for a result. The chosen path comes back
	 * through MainActivity's static selection fields, which onResume reads. An empty filter list
	 * is set first.
	 */
	void executeAttachFile(){
		
		expectingFileSelector=CODE_FILE;
		MainActivity.filters=new ArrayList<String>();
		SIMPBackgroundService.authorizedResume=true; skipHint=true;
		Intent intent=new Intent(ct, MainActivity.class);
		intent.putExtra("multi", false);
		intent.putExtra("type", "other");
		startActivity(intent);
	}
	
	/**
	 * Runs only if some activity can handle ACTION_IMAGE_CAPTURE; otherwise it shows a message
	 * box.
	 */
	void executeTakePhoto(){

	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
        	intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("return-data", true);
        	// The name combines the current millisecond time and settings_number, for example
        	// "12345_42.jpg" under global_path_images.
        	File image = new File(SIMPBackgroundService.global_path_images + "/" + Long.toString(new Date().getTime())+"_"+SIMPBackgroundService.settings_number+".jpg");
        	take_image_name=image.getAbsolutePath();
            Uri uriSavedImage = Uri.fromFile(image);
            // EXTRA_OUTPUT makes the camera write the image to this file, and onActivityResult
            // then checks that the file exists.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
    		SIMPBackgroundService.authorizedResume=true; skipHint=true;
            startActivityForResult(intent, CODE_CAMERA);
           
        } else {
        	try {
        		SIMPBackgroundService.MessageBoxSimple(getString(R.string.nocameraapp), this);
			} catch (Exception e) { e.printStackTrace(); }
        }
		
		
		
	}
	
	/**
	 * Opens the image grid with gallery filters and an extension list. The grid size comes from
	 * the "settingRecentDisplay" preference, which defaults to "30" and is parsed as an integer.
	 */
	void executeAttachPhoto(){
		
		MainActivity.filters=SIMPBackgroundService.currentSIMPUser.galleryFilters;
		SIMPBackgroundService.authorizedResume=true; skipHint=true;
		Intent intent=new Intent(ct, GridFileListNew.class);
	 	SharedPreferences sharedPref = ct.getSharedPreferences("prefs_"+SIMPBackgroundService.ttid,0);
	 	GridFileListNew.maxItems=Integer.parseInt(sharedPref.getString("settingRecentDisplay", "30"));
		intent.putExtra("extType", "|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|");
		intent.putExtra("multi", false);
		intent.putExtra("bare", false);
		startActivity(intent);
		// Set after startActivity. It is read only in onResume once the user returns, when
		// onResume fills the photo row instead of the file row.
		expectingFileSelector=CODE_PHOTO;
		
	}
	
	void executeSelectRoute(){
		
		// The route comes back in onActivityResult under CODE_ROUTE as a long "route" and a
		// "name".
		SIMPBackgroundService.authorizedResume=true; skipHint=true;
		Intent intent=new Intent(this, CallRouteSelect.class);
		intent.putExtra("result", true);
		startActivityForResult(intent, CODE_ROUTE);
		
	}
	
	/**
	 * The recorder is started without a result. onResume takes the first entry of
	 * SIMPBackgroundService.attachments as the recording and puts it into the "vsms" row.
	 */
	void executeRecordVSMS(){
		

		
		SIMPBackgroundService.stopAllVSMS=true;
		SIMPBackgroundService.authorizedResume=true; skipHint=true;
		// Clears the recorder's previous value and hides its send-now option, because the
		// recording only fills this dialog.
		PopupVSMSRecorder.tempVSMS="";
		PopupVSMSRecorder.hideSendNow=true;
		Intent intent=new Intent(this, PopupVSMSRecorder.class);
		startActivity(intent);
		
	}
	
	/**
	 * The four recipient launchers differ only in their extras. The single variants use
	 * CODE_RECIPIENT and the multi variants use CODE_RECIPIENTS, which picks the row
	 * onActivityResult fills.
	 */
	void executeSelectRecipient(){
		SIMPBackgroundService.simpLog(0, "EREC", "ONE");
		Intent intent = new Intent(ct, net.obletra.app.SearchSelUsers.class);
		intent.putExtra("single", true);
    		intent.putExtra("simponly", true);
		intent.putExtra("tag", "sibconfig");
		SIMPBackgroundService.authorizedResume=true; 
		SIMPBackgroundService.simpLog(0, "EREC", "TWO");
		skipHint=true;
		startActivityForResult(intent, CODE_RECIPIENT);
		SIMPBackgroundService.simpLog(0, "EREC", "THREE");
	}
	
	void executeSelectRecipients(){
		SIMPBackgroundService.simpLog(0, "EREC", "ONE");
		Intent intent = new Intent(ct, net.obletra.app.SearchSelUsers.class);
		intent.putExtra("single", false);
		intent.putExtra("tag", "sibconfig");
    		intent.putExtra("simponly", true);
    		SIMPBackgroundService.authorizedResume=true; 
    		SIMPBackgroundService.simpLog(0, "EREC", "TWO");
		skipHint=true;
		startActivityForResult(intent, CODE_RECIPIENTS);
		SIMPBackgroundService.simpLog(0, "EREC", "THREE");
	}
	
	/**
	 * The "full" variants pass simponly false and addcontact true, but they fill the same
	 * "recipient"/"recipients" rows.
	 */
	void executeSelectFullRecipient(){
		SIMPBackgroundService.simpLog(0, "EREC", "ONE");
		Intent intent = new Intent(ct, net.obletra.app.SearchSelUsers.class);
		intent.putExtra("single", true);
    		intent.putExtra("simponly", false);
		intent.putExtra("addcontact", true);
		intent.putExtra("tag", "sibconfig");
		SIMPBackgroundService.authorizedResume=true; 
		SIMPBackgroundService.simpLog(0, "EREC", "TWO");
		skipHint=true;
		startActivityForResult(intent, CODE_RECIPIENT);
		SIMPBackgroundService.simpLog(0, "EREC", "THREE");
	}
	
	void executeSelectFullRecipients(){
		SIMPBackgroundService.simpLog(0, "EREC", "ONE");
		Intent intent = new Intent(ct, net.obletra.app.SearchSelUsers.class);
		intent.putExtra("single", false);
		intent.putExtra("addcontact", true);
		intent.putExtra("tag", "sibconfig");
    		intent.putExtra("simponly", false);
    		SIMPBackgroundService.authorizedResume=true; 
    		SIMPBackgroundService.simpLog(0, "EREC", "TWO");
		skipHint=true;
		startActivityForResult(intent, CODE_RECIPIENTS);
		SIMPBackgroundService.simpLog(0, "EREC", "THREE");
	}
	
	public void finishMe(){ finish(); }
	
	/**
	 * Leaving by the home key or a similar action revokes authorizedResume, unless the departure
	 * is one of this activity's own pickers.
	 */
	@Override public void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (skipHint==false){SIMPBackgroundService.authorizedResume=false;}
	}
	
	@Override public void onBackPressed(){ super.onBackPressed(); SIMPBackgroundService.authorizedResume=true;}
	
	/**
	 * Clears shared attachments first so a stale entry cannot fill the VSMS row in onResume. The
	 * window is sized to the display width minus 40 pixels.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); ct = this;
		try{
			setContentView(R.layout.sibconfigure);
			SIMPBackgroundService.attachments.clear();
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = getWindowManager().getDefaultDisplay().getWidth()-40;
			params.gravity = Gravity.CENTER;
			getWindow().setAttributes(params); 

			list=(LinearLayout)findViewById(R.id.listSIBConfig);
			txtInfo=(TextView)findViewById(R.id.txtSibConfigInfo);
			btnOK=(Button)findViewById(R.id.btnSIBConfigOK);
			btnCancel=(Button)findViewById(R.id.btnSIBConfigCancel);
			
			btnOK.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					// The message id is cid followed by the current millisecond time.
					String newmid=cid+Long.toString(new Date().getTime());
					
					// For example, apiCode "X1", sequence "SL", a chosen recipient "bob" and a
					// slider at 40 produce "X1 SL bob 40".
					String line=apiCode+" "+sequence+" ";
					
					String file="";
					
					for (int i=0;i<list.getChildCount();i++){
						View vw=null;
						vw=list.getChildAt(i);
						// Buttons, EditTexts and SeekBars are not plain TextViews. Input views are
						// consumed through i+1 from their label instead.
						if (vw.getClass()==TextView.class && vw!=sequenceString){
							String tag = ((TextView)vw).getTag().toString();
							
							// A tag still equal to a placeholder means that row was never filled,
							// so nothing is sent. Freetext and slider labels are absent here
							// because their values live in the next view.
							if (
									tag.equals("recipient") ||
									tag.equals("recipients") ||
									tag.equals("vsms") ||
									tag.equals("pstn") ||
									tag.equals("photo") ||
									tag.equals("file") ||
									tag.equals("customsel") ||
									tag.equals("custommulti"))
							{
								Toast.makeText(ct, getString(R.string.youmustconfigureeachoption), Toast.LENGTH_SHORT).show();
								return;
							} 
							// "seekout" labels only display the slider value and add nothing to
							// the line.
							if (tag.equals("seekout")==false){
								if (tag.equals("freetext")==true){
									// i++ skips the EditText just read so it is not visited again.
									line=line+((EditText)list.getChildAt(i+1)).getText().toString()+" ";
									i++;
								} else	
									if (tag.equals("slider")==true){
										line=line+Integer.toString(((SeekBar)list.getChildAt(i+1)).getProgress())+" ";
										i++;
									} else 
										if (tag.startsWith("/")) {
											file=tag;
										}
									 else
										line=line+tag+" ";
							}
							
						}
						
					}
					// Removes the separator left by the last token.
					if (line.endsWith(" ")) {
						line=line.substring(0,line.length()-1);
					}

					// Section 1 uses the business file location; any other section uses the social
					// one.
					String path=SIMPBackgroundService.currentSIMPUser.fileLocationsSocial;
					if (SIMPBackgroundService.currentSIMPUser.inSection==1) path=SIMPBackgroundService.currentSIMPUser.fileLocationsBusiness;
					
					// An attachment needs a file location, so sending stops if the selected path
					// is empty.
					if (!(file.equals("")) && path.equals("")){
						
						try {
							SIMPBackgroundService.MessageBoxSimple(getString(R.string.youdidnotselectfilelocaiton), ct);
						} catch (Exception e) { e.printStackTrace(); }
						return;
						
					}
					
					SIMPBackgroundService.simpLog(0, "ATTAChING", "File: "+file);
					
					// The command line is sent as a message marked ">HIDE>".
					SIMPBackgroundService.message(SIMPBackgroundService.currentSIMPUser.number, cid, newmid, line, 0, 0, "", "", 0, ">HIDE>");
					
					if (!(file.equals(""))){
						// The attachment id is cid, the millisecond time and "_att1", and sendFile
						// links it to newmid.
						String attid=cid+Long.toString(new Date().getTime())+"_att1";
						
						SIMPBackgroundService.sendFile(SIMPBackgroundService.currentSIMPUser.number, cid, attid, file, 0, 0, newmid, "", 0, "", new Date().getTime(), path);
						
					}

					finishMe();
				}});
			btnCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finishMe();
				}});
			// The meta extra must be present; if it is null, meta.contains throws and the catch
			// below reports it.
			mid=getIntent().getStringExtra("mid");
			cid=getIntent().getStringExtra("cid");
			meta=getIntent().getStringExtra("meta");
			msg=getIntent().getStringExtra("msg");
			
			txtInfo.setText(msg);
			
			// API-triggered programs have no click sequence, so the sequence row and its button
			// are added only for other programs.
			if (meta.contains(">APITRIGGER>")==false){
				TextView txt=new TextView(this);
				txt.setText(getString(R.string.thisprogramwilltriggerons));
				txt.setTag("sequence");
				list.addView(txt);
				sequenceString=txt;
				
				Button btn=new Button(this);
				btn.setText(getString(R.string.changebuttonsequence));
				btn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						executeSelectSequence();
					}});
				list.addView(btn);
			}
			// Entries are split on ">" and then on ":"; entries with one field are ignored. For
			// example, "APICODE:X1>APICMD:participant" sets apiCode to "X1" and adds a
			// single-recipient row.
			String spl[]=meta.split(">");
			for (String xx:spl){
				
				String bits[]=xx.split(":");
				if (bits.length>1){
					
					// This local shadows the meta field inside the loop.
					String meta=bits[0];
					if (meta.equals("APICODE")) apiCode=bits[1];
					 else
					if (meta.equals("APICMD")){
						String x=bits[1];
						if (x.equals("participant")){
							TextView txt=new TextView(this);
							txt.setText(getString(R.string.selectonerecipientforprogram));
							txt.setTag("recipient");
							list.addView(txt);
							Button btn=new Button(this);
							btn.setText(R.string.selectrecipientfield);
							btn.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									executeSelectRecipient();
								}});
							list.addView(btn);
						} else
						if (x.equals("participants")){
							TextView txt=new TextView(this);
							txt.setText(getString(R.string.selectmultirecipientsforprogram));
							txt.setTag("recipients");
							list.addView(txt);
							Button btn=new Button(this);
							btn.setText(getString(R.string.selectrecipientsfield));
							btn.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									executeSelectRecipients();
								}});
							list.addView(btn);
						} 
						
						if (x.equals("fullparticipant")){
							TextView txt=new TextView(this);
							txt.setText(getString(R.string.selectonerecipientforprogram));
							txt.setTag("recipient");
							list.addView(txt);
							Button btn=new Button(this);
							btn.setText(getString(R.string.selectrecipientfield));
							btn.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									executeSelectFullRecipient();
								}});
							list.addView(btn);
						} else
						if (x.equals("fullparticipants")){
							TextView txt=new TextView(this);
							txt.setText(getString(R.string.selectmultirecipientsforprogram));
							txt.setTag("recipients");
							list.addView(txt);
							Button btn=new Button(this);
							btn.setText(getString(R.string.selectrecipientsfield));
							btn.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									executeSelectFullRecipients();
								}});
							list.addView(btn);
						} else
						if (x.equals("vsms")){
							
							TextView txt=new TextView(this);
							txt.setText(getString(R.string.programrequiresvsms));
							txt.setTag("vsms");
							list.addView(txt);
							Button btn=new Button(this);
							btn.setText(getString(R.string.recordvsmsfield));
							btn.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									executeRecordVSMS();
								}});
							list.addView(btn);
						} else
						if (x.equals("pstn")){
							TextView txt=new TextView(this);
							txt.setText(getString(R.string.programrequirescallroute));
							txt.setTag("pstn");
							list.addView(txt);
							Button btn=new Button(this);
							btn.setText(getString(R.string.selectcallroutefield));
							btn.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									executeSelectRoute();
								}});
							list.addView(btn);
						} else
						if (x.equals("photo")){
							TextView txt=new TextView(this);
							txt.setText(getString(R.string.programrequiresphoto));
							txt.setTag("photo");
							list.addView(txt);
							Button btn=new Button(this);
							btn.setText(getString(R.string.attachfromgallery));
							btn.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									executeAttachPhoto();
								}});
							list.addView(btn);
							Button btn2=new Button(this);
							btn2.setText(getString(R.string.attachfromcamera));
							btn2.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									executeTakePhoto();
								}});
							list.addView(btn2);
						} else						
						if (x.equals("file")){
							TextView txt=new TextView(this);
							txt.setText(getString(R.string.programrequiresfile));
							txt.setTag("file");
							list.addView(txt);
							Button btn=new Button(this);
							btn.setText(getString(R.string.attachafilefield));
							btn.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									executeAttachFile();
								}});
							list.addView(btn);
						} else	
						if (x.equals("customsel")){
							TextView txt=new TextView(this);
							txt.setText(getString(R.string.programrequiresselection)+" "+bits[2]);
							txt.setTag("customsel");
							list.addView(txt);
							Button btn=new Button(this);
							btn.setText(getString(R.string.makeyourselectionfield));
							btn.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									executeCustomSel(xx);
								}});
							list.addView(btn);
						} else
						if (x.equals("custommulti")){
							TextView txt=new TextView(this);
							txt.setText(getString(R.string.programrequiresselection)+" "+bits[2]);
							txt.setTag("custommulti");
							list.addView(txt);
							Button btn=new Button(this);
							btn.setText(getString(R.string.makeyourselectionfield));
							btn.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									executeCustomMulti(xx);
								}});
							list.addView(btn);
						} else
						if (x.equals("freetext")){
							TextView txt=new TextView(this);
							txt.setText(bits[2]+":");
							txt.setTag("freetext");
							list.addView(txt);
							EditText ed=new EditText(ct);
							ed.setText("");
							list.addView(ed);
						}	else
						if (x.equals("slider")){
							TextView txt=new TextView(this);
							int maxRange=Integer.parseInt(bits[4]);
							txt.setText(bits[2]+":");
							txt.setTag("slider");
							list.addView(txt);
							SeekBar sb=new SeekBar(ct);
							sb.setMax(maxRange);
							list.addView(sb);
							final TextView txt2=new TextView(ct);
							txt2.setText("0%");
							txt2.setTag("seekout");
							list.addView(txt2);
							sb.setOnSeekBarChangeListener(
									new SeekBar.OnSeekBarChangeListener() {
			                        @Override
			                        public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
			                                // The readout shows the raw progress followed by "%",
			                                // whatever the maximum is.
			                                txt2.setText(String.valueOf(progresValue)+"%");
			                        }
			                        @Override
			                        public void onStartTrackingTouch(SeekBar seekBar) {}
			                        @Override
			                        public void onStopTrackingTouch(SeekBar seekBar) {}
			                    });
						}
	
					}
				}
			}
		} catch (Exception ie){
			SIMPBackgroundService.sendBugReport(ct, ie);
		}
		
	}

	@Override
	public void onResume(){
		// Reset before anything else, so leaving the dialog now counts as an unauthorized
		// departure again.
		skipHint=false;
		super.onResume();
		// Only the first attachment is used, and the list is cleared so it fills the VSMS row
		// once.
		if (SIMPBackgroundService.attachments.size()>0){
			String att=SIMPBackgroundService.attachments.get(0);
			SIMPBackgroundService.attachments.clear();
			for (int i=0;i<list.getChildCount();i++){
				View vw=list.getChildAt(i);
				if (vw.getClass()==TextView.class){
					TextView txt=(TextView)vw;
					if (txt.getTag().toString().equals("vsms")){
						txt.setText("VSMS: "+att);
						txt.setTag(att);
						Button btn=(Button)list.getChildAt(i+1);
						btn.setVisibility(View.GONE);
						break;
					}
				}
			}
		}
		if (MainActivity.selectionMade){
			String fileName=MainActivity.selectionPath;
			// An empty path returns early and leaves the selector flags as they are.
			if (fileName.equals("")){ return; }
			// Resets the shared selector state so the next caller of the file selector starts
			// clean.
			ListFileListNew.withThumbnails=true;
			MainActivity.selectionMade=false;
			MainActivity.selectionPath="";
			MainActivity.multiSelection=null;
			MainActivity.filters=new ArrayList<String>();
		
			// A CODE_PHOTO selection fills the photo row. Any other value, including 0, fills the
			// "file" row.
			if (expectingFileSelector==CODE_PHOTO){
				for (int i=0;i<list.getChildCount();i++){
					View vw=list.getChildAt(i);
					if (vw.getClass()==TextView.class){
						TextView txt=(TextView)vw;
						if (txt.getTag().toString().equals("photo")){ 
							txt.setText(getString(R.string.photofield)+" "+fileName);
							txt.setTag(fileName); 
							Button btn=(Button)list.getChildAt(i+1);
							btn.setVisibility(View.GONE);
							Button btn2=(Button)list.getChildAt(i+2);
							btn2.setVisibility(View.GONE);
							break;
						}
					}
				}
			} else {
				for (int i=0;i<list.getChildCount();i++){
					View vw=list.getChildAt(i);
					if (vw.getClass()==TextView.class){
						TextView txt=(TextView)vw;
						if (txt.getTag().toString().equals("file")){
							txt.setText(getString(R.string.filefield)+" "+fileName);
							txt.setTag(fileName);
							Button btn=(Button)list.getChildAt(i+1);
							btn.setVisibility(View.GONE);
							break;
						}
					}
				}
			}
			// Cleared so a later selection is not assumed to be for the photo row.
			expectingFileSelector=0;
		}
}
}
