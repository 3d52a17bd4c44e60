package com.pelvitec.vpnui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Toast;

import com.pelvitec.oc.R;

/**
 * Opens the FAQ page (the link of R.string.feedback_faq_link, as on the feedback screen) in a
 * browser. Returning true marks the click consumed.
 */
final class FaqClickListener implements Preference.OnPreferenceClickListener {
        final BatterySettingsFragment fragment;

        FaqClickListener(BatterySettingsFragment f) {
            fragment = f;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final Spanned link = Html.fromHtml(fragment.getString(R.string.feedback_faq_link));
            final URLSpan[] urls = link.getSpans(0, link.length(), URLSpan.class);
            if (urls.length > 0) {
                try {
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[0].getURL())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(fragment.context, "No browser to open the FAQ", Toast.LENGTH_LONG).show();
                }
            }
            return true; // handled
        }

    }
