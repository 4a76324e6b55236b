package net.obletra.fileselector;

/**
 * Wrapper class for the application resources
 */
public final class R {
	
	private R() {}

	public static final class dimen
	{

		private dimen(){}

		public static final int activity_horizontal_margin=2131165259;

		public static final int activity_vertical_margin=2131165260;

	}

	public static final class drawable
	{

		private drawable(){}

		public static final int file=2131230972;

		public static final int filechangeview=2131230973;

		public static final int folder=2131230975;

		public static final int fs_check=2131230976;

		public static final int fs_sort=2131230977;

		public static final int ic_launcher=2131231002;

		public static final int ic_menu_add=2131231006;

		public static final int ico_doc=2131231028;

		public static final int ico_mp3=2131231029;

		public static final int icon_dropbox=2131231030;

		public static final int l_connection=2131231044;

		public static final int l_doc=2131231045;

		public static final int l_docx=2131231046;

		public static final int l_image=2131231047;

		public static final int l_odt=2131231048;

		public static final int l_pdf=2131231049;

		public static final int l_rtf=2131231050;

		public static final int l_settings=2131231051;

		public static final int l_text=2131231052;

		public static final int l_txt=2131231053;

		public static final int l_video=2131231054;

		public static final int l_xls=2131231055;

		public static final int l_xlsx=2131231056;

		public static final int l_xml=2131231057;

		public static final int search=2131231100;

		public static final int up=2131231146;

	}

	public static final class id
	{

		private id(){}

		public static final int Button01=2131296258;

		public static final int EditText01=2131296271;

		public static final int EditTextPassword=2131296272;

		public static final int EditTextRename=2131296273;

		public static final int EditTextURL=2131296274;

		public static final int EditTextUsername=2131296275;

		public static final int EnterURLButton=2131296277;

		public static final int Icon01=2131296281;

		public static final int RenameButton=2131296284;

		public static final int TextView01=2131296291;

		public static final int TextViewBrowseListItemSize=2131296302;

		public static final int action_settings=2131296361;

		public static final int auth_button=2131296439;

		public static final int btnFileOK=2131296495;

		public static final int btnFileSort=2131296496;

		public static final int btnFileView=2131296497;

		public static final int buttonBrowseListBack=2131296541;

		public static final int buttonScanHost=2131296543;

		public static final int checkBoxAnonymous=2131296657;

		public static final int chkItemSelection=2131296660;

		public static final int editText1=2131296804;

		public static final int editTextIP=2131296805;

		public static final int editTextListFileSearch=2131296806;

		public static final int editTextName=2131296807;

		public static final int editTextPassword=2131296808;

		public static final int editTextType=2131296809;

		public static final int editTextUserName=2131296810;

		public static final int email=2131296816;

		public static final int gridlist=2131296853;

		public static final int header=2131296861;

		public static final int imageBrowseListItem=2131296892;

		public static final int imageViewConnect=2131296897;

		public static final int imageViewlistFileListSearch=2131296898;

		public static final int item_icon=2131296923;

		public static final int item_title=2131296924;

		public static final int layout_root=2131296933;

		public static final int list_complex_caption=2131297051;

		public static final int list_complex_title=2131297052;

		public static final int list_header_title=2131297053;

		public static final int list_item_title=2131297055;

		public static final int list_journal=2131297056;

		public static final int listview=2131297057;

		public static final int login=2131297077;

		public static final int login_form=2131297078;

		public static final int login_status=2131297081;

		public static final int login_status_message=2131297082;

		public static final int password=2131297131;

		public static final int progressBarBrowseList=2131297146;

		public static final int progressBarListFileList=2131297147;

		public static final int sign_in_button=2131297266;

		public static final int textUsername=2131297359;

		public static final int textView1=2131297361;

		public static final int textView2=2131297377;

		public static final int textViewBrowseListItem=2131297408;

		public static final int textViewBrowseListItemFileDate=2131297409;

		public static final int textViewBrowseListItemFileName=2131297410;

		public static final int textViewBrowseListItemFilePath=2131297411;

		public static final int textViewBrowseListPath=2131297412;

		public static final int webViewDropBox=2131297544;

	}

	public static final class layout
	{

		private layout(){}

		public static final int activity_drop_box=2131492897;

		public static final int activity_list_sample=2131492901;

		public static final int activity_separated_list_adapter=2131492905;

		public static final int browse_list=2131492934;

		public static final int browse_list_item=2131492935;

		public static final int browse_list_item_bare=2131492936;

		public static final int browse_list_item_grid=2131492937;

		public static final int browse_list_item_temp=2131492938;

		public static final int dropbox=2131492994;

		public static final int enterurl=2131492995;

		public static final int fs_activity_main=2131493012;

		public static final int gridfilelist=2131493014;

		public static final int group_header_item=2131493015;

		public static final int list_complex=2131493021;

		public static final int list_header=2131493022;

		public static final int list_item=2131493023;

		public static final int listfilelist=2131493024;

		public static final int login=2131493025;

		public static final int main=2131493026;

		public static final int notify=2131493050;

		public static final int otherlogin=2131493051;

		public static final int pickhost=2131493055;

		public static final int pickhostlist=2131493056;

		public static final int rename=2131493081;

		public static final int sambamain=2131493085;

		public static final int searchtype=2131493093;

		public static final int target_item=2131493112;

	}

	public static final class menu
	{

		private menu(){}

		public static final int main=2131558407;

		public static final int scan_sd=2131558410;

	}

	public static final class string
	{

		private string(){}

		public static final int PickHost=2131820545;

		public static final int action_forgot_password=2131820595;

		public static final int action_settings=2131820596;

		public static final int action_sign_in_register=2131820597;

		public static final int action_sign_in_short=2131820598;

		public static final int app_name=2131820654;

		public static final int error_field_required=2131820960;

		public static final int error_incorrect_password=2131820961;

		public static final int error_invalid_email=2131820962;

		public static final int error_invalid_password=2131820963;

		public static final int hello=2131821090;

		public static final int hello_world=2131821093;

		public static final int login_progress_signing_in=2131821209;

		public static final int prompt_email=2131821448;

		public static final int prompt_password=2131821449;

		public static final int title_activity_other_login=2131821755;

	}

	public static final class style
	{

		private style(){}

		public static final int AppBaseTheme=2131886087;

		public static final int AppTheme=2131886088;

		public static final int LoginFormContainer=2131886280;

	}

}
