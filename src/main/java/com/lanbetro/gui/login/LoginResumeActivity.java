package com.lanbetro.gui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.Header;

import com.axeso5.messenger.R;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.lanbetro.gcm.WickrGCMFactory;
import com.lanbetro.gui.WickrInboxFragmentActivity;
import com.lanbetro.gui.WickrNoTitleFragmentActivity;
import com.lanbetro.gui.WickrWizardActivity;
import com.lanbetro.wickr.WickrAsyncHttp;
import com.lanbetro.wickr.WickrContactMan;
import com.lanbetro.wickr.WickrLoginReceipt;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUserValidatorResult;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.app.WickrApp;
import com.lanbetro.wickr.contacts.Contact;
import com.lanbetro.wickr.contacts.ContactFetcher;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class LoginResumeActivity extends WickrNoTitleFragmentActivity 
{
	public  static final int TOLERANCE           					= 1;
	public static final int SYSTEM_UPSTART_DEFAULT					= 0;
	public  static final int REACHED_MAX_LOGIN_ATTEMPT              = -8;
	public  static final int INVALID_PASS							= -7;
	public static final String PARAM_PASS                           = "pass";
	public static final String SERVER_MESSAGE                       = "com.lanbetro.wickr.servermessage"; 

	private boolean sentFriendFinderBroadcast;
	private String userPass        					                = null;
	private WickrLoginReceipt receipt					            = null;	
	private String errorValueString    				                = null;
	private final LoginOperation loginThread 		                = new LoginOperation();
	private boolean isLogin                   		                = false;
	private boolean wantsCache                                      = false;
	private ImageView logo;
	private TextView status;
	private ProgressBar loadingProgressBar;
	private EditText passwordField                                  = null;
	private boolean backAllowed                                     = true;
	private int maxFailedLoginAttempts                              = 3;
	public static int LOGIN_TIMEOUT_IN_SECONDS                      = 60;
	private HashMap<String,RequestHandle> openRequests              = new HashMap<String,RequestHandle>();
	private SharedPreferences prefs;
	private boolean isGcmIdRenewalNeeded                            = false;
	private boolean loginSuccess                                    = false; 
	private boolean needNetworkLogin                                = false;

	private TextView forgotPassButton                               = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_resume);
		forgotPassButton = (TextView)findViewById(R.id.forgotPassButton);
		forgotPassButton.setVisibility(View.GONE);
		
		prefs                    = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		sentFriendFinderBroadcast = false; 

		
		Long timeLoginExpired = prefs.getLong("timeLoginExpired", 0);
		isGcmIdRenewalNeeded = prefs.getBoolean("gcm-v2", true);

		// timeLoginExpired holds the wall-clock time of the latest failed attempt, in ms. The
		// counter is cleared once 60 s have passed since then, or when no failure was ever
		// recorded. Because the count lives in prefs, restarting the screen does not clear a
		// lockout.
		long currentTime = System.currentTimeMillis();

		//Only reset failed login attempts if sufficient timeout has occured:
		if(timeLoginExpired +  LOGIN_TIMEOUT_IN_SECONDS*1000 < currentTime || timeLoginExpired == 0) {
			setFailedLoginAttempts(0);
		}

		status                  = (TextView) findViewById(R.id.statusMsg);
		userPass                = getIntent    ().getStringExtra    (PARAM_PASS);
		isLogin                 = getIntent    ().getBooleanExtra   ("isLogin"  , false);
		wantsCache              = getIntent    ().getBooleanExtra   ("wantsCache", false);
		loadingProgressBar      = (ProgressBar)findViewById(R.id.loadingProgress);
		logo                    = (ImageView)findViewById(R.id.logo);
		passwordField           = (EditText)findViewById(R.id.passwordField);
		
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				boolean handled = false;
				// Enter pressed on the password field
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && !event.isShiftPressed() && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
					handled = true;
					passwordField.setVisibility(View.GONE);
					prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
					Long timeLoginExpired = prefs.getLong("timeLoginExpired", 0);
					// if timeLoginExpired is zero, the session probably refreshed, clear the login expired.
					Long currentTime = System.currentTimeMillis();

					if(timeLoginExpired + (LOGIN_TIMEOUT_IN_SECONDS*1000) < currentTime || timeLoginExpired == 0)
					{
						setFailedLoginAttempts(0);
					}

					// The counter is reread after the possible reset, so an expired lockout lets
					// this attempt through.
					if(getFailedLoginAttempts() >= maxFailedLoginAttempts)
					{
						// The lockout ends LOGIN_TIMEOUT_IN_SECONDS after the last failure. With
						// the last failure at 1,000,000 ms and now 1,030,000 ms, this gives 60 +
						// 1000 - 1030 = 30 seconds left.
						long seconds = LOGIN_TIMEOUT_IN_SECONDS + (int)(timeLoginExpired/1000); //push login timeout into the future after the time they attempted to log in again. (timeLoginExpired is in ms)
						//Calculate the number of seconds relative to the present time:
						seconds     = seconds - currentTime/1000;
						Toast.makeText(LoginResumeActivity.this,
								String.format(
										getResources().getString(R.string.Due_to_repeated_invalid_login_attempts_you_can_not_attempt_to_log_in_for__0025i_more_seconds_,
										seconds)),
										Toast.LENGTH_SHORT).show();
						// Erase old entry
						passwordField.setText("");
						passwordField.setVisibility(View.VISIBLE);
					}
					//If still allowed to input passwords do so:
					else
					{
						// Check that the password is valid
						String password = v.getText().toString();
						if (WickrSession.getActiveSession().attemptSessionUnlock(password) == true)
						{
							// LoginOperation is not a Thread; run() executes right here, on the UI
							// thread.
							loginThread.run();
						}
						//Password was incorrect:
						else
						{

							// Both writes commit synchronously, so the count and the time are in
							// prefs before the next Enter press reads them.
							setFailedLoginAttempts(getFailedLoginAttempts()+1);
							setFailedLoginTime();
							Toast.makeText(LoginResumeActivity.this, getString(R.string.You_have_entered_an_invalid_password), Toast.LENGTH_SHORT).show();

							// Erase old entry
							passwordField.setText("");							
							passwordField.setVisibility(View.VISIBLE);
							forgotPassButton.setVisibility(View.VISIBLE);
						}
					}
				}
				return handled;
			}
		});
		
		//Keep hidden until needed
		passwordField.setVisibility(View.GONE);
		logo.setVisibility(View.INVISIBLE);
	}

	/**
	 * The (View) signature lets this be bound as a click handler from the layout.
	 */
	public void deleteDb(View but)
	{
		showRemovePrompt();
	}

	private void showRemovePrompt()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(this.getResources().getString(R.string.Forgot_Password_003f));
		
		alert.setMessage(
				String.format(
						this.getResources().getString(R.string._0025_0040_does_not_know_your_username_or_password_for_security_reasons___If_you_don_0027t_remember_your_password_please_tap_quotErase_Dataquot_and_create_a_new_account_),
						getString(at.bookworm.R.string.app_name)));

		alert.setPositiveButton(this.getResources().getString(R.string.Erase_Data), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
				// Local files and app state are erased before leaving for the login screen.
				WickrUtil.deletePrivateFiles(LoginResumeActivity.this);
				WickrUtil.destroyLocalApp(LoginResumeActivity.this);
				InputMethodManager imm = (InputMethodManager)getSystemService(
						INPUT_METHOD_SERVICE);
				//If LoginResumeActivity is active, then hide the keyboard:
				imm.hideSoftInputFromInputMethod(passwordField.getWindowToken(), 0);
				//Send  finish
				LoginResumeActivity.this.finish();
				//And send user to login
				final Intent intent = new Intent(LoginResumeActivity.this, UserLoginActivity.class);
				LoginResumeActivity.this.startActivity(intent);
			}
		});

		alert.setNegativeButton(this.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.cancel();
			}
		});
		alert.show();
	}

	public void setFailedLoginAttempts(int attempts)
	{
		Editor prefsWriter = prefs.edit();
		prefsWriter.putInt("failedLoginAttempts", attempts);
		prefsWriter.commit();
	}

	public void setFailedLoginTime()
	{
		Editor prefsWriter = prefs.edit();
		Long currentTime = System.currentTimeMillis();

		prefsWriter.putLong("timeLoginExpired", currentTime);
		prefsWriter.commit();
	}

	public int getFailedLoginAttempts()
	{
		int attempts = prefs.getInt("failedLoginAttempts", 0);
		return attempts;
	}

	/**
	 * This cancels every request pending on the session's shared client, not only the ones started
	 * by this screen.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		if (loginSuccess == true)
		{
			if (WickrSession.getActiveSession() != null)
				WickrSession.getActiveSession().setNeedsResumeDialog(false);
		}

		if (WickrSession.getActiveSession() != null && WickrSession.getActiveSession().getHttpClient() != null)
			WickrSession.getActiveSession().getHttpClient().cancelRequests();
	}

	public boolean needsResumePassword ()
	{
		//Compare app time
		long appClockValue = (System.currentTimeMillis() / 1000) + WickrSession.getActiveSession().account.getLocalServerDifference();
		Timber.d("appClockValue = " + appClockValue);
		Timber.d("sessionLock = " + WickrSession.getActiveSession().getSessionLock());
		Timber.d("appClockValue - lastSessionLockTime = " + (appClockValue - WickrSession.getActiveSession().lastSessionLockTime()));

		// The lock compares seconds on the server-adjusted clock since the last lock time. A
		// changed device clock also demands the password, through needNetworkLogin().
		return (WickrSession.getActiveSession().getSessionLock() < (appClockValue - WickrSession.getActiveSession().lastSessionLockTime()) || needNetworkLogin());
	}

	/**
	 * A lock value of zero or less never asks for the password on resume.
	 */
	public boolean isAutoLoginEnabled()
	{
		//A value of 0 means that auto-login is always turned on
		return (WickrSession.getActiveSession().getSessionLock() <= 0);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		passwordField.setVisibility(View.GONE);

		InputMethodManager imm = (InputMethodManager)getSystemService(
				INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		status.setText(getResources().getString(R.string.Unlocking_Account));

		//In case of login intent, the password has already been entered, so
		//just continue with the login intent:
		Timber.d("isLogin = " + (new Boolean(isLogin)).toString());
		if(isLogin)
			loginThread.run();
		else if (!WickrUtil.finishCurrentActivityIfActiveSessionNull(this))
		{	
			//Auto-login is disabled
			if (!isAutoLoginEnabled())
			{			
				//Does the user need to enter in the password
				if (needsResumePassword ())
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							loadingProgressBar.setVisibility(View.INVISIBLE);
							passwordField.setVisibility(View.VISIBLE);
							status.setText(getString(R.string.Session_Locked));
							logo.setVisibility(View.VISIBLE);
							((InputMethodManager)getSystemService(
									Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(
											InputMethodManager.SHOW_IMPLICIT, 0);	
						}
					});					
				}
				else
				{
					loginThread.run();
					this.finish();
				}
			}
			else
			{
				loginThread.run();
				this.finish();
			}
		}
	}

	/**
	 * Back does nothing unless this is a fresh login, so the resume lock cannot be dismissed. It
	 * is also ignored from the start of LoginOperation.run until the login request has been
	 * queued.
	 */
	@Override
	public void onBackPressed()
	{
		//If the user hit the back button, it means they want to cancel the current login
		if(backAllowed && isLogin)
		{
			if (WickrSession.getActiveSession() != null)
			{
				//Just cancel the current session
				WickrSession.getActiveSession().logout(true);
			}
			else //Should never happen
			{
				final Intent intent = new Intent(this, UserLoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

			setResult(Activity.RESULT_CANCELED);
			super.onBackPressed();
		}
	}

	/* ---------------------------- createWickrBotUser --------------------------
	 *    Function that creates a user to send update messages
	 * ---------------------------- createWickrBotUser -------------------------
	 */
	private void createWickrBotUser()
	{
		WickrUser wickrBot = WickrUser.createNewUserWithUname("wickr");
		wickrBot.setUserName("Team Wickr");
		Bitmap image = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
		wickrBot.setUserImage(image);
		wickrBot.save();
	}

	/**
	 * A null receipt during a fresh login counts as a failed attempt, unless the maximum is
	 * already reached. The caller receives INVALID_PASS or REACHED_MAX_LOGIN_ATTEMPT as the result
	 * code.
	 */
	private void finishLoginWithResult(WickrLoginReceipt receipt)
	{
		if(isLogin)
		{
			if(receipt == null) {
				if(getFailedLoginAttempts()>=maxFailedLoginAttempts) {
					setResult(REACHED_MAX_LOGIN_ATTEMPT);
				} else {

					setFailedLoginAttempts(getFailedLoginAttempts()+1);
					setFailedLoginTime();
					setResult(INVALID_PASS);
				}
				finish();
			}
			else if(receipt.getStatusCode().isError() == true || WickrSession.getActiveSession().isErrorState() == true)
			{
				// The server status value is passed on as the activity result code.
				setResult(receipt.getStatusCode().getValue());
				finish();
			}
			else
			{
				//Only cache when they commit to logging in.
				if(getFailedLoginAttempts()>=maxFailedLoginAttempts) {
					setResult(REACHED_MAX_LOGIN_ATTEMPT);
				} else {

					if(wantsCache)
					{
						WickrSession.getActiveSession().cachePassword(userPass);
					}

					// This is the field set by the last needNetworkLogin() call in
					// LoginOperation.run. Without a network login, the offline path in run() has
					// already opened the next screen.
					if (needNetworkLogin == true)
					{
						if (WickrSession.getActiveSession().getNeedsWizard() == false)
						{
							final Intent intent = new Intent(this, WickrInboxFragmentActivity.class);
							
							intent.putExtra("server_message", receipt.getServerMessage());
							startActivity(intent);
							setResult(Activity.RESULT_OK);;
						}
						else
						{
							final Intent wizardIntent = new Intent(this, WickrWizardActivity.class);							
							startActivity(wizardIntent);
							setResult(Activity.RESULT_OK);
						}
					}
					else
					{
						sendBroadcast(receipt.getServerMessage());
					}

					//Finish the login activity:
					if(UserLoginActivity.activeLoginActivity!=null) {
						UserLoginActivity.activeLoginActivity.finish();
						UserLoginActivity.activeLoginActivity=null;
					}
				}

				// networkLogin restricted the client to a single pool; it is released here only
				// after login has succeeded.
				successfulLogin();

				//We want to use asynchronus http for any network communication from now on
				WickrSession.getActiveSession().useSingleThreadPool(false);

				performInitialNetworkTasks();
			}
		}
		else //Check if anything has been returned:
			if(receipt==null || receipt.getStatusCode().isError() == true) {

				//Bring up the login activity if receipt appear invalid:
				final Intent intent = new Intent(this, UserLoginActivity.class);
				// In resume mode, any invalid receipt sends the user back to the full login screen
				// and clears the activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();

			} else {
				WickrSession.getActiveSession().appDidResume();
				successfulLogin();
				//We want to use asynchronus http for any network communication from now on
				WickrSession.getActiveSession().useSingleThreadPool(false);

				performInitialNetworkTasks();
			}
		// finds new friends after log in
		scanForNewFriends();
	}

	//Additional tasks that should be performed if the user code is valid
	private void performInitialNetworkTasks()
	{
		//This networks synchronizes current messages and acknowledges
		//messages that have been received for an extended period of time
		WickrSession.getActiveSession().checkForNewMessages();

		//At this point all of the read receipts, or messages retrieved, etc.
		//have been synced with the server. We should now try to unlock any
		//items in the session
		WickrSession.getActiveSession().sendFailedMessageUnlockSyncs();

	}

	/**
	 * The message travels as the "serverMessage" extra of a local broadcast with action
	 * SERVER_MESSAGE.
	 */
	public void sendBroadcast(String message){
		Intent intent = new Intent();
		intent.putExtra("serverMessage", message);
		intent.setAction(SERVER_MESSAGE);
		LocalBroadcastManager.getInstance(WickrSession.getActiveSession().getContext()).sendBroadcast(intent);
	}

	/**
	 * elapsedRealtime counts from boot and is unaffected by changes to the wall clock. The result
	 * stays constant until the user changes the time or the device reboots; either one changes it
	 * and triggers a network login.
	 */
	public long systemLocalDifference()
	{
		long systemTime = SystemClock.elapsedRealtime() / 1000;
		long localTime = System.currentTimeMillis() / 1000;

		return systemTime - localTime;
	}

	public boolean needNetworkLogin()
	{
		if (WickrSession.getActiveSession() == null) {
			needNetworkLogin =  true;
		} else {		
			long storedSystemLocalDifference = WickrSession.getActiveSession().account.getSystemLocalDifference();
			long currentSystemLocalDifference = systemLocalDifference();
			needNetworkLogin = needNetworkLogin(storedSystemLocalDifference, currentSystemLocalDifference);
		}
		return needNetworkLogin;
	}

	/**
	 * Stored zero means no baseline was ever recorded, so a network login is forced. Otherwise
	 * both values are seconds of boot-clock minus wall-clock. Moving the phone's time forward by
	 * 60 s lowers the current value by 60, giving a difference of 60, which is above TOLERANCE
	 * (1). The tolerance of 1 absorbs rounding from dividing the two clocks separately. This also
	 * overwrites the needNetworkLogin field, which finishLoginWithResult reads later.
	 */
	public boolean needNetworkLogin(long storedSystemLocalDifference, long currentSystemLocalDifference)
	{

		if(storedSystemLocalDifference == 0)
		{
			needNetworkLogin = true;
			return needNetworkLogin;
		}
		// This can occur because someone manually put their phone time.  SystemLocalDifference is system time - local time.
		Timber.d("Stored SystemLocalDifference: " + String.valueOf(storedSystemLocalDifference));
		Timber.d("Current systemLocalDifference(): " + String.valueOf(currentSystemLocalDifference));

		long difference = Math.abs(storedSystemLocalDifference - currentSystemLocalDifference);
		Timber.d("difference: " + String.valueOf(difference));
		// Defaults should be 0.  Other factors, such as the devs switching time zones may need to be taken into account.
		// Any difference greater than 1 will cause network login.
		needNetworkLogin = (difference > TOLERANCE);

		return needNetworkLogin;
	}

	/*
	 * -------------Friend finder algorithm--------------
	 * if the total weight of the contacts is within the scan cap, pull all contacts.
	 * otherwise randomly pick them according to weight until the cap is reached.
	 * contacts are queried in batches of 175.
	 */

	/*
	 * Function for finding friends (weight related) 
	 * conducted when log in 
	 */
	private void scanForNewFriends() {
		// This runs on every result path, including failures, so it returns if no session exists.
		if (WickrSession.getActiveSession() == null){
			return;
		} else if (!WickrSession.getActiveSession().getIsNewUser()) {
			boolean findFriendsEnabled = WickrSession.getActiveSession().isFriendFinderEnabled();
			if(findFriendsEnabled && WickrUtil.isThresholdTimePassed()) {
				findFriends(WickrSession.getActiveSession().MAX_SCAN_CAP);
			}
		}
	}

	public void findFriends(final int maxCap){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// This gives the worker thread a Looper, so Handler-based code called from it can
				// be constructed.
				Looper.prepare();
				ContactFetcher fetcher = ContactFetcher.getInstance();
				ArrayList<Contact> allContacts = fetcher.getContacts();
				allContacts = checkMaxCap(allContacts, maxCap);
				if (!allContacts.isEmpty()){
					// Each batch of up to 175 contacts becomes one query, with IDs QUERY0, QUERY1
					// and so on. The IDs key openRequests and the contact manager's query state.
					ArrayList<ArrayList<Contact>> contacts = WickrContactMan.splitContactArray(allContacts, 175);
					int queryID = 0;

					for (ArrayList<Contact> oneContactArrayList: contacts)
					{
						final String server_query;
						final String queryIDString = "QUERY" + queryID;

						server_query = WickrSession.getActiveSession().getContactManager().getQueryStringForContactBookScan(oneContactArrayList.toArray(new Contact[oneContactArrayList.size()]), queryIDString);
						if (WickrSession.getActiveSession().getContactManager().isErrorState())
						{
							Timber.e("Error getting the search query string.");
						}
						else
						{
							// Requests are posted from the UI thread. Their callbacks therefore
							// also touch openRequests, a plain HashMap, only on that thread.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run() 
								{
									makeServerCallNoChangeInGUI(server_query, queryIDString);
								}
							});
						}

						queryID++;
					}
				}
			}
		}).start();
	}
	/**
	 * A cap of zero returns an empty list. A total weight at or under the cap returns the input
	 * list itself. Otherwise contacts are drawn at random with replacement, so one contact can
	 * appear more than once.
	 */
	private ArrayList<Contact> checkMaxCap(ArrayList<Contact> allContacts, int maxCap) {
		ArrayList<Contact> contactsToReturn = new ArrayList<Contact>();
		int weightCap = 0;
		// no cap, return empty array. Don't want to find users from contacts.
		if (maxCap == 0) {
			return contactsToReturn;
		} else {
			// sum all weights, check if less than max cap.
			for (Contact contact : allContacts) {
				weightCap += contact.weight;
			}
			if (weightCap <= maxCap) {
				return allContacts;
			} else {
				weightCap = 0;
				// A draw that would pass the cap is not added, but its weight still counts, which
				// ends the loop. With a cap of 10 and draws of weights 4, 4 and 5, the sum reaches
				// 13, and only the first two contacts are returned.
				while(weightCap < maxCap) {
					int index = (int)(allContacts.size() * Math.random());
					weightCap = weightCap + allContacts.get(index).weight;
					if (weightCap <= maxCap) {
						contactsToReturn.add(allContacts.get(index));
					}
				}
			}
		}
		// if weight more than max cap, randomly pick contacts according to weight.
		return contactsToReturn;
	}

	private void sendBroadcast(){
		Intent intent = new Intent();
		intent.setAction("com.lanbetro.wickr.newfriend");
		LocalBroadcastManager.getInstance(WickrSession.getActiveSession().getContext()).sendBroadcast(intent);
	}

	private void makeServerCallNoChangeInGUI(String append_url, final String queryID)
	{	
		BinaryHttpResponseHandler friendListener = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes)
		{
			@Override
			public void onRetry(int retryNo)
			{
				Timber.d("retrying...");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
			{
				ArrayList<WickrUser> existingUsers = WickrUser.getUserCacheList();

				WickrUserValidatorResult result = WickrSession.getActiveSession().getContactManager().getUsersFromQueryResult(responseBody, queryID);

				//Check the error value of the result
				if(result.getAPICode().isError())
				{
					Timber.e("Error finding friends");
				}
				else if (result.getUsers().length == 0)
				{
					//Could be empty if nothing is found
					Timber.d("No user retrieved!");
				}
				else //Look for new users found:
				{
					boolean foundUser;
					WickrUser[] usersFromServer = result.getUsers();
					for(WickrUser oneUser: usersFromServer )
					{
						foundUser = WickrUser.checkExistingUsers(existingUsers, oneUser);
						if(!foundUser)
						{
							oneUser.setTimeFound();
							oneUser.save();
							// send the new friend broadcast only once.
							if (!sentFriendFinderBroadcast){
								sendBroadcast();
								sentFriendFinderBroadcast = true;
							}
						}
					}
				}

				WickrSession.getActiveSession().getContactManager().finalizeContactQuery(queryID);				
				
				// The scan time is written only when the last open query succeeds. A failed query
				// stays in the map, so that run records no scan time.
				openRequests.remove(queryID);
				if(openRequests.size() == 0)
					WickrSession.getActiveSession().setLastScanTime("" +WickrSession.getActiveSession().getLocalAppTime());			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				Timber.e("Network Failure");
			}
		};

		//Make call
		WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", append_url, "json_id", WickrSession.getActiveSession().getAppID());
		// Parameters are set on the shared client just before post, so the two calls must stay in
		// this order.
		RequestHandle handle = WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_GET_X_USER, friendListener);
		openRequests.put(queryID,handle);

	}

	public void successfulLogin()
	{

		if(wantsCache)
			WickrSession.getActiveSession().cachePassword(userPass);

		loginSuccess = true;

		this.finish();
	}

	/* ---------------------------- LoginOperation --------------------------
	 *    Class the handles actual UI logging in via HTTP
	 * ---------------------------- LoginOperation -------------------------
	 */
	private class LoginOperation
	{

		/**
		 * The receipt is kept in a field and handled on the UI thread, because the HTTP callbacks
		 * can arrive on another thread.
		 */
		private void returnValue(WickrLoginReceipt receiptValue)
		{
			receipt	= receiptValue;
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					finishLoginWithResult(receipt);
				}
			});
		}

		private void showErrorValue(String errorValue)
		{
			errorValueString = errorValue;		
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					status.setText(errorValueString);
				}
			});

		}

		public void run() 
		{
			// This blocks Back until networkLogin has queued the request and sets it back.
			backAllowed = false;

			WickrSession currentSession = WickrSession.getActiveSession();
			//Check to see if a valid pass and user object has been passed, of it not then
			// throw an error state and exit:
			if(isLogin)
			{
				//Create a new WickrDB per the account:
				//The DB key is derived from the password and the device identifier
				String deviceID = WickrUtil.getDeviceIdentifier(getApplicationContext());
				// The database key depends on both the password and the device, so a wrong
				// password fails here and is counted as a failed attempt.
				String dbKey    = WickrUtil.getDBKeyFromPassword(userPass, deviceID);

				WickrApp app    = (WickrApp)getApplication();

				//Initilize the DB for the current session
				if(app.initializeDB(dbKey)==false) {
					returnValue(null);
					return;
				}

				if(currentSession == null)
				{
					WickrApp MyApp = (WickrApp)getApplication();
					currentSession = MyApp.initializeSession(userPass, deviceID);
					if(currentSession.isErrorState())
					{
						returnValue(null);
						return;
					}
					
				}
			}

			// An empty GCM id is sent as "0".
			String gcmID = WickrGCMFactory.getFactory(LoginResumeActivity.this).getGcmId();

			if (gcmID.isEmpty())
				gcmID = "0";
			//check the login return error state.
			String loginString = currentSession.getServerLoginString(gcmID, !isLogin);
			if(currentSession.isErrorState())
			{
				returnValue(null);
			}
			//Send the login request to the server
			else
			{                                
				if (needNetworkLogin() == true)
				{
					// An appClockValue of -1 tells networkLogin not to start the session clock.
					networkLogin(loginString, true, -1);
				}
				else
				{
					// This is the offline path. The next screen is opened and this activity
					// finishes at once, while the login request still runs in the background. The
					// one-connection limit stays until the response lifts it.
					long appClockValue = (System.currentTimeMillis() / 1000) + WickrSession.getActiveSession().account.getLocalServerDifference();

					if (isLogin == true)
					{
						if (WickrSession.getActiveSession().getNeedsWizard() == false) {
							final Intent intent = new Intent(LoginResumeActivity.this, WickrInboxFragmentActivity.class);
							
							startActivity(intent);
							setResult(Activity.RESULT_OK);
						}
						else {
							final Intent wizardIntent = new Intent(LoginResumeActivity.this, WickrWizardActivity.class);
							
							startActivity(wizardIntent);
							setResult(Activity.RESULT_OK);
						}
					}

					if(wantsCache)
						WickrSession.getActiveSession().cachePassword(userPass);

					//Finish the login activity:
					if(UserLoginActivity.activeLoginActivity!=null) {
						UserLoginActivity.activeLoginActivity.finish();
						UserLoginActivity.activeLoginActivity=null;
					}

					WickrSession.getActiveSession().setHttpClientOneMax();

					networkLogin(loginString, false, appClockValue);

					successfulLogin();
				}
			}
		}

		/**
		 * serverTime is in seconds. A server time of 1000 against a local time of 990 stores +10,
		 * which needsResumePassword adds to the local clock. The boot-clock baseline is stored at
		 * the same moment for needNetworkLogin.
		 */
		private void storeDifferentials(long serverTime)
		{
			long localTime = (System.currentTimeMillis() / 1000);
			long localServerDifference = serverTime - localTime;

			//Save the local server difference
			WickrSession.getActiveSession().account.setLocalServerDifference(localServerDifference);
			WickrSession.getActiveSession().account.setSystemLocalDifference(systemLocalDifference());

			//Save the account on another thread
			new Thread (new Runnable() {
				// The account is saved off the UI thread.
				@Override
				public void run() {
					WickrSession.getActiveSession().account.save();
				}
			}).start();

		}

		public void networkLogin(String argument, boolean displayStatus_, final long appClockValue)
		{
			//Enforce the usage of a single pool
			WickrSession.getActiveSession().useSingleThreadPool(true);

			BinaryHttpResponseHandler handler = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes)
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
				{
					if (WickrSession.getActiveSession() != null) {

						//Allow unlimited connections to the server until otherwise told:
						WickrSession.getActiveSession().setHttpClientUnlimited();

						// The connection limit is lifted before the result is processed, so the
						// follow-up calls are not held to a single connection.
						final WickrLoginReceipt loginReceipt = WickrSession.getActiveSession().processLoginResult(responseBody);
						if(loginReceipt.needsMigration() && !loginReceipt.getStatusCode().isError()) {

							//Kick off the migration as needed
							WickrAsyncHttp migrateHttp = WickrSession.getActiveSession().getHttpClient();
							//Tell session to prepare for migration
							WickrSession.getActiveSession().doMigration(loginReceipt.getMigrationReceipt());
							BinaryHttpResponseHandler migResponse = new BinaryHttpResponseHandler(WickrUtil.allowedContentTypes)
							{

								@Override
								public void onRetry(int retryNo) 
								{
									showErrorValue("Check Connection");
									//Something went wrong
								}							

								// The migration counts as successful only when the body is exactly
								// "0", compared ignoring case. Any other body ends the login with
								// a null receipt.
								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
								{
									//Verify that the server itself was successful
									if(new String(responseBody).equalsIgnoreCase("0")) {
										//Migration was successful, complete the login
										completeLogin(loginReceipt);
									} else {
										//Tell calling code we failed:
										returnValue(null);
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
								{
									returnValue(null);
								}
							};

							//Make the server call. This is a standard authenticated server call.
							migrateHttp.addStringParameters("json_secure", loginReceipt.getMigrationReceipt().getJsonToUpload(), "json_id", WickrSession.getActiveSession().getAppID());						
							migrateHttp.post(WickrUtil.URL_MIGRATE, migResponse);
							
						} else {

							//contact the client with the result
							completeLogin(loginReceipt);
						}
					}
				}

				@Override
				public void onRetry(int retryNo) 
				{
					showErrorValue("Check Connection");
					//Something went wrong
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) 
				{
					if (WickrSession.getActiveSession() != null)
						WickrSession.getActiveSession().useSingleThreadPool(false);

					// Only the network login path still waits here for a result.
					if (appClockValue == -1)
						showErrorValue("Check Connection");
				}
			};

			//Make the server call. This is a standard authenticated server call.
			WickrSession.getActiveSession().getHttpClient().addStringParameters("json_secure", argument,"json_id",WickrSession.getActiveSession().getAppID());		
			WickrSession.getActiveSession().getHttpClient().post(WickrUtil.URL_DOLOGIN,handler);

			//Show the status value
			if(displayStatus_)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						loadingProgressBar.setVisibility(View.VISIBLE);
						status.setText(getResources().getString(R.string.Unlocking_Account));
					}
				});
			}
			// Back is re-enabled once the request has been queued, not when its response arrives.
			backAllowed = true;

			if(appClockValue != -1)
				WickrSession.getActiveSession().startClock(appClockValue);
		}

		private void completeLogin(WickrLoginReceipt loginReceipt) 
		{
			Timber.d("App ID: " + WickrSession.getActiveSession().getAppID());

			// The server's scan cap is set before the result is reported, so scanForNewFriends
			// uses it.
			WickrSession.getActiveSession().MAX_SCAN_CAP = loginReceipt.getMaxScan();
			
			//Keep track of the difference between local time and server time
			storeDifferentials(loginReceipt.getServerTime());

			//Report the result
			returnValue(loginReceipt);
		}
	}
}
