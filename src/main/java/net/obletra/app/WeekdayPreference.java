/*
 * Lets the user tick any set of the seven weekdays and stores the choice as a seven-character
 * string of '1' and '0', Sunday first. onSetInitialValue parses the stored or default string into
 * lastChecked. onCreateDialogView builds the boxes unchecked, and onBindDialogView then copies
 * lastChecked into them. On a positive close, onDialogClosed reads the boxes back, builds the
 * string and persists it if the change listener accepts.
 */
package net.obletra.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class WeekdayPreference extends DialogPreference {

    /**
     * wd holds the boxes of the open dialog, while lastChecked holds the accepted selection
     * between dialogs.
     */
    private CheckBox[] wd = new CheckBox[7];
    private boolean[] lastChecked = new boolean[7];

    public WeekdayPreference(Context context) {
        this(context, null);
    }

    public WeekdayPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekdayPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setPositiveButtonText(context.getString(R.string.set));
        setNegativeButtonText(context.getString(R.string.gen_cancel));
    }

    @Override protected View onCreateDialogView() {

        ScrollView scroller = new ScrollView (getContext());
        LinearLayout toplevel = new LinearLayout (getContext());

        toplevel.setOrientation(LinearLayout.VERTICAL);

        TextView TVtop = new TextView (getContext());
        TVtop.setText(SIMPBackgroundService.myct.getString(R.string.selectweekdaysdnd));

        toplevel.addView(TVtop);

        for (int i=0;i<7;i++) {

            wd[i] = new CheckBox (getContext());
            // Index 0 is Sunday and indices 1 to 6 run Monday to Saturday, matching the character
            // order of the stored string.
            String tstr = SIMPBackgroundService.myct.getString(R.string.sunday);

            if (i == 1)
                tstr = SIMPBackgroundService.myct.getString(R.string.monday);
            if (i == 2)
                tstr = SIMPBackgroundService.myct.getString(R.string.tuesday);
            if (i == 3)
                tstr = SIMPBackgroundService.myct.getString(R.string.wednesday);
            if (i == 4)
                tstr = SIMPBackgroundService.myct.getString(R.string.thursday);
            if (i == 5)
                tstr = SIMPBackgroundService.myct.getString(R.string.friday);
            if (i == 6)
                tstr = SIMPBackgroundService.myct.getString(R.string.saturday);

            wd[i].setText(tstr);
            // Boxes start unchecked here; the saved state is applied later in onBindDialogView.
            wd[i].setChecked(false);

            toplevel.addView(wd[i]);

        }

        scroller.addView(toplevel);

        return scroller;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        for (int i=0;i<7;i++)
            wd[i].setChecked(lastChecked[i]);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {

            String newval = "";

            for (int i=0;i<7;i++)
                lastChecked[i] = wd[i].isChecked();

            for (int i=0;i<7;i++) {

                // Example: Monday and Friday ticked gives "0100010".
                if (lastChecked[i])
                    newval = newval + "1";
                else
                    newval = newval + "0";

            }

            // Stored only when callChangeListener returns true; a cancel leaves the stored string
            // and lastChecked untouched.
            if (callChangeListener(newval))
                persistString(newval);

        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Used when nothing is restored and no default is declared: all days unchecked.
        String nlist = "0000000";
        // Restoring reads the persisted string, falling back to the declared default or to all
        // zeros; otherwise a given default is adopted and written.
        if (restoreValue != false) {
            if (defaultValue == null)
                nlist = getPersistedString("0000000");
            else
                nlist = getPersistedString(defaultValue.toString());
        } else if (defaultValue != null) {
            nlist = defaultValue.toString();
            persistString(nlist);
        }

        // A string shorter than seven characters becomes all zeros. Characters past the seventh
        // are ignored, and any character but '1' counts as unchecked.
        if (nlist.length() < 7)
            nlist = "0000000";

        for (int i=0;i<7;i++) {

            if (nlist.substring(i, i + 1).equals("1"))
                lastChecked[i] = true;
            else
                lastChecked[i] = false;

        }

    }

}
