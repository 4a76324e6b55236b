/*
 * Shows a popup over the lock screen for the incoming call whose id arrives in the "callid" intent
 * extra, with names and photos for both ends. It looks its call up by id in
 * SIMPBackgroundService.activeCalls, scanning ten slots. On resume it vibrates and starts polling
 * every 200 ms through amIStillRinging, which closes the popup once the call is no longer an
 * unanswered inbound one. answerCall hands the call to ActivityCall with auto-answer. Any pause
 * while myCallID is still positive rejects the call and frees its slot.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PopupCallWaiting extends Activity {

    Context context;
    public LinearLayout lIdent1;
    public LinearLayout lIdent2;
    public TextView txName1, txName2, txQuality1=null, txQuality2=null;

    /**
     * The id of the call this popup shows, or -1 when the extra is missing. It is set to -1 once
     * the call is answered here or stops ringing, so that onPause does not reject it.
     */
    public int myCallID = 0;

    //Vibrate to signal the waiting call
    public void vibrateNotification ()
    {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Waits 0 ms, vibrates 200, pauses 100, vibrates 200, pauses 100, then vibrates 500; the
        // -1 passed below means the pattern does not repeat.
        long[] vibPattern = { 0, 200, 100, 200, 100, 500};
        v.vibrate(vibPattern, -1);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a call still owned by this popup is rejected, covering the endCall button and any
        // other way the popup gets paused.
        if (myCallID > 0) {
            SIMPBackgroundService.callReject(myCallID);

            // After rejecting, the matching used slot is freed in the shared table.
            for (int i = 0; i < 10; i++)
                if (SIMPBackgroundService.activeCalls[i].used)
                    if (SIMPBackgroundService.activeCalls[i].id == myCallID)
                        SIMPBackgroundService.activeCalls[i].used = false;
        }
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }

    //No longer ringing, automatically close dialog
    boolean amIStillRinging () {

        // Returns true while the call still rings and re-posts itself 200 ms later, which forms
        // the polling loop. The loop ends the first time no used slot matches.
        for (int i = 0; i<10; i++)
            if (SIMPBackgroundService.activeCalls[i].id == myCallID)
                if (SIMPBackgroundService.activeCalls[i].used) {
                    if (SIMPBackgroundService.activeCalls[i].inbound && !SIMPBackgroundService.activeCalls[i].answered) {

                        lIdent1.postDelayed(new Runnable() {
                        public void run() {
                                amIStillRinging ();
                            }
                        }, 200);
                        return true;
                    }
                }

        // When no used slot holds this id as an unanswered inbound call, the call counts as
        // handled, so onPause will not reject it and the popup closes.
        myCallID = -1;
        finish();
        return false;
    }

    @Override
    public void onResume () {
        super.onResume();

        //New call, vibrate new call
        lIdent1.postDelayed(new Runnable() {
            public void run() {
                vibrateNotification ();
            }
        }, 200);

        lIdent1.postDelayed(new Runnable() {
            public void run() {
                amIStillRinging ();
            }
        }, 200);
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        try {
            // With no extra the id is -1, so onPause never rejects anything.
            myCallID = getIntent().getIntExtra("callid", -1);

            // These flags show the popup over the lock screen, wake the display and keep it on
            // while the popup is open.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            WindowManager.LayoutParams params = this.getWindow().getAttributes();

            params.gravity = Gravity.CENTER;
            // The width comes from the dwidth value in ActivityViewConvoList, minus 20 pixels.
            params.width = ActivityViewConvoList.dwidth - 20;

            this.getWindow().setAttributes(params);

            setContentView(R.layout.popup_call_waiting);

            lIdent1 = (LinearLayout) this.findViewById(R.id.call_ident1);
            lIdent2 = (LinearLayout) this.findViewById(R.id.call_ident2);

            txName1 = (TextView) this.findViewById(R.id.call_name1);
            txQuality1 = (TextView) this.findViewById(R.id.call_quality1);

            txName2 = (TextView) this.findViewById(R.id.call_name2);
            txQuality2 = (TextView) this.findViewById(R.id.call_quality2);

            // The quality labels stay hidden in this popup.
            txQuality1.setVisibility(View.GONE);
            txQuality2.setVisibility(View.GONE);

            redrawParticipants();
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport (context, e);
        }
    }


    public void redrawParticipants() {
        for (int i = 0; i<10; i++)
            if (SIMPBackgroundService.activeCalls[i].used)
                if (SIMPBackgroundService.activeCalls[i].id == myCallID) {
                    String fromNumber = SIMPBackgroundService.activeCalls[i].disp_from;
                    String toNumber = SIMPBackgroundService.activeCalls[i].disp_to;

                    // A number ending in s, b, S or B loses its last two characters, so "abc:s"
                    // becomes "abc" before the name lookup.
                    if (fromNumber.length()>=1) {
                        if (fromNumber.charAt(fromNumber.length()-1) == 's'|| fromNumber.charAt(fromNumber.length()-1) == 'b'||fromNumber.charAt(fromNumber.length()-1) == 'S'|| fromNumber.charAt(fromNumber.length()-1) == 'B' )
                            fromNumber = fromNumber.substring(0, fromNumber.length()-2);
                    }

                    if (toNumber.length()>=1) {
                        if (toNumber.charAt(toNumber.length()-1) == 's'|| toNumber.charAt(toNumber.length()-1) == 'b'||toNumber.charAt(toNumber.length()-1) == 'S'|| toNumber.charAt(toNumber.length()-1) == 'B' )
                            toNumber = toNumber.substring(0, toNumber.length()-2);
                    }

                    String fromName = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, fromNumber);
                    String toName = SIMPBackgroundService.getAssoc(SIMPBackgroundService.currentSIMPUser, toNumber);

                    // A lookup result of "0" is shown as anonymous, for both the name and the
                    // number.
                    if (fromName.equals("0")) {
                        fromName = getString(R.string.anonymouslc);
                        fromNumber = getString(R.string.anonymouslc);
                    }

                    if (toName.equals("0")) {
                        toName = getString(R.string.anonymouslc);
                        toNumber = getString(R.string.anonymouslc);
                    }

                    // When the name differs from the number, the number is added in small text
                    // under it; Html.fromHtml renders the <br/> and <small> tags.
                    if (!fromName.equals(fromNumber)) fromName += "\n<br/><small><small>"+fromNumber+"</small></small>";
                    if (!toName.equals(toNumber)) toName += "\n<br/><small><small>"+toNumber+"</small></small>";

                    txName1.setText(Html.fromHtml(fromName));
                    txName2.setText(Html.fromHtml(toName));

                    //Set Photos
                    Bitmap ic1 = null;
                    ObjectProfile profile1 = null;
                    ObjectProfile profile2 = null;

                    // Profiles are searched in order: the user's own profile, then the social,
                    // business and directory lists. The null checks keep the first match found.
                    if  (SIMPBackgroundService.activeCalls[i].from.equals(SIMPBackgroundService.currentSIMPUser.myProfile.number))
                        profile1 = SIMPBackgroundService.currentSIMPUser.myProfile;

                    if  (SIMPBackgroundService.activeCalls[i].to.equals(SIMPBackgroundService.currentSIMPUser.myProfile.number))
                        profile2 = SIMPBackgroundService.currentSIMPUser.myProfile;

                    for (int j = 0; j<SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); j++) {
                        if (profile2 == null && SIMPBackgroundService.currentSIMPUser.socialProfiles.get(j).number.equals(SIMPBackgroundService.activeCalls[i].to))
                            profile2 = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(j);
                        if (profile1 == null && SIMPBackgroundService.currentSIMPUser.socialProfiles.get(j).number.equals(SIMPBackgroundService.activeCalls[i].from))
                            profile1 = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(j);
                    }


                    for (int j = 0; j<SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); j++) {
                        if (profile2 == null && SIMPBackgroundService.currentSIMPUser.businessProfiles.get(j).number.equals(SIMPBackgroundService.activeCalls[i].to))
                            profile2 = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(j);
                        if (profile1 == null && SIMPBackgroundService.currentSIMPUser.businessProfiles.get(j).number.equals(SIMPBackgroundService.activeCalls[i].from))
                            profile1 = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(j);
                    }

                    for (int j = 0; j<SIMPBackgroundService.currentSIMPUser.directoryProfiles.size(); j++) {
                        if (profile2 == null && SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(j).number.equals(SIMPBackgroundService.activeCalls[i].to))
                            profile2 = SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(j);
                        if (profile1 == null && SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(j).number.equals(SIMPBackgroundService.activeCalls[i].from))
                            profile1 = SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(j);
                    }

                    if (profile1 != null) ic1 = profile1.loadBitmap();

                    Bitmap ic2 = null;

                    if (profile2 != null) ic2 = profile2.loadBitmap();

                    // The female placeholder is used only when a profile exists but has no bitmap;
                    // in every other case the layout's own image stays.
                    if (ic1 == null && profile1 != null) {
                        if (profile1.sex.equals("female")) ic1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.identity_f);
                    }

                    if (ic2 == null && profile2 != null) {
                        if (profile2.sex.equals("female")) ic2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.identity_f);
                    }

                    ImageView imgIdent1 = (ImageView) this.findViewById(R.id.call_image1);
                    ImageView imgIdent2 = (ImageView) this.findViewById(R.id.call_image2);

                    // Capping each view at its current height stops a large photo from enlarging
                    // the layout.
                    imgIdent1.setMaxHeight(imgIdent1.getHeight());
                    imgIdent2.setMaxHeight(imgIdent2.getHeight());

                    if (ic1 != null) imgIdent1.setImageBitmap(ic1);
                    if (ic2 != null) imgIdent2.setImageBitmap(ic2);
                }
    }


    public void answerCall(View view) {

        try {
            // Resume is authorized before ActivityCall starts, so its resume check lets it stay
            // open.
            SIMPBackgroundService.authorizedResume = true;

            Intent callintent = new Intent(context, ActivityCall.class);
            callintent.putExtra("callid", myCallID);
            // The id is cleared before finish, so onPause does not reject the call that is being
            // answered.
            myCallID = -1;
            callintent.putExtra("autoanswer",true);
            callintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(callintent);

            finish();
        }catch (Exception e) {
            SIMPBackgroundService.sendBugReport (context, e);
        }
    }

    public void endCall(View view) {

        // myCallID is still set here, so the onPause that follows rejects the call.
        finish();
    }
}
