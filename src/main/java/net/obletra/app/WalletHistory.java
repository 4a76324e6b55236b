/*
 * Lists the current user's wallet items, one row per item showing amount, text and date. onCreate
 * loads the layout and calls refreshList, which wraps
 * SIMPBackgroundService.currentSIMPUser.walletItems in a new LazyAdapter. Between onResume and
 * onPause, a receiver for the "ttretailupdate" action calls refreshList again. Back and leave-hint
 * set or clear the service's authorizedResume flag.
 */
package net.obletra.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class WalletHistory extends Activity {
    public boolean skipHint = false;

    @Override
    public void onUserLeaveHint(){
        super.onUserLeaveHint();
        // Leaving through the home key or a task switch clears authorizedResume; pressing back
        // sets it instead.
        SIMPBackgroundService.authorizedResume = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SIMPBackgroundService.authorizedResume = true;
    }

    static Context ct;

    LazyAdapter adapter;
    ListView lvRetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static so the nested static LazyAdapter can reach a Context for date formatting.
        ct = this;

        try {

            setContentView(R.layout.wallet_history);

            lvRetail = (ListView)findViewById(R.id.wallet_list);
            refreshList();

        }
        catch (Exception e)
        {
            SIMPBackgroundService.sendBugReport(ct, e);
        }

    }

    public void refreshList() {
        // The adapter keeps a reference to the shared list, so rows show whatever the list holds
        // when they are drawn.
        adapter = new LazyAdapter((Activity) ct, SIMPBackgroundService.currentSIMPUser.walletItems);
        lvRetail.setAdapter(adapter);
    }

    private final BroadcastReceiver retailUpdate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            refreshList();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(retailUpdate);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            skipHint = false;

            // Registered here so it pairs with the unregister in onPause.
            registerReceiver(retailUpdate, new IntentFilter(
            "ttretailupdate"));

        }
        catch (Exception e) {
            SIMPBackgroundService.sendBugReport(ct, e);
        }

    }

    public static class LazyAdapter extends BaseAdapter {

        private Activity activity;
        private ArrayList<SIMPUser.WalletItem> data;
        /**
         * Static, so one inflater is shared by every adapter and is replaced on each construction.
         */
        private static LayoutInflater inflater=null;


        public LazyAdapter(Activity a, ArrayList<SIMPUser.WalletItem> d) {
            activity = a;
            data=d;

            inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // A recycled row is reused, and a new one is inflated only when none is passed.
            if (convertView == null)
                vi = inflater.inflate(R.layout.wallet_item, null);

            TextView amount = (TextView)vi.findViewById(R.id.wallet_value);
            TextView text = (TextView)vi.findViewById(R.id.wallet_item);
            TextView stamp = (TextView)vi.findViewById(R.id.wallet_stamp);

            SIMPUser.WalletItem item = data.get(position);
            try {

                // value counts hundredths: 1205 gives dollars 12 and cents 5, printed as 12.05
                // with the cents padded to two digits.
                long dollars = item.value / 100;
                long cents = item.value - (dollars * 100);

                amount.setText("$S " + String.format("%d.%02d",dollars,cents));
                Date stampdate=new Date();
                // stamp is read as epoch milliseconds and shown in the device's date format.
                stampdate.setTime(item.stamp);
                java.text.DateFormat locale = DateFormat.getDateFormat(ct);
                stamp.setText(locale.format(stampdate));

                text.setText(item.item);

            } catch (Exception e) {

            }

            return vi;

        }
    }
}
