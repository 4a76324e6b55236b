package net.obletra.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Preference dialog with fields for the current password, the new one and a repeat. It has its own
 * change button.
 */
public class ChangePassword extends DialogPreference {
    private EditText op;
    private EditText np1;
    private EditText np2;
    public ChangePassword(Context context) {
        this(context, null);
    }

    public ChangePassword(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChangePassword(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // An empty positive label leaves only the done button.
        setPositiveButtonText("");
        setNegativeButtonText(context.getString(R.string.done));
    }

    @Override
    protected View onCreateDialogView() {
        ScrollView sv = new ScrollView(getContext());
        LinearLayout lx = new LinearLayout(getContext());
        lx.setOrientation(LinearLayout.VERTICAL);
        TextView txn = new TextView(getContext());
        txn.setText(getContext().getString(R.string.enteryourcurrentpassword));
        lx.addView(txn);
        op = new EditText(getContext());
        // Combining the password variation with the text class makes the input masked.
        op.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        lx.addView(op);
        TextView txn2 = new TextView(getContext());
        txn2.setText(getContext().getString(R.string.new_password));
        lx.addView(txn2);
        np1 = new EditText(getContext());
        np1.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        lx.addView(np1);
        TextView txn3 = new TextView(getContext());
        txn3.setText(getContext().getString(R.string.reenterpassword));
        lx.addView(txn3);
        np2 = new EditText(getContext());
        np2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        lx.addView(np2);
        Button b = new Button(getContext());
        b.setText(getContext().getString(R.string.changepassword));
        lx.addView(b);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                callOk(arg0);
            }
        });
        sv.addView(lx);
        return sv;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }
    
    public void callOk(View v) {
        // The entry must exactly equal the password held in memory by the service, or nothing
        // changes.
        if (!op.getText().toString().equals(SIMPBackgroundService.password)) {
            try {
                SIMPBackgroundService.MessageBoxSimple("Invalid password.  Enter your current password in the appropriate area.", getContext());                
            } catch (Exception ex) {
                 // no sonar
            }
        } else {
            // Only the first new field is checked for empty. An empty repeat is then rejected by
            // the match test below.
            if (np1.getText().toString().equals("")) {
                try {
                    SIMPBackgroundService.MessageBoxSimple(getContext().getString(R.string.youmustenterapasswordtocontinue), getContext());
                } catch (Exception ex) {
                     // no sonar
                }
            } else {
                if (np1.getText().toString().equals(np2.getText().toString())) {
                    // The order is: the in-memory password, every stored user with the current
                    // ttid, the server reset, then the saved data and user list.
                    SIMPBackgroundService.password = np1.getText().toString();
                    for (int x=0;x<SIMPBackgroundService.simpUsers.size();x+=1) {
                        if (SIMPBackgroundService.simpUsers.get(x).ttid==SIMPBackgroundService.ttid) SIMPBackgroundService.simpUsers.get(x).password = SIMPBackgroundService.password;
                    }
                    SIMPBackgroundService.resetPassword(SIMPBackgroundService.password, op.getText().toString());
                    SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.GEN, "0");
                    SIMPBackgroundService.saveUsers();
                    // By this point the change is already applied and saved, so a failure to show
                    // the message is ignored.
                    try {
                        SIMPBackgroundService.MessageBoxSimple(getContext().getString(R.string.yourpasswordhasbeenchanged), getContext());
                    } catch (Exception ex) {
                         // no sonar
                    }
                    } else {
                    try {
                        SIMPBackgroundService.MessageBoxSimple(getContext().getString(R.string.passwordsdonotmatch), getContext());
                    } catch (Exception ex) {
                         // no sonar
                    }
                }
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
