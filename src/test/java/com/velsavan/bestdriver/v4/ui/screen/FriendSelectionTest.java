package com.velsavan.bestdriver.v4.ui.screen;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.pririvia.app.Host;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager;
import com.velsavan.bestdriver.v3.ui.FacebookLoginScreen;
import com.velsavan.bestdriver.v4.b.DriverEntry;
import com.velsavan.bestdriver.v4.ui.friends.FriendsAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static com.pririvia.app.Host.awaitStart;
import static com.pririvia.app.Host.idle;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FriendSelectionTest {

    private static final int[] ROWS = {R.id.leader_1, R.id.leader_2, R.id.leader_3};

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.signedIn();
        String data = "{\"me\":{\"id\":\"100\",\"first_name\":\"Dana\",\"last_name\":\"Roe\"},"
                + "\"friends\":[" + friend("201", "Ann", "Lee") + "," + friend("202", "Bob", "Kay") + "]}";
        Files.write(new File(app.getFilesDir(), FacebookSdk.DATA_FILE).toPath(), data.getBytes("UTF-8"));
        AccessToken.setCurrentAccessToken(new AccessToken("t", "100", System.currentTimeMillis() + 3600000L));
    }

    @After
    public void tearDown() throws Exception {
        // The scores request the home screen starts posts its result on this test's main looper, not the next one's.
        Host.settleTasks();
    }

    @Test
    public void aChosenFriendTakesTheDriversPlaceOnTheLeaderboard() throws Exception {
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        HomeScreen home = controller.get();
        idle();
        int row = home.opponents.get(0).isCurrentUser() ? 1 : 0;
        VirtualDriversManager.DriversIndices slot = home.opponents.get(row).getDriversIndices();
        home.findViewById(ROWS[row]).performClick();

        FacebookLoginScreen login = awaitStart(home, FacebookLoginScreen.class);
        FbFriendSelectionScreen selection = awaitStart(login, FbFriendSelectionScreen.class);
        idle();
        ListView list = (ListView) selection.findViewById(R.id.friends_list);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FriendsAdapter.FriendInfo info = (FriendsAdapter.FriendInfo) list.getAdapter().getItem(i);
            if (info != null && "Bob".equals(info.firstName)) {
                position = i;
            }
        }
        assertTrue(position > 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(selection.isFinishing());
        assertTrue(VirtualDriversManager.getInstance().isFacebookDriver("202"));

        controller.pause().resume();
        idle();
        boolean shown = false;
        for (int i = 0; i < ROWS.length; i++) {
            DriverEntry entry = home.opponents.get(i);
            String drawn = ReflectionHelpers.getField(home.findViewById(ROWS[i]), "name");
            shown |= "Bob Kay".equals(drawn) && entry.getDriversIndices() == slot;
        }
        assertTrue(shown);
    }

    @Test
    public void resetRemovesTheFriendAgain() {
        VirtualDriversManager.getInstance().syncScores(70, app, false);
        VirtualDriversManager.getInstance().addFacebookDriver("201", "http://127.0.0.1:8080/a.png", VirtualDriversManager.DriversIndices.right, "Ann Lee");
        Intent intent = new Intent(app, FbFriendSelectionScreen.class).putExtra("driver_index", "right");
        FbFriendSelectionScreen selection = Robolectric.buildActivity(FbFriendSelectionScreen.class, intent).setup().get();
        idle();
        selection.findViewById(R.id.toolbar_right_button).performClick();

        assertTrue(selection.isFinishing());
        assertTrue(!VirtualDriversManager.getInstance().isFacebookDriver("201"));
    }

    private static String friend(String id, String first, String last) {
        return "{\"id\":\"" + id + "\",\"first_name\":\"" + first + "\",\"last_name\":\"" + last + "\","
                + "\"picture\":{\"data\":{\"url\":\"http://127.0.0.1:8080/fb/" + id + ".png\"}}}";
    }
}
