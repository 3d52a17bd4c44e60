/*
 * Shows a list of domains, each with its SSL opt flag as a checkbox and a colored or gray
 * certificate icon. getView inflates or reuses a row and delegates to bindRow, which is public and
 * static so rows can also be bound outside this adapter. The package-private activity, domains and
 * optInfo fields are read by DomainClickListener and ManageSitesClickListener at click time, so
 * replacing the list through setDomains changes what a later click resolves.
 */
package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.oc.R;

import java.util.List;

public final class DomainListAdapter extends BaseAdapter {
    Activity activity;
    List<DomainSSLInfo> domains;
    private static LayoutInflater inflater = null;
    /**
     * When non-null, row checkboxes are disabled and clicks ask for confirmation first.
     */
    AppOptInfo optInfo;
    private Boolean enabled = true;


    public DomainListAdapter(Activity activity, List<DomainSSLInfo> domains,AppOptInfo optInfo) {
        super();
        this.activity = activity;
        this.domains = domains;
        this.optInfo=optInfo;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void setDomains(List<DomainSSLInfo> domainSSLInfos) {
        this.domains = domainSSLInfos;
        this.notifyDataSetChanged();
    }

    public final int getCount() {
        return domains.size();
    }

    public final Object getItem(int position) {
        return domains.get(position);
    }

    public final long getItemId(int i) {
        return i;
    }

    public final static void bindRow(View vi, DomainSSLInfo domainSSLInfo, AppOptInfo optInfo,View.OnClickListener onClickListener) {
        CheckBox exclusion = DomainListViewFinder.findView(vi, R.id.exclusion_checkbox);
        TextView title = DomainListViewFinder.findView(vi, R.id.title);
        ImageView certificate = DomainListViewFinder.findView(vi, R.id.certificate);
        vi.setClickable(false);
        vi.setFocusable(false);
        certificate.setVisibility(View.VISIBLE);
        title.setText(domainSSLInfo.domain);
        // Flags other than OPT_ENABLED and OPT_DISABLED leave the checkbox and icon as they were,
        // which on a recycled row is the previous domain's state.
        if(domainSSLInfo.sslFlag == DomainSSLInfo.OPT_ENABLED) {
            exclusion.setChecked(true);
            Drawable certIcon = vi.getContext().getResources().getDrawable(R.drawable.small_certificate_color);
            certificate.setImageDrawable(certIcon);
        } else if(domainSSLInfo.sslFlag == DomainSSLInfo.OPT_DISABLED) {
            exclusion.setChecked(false);
            Drawable certIcon = vi.getContext().getResources().getDrawable(R.drawable.small_certificate_gray);
            certificate.setImageDrawable(certIcon);
        }
        exclusion.setClickable(false);

        // The checkbox is disabled when opt info is present or no listener is given. bindRow never
        // re-enables it, so a recycled row keeps it disabled.
        if(optInfo != null || onClickListener == null)
        {
            exclusion.setEnabled(false);
        }
        vi.setOnClickListener(onClickListener);
    }
    public final View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.manage_site_list_row, null);
        }
        DomainSSLInfo domainSSLInfo = domains.get(position);
        // A new listener per bind captures the current position.
        bindRow(vi,domainSSLInfo,optInfo,new DomainClickListener(this, position));
        return vi;
    }
}
