package net.obletra.imagemanipulation.brushes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Choose one option
 **/
public class Chooser {

    /** Listener for when an option is selected */
    public interface Listener {
        public <T extends Enum<T>> void onChoiceMade(final T choice);
    }

    /**
     * Get the names of the options as strings
     **/
    public static <T extends Enum<T>> String[] getNames(Class<T> e) {
        // Returns null if the reflective call fails. Names follow declaration order and come from
        // toString.
        String[] names = null;

        try {
            // Calls the enum's static values() through reflection
            final Object obj = e.getMethod("values").invoke(e);
            names = new String[((Object[]) obj).length];
            for (int idx = 0; idx < ((Object[]) obj).length; ++idx) {
                names[idx] = ((Object[]) obj)[idx].toString();
            }

        } catch (Exception ex) {

        }
        return names;
    }

    /** ID derived from the enum class */
    public final int ID;

    /** Onscreen dialog */
    private AlertDialog theDialog = null;

    /** Dialog builder */
    private AlertDialog.Builder theBuilder;

    /** The names of the options */
    private final String[] names;

    /** User defined listener */
    private Listener theListener;

    public <T extends Enum<T>> Chooser(final Class<T> theEnum, final String title, final Context context,
            final Listener l) {

        // Class.hashCode is an identity hash. The same enum class gives the same ID within one
        // process, but the ID is not stable across runs.
        this.ID = theEnum.hashCode();
        this.names = Chooser.getNames(theEnum);

        this.theListener = l;

        // Make a dialog nice and easy
        theBuilder = new AlertDialog.Builder(context);
        theBuilder.setTitle(title);
        // -1 leaves nothing preselected. A tap dismisses the dialog and reports the choice at
        // once.
        theBuilder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                final Enum<?> e = Enum.valueOf(theEnum, names[which]);
                // The name is mapped back with valueOf, so this works only while each constant's
                // toString equals its name.
                final T choice = Enum.valueOf(theEnum, names[which]);
                if (theListener != null) {
                    theListener.onChoiceMade(choice);
                }
            }
        });

    }

    /** Get the onscreen dialog belonging to this chooser */
    public final AlertDialog getTheDialog() {
        // The dialog is built once on first request and reused afterwards.
        if (theDialog == null) {
            theDialog = theBuilder.create();
        }
        return theDialog;
    }
}
