/*
 * Base list adapter for app rows: it inflates or reuses profiling_app_row views, binds each
 * AppItem into them, and routes checkbox and row clicks through shared listeners to the two
 * abstract hooks that subclasses implement. The enabled flag, set by setEnabled, gates both hooks
 * and is passed to each row's checkbox.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.oc.R;

import java.util.List;

public abstract class AppItemAdapter extends BaseAdapter
{
    private Activity activity;
    /**
     * This field is static, so it is shared by all adapters and overwritten by each constructor
     * with the newest activity's inflater.
     */
    private static LayoutInflater inflater = null;

    private List<AppItem> items;
	/**
	 * It starts false, so rows ignore clicks until setEnabled(true) is called.
	 */
	boolean enabled;
	TYPE type;
	private android.view.View.OnClickListener selectListener;
	private android.view.View.OnClickListener clickListener;

    public AppItemAdapter(Activity activity, List<AppItem> items, TYPE type)
    {
    	selectListener = new ItemCheckClickListener(this);
		clickListener = new ItemRowClickListener(this);

        this.activity = activity;
        this.items = items;
        this.type = type;
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    protected abstract void onItemDetailRequested(AppItem appinfo);

    protected abstract void onItemStateChanged(AppItem appinfo);

    @Override
    public boolean areAllItemsEnabled()
    {
        return enabled;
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
        // Ids are just positions, so they do not stay tied to an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        AppItem appInfo = items.get(position);
        View view;
        if(convertView == null)
            view = inflater.inflate(R.layout.profiling_app_row, null);
        else
            view = convertView;
		view.setOnClickListener(clickListener);
		// The tag lets ItemRowClickListener recover the AppItem from the clicked row.
		view.setTag(appInfo);
		appInfo.bindView(type, view, activity, selectListener, enabled);

        return view;
    }
    public final void setEnabled(boolean flag)
    {
        enabled = flag;
    }
}
