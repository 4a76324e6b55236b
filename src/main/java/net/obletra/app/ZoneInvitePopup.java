/*
 * Shows one pending zone invitation, with the operator name and welcome message, and lets the user
 * accept, reject or postpone it. The invitation is found by the "indexID" extra in the current
 * user's ZoneInvites. Accept sends wifiAccept with level 2 and the user's saved zone display name,
 * then removes the entry. Reject removes it without sending, and later leaves it in place. All
 * three finish through cancel, which sets authorizedResume.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class ZoneInvitePopup extends Activity {

    Context ct;
    int indexID = 0;

    Button bAccept;
    Button bReject;
    Button bLater;

    TextView tName;
    TextView tWelcome;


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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ct = this;

        try {

            setContentView(R.layout.zoneinvitepopup);

            indexID = getIntent().getExtras().getInt("indexID");

            SIMPZone.Invitation invite = SIMPBackgroundService.currentSIMPUser.ZoneInvites.get(indexID);

            bAccept = (Button)findViewById(R.id.btnLevel_full);
            bReject = (Button)findViewById(R.id.btnLevel_anon);
            bLater = (Button)findViewById(R.id.btnLevel_none);

            tName = (TextView)findViewById(R.id.label_title);
            tWelcome = (TextView)findViewById(R.id.invite_message);

            tName.setText(invite.operator.display_name);
            tWelcome.setText(invite.welcome_string);

            WindowManager.LayoutParams params = getWindow().getAttributes();

            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();

            // The window is screen width minus 40 pixels, centered.
            params.width = width-40;

            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);

        }
        catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    public void acceptInvite(View v) {

        // Looked up again at click time rather than reusing the onCreate copy, so it reads
        // whatever now sits at that position.
        SIMPZone.Invitation invite = SIMPBackgroundService.currentSIMPUser.ZoneInvites.get(indexID);
        SIMPBackgroundService.wifiAccept(invite.operator.op_id, 2,
                SIMPBackgroundService.currentSIMPUser.settings_simpZoneDisplayName);

        SIMPBackgroundService.currentSIMPUser.ZoneInvites.remove(indexID);
        cancel(v);

    }

    public void rejectInvite(View v) {

        // Rejecting sends nothing and only drops the invitation.
        SIMPBackgroundService.currentSIMPUser.ZoneInvites.remove(indexID);
        cancel(v);

    }

    public void later(View v) {
        // The invitation stays in ZoneInvites; only this screen closes.
        cancel(v);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void cancel(View v) {
        SIMPBackgroundService.authorizedResume = true;
        finish();
    }


}
