/*
 * Feedback form screen. It pre-fills the email field from FeedbackManager and turns the FAQ text
 * into clickable links. The entered email and remark are sent from either the send menu item or
 * the onSubmit button handler. Both paths go through sendFeedback, which refuses an empty remark
 * and otherwise submits through FeedbackManager with a FeedbackListener and closes the screen.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.remoteservice.FeedbackForm;
import com.pelvitec.vpnui.remoteservice.FeedbackManager;

public class FeedbackActivity extends Activity {

	private EditText emailInput;
	private EditText feedbackInput;
	private FeedbackManager feedbackHelper;
	private Button submitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activiy_feedback);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Feedback & Support");
		emailInput = (EditText) findViewById(R.id.editTextFeedbackEmail);
		TextView feedbackFaqView = (TextView) findViewById(R.id.textViewFAQ);
		feedbackInput = (EditText) findViewById(R.id.editTextFeedback);
		
		//Sets up a hyperlink for the FAQ Link Textview
		feedbackFaqView.setText(Html.fromHtml(getString(R.string.feedback_faq_link)));
		// Linkify also scans the HTML-parsed text for plain links, and LinkMovementMethod is
		// needed for the links to respond to taps.
		Linkify.addLinks(feedbackFaqView, Linkify.ALL);
		feedbackFaqView.setMovementMethod(LinkMovementMethod.getInstance());
		
		feedbackHelper = new FeedbackManager(this);
		emailInput.setText(feedbackHelper.getSavedEmail());
		submitButton = (Button) findViewById(R.id.submitbutton);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The send item and the home button are consumed here and return true; any other item goes
		// to the superclass.
		switch (item.getItemId()) {
		case R.id.send:
			sendFeedback();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Takes a View so it can be wired as a click handler from the layout.
	 */
	public void onSubmit(View view) {
		sendFeedback();
	}

	private void sendFeedback() {
		FeedbackForm data = new FeedbackForm();
		data.setEmail(emailInput.getText().toString());
		data.setRemark(feedbackInput.getText().toString());

		// Only the remark is checked, so an empty email is still sent.
		if (data.isRemarkEmpty())
			Toast.makeText(this, "Please input the feedback.", Toast.LENGTH_LONG).show();
		else {
			Toast.makeText(this, "Sending the feedback.", Toast.LENGTH_LONG).show();
			feedbackHelper.submit(data, new FeedbackListener(this));
			// The screen closes right after submit is called, without waiting for the outcome,
			// which goes to the FeedbackListener.
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}
}
