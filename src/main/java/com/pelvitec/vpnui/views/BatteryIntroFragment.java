/*
 * Shows a grid of icons for the installed apps that an AppSavingRule names, in the rules'
 * declaration order, and logs a content-view event on every resume.
 */
package com.pelvitec.vpnui.views;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pelvitec.db.AppSavingRule;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.AppEvents;
import com.pelvitec.vpnui.adapters.AppIconAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BatteryIntroFragment extends Fragment {

    private GridView iconGrid;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup result = (ViewGroup) inflater.inflate(R.layout.new_battery_intro, container, false);
        // Flag 0 lists all installed applications; their package names go into a set for quick
        // lookup below.
        List<ApplicationInfo> apps = getActivity().getPackageManager().getInstalledApplications(0);
        Set<String> pkgs = new HashSet<String>();
        for (ApplicationInfo info : apps) {
            String pkgName = info.packageName;
            // This package is left out even if a rule names it.
            if (!pkgName.equals("com.google.android.gsf")) {
                pkgs.add(pkgName);
            }
        }
        ArrayList<String> iconPkgs = new ArrayList<String>();
        // Looping over the rules rather than the installed apps keeps the grid in rule order and
        // skips apps that are not installed; a package named by two rules appears twice.
        for (AppSavingRule csr : AppSavingRule.values()) {
            String cpn = csr.getPackageName();
            if (pkgs.contains(cpn)) {
                iconPkgs.add(cpn);
            }
        }

        PackageManager pm = getActivity().getPackageManager();
        iconGrid = (GridView) result.findViewById(R.id.icons);
        iconGrid.setAdapter(new AppIconAdapter(getActivity(), iconPkgs, pm));
        return result;
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppEvents.logContentView("Provisioning", "Prov_Battery");
    }
}
