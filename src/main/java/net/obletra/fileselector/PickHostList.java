package net.obletra.fileselector;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.syterio.database.DatabaseHandler;

public class PickHostList extends ListActivity {
    
	private ProgressDialog dialog = null;
	/**
	 * Latest scan; the progress dialog's cancel listener cancels whichever task this field holds.
	 */
	private Task task = null;
	
	private ImageView iv = null;
	private Button buttonScanHost = null;
	private EditText et = null;
	
	/**
	 * Host names found by the current scan, backing the adapter that onPreExecute installs.
	 */
	private List<String> pickHostList = null;
	private ArrayAdapter<String> adapter = null;
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);
    }
    
    @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
         // Set View to pickhostlist.xml layout
         setContentView(R.layout.pickhostlist);
     
         iv = (ImageView)findViewById(R.id.imageViewConnect);
         et = (EditText)findViewById(R.id.editTextIP);
         buttonScanHost = (Button)findViewById(R.id.buttonScanHost);
         
         // ArrayList contains all host from database
		 List<String> hostList = new DatabaseHandler(getApplicationContext()).getAllHost();
		 
		 // no stored hosts: scan the network
		 if(hostList == null || hostList.size() == 0) {
			 task = new Task();
			 task.execute();
		 } else {
			 adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, hostList);
	         setListAdapter(adapter);
		 }
		
	     iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ip = et.getText().toString();
				// Blank input is ignored; otherwise the trimmed text is used as the host.
				if(ip != null && ip.toString().trim().length() > 0) { 
					startBrowsingNetwork(ip.toString().trim());
				}
			}
		});
	     
	     buttonScanHost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored hosts are cleared so the rescan's results replace them.
				new DatabaseHandler(getApplicationContext()).deleteAllHost();
			  	
				task = new Task();
				task.execute();
			}
		});
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The row shows a host name, but the stored IP for that name is what gets browsed.
		String ipBHost = new DatabaseHandler(getApplicationContext()).getIPBHost(getListAdapter().getItem(position).toString());
		
		startBrowsingNetwork(ipBHost);
	}
    
	private void startBrowsingNetwork(String host) {
		Intent browseList = new Intent(PickHostList.this, NetworkBrowseListNew.class);
		browseList.putExtra("host", "smb://" + host + "/");
	    
		startActivity(browseList);
	}
	
	public class Task extends AsyncTask<Void, String, String> {
    	
		@Override
		protected String doInBackground(Void... params) {
			List<String> ipBHostList = new ArrayList<String>();
			
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		    // getIpAddress holds the first octet in the lowest byte, so the shifts print it first;
		    // bytes 10, 0, 0, 5 from low to high give 10.0.0.5.
		    int ip = wm.getConnectionInfo().getIpAddress();
		    String ipString = String.format("%d.%d.%d.%d",
		            (ip & 0xff), (ip >> 8 & 0xff),
		            (ip >> 16 & 0xff), (ip >> 24 & 0xff));
		    // Keeps the text up to and including the last dot, such as 10.0.0., and each final
		    // octet from 0 to 255 is appended to it.
		    String s = ipString.substring(0, ipString.lastIndexOf(".") + 1);
		    
		    DatabaseHandler db = new DatabaseHandler(getApplicationContext());
		    // Addresses are tried one at a time, and each silent one can cost the full 500 ms
		    // connect timeout, so a full scan can take about two minutes.
		    for(int i = 0; i <= 255; i++) {
		    	
		    	// Cancelling from the dialog ends the scan before the next address.
		    	if(isCancelled()) {
		    		break;
		    	}
		    	
				try {
					String ipAddress = s + i;		// 192.168.1.X
					System.out.println("ipAddress - " + ipAddress);

				    // probe the SMB port
				    Socket sock = new Socket();
	                InetSocketAddress address = new InetSocketAddress(ipAddress, 445); 
	                try {
	                    // A completed connect to port 445, the SMB port, marks the host as
	                    // reachable; the socket is closed either way, and a failure skips the
	                    // address through the catch blocks.
	                    sock.connect(address, 500);
	                } finally {
	                    sock.close();
	                }
                 		              
		            System.out.println(ipAddress + " reachable");
		            System.out.println(address.getHostName() + " --- " + address.getHostName());
		            
		            // Reverse lookup, which may yield the IP text itself when no name resolves.
		            String inetHostName = InetAddress.getByName(ipAddress).getHostName();
		            
		            // Saved with its IP so onListItemClick can map the shown name back to an
		            // address.
		            db.insertHost(inetHostName, ipAddress);
		            
		            publishProgress(InetAddress.getByName(ipAddress).getHostName());
		        }  catch (UnknownHostException e) {
		            System.err.println("Host does not exists");
		        } catch (IOException e) {
		            System.err.println("Error in reaching the Host");
		        } catch (Exception e) {
		            System.err.println("Error in reaching the Host");
		        }
		    }
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			pickHostList = new ArrayList<String>();
			// Each scan starts with an empty list and a new adapter, so earlier rows disappear.
			adapter = new ArrayAdapter<String>(PickHostList.this, android.R.layout.simple_list_item_1, pickHostList);
	        setListAdapter(adapter);
		
	        dialog = new ProgressDialog(PickHostList.this);
	        dialog.setMessage("Searching Host...");
	        dialog.show();
	        super.onPreExecute();
	    
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the searching dialog cancels the scan held in the task field.
					task.cancel(true);
				}
			});
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			if(values != null && values.length > 0) {
				String value = values[0];
				
				pickHostList.add(value);
				adapter.notifyDataSetInvalidated();
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Hides the searching dialog once every address has been tried.
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
		}
    }
}
