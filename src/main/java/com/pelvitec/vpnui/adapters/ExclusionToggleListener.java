/*
 * Toggles one app's state from its list row. It flips the row checkbox, sets the App to Enabled or
 * Disabled, sends it to the service manager for the given type and updates the label. If applying
 * throws, the checkbox, App state and label are put back to their pre-click values. Clicks are
 * ignored while the adapter's allEnabled is false, and each handled click ends by notifying the
 * adapter so the list rebinds from the App objects.
 */
package com.pelvitec.vpnui.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.oc.R;

final class ExclusionToggleListener implements View.OnClickListener {
    final AppExclusionAdapter owner;
    private App app = null;
    private TYPE type = null;
    private String enabledText = null;
    private String disabledText = null;

    public ExclusionToggleListener(AppExclusionAdapter owner, TYPE type, App app, String enabledText, String disabledText) {
        super();
        this.owner = owner;
        this.app = app;
        this.type = type;
        this.enabledText = enabledText;
        this.disabledText = disabledText;
    }

    public final void onClick(View v) {
        if (!owner.allEnabled) {
            return;
        }
        CheckBox exclusion = IndexedViewFinder.findView(v, R.id.exclusion_checkbox);
        TextView textCompression = IndexedViewFinder.findView(v, R.id.artist);
        boolean excluded = exclusion.isChecked(); // state before click
        try {
            exclusion.setChecked(!excluded);

            this.app.setState(!excluded ? State.Enabled : State.Disabled);

            ServiceApiManager instance = ServiceApiManager.getInstance();
            instance.applyApp(type, app);
            textCompression.setText(!excluded ? this.enabledText : this.disabledText);
        } catch (Exception e) {
            // The listener is detached while restoring and reattached afterwards.
            exclusion.setOnClickListener(null);
            this.app.setState(!excluded ? State.Disabled : State.Enabled);
            exclusion.setChecked(excluded);
            textCompression.setText(excluded ? this.enabledText : this.disabledText);
            exclusion.setOnClickListener(this);
        }
        owner.notifyDataSetChanged();
    }
}
