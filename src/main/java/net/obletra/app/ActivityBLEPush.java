/*
 * Woken by a BLE scan result passed in its intent, this screen turns the display on over the lock
 * screen and connects over GATT to the scanned device. It then reads one reply characteristic
 * whose text splits on '>' into contacts, subject, alert flag and message body. The body is sent
 * as a chat message through SIMPBackgroundService, after creating the chat record if no chat with
 * the derived ID exists, and its $glon/$glat placeholders are filled from a fresh fix, a
 * last-known fix, or left blank. The activity closes through finishMe, either two seconds after a
 * send, from an early exit in a callback, or from the ten-second timer set in onCreate. onDestroy
 * then releases the wake lock and keyguard lock taken at creation.
 */
package net.obletra.app;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Date;
import java.util.UUID;

public class ActivityBLEPush extends AppCompatActivity {

    /**
     * Location source for firstLocationRequest and secondLocationRequest; created in onCreate
     * before the GATT connection is started, so it exists by the time a reply is processed.
     */
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Set to this activity in onCreate; used as the Context for toasts, permission checks and
     * system services, including from GATT and location callbacks.
     */
    public Context ct;
    /**
     * Created with the activity on the main thread, so toasts, the delayed reply handling and
     * every finishMe posted here run on the main thread rather than on the thread delivering GATT
     * callbacks.
     */
    public Handler myHandler = new Handler();
    KeyguardManager.KeyguardLock mKeyGuardLock;
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the wake lock acquired in onCreate; because of ON_AFTER_RELEASE the screen
        // stays on briefly instead of switching off at once.
        mwl.release();
        // Re-enabling restores the lock screen that onCreate disabled.
        if (mKeyGuardLock != null) mKeyGuardLock.reenableKeyguard();
    }
    /**
     * Shared exit for the timer, the error paths and each send: cancels notification ID 5, closes
     * the GATT connection, then finishes. It can run more than once, for example when the
     * ten-second timer fires after a send has already finished. A second call then finds
     * mBluetoothGatt null and skips the close.
     */
    public void finishMe()
    {
        NotificationManager notificationManager = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(5);
        if(Build.VERSION.SDK_INT >= 18) stopBT();
        finish();
    }

    /**
     * Fixed characteristic UUIDs looked up inside the per-number service; both must exist, but
     * only the reply one is read.
     */
    public static final String CHR_SIB_BROADCAST = "ed03afdf-885b-4373-1000-4d35aef2ed4a";
    public static final String CHR_SIB_REPLY =  "ed03afdf-885b-4373-1001-4d35aef2ed4a";

    private static BluetoothDevice foundSiBBTDevice;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothGattCallback mGattCallback = null;
    private BluetoothGattService mCustomService =  null;
    BluetoothGattCharacteristic chrBroadcast = null;
    BluetoothGattCharacteristic chrReply = null;

    /**
     * Full wake lock held from onCreate until onDestroy; ACQUIRE_CAUSES_WAKEUP makes acquiring it
     * switch the screen on.
     */
    public android.os.PowerManager.WakeLock mwl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_b_l_e_push);
        ct = this;

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // These flags let the activity show above the lock screen, turn the display on, and keep
        // it on while visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mwl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                "net.obletra.app:SIMPScreenLock");
        // Acquired without a timeout, so only the release in onDestroy ends it.
        mwl.acquire();

        KeyguardManager mKeyGuardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        mKeyGuardLock = mKeyGuardManager.newKeyguardLock("INFO");
        // The keyguard stays disabled until onDestroy calls reenableKeyguard.
        mKeyGuardLock.disableKeyguard();

        // Precondition: the launching intent carries the scan result under "res"; it is logged,
        // and its device is the one connected to.
        final ScanResult res = getIntent().getParcelableExtra("res");
        Log.e("From Activity", "Res is " + res.toString());
        startBluetooth(res);

        // Hard ten-second limit: whatever stage the GATT and location steps have reached, the
        // activity finishes then.
        myHandler.postDelayed(new Runnable() {
            public void run() {
                finishMe();
            }
        }, 10000);
    }

    public void startBluetooth(ScanResult res)
    {
        // GATT client APIs need API level 18; below it nothing is started.
        if(Build.VERSION.SDK_INT >= 18) startBT(res);
    }

    /**
     * Reports a Bluetooth failure by logging it, posting a long toast through myHandler, and
     * closing any open GATT connection before finishMe. It always returns false, so startBT can
     * return its result directly.
     */
    public boolean btError(String error)
    {
        Log.e("BTError", error);
        final String xerror = error;
        myHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(ct, xerror, Toast.LENGTH_LONG).show();
            }
        });
        if(Build.VERSION.SDK_INT >= 18)
        {
            if( mBluetoothGatt != null )
            {
                mBluetoothGatt.close();
            }
        }
        finishMe();
        return false;
    }
    /**
     * Closes and forgets the GATT connection and adapter, and always returns true. Nulling
     * mBluetoothGatt lets repeated finishMe calls skip the close.
     */
    public boolean stopBT()
    {
        if( mBluetoothGatt != null )
        {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = null;
        mBluetoothAdapter = null;
        return true;
    }

    /**
     * Builds the GATT callback chain (connect, discover services, read reply) and starts the
     * connection to the scanned device. It returns false through btError when the Bluetooth
     * service or adapter is missing or disabled, and true once connectGatt has been called; the
     * real outcome arrives later in the callbacks.
     */
    public boolean startBT(ScanResult res)
    {
        // Cleared first so that btError, on an early failure, has nothing to close.
        mBluetoothGatt = null;
        if(Build.VERSION.SDK_INT < 18)
        {
            return btError(getString(R.string.phonedoesnotsupportble));
        }
        mGattCallback = new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Discovery starts only on reaching the connected state; disconnects and error
                // statuses are ignored here, leaving the ten-second timer to end the activity.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    // service UUID ends with the BLE number as 12 hex digits
                    String uuid_char_4hex_num = "ed03afdf-885b-4373-a323-%012x";
                    // bleNumber must parse as a decimal long and is written as 12 lowercase hex
                    // digits, so "255" gives the final UUID group 0000000000ff.
                    String xx = String.format(uuid_char_4hex_num, Long.parseLong(SIMPBackgroundService.bleNumber));

                    mCustomService = mBluetoothGatt.getService(UUID.fromString(xx));

                    // No matching service means there is nothing to read for this number, so the
                    // activity closes at once.
                    if(mCustomService == null)
                    {
                        finishMe();
                        return;
                    }

                    chrBroadcast = mCustomService.getCharacteristic(UUID.fromString(CHR_SIB_BROADCAST));
                    chrReply = mCustomService.getCharacteristic(UUID.fromString(CHR_SIB_REPLY));

                    if(chrBroadcast == null || chrReply == null)
                    {
                        finishMe();
                        return;
                    }

                    // The value arrives in onCharacteristicRead below.
                    mBluetoothGatt.readCharacteristic(chrReply);
                }
            }
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if(chrReply == characteristic)
                    {
                        // The reply is decoded as a string from offset 0, and the rest of the work
                        // is posted to myHandler after 500 ms, off the GATT callback thread.
                        String omsg = chrReply.getStringValue(0);
                        myHandler.postDelayed(new Runnable()
                        {
                            public void run() {
                                if (omsg == null)
                                {
                                    finishMe();
                                    return;
                                }
                                // A limit of 4 keeps any further '>' inside the body:
                                // "a,b>Hi>1>x>y" gives contacts "a,b", subject "Hi", alert "1" and
                                // message "x>y". Fewer than four fields closes the activity.
                                String[] ss = omsg.split(">", 4);
                                if (ss.length < 4)
                                {
                                    finishMe();
                                    return;
                                }
                                String contacts = ss[0];
                                String subject = ss[1];
                                String alert = ss[2];
                                String message = ss[3];
                                // The chat ID depends only on the user's ttid and the raw contacts
                                // text, so the same sender list always maps to the same chat; for
                                // example, ttid 7 with contacts "a,b" hashes the string "7-a,b".
                                String cid = "SIBBLE-" + SIMPBackgroundService.shaString(Integer.toString(SIMPBackgroundService.bleUser.ttid)+ "-" + contacts);
                                Log.e("SiB","CID IS " + cid);

                                boolean exists = false;
                                // Linear search of the user's chats by serverID, so a repeated
                                // reply for the same contacts reuses the existing chat instead of
                                // creating another.
                                for(int i=0; i<SIMPBackgroundService.bleUser.chats.size(); i++)
                                {
                                    if(SIMPBackgroundService.bleUser.chats.get(i).serverID.equals(cid))
                                    {
                                        exists = true;
                                        break;
                                    }
                                }
                                if(exists == false)
                                {
                                    // The new chat lists this device's own number first, then each
                                    // reply contact except that number, so the own number appears
                                    // only once; own "100" with contacts "200,100" gives [100,
                                    // 200].
                                    ObjectChat oc = new ObjectChat();
                                    oc.contacts.add(SIMPBackgroundService.settings_number);
                                    String[] cc = contacts.split(",");
                                    for(int i=0; i<cc.length; i++)
                                    {
                                        if(!cc[i].equals(SIMPBackgroundService.settings_number))
                                        {
                                            oc.contacts.add(cc[i]);
                                        }
                                    }

                                    oc.convo_type = 1;
                                    oc.meta = "";
                                    oc.subject = subject;
                                    oc.business = false;

                                    oc.serverID = cid;

                                    // SR_CREATE CHAT
                                    String contact_set = "";
                                    // Joins contacts with commas and no leading comma: [100, 200]
                                    // becomes "100,200".
                                    for (int i = 0; i < oc.contacts.size(); i++) {
                                        if (!contact_set.equals("")) {
                                            contact_set += ",";
                                        }
                                        contact_set += oc.contacts.get(i);
                                    }
                                    // The create-chat call receives the joined contacts, subject
                                    // and cid. The chat is then added locally, so the next reply
                                    // for the same contacts finds it in the search above.
                                    SIMPBackgroundService.getServerCreateChat(SIMPBackgroundService.bleNumber, 0, contact_set, oc.subject, "", 1, cid);
                                    SIMPBackgroundService.bleUser.chats.add(oc);
                                }
                                // The message ID is the chat ID plus the current time in
                                // milliseconds.
                                String mid = cid + "-" + Long.toString(new Date().getTime());
                                // Either location permission is enough to try for a position.
                                if (ActivityCompat.checkSelfPermission(ct, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                        ActivityCompat.checkSelfPermission(ct, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)

                                {
                                    firstLocationRequest(message, alert, cid, mid);
                                } else {
                                    // Without location permission the message goes without a position.
                                    SIMPBackgroundService.message(SIMPBackgroundService.bleNumber, cid, mid, message.replace("$glon", "").replace("$glat", ""), 0, 0, "", "", 0, alert.equals("1") ? ">NODEPLOY>ALERT>" : ">NODEPLOY>");
                                    myHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            finishMe();
                                        }
                                    }, 2000);
                                }
                            }
                        }, 500);
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            }

        };

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (manager == null)
        {
            return btError(getString(R.string.phonedoesnotsupportble));
        }
        mBluetoothAdapter = manager.getAdapter();

        if( mBluetoothAdapter == null )
        {
            return btError(getString(R.string.bluetoothisnotenabled));
        }

        if( !mBluetoothAdapter.isEnabled() )
        {
            return btError(getString(R.string.bluetoothisnotenabled));
        }
        mBluetoothGatt = res.getDevice().connectGatt(ct, false, mGattCallback);

        return true;
    }


    /**
     * Fallback used when the one-shot update delivers no result. It tries the fused last-known
     * fix; if that task fails, it tries the GPS provider's last-known fix, and otherwise sends
     * with the placeholders removed. A successful task with a null location sends nothing, leaving
     * the ten-second timer to close the activity.
     */
    public void secondLocationRequest(String xmsg, String xalert, String xcid, String xmid)
    {
        {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                // SEND THE MESSAGE
                                String msg = xmsg.replace("$glon", Double.toString(location.getLongitude())).replace("$glat", Double.toString(location.getLatitude()));
                                String xdp = ">NODEPLOY>";
                                // An alert field of "1" turns the marker ">NODEPLOY>" into
                                // ">NODEPLOY>ALERT>"; any other value leaves it plain. Every send
                                // path here and above applies the same rule.
                                if (xalert.equals("1")) xdp = xdp + "ALERT>";

                                SIMPBackgroundService.message(SIMPBackgroundService.bleNumber, xcid, xmid, msg, 0, 0, "", "", 0, xdp);
                                myHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        finishMe();
                                    }
                                }, 2000);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            String msg = "";
                            String xdp = ">NODEPLOY>";

                            // Permission is checked again because getLastKnownLocation requires
                            // it; without permission, lc stays null and the message goes without a
                            // position.
                            LocationManager lm = (LocationManager)ct.getSystemService(Context.LOCATION_SERVICE);
                            Location lc = null;
                            if (ActivityCompat.checkSelfPermission(ct, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                    ActivityCompat.checkSelfPermission(ct, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                lc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            }
                            if (lc != null) {
                                msg = xmsg.replace("$glon", Double.toString(lc.getLongitude())).replace("$glat", Double.toString(lc.getLatitude()));
                                if (xalert.equals("1")) xdp = xdp + "ALERT>";

                                SIMPBackgroundService.message(SIMPBackgroundService.bleNumber, xcid, xmid, msg, 0, 0, "", "", 0, xdp);
                                myHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        finishMe();
                                    }
                                }, 2000);
                            } else
                            {
                                // Placeholders are removed, not filled, so "at $glat,$glon"
                                // becomes "at ,".
                                msg = xmsg.replace("$glon", "").replace("$glat", "");

                                if (xalert.equals("1")) xdp = xdp + "ALERT>";

                                SIMPBackgroundService.message(SIMPBackgroundService.bleNumber, xcid, xmid, msg, 0, 0, "", "", 0, xdp);
                                myHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        finishMe();
                                    }
                                }, 2000);
                            }
                        }
                    });

        }
    }



    /**
     * Asks for a single high-accuracy fix delivered on the main looper and substitutes its
     * coordinates, so "pos $glat $glon" at 51.5, -0.12 becomes "pos 51.5 -0.12", then sends. A
     * null result falls through to secondLocationRequest.
     */
    public void firstLocationRequest(String xmsg, String xalert, String xcid, String xmid)
    {
        LocationRequest locationRequest = LocationRequest.create().setNumUpdates(1)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        fusedLocationClient.requestLocationUpdates(locationRequest,
                new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            secondLocationRequest(xmsg, xalert, xcid, xmid);
                            return;
                        }
                        for (Location location : locationResult.getLocations()) {

                            String msg = xmsg.replace("$glon", Double.toString(location.getLongitude())).replace("$glat", Double.toString(location.getLatitude()));
                            String xdp = ">NODEPLOY>";
                            if(xalert.equals("1")) xdp = xdp + "ALERT>";

                            SIMPBackgroundService.message(SIMPBackgroundService.bleNumber, xcid, xmid, msg, 0, 0, "", "", 0, xdp);
                            myHandler.postDelayed(new Runnable() {
                                public void run() {
                                    finishMe();
                                }
                            }, 2000);
                            // Only the first location is used, so each reply produces one message.
                            break;
                        }
                    }
                }
                , Looper.getMainLooper());
    }
}
