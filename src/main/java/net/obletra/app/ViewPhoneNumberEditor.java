/*
 * An editor that splits a phone number into a country prefix field and a local number field, and
 * joins them back. setNumber() uses CountryManager to find the prefix and shows the rest, while
 * getNumber() reads both fields and asks CountryManager to rebuild the full number. Both cache
 * their pieces in the public string fields.
 */
package net.obletra.app;

import static net.obletra.app.SIMPBackgroundService.*;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ViewPhoneNumberEditor extends LinearLayout 
{
    Context ct;
	public ViewPhoneNumberEditor(Context context) {
		super(context);
        ct=context;
        try
        {
        LayoutInflater.from(context).inflate(R.layout.view_edit_phone_number, this);
        loadViews();
        } catch (Exception e) {sendBugReport(ct,e);}
	}

	public ViewPhoneNumberEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		ct=context;
        try
        {
        LayoutInflater.from(context).inflate(R.layout.view_edit_phone_number, this);
        loadViews();
        } catch (Exception e) {sendBugReport(ct,e);}
	}
public String fullnumber="";
public String number="";
public String prefix="";
	public EditText editPrefix,editNumber;
	/**
	 * Takes the number as everything after the first prefix-length characters, so the prefix must
	 * be the leading part of s.
	 */
	public void setNumber(String s)
	{
		try
		{
		fullnumber = s;
		prefix = CountryManager.getPrefixFromNumber(fullnumber);
	    number = fullnumber.substring(prefix.length());
		editPrefix.setText(prefix);
		editNumber.setText(number);
		} catch (Exception e) {sendBugReport(ct,e);}
	}
	/**
	 * Returns "" when either field is empty or an exception is caught; otherwise the result is
	 * also stored in fullnumber.
	 */
	public String getNumber()
	{
		try
		{
		prefix = editPrefix.getText().toString();
		number = editNumber.getText().toString();
		if(prefix.equals("")||number.equals(""))
			return "";
		fullnumber = CountryManager.fixNumberByPrefix(number,prefix);
		return fullnumber;
		} catch (Exception e) {sendBugReport(ct,e);}
		return "";
	}
	private void loadViews()
	{
		try
		{
			editPrefix = (EditText)findViewById(R.id.txtPhonePrefix);
			editNumber = (EditText)findViewById(R.id.txtPhoneNumber);
		} catch (Exception e) {sendBugReport(ct,e);}
	}
}
