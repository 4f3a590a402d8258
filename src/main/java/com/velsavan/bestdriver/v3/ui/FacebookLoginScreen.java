/*
 * Signs the user in with Facebook and sends them on to the next screen once a token or a stored
 * login exists. onCreate routes straight away when a current, unexpired access token is present.
 * Otherwise it shows the login button with email and friend-list permissions, and its results
 * arrive only through callbackManager, which onActivityResult must feed. openFriendSelection and
 * goToHome pick the next screen from the extra_just_login flag and the wizard state. When the
 * wizard is not done, ensureLoggedIn runs registration if needed and finishLogin records the login
 * time, marks data for sync and opens the policy wizard.
 */
package com.velsavan.bestdriver.v3.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.app.LoginCallback;
import com.pririvia.co.de.engine.EventLogger;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.app.TripNotifier;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v4.a.RegistrationStarter;
import com.velsavan.bestdriver.v4.ui.screen.FbFriendSelectionScreen;
import com.velsavan.bestdriver.v4.ui.screen.HomeScreen;
import com.velsavan.bestdriver.v4.ui.screen.PolicyWizardScreen;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginScreen extends FragmentActivity {
	
	/**
	 * Created only by showProgress during registration. ensureLoggedIn treats a showing dialog as
	 * a login already under way, and finishLogin and onDestroy dismiss it.
	 */
	private ProgressDialog progressDialog;	
	private CallbackManager callbackManager;
	private LoginButton loginButton;
	/**
	 * Read once from extra_just_login in onCreate. When true, the user goes to the home screen or
	 * the wizard instead of friend selection.
	 */
	boolean justLogin;
    
    public static final String TAG = FacebookLoginScreen.class
            .getCanonicalName();

    @Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		justLogin = getIntent().getBooleanExtra("extra_just_login", false);
		// With a valid token none of the views below are set up, so callbackManager and
		// loginButton stay null on this path.
		if(hasValidToken()){
				openFriendSelection();
		} else {
			// The login-request event is logged only for a plain login made before the wizard has
			// been completed.
			if(justLogin && !SharedComponents.getAppPreferences().isWizDone())
				EventLogger.getInstance().logEvent(EventLogger.EventType.app_login_request, "FB");			
			setContentView(R.layout.fb_login_screen);
			loginButton = (LoginButton) findViewById(R.id.auth_button);

			// Add user_friends permission
			loginButton.setReadPermissions(Arrays.asList("email", "user_friends"));			
			// Widens the left padding by a quarter and sets the right padding to a third of the
			// old left padding, using integer division. For example, a left padding of 40 becomes
			// 50 and the right padding becomes 13.
			loginButton.setPadding((int)(loginButton.getPaddingLeft() * 1.25), loginButton.getPaddingTop(), loginButton.getPaddingLeft() / 3, loginButton.getPaddingBottom());

			// Callback registration
			callbackManager = CallbackManager.Factory.create();
			loginButton.registerCallback(callbackManager, new FacebookLoginCallback(this));
	        
	        Button skip = (Button) findViewById(R.id.skip_button);
	        skip.setOnClickListener(new SkipClickListener(this));
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the Facebook login result so the callback registered in onCreate fires; without
        // this call the login button never reports back.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }          
    

    void requestProfile(AccessToken session){
    	final String picFile = SharedComponents.getAppPreferences().resolvePath("me.png"); 
    	 GraphRequest request = GraphRequest.newMeRequest(
    			 session,
                 new ProfileRequestCallback(this, picFile));
                 
         Bundle parameters = new Bundle();
         // Asks for an 80x80 picture and the profile fields in one Graph call; the format produces
         // picture.height(80).width(80).
         parameters.putString("fields", String.format("picture.height(%d).width(%d),id,email,favorite_teams,birthday,gender,first_name,last_name,languages,hometown,link,verified", 80, 80));
         request.setParameters(parameters);
         // The request runs asynchronously, and its response goes to the ProfileRequestCallback
         // built above.
         request.executeAsync();
    }
    
    final void openFriendSelection(){
    	if(justLogin){
    		goToHome();
    	} else {
    		Intent friendIntent = new Intent(this, FbFriendSelectionScreen.class);
            friendIntent.putExtra("select_driver_mode", getIntent().getBooleanExtra("select_driver_mode", false));
            friendIntent.putExtra("driver_index", getIntent().getStringExtra("driver_index"));
            // is_dummy_driver defaults to true when the caller left it unset, while
            // select_driver_mode defaults to false.
            friendIntent.putExtra("is_dummy_driver", getIntent().getBooleanExtra("is_dummy_driver", true));
            startActivity(friendIntent);
            // Finishing keeps back navigation from returning to the login screen.
            finish();
    	}
    }
    
    private boolean hasValidToken(){        
        return AccessToken.getCurrentAccessToken() != null &&
        		!AccessToken.getCurrentAccessToken().isExpired();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Outside driver-selection mode, a login recorded in AppStorage sends the user home every
    	// time the activity starts.
    	if((!getIntent().getBooleanExtra("select_driver_mode", false))   &&
    			((AppStorage)AppController.getInstance().getStore().getStorage()).isLoggedIn()){
    			goToHome();
    	} 
    }
    
    final void goToHome(){    	
    	if (justLogin && !SharedComponents.getAppPreferences().isWizDone()) {
    		
    		ensureLoggedIn();

		} else {
				startActivity(new Intent(getApplicationContext(), HomeScreen.class));
				finish();
		}
    }
    
    void saveProfile(JSONObject profile){
    	try{
    		
	    	String oldId = ((AppStorage)AppController.getInstance().getStore().getStorage()).getFbUserId();
	    	// Stores the profile only when no id is saved yet or the incoming id differs. For
	    	// example, saved 123 and incoming 123 leave storage untouched, and so does a profile
	    	// without an id once an id has been saved.
	    	if(oldId == null || (profile.has("id") && !oldId.equals(profile.getString("id")))){
	    		// Removes the picture from the caller's JSONObject itself before it is persisted.
	    		profile.remove("picture");
		    	((AppStorage)AppController.getInstance().getStore().getStorage()).setFbUserDataJson(profile.toString());
		    	
		    	// Trips are marked for sync and uploaded only when a client id is set and the user
		    	// id is nonzero.
		    	if(isOnline() && SharedComponents.getAppPreferences().getUserId() != 0){
					((AppStorage)AppController.getInstance().getStore().getStorage()).markForSync();
					((TripNotifier)AppController.getInstance().getStore().getNotifier()).uploadTrips(getApplicationContext());
				}
	    	}
	    	
    	} catch(JSONException je){
    		je.printStackTrace();
    	}    	
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if(progressDialog != null && progressDialog.isShowing()){
    		progressDialog.dismiss();
    	}
    }
    
	public boolean isOnline() {
		// Online here means only that DeviceUtils reports a client id; no network check is made.
		return DeviceUtils.isClientIdSet();

    }
	
	private void ensureLoggedIn(){
		// A visible dialog means registration is already running, so repeated calls return at
		// once.
		if(progressDialog != null && progressDialog.isShowing()){
			return;
		}
		if(isOnline()){
			 finishLogin();
		} else {
		showProgress("");
    	// The LoginCallback is bound to a Handler created on the calling thread.
    	RegistrationStarter.start(null, null, 
    			new LoginCallback(new Handler()) {
					@Override
					public void onSuccess() {
						// Trips are uploaded after registration only if Facebook profile data was
						// stored earlier.
						if(((AppStorage)AppController.getInstance().getStore().getStorage()).getFbUserDataJson() != null)
							((TripNotifier)AppController.getInstance().getStore().getNotifier()).uploadTrips(getApplicationContext());
						finishLogin();							
					}
					
					@Override
					public void onProgress(String details) {

					}
					
					@Override
					public void onError(LoginCallback.LoginError error, String details) {
						// An error still completes the login, so the user reaches the wizard even
						// when registration fails.
						finishLogin();
					}
					
				}, getApplicationContext());
		}
	}
	
	/**
	 * Common end point of the online path and of both registration outcomes. It stamps the login
	 * time, dismisses any dialog, marks storage for sync, opens PolicyWizardScreen and returns
	 * RESULT_OK to the caller.
	 */
	final void finishLogin(){
		((AppStorage)AppController.getInstance().getStore().getStorage()).setLoginTime(System.currentTimeMillis());																
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		((AppStorage)AppController.getInstance().getStore().getStorage()).markForSync();
		startActivity(new Intent(getBaseContext(), PolicyWizardScreen.class));
		setResult(Activity.RESULT_OK);
		finish();
	}    
       
    private void setProgressMessage(String newMessage){
    	if(progressDialog != null){
    		progressDialog.setMessage(newMessage);
    	}
    }
    
    private void showProgress(String message){
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle(message);
		// The title takes the given text and the message is always "Validating...".
		// setProgressMessage takes effect because the dialog was assigned just above.
		setProgressMessage("Validating...");
		// The dialog cannot be cancelled, so it stays up until finishLogin dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
    }
    
}
