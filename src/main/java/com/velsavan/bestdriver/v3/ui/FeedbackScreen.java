package com.velsavan.bestdriver.v3.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v4.ui.UpdatePromptActivity;

import java.util.ArrayList;

/**
 * Collects free-text feedback and sends it with composed device and app information.
 */
public class FeedbackScreen extends UpdatePromptActivity {	
	
	private Button cancelButton;
	EditText feedbackText;
	Button sendButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_screen);
		TextView tv = ((TextView)findViewById(R.id.top_bar_title));		
		tv.setText(R.string.feedback_screen_title);		
		
		cancelButton = (Button) findViewById(R.id.toolbar_left_button);		
		sendButton = ((Button) findViewById(R.id.toolbar_right_button));
		cancelButton.setText("Cancel");
		sendButton.setText("Send");
		sendButton.setTextColor(BitmapUtils.getThemeColor(this));
		cancelButton.setTextColor(BitmapUtils.getThemeColor(this));
		// Starts disabled because the field starts empty. The watcher below keeps Send enabled
		// only while there is text.
		sendButton.setEnabled(false);
		feedbackText = (EditText) findViewById(R.id.feedback_text);
		feedbackText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Calls setEnabled only when the state actually flips.
				if(s.length() > 0 && !sendButton.isEnabled()){
					sendButton.setEnabled(true);
				} else if(s.length() <= 0 && sendButton.isEnabled()){
					sendButton.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		sendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				((InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(feedbackText.getWindowToken(), 0);	
				// Hides the keyboard before sending. The composed information goes first in the
				// report.
				sendFeedback(AdditionalInformationProvider.composeAdditionalInformation(FeedbackScreen.this, SharedComponents.getAppPreferences()), feedbackText.getText().toString());				
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(feedbackText.getWindowToken(), 0);
				finish();				
			}
		});
	}

	
	final void sendFeedback(final String params, final String feedback){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The report is the info block, a "**Comments**" line, then the text. Info "A" and
				// text "B" give "A\n**Comments**\nB\n".
				String rawReport = params + "\n**Comments**\n" + feedback + "\n";
				ArrayList<String> address = new ArrayList<String>();
				address.add("hello@" + Constants.PROVIDER_DOMAIN);
				FeedbackHelper helper = new FeedbackHelper(FeedbackScreen.this);
				helper.startWork(address, "Feedback", rawReport, new FeedbackHelper.Callback() {
					
					@Override
					public void success() {
						// Posting to the main looper lets success be reported from any thread,
						// since a Toast needs a looper thread.
						Handler h = new Handler(FeedbackScreen.this.getApplicationContext().getMainLooper());
						h.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Report sent!", Toast.LENGTH_LONG).show();
							}
						});
					}
					
					@Override
					public void fail(String message, Throwable t) {
						
					}

					@Override
					public void progress(String message) {

					}
				});
			}
		});
		
	}
	
}
