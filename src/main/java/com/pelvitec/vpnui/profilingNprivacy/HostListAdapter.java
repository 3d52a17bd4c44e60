/*
 * Feeds an expandable list in which each group is a Host and each child is one of that host's
 * Ports, inflating or reusing rows and binding each row's ThreeStateCheckBox to the item's current
 * state. The two shared listeners read the Host or Port back from the box's tags and call the
 * abstract onHostStateChanged or onPortStateChanged, so a subclass decides what a state change
 * does. The host list is kept by reference and read on every call. For TYPE.Privacy every group
 * reports no children, so ports are not shown.
 */
package com.pelvitec.vpnui.profilingNprivacy;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.asimov.ocengine.profilingNprivacy.Host;
import com.pelvitec.asimov.ocengine.profilingNprivacy.Port;
import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.asimov.ocengine.profilingNprivacy.Utils;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.profilingNprivacy.threestates.ThreeStateCheckBox;

import java.util.List;

public abstract class HostListAdapter extends BaseExpandableListAdapter
{
    private List<Host> hosts;
    private Activity activity;
    private LayoutInflater inflater = null;
    private TYPE type;
    /**
     * A single instance serves every host row; it tells rows apart only by the Host stored in the
     * box's tag.
     */
    private View.OnClickListener hostClickListener = new HostCheckListener(this);
    /**
     * A single instance serves every port row; it tells rows apart by the Port and Host stored
     * under their keyed tags.
     */
    private View.OnClickListener portClickListener = new PortCheckListener(this);

    public HostListAdapter(TYPE type_, Activity activity_, List<Host> hosts_)
    {
    	type = type_;
        activity = activity_;
        hosts = hosts_;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return hosts.get(groupPosition).getPorts().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    protected abstract void onPortStateChanged(Host host, Port port, State state);

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        Host host = hosts.get(groupPosition);
        Port port = host.getPorts().get(childPosition);
        View rowView = convertView;
        
        // A non-null convertView is a recycled row; every field below is set again, so nothing
        // from its previous port remains.
        if (rowView == null)
        {
            rowView = inflater.inflate(R.layout.profiling_port_row, null);
        }
        TextView textView = (TextView) rowView.findViewById(R.id.textViewPort);
        textView.setText(port.toString());

        ThreeStateCheckBox checkBox = (ThreeStateCheckBox)rowView.findViewById(R.id.stateButton);
        checkBox.setState(port.getState());
        checkBox.setStateListener(portClickListener);
        // Both Port and Host are stored, under separate keys, because PortCheckListener needs both
        // for onPortStateChanged.
        checkBox.setTag(R.id.PORT_TAG_ID, port);
        checkBox.setTag(R.id.HOST_TAG_ID, host);       
        
        return rowView;
    }

    protected abstract void onHostStateChanged(Host host, State state);
    
    @Override
    public int getChildrenCount(int groupPosition)
    {
    	// Reporting zero children for Privacy means getChildView is never asked for port rows in
    	// that mode.
    	if (type == TYPE.Privacy)
    	{
    		return 0;
    	}
    	
        return hosts.get(groupPosition).getPorts().size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return hosts.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return hosts.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent)
    {
        Host host = hosts.get(groupPosition);
        View rowView = convertView;
        
        // A non-null convertView is a recycled row; the icon, text, visibility and state are all
        // set again below.
        if (rowView == null)
        {
            rowView = inflater.inflate(R.layout.profiling_host_row, null);
        }
        TextView hostTextView = (TextView) rowView.findViewById(R.id.textViewHost);
        TextView bytesTextView = (TextView) rowView.findViewById(R.id.textViewBytes);
        ThreeStateCheckBox checkBox = (ThreeStateCheckBox)rowView.findViewById(R.id.stateButton);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageSuspicious);
                
        hostTextView.setText(host.getName());
        // For Profiling the suspicious icon and the byte count are both hidden; the byte text is
        // still filled in. For other types the icon shows only for suspicious hosts and the byte
        // count is hidden too.
        if (type == TYPE.Profiling)
        {
        	imageView.setVisibility(View.INVISIBLE);
        	bytesTextView.setVisibility(View.INVISIBLE);
        	
        	bytesTextView.setText(Utils.toString(host.getBytes()));
        }
        else
        {
        	if (host.isSuspicious())
        	{
        		imageView.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		imageView.setVisibility(View.INVISIBLE);        		
        	}
        	
        	bytesTextView.setVisibility(View.INVISIBLE);
        }
        
        checkBox.setState(host.getState());
        checkBox.setStateListener(hostClickListener);
        // The unkeyed tag is the one HostCheckListener reads back.
        checkBox.setTag(host);
        
        return rowView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

}
