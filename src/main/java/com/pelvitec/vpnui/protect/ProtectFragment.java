package com.pelvitec.vpnui.protect;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.AppEvents;
import com.pelvitec.vpnui.datablocking.DataBlockingActivity;
import com.pelvitec.vpnui.profilingNprivacy.AppListActivity;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;

/**
 * "Protect" tab of the home screen (shown with the advanced settings): the protection switches
 * kept by the service (safe browsing, block all cookies, ad blocking, SSL interception) and the
 * ways into the profiling, privacy and blocked-data screens. The states are read again on every
 * resume.
 */
public class ProtectFragment extends Fragment {
    private static final TaggedLogger log = TaggedLogger.getInstance(ProtectFragment.class);

    private static final int PRIVACY = 0;
    private static final int COOKIES = 1;
    private static final int ADS = 2;
    private static final int SSL = 3;

    private final Switch[] switches = new Switch[4];
    private TextView helpText;
    private boolean updating = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        helpText = new TextView(context);
        helpText.setText("Choose how Open Channel protects you. These settings apply to all apps.");
        helpText.setPadding(0, 0, 0, pad);
        layout.addView(helpText);

        String[] labels = {"Safe browsing (block trackers)", "Block all cookies", "Block ads", "SSL interception"};
        for (int i = 0; i < switches.length; i++) {
            switches[i] = new Switch(context);
            switches[i].setText(labels[i]);
            switches[i].setPadding(0, pad / 2, 0, pad / 2);
            switches[i].setEnabled(false);
            switches[i].setOnCheckedChangeListener(new ProtectSwitchListener(i));
            layout.addView(switches[i]);
        }

        layout.addView(createButton(context, "Profiling", new View.OnClickListener() {
            public void onClick(View v) {
                AppListActivity.open(getActivity(), TYPE.Profiling);
            }
        }));
        layout.addView(createButton(context, "Privacy", new View.OnClickListener() {
            public void onClick(View v) {
                AppListActivity.open(getActivity(), TYPE.Privacy);
            }
        }));
        layout.addView(createButton(context, "Blocked data", new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DataBlockingActivity.class));
            }
        }));

        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        return scroll;
    }

    private static Button createButton(Context context, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppEvents.logContentView("Tab", "Tab_Protect");
        if (switches[0] != null) {
            new StateLoadTask().execute();
        }
        if (helpText != null && getActivity() != null) {
            helpText.setVisibility(VpnPreferences.isHelpComplete(getActivity(), VpnPreferences.PROTECT_INDEX) ? View.GONE : View.VISIBLE);
            VpnPreferences.setHelpComplete(getActivity(), VpnPreferences.PROTECT_INDEX);
        }
    }

    /** Reads the switch states from the service off the UI thread; a failure leaves the switches disabled. */
    private final class StateLoadTask extends AsyncTask<Void, Void, boolean[]> {
        @Override
        protected boolean[] doInBackground(Void... params) {
            try {
                ServiceApiManager api = ServiceApiManager.getInstance();
                if (!api.isConnected()) {
                    return null;
                }
                return new boolean[] {api.isSafeBrowsingEnabled(), api.isBlockAllCookiesEnabled(), VpnUtils.isAdBlockActive(), api.isSslInterceptEnabled()};
            } catch (Exception e) {
                log.warn("Protect states not read: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(boolean[] states) {
            if (!isAdded()) {
                return;
            }
            updating = true;
            for (int i = 0; i < switches.length; i++) {
                switches[i].setEnabled(states != null);
                if (states != null) {
                    switches[i].setChecked(states[i]);
                }
            }
            updating = false;
        }
    }

    /** Sends one switch to the service; on failure the switch goes back to its old state. */
    private final class ProtectSwitchListener implements CompoundButton.OnCheckedChangeListener {
        private final int index;

        ProtectSwitchListener(int index) {
            this.index = index;
        }

        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (updating) {
                return;
            }
            Context context = getActivity();
            try {
                ServiceApiManager api = ServiceApiManager.getInstance();
                switch (index) {
                case PRIVACY:
                    api.setSafeBrowsingEnabled(isChecked);
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean(context.getString(R.string.oc_privacy_setting), isChecked).commit();
                    break;
                case COOKIES:
                    api.setBlockAllCookies(isChecked);
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean(context.getString(R.string.oc_sb_blk_all_cookies_key), isChecked).commit();
                    break;
                case ADS:
                    api.setMode(isChecked ? 1 : 0);
                    break;
                case SSL:
                    api.setSslInterceptEnabled(isChecked);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                log.warn("Protect switch " + index + " not applied: " + e.getMessage());
                updating = true;
                button.setChecked(!isChecked);
                updating = false;
            }
        }
    }
}
