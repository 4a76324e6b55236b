/*
 * Lets the user pick a gallery image, preview it, add keywords and submit it as a custom icon.
 * browse opens the picker. onActivityResult resolves the picked item to a file path, loads a
 * scaled copy through ImageCache, shows it, writes it to ict.png under main_path and sets
 * imageLoaded. ok then starts submitIcon in the background, which sends the keywords and a section
 * flag to SIMPBackgroundService.submitIcon, adds the returned id to the current user's icons,
 * saves icon data and closes the dialog. skipHint stops the picker launch from clearing the shared
 * authorizedResume flag, which onResume checks to close the dialog after the user leaves.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

public class PopupManageCustomIcons extends Activity {

    EditText keywords;
    ImageView preview;
    ImageView bOk;
    Context ct;
    TextView progress;
    /**
     * Set by browse just before the picker opens and reset in onResume, so only the leave caused
     * by the picker is exempt.
     */
    boolean skipHint=false;
    
    /**
     * Request code that onActivityResult checks to recognise the picker's reply.
     */
    private static final int RESULT_LOAD_IMAGE = 0; 
  
    private final BroadcastReceiver onScreenOff = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try    {
                finish();
            } catch (Exception ex)  {SIMPBackgroundService.sendBugReport(ct,ex);}
        }
    };
     
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // A user leave while skipHint is true keeps authorizedResume, so returning from the
        // gallery does not finish the dialog.
        if(!skipHint)SIMPBackgroundService.authorizedResume = false;
    }
 
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        SIMPBackgroundService.authorizedResume = true;
    }
    
    @Override
    public void onResume() {
        super.onResume(); 
        skipHint=false;
        // skipHint is reset before the check, so a later Home press once again clears the flag.
        if(!SIMPBackgroundService.authorizedResume) finish();
    } 
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onScreenOff);
    }  
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        ct = this; 

        try {

            registerReceiver(onScreenOff, new IntentFilter("SIMPScreenOff"));
            setContentView(R.layout.custom_icon);
            WindowManager.LayoutParams wmlp = getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER;
            wmlp.width = getWindowManager().getDefaultDisplay().getWidth();
            wmlp.height = getWindowManager().getDefaultDisplay().getHeight(); 
            getWindow().setAttributes(wmlp);
            keywords=(EditText) findViewById(R.id.icon_keywords);
            preview=(ImageView) findViewById(R.id.icon_image);
            bOk=(ImageView) findViewById(R.id.iconok);
            progress=(TextView) findViewById(R.id.iconpleasewait);
            progress.setVisibility(View.GONE);
        }catch (Exception ex) {SIMPBackgroundService.sendBugReport(ct, ex);}

    }    
     /**
      * Guards ok: stays false until a picked image has been loaded, shown and written to ict.png.
      */
     boolean imageLoaded=false;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or missing data is ignored, leaving any earlier preview and imageLoaded
        // unchanged.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            try {
                
                Uri selectedImage = data.getData();
                // Asks the content resolver for the DATA column, the file path of the picked media
                // item.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                String picturePath;
                // The finally block closes the cursor even if reading the column throws; the
                // exception then reaches the outer catch and is sent as a bug report.
                try {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }
                // An empty path ends handling with no preview and imageLoaded unchanged.
                if(picturePath.length()==0) return;
                
                
                // Loads through ImageCache with 240 and an empty string; a null result leaves
                // imageLoaded unchanged.
                BitmapDrawable theImage = ImageCache.loadScaled(picturePath, 240, "");
                if(theImage!=null) {
                    // Scales to the drawable's own intrinsic size, so the saved bitmap keeps the
                    // dimensions loadScaled produced.
                    Bitmap result = Bitmap.createScaledBitmap(theImage.getBitmap(), theImage.getIntrinsicWidth(), theImage.getIntrinsicHeight(), true); 
                    preview.setImageBitmap(result);

                    // The fixed name means each successful pick overwrites the previous ict.png.
                    FileOutputStream out = new FileOutputStream(SIMPBackgroundService.main_path+"ict.png");
                    // PNG is lossless, so the quality value 90 does not change the output.
                    result.compress(Bitmap.CompressFormat.PNG, 90, out);                 
                    out.close();

                    imageLoaded=true;
                }
            }catch(Exception ex){SIMPBackgroundService.sendBugReport(ct, ex);}
        }
    }
    
    public void browse(View v) {
        // Both flags are set before leaving for the gallery: skipHint stops onUserLeaveHint from
        // clearing authorizedResume, and authorizedResume set to true lets onResume keep the
        // dialog when the picker returns.
        skipHint=true;
        SIMPBackgroundService.authorizedResume = true;      
        Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }
    
    /**
     * Called from onPostExecute after the task ends; doInBackground catches its own errors, so the
     * dialog closes whether or not submission succeeded.
     */
    public void finishMe(){
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }
    public void ok(View v){
            try{

                // Until an image is loaded the button does nothing; after that the OK view is
                // hidden and the wait text shown, so it cannot be pressed again while the task
                // runs.
                if(!imageLoaded) return;
                bOk.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                // doInBackground never reads the string argument.
                new submitIcon().execute(new String[] {""});
               
            }catch(Exception ex){SIMPBackgroundService.sendBugReport(ct, ex);}
        }	
    public void cancel(View v){
            
                SIMPBackgroundService.authorizedResume = true;
                finish();
            
            
        }	
    
   
   /************* Submit icon ************/
         private class submitIcon extends AsyncTask<String, Void, String> {
             protected void onPreExecute() {}
             protected void onProgressUpdate(Void... progress){}
             protected void onPostExecute(String result) { finishMe();}
             /**
              * Runs off the UI thread: it derives the section flag, submits, records the returned
              * id locally, then saves. The result is always null, and onPostExecute ignores it.
              */
             protected String doInBackground(String...params) {
                 try {
                    SIMPBackgroundService.simpLog(0, "IN SECTION", "Got this : "+SIMPBackgroundService.currentSIMPUser.inSection);
                    // bus is 1 only when currentSIMPUser.inSection is 1; any other value, such as
                    // 0 or 2, gives 0.
                    int bus=1;
                    if(SIMPBackgroundService.currentSIMPUser.inSection!=1)bus=0;
                    SIMPBackgroundService.simpLog(0, "IN SECTION A", "Got this : "+SIMPBackgroundService.currentSIMPUser.inSection+" and bus "+bus);

                    int iconid=SIMPBackgroundService.submitIcon(keywords.getText().toString(),bus);
                    SIMPBackgroundService.simpLog(0, "IN SECTION B", "Got this : "+SIMPBackgroundService.currentSIMPUser.inSection+" and bus "+bus);

                    // The id returned by the submit call is stored with the same keywords and bus,
                    // so the local icon list matches what was sent.
                    SIMPBackgroundService.currentSIMPUser.icons.addIcon(iconid, keywords.getText().toString(), bus, ct);
                    SIMPBackgroundService.simpLog(0, "IN SECTION C", "Got this : "+SIMPBackgroundService.currentSIMPUser.inSection+" and bus "+bus);

                    // Saves ICON data with "0" only after addIcon, so the saved data includes the
                    // new icon.
                    SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.ICON, "0");
                } catch(Exception ex) { SIMPBackgroundService.sendBugReport(ct,ex); }
                return null;
            }
        }   
}
