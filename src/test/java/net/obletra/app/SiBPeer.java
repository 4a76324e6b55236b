package net.obletra.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import net.obletra.stubs.SimpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a SiB device's Bluetooth LE side on Robolectric's Bluetooth shadows: it shows up
 * as "SiB Setup" to the app's LE scans, serves the setup service (characteristics 0001-000D, reset
 * 2001/2002), raises an alert on its relay service (a323-<number>, 1000/1001) and answers as the device does (with offersWiFi, the phone joins its "Setup your SiB"
 * network whenever the app waits for a Wi-Fi network): a Wi-Fi test (state 0x01) gives 10 when the SSID and
 * password written are its network's, else 21 (once paired it opens its chat on the server); a reset request gives 10 for its PIN, else 0x15.
 */
public class SiBPeer {

	public final Map<String, String> written = new ConcurrentHashMap<String, String>();
	public final BluetoothDevice device;
	public String ssid, password, pin = "";
	public volatile boolean offersWiFi = false;
	/** Once paired, the SiB signs in to this server with its own account, number. */
	public SimpServer server;
	public String number = "1100000042";
	final BluetoothGattService service = new BluetoothGattService(uuid("0000"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	final Thread advertiser;

	static UUID uuid(String id) {
		return UUID.fromString("ed03afdf-885b-4373-" + id + "-4d35aef2ed4a");
	}

	public SiBPeer(String ssid, String password) {
		this.ssid = ssid;
		this.password = password;
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice("5B:1B:00:00:00:01");
		shadowOf(device).setName("SiB Setup");
		for (String id : new String[] { "0001", "0002", "0003", "0004", "0005", "0006", "0007", "0008", "0009", "000A", "000B", "000C", "000D", "2001", "2002" }) {
			service.addCharacteristic(new Characteristic(id));
		}
		service.getCharacteristic(uuid("0001")).setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		services.add(service);
		// it answers a connection a moment later, as a radio does
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			for (BluetoothGattService s : services) {
				shadowOf(gatt).addDiscoverableService(s);
			}
			new Thread(() -> {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				shadowOf(gatt).notifyConnection(device.getAddress());
			}).start();
		});
		// the button is pressed: it advertises to whoever scans
		advertiser = new Thread(() -> {
			while (!Thread.interrupted()) {
				if (offersWiFi) {
					joinSetupNetwork();
				}
				for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks().toArray(new BluetoothAdapter.LeScanCallback[0])) {
					callback.onLeScan(device, -40, new byte[0]);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		advertiser.start();
	}

	/**
	 * The SiB with this number raises an alert: it serves reply ("contacts>subject>alert>message")
	 * on its relay service and advertises that service; gives what a phone's scan sees.
	 */
	public ScanResult alert(String number, String reply) {
		BluetoothGattService relay = new BluetoothGattService(UUID.fromString(String.format("ed03afdf-885b-4373-a323-%012x", Long.parseLong(number))), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		relay.addCharacteristic(new Characteristic("1000"));
		relay.addCharacteristic(new Characteristic("1001"));
		relay.getCharacteristic(uuid("1001")).setValue(reply);
		services.add(relay);
		// advertising data: the complete list of 128-bit service UUIDs, least significant byte first
		byte[] record = new byte[18];
		record[0] = 17;
		record[1] = 0x07;
		long[] halves = { relay.getUuid().getLeastSignificantBits(), relay.getUuid().getMostSignificantBits() };
		for (int i = 0; i < 16; i++) {
			record[2 + i] = (byte) (halves[i / 8] >>> (8 * (i % 8)));
		}
		ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ReflectionHelpers.ClassParameter.from(byte[].class, record));
		return new ScanResult(device, scanRecord, -40, System.nanoTime());
	}

	void joinSetupNetwork() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks().toArray(new ConnectivityManager.NetworkCallback[0])) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID("\"Setup your SiB\"");
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
			callback.onAvailable(cm.getActiveNetwork());
		}
	}

	public void stop() {
		advertiser.interrupt();
	}

	class Characteristic extends BluetoothGattCharacteristic {
		final String id;

		Characteristic(String id) {
			super(uuid(id), PROPERTY_READ | PROPERTY_WRITE, PERMISSION_READ | PERMISSION_WRITE);
			this.id = id;
		}

		@Override
		public boolean setValue(String value) {
			written.put(id, value);
			return super.setValue(value);
		}

		@Override
		public boolean setValue(int value, int formatType, int offset) {
			written.put(id, Integer.toString(value));
			if (id.equals("0002") && value == 0x01) {
				value = ssid.equals(written.get("0003")) && password.equals(written.get("0004")) ? 10 : 21;
			} else if (id.equals("0002") && value == 30 && server != null) {
				// paired: it signs in as a SiB, joins its owner's contacts and opens its chat with the
				// number it was given, named as it was named
				server.addAccount(number, "sib", "SIB");
				server.call("forceContact", "number", number, "contact", written.get("0005"));
				server.call("createChat", "number", number, "contacts", written.get("0005"), "subject", written.get("0006"));
			} else if (id.equals("0002") && value == 0x24) {
				value = 10;
			} else if (id.equals("2001") && value == 0x01) {
				value = pin.equals(written.get("2002")) ? 10 : 0x15;
			}
			return super.setValue(value, formatType, offset);
		}
	}
}
