/*
 * Wraps a BubblesLayout as a ProgressContainerView completion listener, whose interface declares
 * no methods to implement.
 */
package com.velsavan.bestdriver.v3.widget.progress;

class BubblesCompleteForwarderA implements ProgressContainerView.OnProgressCompleteListener {
    final BubblesLayout bubblesLayout;

    BubblesCompleteForwarderA(BubblesLayout bubblesLayout) {
        this.bubblesLayout = bubblesLayout;
    }
}
