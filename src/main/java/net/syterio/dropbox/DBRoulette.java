/*
 * Shows a Dropbox link toggle and, when linked, the account's files as links in a WebView. Tapping
 * a link downloads that file into the temporary storage directory, puts its local path into
 * MainActivity's static selection fields and closes the screen. showFiles rebuilds the whole page
 * on create and after every link change, and clicked links never load inside the WebView.
 */
package net.syterio.dropbox;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

import com.dropbox.standin.DropboxStandIn;

import net.obletra.fileselector.MainActivity;
import net.obletra.fileselector.R;
import net.syterio.services.AuthService;

/**
 * The Drop Box source: links the account, lists its files, and hands a tapped file back to
 * MainActivity the way the network browser does, as a downloaded local copy.
 */
public class DBRoulette extends Activity {

	private Button authButton;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox);

		authButton = (Button) findViewById(R.id.auth_button);
		webView = (WebView) findViewById(R.id.webViewDropBox);
		authButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flips the link state, then redraws so that the button label and the file list
				// follow it.
				DropboxStandIn.setLinked(DBRoulette.this, !DropboxStandIn.isLinked(DBRoulette.this));
				showFiles();
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				pickFile(Uri.parse(url).getLastPathSegment());
				return true;
			}
		});
		showFiles();
	}

	void showFiles() {
		boolean linked = DropboxStandIn.isLinked(this);
		authButton.setText(linked ? "Unlink from Dropbox" : "Link to Dropbox");
		StringBuilder html = new StringBuilder();
		if (linked) {
			for (File file : DropboxStandIn.listFiles(this)) {
				// The name is URL-encoded in the href and HTML-escaped in the text, so names with
				// spaces, quotes or angle brackets survive both ways.
				html.append("<p><a href=\"dropbox:///").append(Uri.encode(file.getName())).append("\">")
						.append(TextUtils.htmlEncode(file.getName())).append("</a></p>");
			}
		}
		webView.loadData(html.toString(), "text/html", "UTF-8");
	}

	void pickFile(String name) {
		try {
			File file = DropboxStandIn.download(this, name, new File(AuthService.getSDCardPathForTempStorage()));
			MainActivity.selectionMade = true;
			MainActivity.selectionPath = file.getPath();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Could not download " + name, Toast.LENGTH_LONG).show();
		}
	}
}
