/*
 * Collects the partner user name and password and hands them to LoginRegLoadingActivity for a
 * result. The two account buttons differ only in the isSync flag. onActivityResult either passes
 * the returned password back to the caller with RESULT_OK and finishes, or shows the failure in a
 * dialog and stays open. Sign-up opens CreatePartnerActivity without waiting for a result.
 */
package com.lanbetro.gui.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.axeso5.messenger.R;
import com.lanbetro.gui.WickrNoTitleActivity;
import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrUtil;

/**
 * First-run setup, opened by UserLoginActivity when no database exists. The user signs in with a
 * partner user name and password, either to create a new account or to set up an existing one on
 * this device, or opens the partner sign-up form. On success the password goes back to
 * UserLoginActivity, which logs in with it.
 */
public class LoginSetupActivity extends WickrNoTitleActivity {

	/**
	 * Request code for LoginRegLoadingActivity.
	 */
	private static final int REGISTRATION_LOADING_RESULT = 700;
	private EditText userIdField = null;
	private EditText passwordField = null;
	private Button newAccButton = null;
	private Button existingAccButton = null;
	private Button signUpButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_setup);

		userIdField = (EditText) findViewById(R.id.setupUserID);
		passwordField = (EditText) findViewById(R.id.setupPassword);
		newAccButton = (Button) findViewById(R.id.newAccButton);
		existingAccButton = (Button) findViewById(R.id.existingAccButton);
		signUpButton = (Button) findViewById(R.id.signUpButton);

		newAccButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isSync false: a new account is registered.
				startRegistration(false);
			}
		});
		// An account that already exists is synced onto this device.
		existingAccButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startRegistration(true);
			}
		});
		signUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginSetupActivity.this, CreatePartnerActivity.class));
			}
		});
	}

	/**
	 * Checks that both fields are filled, then hands them to LoginRegLoadingActivity, which runs
	 * RegistrationService with these extras.
	 */
	private void startRegistration(boolean isSync) {
		// Errors from an earlier attempt are cleared first, so only fields still empty show one.
		userIdField.setError(null);
		passwordField.setError(null);

		String userId = userIdField.getText().toString();
		String password = passwordField.getText().toString();

		View focusView = null;
		// Both fields are checked before returning, so each empty one gets an error. The user name
		// is checked last, so when both are empty focus lands on it.
		if (TextUtils.isEmpty(password)) {
			passwordField.setError(getString(R.string.error_field_required));
			focusView = passwordField;
		}
		if (TextUtils.isEmpty(userId)) {
			userIdField.setError(getString(R.string.error_field_required));
			focusView = userIdField;
		}
		if (focusView != null) {
			focusView.requestFocus();
			return;
		}

		// The user name and password go with the device model and identifier. ignoreSuspend is
		// always false from this screen.
		Intent i = new Intent(this, LoginRegLoadingActivity.class);
		i.putExtra("isSync", isSync);
		i.putExtra("userid", userId);
		i.putExtra("password", password);
		i.putExtra("type", Build.MODEL);
		i.putExtra("devid", WickrUtil.getDeviceIdentifier(getApplicationContext()));
		i.putExtra("ignoreSuspend", false);
		// The outcome comes back to onActivityResult under REGISTRATION_LOADING_RESULT.
		startActivityForResult(i, REGISTRATION_LOADING_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored.
		if (requestCode == REGISTRATION_LOADING_RESULT) {
			// LoginRegLoadingActivity reports success as RESULT_CANCELED with the password in the
			// data, and failure as the API code in the result code with no data.
			if (data != null && data.getStringExtra("password") != null) {
				Intent passIntent = new Intent();
				passIntent.putExtra("password", data.getStringExtra("password"));
				// Only the password is passed to the caller, which logs in with it.
				setResult(RESULT_OK, passIntent);
				finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The result code is turned into a message by WickrAPICode, with the registering
				// step named as context.
				builder.setMessage(new WickrAPICode(resultCode).toString(getString(R.string.registering_your_account), this));
				// The dialog closes only through its OK button, which just dismisses it and leaves
				// the fields filled for another try.
				builder.setCancelable(false);
				builder.setPositiveButton(getResources().getString(R.string.OK), null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
