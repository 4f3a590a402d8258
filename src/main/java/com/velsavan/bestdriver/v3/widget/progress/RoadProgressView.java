/*
 * Composite view that inflates the road layout into itself and looks up the three racer views and
 * two add-friend buttons. The center racer is started as construction ends; callers attach one
 * click listener to all three racers and reach the left and right racers through getters.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.velsavan.bestdriver.R;

public class RoadProgressView extends FrameLayout {
    private RelativeLayout progressRoot;
    private Button addFriendLeftButton;
    private Button addFriendRightButton;

    private CompetitionMemberView leftMemberView;
    private CompetitionMemberView rightMemberView;
    private CompetitionMemberView centerMemberView;

    public RoadProgressView(Context context) {
        this(context, null);
    }

    public RoadProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoadProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as root adds the layout's views as children, so the findViewById
        // calls below find them; both shorter constructors chain here, so these lookups run for
        // every instance.
        inflater.inflate(R.layout.road_progress, this);

        progressRoot = (RelativeLayout) findViewById(R.id.road_progress);
        addFriendLeftButton = (Button) findViewById(R.id.add_friend_left);
        addFriendRightButton = (Button) findViewById(R.id.add_friend_right);

        leftMemberView = (CompetitionMemberView) findViewById(R.id.road_left_racer);
        rightMemberView = (CompetitionMemberView) findViewById(R.id.road_right_racer);
        centerMemberView = (CompetitionMemberView) findViewById(R.id.road_center_racer);

        // Needs road_center_racer in the layout; if that id is absent the lookup returns null and
        // this call throws.
        centerMemberView.start(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * One listener serves all three racers, so it has to tell them apart by the clicked view, for
     * example by its id.
     */
    public void setAvatarsClickLiatener(View.OnClickListener listener) {
        centerMemberView.setOnClickListener(listener);
        leftMemberView.setOnClickListener(listener);
        rightMemberView.setOnClickListener(listener);
    }

    public CompetitionMemberView getLeftMemberView() {
        return leftMemberView;
    }

    public CompetitionMemberView getRightMemberView() {
        return rightMemberView;
    }
}
