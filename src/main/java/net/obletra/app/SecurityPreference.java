/*
 * A dialog preference that stores a security level from 1 to 4 as a string, chosen with four radio
 * buttons. The new level is saved only when the password typed in the dialog equals the current
 * user's stored password. lastValue carries the level between calls. onSetInitialValue loads it
 * from the persisted or default value, onBindDialogView checks the matching button, and
 * onDialogClosed updates it and persists it. Every label comes from SIMPBackgroundService.myct, so
 * that context must be set before this preference is built.
 */
package net.obletra.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class SecurityPreference extends DialogPreference {
	
	/**
	 * Button wd[i] stands for level i + 1.
	 */
	private RadioButton[] wd = new RadioButton[4];
	private EditText et ;
	/**
	 * Holds 1 to 4 once onSetInitialValue has run; 0 is read as level 1.
	 */
	private int lastValue = 0 ;
	
		public SecurityPreference(Context context) {
		  this(context, null);
		}

		public SecurityPreference(Context context, AttributeSet attrs) {
		  this(context, attrs, 0);
		}

		public SecurityPreference(Context context, AttributeSet attrs,
		    int defStyle) {
		  super(context, attrs, defStyle);

		  setPositiveButtonText(SIMPBackgroundService.myct.getString(R.string.set));
		  setNegativeButtonText(SIMPBackgroundService.myct.getString(R.string.gen_cancel));

		}

		@Override
		protected View onCreateDialogView() {
		  
		  LinearLayout.LayoutParams rprms;
		  	
		  // The scroll view lets the password field and all four level descriptions fit on small
		  // screens.
		  ScrollView sc = new ScrollView(getContext()) ;
		  
		  LinearLayout v = new LinearLayout(this.getContext());
		  v.setOrientation(LinearLayout.VERTICAL);
		  
		  // The password field and the description texts sit inside the radio group too. Only the
		  // four RadioButtons take part in its single-choice behaviour.
		  RadioGroup rg = new RadioGroup(getContext()) ;
		  v.addView(rg);
		  
		  TextView tvplus = new TextView(getContext()) ;
		  tvplus.setText(SIMPBackgroundService.myct.getString(R.string.yourpasswordisrequiredforsecurity));
		  rg.addView(tvplus);
		  
		  et = new EditText(getContext()) ;
		  et.setHint(SIMPBackgroundService.myct.getString(R.string.passwordlc));
		  // The password variation masks the typed characters.
		  et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		  rprms = new LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
		  et.setLayoutParams(rprms);
		  rg.addView((View)et);
		  
		  wd[0] = new RadioButton(getContext());
		  wd[0].setText(SIMPBackgroundService.myct.getString(R.string.secl1));
		  rg.addView(wd[0]);
		  tvplus = new TextView(getContext()) ;
		  tvplus.setText(SIMPBackgroundService.myct.getString(R.string.secl1full));
		  rg.addView(tvplus);
		  
		  wd[1] = new RadioButton(getContext());
		  wd[1].setText(SIMPBackgroundService.myct.getString(R.string.secl2));
		  rg.addView(wd[1]);
		  tvplus = new TextView(getContext()) ;
		  tvplus.setText(SIMPBackgroundService.myct.getString(R.string.secl2full));
		  rg.addView(tvplus);
		  
		  wd[2] = new RadioButton(getContext());
		  wd[2].setText(SIMPBackgroundService.myct.getString(R.string.secl3));
		  rg.addView(wd[2]);
		  tvplus = new TextView(getContext()) ;
		  tvplus.setText(SIMPBackgroundService.myct.getString(R.string.secl3full));
		  rg.addView(tvplus);
		  
		  wd[3] = new RadioButton(getContext());
		  wd[3].setText(SIMPBackgroundService.myct.getString(R.string.secl4));
		  rg.addView(wd[3]);
		  tvplus = new TextView(getContext()) ;
		  tvplus.setText(SIMPBackgroundService.myct.getString(R.string.secl4full));
		  rg.addView(tvplus);
		  
		  
		  sc.addView(v);
		 
		 	return sc;
		}

		@Override
		protected void onBindDialogView(View view) {
		  super.onBindDialogView(view);
		  
		  // All buttons are cleared first, then the one for lastValue is checked, so level 3
		  // checks wd[2]. This indexing needs lastValue to lie from 1 to 4.
		  for(int i = 0 ; i < wd.length ; i++)
		  {
			  wd[i].setChecked(false);
		  }
		  
		  if(lastValue == 0)
			  lastValue = 1 ;
		  
		  wd[lastValue - 1].setChecked(true);
		 
		}

		@Override
		protected void onDialogClosed(boolean positiveResult) {

			super.onDialogClosed(positiveResult);
		  // when the user selects "OK", persist the new value
			if (positiveResult) {
				
				// On a wrong password nothing is persisted and lastValue keeps its old level; the
				// error message is shown with the preference's own context.
				if(et.getText().toString().equals(SIMPBackgroundService.currentSIMPUser.password) == false)
				{
					
					SIMPBackgroundService.simpLog(0, "COMPARE ", "password mismatch");
					try {
						SIMPBackgroundService.MessageBoxSimple(SIMPBackgroundService.myct.getString(R.string.invalidpassword), getContext());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return ;
				}
				
			// The final else stands for the fourth button, so level 4 also results if no button is
			// checked.
			if(wd[0].isChecked()) lastValue = 1 ;
			else if(wd[1].isChecked()) lastValue = 2 ;
			else if(wd[2].isChecked()) lastValue = 3 ;
			else lastValue = 4 ;
			String num = Integer.toString(lastValue);
			
			SIMPBackgroundService.simpLog(0, "SECL", " 1 setting to " + num);  
			// A change listener can veto the value; the string is persisted only when it accepts.
			if (callChangeListener(num)) {
			  persistString(num);
			  SIMPBackgroundService.simpLog(0, "SECL", " 2 setting to " + num);  
			}
			
			
			
		  }
		}
		
		@Override
		protected Object onGetDefaultValue(TypedArray a, int index) {
		  // The default declared in XML is read as a string, matching the string form used in
		  // persistString.
		  return (a.getString(index));
		}

		@Override
		protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
		  // Without restore the declared default is used and persisted; without one the level starts
		  // at "0", meaning level 1. An empty persisted string is also treated as "0".
		  String dd = "0" ;
		  if(restoreValue)
		  {
		   // Restoring reads the persisted string, falling back to the declared default, or to "0"
		   // when none is declared.
		   if(defaultValue == null)
			   dd = getPersistedString("0");
		   else
			   dd = getPersistedString(defaultValue.toString());
		  } 
		  else if(defaultValue != null)
		  {
			  dd = defaultValue.toString();
			  persistString(dd);
		  }
		  
		  if(dd.length() < 1) dd = "0" ;
		  lastValue = Integer.parseInt(dd);
		
		  if(lastValue == 0) lastValue = 1 ;
		  
		}
}
