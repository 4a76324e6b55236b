// Stand-in for the web catalogue of SiB programs (www.app-host.example and its tag service
// mobile.app-host.example), which can't be had: /apps/ex/menu.pl gives a small page whose buttons
// call the app's "Android" JavaScript bridge (deploy a program, pick recipients or a route, set the
// icon); /settag.cgi keeps the tag a chat's program sets (profile, cid, tag, value). Runs on a free
// loopback port; SIMPBackgroundService.sibCatalogue and sibTags point at it.
package net.obletra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SiBCatalogue {

	static final String MENU = "<html><body><h3>SiB programs</h3>"
			+ "<button onclick=\"Android.setAction('deploy','>PROGRAM:alert>')\">Alert my contacts</button>"
			+ "<button onclick=\"Android.setAction('recipients','to')\">Recipients</button>"
			+ "<button onclick=\"Android.setAction('route','route')\">Route</button>"
			+ "<button onclick=\"Android.setAction('sib_app_id','alert')\">Use</button>"
			+ "<script>function setRemoteValue(t,v,n){} function autoFillView(t,v){} function setSIBID(s){} function changeView(v){} function decDCount(){}</script>"
			+ "</body></html>";

	/** cid + "/" + tag -> value, as settag.cgi was told. */
	public final Map<String, String> tags = new ConcurrentHashMap<String, String>();
	HttpServer http;

	public static SiBCatalogue start() throws Exception {
		SiBCatalogue c = new SiBCatalogue();
		c.http = SimpServer.loopback(0, c::handle);
		c.http.start();
		return c;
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
			if (path.equals("/apps/ex/menu.pl")) {
				reply = MENU;
			} else if (path.equals("/settag.cgi")) {
				Map<String, String> p = SimpServer.parse(ex.getRequestURI().getRawQuery());
				tags.put(p.get("cid") + "/" + p.get("tag"), p.get("value"));
				reply = "OK";
			}
			SimpServer.reply(ex, reply.getBytes("UTF-8"), path.endsWith(".pl") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}
}
