/*
 * Fills the rows of the blocked-data list. Each row shows the time of one blocked record, the
 * app's icon and label looked up by package name, and two columns built line for line from the
 * record's block objects: category labels on the left and hosts on the right. The adapter keeps
 * the list it is given without copying it, and it uses each position as the item id.
 */
package com.pelvitec.vpnui.datablocking;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.BlockObjectInfo;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BlockedDataAdapter extends BaseAdapter
{
    private static final TaggedLogger log = TaggedLogger.getInstance(BlockedDataAdapter.class);

    private Activity activity;
    private List<BlockDataInfo> items;
    /**
     * The inflater is static, so each new adapter's constructor replaces the one that all
     * instances share.
     */
    private static LayoutInflater inflater = null;
    /**
     * A fixed 12-hour pattern is formatted in the default locale, for example "4:20 PM".
     */
    private SimpleDateFormat timeFormat = null;
    
    public BlockedDataAdapter(Activity inActivity, List<BlockDataInfo> itemList)
    {
        activity = inActivity;
        items = itemList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // TODO: Locale
        this.timeFormat = new SimpleDateFormat("h:mm a");
    }
    
    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are plain positions, so an id names a row slot and not a particular record.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        BlockDataInfo item = items.get(position);
        View vi = convertView;
        // A recycled row is reused as it is. Otherwise a new row is inflated with no parent.
        if(convertView==null)
            vi = inflater.inflate(R.layout.data_blocking_blocked_item, null);

        // Time stamp, e.g. 4:20 PM
        TextView tvTimeStamp = (TextView)vi.findViewById(R.id.textViewTimeStamp);

        // App name
        ImageView appIcon = (ImageView)vi.findViewById(R.id.imageViewAppIcon);
        TextView appName = (TextView)vi.findViewById(R.id.textViewAppName);
        
        // Content types
        TextView tvContentTypeLeft = (TextView)vi.findViewById(R.id.textViewContentTypeLeft);
        TextView tvContentTypeRight = (TextView)vi.findViewById(R.id.textViewContentTypeRight);

        // Setting all values in listview
        BlockDataInfo blockDataInfo = items.get(position);
        try {
            // getAppName is used as the package name to look up. Its icon and label replace the
            // raw name when the package is found.
            PackageInfo packageInfo = this.activity.getPackageManager().getPackageInfo(blockDataInfo.getAppName(), 0);
            appIcon.setImageDrawable(packageInfo.applicationInfo.loadIcon(this.activity.getPackageManager()));
            appName.setText(packageInfo.applicationInfo.loadLabel(this.activity.getPackageManager()));
        }
        catch (PackageManager.NameNotFoundException x) {
            // The icon is cleared on failure because a recycled row would otherwise keep the
            // previous app's icon, and the raw package name is shown as the label.
            log.warnWithThrowable("Failed to find PackageInfo of " + blockDataInfo.getAppName(), x);
            appIcon.setImageDrawable(null);
            appName.setText(blockDataInfo.getAppName());
        }
        // getTime is read as epoch milliseconds by Date.
        tvTimeStamp.setText(this.timeFormat.format(new Date(blockDataInfo.getTime())));
        StringBuilder labels = new StringBuilder();
        StringBuilder hosts = new StringBuilder();
        // A CRLF goes before every entry except the first, so both columns stay aligned. For
        // example, two objects give "Ads\r\nVideo" and "a.com\r\nb.com".
        boolean isFirst = true; // char delimeter for the 2nd+ item in the StringBuilder
        for (BlockObjectInfo blockObjectInfo : blockDataInfo.getBlockObjects()) {
            if (isFirst == true) {
                isFirst = false;
            } else {
                labels.append("\r\n");
                hosts.append("\r\n");
            }
            // getType holds the category bit flags that BlockCategory reduces to one label.
            labels.append(BlockCategory.labelForFlags(blockObjectInfo.getType()));
            hosts.append(blockObjectInfo.getHost());
        }
        tvContentTypeLeft.setText(labels.toString());
        tvContentTypeRight.setText(hosts.toString());
        return vi;
    }
    

}
