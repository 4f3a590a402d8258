/*
 * Passes the typed feedback text to LightRequests.sendFeedback with the type feedback, the value 5
 * and no callback. It then has the screen show the Success thank-you result.
 */
package com.velsavan.bestdriver.v3.ui;

import android.view.View;

import com.velsavan.bestdriver.io.network.light.LightRequests;

/*
 * Handles feedbacks send click action
 */
class FeedbackSendClickListener implements View.OnClickListener {
	final FeedbackScreen screen;

	FeedbackSendClickListener(final FeedbackScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(View v) {
		LightRequests.sendFeedback("feedback", screen.feedbackText.getText().toString(), 5, screen.getApplicationContext(), null);
		screen.sendFeedback("Success", "Thank you for your feedback!");
	}
}
