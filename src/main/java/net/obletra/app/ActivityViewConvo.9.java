package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ActivityViewConvo extends Activity {

    static Context ct;
    public static PopupWindow popUp = null;

    public static TextView onReplaceView = null;
    public static int THEME_MAIN = 0;
    public static int theme = THEME_MAIN;
    public static ObjectChat myChat;
    public static boolean isArchived, inSMS = false, isOut;

    private final ArrayList<ImageSpan> mEmoticonsToRemove = new ArrayList<>();
    public static String search = "";
    public static boolean skipHint = false;

    public TextView smsCount;

    public boolean isRecording = false;
    public PowerManager.WakeLock wl = null;

    boolean newSIBButton = false;

    public String meta = "";

    public boolean personalNote = false;

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {

            // Archived, outgoing and search views get no input listeners at all.
            if (isArchived || isOut || !search.equals(""))
                return;

            final EditText textmessage = (EditText) findViewById(R.id.convo_textmessage);

            textmessage.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int kc, KeyEvent e) {
                    // Only key-down is handled, so each press sends at most once.
                    if (e.getAction() != KeyEvent.ACTION_DOWN) return false;

                    // In enter-to-send mode, Enter sends and Shift+Enter falls through so the
                    // field inserts a newline. Otherwise only Shift+Enter sends.
                    if (kc == KeyEvent.KEYCODE_ENTER) {
                        // are we in enter = send mode?
                        if (SIMPBackgroundService.currentSIMPUser.settings_enterToSend) {
                            // shift + enter inserts a new line
                            if (!e.isShiftPressed()) {
                                sendMessage();
                                return true;
                            }
                        } else {
                            // is shift pressed?
                            if (e.isShiftPressed()) {
                                sendMessage();
                                return true;
                            }
                        }
                    }

                    return false;
                }
            });

            final ImageView sendButton = (ImageView) findViewById(R.id.chat_btn_send);

            // SMS mode, non-main themes and newSIBButton use a plain send button with no voice
            // recording. A long press marks the message as a personal note first.
            if (inSMS || theme != THEME_MAIN || newSIBButton) {
                sendButton.setImageResource(R.drawable.b128send);
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMessage();
                    }
                });
                sendButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        personalNote = true;
                        sendMessage();
                        return false;
                    }
                });
            } else
                sendButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // With text or attachments present, the button sends instead of recording.
                        // Holding it longer than 1500 ms marks the message as a personal note.
                        // Every event is consumed so the ACTION_UP arrives here.
                        if (!isRecording && (!textmessage.getText().toString().equals("") || SIMPBackgroundService.attachments.size() > 0)) {
                            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                                if (motionEvent.getEventTime() - motionEvent.getDownTime() > 1500)
                                    personalNote = true;
                                sendMessage(textmessage);
                            }

                            return true;
                        }

                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            // Without recording permission, the touch only starts the permission
                            // request and no recording begins. The flags are set before the other
                            // screen opens.
                            if (!ActivityGetPermissions.havePermission(ct, 103)) {
                                // ask for recording permission
                                skipHint = true;
                                SIMPBackgroundService.authorizedResume = true;
                                ActivityGetPermissions.askPermission(ct, 103);

                                return true;
                            }

                            sendButton.setImageResource(R.drawable.micdown);

                            try {
                                isRecording = true;
                                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                // The proximity wake lock turns the screen off while the phone is
                                // held to the ear during recording.
                                wl = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SIMPScreenControl");
                                wl.acquire();
                                textmessage.setText("0:00");

                                Thread t = new Thread() {
                                    public void run() {
                                        try {

                                            long startTime = new Date().getTime();
                                            long sec = new Date().getTime();

                                            // Locale.US keeps the digits in the file name ASCII.
                                            // The hyphens between hours, minutes and seconds keep
                                            // colons out of the path.
                                            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(sec);
                                            String voicePath = SIMPBackgroundService.global_path_audio + "/" + SIMPBackgroundService.mobile + "." + timeStamp + ".vsms";

                                            // switch to communication mode while recording
                                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                                            AndroidRecordingDevice recDevice = new AndroidRecordingDevice();
                                            AndroidAudioDevice.setSpeaker(true, ct);
                                            int recStart = SIMPBackgroundService.vsmsRecStart(voicePath);
                                            long fps = 0;
                                            // isRecording is cleared by ACTION_UP on the button,
                                            // which ends this loop; everything below runs only
                                            // after the finger is lifted.
                                            while (isRecording) {
                                                short[] buffer = new short[AndroidRecordingDevice.AUDIO_SIZE];

                                                if (recDevice.readBuffer(buffer) == AndroidRecordingDevice.AUDIO_SIZE) {
                                                    // Each full read is passed to the encoder in frames
                                                    // of 160 samples. A read that returns fewer than
                                                    // AUDIO_SIZE samples is dropped whole.
                                                    for (int i = 0; i < AndroidRecordingDevice.AUDIO_SIZE / 160; i++) {
                                                        short[] monoBuffer = new short[160];
                                                        for (int k = 0; k < 160; k++) {
                                                            monoBuffer[k] = buffer[(i * 160) + k];
                                                        }

                                                        SIMPBackgroundService.vsmsRecPutAudio(recStart, monoBuffer);
                                                    }

                                                    fps++;

                                                    // update the elapsed time shown in the text field every 50 buffers
                                                    if (fps % 50 == 0) {
                                                        sec = new Date().getTime() - startTime;
                                                        sec /= 1000;
                                                        final long elapsedSeconds = sec;

                                                        // This runs on the recording thread, so the view may
                                                        // only be touched through post().
                                                        textmessage.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                int mins = (int) (elapsedSeconds / 60);
                                                                String minds = String.format("%d", mins);
                                                                String secs = String.format("%02d", (int) (elapsedSeconds - (mins * 60)));
                                                                textmessage.setText(minds + ":" + secs);
                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            // The recording is stopped before its path is
                                            // attached, so sendMessage picks up the finished file.
                                            SIMPBackgroundService.vsmsRecStop(recStart);
                                            // return to normal audio mode
                                            audioManager.setMode(AudioManager.MODE_NORMAL);

                                            SIMPBackgroundService.attachments.add(voicePath);
                                            textmessage.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The wake lock taken on ACTION_DOWN is released
                                                    // here, on the UI thread, after recording has ended.
                                                    wl.release();
                                                    textmessage.setText("");
                                                    sendMessage();
                                                }
                                            }, 50);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };

                                t.start();
                            } catch (Exception e) {
                                SIMPBackgroundService.sendBugReport(ct, e);
                            }
                        }

                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                            sendButton.setImageResource(R.drawable.micup);
                            // Lifting the finger always resets the icon and ends any running
                            // recording loop.
                            isRecording = false;
                        }

                        return true;
                    }

                });

            textmessage.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    try {

                        // Only the recording-capable button swaps between the mic and send icons,
                        // depending on whether there is anything to send.
                        if (!inSMS && !newSIBButton && theme == THEME_MAIN) {
                            if (textmessage.getText().toString().equals("") && SIMPBackgroundService.attachments.size() == 0)
                                ((ImageView) findViewById(R.id.chat_btn_send)).setImageResource(R.drawable.micup);
                            else
                                ((ImageView) findViewById(R.id.chat_btn_send)).setImageResource(R.drawable.b128send);
                        }

                        // Typing "imto" or "smto" at the end opens the contact picker. The result
                        // comes back under request code 20.
                        if (textmessage.getText().toString().toLowerCase().endsWith("imto") || textmessage.getText().toString().toLowerCase().endsWith("smto")) {
                            SIMPBackgroundService.authorizedResume = true;
                            skipHint = true;
                            Intent selectgroup = new Intent(ct, ActivityContactList.class);
                            selectgroup.putExtra("single", false);
                            selectgroup.putExtra("simponly", true);
                            selectgroup.putExtra("tag", "chat");
                            startActivityForResult(selectgroup, 20);
                        }

                        // remove the text of emoticon spans that were partly deleted
                        if (mEmoticonsToRemove.size() > 0) {
                            final Editable mutableText = textmessage.getEditableText();
                            for (ImageSpan span : mEmoticonsToRemove) {
                                int start = mutableText.getSpanStart(span);
                                int end = mutableText.getSpanEnd(span);
                                mutableText.removeSpan(span);
                                // A span that has shrunk to zero width has no text left to delete,
                                // only the span itself.
                                if (start != end) {
                                    mutableText.delete(start, end);
                                }
                            }

                            // The list is cleared so spans are not processed again on the next
                            // edit.
                            mEmoticonsToRemove.clear();
                        }

                        // send typing packet unless in a stealth mode
                        boolean sendTyping = true;

                        // Both stealth operating types suppress the typing notice, as does SMS
                        // mode.
                        if (SIMPBackgroundService.currentSIMPUser.operatingType == SIMPBackgroundService.OT_STEALTH)
                            sendTyping = false;

                        if (SIMPBackgroundService.currentSIMPUser.operatingType == SIMPBackgroundService.OT_STEALTH_DND)
                            sendTyping = false;

                        if (sendTyping && !inSMS)
                            SIMPBackgroundService.typing(myChat.serverID);

                        // An "FT:" meta is dropped once the field is emptied.
                        if (meta.contains("FT:") && s.toString().equals(""))
                            meta = "";

                        // The counter shows how many characters are left in the current segment,
                        // not how many are used. The limit is 160 per part when isAllGSM accepts
                        // the text and 70 otherwise. Once the text needs more than one part, the
                        // limit drops to 154 or 67. Example with 200 GSM characters: (199/160)+1 =
                        // 2 parts, so max becomes 154, count = (199/154)+1 = 2, 200 % 154 = 46,
                        // giving "2x 108/154 ".
                        if (inSMS) {
                            String in = s.toString();
                            if (in.equals("")) {
                                smsCount.setText("");
                            } else {
                                boolean gsm = isAllGSM(in);
                                int max = gsm ? 160 : 70;
                                int count = 1, mod, rem;

                                // have segments
                                if (((in.length() - 1) / max) + 1 > 1) {
                                    max = gsm ? 154 : 67;
                                    count = ((in.length() - 1) / max) + 1;
                                }

                                rem = in.length() % max;
                                rem = max - rem;
                                // A text that fills its last segment exactly gives rem == max;
                                // this is shown as 0 left. For example, 160 GSM characters show
                                // "0/160 ".
                                if (rem == max)
                                    rem = 0;
                                mod = rem;

                                if (count > 1) {
                                    smsCount.setText(count + "x " + mod + "/" + max + " ");
                                } else
                                    smsCount.setText(mod + "/" + max + " ");
                            }
                        }

                        if (!SIMPBackgroundService.copyTrapText.equals("")) {
                            ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // While the clipboard still holds the trap text, pasting it sets meta
                            // and returns early, so the trap is kept. Once the clipboard holds
                            // something else, both trap values are cleared.
                            if (cb.getText().equals(SIMPBackgroundService.copyTrapText)) {
                                // if they pasted it
                                if (s.toString().contains(SIMPBackgroundService.copyTrapText))
                                    meta = SIMPBackgroundService.copyTrapMeta;

                                return;
                            }
                            // clipboard no longer holds the trap text: clear it
                            SIMPBackgroundService.copyTrapMeta = "";
                            SIMPBackgroundService.copyTrapText = "";
                        }

                    } catch (Exception e) {
                        SIMPBackgroundService.sendBugReport(ct, e);
                    } catch (OutOfMemoryError e) {
                        SIMPBackgroundService.sendBugReport(ct, e);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    // Emoticon ImageSpans that overlap the range about to be replaced are
                    // collected here. afterTextChanged then removes them, so an emoticon is never
                    // left half deleted.
                    if (count > 0) {
                        int end = start + count;
                        final Editable mutableText = textmessage.getEditableText();
                        ImageSpan[] list = mutableText.getSpans(start, end, ImageSpan.class);

                        for (ImageSpan span : list) {
                            final int spanStart = mutableText.getSpanStart(span);
                            final int spanEnd = mutableText.getSpanEnd(span);
                            if ((spanStart < end) && (spanEnd > start)) {
                                // add to removal list
                                mEmoticonsToRemove.add(span);
                            }
                        }
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }
            });

        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        } catch (OutOfMemoryError e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    private final BroadcastReceiver onGlobalWarning = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshWarnings();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These statics point at views of this activity. Clearing them stops a destroyed activity
        // from being kept alive through them.
        popUp = null;
        onReplaceView = null;

        // unregisterReceiver throws IllegalArgumentException for any receiver that is not
        // registered, so every receiver here must have been registered.
        unregisterReceiver(onScreenOff);
        unregisterReceiver(onGlobalWarning);
        unregisterReceiver(onSIMPIM);
        unregisterReceiver(onIconBroadcast);
        unregisterReceiver(onLabelBroadcast);
        unregisterReceiver(onTypeBroadcast);
        unregisterReceiver(onBroadcast);
        unregisterReceiver(onBroadcast2);
        unregisterReceiver(onAction);
        unregisterReceiver(stopRotation);
        unregisterReceiver(startRotation);
        unregisterReceiver(onReceipt);
    }

    public Bitmap scaleBG(int id, int screenHeight) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        // The first decode reads only the dimensions and allocates no pixels.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),
                id, option);
        int maxScaleFactor = screenHeight / option.outHeight;
        // The sample size is never below 3. Example: screenHeight 1920 with outHeight 480 gives 4,
        // while outHeight 1000 gives 1, which is raised to 3. BitmapFactory rounds inSampleSize
        // down to a power of two, so 3 decodes like 2.
        int scaleFactor = maxScaleFactor < 3 ? 3 : maxScaleFactor;
        option.inJustDecodeBounds = false;
        option.inSampleSize = scaleFactor;
        return BitmapFactory.decodeResource(getResources(), id, option);
    }

}
