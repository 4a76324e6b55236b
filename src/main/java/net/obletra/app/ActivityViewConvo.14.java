package net.obletra.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class ActivityViewConvo extends Activity {
	static Context ct;
	public static int isNight;

	public static ObjectChat myChat;

	public static PopupWindow popUp=null;
	public static TextView popupText=null;

	public static int THEME_LIST=1;
	public static int theme=0;

	public static boolean fullRefresh=false;

	public static String search="";
	public static boolean urgentMessage=false;
	public static String replaceIM="0";

    ListView itemView;
    public class Draft {
        private String message;
        private long stamp;
        private String lock_pass;
        private int lock_attempts;
        private long schedule;
        private long expiry;
        private boolean fw_lock;
        private boolean fw_track;
        private String fw_meta;
        private boolean urgent;
        private ArrayList<String> attachments;
        private boolean sms_withDLR;

        /**
         * Fills this instance from the compose box and the service's pending send options, then
         * adds it to drafts and resets those options.
         */
        public void getCurrent() {
            try {
                attachments = new ArrayList<String>();

                EditText inType = ((EditText) findViewById(R.id.convo_textmessage));
                message = inType.getText().toString();
                // With no text and no attachments, it returns before anything is stored or
                // cleared, so no empty draft is kept.
                if (message.equals("") && SIMPBackgroundService.attachments.size() == 0) return;
                stamp = (new Date()).getTime();


                lock_pass = SIMPBackgroundService.convo_password;
                lock_attempts = SIMPBackgroundService.convo_attempts;
                schedule = SIMPBackgroundService.convo_schedule;
                expiry = SIMPBackgroundService.convo_expiry;
                fw_lock = SIMPBackgroundService.fwlock;
                fw_track = SIMPBackgroundService.fwtrack;
                fw_meta = SIMPBackgroundService.fwmeta;
                urgent = urgentMessage;
                sms_withDLR = SIMPBackgroundService.currentSIMPUser.withDLR;

                // The paths are copied into this draft's own list, because the service list is
                // replaced with a new one below.
                for (int cnt = 0; cnt < SIMPBackgroundService.attachments.size(); cnt++) {
                    attachments.add(SIMPBackgroundService.attachments.get(cnt));
                }

                drafts.add(this);
                saveDrafts();
                redrawDrafts();

                inType.setText("");

                // The compose state is reset only after the draft is saved, so the next message
                // starts with no lock, schedule, expiry or attachments.
                SIMPBackgroundService.convo_expiry = 0L;
                SIMPBackgroundService.convo_schedule = 0L;
                SIMPBackgroundService.attachments = new ArrayList<String>();
                SIMPBackgroundService.convo_send_now = false;
                SIMPBackgroundService.convo_attempts = 0;
                SIMPBackgroundService.convo_password = "";
                SIMPBackgroundService.fwlock = false;
                SIMPBackgroundService.fwtrack = false;
                urgentMessage = false;
                SIMPBackgroundService.fwmeta = "";
                replaceIM = "0";
                SIMPBackgroundService.currentSIMPUser.withDLR = false;
                refreshLabels();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }

        /**
         * Moves this draft back into the compose state and removes it from drafts. The saved list
         * is rewritten so the draft does not come back on reload.
         */
        public void use() {
            try {
                drafts.remove(this);

                EditText inType = ((EditText) findViewById(R.id.convo_textmessage));
                inType.setText(message);

                SIMPBackgroundService.convo_password = lock_pass;
                SIMPBackgroundService.convo_attempts = lock_attempts;
                SIMPBackgroundService.convo_schedule = schedule;
                SIMPBackgroundService.convo_expiry = expiry;
                SIMPBackgroundService.fwlock = fw_lock;
                SIMPBackgroundService.fwtrack = fw_track;
                SIMPBackgroundService.fwmeta = fw_meta;
                urgentMessage = urgent;
                SIMPBackgroundService.currentSIMPUser.withDLR = sms_withDLR;
                replaceIM = "0";
                // The attachments go into a fresh service list, so later edits there do not change
                // this draft's own list.
                SIMPBackgroundService.attachments = new ArrayList<String>();
                for (int cnt = 0; cnt < attachments.size(); cnt++) {
                    SIMPBackgroundService.attachments.add(attachments.get(cnt));
                }
                saveDrafts();
                redrawDrafts();
                refreshLabels();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }

        public void delete() {
            try {
                drafts.remove(this);
                saveDrafts();
                redrawDrafts();
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }

        /**
         * Field order here must match the reading constructor exactly, since the stream carries no
         * field names. The attachment count is written before the paths so the reader knows how
         * many strings follow. A null fw_meta is stored as an empty string.
         */
        public void save(ObjectOutputStream oos) {
            try {
                oos.writeUTF(message);
                oos.writeLong(stamp);
                oos.writeUTF(lock_pass);
                oos.writeInt(lock_attempts);
                oos.writeLong(schedule);
                oos.writeLong(expiry);
                oos.writeBoolean(fw_lock);
                oos.writeBoolean(fw_track);
                oos.writeUTF(fw_meta == null ? "" : fw_meta);
                oos.writeBoolean(urgent);
                oos.writeInt(attachments.size());
                for (int cnt = 0; cnt < attachments.size(); cnt++) {
                    oos.writeUTF(attachments.get(cnt));
                }
                oos.writeBoolean(sms_withDLR);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        /**
         * Reads fields in the same order that save writes them. If a read fails, the fields not
         * yet read keep their Java defaults, so later ones such as attachments can be null.
         */
        public Draft(ObjectInputStream ois) {
            try {
                message = ois.readUTF();
                stamp = ois.readLong();
                lock_pass = ois.readUTF();
                lock_attempts = ois.readInt();
                schedule = ois.readLong();
                expiry = ois.readLong();
                fw_lock = ois.readBoolean();
                fw_track = ois.readBoolean();
                fw_meta = ois.readUTF();
                urgent = ois.readBoolean();
                int sz = ois.readInt();
                attachments = new ArrayList<String>();
                for (int cnt = 0; cnt < sz; cnt++) {
                    attachments.add(ois.readUTF());
                }
                sms_withDLR = ois.readBoolean();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public Draft() {
            message = "";
            stamp = 0;
            lock_pass = "";
            lock_attempts = 0;
            schedule = 0;
            expiry = 0;
            fw_lock = false;
            fw_track = false;
            fw_meta = "";
            urgent = false;
            attachments = new ArrayList<String>();
            sms_withDLR = false;
        }

    }
    public ArrayList<Draft> drafts = new ArrayList<Draft>();
    public String meta = "";


	public static class ItemAdapter extends BaseAdapter
    {
    	
    	private ArrayList<ObjectChatMessage> data;
        private static LayoutInflater inflater = null;

        /**
         * There are two view types so date separators, plain TextViews, are never recycled as
         * message rows, and the reverse.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ObjectChatMessage pr = data.get(position);
            if (pr == null) return 0;

            if (pr.meta.contains("DATEMARK"))
            {
                return 1;
            }
            return 0;
        }

        @Override
    	public long getItemId(int position) {
			return position;
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {

				ObjectChatMessage pr = data.get(position);

				if (pr != null && pr.meta.contains(">DATEMARK>")) {
					TextView itemSep = (TextView) convertView;
					if (convertView == null) {

						itemSep = new TextView(ct);
						itemSep.setGravity(Gravity.CENTER_HORIZONTAL);
						if (isNight == 1) {
							itemSep.setTextColor(0xFFFFFFFF);
						} else {
							itemSep.setTextColor(0xFF000000);
						}
					}
					Date d = new Date(pr.date);
					// Date.getMonth is zero-based, so January is the default and 11 maps to
					// December.
					String monthName = "January";
					if (d.getMonth() == 1) {
						monthName = "February";
					}
					if (d.getMonth() == 2) {
						monthName = "March";
					}
					if (d.getMonth() == 3) {
						monthName = "April";
					}
					if (d.getMonth() == 4) {
						monthName = "May";
					}
					if (d.getMonth() == 5) {
						monthName = "June";
					}
					if (d.getMonth() == 6) {
						monthName = "July";
					}
					if (d.getMonth() == 7) {
						monthName = "August";
					}
					if (d.getMonth() == 8) {
						monthName = "September";
					}
					if (d.getMonth() == 9) {
						monthName = "October";
					}
					if (d.getMonth() == 10) {
						monthName = "November";
					}
					if (d.getMonth() == 11) {
						monthName = "December";
					}
					// getYear counts from 1900, so a value of 124 is shown as 2024.
					int mYear = d.getYear() + 1900;
					itemSep.setText(monthName + " " + d.getDate() + ", " + mYear);
					convertView = itemSep;
					// The tag marks this view as a date row, so it is never matched against a
					// messageID.
					convertView.setTag("DATEMARK");
					return convertView;
				}

				LayoutInflater vi = inflater;
				boolean refresh = false; // set when an old view is reused
				ObjectChatMessage row = pr;

				// OK, find a good view to try to use
				View rowView;
				if (convertView == null) { // No viable convert view.  Create a new one.
					if (theme == THEME_LIST) {
						rowView = vi.inflate(R.layout.dispitemlist, null);
					} else {
						rowView = vi.inflate(R.layout.dispitem, null);
					}
				} else { // Here we have a convert view
					refresh = true;
					rowView = convertView;
				}

				// A position past the end gets the view back without any message filled in.
				if ((position >= data.size())) {
					return rowView;
				}


				// The view already shows this message
				if (convertView != null && convertView.getTag().toString() == row.messageID && !fullRefresh)
					return rowView;

				// Clear annotations left on images of a reused view
				if (refresh) {
					LinearLayout chatItem = (LinearLayout) rowView.findViewById(R.id.chat_item_view);
					if (chatItem != null) {
						for (int cnt = 0; cnt < chatItem.getChildCount(); cnt++) {
							View child = chatItem.getChildAt(cnt);
							if (child.getClass() == AnnotatedImage.class) {
								AnnotatedImage image = (AnnotatedImage) child;
								image.mImageAnnotations.clear();
								image.mTextAnnotations.clear();
								image.reset();
							}
						}
					}
				}

				populateView(rowView, row);

				return rowView;
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			} catch (OutOfMemoryError e) {
				SIMPBackgroundService.sendBugReport(ct, e);
			}
			// The list gets null only after an error has been reported.
			return null;
		}

        public static void populateTime(View vi) {

        }
    }

    public static class AsyncLoadVideoThumb extends AsyncTask<String, Integer, Integer> {
        ImageView imv=null;
        Bitmap bmp=null;

        @Override
        protected void onPreExecute() {}

        @Override
        protected Integer doInBackground(String... files) {
            try {
                // The video frame is scaled down to 160x90, a 16:9 box. If no frame can be made,
                // bmp stays null and the image view is left as it is.
                bmp = ThumbnailUtils.createVideoThumbnail(files[0], MediaStore.Video.Thumbnails.MINI_KIND);
                bmp = ThumbnailUtils.extractThumbnail(bmp, 160, 90);
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {}

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (bmp != null) {
                    imv.setImageBitmap(bmp);
                }
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }
    }

     private class downloadButtonImages extends AsyncTask<Void,Void,String>{
        public String[] hashes;
        public ObjectChatMessage m;
        public String[] urls;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        @Override
        protected String doInBackground(Void... params) {
		try {
				Log.i("DM","Waiting for items");
				int cycCount=SIMPBackgroundService.downloadCounter;
				
				// Checks every 200 ms. The wait also ends once no images are pending, even if the
				// counter was never brought down.
				while(SIMPBackgroundService.downloadCounter > 0)
				{
					Thread.sleep(200);
					if(SIMPBackgroundService.pendingImages.size()==0)
					{
						// Nothing is pending any more: reset the counter so the loop ends.
						SIMPBackgroundService.downloadCounter=0;
					}
				}
				Log.i("DM","All Items finished");
				
			} catch (Exception e) {
				SIMPBackgroundService.sendBugReport(ct,e);
			} catch (OutOfMemoryError e) {
				SIMPBackgroundService.sendBugReport(ct,e);
			}
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
				// While the popup is shown, only its text is rebuilt, and the method returns
				// without refreshing the list or saving.
				if (popUp!=null && popupText!=null)
				{
					 SpannableStringBuilder initSBP=new SpannableStringBuilder("");
					 // Takes the text between the first <POPUP> and the next </POPUP>, so
					 // "a<POPUP>b</POPUP>" gives "b". Without a <POPUP> marker, the [1] index
					 // throws, and the outer catch reports it.
					 String str=m.Message.split("<POPUP>")[1].split("</POPUP>")[0];

                     try {
                         initSBP = ImageCache.getSpannableString(ct, str, false, search, myChat.serverID, m, 0);
                     } catch (Exception e) {
                         SIMPBackgroundService.sendBugReport(ct, e);
                     } catch (OutOfMemoryError e) {
                         SIMPBackgroundService.sendBugReport(ct, e);
                     }

					 popupText.setText(initSBP);
					return;
					
				}
            	for (int cnt = 0; cnt < itemView.getChildCount(); cnt++) {
            		View rowView = itemView.getChildAt(cnt);
            		// Message rows are tagged with their messageID. Only the first row shown with
            		// that tag is filled again.
            		if (((String) rowView.getTag()).equals(m.messageID)) {
            		
					    for(int cnt2=0; cnt2< myChat.messages.size(); cnt2++)
					    {
						if(myChat.messages.get(cnt2).messageID.equals(m.messageID))
						{
							// The row is filled from the message object held in myChat, not from
							// m.
							ItemAdapter.populateView(rowView, myChat.messages.get(cnt2));
						}
					}
            		
            		break;
            		}
                }

            // The list is refreshed before the conversation is saved, so the new images show even
            // if the save fails.
            refreshListView(true);
				SIMPBackgroundService.saveData(SIMPBackgroundService.DataType.CONVO, myChat.serverID);
				
				
            } catch (Exception e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            } catch (OutOfMemoryError e) {
                SIMPBackgroundService.sendBugReport(ct, e);
            }
        }
 }



    public static class ShortHand {
        String shortW;
        String longW;

        ShortHand(String shortW, String longW) {
            this.shortW = shortW;
            this.longW = longW;
        }
    }

}
