/*
 * Lists the user's Facebook friends in a sectioned list so that one can be picked for the driver
 * slot named by the "driver_index" extra. The adapter starts with no cursor, and loadFriends then
 * fetches friends through a Graph API request handled asynchronously by FriendsGraphCallback. The
 * item click listener and the Reset button listener each receive this activity; Reset starts out
 * disabled.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager;
import com.velsavan.bestdriver.v3.ui.BitmapUtils;
import com.velsavan.bestdriver.v4.ui.friends.FriendsAdapter;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;

public class FbFriendSelectionScreen extends Activity {

    Button resetButton;


    FriendsAdapter friendsAdapter;
    VirtualDriversManager.DriversIndices driversIndex;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String index = this.getIntent().getExtras().getString("driver_index");
        // A missing extra stops the screen here, before any layout is set.
        if (index == null)
            throw new IllegalArgumentException("driver index can't be less than 0");

        // valueOf needs the exact name of an enum constant and throws IllegalArgumentException for
        // any other string.
        driversIndex = VirtualDriversManager.DriversIndices.valueOf(index);
        setContentView(R.layout.fb_friend_select_screen);
        ((TextView) this.findViewById(R.id.top_bar_title)).setText("Select friend");
        // INVISIBLE hides the left button but keeps its space, so the title stays where it is.
        this.findViewById(R.id.toolbar_left_button).setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar)findViewById(R.id.fb_friend_select_progress);
        resetButton = (Button) findViewById(R.id.toolbar_right_button);
        resetButton.setTextColor(BitmapUtils.buildButtonTint(this));
        resetButton.setText("Reset");
        resetButton.setEnabled(false);
        resetButton.setOnClickListener(new FriendSelectionButtonListener(this));

        friendsAdapter = new FriendsAdapter(this, null);
        ListView listView = (ListView)findViewById(R.id.friends_list);
        listView.setAdapter(friendsAdapter);
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(new FriendItemClickListener(this, listView));

        loadFriends();
    }

    private void loadFriends() {
        // The progress bar is shown before the request, since executeAsync returns at once.
        progressBar.setVisibility(View.VISIBLE);
        AccessToken token = AccessToken.getCurrentAccessToken();
        GraphRequest request = GraphRequest.newMyFriendsRequest(token ,new FriendsGraphCallback(this));
        Bundle params = new Bundle();
        // Produces "picture.height(80).width(80),id,first_name,last_name", which asks for 80 by 80
        // pictures together with each friend's id and names.
        String pictureParams = String.format("picture.height(%d).width(%d),id,first_name,last_name", 80, 80);
        params.putString("fields", pictureParams);
        request.setParameters(params);
        request.executeAsync();
    }

}
