/*
 * Builds an editable profile form from the shared profile structure, fills it from a copy of the
 * user's own profile or of a contact's profile, and writes the edited result back on save.
 * onCreate picks the profile to copy and sets editingNumber, then adds one table row per structure
 * item, giving each input the view id of its field id plus 1000 so populateFields and
 * gatherLiveData can find it again. Profile data travels as newline-separated "id,value" lines,
 * where bit 16384 marks social entries and bit 32768 marks business entries. A gallery or camera
 * avatar is staged as av_n.png and only moved into place by the ChangeProfile task, which saves
 * and then closes the screen. The service's authorizedResume flag, together with skipHint, decides
 * whether coming back to the screen finishes it.
 */
package net.obletra.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

public class ActivityProfileEdit extends Activity
{
	/**
	 * Holds every generated row in build order; the section toggle relies on that order to find
	 * the rows under a header.
	 */
	TableLayout table;
	/**
	 * Working copy of the profile being edited, built as a new object from the stored profile's
	 * fields, so the form edits this copy and changes go back only through ChangeProfile.
	 */
	ObjectProfile tempPr;
	/**
	 * Main-number editor, set only when group_id is -4; saveProfile reads it to detect a number
	 * change.
	 */
	private ViewPhoneNumberEditor vPhone = null;
	/**
	 * True when the intent asks for a new profile; ChangeProfile then adds tempPr to the current
	 * section's list.
	 */
	public boolean isNew = false;
	/**
	 * Path of the staged avatar file, or empty when no new avatar is pending; a non-empty value
	 * makes ChangeProfile install and submit it.
	 */
	String newAvatar = "";
	/**
	 * Number whose profile is edited: the configured number by default, the intent's number when
	 * one is given, and newNumber after a number change.
	 */
	String editingNumber = "";
	Context context;

	/**
	 * Closes the screen when the "SIMPScreenOff" broadcast arrives; onCreate registers it and
	 * onDestroy unregisters it.
	 */
	private final BroadcastReceiver onScreenOff = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try {
				finish();
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ActivityProfileEdit.this.context,e);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onScreenOff);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;

		try {

			// Registered before the form is built, so the screen-off broadcast closes the screen
			// even while setup is still running.
			registerReceiver(onScreenOff,
				new IntentFilter("SIMPScreenOff"));

			setContentView(R.layout.activity_profile_edit);
			table = (TableLayout)this.findViewById(R.id.tblProfileStructure);

			// A loaded own profile is the default. It is copied field by field, so the form works
			// on tempPr rather than on the stored object.
			if (SIMPBackgroundService.currentSIMPUser.myProfile != null)
			{
				tempPr = new ObjectProfile(
						SIMPBackgroundService.currentSIMPUser.myProfile.isAccepted,
						SIMPBackgroundService.currentSIMPUser.myProfile.number,
						SIMPBackgroundService.currentSIMPUser.myProfile.display,
						SIMPBackgroundService.currentSIMPUser.myProfile.bdisplay,
						SIMPBackgroundService.currentSIMPUser.myProfile.sex,
						SIMPBackgroundService.currentSIMPUser.myProfile.bsex,
						SIMPBackgroundService.currentSIMPUser.myProfile.profileString,
						SIMPBackgroundService.currentSIMPUser.myProfile.extension);
			} else {
				// Without a stored profile, the form starts with a single entry. Its id, 49152 +
				// 7, carries both section bits (32768 + 16384), so populateFields reads it as
				// field 7 under either mask, with the configured country as its value.
				tempPr = new ObjectProfile(true,SIMPBackgroundService.settings_number,
					"","","","",Integer.toString(49152+7) + "," + SIMPBackgroundService.settings_country+"\n","");
			}

			editingNumber = SIMPBackgroundService.settings_number;

			// Extras switch the screen to another number. new=true creates an empty profile for
			// that number; otherwise the matching entry of the current section's list is copied.
			Bundle b = getIntent().getExtras();
			if (b != null)
			{
				String numb = b.getString("number");

				isNew = b.getBoolean("new",false);

				if (isNew)
				{
					// The new profile gets group id -4 directly, the same value the extras branch
					// sets on every other profile below.
					tempPr = new ObjectProfile(false,numb,-4,numb,numb,"","","","");
					editingNumber = numb;
				} else {
					if (numb!=null)
					{
						editingNumber = numb;

						// If several entries share the number, the last match wins, because the
						// loop does not stop at the first. With no match, tempPr keeps the
						// own-profile default.
						if (SIMPBackgroundService.currentSIMPUser.inSection == 0)
						{
							for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); cx++)
								if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(cx).number.equals(numb))
								{
									ObjectProfile t = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(cx);
									tempPr = new ObjectProfile(t.isAccepted,t.number,t.display,t.bdisplay,
										t.sex,t.bsex,t.profileString,t.extension);
								}
						} else {
							for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); cx++)
								if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(cx).number.equals(numb))
								{
									ObjectProfile t = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(cx);
									tempPr = new ObjectProfile(t.isAccepted,t.number,t.display,t.bdisplay,
										t.sex,t.bsex,t.profileString,t.extension);
								}
						}
					}
				}

				// Any extras bundle marks the profile with group id -4, even without a number.
				// That selects the per-number avatar file, adds the main-number row and routes the
				// save through the per-number branch of ChangeProfile.
				tempPr.group_id = -4;
			}

			// inSampleSize 1 decodes the avatar at full size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize=1;
			// Avatar path: av_p.png by default, av_b.png in section 1, and au_<number>.png when
			// group_id is -4. ChangeProfile uses the same rules when it installs a new avatar.
			String av_file = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_p.png";

			if(SIMPBackgroundService.currentSIMPUser.inSection==1) av_file = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_b.png";

			if (tempPr.group_id==-4) av_file = SIMPBackgroundService.main_path + "au_" + tempPr.number + ".png";

			if (new File(av_file).exists())
			{
				Bitmap bmp = BitmapFactory.decodeFile(av_file, options);
				ImageView img = (ImageView) this.findViewById(R.id.imgAvatar);
				img.setImageBitmap(bmp);
			}

			// An av_n.png that is already staged overrides the shown avatar and becomes the
			// pending one, so saving installs it.
			if (new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_n.png").exists())
			{
				newAvatar = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_n.png";
				Bitmap bmp = BitmapFactory.decodeFile(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_n.png", options);
				ImageView img = (ImageView) this.findViewById(R.id.imgAvatar);
				img.setImageBitmap(bmp);
			}

			// Only for the device's own number, a button fills the form from the other section's
			// entries: setBusiness in section 0, setSocial otherwise. Its label names that other
			// section.
			if (editingNumber.equals(SIMPBackgroundService.mobile))
			{
				TableRow tableRow = new TableRow(this);
				tableRow.setVisibility(View.VISIBLE);

				Button btnCopyProfile = new Button(this);
				btnCopyProfile.setVisibility(View.VISIBLE);

				String tf = getString(R.string.sociallc);

				if (SIMPBackgroundService.currentSIMPUser.inSection == 0)
					tf = getString(R.string.worklc);

				btnCopyProfile.setText(getString(R.string.copyfrom) + " " + tf);

				btnCopyProfile.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
							setBusiness();
						} else {
							setSocial();
						}
					}
				});

				tableRow.addView(btnCopyProfile);
				// The span is set after addView, because only then does the button carry
				// TableRow.LayoutParams; before that getLayoutParams returns null.
				TableRow.LayoutParams par2 = (TableRow.LayoutParams) btnCopyProfile.getLayoutParams();
				par2.span = 2;
				btnCopyProfile.setLayoutParams(par2);

				table.addView(tableRow);
			}

			// The main-number editor gets id 999, below the 1000-based ids of structure fields, so
			// populateFields and gatherLiveData never touch it; saveProfile reaches it through
			// vPhone.
			if (tempPr.group_id==-4)
			{

					TableRow tableRow = new TableRow(this);
					tableRow.setVisibility(View.VISIBLE);

					TextView txtLabelMain = new TextView(this);
					txtLabelMain.setVisibility(View.VISIBLE);
					txtLabelMain.setText(getString(R.string.mainnumber));
					txtLabelMain.setTextColor(Color.BLACK);

					tableRow.addView(txtLabelMain);

					ViewPhoneNumberEditor vePhoneNumberEditor = new ViewPhoneNumberEditor(this);
					vePhoneNumberEditor.setVisibility(View.VISIBLE);
					vePhoneNumberEditor.setTag(999);
					vePhoneNumberEditor.setId(999);
					vePhoneNumberEditor.setNumber(tempPr.number);
					tableRow.addView(vePhoneNumberEditor);

					table.addView(tableRow);
					vPhone = vePhoneNumberEditor;

			}

			// open sets the visibility of rows that follow a header. It stays true until the
			// second header, so only the first section starts expanded. idChange shifts field ids
			// into the view-id range.
			boolean open = true;
			boolean firstSection = true;
			int idChange = 1000;

			for (int cx=0;cx< SIMPBackgroundService.profileStructure.items.size();cx++)
			{
				TableRow tblRowItem = new TableRow(this);
				// Each row takes the current open state; a header row changes that state before
				// later rows are built.
				tblRowItem.setVisibility((open==true)?View.VISIBLE:View.GONE);

				DataProfileStructure.Item prs = SIMPBackgroundService.profileStructure.items.get(cx);

				TextView txtLabel = new TextView(this);
				txtLabel.setVisibility(View.VISIBLE);
				txtLabel.setText(prs.label);
				txtLabel.setTextColor(Color.BLACK);

				// The plus prefix marks a row that starts hidden until the field whose id equals
				// hideBefore has text.
				if (prs.hideBefore > 0)
				{
					txtLabel.setText("+ " + prs.label);
				}

				// check if is a section header

				if (prs.id==0)
				{
					// Header rows span both columns and are tagged "header", which the toggle
					// handler uses as its stop marker.
					tblRowItem.addView(txtLabel);
					TableRow.LayoutParams par2 = (TableRow.LayoutParams) txtLabel.getLayoutParams();
					par2.span = 2;
					txtLabel.setLayoutParams(par2);

					txtLabel.setTextColor(Color.BLACK);
					tblRowItem.setTag("header");
					tblRowItem.setBackgroundColor(0x40808080);
					txtLabel.setTypeface(null, Typeface.BOLD);

					table.addView(tblRowItem);

					// only the first section starts expanded
					if (!firstSection) open = false;
					// The header itself stays visible even when its section starts collapsed.
					tblRowItem.setVisibility(View.VISIBLE);

					// The button's own text, + or -, is the only record of whether its section is
					// open.
					Button btnToggleSection = new Button(this);
					if (open==false) btnToggleSection.setText("+"); else
						btnToggleSection.setText("-");

					btnToggleSection.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Button b = (Button)v;

							boolean opened = true;

							if (b.getText().equals("+"))
							{ b.setText("-"); opened = true; }
							else
							{ b.setText("+"); opened = false; }

							// Finds this header among the table's children, then hides or shows
							// each following child until a row tagged "header". Example: with
							// children [header A, f1, f2, header B, f3], toggling A changes only
							// f1 and f2. Opening a section also shows rows that hideBefore had
							// hidden.
							TableRow belongingRow = (TableRow) v.getParent();

							for (int cx = 0; cx < table.getChildCount(); cx++)
							{
								if (table.getChildAt(cx) == belongingRow)
								{
									for (int dx = cx+1; dx < table.getChildCount(); dx++)
									{
										if (table.getChildAt(dx).getClass()==TableRow.class)
										{
											if (table.getChildAt(dx).getTag()!=null)
												if (table.getChildAt(dx).getTag().toString().equals("header")) break;
										}

										table.getChildAt(dx).setVisibility((opened==true)?View.VISIBLE:View.GONE);
									}

									break;
								}
							}

						}
					});

					// The toggle goes in front of the label only for sections that start
					// collapsed, so the first section gets no toggle button.
					if (open==false) tblRowItem.addView(btnToggleSection,0);

					firstSection = false;

				} else {

					// Field ids may carry section bits; subtracting 32768 and then 16384 leaves
					// the plain id. Example: 16391 becomes 7, and with idChange 1000 the view id
					// is 1007.
					int fid = prs.id;

					if (fid>=32768) fid-=32768;
					if (fid>=16384) fid-=16384;

					fid+= idChange;

					// A custom field puts an editable EditText in the label column so the user can
					// name the entry; populateFields and gatherLiveData read it as child 0 of the
					// row.
					if (prs.type.equals("custom"))
					{
						EditText editRow = new EditText(this);
						editRow.setVisibility(View.VISIBLE);
						editRow.setSingleLine();

						tblRowItem.addView(editRow);
					} else tblRowItem.addView(txtLabel);

					if (prs.type.equals("phone"))
					{
						final ViewPhoneNumberEditor vePhoneNumberEditor = new ViewPhoneNumberEditor(this);
						vePhoneNumberEditor.setVisibility(View.VISIBLE);
						vePhoneNumberEditor.setTag(fid);
						vePhoneNumberEditor.setId(fid);
						// Typing here shows every row whose hideBefore equals this field's id, and
						// emptying the field hides them again. The tag minus 1000 gives back the
						// field id, and each dependent row is reached through its input's view id,
						// item id plus 1000.
						vePhoneNumberEditor.editNumber.addTextChangedListener(new TextWatcher() {
							@Override
							public void afterTextChanged(Editable s) {
								int tid = (int) vePhoneNumberEditor.getTag() - 1000;
								for (int ax = 0; ax < SIMPBackgroundService.profileStructure.items.size(); ax++)
									if (SIMPBackgroundService.profileStructure.items.get(ax).hideBefore == tid) {
										int ftid = SIMPBackgroundService.profileStructure.items.get(ax).id + 1000;
										if (s.toString().equals("")) ((View) findViewById((int) ftid).getParent()).setVisibility(View.GONE);
										else
											((View) findViewById((int) ftid).getParent()).setVisibility(View.VISIBLE);
									}
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
							}
						});

						tblRowItem.addView(vePhoneNumberEditor);

					} else {

						// Country, email, text and custom fields share a single-line EditText with
						// the same reveal watcher.
						if (prs.type.equals("country") || prs.type.equals("email") ||
								prs.type.equals("text") || prs.type.equals("custom"))
						{
							final EditText editRow = new EditText(this);
							editRow.setVisibility(View.VISIBLE);
							editRow.setTag(fid);
							editRow.setId(fid);
							editRow.setSingleLine();

							editRow.addTextChangedListener(new TextWatcher() {
								@Override
								public void afterTextChanged(Editable s) {
									int tid = (int) editRow.getTag() - 1000;
									for (int ax = 0; ax < SIMPBackgroundService.profileStructure.items.size(); ax++)
										if (SIMPBackgroundService.profileStructure.items.get(ax).hideBefore == tid) {
											int ftid = SIMPBackgroundService.profileStructure.items.get(ax).id + 1000;
											if (s.toString().equals("")) ((View) findViewById((int) ftid).getParent()).setVisibility(View.GONE);
											else
												((View) findViewById((int) ftid).getParent()).setVisibility(View.VISIBLE);
										}
								}

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								}

								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
								}
							});

							tblRowItem.addView(editRow);

						} else if (prs.type.equals("date"))
						{
							DatePicker dt = new DatePicker(this);
							dt.setVisibility(View.VISIBLE);
							// The view id is the only link populateFields and gatherLiveData use
							// to reach the picker; it has no tag or watcher, so it never reveals
							// dependent rows.
							dt.setId(fid);

							tblRowItem.addView(dt);

						} else if (prs.type.equals("options"))
						{
							RadioGroup rGroup = new RadioGroup(this);
							rGroup.setVisibility(View.VISIBLE);

							// typeExtras lists value/label pairs separated by slashes and is read
							// two parts at a time; each button's tag holds the stored value.
							// Example: "m/Male/f/Female" gives buttons Male and Female with tags m
							// and f.
							String[] o = prs.typeExtras.split("/");

							for (int colCnt = 0; colCnt < o.length; colCnt+=2)
							{
								String val = o[colCnt+0];
								String label = o[colCnt+1];

								RadioButton rb = new RadioButton(this);
								rb.setVisibility(View.VISIBLE);
								rb.setText(label);
								rb.setTag(val);
								rb.setId(fid);
								rb.setTextColor(Color.BLACK);
								rGroup.addView(rb);
							}

							rGroup.setId(fid);

							tblRowItem.addView(rGroup);

						}
					}

					// Rows that depend on another field start hidden, even inside an open section.
					if (prs.hideBefore > 0)
					{
						tblRowItem.setVisibility(View.GONE);
					}

					table.addView(tblRowItem);
				}
			}

			// Fills the form from the current section's entries: bit 16384 in section 0, bit 32768
			// otherwise.
			if(SIMPBackgroundService.currentSIMPUser.inSection == 0)
				setSocial();
			else
				setBusiness();

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(context,e);
		}
	}


	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;
	private static final int RESULT_TAKE_IMAGE = 2;
	public String cam_pic = "";

	/**
	 * A camera result is accepted whenever the capture file exists, regardless of resultCode. A
	 * gallery result needs RESULT_OK and data. The chosen image is scaled to 720 by
	 * ImageCache.loadScaled, shown, and written as PNG to av_n.png, which then becomes the pending
	 * avatar.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		try {
			String pic = "";

			if(requestCode==RESULT_TAKE_IMAGE)
			{
				if (new File(cam_pic).exists())
				{
					pic = cam_pic;
				} else return;

			}

			if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data)
			{
				Uri selectedImage = data.getData();
				// The picked item's file path is read from the MediaStore DATA column of the
				// returned URI.
				String[] filePathColumn = {MediaStore.Images.Media.DATA};

				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				try {
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					pic = cursor.getString(columnIndex);
				} finally {
					cursor.close();
				}
			}

			if (pic.length() == 0) return;
			else {

				// Cleared before the file is written, so if loading or writing throws, no
				// half-written file is treated as pending.
				newAvatar = "";

				BitmapDrawable scaledPicture = ImageCache.loadScaled(pic,720,"");
				ImageView img = (ImageView) this.findViewById(R.id.imgAvatar);
				img.setImageDrawable(scaledPicture);

				FileOutputStream out = new FileOutputStream(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_n.png");
				// PNG is lossless, so the quality value 90 has no effect on the output.
				scaledPicture.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();

				newAvatar = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_n.png";
			}
		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(context,e);
		}

	}


	/**
	 * Needs permission 101. Without it, the method asks for the permission and marks the leave as
	 * expected so onResume does not close the screen. With it, it checks that some activity
	 * handles image capture, names a timestamped JPEG in the images folder as cam_pic, and passes
	 * that file as the capture output.
	 */
	public void camAvatar(View view)
	{
		try {

			if (ActivityGetPermissions.havePermission(context,101))
			{

				PackageManager packageManager = this.getPackageManager();
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				List activities = packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);

				boolean isIntentSafe = activities.size() > 0;

				if (!isIntentSafe) {
					SIMPBackgroundService.MessageBoxSimple("No camera application found on your device!", this);
				} else {

					cam_pic = SIMPBackgroundService.global_path_images + "/camera_avatar_" +
					SIMPBackgroundService.settings_number + "_" +new Date().getTime() + ".jpg";

					File photo = new File(cam_pic);

					// From API 24, plain file URIs cannot be handed to another app, so a
					// FileProvider content URI is used instead.
					if (Build.VERSION.SDK_INT < 24) {
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
					} else {
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							FileProvider.getUriForFile(ActivityProfileEdit.this, "net.obletra.app.fileprovider", photo));
					}

					// skipHint keeps onUserLeaveHint from clearing authorizedResume while the
					// camera app is in front.
					skipHint = true;
					startActivityForResult(cameraIntent, RESULT_TAKE_IMAGE);
				}

			} else {

				skipHint = true;
				SIMPBackgroundService.authorizedResume = true;
				ActivityGetPermissions.askPermission(context, 101);

			}

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(context,e);
		}

	}

	/**
	 * Closes the screen unless authorizedResume is set. onUserLeaveHint clears the flag when the
	 * user leaves without skipHint, so returning from elsewhere ends the edit.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		if (!SIMPBackgroundService.authorizedResume)
			finish();

	}

	public void selectAvatar(View view)
	{
	    try {
			Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			skipHint = true;
			startActivityForResult(i, RESULT_LOAD_IMAGE);

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(context,e);
		}
	}

	/**
	 * Set just before this screen starts another activity on purpose; the next onUserLeaveHint
	 * consumes it and always resets it.
	 */
	public boolean skipHint = false;

	@Override
	public void onUserLeaveHint(){
		super.onUserLeaveHint();

		if (!skipHint) SIMPBackgroundService.authorizedResume = false;

		skipHint=false;
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// Discards the staged avatar and finishes, the same as the cancel button.
		cancel(table);

		SIMPBackgroundService.authorizedResume = true;
	}


	/**
	 * Called by ChangeProfile once saving is done; sets authorizedResume before finishing, as
	 * cancel does.
	 */
	public void finishMe() { SIMPBackgroundService.authorizedResume = true; finish(); }

	/**
	 * Reads the form into profileData. For group_id -4, compares the main-number editor with
	 * editingNumber: a different, non-empty number sets changeNumber, otherwise newNumber falls
	 * back to editingNumber. Example: editingNumber 555 and editor 556 give changeNumber true and
	 * newNumber 556. ChangeProfile then works from these fields.
	 */
	public void saveProfile(View view)
	{
		try {

			// Runs here on the UI thread because it reads views, which doInBackground must not do.
			profileData = gatherLiveData();

			if (tempPr.group_id==-4)
			{
			   if (vPhone!=null)
			   {
			 	  newNumber = vPhone.getNumber();
				  if (!newNumber.equals(editingNumber) && !newNumber.equals(""))
				  {
				  	changeNumber = true;
				  } else newNumber = editingNumber;
			   }
			}

			new ChangeProfile().execute();

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(context,e);
		}
	}

	/**
	 * Deletes the staged avatar so onCreate does not show it and a later save does not install it.
	 */
	public void cancel(View view)
	{
		File temp = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_n.png");
		if (temp.exists()) temp.delete();

		SIMPBackgroundService.authorizedResume = true;

		finish();
	}

	/**
	 * Walks tempPr's profile string line by line. For each "id,value" line whose id shares a bit
	 * with mask, it strips both section bits, finds the structure item with that id, writes the
	 * value into view id plus 1000, and shows that row. Lines with fewer than two comma parts are
	 * skipped. Example: "16391,Paris" with mask 16384 fills view 1007 when item 7 exists.
	 */
	public void populateFields(int mask)
	{
		String profileData = tempPr.profileString;

		String[] pD = profileData.split("\n");

		for (int cnt = 0; cnt < pD.length; cnt++)
		{
			String pTup = pD[cnt];

			String[] pT = pTup.split(",");

			if (pT.length >= 2) {
				int profileSection = Integer.parseInt(pT[0]);

				// A line carrying both bits matches either mask.
				if (((int)(profileSection & mask))!=0)
				{
					if (profileSection>=32768) profileSection-=32768;
					if (profileSection>=16384) profileSection-=16384;

					for (int cx=0;cx<SIMPBackgroundService.profileStructure.items.size();cx++)
						if (SIMPBackgroundService.profileStructure.items.get(cx).id==profileSection)
						{
							String prs = SIMPBackgroundService.profileStructure.items.get(cx).type;

							View v = findViewById(profileSection+1000);

							if (v!=null)
							{
								if (prs.equals("phone"))
								{
									ViewPhoneNumberEditor e = (ViewPhoneNumberEditor)v;
									e.setNumber(pT[1]);
								} else if (prs.equals("country") ||
									prs.equals("text") || prs.equals("email"))
								{
									EditText e = (EditText)v;
									// Everything after the first comma is used, so these values
									// may themselves contain commas.
									e.setText(pTup.substring(pTup.indexOf(',') + 1));
								} else if (prs.equals("custom"))
								{
									EditText e = (EditText)v;
									// Custom lines hold id, label and value: the value is
									// everything after the second comma, and the label goes into
									// the row's first EditText.
									e.setText(pT.length > 2 ? pTup.split(",", 3)[2] : "");
									EditText ed = (EditText)((TableRow)e.getParent()).getChildAt(0);
									ed.setText(pT[1]);
								} else if (prs.equals("options"))
								{
									RadioGroup e = (RadioGroup)v;

									for (int qx=0;qx<e.getChildCount();qx++)
									{
										if (e.getChildAt(qx).getTag()!=null)
										{
											String vvl = ((RadioButton)e.getChildAt(qx)).getTag().toString();
											// Radio buttons are matched by the stored value kept
											// in their tag.
											if (vvl.equals(pT[1])) { ((RadioButton)e.getChildAt(qx)).setChecked(true); }
										}
									}
								} else if (prs.equals("date"))
								{
									DatePicker dp = (DatePicker)v;
									// Dates are stored as year-month-day with a 1-based month,
									// while DatePicker months are 0-based, hence the minus one.
									// Example: "1990-3-15" sets 15 March 1990.
									String[] dd = pT[1].split("-");
									if (dd.length==3)
										dp.init(Integer.parseInt(dd[0]),Integer.parseInt(dd[1])-1,Integer.parseInt(dd[2]),null);
								}

								// A filled row is shown even if hideBefore hid it or its section
								// is collapsed.
								TableRow tblRow = (TableRow)v.getParent();
								tblRow.setVisibility(View.VISIBLE);
							}
						}
				}
			}
		}
	}


	public void setSocial()
	{
		try {

			// A malformed id in the profile string makes parseInt throw; the exception is reported
			// rather than ending the screen.
			populateFields(16384);

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(context,e);
		}
	}

	public void setBusiness()
	{
		try {

			// Same as setSocial, but for entries with the business bit 32768.
			populateFields(32768);

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(context,e);
		}
	}

	/**
	 * Builds the new profile string from the form. For a number other than the own one, each field
	 * is written with both section bits, adding 49152 to its id. For the own number, only the
	 * current section's bit is used, and the other section's entries are first copied from tempPr,
	 * so saving one section keeps the other. It also stores field 1's text in display. On an
	 * exception, the string built so far is returned.
	 */
	public String gatherLiveData()
	{
		String tmpProfileStr = "";

		try {

			// section bits used for the fields on screen; both sections unless this is the own number
			int mask = 32768 + 16384;

			if (tempPr.number.equals(SIMPBackgroundService.mobile))
			{
				// In section 0 the form holds social entries, so business entries (32768) are
				// carried over; in section 1 the roles swap.
				int inc = 32768;
				mask = 16384;

				if (SIMPBackgroundService.currentSIMPUser.inSection == 1) {
					mask = 32768;
					inc = 16384;
				}

				String profileData = tempPr.profileString;

				tmpProfileStr = "";

				String[] pD = profileData.split("\n");

				// keep the entries of the other section unchanged
				for (int cnt = 0; cnt < pD.length; cnt++)
				{
					String pTup = pD[cnt];

					String[] pT = pTup.split(",");

					if (pT.length >= 2) {
						int profileSection = Integer.parseInt(pT[0]);
						if (((int) (profileSection & inc)) != 0) {
							if (profileSection >= 32768) profileSection -= 32768;
							if (profileSection >= 16384) profileSection -= 16384;

							// Re-encodes each carried entry with only the other section's bit.
							// Example: in section 0, "49159,FR" is kept as "32775,FR", and the
							// form then adds field 7 as 16391.
							tmpProfileStr += Integer.toString(profileSection + inc) + "," + pTup.substring(pTup.indexOf(',') + 1) + "\n";
						}
					}
				}
			}

			for (int cx=0;cx<SIMPBackgroundService.profileStructure.items.size();cx++)
			{
				DataProfileStructure.Item prs = SIMPBackgroundService.profileStructure.items.get(cx);
				String type = prs.type;

				// Example: item 7 in section 0 on the own number gives 16391; for any other number
				// it gives 49159.
				int idToUse = prs.id + mask;

				View v = findViewById(prs.id + 1000);

				if (v!=null)
				{

					if (type.equals("phone"))
					{
						ViewPhoneNumberEditor e = (ViewPhoneNumberEditor)v;
						String val = e.getNumber();
						// Empty phone and text values are left out, while custom, options and date
						// fields always write a line, the date being whatever the picker shows.
						if (!"".equals(val)) tmpProfileStr+= Integer.toString(idToUse) + "," + val + "\n";

					} else if (type.equals("country") || type.equals("email") ||
						type.equals("text"))
					{
						EditText e = (EditText)v;

						// Field 1 also becomes the display name passed to setNewProfile.
						if (prs.id == 1) display = e.getText().toString();
						if (!e.getText().toString().equals("")) tmpProfileStr+= Integer.toString(idToUse) + "," + e.getText().toString() + "\n";

					} else if (type.equals("custom"))
					{
						EditText e = (EditText)v;
						String editText = e.getText().toString();
						EditText ed = (EditText)((TableRow)e.getParent()).getChildAt(0);
						String editLeft = ed.getText().toString();
						// Custom entries are written even when both the label and the value are
						// empty.
						tmpProfileStr += Integer.toString(idToUse) + "," + editLeft + "," + editText + "\n";
					} else if (type.equals("options"))
					{
						RadioGroup e = (RadioGroup)v;

						for (int qx=0;qx<e.getChildCount();qx++)
						{
							if (e.getChildAt(qx).getTag()!=null)
							{
								RadioButton rd = (RadioButton)e.getChildAt(qx);
								if (rd.isChecked())
								{
									String vvl = rd.getTag().toString();
									tmpProfileStr += Integer.toString(idToUse) + "," + vvl + "\n";
								}
							}
						}
					} else if (type.equals("date"))
					{
						DatePicker e = (DatePicker)v;
						// Adding one turns the picker's 0-based month into the 1-based form
						// populateFields expects.
						tmpProfileStr += Integer.toString(idToUse) + "," +
							e.getYear() + "-" + (e.getMonth() + 1) + "-" + e.getDayOfMonth() + "\n";
					}
				}
			}

		} catch (Exception e) {
			SIMPBackgroundService.sendBugReport(context,e);
		}

		return tmpProfileStr;
	}

	/**
	 * Inputs for ChangeProfile, filled by saveProfile and gatherLiveData on the UI thread before
	 * the task starts.
	 */
	String profileData = "";
	boolean changeNumber = false;
	String display = "";
	String newNumber = "";

	/**
	 * Applies the save off the UI thread while a progress dialog names each stage, then closes the
	 * screen in onPostExecute.
	 */
	private class ChangeProfile extends AsyncTask<String, Integer, String> {
		private ProgressDialog pgd;

		@Override
		protected String doInBackground(String... params)
		{
			publishProgress(1);

			if (isNew)
			{
				// For a new profile, the number is scanned first and tempPr itself is then added
				// to the current section's list, so the loop below finds it by editingNumber and
				// sets its profile string.
				SIMPBackgroundService.scanProfiles(editingNumber + ":",SIMPBackgroundService.currentSIMPUser.inSection);

				if (SIMPBackgroundService.currentSIMPUser.inSection==0)
					SIMPBackgroundService.currentSIMPUser.socialProfiles.add(tempPr);
				else
					SIMPBackgroundService.currentSIMPUser.businessProfiles.add(tempPr);

			}

			// Every entry with editingNumber gets the new string, and on a number change the new
			// number too; the old contact is then deleted and the new number scanned.
			if (tempPr.group_id == -4)
			{
				if(SIMPBackgroundService.currentSIMPUser.inSection==0)
				{
					for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.socialProfiles.size(); cx++)
						if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(cx).number.equals(editingNumber))
						{
							ObjectProfile t = SIMPBackgroundService.currentSIMPUser.socialProfiles.get(cx);

							t.setProfileString(profileData);

							if (changeNumber)
							{
								t.number = newNumber;
							}
						}
				} else {

					for (int cx = 0; cx < SIMPBackgroundService.currentSIMPUser.businessProfiles.size(); cx++)
						if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(cx).number.equals(editingNumber))
						{
							ObjectProfile t = SIMPBackgroundService.currentSIMPUser.businessProfiles.get(cx);

							t.setProfileString(profileData);

							if (changeNumber)
							{
								t.number = newNumber;
							}
						}
				}

				if (changeNumber)
				{
					publishProgress(2);

					if (SIMPBackgroundService.currentSIMPUser.inSection == 0) {
						SIMPBackgroundService.deleteContact(editingNumber);
					} else SIMPBackgroundService.deleteBusContact(editingNumber);

					SIMPBackgroundService.scanProfiles(newNumber + ":" +
						newNumber, SIMPBackgroundService.currentSIMPUser.inSection);

					// Later steps, setNewProfile in particular, then use the new number.
					editingNumber = newNumber;
				}

			} else
			{
				// Own-profile save: the string goes to myProfile and to every social, business and
				// directory entry that carries the own number, so all of these copies match.
				if (SIMPBackgroundService.currentSIMPUser.myProfile != null)
					SIMPBackgroundService.currentSIMPUser.myProfile.setProfileString(profileData);

				for (int cx=0;cx<SIMPBackgroundService.currentSIMPUser.socialProfiles.size();cx++)
					if (SIMPBackgroundService.currentSIMPUser.socialProfiles.get(cx).number.equals(SIMPBackgroundService.mobile))
						SIMPBackgroundService.currentSIMPUser.socialProfiles.get(cx).setProfileString(profileData);

				for (int cx=0;cx<SIMPBackgroundService.currentSIMPUser.businessProfiles.size();cx++)
					if (SIMPBackgroundService.currentSIMPUser.businessProfiles.get(cx).number.equals(SIMPBackgroundService.mobile))
						SIMPBackgroundService.currentSIMPUser.businessProfiles.get(cx).setProfileString(profileData);

				for (int cx=0;cx<SIMPBackgroundService.currentSIMPUser.directoryProfiles.size();cx++)
					if (SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(cx).number.equals(SIMPBackgroundService.mobile))
						SIMPBackgroundService.currentSIMPUser.directoryProfiles.get(cx).setProfileString(profileData);
			}

			// The staged file replaces the target avatar by delete then rename, using the same
			// path rules as onCreate. It is submitted with type 1 in section 1, otherwise with
			// type 2 for group -4 and type 0 for the rest.
			if (!newAvatar.equals(""))
			{
				publishProgress(3);

				File npic = new File(newAvatar);

				String tmpAvPath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_p.png";
				if(SIMPBackgroundService.currentSIMPUser.inSection==1) tmpAvPath = SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_b.png";

				if (tempPr.group_id==-4)
					tmpAvPath = SIMPBackgroundService.main_path + "au_" + tempPr.number + ".png";

				File pic = new File(tmpAvPath);
				pic.delete(); npic.renameTo(pic);

				int avaType = 2;
				if(SIMPBackgroundService.currentSIMPUser.inSection==1) avaType = 1; // business
				else if(tempPr.group_id!=-4) avaType = 0; // social

				SIMPBackgroundService.submitPAvatar(tmpAvPath,tempPr.number,avaType);

				// myProfile's bitmap is dropped and loaded again so it reflects the new file.
				if (SIMPBackgroundService.currentSIMPUser.myProfile != null)
				{
					SIMPBackgroundService.currentSIMPUser.myProfile.clearBitmap();
					SIMPBackgroundService.currentSIMPUser.myProfile.loadBitmap();
				}
			}

			publishProgress(4);

			// display, taken from field 1 by gatherLiveData, is passed for both display arguments
			// before the profile data is saved.
			SIMPBackgroundService.setNewProfile(editingNumber,display,display,profileData);
			SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.PROFILE,"0");

			// Removes any staged file still left, for example when no avatar was installed.
			File temp = new File(SIMPBackgroundService.main_path + SIMPBackgroundService.ttid + "/av_n.png");
			if (temp.exists()) temp.delete();

			publishProgress(5);

			return "";
		}

		/**
		 * Maps each stage number sent by doInBackground to a dialog message.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			String tmp = "";

			switch (values[0]) {
				case 1:
					tmp = getString(R.string.creatinganewprofile);
					break;
				case 2:
					tmp = getString(R.string.changingmainnumber);
					break;
				case 3:
					tmp = getString(R.string.savingnewavatar);
					break;
				case 4:
					tmp = getString(R.string.savingnewavatar);
					break;
				case 5:
					tmp = getString(R.string.done);
					break;
			}

			pgd.setMessage(tmp);
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismisses the dialog and closes the screen through finishMe.
			pgd.cancel();

			finishMe();
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before doInBackground, so pgd exists before the first progress
			// update arrives.
			pgd = new ProgressDialog(context);
			pgd.setMessage(getString(R.string.pleasewait));
			pgd.setIndeterminate(true);
			pgd.show();
		}
	}

}
