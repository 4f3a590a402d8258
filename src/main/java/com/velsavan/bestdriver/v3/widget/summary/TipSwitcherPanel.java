/*
 * Groups six TipSwitcherItemView tiles from its layout into a single-choice switcher and relays
 * the chosen tile's title and content to a TipSwitcherStateListener. Each tile's tag equals its
 * TipItemType ordinal, which is also its array position, so a reported tag is used directly as
 * selectedIndex. Tiles start with fixed titles and empty content, and setTip replaces both. A
 * listener registered later is sent the current tip at once.
 */
package com.velsavan.bestdriver.v3.widget.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.model.TripData;

public class TipSwitcherPanel extends FrameLayout implements TipSwitcherItemView.SwitcherSelectedListener {

    private TipSwitcherItemView[] items;
    /**
     * -1 until a tile is chosen; the constructor sets it to 0.
     */
    private int selectedIndex = -1;
    private TipSwitcherStateListener stateListener;

    public TipSwitcherPanel(Context context) {
        this(context, null);
    }

    public TipSwitcherPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipSwitcherPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.tip_switcher_panel, this);

        // One slot per TipItemType. The assignments below fill slots 0 to 5 in ordinal order,
        // which the tag-as-index lookup depends on.
        items = new TipSwitcherItemView[TipItemType.values().length];
        items[0] = (TipSwitcherItemView) findViewById(R.id.tip_main_item);

        items[0].setTag(TipItemType.MAIN_TIP_ITEM.ordinal());
        items[0].setTitleText("");
        items[0].setContentText("");

        items[1] = (TipSwitcherItemView) findViewById(R.id.tip_accel_item);
        items[1].setTag(TipItemType.ACCEL_TIP_ITEM.ordinal());
        // Initial titles are the resource string followed by a fixed suffix, and setTip overwrites
        // them.
        items[1].setTitleText(getResources().getString(R.string.tip_accel_title).concat("67"));
        items[1].setContentText("");

        items[2] = (TipSwitcherItemView) findViewById(R.id.tip_brake_item);
        items[2].setTag(TipItemType.BREAK_TIP_ITEM.ordinal());
        items[2].setTitleText(getResources().getString(R.string.tip_brake_title).concat("46"));
        items[2].setContentText("");

        items[3] = (TipSwitcherItemView) findViewById(R.id.tip_turn_item);
        items[3].setTag(TipItemType.TURN_TIP_ITEM.ordinal());
        items[3].setTitleText(getResources().getString(R.string.tip_turn_title).concat("55"));
        items[3].setContentText("");

        items[4] = (TipSwitcherItemView) findViewById(R.id.tip_speed_item);
        items[4].setTag(TipItemType.SPEED_TIP_ITEM.ordinal());
        items[4].setTitleText(getResources().getString(R.string.tip_speed_title).concat("100"));
        items[4].setContentText("");

        items[5] = (TipSwitcherItemView) findViewById(R.id.tip_gas_item);
        items[5].setTag(TipItemType.GAS_TIP_ITEM.ordinal());
        items[5].setTitleText(getResources().getString(R.string.tip_gas_title).concat("$.5"));
        items[5].setContentText("");

        for (TipSwitcherItemView item : items) {
            item.setSwitcherSelectedListener(this);
        }

        // No state listener exists yet, so this call only records index 0 and deselects the other
        // tiles. The listener receives this tip when it is registered.
        items[0].setSelected(true);
        onSwitcherSelected(0);
    }

    public void setTip(int itemIndex, TripData.Tip tip) {
        // Indexes outside the TipItemType range are ignored. The texts are only stored, and no
        // listener is notified, even for the selected tile.
        if (itemIndex >= 0 && itemIndex < TipItemType.values().length) {
            items[itemIndex].setTitleText(tip.getTitle());
            items[itemIndex].setContentText(tip.getTip());
        }
    }

    public void setOnTipsSwitcherStateChangedListener(TipSwitcherStateListener stateListener) {
        this.stateListener = stateListener;
        // Replays the current selection so the new listener starts in sync with the panel.
        if (selectedIndex >= 0) {
            stateListener.onTipChanged(
                items[selectedIndex].getTitleText(),
                items[selectedIndex].getContentText()
            );
        }
    }

    @Override
    public void onSwitcherSelected(int tag) {
        // Tag and index coincide because each tile's tag is its ordinal.
        selectedIndex = tag;
        // Every other tile is deselected. The matching tile is not selected here, because it marks
        // itself selected on touch and the constructor selects tile 0 directly.
        for (TipSwitcherItemView item : items) {
            if (item.getSwitcherTag() != tag) {
                item.setSelected(false);
            } else {
                if (stateListener != null) {
                    stateListener.onTipChanged(item.getTitleText(), item.getContentText());
                }
            }
        }
    }

    /**
     * index follows TipItemType ordinals, as the items array does.
     */
    public void setItemLedActive(int index, boolean active) {
        items[index].setLedActive(active);
    }

    public static enum TipItemType {

        MAIN_TIP_ITEM, ACCEL_TIP_ITEM, BREAK_TIP_ITEM,
        TURN_TIP_ITEM, SPEED_TIP_ITEM, GAS_TIP_ITEM
    }

    public static interface TipSwitcherStateListener {
        public void onTipChanged(String title, String tip);
    }
}
