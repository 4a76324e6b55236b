package net.obletra.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Preference dialog that lists the stored accounts. Tapping one asks for confirmation and then
 * deletes that account.
 */
public class ChangeAccount extends DialogPreference {
    public Context ct;
    boolean blocked = false;
    public ChangeAccount(Context context) {
        this(context, null);
    }

    public ChangeAccount(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChangeAccount(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ct = context;
        // An empty positive label leaves only the done button on the dialog.
        setPositiveButtonText("");
        setNegativeButtonText(getContext().getString(R.string.done));
    }

    @Override
    protected View onCreateDialogView() {
        ScrollView sv = new ScrollView(getContext());
        for (int x=0;x<SIMPBackgroundService.simpUsers.size();x+=1) {
            // If any other stored account holds lock control, the whole list is replaced by a
            // no-access message.
            if (SIMPBackgroundService.simpUsers.get(x).hasLockControl && SIMPBackgroundService.simpUsers.get(x).ttid!=SIMPBackgroundService.ttid) {
                blocked = true;
                TextView tv = new TextView(ct);
                tv.setVisibility(View.VISIBLE);
                tv.setText(getContext().getString(R.string.noaccesstosetting));
                sv.addView(tv);
                return sv;
            }
        }
        
        LinearLayout lx = new LinearLayout(getContext());
        lx.setOrientation(LinearLayout.VERTICAL);
        TextView txn = new TextView(getContext());
        txn.setText(getContext().getString(R.string.clickaccounttodelete));
        lx.addView(txn);
        for (int x=0;x<SIMPBackgroundService.simpUsers.size();x+=1) {
            SIMPUser u = SIMPBackgroundService.simpUsers.get(x);
            Button b = new Button(getContext());
            // The button text is the account number. callOk matches on this text, so the first
            // account with that number is the one deleted.
            b.setText(u.number);
            lx.addView(b);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    callOk(arg0);
                }
            });
        }
        sv.addView(lx);
        return sv;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }
    
    public void deleteItem(final SIMPUser su) {
        // Deleting the signed-in account: the service's session fields are reset on a separate
        // thread, while data deletion and list removal run here.
        if (su.ttid==SIMPBackgroundService.ttid) {
            final Thread thr = new Thread(new Runnable() { 
                public void run () {
                    SIMPBackgroundService.ttid = 0;
                    SIMPBackgroundService.mobile = "";
                    SIMPBackgroundService.settings_deviceID = 0;
                    SIMPBackgroundService.removeSession(su.number);
                    SIMPBackgroundService.lastUser = 0;
                    SIMPBackgroundService.currentSIMPUser = null;
                }
            });
            thr.start();
            su.deleteAllData();
            SIMPBackgroundService.simpUsers.remove(su);
        } else {
            SIMPBackgroundService.removeSession(su.number);
            su.deleteAllData();
            SIMPBackgroundService.simpUsers.remove(su);
        }
        // The user list is saved after either branch.
        SIMPBackgroundService.saveUsers();

    }
    
    public void callOk(View vx) {
        final Button b = (Button) vx;
        for (int x=0;x<SIMPBackgroundService.simpUsers.size();x+=1) {
            if (SIMPBackgroundService.simpUsers.get(x).number.equals(b.getText().toString())) {
                final SIMPUser u = SIMPBackgroundService.simpUsers.get(x);
                DialogInterface.OnClickListener worker = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        deleteItem(u);
                        // Only the tapped button is hidden; the list is not rebuilt.
                        b.setVisibility(View.GONE);
                    }
                };
                try {
                    // Deletion happens only through the worker once the user confirms. A failure
                    // to show the prompt is ignored.
                    SIMPBackgroundService.PromptSimple(getContext().getString(R.string.areyousuredeleteaccount), getContext(), worker);
                } catch (Exception ex) {
                    // no sonar
                }
                break;
            }
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) { 
        super.onDialogClosed(positiveResult);
    }
    
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }
    
}
