package com.pelvitec.vpnui.networkmeasure;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.HexagonQoeSummary;
import com.pelvitec.asimov.ocengine.common.NetworkTypeStats;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.vpnui.activity.AppEvents;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Network measurements (advanced menu): the active network, and per network type the latest QoE
 * reading the engine holds for the last day with its time, plus the average over all readings.
 * Refresh reads them again.
 */
public class NetworkMeasureActivity extends Activity {

    private TextView networkText;
    private TextView measureText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Network measure");
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        networkText = new TextView(this);
        layout.addView(networkText);
        measureText = new TextView(this);
        measureText.setPadding(0, pad, 0, pad);
        layout.addView(measureText);
        Button refresh = new Button(this);
        refresh.setText("Refresh");
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refresh();
            }
        });
        layout.addView(refresh);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEvents.logContentView("Settings", "Network_Measure");
        refresh();
    }

    private void refresh() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            networkText.setText("Active network: none");
        } else {
            String subtype = info.getSubtypeName();
            networkText.setText("Active network: " + info.getTypeName()
                    + ((subtype == null || subtype.length() == 0) ? "" : " (" + subtype + ")")
                    + (info.isRoaming() ? ", roaming" : ""));
        }
        measureText.setText("Reading measurements...");
        new MeasureTask().execute();
    }

    /** Builds the text of the readings off the UI thread. */
    private final class MeasureTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            List<HexagonQoeSummary> summaries;
            try {
                if (!ServiceApiManager.getInstance().isConnected()) {
                    return "The service is not connected.";
                }
                summaries = ServiceApiManager.getInstance().getQoeSummaries(0, 2);
            } catch (Exception e) {
                return "Measurements not available: " + e.getMessage();
            }
            StringBuilder sb = new StringBuilder();
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            for (NetworkType type : NetworkType.values()) {
                long latest = 0;
                int lastQoe = 0;
                long qoeSum = 0;
                long readings = 0;
                if (summaries != null) {
                    for (HexagonQoeSummary summary : summaries) {
                        NetworkTypeStats stats = summary.getNetworkTypeMap().get(type);
                        if (stats == null) {
                            continue;
                        }
                        qoeSum += stats.getQoeSum();
                        readings += stats.getReadingCount();
                        if (stats.getTimestamp() > latest) {
                            latest = stats.getTimestamp();
                            lastQoe = stats.getLastQoe();
                        }
                    }
                }
                sb.append(type.name()).append(": ");
                if (readings == 0) {
                    sb.append("no reading in the last day");
                } else {
                    sb.append("last QoE ").append(lastQoe).append(" at ").append(format.format(new Date(latest)))
                            .append(", average ").append(String.format("%.1f", (double) qoeSum / readings))
                            .append(" over ").append(readings).append(" readings");
                }
                sb.append("\n");
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String text) {
            measureText.setText(text);
        }
    }
}
