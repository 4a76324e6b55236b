/*
 * Renders each BrowseItemOptions as one list row: a checkbox tied to the item's checked flag, the
 * name, a shortened parent path, the date and size, and an icon or thumbnail chosen from the file
 * extension. The three thumbnail loaders are static, so the first construction builds them with
 * the application context and every later adapter reuses them. Row appearance depends on the
 * static flags ListFileListNew.withThumbnails and withMultiSelect, read afresh on every getView
 * call, so changing a flag and re-rendering updates every row.
 */
package net.obletra.fileselector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BrowseFileArrayAdapter extends ArrayAdapter<BrowseItemOptions>{
	private Context context;
    private int layoutResId;
    private List<BrowseItemOptions> items;
    /**
     * Static so one loader of each kind outlives the adapters; BrowseFileList builds a new adapter
     * for every directory it lists.
     */
    public static ImageLoader imageLoader;
    public static VideoLoader videoLoader;
    public static MP3ThumbnailLoader mp3ThumbLoader;
    public BrowseFileArrayAdapter(Context context, int layoutResourceId, List<BrowseItemOptions> items) {
        super(context,layoutResourceId, items);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = items;
        if(imageLoader==null)
            imageLoader = new ImageLoader(context.getApplicationContext());
        if(videoLoader==null){
        	videoLoader = new VideoLoader(this.context.getApplicationContext());
        }
        
        if(mp3ThumbLoader==null){
        	mp3ThumbLoader=new MP3ThumbnailLoader(this.context.getApplicationContext());
        }
    }
    /**
     * Reads straight from the list passed in, so indexes follow whatever order the caller sorted
     * that list into.
     */
    public BrowseItemOptions getItem(int i)
    {
        return items.get(i);
    }
    
   
    /**
     * One listener shared by every row; it finds the item through the checkbox tag, not a captured
     * position, so a recycled row writes to the item it currently shows.
     */
    CompoundButton.OnCheckedChangeListener cblisten = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			BrowseItemOptions tag = (BrowseItemOptions)buttonView.getTag();
			if(tag!=null){
				tag.setChecked(isChecked);
			}
		}
    };
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try{
	        // Inflates a row only when no recycled view is offered; otherwise convertView is
	        // reused and its fields are overwritten below.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(layoutResId, null);
	        }
	
	        BrowseItemOptions o = items.get(position);
	        if (o != null) {
	        	CheckBox cb = (CheckBox)v.findViewById(R.id.chkItemSelection);
	            TextView tvName = (TextView) v.findViewById(R.id.textViewBrowseListItemFileName);
	            TextView tvPath = (TextView) v.findViewById(R.id.textViewBrowseListItemFilePath);
	            TextView tvDate = (TextView) v.findViewById(R.id.textViewBrowseListItemFileDate);
	            TextView tvSize = (TextView) v.findViewById(R.id.TextViewBrowseListItemSize);
	            ImageView ivThumb = (ImageView) v.findViewById(R.id.imageBrowseListItem);
	            if (ListFileListNew.withThumbnails == false) {
	            	ivThumb.setVisibility(View.INVISIBLE);
	            }else{
	            	ivThumb.setVisibility(View.VISIBLE);
	            }
	            cb.bringToFront();
	            String extension="";
	            // The extension is wrapped in pipes so contains() below matches only a whole
	            // entry: "/sdcard/a.mp3" gives "|.mp3|", while a partial such as "|.mp|" matches
	            // nothing. Folders (type 0) and paths whose last dot is at index 0 get no
	            // extension.
	            if(o.getFileType()!=0 && o.getFilePath().lastIndexOf(".")>0){
	            	extension="|"+o.getFilePath().substring(o.getFilePath().lastIndexOf("."))+"|";
	            }
	            
	            // The tag is set before setChecked because a recycled row still carries cblisten
	            // and setChecked may fire it; the listener then writes this item's own value back
	            // to it instead of changing the previous item.
	            cb.setTag(o);
	            cb.setChecked(o.isChecked());
	            cb.setOnCheckedChangeListener(cblisten);
	            
	            cb.setVisibility(View.VISIBLE);
	            // The checkbox is hidden when multi-select is off or the type is 2 or above;
	            // folders are hidden in the thumbnail branch below.
	            if (ListFileListNew.withMultiSelect == false) {
	            	cb.setVisibility(View.INVISIBLE);
	            }
	            if (o.getFileType()>=2) {
	            	cb.setVisibility(View.INVISIBLE);
	            }
	            if(tvName!=null){
	            	tvName.setText(o.getFileName());
	            }
	            if(tvPath!=null){
	            	String paths[] = o.getFilePath().split("/");
	            	
	            	// Shows at most the last two parent folders: "/sdcard/Music/a.mp3" splits into
	            	// ["", "sdcard", "Music", "a.mp3"], length 4, giving " in .../sdcard/Music/".
	            	if(paths.length==1){
	            		tvPath.setText(" in /");
	            	}else if(paths.length==2){
	            		tvPath.setText(" in /"+paths[0] + "/");
	            	}else if(paths.length>=2){
	            		tvPath.setText(" in .../"+paths[paths.length-3]+"/"+paths[paths.length-2]+"/");
	            	}
	            }
	            if(tvDate!=null){
	            	tvDate.setText(o.getFileDate());
	            }
	            if(tvSize!=null){
	            	tvSize.setText(o.getFileSize());
	            }
	            if(ivThumb!=null){
	            	if(o.getFileType()==0){
	            		ivThumb.setVisibility(View.VISIBLE);
	            		ivThumb.setImageResource(R.drawable.folder);
	            		ivThumb.setPadding(16, 16, 16, 16);
	            		cb.setVisibility(View.INVISIBLE);
	            	}else{ 
	            		// Both sides are upper-cased, so ".MP4" and ".mp4" match alike. ".wma" is
	            		// in this list and in the audio list; this branch is tested first, so it
	            		// takes the video path.
	            		if(extension.trim().length()>0 && "|.3g3|.mpeg|.mpg|.mp4|.3gp|.wmv|.wma|.rmvb|.ogm|.mkv|.asf|.asx|.avi|.flv|.m4v|.mov|.rm|.srt|.swf|.vob|".toUpperCase().contains(extension.toUpperCase())){
	            			try{
		            			ivThumb.setPadding(2, 2, 2, 2);
		            			// Padding is set either way, but the loader is only asked for a
		            			// thumbnail when thumbnails are on.
		            			if (ListFileListNew.withThumbnails == true) {
		            				videoLoader.DisplayImage(o.getFilePath(), ivThumb);
		            			}
	            			}catch(Exception ex1){
	            				ex1.printStackTrace();
	            			}
	            		}else if(extension.trim().length()>0 && "|.png|.jpeg|.jpg|.gif|.bmp|.psd|.tif|.tiff|.ai|.eps|.ps|.svg|".toUpperCase().contains(extension.toUpperCase())){
	            			try{
		            			ivThumb.setPadding(2, 2, 2, 2);
		            			if (ListFileListNew.withThumbnails == true) {
		            				imageLoader.DisplayImage(o.getFilePath(), ivThumb);
		            			}
	            			}catch(Exception ex1){
	            				ex1.printStackTrace();
	            			}
	            		}else if(extension.trim().length()>0 && "|.aif|.iff|.m3u|.m4a|.mid|.mp3|.mpa|.ra|.wav|.wma|.ogg|".toUpperCase().contains(extension.toUpperCase())){
	            			// Only MP3 gets a thumbnail from its loader; other audio types use a
	            			// fixed icon.
	            			if(extension.toUpperCase().equals("|.MP3|")){
	            				if (ListFileListNew.withThumbnails == true) {
			            			mp3ThumbLoader.DisplayImage(o.getFilePath(),ivThumb);
	            				}
	            			}else{
	            				if (ListFileListNew.withThumbnails == true) {
	            					ivThumb.setImageResource(R.drawable.ico_mp3);
	            				}
	            			}
	            			ivThumb.setPadding(16, 16, 16, 16);
	            		}else if(extension.trim().length()>0 && "|.doc|.docx|.odt|.rtf|.tex|.txt|.pdf|.xls|.xlsx|".toUpperCase().contains(extension.toUpperCase())){
	            			ivThumb.setPadding(16, 16, 16, 16);
	            			// ext is compared with exact pipe-wrapped forms; a listed type with no
	            			// case of its own, such as .tex, falls to the generic document icon.
	            			String ext = extension.trim().toUpperCase();
	            			if (ListFileListNew.withThumbnails == true) {
		            			if (ext.equals("|.DOC|")) {
		            				ivThumb.setImageResource(R.drawable.l_doc);
		            			} else if (ext.equals("|.DOCX|")) {
		            				ivThumb.setImageResource(R.drawable.l_docx);
		            			} else if (ext.equals("|.PDF|")) {
		            				ivThumb.setImageResource(R.drawable.l_pdf);
		            			} else if (ext.equals("|.XML|")) {
		            				ivThumb.setImageResource(R.drawable.l_xml);
		            			} else if (ext.equals("|.TXT|")) {
		            				ivThumb.setImageResource(R.drawable.l_txt);
		            			} else if (ext.equals("|.RTF|")) {
		            				ivThumb.setImageResource(R.drawable.l_rtf);
		            			} else if (ext.equals("|.ODT|")) {
		            				ivThumb.setImageResource(R.drawable.l_odt);
		            			} else if (ext.equals("|.XLS|")) {
		            				ivThumb.setImageResource(R.drawable.l_xls);
		            			} else if (ext.equals("|.XLSX|")) {
		            				ivThumb.setImageResource(R.drawable.l_xlsx);
		            			} else {
		            				ivThumb.setImageResource(R.drawable.ico_doc);
		            			}
	            			}
	            		}else{
	            			// Files with no extension, or one found in no list, get the plain text
	            			// icon.
	            			ivThumb.setPadding(16, 16, 16, 16);
	            			if (ListFileListNew.withThumbnails == true) {
	            				ivThumb.setImageResource(R.drawable.l_text);
	            			}
	            		}
	            	}
	            }
	        }
	        // The row's tag is replaced with the current item, which may be null.
	        v.setTag(o);
        }catch(Exception ex){
        	ex.printStackTrace();
        }
        return v;
    }

}
