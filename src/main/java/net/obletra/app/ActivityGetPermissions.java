/*
 * Checks and requests Android runtime permissions through small integer ids, and serves as a gate
 * screen for the permissions the app needs before startup. havePermission and askPermission map
 * each id to a manifest permission; they are static, so other screens call them with their own
 * context. needsPermissions checks the permissions table unless the user has stored a skip flag.
 * onResume uses it either to move on to ActivityStartup or to list a button for each missing
 * permission.
 */
package net.obletra.app;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ActivityGetPermissions extends Activity
{

    /**
     * Holds the current instance once onCreate runs; the button listeners cast it to Activity to
     * request permissions.
     */
    static Context ct;
    /**
     * Mirrors the stored permskip preference each time needsPermissions reads it.
     */
    static boolean bypassed = false;

    /**
     * Callers pass these ids, and askPermission also uses most of them as the request code of the
     * system request.
     */
    public static final int PERM_CAMERA = 101;
    public static final int PERM_VIDEO = 102;
    public static final int PERM_REC_AUDIO = 103;
    public static final int PERM_SMS = 104;
    public static final int PERM_CONTACTS = 105;
    public static final int PERM_PHONE_STATE = 106;
    public static final int PERM_LOCATION = 107;
    public static final int PERM_BT = 108;
    public static final int PERM_BT_SCAN = 109;
    public static final int PERM_SMS_IN = 110;
    public static final int PERM_PHONE_NUMBERS = 111;

    /**
     * Pairs a manifest permission string with the string resource used as its button label.
     */
    static class CPermission
    {
        String permission;
        int title;

        CPermission(String p, int t)
        {
            permission = p; title = t;
        }
    }

    /**
     * The table that gates startup; it holds one entry, write access to external storage.
     */
    static CPermission[] permissions = {
            new CPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.grantpermissionnow)};


    public static boolean havePermission(Context ct, int perm)
    {
        // PERM_CAMERA and PERM_VIDEO both check the camera permission; an id with no match, or a
        // permission not granted, falls through to false.
        if (perm==PERM_CAMERA || perm==PERM_VIDEO)
        {
            if (ContextCompat.checkSelfPermission(ct, Manifest.permission.CAMERA) == PERMISSION_GRANTED) return true;
        }

        if (perm==PERM_REC_AUDIO)
        {
            if (ContextCompat.checkSelfPermission(ct, Manifest.permission.RECORD_AUDIO) == PERMISSION_GRANTED) return true;
        }


        if (perm==PERM_SMS)
        {
            if (ContextCompat.checkSelfPermission(ct, Manifest.permission.SEND_SMS) == PERMISSION_GRANTED) return true;
        }

        if (perm==PERM_SMS_IN)
        {
            if (ContextCompat.checkSelfPermission(ct, Manifest.permission.RECEIVE_SMS) == PERMISSION_GRANTED) return true;
        }

        if (perm==PERM_CONTACTS)
        {
            if (ContextCompat.checkSelfPermission(ct, Manifest.permission.READ_CONTACTS) == PERMISSION_GRANTED) return true;
        }

        if (perm==PERM_PHONE_STATE)
        {
            if (ContextCompat.checkSelfPermission(ct, Manifest.permission.READ_PHONE_STATE) == PERMISSION_GRANTED) return true;
        }

        if (perm==PERM_LOCATION)
        {
            if (ContextCompat.checkSelfPermission(ct, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) return true;
        }

        if (perm==PERM_BT)
        {
            if (ContextCompat.checkSelfPermission(ct, Manifest.permission.BLUETOOTH_CONNECT) == PERMISSION_GRANTED) return true;
        }

        if (perm==PERM_BT_SCAN)
        {
            if (ContextCompat.checkSelfPermission(ct, Manifest.permission.BLUETOOTH_SCAN) == PERMISSION_GRANTED) return true;
        }

        if (perm==PERM_PHONE_NUMBERS)
        {
            if (ContextCompat.checkSelfPermission(ct, Manifest.permission.READ_PHONE_NUMBERS) == PERMISSION_GRANTED) return true;
        }

        return false;
    }

    public static void askPermission(Context ct, int perm)
    {

        // Nothing is requested when the permission is already held.
        if (havePermission(ct, perm)) return;

        if (perm== ActivityGetPermissions.PERM_LOCATION) {
            // The context must be an Activity, because requestPermissions needs one; any other
            // Context fails this cast with a ClassCastException. The result arrives later in that
            // activity's permission callback, not here.
            ActivityCompat.requestPermissions((Activity) ct, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ActivityGetPermissions.PERM_LOCATION);
        }

        if (perm== ActivityGetPermissions.PERM_PHONE_NUMBERS) {
            ActivityCompat.requestPermissions((Activity) ct, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, ActivityGetPermissions.PERM_PHONE_NUMBERS);
        }

        if (perm== ActivityGetPermissions.PERM_SMS) {
            ActivityCompat.requestPermissions((Activity) ct, new String[]{Manifest.permission.SEND_SMS}, ActivityGetPermissions.PERM_SMS);
        }

        if (perm== ActivityGetPermissions.PERM_SMS_IN) {
            ActivityCompat.requestPermissions((Activity) ct, new String[]{Manifest.permission.RECEIVE_SMS}, ActivityGetPermissions.PERM_SMS_IN);
        }

        if (perm== ActivityGetPermissions.PERM_CONTACTS) {
            ActivityCompat.requestPermissions((Activity) ct, new String[]{Manifest.permission.READ_CONTACTS}, ActivityGetPermissions.PERM_CONTACTS);
        }

        if (perm== ActivityGetPermissions.PERM_CAMERA) {
            ActivityCompat.requestPermissions((Activity) ct, new String[]{Manifest.permission.CAMERA}, ActivityGetPermissions.PERM_CAMERA);
        }

        if (perm== ActivityGetPermissions.PERM_VIDEO) {
            ActivityCompat.requestPermissions((Activity) ct, new String[]{Manifest.permission.CAMERA}, ActivityGetPermissions.PERM_VIDEO);
        }

        if (perm== ActivityGetPermissions.PERM_REC_AUDIO) {
            ActivityCompat.requestPermissions((Activity) ct, new String[]{Manifest.permission.RECORD_AUDIO}, ActivityGetPermissions.PERM_REC_AUDIO);
        }

        if (perm== ActivityGetPermissions.PERM_PHONE_STATE) {
            ActivityCompat.requestPermissions((Activity) ct, new String[]{Manifest.permission.READ_PHONE_STATE}, ActivityGetPermissions.PERM_PHONE_STATE);
        }

        if (perm== ActivityGetPermissions.PERM_BT) {
            ActivityCompat.requestPermissions((Activity) ct, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, ActivityGetPermissions.PERM_PHONE_STATE);
        }

        if (perm== ActivityGetPermissions.PERM_BT_SCAN) {
            ActivityCompat.requestPermissions((Activity) ct, new String[]{Manifest.permission.BLUETOOTH_SCAN}, ActivityGetPermissions.PERM_PHONE_STATE);
        }


    }

    static boolean needsPermissions(Context ct)
    {
        // Opens the "SIMP" preferences file in private mode; "permskip" reads as false when it is
        // absent.
        SharedPreferences sp = ct.getSharedPreferences("SIMP", 0);
        bypassed = sp.getBoolean("permskip", false);
        if (bypassed) return false;

        // Returns true at the first table entry not yet granted.
        for(int i=0; i<permissions.length; i++)
        {
            if (ContextCompat.checkSelfPermission(ct, permissions[i].permission) != PERMISSION_GRANTED)
            {
                return true;
            }
        }

        return false;
    }

    public void finishMe()
    {
        finish();
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            ct = this;

            setContentView(R.layout.permissions);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        // When nothing is missing, this screen finishes and startup opens.
        if (needsPermissions(ct)==false) { finishMe(); startActivity(new Intent(ct, ActivityStartup.class));}

        LinearLayout ll = (LinearLayout) findViewById(R.id.layoutPermissions);
        // The list is rebuilt on every resume, so when the activity returns to the front, for
        // instance after the system permission dialog, buttons for permissions just granted
        // disappear.
        ll.removeAllViews();

        TextView tv = new TextView(ct);
        tv.setPadding(16,64,16,16);
        String info1 = getString(R.string.grantpermissionsbeforewebegin);
        tv.setText(info1);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(16f);
        ll.addView(tv);

        for(int i=0; i<permissions.length; i++)
        {
            if (ContextCompat.checkSelfPermission(ct, permissions[i].permission) != PERMISSION_GRANTED)
            {
                Button b = new Button(ct);
                b.setBackgroundColor(0xFF00007D);
                b.setTextColor(Color.WHITE);
                b.setText(getString(permissions[i].title));
                // The tag carries the permission string so the shared listener knows which one to
                // request.
                b.setTag(permissions[i].permission);
                b.setOnClickListener(new View.OnClickListener(){
                    @Override public void onClick(View view)
                    {
                        String s = (String) view.getTag();
                        // Every button uses request code 100, which is separate from the PERM_ ids
                        // above.
                        ActivityCompat.requestPermissions((Activity) ct, new String[]{s}, 100);
                    }
                });

                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.CENTER;
                ll.addView(b,p);
            }
        }

    }
}
