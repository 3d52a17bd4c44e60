/*
 * Screen that lists data blocked by the service. It finds the list view and the empty-text view,
 * which stay package-visible so BlockedDataLoadTask can update them, and then starts that task
 * once on each creation. The action bar's Up button closes the screen.
 */
package com.pelvitec.vpnui.datablocking;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;

public class DataBlockingActivity extends Activity
{
    /**
     * Shared with BlockedDataLoadTask, which logs through this logger.
     */
    static final TaggedLogger log = TaggedLogger.getInstance(DataBlockingActivity.class);
    ListView listView;
    TextView emptyView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_blocking_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        emptyView = (TextView) findViewById(R.id.textViewNoData);
        listView = (ListView) findViewById(R.id.listViewBlockedItems);
        // Both views must be set first, because execute runs onPreExecute at once and that touches
        // emptyView.
        new BlockedDataLoadTask(this).execute(new Object[]{null});
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Respond to the action bar's Up button
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

    }
}
