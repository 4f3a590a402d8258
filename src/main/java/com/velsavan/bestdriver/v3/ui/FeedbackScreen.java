/*
 * Lets the user type feedback and send it from the toolbar, with sending allowed only while the
 * text field is non-empty. A TextWatcher switches the Send button on and off, and the click goes
 * to FeedbackSendClickListener. sendFeedback posts a FeedbackDialogRunnable with a title and
 * message to the UI thread.
 */
package com.velsavan.bestdriver.v3.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v4.ui.UpdatePromptActivity;

/**
 * Collects free-text feedback and sends it to the server with the device and driver data.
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
		sendButton.setTextColor(BitmapUtils.buildButtonTint(this));
		cancelButton.setTextColor(BitmapUtils.buildButtonTint(this));
		// Send stays disabled until the first character is typed.
		sendButton.setEnabled(false);
		feedbackText = (EditText) findViewById(R.id.feedback_text);
		feedbackText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Changes the button state only when it actually changes: typing the first
				// character enables Send and deleting the last one disables it. Text made only of
				// whitespace still counts as content.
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
		
		sendButton.setOnClickListener(new FeedbackSendClickListener(this));
		
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(feedbackText.getWindowToken(), 0);
				finish();				
			}
		});
	}

	
	final void sendFeedback(final String title, final String message){
		// Can be called from a background thread, because the dialog work is posted to the UI
		// thread.
		runOnUiThread(new FeedbackDialogRunnable(this, title, message));
	}
	
}
