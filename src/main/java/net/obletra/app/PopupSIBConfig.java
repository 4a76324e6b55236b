/*
 * Runs a three-page wizard that collects a home WiFi network, its password and a nickname, then
 * sends them to a nearby setup device. It tries Bluetooth LE first and, when that path cannot be
 * used, the device's own open WiFi access point. onResume prepares permissions, location and a
 * background WiFi scan. done() moves through the pages and, on the last one, starts a worker
 * thread that calls runBT() and then, if needed, startWIFI(). The worker reports progress through
 * updatePGD(), which posts to myHandler; GATT, scan and network callbacks talk to the worker only
 * through fields it polls, and its wait loops stop once the static running flag is cleared.
 */
package net.obletra.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Instance fields are written by UI listeners, system callbacks and the single worker thread that
 * done() starts; the static fields outlive one instance of the activity.
 */
public class PopupSIBConfig extends Activity {

    /**
     * The service UUID and the characteristic UUIDs below are resolved with UUID.fromString in
     * runBT(). The characteristic constants are not listed in suffix order, so match them by name
     * rather than by position.
     */
    final public static String UUID_SERVICE_UUID = "ed03afdf-885b-4373-0000-4d35aef2ed4a";
    final public static String UUID_CHR_VERSION  = "ed03afdf-885b-4373-0001-4d35aef2ed4a";
    final public static String UUID_CHR_STATE    = "ed03afdf-885b-4373-0002-4d35aef2ed4a";
    final public static String UUID_CHR_SSID     = "ed03afdf-885b-4373-0003-4d35aef2ed4a";
    final public static String UUID_CHR_PW       = "ed03afdf-885b-4373-0004-4d35aef2ed4a";
    final public static String UUID_CHR_NAME     = "ed03afdf-885b-4373-0006-4d35aef2ed4a";
    final public static String UUID_CHR_NUMBER   = "ed03afdf-885b-4373-0005-4d35aef2ed4a";
    final public static String UUID_CHR_TZ       = "ed03afdf-885b-4373-0007-4d35aef2ed4a";

    Button       btnIoTNetwork;
    EditText     txtPassword;
    EditText     txtNickName;
    CheckBox     chkShowPassword;
    CheckBox     chkSavePassword;
    /**
     * 1 is the network page, 2 the password page and 3 the nickname page, as setPage() shows.
     * onBackPressed can lower it to 0 just before leaving, and done() clamps it back to 3.
     */
    int          currentPage = 1;
    ImageView    btnDone;
    Context      ct;
    /**
     * Static, so it survives the fresh instance that onRequestPermissionsResult starts. onResume
     * records the connected SSID only while this is empty, and onDestroy empties it again.
     */
    static public String originalNetwork = "";
    /**
     * Set only by the worker when it falls back to WiFi; onDestroy rejoins originalNetwork only
     * when this is true.
     */
    public boolean returnToOriginalNetwork = false;
    /**
     * Set by the network callback once the process is bound to the requested SSID, or at once
     * before Lollipop. startWIFI() polls it.
     */
    public boolean isNetworkReady          = false;
    /**
     * done() sets it before the worker starts. runBT() waits for it, startWIFI() uses it to cut
     * its scan loop short, and enableNetwork() uses it to connect immediately.
     */
    public boolean goToConnect             = false;
    /**
     * The single network watcher currently registered, if any. Every registration path unregisters
     * the previous one first, and the watcher clears this field when it matches.
     */
    ConnectivityManager.NetworkCallback ncb;
    Network bNet                           = null;
    /**
     * Created in onResume. updatePGD(), doWifiScan() and the worker all post to it, so they rely
     * on onResume having run first.
     */
    public Handler myHandler               = null;
    /**
     * Chosen network name, with the quotes WifiInfo.getSSID() returns or that the list click
     * handler adds. Every use strips them, and the stripped name is also the key suffix for a
     * saved password. Empty means the phone is on 5 GHz and nothing has been picked yet.
     */
    String useSSID                         = "";
    ProgressDialog pgd = null;
    /**
     * Read by the worker's failure toast. startWIFI() sets 1, which selects the connect-failure
     * toast, and sets 2 when the device reports one of its failure statuses. The Cancel button
     * sets 0, so no toast is shown.
     */
    int error_r;
    /**
     * Scan entries that are appended by the scan thread and read by the list dialog on the UI
     * thread, so both sides lock on the list itself. Entries are only ever added, which keeps an
     * index taken from the dialog valid.
     */
    public ArrayList<CTempWifi> ssids;
    /**
     * The worker's wait loops test this flag. done()'s thread sets it, and cancelling the dialog
     * or calling destroyWIFI() clears it.
     */
    static public boolean running          = false;

    /**
     * Values sent over Bluetooth; done() fills them from the form before the worker calls runBT().
     */
    public String btSSID     = "";
    public String btPW       = "";
    public String btName     = "";
    public String btNumber   = "";


    private BluetoothAdapter mBluetoothAdapter      = null;
    private boolean mScanning             = false;
    private BluetoothGatt mBluetoothGatt  = null;
    /**
     * Set by the LE scan callback when a matching device is seen. runBT() resets it to null before
     * each scan, and the worker polls it.
     */
    private static BluetoothDevice foundSiBBTDevice       = null;

    /**
     * Completion flags set by the GATT callbacks and polled by the worker. runBT() resets them on
     * each attempt. btWriteReady starts out true so that the first btWaitWrite() returns at once.
     */
    public boolean btWriteReady                     = false;
    public boolean btServicesReady                  = false;
    public boolean btConnected                      = false;
    public boolean btReadReady                      = false;
    public boolean btNotfiyReady                    = false;

    /**
     * btSucceeded becomes true only when the device reports state 10. btShowFailure is true from
     * the moment the user continues past the Bluetooth checks until the exchange ends, and it
     * makes the worker show the Bluetooth failure message before falling back to WiFi.
     */
    public boolean btSucceeded                      = false;
    public boolean btShowFailure                    = false;

    /**
     * Both callbacks are rebuilt inside runBT() on every attempt. finishMe() passes the scan
     * callback to stopLeScan if a scan is still running.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            null;
    private BluetoothGattCallback mGattCallback = null;//when GATT Server ready, start writing...

    /**
     * The scan list is created here, before onCreate, so it exists before any thread locks on it.
     */
    public PopupSIBConfig() {
        super();
        ssids = new ArrayList<CTempWifi>();
    }

    /**
     * Shows only the views of currentPage and hides the rest with GONE, so they take no space.
     * Page 1 shows the network chooser, page 2 the password fields and page 3 the nickname. Any
     * other value, such as 0, hides all three groups.
     */
    void setPage() {
        View textViewSelectSSID = findViewById(R.id.textViewSelectSSID);
        View btnIoTNetwork = findViewById(R.id.btnIoTNetwork);
        View textView3 = findViewById(R.id.textView3);
        View textView5 = findViewById(R.id.textView5);

        if (currentPage == 1) {
            textViewSelectSSID.setVisibility(View.VISIBLE);
            btnIoTNetwork.setVisibility(View.VISIBLE);
            textView3.setVisibility(View.VISIBLE);
            textView5.setVisibility(View.VISIBLE);
        }
        else
        {
            textViewSelectSSID.setVisibility(View.GONE);
            btnIoTNetwork.setVisibility(View.GONE);
            textView3.setVisibility(View.GONE);
            textView5.setVisibility(View.GONE);
        }

        View textView2 = findViewById(R.id.textView2);
        View txtIoTPassword = findViewById(R.id.txtIoTPassword);
        View chkIoTShowPassword = findViewById(R.id.chkIoTShowPassword);
        View chkSavePassword = findViewById(R.id.chkSavePassword);

        if (currentPage == 2) {
            textView2.setVisibility(View.VISIBLE);
            txtIoTPassword.setVisibility(View.VISIBLE);
            chkIoTShowPassword.setVisibility(View.VISIBLE);
            chkSavePassword.setVisibility(View.VISIBLE);
        }
        else
        {
            textView2.setVisibility(View.GONE);
            txtIoTPassword.setVisibility(View.GONE);
            chkIoTShowPassword.setVisibility(View.GONE);
            chkSavePassword.setVisibility(View.GONE);
        }

        View textView4 = findViewById(R.id.textView4);
        View txtIoTNickName = findViewById(R.id.txtIoTNickName);

        if (currentPage == 3) {
            textView4.setVisibility(View.VISIBLE);
            txtIoTNickName.setVisibility(View.VISIBLE);
        }
        else
        {
            textView4.setVisibility(View.GONE);
            txtIoTNickName.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the location request that onResume makes with code 100. When it is granted, a fresh
     * copy of this activity is started so that onResume runs again with the permission in place.
     * Granted or not, the current instance then leaves through finishMe().
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
    {
        switch(requestCode)
        {
            case 100:
                if ( (grantResults.length > 0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED) )
                {
                    SIMPBackgroundService.authorizedResume = true;
                    Intent i = new Intent(ct, PopupSIBConfig.class);
                    ct.startActivity(i);
                }
                finishMe();
                break;
        }
    }

    /**
     * Called from the worker thread, so the change is posted to the UI thread through myHandler.
     * The null check covers a dialog that has already been cancelled, because the Cancel button
     * sets pgd to null.
     */
    public void updatePGD(final String msg, final int prog)
    {
        myHandler.post(new Runnable() {

            @Override
            public void run() {
                if (pgd != null) {
                    pgd.setMessage(msg);
                    pgd.setProgress(prog);
                }
            }
        });
    }

    /**
     * Watches WiFi networks until one with the given SSID becomes available, then binds the whole
     * process to it so that later HTTP requests go over that network. The result arrives
     * asynchronously: isNetworkReady is cleared here, and callers poll it. Before Lollipop no
     * binding exists, and the flag is set immediately.
     */
    public void bindToNetwork(final String networkSSID)
    {
        isNetworkReady = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.e("WIFI", "SDK version is below Lollipop. No need to bind process to network.");
            isNetworkReady = true;
            return;
        }

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        // Drops an earlier watcher first, so only the most recently requested SSID can bind the
        // process.
        if (ncb != null)
            manager.unregisterNetworkCallback(ncb);
        manager.registerNetworkCallback(request, ncb = networkCallback(networkSSID));
    }

    /**
     * Builds a watcher that compares each available WiFi network's SSID with networkSSID after
     * trimming quotes from both; for example, "\"Setup your SiB\"" matches "Setup your SiB". The
     * SSID comes from the network's extra info when present, otherwise from the current WifiInfo.
     */
    private ConnectivityManager.NetworkCallback networkCallback(final String networkSSID) {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(final Network network) {
                String ssid = "";
                // Now that Wi-Fi is available, find out the SSID.
                ConnectivityManager m = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = m.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getExtraInfo() != null) {
                    Log.e("WIFI", "Network is Available. Network Info: " + networkInfo);
                    ssid = networkInfo.getExtraInfo();
                } else {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wm.getConnectionInfo();
                    if (info != null) {
                        ssid = info.getSSID();
                    }
                }
                // trimQuotes() needs a non-null string, so a network without a readable SSID is
                // skipped and the watcher keeps waiting.
                if (ssid == null) {
                    return;
                }
                // On a match the watcher unregisters itself and clears ncb, so no later code
                // unregisters it a second time. isNetworkReady is set last, after the bind, so a
                // poller that sees it finds the process already bound.
                if (trimQuotes(ssid).equals(trimQuotes(networkSSID))) {
                    // Found the requested SSID; stop listening and bind the process to it.
                    m.unregisterNetworkCallback(this);
                    ncb = null;
                    bNet = network;
                    bindToRequiredNetwork(network);
                    Log.e("WIFI", "Bound application to use network " + networkSSID);
                    isNetworkReady = true;
                }
            }
        };
    }

    /**
     * Routes the process's new sockets through network: bindProcessToNetwork from Marshmallow, the
     * older static call on Lollipop, and nothing on earlier versions.
     */
    public void bindToRequiredNetwork(final Network network) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.bindProcessToNetwork(network);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    /**
     * Returns the id of the saved configuration whose SSID, with quotes trimmed, equals SSID
     * exactly. It returns -1 when nothing matches or the saved list is unavailable. SSID must
     * therefore be passed without quotes and in exact case.
     */
    private int getExistingNetworkId(final String SSID) {
        WifiManager wm = (WifiManager) ct.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (trimQuotes(existingConfig.SSID).equals(SSID)) {
                    return existingConfig.networkId;
                }
                Log.e("EXIST", existingConfig.SSID);
            }
        }
        return -1;
    }

    /**
     * Forgets the saved network named SSID. The lookup result goes straight to removeNetwork,
     * including -1 when nothing matched.
     */
    private void removeNetowrk(final String SSID)
    {
        int i = getExistingNetworkId(SSID);
        WifiManager wm = (WifiManager) ct.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wm.removeNetwork(i);
    }

    /**
     * Raises config.priority above the priority of every saved network. Example: a new config at 0
     * and saved priorities 3 and then 7 give 4 and then 8, so the new entry outranks all of them.
     */
    private void assignHighestPriority(final WifiConfiguration config) {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (config.priority <= existingConfig.priority) {
                    config.priority = existingConfig.priority + 1;
                }
            }
        }
    }

    /**
     * Always builds an open configuration with no key management, adds it, then enables it. When
     * addNetwork returns -1, enableNetwork() falls back to the id of an already saved network with
     * that name. Returns the result of enableNetwork().
     */
    public boolean connectToSSID(final String SSID) {
        WifiConfiguration wifiConfiguration;

            wifiConfiguration = createOpenWifiConfiguration(SSID);

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int networkId = wm.addNetwork(wifiConfiguration);
        Log.e("WiFI", "networkId assigned while adding network is " + networkId);
        return enableNetwork(SSID, networkId);// Connect to newly added network specifically.
    }

    /**
     * The SSID is quoted as WifiConfiguration expects, and the entry gets a priority above every
     * saved network.
     */
    private WifiConfiguration createOpenWifiConfiguration(final String SSID) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = formatSSID(SSID);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        assignHighestPriority(wifiConfiguration);
        return wifiConfiguration;
    }

    /**
     * Chooses how to switch networks. For an SSID not containing "Setup your SiB" (the check is
     * case-sensitive), it forces a disconnect, enables that network with the others disabled,
     * reconnects, and returns true whatever happens. For the setup network it returns
     * WifiManager.enableNetwork's result and connects immediately only before Lollipop or once
     * pairing has started.
     */
    private boolean enableNetwork(final String SSID, int networkId) {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean connectNow = false;

        // An id of -1 means the caller has no id, so the saved list is searched. Only if that also
        // fails does the method give up.
        if (networkId == -1) {
            networkId = getExistingNetworkId(SSID);
            if (networkId == -1) {
                Log.e("WIFI", "Couldn't add network with SSID: " + SSID);
                return false;
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            connectNow = true;  // We're pre-Lollipop...prepared for the network to broadcast...enable without disabling others.
        }
        if (goToConnect) //time to go to pairing mode
        {
            connectNow = true;
        }

        if (!SSID.contains("Setup your SiB")) {
            wm.disconnect();
            wm.enableNetwork(networkId, true);
            wm.reconnect();

            return true;
        }

        return wm.enableNetwork(networkId, connectNow);
    }

    /**
     * WifiConfiguration expects a plain-text SSID wrapped in double quotes; for example, Home
     * becomes "Home".
     */
    private static String formatSSID(final String SSID) {
        return "\"" + SSID + "\"";
    }

    /**
     * Strips every leading and trailing double quote, so "\"Home\"" and "\"\"Home" both give Home.
     * Quotes inside the name stay. The argument must not be null.
     */
    private static String trimQuotes(final String string) {
        if (!string.isEmpty()) {
            return string.replaceAll("^\"*", "").replaceAll("\"*$", "");
        }
        return string;
    }

    /**
     * Undoes bindToNetwork(). It drops any pending watcher, unbinds the process so traffic uses
     * the default network again, and then reports to the system that the network lacks working
     * connectivity. startWIFI() calls this on every exit after it has joined the setup network.
     */
    public void dismissCaptivePortal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (ncb != null) {
            cm.unregisterNetworkCallback(ncb);
            ncb = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            ConnectivityManager.setProcessDefaultNetwork(null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.reportNetworkConnectivity(cm.getBoundNetworkForProcess(), false);
        } else {
            //noinspection deprecation
            cm.reportBadNetwork(ConnectivityManager.getProcessDefaultNetwork());
        }
    }

    /**
     * Sends the URL-encoded form QS to the device through its setup access point. Returns true
     * only when the device's status page contains status=3. The order is: join and bind the setup
     * network, probe until a redirect-style answer arrives, POST QS to the save page, then poll
     * the status page up to six times. error_r starts at 1 and becomes 2 on a reported failure
     * status.
     */
    public boolean startWIFI(String QS) //returns true if the SiB accepted the configuration over WiFi
    {
        if (ncb != null) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                manager.unregisterNetworkCallback(ncb);
            }
            ncb = null;
        }
        isNetworkReady = false;
        error_r = 1;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssidToConnectTo = "";
        // A scan is started so that getScanResults() in the loop below has fresh entries.
        wm.startScan();

        // The watcher is registered before joining, so it catches the setup network as soon as the
        // phone connects to it.
        bindToNetwork("Setup your SiB");
        //find Setup your SIB network
        while(running && ssidToConnectTo.equals("") && !wm.getConnectionInfo().getSSID().replaceAll("\"","").toLowerCase().contains("setup your sib"))
        {
            List<ScanResult> m = wm.getScanResults();
            for(int i=0;i<m.size();i++)
            {
                ScanResult s = m.get(i);
                if (s.SSID.toLowerCase().contains("setup your sib"))
                {
                    ssidToConnectTo = s.SSID;
                    break;
                }
            }

            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            if (goToConnect)
                break;
        }
        if (!running)
            return false;

        // The name found by the scan is replaced with the fixed setup SSID, which is the same name
        // bindToNetwork(), finishMe() and onDestroy() use.
        ssidToConnectTo = "Setup your SiB";
        ssidToConnectTo = ssidToConnectTo.replaceAll("\"","");
        String s = getString(R.string.connectingtosib); //connect to the SIB WiFi Network

        updatePGD(s,10);

        // Gives the watcher registered above up to 2 seconds (20 × 100 ms) to report a bind before
        // joining explicitly.
        if (goToConnect)
        {
            int junk = 20;
            while(junk > 0 && isNetworkReady == false && running)
            {

                junk--;
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!running)
            return false;

        updatePGD(getString(R.string.connectingtosib),15);
        connectToSSID(ssidToConnectTo);
        // This loop has no attempt limit. It repeats connectToSSID once a second until the watcher
        // reports the bind, and leaves early only when running is cleared.
        while(!isNetworkReady)
        {
            try
            {
                Thread.sleep(1000);
                    if (!isNetworkReady)
                    {
                        connectToSSID(ssidToConnectTo);
                    }
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }

            if (!running)
            {

                // On cancel the watcher is removed here, because dismissCaptivePortal() is not
                // used on this exit.
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    manager.unregisterNetworkCallback(ncb);
                }
                ncb = null;
                return false;
            }
        }

        updatePGD(getString(R.string.connectingtosib),30);
        //make a url connection to okay Android we have internet
        int i = 10;
        boolean hasConnect = false;
        while(i-- > 0)
        {
            if (!running)
            {
                dismissCaptivePortal();
                return false;
            }

            updatePGD(getString(R.string.connectingtosib),30 + (10-i));
            HttpURLConnection urlConnection = null;
            try
            {
                // Redirects are not followed, so getResponseCode() reports the first answer that
                // reaches the phone.
                URL url = new URL(SIMPBackgroundService.connectivityProbe); //this URL answers without redirects
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);
                urlConnection.setUseCaches(false);
                urlConnection.getInputStream().close();
                Log.e("result IS" , String.valueOf(urlConnection.getResponseCode()));
                Log.e("result IS" , urlConnection.getResponseMessage()); //generate_204 will either do nothing giving Okay code or do 302 redirect.
                // Only a code above 300, such as a 302, sets hasConnect. A 2xx reply or an
                // IOException leads to another try after the pause below.
                if (urlConnection.getResponseCode() > 300)
                {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                    hasConnect = true;
                    break;
                }
            }
            catch (IOException i1)
            {
                i1.printStackTrace();
            }
            finally
            {
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

        }
        // Ten probes without such an answer end the attempt, with error_r still 1.
        if (hasConnect == false)
        {
            dismissCaptivePortal();
            return false;
        }

        //now we upload our configuration to the device
        updatePGD(getString(R.string.sendingwificonfig),45);
        String simpResult = "";
        Log.e("sib","fetching first url");
        URLConnection con;
        InputStream is1 = null;
        try
        {
            // Opens the save endpoint under SIMPBackgroundService.sibSetupPage. setDoOutput below
            // turns the request into a POST that carries QS as its body.
            con = new URL(SIMPBackgroundService.sibSetupPage + "/save").openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
        }
        catch (IOException i1)
        {
            Log.e("sib","no stream");
            i1.printStackTrace();
            dismissCaptivePortal();
            return false;
        }
        if (con == null)
        {
            Log.e("sib","no connection final");
            dismissCaptivePortal();
            return false;
        }

        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String paramsOut = QS;
        // Content-Length counts the bytes of QS in the platform default charset, the same bytes
        // write() sends below.
        con.setRequestProperty("Content-Length", String.valueOf(paramsOut.getBytes().length));
        OutputStream os = null;
        try
        {
            os = con.getOutputStream();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            dismissCaptivePortal();
            return false;
        }

        try
        {
            // A failed write is only logged; the status polling below decides the outcome.
            os.write(paramsOut.getBytes());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            os.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        //read the reply with a short timeout; a failure here is only logged
        try
        {
            con.setReadTimeout(1000);
            is1 = con.getInputStream();
            is1.close();
        }
        catch (IOException i1)
        {
            Log.e("sib","1 no input stream");
        }

        //stop if the setup was cancelled meanwhile
        if (!running)
        {
            dismissCaptivePortal();
            return false;
        }

        // Six polls. The first two run back to back and later ones wait one second first, because
        // retries is decremented before the retries < 4 test. Progress p is 55 on the first poll
        // and 80 on the last.
        int retries = 6;
        Log.e("SIBC","15 Seconds");

        //poll the status until it reports success (status=3) or a failure
        while(retries > 0)
        {

            if (!running)
            {
                dismissCaptivePortal();
                return false;
            }

            retries--;
            s = getString(R.string.sibestingwifi);
            int p = 50 + ( (6-retries) * 5) ;
            updatePGD(s,p);

            InputStream is = null;
            Log.e("SIBC", retries + " Seconds");
            if (retries < 4)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            Log.e("SIBC","1");
            Log.e("sib","fetching first status url");
            try
            {
                // A new connection is opened for each poll, since a URLConnection serves only one
                // request.
                con = new URL(SIMPBackgroundService.sibSetupPage + "/status").openConnection();
                con.setConnectTimeout(3000);
                con.setReadTimeout(3000);
            }
            catch (IOException i1)
            {
                Log.e("sib","no stream");
                dismissCaptivePortal();
                return false;
            }
            Log.e("SIBC","2");
            if (con == null)
            {
                Log.e("sib", "no connection final");
                dismissCaptivePortal();
                return false;
            }
            Log.e("SIBC","3");
            try
            {
                    is = con.getInputStream();

            }
            catch (IOException i1)
            {
                // When the status page cannot be read, the code unbinds, forgets the setup
                // network, rejoins it five times 800 ms apart with progress p through p+4,
                // rebinds, and tries again. This still uses up one of the six polls.
                Log.e("sib","2 no input stream");
                i1.printStackTrace();
                dismissCaptivePortal();
                removeNetowrk(ssidToConnectTo); //remove so I can reconnect cleanly

                //try to reconnect a few times
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                for(int ji=0; ji<5;ji++)
                {
                    connectToSSID(ssidToConnectTo);
                    try
                    {
                        Thread.sleep(800);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    if (!running)
                    {
                        dismissCaptivePortal();
                        return false;
                    }
                    updatePGD(getString(R.string.sibestingwifi),p+ji);
                }
                bindToNetwork("Setup your SiB");
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                continue;
            }
            Log.e("SIBC","4");
            if (is == null)
            {
                Log.e("sib","no connection input final");
                // A missing stream also uses up one poll.
                continue;
            }
            Log.e("SIBC","5");
            BufferedReader r = new BufferedReader(new InputStreamReader(is));

            StringBuilder total = new StringBuilder();
            String line;
            Log.e("SIBC","6");
            try
            {
                // Lines are joined with no separator, so the status checks below search the whole
                // body as one string.
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
            }
            catch (IOException i1)
            {
                Log.e("sib","io exception on read");
                i1.printStackTrace();
                try
                {
                    r.close();
                }
                catch (IOException i2)
                {
                    i2.printStackTrace();
                }
                continue;
            }

            try
            {
                r.close();
            }
            catch (IOException i1)
            {
                i1.printStackTrace();
            }
            Log.e("SIBC","7");
            Log.e("result:" , total.toString());
            simpResult = total.toString();
            Log.e("SIBC","8");
            // Matching is by substring. status=3 succeeds; status=1, 4, 5 or 6 ends the attempt
            // with error_r 2; any other body keeps polling until the six polls run out.
            if (simpResult.contains("status=3"))
            {
                dismissCaptivePortal();
                return true;
            }
            Log.e("SIBC","9");
            if (simpResult.contains("status=1") || simpResult.contains("status=4") || simpResult.contains("status=5") || simpResult.contains("status=6"))
            {
                error_r = 2;
                dismissCaptivePortal();
                return false;
            }
            Log.e("SIBC","10");
            Log.e("SIBC","11");

        }

        // Six polls without a decisive status end the attempt with error_r still 1.
        dismissCaptivePortal();
        return false;
    }

    /**
     * Clears the shared running flag, which the wait loops in startWIFI(), runBT() and the worker
     * check before going on.
     */
    public void destroyWIFI()
    {
        running = false;
    }

    /**
     * Sets the service's authorizedResume flag whenever the activity goes to the background, as
     * the other exit paths here also do.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        SIMPBackgroundService.authorizedResume = true;
    }

    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Leaving with Home sets the same service flag as onPause.
        SIMPBackgroundService.authorizedResume = true;
    }

    /**
     * Steps back one page. From page 1 it reaches 0, sets the service flag and closes the activity
     * normally; otherwise the previous page is shown. Example: on page 3, Back shows page 2.
     */
    @Override
    public void onBackPressed()
    {
        currentPage--;
        if (currentPage == 0)
        {
            SIMPBackgroundService.authorizedResume = true;
            super.onBackPressed();
        }
        else
        {
            setPage();
        }
    }

    /**
     * Runs on the scan thread. It takes the phone's current connection as the default target
     * unless that connection is on 5 GHz (frequency above 4000 MHz, such as 5180), in which case
     * it asks the user to pick a router. For a 2.4 GHz connection it also restores a saved
     * password for that SSID and locks the field. All UI changes are posted to myHandler.
     */
    public void doWifiScan()
    {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String s = wm.getConnectionInfo().getSSID();
        int foo = 0;
        // getFrequency is only read from Lollipop on; earlier, foo stays 0, so the connection is
        // always treated as 2.4 GHz.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            foo = wm.getConnectionInfo().getFrequency();
        }
        boolean is5 = false;
        if (foo > 4000)
            is5 = true;

        if (is5) {
            useSSID = "";
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    btnIoTNetwork.setText("-- " + getString(R.string.selectarouter));
                }
            });
        } else {
            // useSSID keeps the quoted form from getSSID(); every reader strips the quotes.
            useSSID = s;

            final String foo_s = s.replaceAll("\"", "");
            // getPreferences is private to this activity. The key is "SIBConfigState" followed by
            // the SSID without quotes, the same key the save checkbox writes.
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            final String a = sharedPref.getString("SIBConfigState" + foo_s, "");
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // setChecked fires the save checkbox listener from onCreate only when the
                    // state changes. Because useSSID is already set above, that listener writes or
                    // removes the entry for this same SSID.
                    if (!a.equals("")) {
                        txtPassword.setText(a);
                        chkSavePassword.setChecked(true);
                        txtPassword.setEnabled(false);
                        chkShowPassword.setEnabled(false);
                    } else {
                        txtPassword.setText("");
                        chkSavePassword.setChecked(false);
                        txtPassword.setEnabled(true);
                        chkShowPassword.setEnabled(true);
                    }
                }
            });

            final String foo_s2 = s.replaceAll("\"","");
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    btnIoTNetwork.setText(foo_s2);
                }
            });

        }

    }

    /**
     * Merges the latest scan results into ssids, skipping a result only when an entry with the
     * same SSID and frequency is already there. The same name on 2.4 GHz and 5 GHz therefore
     * appears twice. level is rescaled to 0–99 with calculateSignalLevel(level, 100). Nothing is
     * ever removed, so the list grows across repeated scans.
     */
    public void populateWifiScan()
    {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> m = wm.getScanResults();
        synchronized (ssids) {
            for(int i=0;i<m.size(); i++)
            {
                ScanResult s = m.get(i);
                boolean shouldAdd = true;
                for(int j=0; j< ssids.size(); j++)
                {
                    if (ssids.get(j).ssid.equals(s.SSID))
                    {
                        if (ssids.get(j).frequency == s.frequency)
                            shouldAdd = false;
                    }
                }
                if (shouldAdd)
                {
                    CTempWifi w = new CTempWifi();
                    w.ssid = s.SSID;
                    w.level = WifiManager.calculateSignalLevel(s.level, 100);
                    w.frequency = s.frequency;
                    ssids.add(w);
                }

            }
        }
    }

    /**
     * Runs each time the activity comes to the front. The handler must exist before any background
     * work posts to it. On Marshmallow and later the method returns before scanning if both
     * location providers are off. A missing location permission only starts the request: scanning
     * still goes ahead, and the permission result restarts the activity.
     */
    public void onResume()
    {
        super.onResume();
        try {
            // The warning is shown through the service's MessageBox under the key "skipGuided2";
            // any exception it throws is only logged.
            SIMPBackgroundService.MessageBox(getString(R.string.minsetupwarning), ct, "skipGuided2");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //Pause the background BLE receiver while we configure
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo on, the service's PendingIntent-based LE scan is stopped and marked as not
            // running; finishMe() later sets relaunchSiBBLEReceiver.
            BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager != null) {
                if ((SIMPBackgroundService.blePendingIntent != null) && (SIMPBackgroundService.isSiBBLEReceiverRunning)) {
                    mBluetoothAdapter = btManager.getAdapter();
                    BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(SIMPBackgroundService.blePendingIntent);
                    }
                    SIMPBackgroundService.isSiBBLEReceiverRunning = false;
                }
            }
        }

        // The network to return to is recorded once per wizard session, so a resume after
        // switching to the setup network does not overwrite it.
        if (originalNetwork.equals(""))
        {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            originalNetwork = wm.getConnectionInfo().getSSID();
            originalNetwork = originalNetwork.replaceAll("\"","");
        }
        myHandler = new Handler();

        // The request uses code 100, which onRequestPermissionsResult handles. The service flag is
        // set first because the permission dialog pauses this activity.
        if (ContextCompat.checkSelfPermission(ct,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Activity a = (Activity) ct;
            SIMPBackgroundService.authorizedResume = true;
            Toast.makeText(ct, getString(R.string.locationrequiredforpair),Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(a,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},100);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if((!gps_enabled) && (!network_enabled))
            {
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Positive opens the system location settings; negative leaves the wizard
                        // through finishMe().
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        SIMPBackgroundService.authorizedResume = true;
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        ct.startActivity(intent);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        finishMe();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ct, R.style.style_alertdialog));
                        builder.setMessage(getString(R.string.enablelocationservicesprompt))
                                .setPositiveButton(getString(R.string.enablelocationservices), dialogClickListener)
                                .setNegativeButton(getString(R.string.gen_cancel), dialogClickListener).show();
                    }
                });

                return; //exit out of the onResume, because we need location service fully enabled before we can scan
            }
        }


        // The scan started here feeds the first doWifiScan() and populateWifiScan() on the thread
        // below.
        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wm.startScan();

        //Scan in the background and keep refreshing the list for a few seconds
        new Thread()
        {
            public void run()
            {
                doWifiScan();

                populateWifiScan();
                // The form stays locked until this first pass finishes: Done becomes visible, the
                // nickname field is enabled, and the password field becomes editable only when no
                // saved password was loaded.
                myHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        btnDone.setVisibility(View.VISIBLE);
                        if (chkSavePassword.isChecked() == false) {
                            txtPassword.setEnabled(true);
                        } else {
                            txtPassword.setEnabled(false);
                        }
                        txtNickName.setEnabled(true);
                    }
                });
                int z = 0;
                // Five more scans one second apart, so the network dialog's list keeps growing for
                // about five seconds after the first pass.
                while (z < 5) {
                    try
                    {
                        Thread.sleep(1000);
                        wm.startScan();
                        populateWifiScan();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    z++;
                }
            }
        }.start();
    }

    /**
     * Removes the setup network, then rejoins the original network through enableNetwork() with id
     * -1, which looks it up among saved networks and forces the switch. The rejoin is skipped when
     * the wizard never fell back to WiFi, when nothing was recorded, or when the original was
     * itself a setup network.
     */
    public void onDestroy()
    {
        removeNetowrk("Setup your SiB");

        if (originalNetwork.contains("Setup your SiB") == false && originalNetwork.equals("") == false && returnToOriginalNetwork == true) {
            Log.e("WIFI", "Going to " + originalNetwork);
            enableNetwork(originalNetwork, -1);
        }

        // Clearing the static value lets the next session's onResume record the network afresh.
        originalNetwork = "";

        super.onDestroy();
    }


    /**
     * Builds page 1 with the password and nickname fields disabled and Done hidden until the scan
     * thread in onResume fills the form. Any exception during setup is sent with sendBugReport
     * rather than left to propagate.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = this;
        try {
            currentPage = 1;
            // Keeps the screen on while the long network and Bluetooth steps run.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(R.layout.popup_iot_config);
            setPage();

            txtPassword = (EditText) findViewById(R.id.txtIoTPassword);
            txtPassword.setEnabled(false);
            btnDone = (ImageView) findViewById(R.id.btnIoTDone);
            btnDone.setVisibility(View.GONE);
            txtNickName = (EditText) findViewById(R.id.txtIoTNickName);
            txtNickName.setEnabled(false);
            btnIoTNetwork = (Button) findViewById(R.id.btnIoTNetwork);
            btnIoTNetwork.setText(getString(R.string.scanning));

            chkShowPassword = (CheckBox) findViewById(R.id.chkIoTShowPassword);
            chkSavePassword = (CheckBox) findViewById(R.id.chkSavePassword);

            txtNickName.setImeActionLabel(getString(R.string.done), KeyEvent.KEYCODE_ENTER);
            // Enter pressed down on the nickname keyboard advances the wizard as done() does;
            // other keys are passed on.
            txtNickName.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        done(txtNickName);
                        return true;
                    }
                    return false;
                }
            });

            final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

            // Ticking the save box stores the password as typed and locks the field. Unticking
            // clears the field and deletes the stored entry. The key uses useSSID at the moment of
            // the change, so the entry matches later lookups only if a network was already chosen.
            chkSavePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        chkShowPassword.setChecked(false);
                        chkShowPassword.setEnabled(false);

                        String foo_s = useSSID.replaceAll("\"", "");
                        SharedPreferences.Editor e = sharedPref.edit();
                        e.putString("SIBConfigState" + foo_s, txtPassword.getText().toString());
                        e.commit();
                        txtPassword.setEnabled(false);
                    } else {
                        txtPassword.setText("");
                        chkShowPassword.setEnabled(true);
                        txtPassword.setEnabled(true);

                        String foo_s = useSSID.replaceAll("\"", "");
                        SharedPreferences.Editor e = sharedPref.edit();
                        e.remove("SIBConfigState" + foo_s);
                        e.commit();
                    }
                }
            });
            // Switches between plain text and masked password input; both the input type and the
            // transformation method are set so the field changes in both respects.
            chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        final int go = InputType.TYPE_CLASS_TEXT;

                        txtPassword.setInputType(go);
                        txtPassword.setTransformationMethod(null);

                    } else {

                        final int stop = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

                        txtPassword.setInputType(stop);
                        txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }

                }
            });

            // Shows the accumulated networks with their signal levels, marking 5 GHz entries. The
            // labels are built under the lock. The index the dialog returns is later used to read
            // ssids, which works because the list only grows.
            btnIoTNetwork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CharSequence list[];
                    synchronized (ssids) {
                        list = new CharSequence[ssids.size()];
                        for (int i = 0; i < list.length; i++) {
                            if (ssids.get(i).frequency > 4000) {
                                list[i] = ssids.get(i).ssid + " 5Ghz(" + ssids.get(i).level + ")";
                            } else {
                                list[i] = ssids.get(i).ssid + " (" + ssids.get(i).level + ")";
                            }
                        }
                    }
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(ct, R.style.style_alertdialog));
                    builder.setTitle(getString(R.string.chooseanework))
                            .setItems(list, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // A 5 GHz entry is refused with a message, and the previous
                                    // choice stays. Otherwise the pick becomes useSSID, quoted
                                    // like getSSID() output, and its saved password, if any, is
                                    // loaded the same way doWifiScan() does.
                                    if (ssids.get(which).frequency > 4000) {
                                        try {
                                            SIMPBackgroundService.MessageBoxSimple(String.format(getString(R.string.apis5g), ssids.get(which).ssid), ct);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        btnIoTNetwork.setText(ssids.get(which).ssid);
                                        useSSID = "\"" + ssids.get(which).ssid + "\"";

                                        String foo_s = useSSID.replaceAll("\"", "");
                                        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                                        String a = sharedPref.getString("SIBConfigState" + foo_s, "");
                                        if (!a.equals("")) {
                                            txtPassword.setText(a);
                                            chkSavePassword.setChecked(true);
                                            txtPassword.setEnabled(false);
                                            chkShowPassword.setEnabled(false);
                                        } else {
                                            txtPassword.setText("");
                                            chkSavePassword.setChecked(false);
                                            txtPassword.setEnabled(true);
                                            chkShowPassword.setEnabled(true);
                                        }
                                    }
                                }
                            });
                    builder.show();
                }
            });
        } catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }
    }

    /**
     * Common exit. It sets the service flag, removes the setup network, stops a legacy LE scan
     * that is still running, sets the service's relaunchSiBBLEReceiver flag, then calls finish().
     */
    public void finishMe()
    {
        SIMPBackgroundService.authorizedResume = true;
        removeNetowrk("Setup your SiB"); //before I leave, clean up the SiB network
        //stop BT ONLY if the build support is 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if ((mBluetoothAdapter != null) && (mScanning))
            {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            mScanning = false;
        }

        SIMPBackgroundService.relaunchSiBBLEReceiver = true;
        finish();
    }


    /**
     * Advances the wizard; Enter in the nickname field calls it too. Pages 1 and 2 only move
     * forward. On page 3 it checks that the password and nickname are not empty, fills the
     * Bluetooth values and the URL-encoded WiFi form, opens the progress dialog and starts the
     * worker thread.
     */
    public void done(View v)
    {
        currentPage++;

        if (currentPage <= 3)
        {
            setPage();
            return;
        }

        // Example: pressing on page 3 makes currentPage 4, which is clamped back to 3, so a failed
        // check leaves the user on page 3.
        if (currentPage > 3)
            currentPage = 3;

        if ( txtPassword.getText().toString().equals(""))
        {
            try
            {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.mustenterwifipassword), ct);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return;
        }

        if ( txtNickName.getText().toString().equals(""))
        {
            try
            {
                SIMPBackgroundService.MessageBoxSimple(getString(R.string.youmustnameyoursib), ct);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return;
        }

        TimeZone t = TimeZone.getDefault();
        GregorianCalendar gc = new GregorianCalendar( t );

        int offset = t.getOffset(  gc.getTimeInMillis() );
        int hrs = (int)( offset / 36000000 );

        // When no network was chosen, the button's current label is used as the SSID.
        String s = useSSID.replaceAll("\"","");
        if (s.equals(""))
            s = btnIoTNetwork.getText().toString().replaceAll("\"","");

        btName = txtNickName.getText().toString();
        btPW = txtPassword.getText().toString();
        btSSID = s;
        // btNumber is taken from the service's mobile field unchanged, as is the number parameter
        // in QS below.
        btNumber = SIMPBackgroundService.mobile;

        String PW = "";
        String SSID = "";
        String NICK = "";
        try
        {
            PW = URLEncoder.encode(txtPassword.getText().toString(), "UTF-8");
            SSID = URLEncoder.encode(s,"UTF-8");
            NICK = URLEncoder.encode(txtNickName.getText().toString(),"UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return;
        }
        // Only the password, the SSID and the nickname go through URLEncoder; the number is
        // inserted as stored on the service.
        String QS = "number=" + SIMPBackgroundService.mobile + "&name=" + NICK + "&ap=" + SSID + "&password=" + PW;

        pgd = new ProgressDialog(new ContextThemeWrapper(this, R.style.style_alertdialog));
        pgd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pgd.setMax(100);
        pgd.setProgress(0);
        // Cancelling the dialog with Back only clears running. The Cancel button also sets error_r
        // to 0 and drops pgd, so the worker shows no failure toast and later progress updates are
        // ignored.
        pgd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                running = false;
            }
        });
        pgd.setTitle(getString(R.string.sibsetup));
        pgd.setMessage(getString(R.string.pleasewait));
        updatePGD(getString(R.string.pressyoursib),0);
        pgd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.gen_cancel),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_NEGATIVE)
                {
                    Log.e("PGD","DISMISSING");
                    running = false;
                    error_r = 0;
                    pgd = null;
                    dialog.dismiss();
                }
            }
        });
        // Set before the worker starts, so runBT()'s wait for the user passes at once.
        goToConnect = true;
        pgd.show();
        new Thread()
        {
            public void run()
            {
                // Bluetooth is tried first. runBT() returns true whenever the device answered,
                // even with an error state, and in that case the activity closes only if the
                // result was success. A false result means Bluetooth could not be used or the user
                // cancelled; unless cancelled, the WiFi path below runs.
                running = true;

                if ( (runBT()) )
                {
                    running = false;

                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pgd != null)
                                pgd.dismiss();
                            pgd = null;
                            if (btSucceeded)
                                finishMe();
                        }
                    });
                    return;
                }

                if (!running)
                    return;

                // From here on onDestroy will rejoin the original network. setSiBConfig(1) is set
                // before the WiFi attempt and reset to 0 on both outcomes.
                returnToOriginalNetwork = true;
                SIMPBackgroundService.setSiBConfig(1);
                        //for >= lollipop connect to the SiB setup network
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            connectToSSID("Setup your SiB");

                        //Bluetooth could not be used; tell the user before falling back to WiFi
                        if (btShowFailure) {
                            updatePGD(getString(R.string.couldnotbt), 10);
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!startWIFI(QS)) {
                            SIMPBackgroundService.setSiBConfig(0);
                            // Before Lollipop no process binding exists, so the phone is switched
                            // back to the original network explicitly.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                Log.e("WIFI", "Going to " + originalNetwork);
                                enableNetwork(originalNetwork, -1);
                            }
                            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            updatePGD(getString(R.string.configurationfailed), 90);

                            // After a failure, this loop watches scans for up to about ten seconds
                            // while a setup network is still visible, moving progress from 91 to
                            // 99. It then stops the worker and shows a toast chosen by error_r.
                            int ji = 90;
                            // The value "a" only lets the first loop test pass. Each pass resets
                            // it and keeps looping only while some setup network is still in the
                            // scan results.
                            String ssidToConnectTo = "a";
                            wm.startScan();

                            while (running && ssidToConnectTo.equals("") == false) {
                                ++ji;
                                ssidToConnectTo = "";
                                List<ScanResult> m = wm.getScanResults();
                                for (int x = 0; x < m.size(); x++) {
                                    ScanResult s1 = m.get(x);
                                    if (s1.SSID.toLowerCase().contains("setup your sib")) {
                                        ssidToConnectTo = s1.SSID;
                                    }
                                }

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                if (ji >= 100)
                                    break;
                                updatePGD(getString(R.string.configurationfailed), ji);
                            }
                        Log.e("DESTROY", "From thread run");
                        destroyWIFI();

                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // error_r 0, set by the Cancel button, matches neither toast.
                                if (error_r == 1) {
                                    Toast.makeText(ct, getString(R.string.failedtoconnectsib), Toast.LENGTH_LONG).show();
                                }
                                if (error_r == 2) {
                                    Toast.makeText(ct, getString(R.string.sibcheckwifipassword), Toast.LENGTH_LONG).show();
                                }

                                if (pgd != null)
                                    pgd.dismiss();
                                pgd = null;
                            }
                        });
                    } else {
                        // WiFi configuration succeeded: the worker stops, the service flag is
                        // reset, and the activity closes after the paired toast.
                        destroyWIFI();
                        SIMPBackgroundService.setSiBConfig(0);
                        //we have paired, now close
                        myHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(ct, getString(R.string.sibpaired), Toast.LENGTH_LONG).show();
                                if (pgd != null)
                                    pgd.dismiss();
                                pgd = null;
                                finishMe();
                            }
                        });

                    }
            }
        }.start();



    }

    /**
     * Leaves the wizard through finishMe().
     */
    public void cancel(View v)
    {
        finishMe();
    }


    //bluetooth routines
    public boolean btError(String s)
    {
        // Always returns false, so each failing step can write return btError(...). The message is
        // only logged, and on JELLY_BEAN_MR2 and later any open GATT connection is closed.
        Log.e("BTError",s);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mBluetoothGatt != null)
                mBluetoothGatt.close();
        }
        return false;
    }

    /**
     * Returns true for every outcome the device reported, not only success, so the worker does not
     * fall back to WiFi. The message is toasted on the UI thread and the GATT connection is
     * closed; it is called only after connectGatt has set mBluetoothGatt.
     */
    public boolean btSuccess(final String b)
    {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ct, b, Toast.LENGTH_LONG).show();
            }
        });
        mBluetoothGatt.close();
        return true;
    }

    /**
     * Waits up to 5 seconds (50 × 100 ms) for onCharacteristicWrite to set btWriteReady. It
     * returns either way and ignores interrupts, so callers test the flag afterwards.
     */
    public void btWaitWrite()
    {
        int i = 50;
        while (btWriteReady == false && i > 0 && running)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {

            }
            i--;
        }
    }

    /**
     * Same 5-second wait for onCharacteristicRead, which sets btReadReady only on GATT_SUCCESS.
     */
    public void btWaitRead()
    {
        int i = 50;
        while (btReadReady == false && i > 0 && running)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {

            }
            i--;
        }
    }


    /**
     * Tries the whole exchange over Bluetooth LE. It runs a legacy LE scan for a device named
     * exactly "SiB Setup", connects GATT, discovers services and reads the version byte. It then
     * writes the password, name, number, SSID and time zone one at a time, writes state 1, and
     * polls the state until it reaches 10 or more. Returns false through btError when Bluetooth is
     * missing, off, cancelled or any step fails; otherwise returns true through btSuccess once
     * polling ends.
     */
    public boolean runBT() {

        // These fields survive from an earlier attempt in the same instance, so every flag and the
        // found device are reset first.
        btShowFailure = false;
        btSucceeded = false;
        btWriteReady = true;
        btServicesReady = false;
        btConnected = false;
        btReadReady = false;
        btNotfiyReady = false;

        mScanning = false;
        mBluetoothGatt = null;
        foundSiBBTDevice = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The scan callback moves to the UI thread and remembers the most recently reported
            // device whose name is exactly "SiB Setup"; devices without a name are ignored.
            mLeScanCallback =
                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String name = device.getName();
                                    if (name != null) {
                                        Log.e("FOUND", device.getName());
                                        Log.e("FOUND", device.getAddress());
                                        if (name.equals("SiB Setup")) {
                                            foundSiBBTDevice = device;
                                            Log.e("FOUND", " Set to connect");

                                        }
                                    }
                                }
                            });
                        }
                    };
        } else {
            return btError(getString(R.string.nobtsupportusingwifi));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The GATT callbacks only set flags for the polling worker. Service discovery is
            // started from the connected callback, so btServicesReady can only follow btConnected.
            // onCharacteristicWrite sets btWriteReady whatever its status.
            mGattCallback = new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {

                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        btConnected = true;
                        Log.e("GATT", "Connected to GATT server.");

                        gatt.discoverServices();

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        btConnected = false;
                        Log.e("GATT", "Disconnected from GATT server.");

                    }
                }

                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        btServicesReady = true;

                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    btWriteReady = true;

                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        btReadReady = true;

                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    btNotfiyReady = true;

                }
            };//when GATT Server ready, start writing...
        } else {
            return btError(getString(R.string.nobtsupportusingwifi));
        }

        //setup bluetooth Environment
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Failures before the user continues leave btShowFailure false, so the worker falls back
        // to WiFi without the Bluetooth failure message.
        if (bluetoothManager == null)
            return btError("");
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Bluetooth must be available and enabled; otherwise the caller falls back to WiFi.
        mScanning = false;
        if (mBluetoothAdapter == null)
        {
            return btError("");
        }
        if (!mBluetoothAdapter.isEnabled())
        {
            return btError("");
        }


        //wait until the user continues
        updatePGD(getString(R.string.pressnextwhenwhite), 0);
        // goToConnect is already true when done() started the worker, so this normally passes at
        // once; a cancel here returns false.
        while(running && goToConnect == false)
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
        }


        if (running == false)
            return false;

        // From here on, any failure makes the worker show the Bluetooth failure message before the
        // WiFi fallback.
        btShowFailure = true;
        updatePGD(getString(R.string.presssibandwait), 0);
        // Each round scans for 2 seconds, waits up to 2 more seconds (20 × 100 ms) for the
        // callback, stops the scan, and repeats until a device is found or the user cancels. There
        // is no round limit.
        while (true && running == true)
        {
            //scan for LE device
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);

            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
            }

            int i = 20;
            while(i > 0 && running == true && foundSiBBTDevice == null)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
                i--;
            }

            if (running == false)
            {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mScanning = false;
                return false;
            }

            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
            if (foundSiBBTDevice != null)
                break;

        }

        // Reached only when the loop above ends with running already cleared.
        if (foundSiBBTDevice == null)
            return btError("");

        updatePGD(getString(R.string.connectingtosib), 20);

        // autoConnect is false, so a direct connection is attempted. The wait below allows up to
        // 12 seconds (120 × 100 ms) for the connected callback.
        mBluetoothGatt = foundSiBBTDevice.connectGatt(this, false, mGattCallback);

        int i = 120; //wait for the GATT connection
        while (i > 0 && running && btConnected == false) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
            i--;
        }

        if (btConnected == false)
            return btError("");

        // Up to 12 more seconds for service discovery; a disconnect reported meanwhile fails the
        // attempt at the check below.
        i = 120;
        while (i > 0 && running && btServicesReady == false) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
            i--;
        }

        if (btConnected == false)
            return btError("");

        // The configuration service must be present on the device; otherwise the attempt fails and
        // the worker falls back to WiFi.
        BluetoothGattService UartService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE_UUID));
        if (UartService == null)
            return btError("");


        updatePGD(getString(R.string.sendingwificonfig), 30);

        BluetoothGattCharacteristic versionChar = UartService.getCharacteristic(UUID.fromString(UUID_CHR_VERSION));
        BluetoothGattCharacteristic stateChar = UartService.getCharacteristic(UUID.fromString(UUID_CHR_STATE));
        BluetoothGattCharacteristic pWChar = UartService.getCharacteristic(UUID.fromString(UUID_CHR_PW));
        BluetoothGattCharacteristic sSIDChar = UartService.getCharacteristic(UUID.fromString(UUID_CHR_SSID));
        BluetoothGattCharacteristic nameChar = UartService.getCharacteristic(UUID.fromString(UUID_CHR_NAME));
        BluetoothGattCharacteristic numberChar = UartService.getCharacteristic(UUID.fromString(UUID_CHR_NUMBER));
        BluetoothGattCharacteristic tzChar = UartService.getCharacteristic(UUID.fromString(UUID_CHR_TZ));

        // The version is read as one unsigned byte at offset 0 and is only logged.
        btReadReady = false;
        mBluetoothGatt.readCharacteristic(versionChar);
        btWaitRead();
        if (btReadReady != true)
            return btError(getString(R.string.failedtogetsibversion));

        int btVer = versionChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        Log.e("BT VER", "***** : VERSION IS : " + btVer);

        // Android allows one outstanding GATT operation per connection. Each write therefore waits
        // for the previous one's callback, clears btWriteReady, and fails the attempt if
        // writeCharacteristic returns false. This first wait passes at once because btWriteReady
        // started out true.
        btWaitWrite();

        if (running == false)
            return btError("");
        if (btWriteReady != true)
            return btError(getString(R.string.failedwithbtwifiinstead));

        btWriteReady = false;
        pWChar.setValue(btPW);
        if (mBluetoothGatt.writeCharacteristic(pWChar) != true)
            return btError("");

        btWaitWrite();

        if (running == false)
            return btError("");

        if (btWriteReady != true)
            return btError("");

        btWriteReady = false;
        nameChar.setValue(btName);
        if (mBluetoothGatt.writeCharacteristic(nameChar) != true)
            return btError("");

        btWaitWrite();

        if (running == false)
            return btError("");

        if (btWriteReady != true)
            return btError("");

        btWriteReady = false;
        numberChar.setValue(btNumber);
        if (mBluetoothGatt.writeCharacteristic(numberChar) != true)
            return btError("");

        btWaitWrite();

        if (running == false)
            return btError("");

        if (btWriteReady != true)
            return btError("");

        btWriteReady = false;
        sSIDChar.setValue(btSSID);
        if (mBluetoothGatt.writeCharacteristic(sSIDChar) != true)
            return btError("");

        TimeZone default_tz = TimeZone.getDefault();
        btWaitWrite();

        if (running == false)
            return btError("");

        if (btWriteReady != true)
            return btError("");

        btWriteReady = false;
        // The time zone goes as its ID string, such as "Europe/Paris", from TimeZone.getDefault().
        tzChar.setValue(default_tz.getID());
        if (mBluetoothGatt.writeCharacteristic(tzChar) != true)
            return btError("");

        btWaitWrite();

        if (running == false)
            return btError("");

        if (btWriteReady != true)
            return btError("");

        btWriteReady = false;
        // State 1 is written last, after all the fields, as a single unsigned byte.
        stateChar.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (mBluetoothGatt.writeCharacteristic(stateChar) != true)
            return btError("");

        updatePGD(getString(R.string.sibestingwifi), 40);

        // Polls the state once a second for up to 20 reads; progress moves from 50 (i = 20) to 88
        // (i = 1). Any value of 10 or more ends the poll, and a failed read ends the attempt
        // through btError. After 20 reads below 10, err keeps the last value read.
        i = 20;
        int err = 1;
        while (i > 0) {
            updatePGD(getString(R.string.sibestingwifi), 40 - (i * 2) + 50);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
            btReadReady = false;
            mBluetoothGatt.readCharacteristic(stateChar);
            btWaitRead();
            if (btReadReady != true)
                return btError(getString(R.string.failedtogetsibversion));

            err = stateChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Log.e("BT VER", "***** : VERSION IS : " + btVer);
            if (err >= 10)
                break;

            i--;
        }

        Log.e("ERRROR", "BT ERROR STATE IS " + err);

        updatePGD(getString(R.string.cleaningup), 95);

        // Acknowledges the result by writing 30 when the state was 10 and 31 otherwise. The
        // outcome of this write does not change the result below, which depends only on err.
        int errClear = 31;
        if (err == 10)
            errClear = 30;//if everything is successful

        btWaitWrite();

        btWriteReady = false;
        stateChar.setValue(errClear, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        mBluetoothGatt.writeCharacteristic(stateChar);

        btWaitWrite();

        updatePGD(getString(R.string.cleaningup), 100);

        btShowFailure = false;

        // State 10 sets btSucceeded so the worker closes the activity. 21, 22 and 23 each get
        // their own message, and any other value, including one from a poll that ran out, gets the
        // generic one. Every branch returns true.
        if (err == 10) {
            btSucceeded = true;
            return btSuccess(getString(R.string.sibpaired));
        } else if (err == 21) {
            return btSuccess(getString(R.string.siberr1));
        } else if (err == 22) {
            return btSuccess(getString(R.string.siberr2));
        } else if (err == 23) {
            return btSuccess(getString(R.string.siberr3));
        } else {
            return btSuccess(getString(R.string.siberr4));
        }

    }

    /**
     * One deduplicated scan entry: the SSID, a signal level from 0 to 99 and the frequency in MHz.
     * A frequency above 4000 is treated as 5 GHz by the list and the pick handler.
     */
    public class CTempWifi
    {
        String ssid;
        int level;
        int frequency;
    }
}
