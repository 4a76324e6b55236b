/*
 * Lists the files in one asset folder as a two-column picker and hands the tapped file name,
 * together with the folder name, to a listener. newInstance stores the folder both in the field
 * and in the argument bundle. If the fragment is rebuilt with an empty field, onCreateView reads
 * the folder back from the arguments. A pick goes to the listener set through
 * setOnStickerSelectedListener, or to MainActivity.stickerSelectionListener when none is set, and
 * then closes the dialog. The back button reports nothingSelected only to a set listener.
 */
package net.obletra.imagemanipulation;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.util.ArrayList;

import net.obletra.imagemanipulation.adapters.GalleryAdapter;

public class StickersDialog extends DialogFragment {
  
  String assetType;
  private OnStickerSelectedListener stickerSelectedListener;
  
  public interface OnStickerSelectedListener {
    public void stickerSelected(String assetType, String assetName);
    // If the sticker selection was canceled
    public void nothingSelected();
  }
  
  static StickersDialog newInstance(String assetType) {
    StickersDialog dialog = new StickersDialog();
    dialog.assetType = assetType;
    Bundle args = new Bundle();
    args.putString("assetType", assetType);
    dialog.setArguments(args);
    return dialog;
  }
  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.choose_sticker_dialog, null);
    // After the framework recreates the fragment the field is null, but the argument bundle
    // survives, so the folder is restored from it.
    if(assetType == null && getArguments() != null) {
      assetType = getArguments().getString("assetType");
    }
    ArrayList<String> mStickers = new ArrayList<String>();
    AssetManager assetManager = getActivity().getAssets();
    try {
      String[] contents = assetManager.list(assetType);
      for(int i = 0; i < contents.length; i++) {
        mStickers.add(contents[i]);
      }
    } catch (IOException e) {
      // On a failed listing the list stays empty, so both columns get length-zero arrays and the
      // list shows no rows.
      e.printStackTrace();
    }
    
    ListView lv = (ListView)view.findViewById(R.id.stickersPreview);
    String[] entries1;
    String[] entries2;
    
    // The first half of the names fills the left column and the rest the right, with the right
    // padded by "" on odd counts; for 5 names the halves are 3 long, left gets items 0–2 and right
    // gets items 3, 4 and "".
    boolean hasRemainder = mStickers.size() % 2 > 0 ? true : false;
    int remainder = hasRemainder ? 1 : 0;
    
    if(hasRemainder) {
      entries1 = new String[mStickers.size()/2 + 1];
      entries2 = new String[mStickers.size()/2 + 1];
    } else {
      entries1 = new String[mStickers.size()/2];
      entries2 = new String[mStickers.size()/2];
    }
    for(int i = 0; i < mStickers.size()/2 + remainder; i++) {
      entries1[i] = mStickers.get(i).toString();
      if(hasRemainder) {
        if(i < mStickers.size()/2) {
          // entries1.length is the offset where the second half starts, 3 in the five-item
          // example.
          entries2[i] = mStickers.get(entries1.length + i).toString();
        } else {
          entries2[i] = "";
        }
      } else {
        entries2[i] = mStickers.get(entries1.length + i).toString();
      }
    }
    
    GalleryAdapter adapter = new GalleryAdapter(view.getContext(), assetType, entries1, entries2);
    adapter.setOnStickerItemSelectedListener(new GalleryAdapter.OnStickerItemSelectedListener() {
      
      @Override
      public void stickerSelected(String assetName) {
        if(stickerSelectedListener != null) {
          stickerSelectedListener.stickerSelected(assetType, assetName);
        } else {
          // Without a listener on this dialog, the pick is routed to the activity-wide static
          // listener instead.
          MainActivity.stickerSelectionListener.stickerSelected(assetType, assetName);
        }
        dismiss();
      }
    });
    lv.setAdapter(adapter);
    
    // Kept in a local because inside the anonymous click listener "this" refers to the listener,
    // not the dialog.
    final StickersDialog dialog = this;
    View backStickers = (View)view.findViewById(R.id.backbtnstickers);
    backStickers.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(stickerSelectedListener != null) {
          stickerSelectedListener.nothingSelected();
        }
        dialog.dismiss();
      }
    });
    return view;
  }
  
  public void setOnStickerSelectedListener(OnStickerSelectedListener listener) {
    stickerSelectedListener = listener;
  }
}
