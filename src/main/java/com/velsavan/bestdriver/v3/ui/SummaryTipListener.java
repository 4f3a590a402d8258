/*
 * Copies the selected tip's title and content from TipSwitcherPanel into the two text views on
 * SummaryScreen.
 */
package com.velsavan.bestdriver.v3.ui;

import com.velsavan.bestdriver.v3.widget.summary.TipSwitcherPanel;

class SummaryTipListener implements TipSwitcherPanel.TipSwitcherStateListener {
    final SummaryScreen summaryScreen;

    SummaryTipListener(SummaryScreen summaryScreen) {
        this.summaryScreen = summaryScreen;
    }

    @Override
    public void onTipChanged(String tip, String content) {
        // A null title or content is shown as an empty string.
        summaryScreen.tipTitleView.setText(tip == null ? "" : tip);
        summaryScreen.tipContentView.setText(content == null ? "" : content);

    }
}
