/*
 * Holds shared display labels, extension lists for each file category, a Dropbox root path and a
 * list size limit.
 */
package net.syterio.constant;

public class Constant
{

	public static final String STRING_IMAGES 			= "Images";
	public static final String STRING_MUSIC 			= "Music";
	public static final String STRING_DOCUMENTS 		= "Documents";
	public static final String STRING_ALL 				= "All";
	public static final String STRING_VIDEOS 			= "Videos";
	public static final String STRING_LOCALFILES 		= "Local Files";
	public static final String STRING_REMOTESOURCES 	= "Remote Source";
	public static final String STRING_DROPBOX 			= "Drop Box";
	public static final String STRING_GOOGLEDRIVE 		= "Google Drive";
	
	public static final String STRING_NETWORK 			= "Network";

	/**
	 * Each extension is wrapped in pipes on both sides, so a whole entry such as "|.png|" can be
	 * matched without hitting a prefix like ".pn". ".wma" appears in both the music and video
	 * lists.
	 */
	public static final String IMAGES_TYPE = "|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|";
	public static final String MUSIC_TYPE = "|.aif|.iff|.m3u|.m4a|.mid|.mp3|.mpa|.ra|.wav|.wma|.ogg|";
	public static final String VIDEOS_TYPE = "|.3g3|.mpeg|.mpg|.mp4|.3gp|.wmv|.wma|.rmvb|.ogm|.mkv|.asf|.asx|.avi|.flv|.m4v|.mov|.rm|.srt|.swf|.vob|";
	public static final String DOCUMENTS_TYPE = "|.doc|.docx|.odt|.rtf|.tex|.txt|.pdf|.xls|.xlsx|";
	public static final String ALL_TYPE = "";
	
	
	public static final String DROPBOXPATH 			= "/";
	
	public static final int LIST_SIZE 				= 100000;
}
