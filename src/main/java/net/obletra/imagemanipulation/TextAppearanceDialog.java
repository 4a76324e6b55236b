/*
 * Lets the user pick a font size from 1 to 50 and a font from the mfonts asset folder,
 * preselecting the values passed to newInstance. The size is stored and shown as a zero-based
 * spinner position, while the reported size is that position plus one. On OK the chosen font name
 * and size go to MainActivity.oUSL and the dialog closes.
 */
package net.obletra.imagemanipulation;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextAppearanceDialog extends DialogFragment {
  private int fontSizeIndex;
  private String fontStyleName;
  private Spinner textSizeSpinner;
  private Spinner textStyleSpinner;

  public interface OnUserSelectedValueListener {
    public void onUserSelectedValue(String fontSyle, int fontSize);
  }

  /**
   * fontSize is a spinner position, not a size: 11 preselects "12".
   */
  static TextAppearanceDialog newInstance(int fontSize, String fontStyleName) {
    TextAppearanceDialog dialog = new TextAppearanceDialog();
    // Supply font size index and style name as arguments.
    Bundle args = new Bundle();
    args.putInt("fontSizeIndex", fontSize);
    args.putString("fontStyleName", fontStyleName);
    dialog.setArguments(args);
    return dialog;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.text_appearance_dialog, null);
    fontSizeIndex = getArguments().getInt("fontSizeIndex");
    fontStyleName = getArguments().getString("fontStyleName");
    
    getDialog().setTitle(getString(R.string.choose_text_appearance));
    List<String> fontSizes = new ArrayList<>();
    
    // Position p holds size p+1, which is why the OK handler adds one.
    for(int i = 0; i < 50; i++)
      fontSizes.add(String.valueOf(i + 1));

    ArrayAdapter<String> fontSizeadapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, fontSizes);
    fontSizeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    textSizeSpinner = (Spinner) view.findViewById(R.id.text_appearance_dialog_font_size);
    textSizeSpinner.setAdapter(fontSizeadapter);
    textSizeSpinner.setSelection(fontSizeIndex);

    final List<String> styles = new ArrayList<>();
    // Position 0 is a prompt entry, so font names start at position 1.
    styles.add(getString(R.string.choose_font));
    AssetManager manager = getActivity().getAssets();
    try {
      String[] tmp = manager.list("mfonts");
      for(int i = 0; i < tmp.length; i++){
        // The extension is cut at the last dot, so "Serif.ttf" is listed as "Serif".
        styles.add(tmp[i].substring(0, tmp[i].lastIndexOf(".")));
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    textStyleSpinner = (Spinner) view.findViewById(R.id.text_appearance_dialog_font_style);
    ArrayAdapter<String> fontStyleAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, styles);
    fontStyleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    textStyleSpinner.setAdapter(fontStyleAdapter);

    // An unknown or absent style name leaves the spinner on the prompt entry.
    int posFontStyle = styles.indexOf(fontStyleName);
    if(posFontStyle != -1)
      textStyleSpinner.setSelection(styles.indexOf(fontStyleName));
    
    View okButton = (View) view.findViewById(R.id.text_appearance_dialog_ok);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The selected string goes out as-is, which is the prompt text if no font was picked.
        MainActivity.oUSL.onUserSelectedValue(styles.get(textStyleSpinner.getSelectedItemPosition()), textSizeSpinner.getSelectedItemPosition() + 1);
        dismiss();
      }
    });
    
    return view;
  }
  
}
