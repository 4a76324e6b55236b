// Stand-in for a SiB's own Wi-Fi setup page, which the device serves at 10.99.99.1 on its "Setup
// your SiB" network, and for the connectivity probe as seen from that network (the SiB's captive
// portal redirects it). /save takes the settings form (number, name, ap, password); /status tells
// how the SiB's test of that Wi-Fi went: status=3 joined, status=1 wrong password, status=0 nothing
// saved yet. Runs on a free loopback port; SIMPBackgroundService.sibSetupPage and
// connectivityProbe point at it.
package net.obletra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SiBSetupPage {

	public final Map<String, String> saved = new ConcurrentHashMap<String, String>();
	final String ssid, password;
	HttpServer http;

	SiBSetupPage(String ssid, String password) {
		this.ssid = ssid;
		this.password = password;
	}

	/**
	 * Starts the page on a free loopback port for a SiB whose Wi-Fi is ssid with password.
	 */
	public static SiBSetupPage start(String ssid, String password) throws Exception {
		SiBSetupPage page = new SiBSetupPage(ssid, password);
		page.http = SimpServer.loopback(0, page::handle);
		page.http.start();
		return page;
	}

	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String reply = "";
			if (path.equals("/generate_204")) {
				ex.getResponseHeaders().set("Location", address() + "/");
				ex.sendResponseHeaders(302, -1);
				return;
			}
			if (path.equals("/save")) {
				saved.putAll(SimpServer.parse(new String(SimpServer.readAll(ex.getRequestBody()), "UTF-8")));
				reply = "OK";
			} else if (path.equals("/status")) {
				reply = !saved.containsKey("ap") ? "status=0" : saved.get("ap").equals(ssid) && password.equals(saved.get("password")) ? "status=3" : "status=1";
			}
			SimpServer.reply(ex, reply.getBytes("UTF-8"), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}
}
