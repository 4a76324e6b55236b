/*
 * Answers a zone invitation by choosing how much of the profile to share. onCreate looks up the
 * invitation at the "indexID" extra in the current user's ZoneInvites, keeps its operator id,
 * prefills an editable display name from the user's profile and sizes the window as a centered
 * dialog. Each share button sends wifiAccept with level 2, 1 or 0 and the typed name, removes the
 * invitation and finishes through cancel.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class ZoneInviteLevelPrompt extends Activity {

    Context ct;
    EditText tDisplayName;

    long operatorID;

    @Override
    public void onUserLeaveHint(){
        super.onUserLeaveHint();
        SIMPBackgroundService.authorizedResume = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SIMPBackgroundService.authorizedResume = true;
    }

    int indexID = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ct = this;

        try {

            setContentView(R.layout.zoneinvitelevelprompt);

            // A missing extra or an index outside ZoneInvites throws here and is reported by the
            // catch.
            indexID = getIntent().getExtras().getInt("indexID");

            SIMPZone.Invitation invite = SIMPBackgroundService.currentSIMPUser.ZoneInvites.get(indexID);
            operatorID = invite.operator.op_id;

            tDisplayName = (EditText)findViewById(R.id.editLevel_display_name);
            tDisplayName.setText(SIMPBackgroundService.currentSIMPUser.myProfile.display);

            TextView tName = (TextView)findViewById(R.id.label_title);
            tName.setText(invite.operator.display_name);

            WindowManager.LayoutParams params = getWindow().getAttributes();

            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();

            // The window spans the screen width less 40 pixels, centered; for example, 1080 gives
            // 1040.
            params.width = width-40;

            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);

        }
        catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public void shareFullProfile(View v) {

        String shareName = tDisplayName.getText().toString();
        // Level 2 here, with 1 and 0 in the two handlers below; the name is sent exactly as typed.
        SIMPBackgroundService.wifiAccept(operatorID, 2, shareName);

        SIMPBackgroundService.currentSIMPUser.ZoneInvites.remove(indexID);
        cancel(v);

    }

    public void shareLimitedProfile(View v) {

        String shareName = tDisplayName.getText().toString();
        SIMPBackgroundService.wifiAccept(operatorID, 1, shareName);
        SIMPBackgroundService.currentSIMPUser.ZoneInvites.remove(indexID);

        cancel(v);

    }

    public void shareNoProfile(View v) {

        String shareName = tDisplayName.getText().toString();
        SIMPBackgroundService.wifiAccept(operatorID, 0, shareName);
        SIMPBackgroundService.currentSIMPUser.ZoneInvites.remove(indexID);

        cancel(v);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void cancel(View v) {
        // Sets authorizedResume before finishing, as back does.
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }


}
