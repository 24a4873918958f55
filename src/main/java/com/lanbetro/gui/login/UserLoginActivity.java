/*
 * Login entry screen. Without a local database it starts LoginSetupActivity for a result;
 * otherwise it shows the password form. doLogin ends any active session and starts
 * LoginResumeActivity for a result, passing the password and whether to cache it. onActivityResult
 * turns the setup and login outcomes into dialogs, an automatic login, or closing the screen. A
 * cached password triggers login as soon as the form is built, and the Reset Device prompt wipes
 * the app's data and restarts this screen.
 */
package com.lanbetro.gui.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.WickrNoTitleActivity;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrDBAdapter;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;

import org.jraf.android.backport.switchwidget.Switch;

public class UserLoginActivity extends WickrNoTitleActivity {
	
	public static final long INTERVAL = 1000 * 60 * 60 * 24; // 24hr
	
	/**
	 * Set to the latest created instance in onCreate, so code outside this class can reach the
	 * current login screen.
	 */
	public static UserLoginActivity activeLoginActivity = null;
	private Button newAccButton = null;
	private Button existingAccButton = null;
	private TextView forgotPassButton = null;
	private EditText passwordField = null;
	private Switch autoLoginSwitch = null;
	private SharedPreferences prefs;
	/**
	 * Request codes for the two sub-activities, told apart in onActivityResult.
	 */
	private static final int REGISTRATION_RESULT = 500;
	private static final int LOGIN_RESULT = 600;
	private boolean inRegistration = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLoginContextView();
		activeLoginActivity = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (this.inRegistration == true) {
			this.setLoginContextView();
			this.inRegistration = false;
		}
	}
	
	private void doLogin(String pass) {
		// Any session still open is logged out first, so the new login does not start on top of
		// it.
		if (WickrSession.getActiveSession() != null){
			WickrSession.getActiveSession().logout(true);
		}
		
		//login
		Intent i = new Intent(getApplicationContext(), LoginResumeActivity.class);
		
		i.putExtra("pass", pass);
		i.putExtra("isLogin", true);
		boolean autoLockSet = SharedPreferencesHelper.getDefaultPrefs(getApplicationContext()).getBoolean("set_auto_lock_time", false);
		// Without an auto-lock setting the password is always cached; with one, the switch
		// decides.
		if (autoLockSet == false)
		{//default case
			i.putExtra("wantsCache", true);
		}
		else
		{
			i.putExtra("wantsCache", autoLoginSwitch.isChecked());
		}
		
			startActivityForResult(i, LOGIN_RESULT);
		
	
		// startActivityForResult returns at once, so the switch and field are reset while
		// LoginResumeActivity is starting, and nothing is left on screen.
		autoLoginSwitch.setChecked(false);
		passwordField.setText("");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REGISTRATION_RESULT)
		{
			if (resultCode == RESULT_OK)
			{
				String passString = data.getStringExtra("password");
				// A null password means setup ended without a new password to hand over, so the
				// user is asked to log in by hand.
				if (passString == null)
				{//device security has already been setup
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setMessage("Your device setup is complete. You may now log in.")
		            			.setCancelable(false)
		                    	.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
		                    		public void onClick(DialogInterface dialog, int id) 
		                    		{
		                    		}
		                    	});
		            AlertDialog alert = builder.create();
		            alert.show();
				}
				else
				{//device security was just setup, login!
					// Setup has just created the database, so this call now builds the login form
					// instead of starting setup again, and doLogin needs autoLoginSwitch, which it
					// assigns.
					setLoginContextView();
					doLogin(passString);
				}
				
			}
			else if (resultCode == RESULT_CANCELED)
			{
				// Leaving setup with a cancel closes the login screen as well, since there is no
				// account to log in to.
				finish();
			}
		}
		else if (requestCode == LOGIN_RESULT)
		{
			if (resultCode != RESULT_OK)
			{
				// A cancelled login shows nothing; every other non-OK code gets a dialog.
				if (resultCode == RESULT_CANCELED) { }
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					//check for incorrect password
					if (resultCode == LoginResumeActivity.INVALID_PASS) 
					{
						builder.setMessage(getResources().getString(R.string.You_have_entered_an_invalid_password));
						// After a wrong password, the hidden button becomes visible and is
						// labelled as the device-reset entry.
						forgotPassButton.setVisibility(View.VISIBLE);
						forgotPassButton.setText(getResources().getString(R.string.Reset_Device));
						builder.setCancelable(false);
						builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) 
							{
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
							}
						});
					} 
					else if(resultCode == LoginResumeActivity.REACHED_MAX_LOGIN_ATTEMPT) 
					{//if locked out, tell user the time obtained at start up
						prefs = getSharedPreferences("prefs", 0);
						Long timeLoginExpired = prefs.getLong("timeLoginExpired", 0);
						
						long currentTime = System.currentTimeMillis() / 1000;
						int loginTimeout = LoginResumeActivity.LOGIN_TIMEOUT_IN_SECONDS;
						
						// Time stored in ms is converted to seconds and the timeout is added,
						// giving when the lock ends. For example, with 1,000,000 ms stored (1000
						// s), a 300 s timeout and the clock at 1100 s, 200 seconds remain.
						long timeRemaining = ((int) (timeLoginExpired / 1000) + loginTimeout) - currentTime; 
						builder.setMessage(String.format(getResources().getString(
								R.string.Due_to_repeated_invalid_login_attempts_you_can_not_attempt_to_log_in_for__0025i_more_seconds_, timeRemaining)));
						builder.setCancelable(false);
						builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id) 
								{}
							});
					} 
					else
					{
						// Codes not handled above are turned into readable text by WickrAPICode,
						// with a phrase describing the failed action.
						builder.setMessage(new WickrAPICode(resultCode).toString(getString(R.string.logging_in_to_your_account),this));
						builder.setCancelable(false);
						builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {}});
					}
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}
	
	//Context view for login
	private void setLoginContextView(){
		// Without a database there is no account, so the user goes through setup, and the outcome
		// comes back with REGISTRATION_RESULT.
		if (!WickrDBAdapter.doesDBExist(this)) {
			Intent intent = new Intent(this, LoginSetupActivity.class);
			startActivityForResult(intent, REGISTRATION_RESULT);
		} else {
			setContentView(R.layout.user_login);
			
			passwordField = (EditText)findViewById(R.id.passField);
	        forgotPassButton = (TextView)findViewById(R.id.forgotPassButton);
	        forgotPassButton.setVisibility(View.GONE);
	        
	        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The action fires on the keyboard's Done action, or on an Enter key-down
					// without Shift. On devices that send both, the down event is the only key
					// event that counts.
					if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && !event.isShiftPressed() && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))) {
						// An empty password shows an error dialog and returns false, so the event
						// is not consumed.
						if (!v.getText().toString().equals("")) {
							doLogin(v.getText().toString());
							return true;
						} else {
							WickrUtil.showDialogWithTitle(UserLoginActivity.this, "Login Error", "You must enter a password to log in");
						}
					}
					return false;
				}
	        });
	        autoLoginSwitch = (Switch) findViewById(R.id.cachePasswordSwitch);
	        
	        autoLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					boolean autoLockSet = SharedPreferencesHelper.getDefaultPrefs(getApplicationContext()).getBoolean("set_auto_lock_time", false);
					// The caching warning appears only when auto-lock is configured, because
					// without it caching is the default (see doLogin).
					if (isChecked && autoLockSet) {
						WickrUtil.showDialog(UserLoginActivity.this, UserLoginActivity.this.getResources().getString(R.string.Storing_your_password_for_this_app_may_increase_the_risk_of_someone_accessing_your_account_without_permission));
					}
				}
	        });
	        // check to see if something is cached, and if so, autologin
	        String savedPass = WickrSession.retreiveCachedPassword(this);
	        // A stored password logs in straight away; doLogin then turns the switch back off.
	        if (savedPass != null) {
	        	autoLoginSwitch.setChecked(true);
            	doLogin(savedPass);
	        }
	        
	        boolean autoLockSet = SharedPreferencesHelper.getDefaultPrefs(getApplicationContext()).getBoolean("set_auto_lock_time", false);
			// This runs after any auto-login, so without auto-lock the switch ends up on, even
			// after doLogin turned it off.
			if (autoLockSet == false) {
				autoLoginSwitch.setChecked(true);
			}
		}
	}
	//shows prompt if password doesnt work
	private void showRemovePrompt()
	{
		AlertDialog.Builder Alert = new AlertDialog.Builder(UserLoginActivity.this);
		Alert.setTitle(getResources().getString(R.string.Reset_Device));
		Alert.setMessage(String.format(getString(R.string._0025_0040_does_not_know_your_username_or_password_for_security_reasons___If_you_don_0027t_remember_your_password_please_tap_quotErase_Dataquot_and_create_a_new_account_), getString(at.bookworm.R.string.app_name)));
		Alert.setPositiveButton(getResources().getString(R.string.Erase_Data), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) 
			{  
				dialog.dismiss();
				// remove database and create a new one
				WickrUtil.resetApp(UserLoginActivity.this);
				InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromInputMethod(passwordField.getWindowToken(), 0);
				finish();
				Intent intent = new Intent(UserLoginActivity.this, UserLoginActivity.class);
				startActivity(intent);		            			
			}  
		});  
		Alert.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
				dialog.cancel();  
			}  
		});
		Alert.show();
	}
	
	//run with the back key first press move the application to the background
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves the whole task to the background instead of finishing, so the login screen
		// stays as it was; true consumes the key.
		boolean rValue = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
		} else {
			rValue = super.onKeyDown(keyCode, event);
		}	
		
		return rValue;
	}
	
	public void deleteDb(View v) {
		showRemovePrompt();
	}

}
