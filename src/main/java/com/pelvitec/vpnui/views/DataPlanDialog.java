package com.pelvitec.vpnui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;

/**
 * Dialog that sets the mobile data plan: the monthly amount (100 MB steps, sent to the service in
 * megabytes with applyLimit) and the day of the month the billing period starts (setBillingDate). On
 * success it marks the plan set up and sends com.pelvitec.asimov.DATESET, which the data tab
 * waits for to reload.
 */
public class DataPlanDialog
{
    private static final TaggedLogger log = TaggedLogger.getInstance(DataPlanDialog.class);

    private final Context context;
    private NumberPicker amountPicker;
    private NumberPicker dayPicker;

    public DataPlanDialog(Context context)
    {
        this.context = context;
    }

    private static String label(int steps)
    {
        int mb = steps * SetDataPlanPref.STEP_MB;
        return (mb < 1000) ? mb + " MB" : (mb / 1000) + "." + ((mb % 1000) / 100) + " GB";
    }

    public AlertDialog buildDialog()
    {
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView amountLabel = new TextView(context);
        amountLabel.setText("Monthly data plan");
        layout.addView(amountLabel);
        amountPicker = new NumberPicker(context);
        amountPicker.setMinValue(1);
        amountPicker.setMaxValue(SetDataPlanPref.MAX_STEPS);
        String[] labels = new String[SetDataPlanPref.MAX_STEPS];
        for (int i = 1; i <= SetDataPlanPref.MAX_STEPS; i++) {
            labels[i - 1] = label(i);
        }
        amountPicker.setDisplayedValues(labels);
        amountPicker.setValue(10);
        amountPicker.setWrapSelectorWheel(false);
        layout.addView(amountPicker);

        TextView dayLabel = new TextView(context);
        dayLabel.setText("Billing period starts on day");
        layout.addView(dayLabel);
        dayPicker = new NumberPicker(context);
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);
        dayPicker.setValue(1);
        layout.addView(dayPicker);

        return new AlertDialog.Builder(context)
                .setTitle("Set data plan")
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        apply();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void apply()
    {
        int megabytes = amountPicker.getValue() * SetDataPlanPref.STEP_MB;
        int billingDay = dayPicker.getValue();
        try {
            ServiceApiManager.getInstance().applyLimit(megabytes);
            ServiceApiManager.getInstance().setBillingDate(billingDay);
        } catch (Exception e) {
            log.warn("Data plan not set: " + e.getMessage());
            Toast.makeText(context, "Failed to set the data plan", Toast.LENGTH_LONG).show();
            return;
        }
        VpnPreferences.setDataPlanSetupComplete(context);
        context.sendBroadcast(new Intent("com.pelvitec.asimov.DATESET").setPackage(context.getPackageName()));
    }
}
