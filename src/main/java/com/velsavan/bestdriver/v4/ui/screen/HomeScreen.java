/*
 * Main dashboard after login: it fills three leaderboard rows, a score graph, three achievement
 * counters, a driving tip and styled title bars, and sends the user on to the trip, summary,
 * splash or driver-selection screens. onCreate binds the views once. onStart refreshes the tip and
 * the leaderboard visibility, checks Play services and registers a receiver whose action strings
 * are the same strings RefreshHandler handles on the UI thread. onResume reloads opponents, shows
 * at most one connectivity warning dialog at a time, and then either opens InTripScreen or listens
 * locally for a trip start. Each receiver is removed in its paired onPause or onStop, and the
 * warning bits, the dialog and the resolution flag carry state between these callbacks.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.model.CarInfo;
import com.velsavan.bestdriver.v3.model.TripData;
import com.velsavan.bestdriver.v3.model.TripStatistics;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager;
import com.velsavan.bestdriver.v3.ui.BaseScreen;
import com.velsavan.bestdriver.v3.ui.CarSelectorScreen;
import com.velsavan.bestdriver.v3.ui.FacebookLoginScreen;
import com.velsavan.bestdriver.v3.ui.InTripScreen;
import com.velsavan.bestdriver.v3.ui.SplashScreen;
import com.velsavan.bestdriver.v3.ui.SummaryScreen;
import com.velsavan.bestdriver.v3.ui.BitmapUtils;
import com.velsavan.bestdriver.v4.b.DriverEntry;
import com.velsavan.bestdriver.v4.b.SprintTracker;
import com.velsavan.bestdriver.v4.ui.GraphView;
import com.velsavan.bestdriver.v4.ui.LeaderBoardItemView;
import com.velsavan.bestdriver.v4.ui.RoundAchievementView;
import com.pririvia.app.AppController;
import com.pririvia.app.SessionState;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.io.network.NetworkUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeScreen extends BaseScreen implements View.OnClickListener,
GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {

	public static final String TAG=HomeScreen.class.getCanonicalName();
	private BroadcastReceiver tripStartReceiver;
	private BroadcastReceiver progressReceiver;
	
	Button leftButton;
	private GraphView sprintGraph;
	/**
	 * The current user plus the virtual drivers, sorted by rankComparator. Entries 0 to 2 feed
	 * leader_1 to leader_3, so both showLeaderboard and onClick need at least three entries.
	 */
	List<DriverEntry> opponents;
	private Comparator<DriverEntry> rankComparator = new HomeItemComparator(this);
	private ImageView logoView;
	private TextView tipTitle;
	private TextView tipContent;
	private TextView topTitle;
	private TextView middleTitle;
	private TextView bottomTitle;
	private RoundAchievementView achievement1View;
	private RoundAchievementView achievement2View;
	private RoundAchievementView achievement3View;
	private View drivingBounds;
	private TextView drivingText;
	private VirtualDriversManager driversManager;
	// bit flags: 1 = Wi-Fi, 2 = mobile data, 4 = GPS
	private int pendingWarnings = 0;
    AlertDialog alertDialog;
    /**
     * Set once showWarningDialog shows a dialog. While it is set, further dialogs are blocked and
     * onResume checks whether the warned condition was fixed instead of running the first-time
     * checks. onResume clears it when it clears a bit and dismisses the dialog.
     */
    boolean warningShown;
    boolean pendingFlag;
	private GoogleApiClient googleApiClient;
	/**
	 * Set while a Play-services resolution or error dialog is in flight, so a repeated
	 * onConnectionFailed starts no second one. onActivityResult and clearResolution reset it.
	 */
	private boolean connectionResolving;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main4);
		
		achievement2View  = (RoundAchievementView)findViewById(R.id.ach_2);
		achievement1View  = (RoundAchievementView)findViewById(R.id.ach_1);
		achievement3View = (RoundAchievementView)findViewById(R.id.ach_3);
		
		logoView = (ImageView)findViewById(R.id.home_top_bar_logo);
		tipContent = (TextView)findViewById(R.id.home_tip_content);
		tipTitle = (TextView)findViewById(R.id.home_tip_title);
		
		topTitle = (TextView)findViewById(R.id.home_top_title);
		middleTitle = (TextView)findViewById(R.id.home_middle_title);
		bottomTitle = (TextView)findViewById(R.id.home_bottom_title);
		
		topTitle.setText(SharedComponents.getConfigWrapper().getTopTitle());
		middleTitle.setText(SharedComponents.getConfigWrapper().getMiddleTitle());
		bottomTitle.setText(SharedComponents.getConfigWrapper().getBottomTitle());
		
		// Created on the main thread, so the Handler binds to the main Looper and its messages
		// update views on the UI thread. It exists before onStart registers the progress receiver.
		handler = new RefreshHandler();
		
		applyTitleColors();
		
		sprintGraph=(GraphView)findViewById(R.id.sprint_graph);
		
		driversManager = VirtualDriversManager.getInstance();

		
		drivingBounds = findViewById(R.id.get_driving_bounds);
		drivingText = (TextView)findViewById(R.id.get_driving_text);
		leftButton = (Button)findViewById(R.id.toolbar_left_button);
		updateLeftButtonColor();
		leftButton.setOnClickListener(new HomeMenuClickListener(this));
		
		findViewById(R.id.leader_1).setOnClickListener(this);
		findViewById(R.id.leader_2).setOnClickListener(this);
		findViewById(R.id.leader_3).setOnClickListener(this);
		
		ensureLogo();
	}
	
	
	/**
	 * Colors the three title texts and gives each title bar a gradient. The first branch uses the
	 * config background color for the text and a fixed two-color left-to-right gradient. The
	 * second uses the foreground color for the text and a right-to-left gradient built from the
	 * config background color. refreshAll reruns this so config changes restyle the titles.
	 */
	private void applyTitleColors(){
		if ("bestDriver".contains("best")){
			topTitle.setTextColor(SharedComponents.getConfigWrapper().getBackgroundColor());
			middleTitle.setTextColor(SharedComponents.getConfigWrapper().getBackgroundColor());
			bottomTitle.setTextColor(SharedComponents.getConfigWrapper().getBackgroundColor());
			// setBackground exists only from API 16 (Jelly Bean), so older devices get the same
			// drawable through the deprecated setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)  {
				findViewById(R.id.top_title_layout).setBackgroundDrawable(BitmapUtils.createGradient(-9079435, -12829636, GradientDrawable.Orientation.LEFT_RIGHT));
				findViewById(R.id.second_title_layout).setBackgroundDrawable(BitmapUtils.createGradient(-9079435, -12829636, GradientDrawable.Orientation.LEFT_RIGHT));
				findViewById(R.id.third_title_layout).setBackgroundDrawable(BitmapUtils.createGradient(-9079435, -12829636, GradientDrawable.Orientation.LEFT_RIGHT));
			}
			else {
				findViewById(R.id.top_title_layout).setBackground(BitmapUtils.createGradient(-9079435, -12829636, GradientDrawable.Orientation.LEFT_RIGHT));
				findViewById(R.id.second_title_layout).setBackground(BitmapUtils.createGradient(-9079435, -12829636, GradientDrawable.Orientation.LEFT_RIGHT));
				findViewById(R.id.third_title_layout).setBackground(BitmapUtils.createGradient(-9079435, -12829636, GradientDrawable.Orientation.LEFT_RIGHT));
			}
		}
		else {
			topTitle.setTextColor(SharedComponents.getConfigWrapper().getForegroundColor());
			middleTitle.setTextColor(SharedComponents.getConfigWrapper().getForegroundColor());
			bottomTitle.setTextColor(SharedComponents.getConfigWrapper().getForegroundColor());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)  {
				findViewById(R.id.top_title_layout).setBackgroundDrawable(BitmapUtils.createGradient(SharedComponents.getConfigWrapper().getBackgroundColor(), GradientDrawable.Orientation.RIGHT_LEFT));
				findViewById(R.id.second_title_layout).setBackgroundDrawable(BitmapUtils.createGradient(SharedComponents.getConfigWrapper().getBackgroundColor(), GradientDrawable.Orientation.RIGHT_LEFT));
				findViewById(R.id.third_title_layout).setBackgroundDrawable(BitmapUtils.createGradient(SharedComponents.getConfigWrapper().getBackgroundColor(), GradientDrawable.Orientation.RIGHT_LEFT));
			}
			else {
				findViewById(R.id.top_title_layout).setBackground(BitmapUtils.createGradient(SharedComponents.getConfigWrapper().getBackgroundColor(), GradientDrawable.Orientation.RIGHT_LEFT));
				findViewById(R.id.second_title_layout).setBackground(BitmapUtils.createGradient(SharedComponents.getConfigWrapper().getBackgroundColor(), GradientDrawable.Orientation.RIGHT_LEFT));
				findViewById(R.id.third_title_layout).setBackground(BitmapUtils.createGradient(SharedComponents.getConfigWrapper().getBackgroundColor(), GradientDrawable.Orientation.RIGHT_LEFT));
			}
		}
	}
    
    private void updateLeftButtonColor(){
    	leftButton.setTextColor(BitmapUtils.buildButtonTint(this));
    }
  
	
	/**
	 * With no latest trip, the get-driving banner stays visible with a dimmed background and
	 * themed text. Once a trip exists, the banner is removed from the layout with GONE.
	 */
	private void updateTripBanner(TripData tipData){
		if (tipData==null){
			drivingText.setTextColor(SharedComponents.getConfigWrapper().getBackgroundColor());
			drivingBounds.setBackgroundColor(getResources().getColor(R.color.lego_home_dimm_color));
		}
		else{
			drivingBounds.setVisibility(View.GONE);
		}
	}
	
	/**
	 * If no logo is cached, a download starts and the view keeps its current image until a
	 * progress_refresh_logo or progress_refresh_all message calls setLogo.
	 */
	private void ensureLogo(){
		if (SharedComponents.getConfigWrapper().loadLogoBitmap(this)==null){
			SharedComponents.getConfigWrapper().downloadLogo();
		}
		else setLogo();
	}
	
	private void setLogo(){
		logoView.setImageBitmap(SharedComponents.getConfigWrapper().loadLogoBitmap(this));
	}
	
	/**
	 * Every return reloads the leaderboard with a full score sync and updates the graph and
	 * counters. Before any warning dialog has appeared, it runs the connectivity checks and the
	 * summary/splash routing. After that, it only checks whether the user fixed the warned
	 * condition in system settings.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshOpponents();
		updateGraph();
		achievement2View.setValue(TripStatistics.getInstance().getSavedMoney());
		achievement1View.setValue(TripStatistics.getInstance().getGreenMiles());
		achievement3View.setValue(TripStatistics.getInstance().getSessionCount());
		if (!warningShown){
			checkConnectivityWarnings();
			openSummaryOrSplash();
			
		}
		else{
			// At most one bit is cleared per resume, in the order GPS, then Wi-Fi, then mobile
			// data. Example: with pendingWarnings 4 and the location warning now null, 4 ^ 4 gives
			// 0, so the dialog is dismissed, warningShown resets and no recheck runs. With 5 (GPS
			// plus Wi-Fi) it becomes 1 and checkConnectivityWarnings runs again.
			boolean allWarningShown=pendingWarnings!=0;
			if (allWarningShown){
				if (BitmapUtils.getLocationWarning(this)==null && (pendingWarnings & 4)!=0){
					pendingWarnings=pendingWarnings^4;
				}
				else if (NetworkUtils.isWifiEnabled(getApplicationContext()) && (pendingWarnings & 1)!=0){
					pendingWarnings=pendingWarnings^1;
				}
				else if (NetworkUtils.isMobileDataEnabled(this) && (pendingWarnings & 2)!=0){
					pendingWarnings=pendingWarnings^2;
				}
				else allWarningShown = false;
				// The dialog is dismissed only when a bit was actually cleared, so it stays up
				// while the condition persists. The recheck may then show a dialog for the next
				// problem.
				if (allWarningShown && alertDialog!=null){
					alertDialog.dismiss();
					alertDialog=null;
					warningShown=false;
					if (pendingWarnings!=0) checkConnectivityWarnings();
				}
				
			}
		}
		// Runs on every resume, so a trip that is already being tracked reopens InTripScreen.
		// Otherwise a fresh local receiver for t_st_br is registered here and removed again in
		// onPause.
		checkTripState();
	}
	
	private void hideLeaderboardIfNeeded(){
		if (SharedComponents.getConfigWrapper().isTripEnabledFlagTwo()){
			findViewById(R.id.leaderboar_section).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Uses the first tip of the latest stored trip. A null trip, null tips or an empty tip array
	 * falls back to a generated general tip.
	 */
	private void updateTipText(){
		TripData tripData = SharedComponents.getAppPreferences().getLatestTrip();
		TripData.Tip activeTip;
		if (tripData!=null && tripData.getTips()!=null && tripData.getTips().length!=0) activeTip = tripData.getTips()[0];
		else activeTip = TripData.generateGeneralTip(this);
		tipContent.setText(activeTip.getTip());
		updateTripBanner(tripData);
	}
	
	/**
	 * Called from onStart, so these two notifications are removed each time the home screen
	 * becomes visible.
	 */
	private void cancelNotifications(){
		
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(12345);
		mNotificationManager.cancel(77);
		
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * The tip and the leaderboard visibility are set before the Play-services check, which may
	 * open an error dialog. The progress receiver registered here is removed by
	 * unregisterProgressReceiver in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		hideLeaderboardIfNeeded();
		updateTipText();
		checkPlayServices();
		SprintTracker.recordScore();
		registerProgressReceiver();
		cancelNotifications();
	}
	
	private void updateGraph(){
		if (sprintGraph!=null){
			sprintGraph.setData(SprintTracker.getInstance().toShortData());
		}
	}
	
	private void checkTripState(){
		SessionState tripState = SessionState.getInstance();
		if (tripState.isTracking()) openTripScreen();
		else{
			tripStartReceiver = new HomeRefreshReceiver(this);
			LocalBroadcastManager.getInstance(this).registerReceiver(tripStartReceiver, new IntentFilter("t_st_br"));
		}
	}
	
	
	/**
	 * Passes the session start time as extra t_st_t. It opens nothing unless isCurrentActivity
	 * reports true, so a trip start arriving while another screen is on top is ignored.
	 */
	final void openTripScreen(){
		long startTime = SessionState.getInstance().getStartTime();
		if (canOpenTripScreen()){
			Intent tripScreen = new Intent(this, InTripScreen.class);
			tripScreen.putExtra("t_st_t", startTime);
			startActivity(tripScreen);
		}
	}
	
	private boolean canOpenTripScreen(){
		return isCurrentActivity();
	}
	
	/**
	 * The null check lets both onPause and onDestroy call this. The field is nulled, so a second
	 * call does nothing.
	 */
	private void unregisterTripReceiver(){
		if (tripStartReceiver!=null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(tripStartReceiver);
			tripStartReceiver=null;
		}
	}
	
	
	/**
	 * These action strings are the strings RefreshHandler compares msg.obj against, so a new
	 * action needs a matching branch there. The receiver is registered on the activity, not
	 * through LocalBroadcastManager.
	 */
	private void registerProgressReceiver(){
		progressReceiver = new HomeActionReceiver(this);
		IntentFilter filter = new IntentFilter("progress_refresh_opponents_avatars");
		filter.addAction("progress_refresh_user");
		filter.addAction("progress_refresh_logo");
		filter.addAction("progress_refresh_all");
		filter.addAction("progress_refresh_opponents_scores");
		registerReceiver(progressReceiver, filter);
	}
	
	private void unregisterProgressReceiver(){
		if (progressReceiver!=null){
			unregisterReceiver(progressReceiver);
			progressReceiver=null;
		}
	}
	

	/**
	 * Builds the ranking from a YOU entry (saved car logo, score change, avatar and average score)
	 * plus the virtual drivers, after syncScores runs with that same average. The combined list is
	 * sorted by rankComparator. fullSync is true from onResume and false for the handler's avatar,
	 * score and user refreshes. The initial capacity of 3 is only a hint; the list grows to fit.
	 */
	private List<DriverEntry> loadOpponents(boolean fullSync){
		ArrayList<DriverEntry> results = new ArrayList<DriverEntry>(3);
		int average = TripStatistics.getInstance().getAverage();
		CarInfo carInfo = SharedComponents.getAppPreferences().getCarInfo();
		carInfo.upload(getApplicationContext());
		DriverEntry myData = new DriverEntry("YOU", "", carInfo.getLogoDrawable(this), TripStatistics.getInstance().getScoreChange(), loadMyAvatar(),average);
		myData.setCurrentUser(true);
		
		results.add(myData);
		driversManager.syncScores(average, getApplicationContext(),fullSync);
		List<DriverEntry> driversData = driversManager.getDriversUIData(this);
		results.addAll(driversData);
		
		Collections.sort(results, rankComparator);
		return results;
	}
	
	/**
	 * Decodes me.png from app storage when it exists. A missing file or a failed decode falls back
	 * to the bundled me drawable.
	 */
	private BitmapDrawable loadMyAvatar(){
		BitmapDrawable myAvatar;
		String mePath = SharedComponents.getAppPreferences().resolvePath("me.png");
		if (AppController.getInstance().getStore().getStorage().fileExists(mePath, true)){
			Drawable userAvatar = BitmapDrawable.createFromPath(mePath);
			if (userAvatar!=null) myAvatar = (BitmapDrawable)userAvatar;
			else myAvatar = (BitmapDrawable)getResources().getDrawable(R.drawable.me);
		}
		else myAvatar = (BitmapDrawable)getResources().getDrawable(R.drawable.me);
		
		return myAvatar;
	}

	private void refreshOpponents(){
		opponents = loadOpponents(true);
		showLeaderboard();
	}
	
	/**
	 * Binds entries 0 to 2, so opponents must hold at least three entries or get throws
	 * IndexOutOfBoundsException.
	 */
	private void showLeaderboard(){
		((LeaderBoardItemView)findViewById(R.id.leader_1)).bind(opponents.get(0));
		((LeaderBoardItemView)findViewById(R.id.leader_2)).bind(opponents.get(1));
		((LeaderBoardItemView)findViewById(R.id.leader_3)).bind(opponents.get(2));
	}
	
	/**
	 * Reached only before any warning dialog. A finished wizard plus a nonzero login time keeps
	 * the user here, and a nonzero stored trip start time also opens SummaryScreen on top.
	 * Otherwise SplashScreen starts and this screen finishes.
	 */
	private void openSummaryOrSplash(){
		
		long tripStartTime = ((AppStorage)AppController.getInstance().getStore().getStorage()).getTripStartTime();
		if (SharedComponents.getAppPreferences().isWizDone() && SharedComponents.getAppPreferences().getLoginTime()!=0){
			if (tripStartTime!=0){
				Intent summaryScreen = new Intent(this, SummaryScreen.class);
				summaryScreen.putExtra("trip_start_time_extra", tripStartTime);
				startActivity(summaryScreen);
			}
		}
		else {
			startActivity(new Intent(getApplicationContext(), SplashScreen.class));
			finish();
		}
	}
	
    /**
     * Sets one flag bit per call, checking GPS first, then Wi-Fi, then mobile data. The Wi-Fi
     * dialog is throttled: if the last detection was 30 minutes ago, 1,800,000 ms is below
     * 3,600,000 ms, so no dialog appears, yet bit 1 is still set.
     */
    private void checkConnectivityWarnings(){
        String gps = BitmapUtils.getLocationWarning(this);
        if (gps !=null){
        	showWarningDialog(getResources().getString(R.string.noGpsActive),gps,Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        	pendingWarnings|=4;
        }
        else{
            if (!NetworkUtils.isWifiEnabled(getApplicationContext())) {
            	long lastWarning = SharedComponents.getAppPreferences().getLastWifiDetectionTime();
            	if (System.currentTimeMillis()-lastWarning>3600000L){
	            	showWarningDialog(getResources().getString(R.string.noWiFiTitle),
	            			getResources().getString(R.string.noWiFiMessage),Settings.ACTION_WIFI_SETTINGS);
            	}
            	pendingWarnings|=1;
            	
            }
            else if (!NetworkUtils.isMobileDataEnabled(this)) {
            	
            	// Lollipop and later get a different message text. Both variants point the button
            	// at the data roaming settings.
            	if (DeviceUtils.isLollipopOrLater())
            		showWarningDialog(getResources().getString(R.string.noMobileTitle),
    	            		getResources().getString(R.string.noMobileMessage21),Settings.ACTION_DATA_ROAMING_SETTINGS);
            	else
            		showWarningDialog(getResources().getString(R.string.noMobileTitle),
                    		getResources().getString(R.string.noMobileMessage),Settings.ACTION_DATA_ROAMING_SETTINGS);
            	
            	pendingWarnings|=2;
            }
        }
    }
    
    
    /**
     * Does nothing when message is null or a dialog is already up. The dialog cannot be cancelled,
     * so it closes only through its buttons or the dismiss in onResume. Only the Wi-Fi variant
     * gets Enable and a Remind Later button; the others show OK.
     */
    private void showWarningDialog(String title, String message, String settings)
    {
    	if (message!=null && !warningShown){
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        String action="OK";
	        if (settings.equals(Settings.ACTION_WIFI_SETTINGS)) action="Enable";
	        builder.setTitle(title)
	        .setMessage(message)
	        .setCancelable(false)
	        .setPositiveButton(action, new DataRoamingDialogListener(this, settings));
	        
	        if (settings.equals(Settings.ACTION_WIFI_SETTINGS)) builder.setNegativeButton("Remind Later", new HomeNoticeDialogListener(this));
	        alertDialog = builder.create();
	        warningShown=true;
	        alertDialog.show();
    	}
    }
    
    /**
     * On failure, it logs the error code and shows the Play-services error dialog. On success, it
     * builds a client for the location API and connects. onConnected and onConnectionSuspended
     * disconnect it again, so this class keeps no lasting connection.
     */
    private boolean checkPlayServices(){
    	int playServiceError = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	if (playServiceError!=ConnectionResult.SUCCESS){
    		EventLogger.getInstance().logEvent(EventLogger.EventType.app_gpls_error, ""+playServiceError);
    		showPlayServicesError(playServiceError);
    		return false;
    	}
    	googleApiClient = new GoogleApiClient.Builder(this)
    									     .addApi(LocationServices.API)
    									     .addConnectionCallbacks(this)
    									     .addOnConnectionFailedListener(this).build();
    	googleApiClient.connect();
    	return true;
    }
    
    /**
     * A null client, or one neither connecting nor connected, is left alone.
     */
    private void disconnectGoogleApi(){
    	if (googleApiClient!=null && (googleApiClient.isConnecting()||googleApiClient.isConnected())) googleApiClient.disconnect();
    }
    
	@Override
	public void onConnected(Bundle arg0) {
		disconnectGoogleApi();
	}
	
	@Override
	public void onConnectionSuspended(int arg0) {
		disconnectGoogleApi();
	}
	
	/**
	 * A resolvable failure starts the resolution activity with request code 1001, and its result
	 * arrives in onActivityResult. An unresolvable one shows the error dialog, whose dismissal
	 * calls clearResolution. If the resolution intent cannot be sent, the flag resets and the
	 * client disconnects.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connResult) {
		if (!connectionResolving) {
            if (connResult.hasResolution()) {
                try {
                	connectionResolving = true;
                    connResult.startResolutionForResult(this, 1001);
                } catch (IntentSender.SendIntentException e) {
                	connectionResolving = false;
                	disconnectGoogleApi();
                }
            } else {
            	connectionResolving = true;
            	showPlayServicesError(connResult.getErrorCode());
            }
            return;
        }
	}
	
	/**
	 * Every request code is handled alike: the resolution ends and the client is dropped.
	 */
	@Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
		connectionResolving = false;
		disconnectGoogleApi();
	}
	
	/**
	 * The error code travels in the fragment arguments under dialog_error, so it is still there if
	 * the framework recreates the fragment.
	 */
	private void showPlayServicesError(int error) {
        ErrorDialogFragment errorFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt("dialog_error", error);
        errorFragment.setArguments(args);
        errorFragment.show(getSupportFragmentManager(), "errordialog");
    }
	
    /**
     * Static, with a public no-argument constructor, so the fragment manager can recreate it.
     */
    public static class ErrorDialogFragment extends DialogFragment {
      public ErrorDialogFragment() {
    	  super();
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
        int errorCode = getArguments().getInt("dialog_error");
        return GooglePlayServicesUtil.getErrorDialog(errorCode,this.getActivity(),1001);
      }
      
      /**
       * Casts the host activity to HomeScreen, so this fragment must be shown only from
       * HomeScreen. Dismissal ends the resolution state.
       */
      @Override
	  public void onDismiss(DialogInterface dialog) {
    	  ((HomeScreen)getActivity()).clearResolution();
    	  super.onDismiss(dialog);
	  }
      
    }
    
    public void clearResolution(){
		connectionResolving = false;
		disconnectGoogleApi();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		unregisterTripReceiver();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterProgressReceiver();
	}
	
	@Override
	protected void onDestroy() {
		unregisterTripReceiver();
		super.onDestroy();
	}
	
	/**
	 * Leader rows map to opponents 0 to 2 and do their own navigation. road_left_racer opens
	 * driver selection for the left slot and passes whether that slot is empty. Both add-friend
	 * ids open the login screen with no extras. Only cases that build an intent here get the slide
	 * transition.
	 */
	@Override
	public void onClick(View v) {
		Intent intent=null;
		switch(v.getId()){
			case R.id.leader_1:
				launchDriverOrCar(opponents.get(0));
				break;
			case R.id.leader_2:
				launchDriverOrCar(opponents.get(1));
				break;
			case R.id.leader_3:
				launchDriverOrCar(opponents.get(2));
				break;
			case R.id.road_left_racer:
				intent = new Intent(getApplicationContext(), FacebookLoginScreen.class);
				intent.putExtra("select_driver_mode", true);
				intent.putExtra("driver_index", VirtualDriversManager.DriversIndices.left.toString());
				intent.putExtra("is_dummy_driver", VirtualDriversManager.getInstance().isSlotEmpty(VirtualDriversManager.DriversIndices.left));
				break;
			case R.id.add_friend_left:
				intent = new Intent(getApplicationContext(), FacebookLoginScreen.class);
				break;
			case R.id.add_friend_right:
				intent = new Intent(getApplicationContext(), FacebookLoginScreen.class);
				break;
		}
		if (intent!=null){
			startActivity(intent);
			overridePendingTransition(R.anim.slide_screen_right_left_come, R.anim.slide_screen_right_left_leave);
		}
		
				
	}
	
	
	/**
	 * Another driver's row opens FacebookLoginScreen in driver-select mode, with that driver's
	 * slot and whether the slot is empty. The user's own row opens CarSelectorScreen without the
	 * slide animation.
	 */
	private void launchDriverOrCar(DriverEntry driver){
		if (!driver.isCurrentUser()){
			Intent intent = new Intent(getApplicationContext(), FacebookLoginScreen.class);
			intent.putExtra("select_driver_mode", true);
			intent.putExtra("driver_index", driver.getDriversIndices().toString());
			intent.putExtra("is_dummy_driver", VirtualDriversManager.getInstance().isSlotEmpty(driver.getDriversIndices()));
			startActivity(intent);
			overridePendingTransition(R.anim.slide_screen_right_left_come, R.anim.slide_screen_right_left_leave);
		}
		else{
			startActivity(new Intent(this, CarSelectorScreen.class));
		}
	}

	
	/**
	 * msg.obj must be one of the progress action strings; anything else is ignored. Avatar, score
	 * and user messages reload opponents without a full sync.
	 */
	private class RefreshHandler extends Handler{
		public void handleMessage(Message msg) {
			if (msg.obj instanceof String){
				if (msg.obj.equals("progress_refresh_opponents_avatars")){
					opponents = loadOpponents(false);
					showLeaderboard();
				}
				else if (msg.obj.equals("progress_refresh_opponents_scores")){
					opponents = loadOpponents(false);
					showLeaderboard();
				}
				else if (msg.obj.equals("progress_refresh_user")){
					opponents = loadOpponents(false);
					showLeaderboard();
				}
				else if (msg.obj.equals("progress_refresh_logo")){
					setLogo();
				}
				else if (msg.obj.equals("progress_refresh_all")){
					refreshAll();
				}
			}
		}
	}
	
	/**
	 * Assigned in onCreate, so requestFullRefresh before then would throw NullPointerException.
	 */
	Handler handler;
	
	/**
	 * Can be called from any thread: the message is queued, and refreshAll runs later on the main
	 * thread.
	 */
	public void requestFullRefresh() {
		Message msg = handler.obtainMessage();
		msg.obj = "progress_refresh_all";
		handler.sendMessage(msg);
	}
	
	/**
	 * Repaints from current state without reloading opponents, so showLeaderboard reuses the list
	 * from the last load.
	 */
	private void refreshAll(){
		setLogo();
		applyTitleColors();
		showLeaderboard();
		updateLeftButtonColor();
		updateGraph();
		achievement2View.setValue(TripStatistics.getInstance().getSavedMoney());
		achievement1View.setValue(TripStatistics.getInstance().getGreenMiles());
		achievement3View.setValue(TripStatistics.getInstance().getSessionCount());
	}
	
}
