/*
 * Shows a partner sign-up form and sends it to PartnerApi. When the user-ID field loses focus, the
 * name is checked with the server, and a rejection is shown as an error on the field. Pressing
 * register clears old errors, then checks the network and validates the fields in order. Only when
 * every check passes does it show a progress dialog and call createAccount. Both server calls
 * reply with JSON holding an int "status" (1 means success) and a "message", and the callbacks
 * update the UI from that.
 */
package com.lanbetro.gui.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.Header;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.axeso5.messenger.R;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbetro.partner.PartnerApi;
import com.lanbetro.wickr.WickrUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePartnerActivity extends SherlockActivity {
	
	Spinner genderSpinner;
	EditText userIdEditText;
	EditText passwordEditText;
	EditText password2EditText;
	EditText emailEditText;
	Button registerButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_partner_account);

		genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
		// These final locals are what the listeners below capture and use; the same-named fields
		// are not assigned here.
		final EditText userIdEditText = (EditText) findViewById(R.id.userID);
		final EditText passwordEditText = (EditText) findViewById(R.id.password1);
		final EditText password2EditText = (EditText) findViewById(R.id.password2);
		final EditText emailEditText = (EditText) findViewById(R.id.email);
		registerButton = (Button) findViewById(R.id.submit);
		
		setupActionBar();
		
		// The order items are added fixes their positions: Male is position 0 and Female is 1,
		// which the register handler later maps to "M" and "F".
		ArrayAdapter<String> genderSpinnerAdapter = new ArrayAdapter<String>(this,
			android.R.layout.simple_spinner_item);
			genderSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			genderSpinnerAdapter.add(getResources().getString(R.string.Male));
			genderSpinnerAdapter.add(getResources().getString(R.string.Female));

			genderSpinner.setAdapter(genderSpinnerAdapter);

		// The check runs on focus loss rather than on each keystroke, so at most one availability
		// request is sent each time the user leaves the field.
		userIdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					PartnerApi.isUserNameAvailable( userIdEditText.getText().toString()
						, new TextHttpResponseHandler() {
						
						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString) {
							Log.e("", "S " + responseString ); 
							try {
								JSONObject jsonObject = new JSONObject( responseString );
								// getInt and getString throw JSONException if either key is
								// missing, which skips setError; the exception is only printed.
								int jsonStatus = jsonObject.getInt("status");
								String jsonMessage = jsonObject.getString("message");
								// Any status other than 1 puts the server's own message on the
								// field, so the wording comes from the server, not from app
								// resources.
								if( jsonStatus != 1 ) userIdEditText.setError(jsonMessage);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							Log.e("", "F " + responseString ); 
						}
					});
				}
			}
		});
		
		password2EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					passwordEditText.getText().toString();
					password2EditText.getText().toString();
				}
			}
		});
		
		registerButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// Errors from the previous attempt, including a server error set by the
				// availability check, are cleared so that only the problems found now are shown.
				userIdEditText.setError(null);
				passwordEditText.setError(null);
				password2EditText.setError(null);
				emailEditText.setError(null);
				
				if( !WickrUtil.isNetworkAvailable(CreatePartnerActivity.this) ) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CreatePartnerActivity.this);
					String registeringYourAccount = getResources().getString(R.string.registering_your_account);
					// The network-error template is formatted with the "registering your account"
					// text, so the same message template can describe different operations.
					builder.setMessage(String.format(getResources().getString(
							R.string.There_was_a_network_error_while__0025_0040__Please_check_your_internet_connectivity_and_try_again_)
							, registeringYourAccount));
					
					builder.setPositiveButton(
							CreatePartnerActivity.this.getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// The dialog is built before validation but is shown only once every check
					// passes; on a failed validation it is simply dropped.
					final ProgressDialog progressDialog = new ProgressDialog(CreatePartnerActivity.this);
					progressDialog.setTitle( CreatePartnerActivity.this.getString(R.string.Registering_Your_Account) );
					progressDialog.setMessage( CreatePartnerActivity.this.getString(R.string.Loading__Please_Wait) );
					
					boolean cancel = false;
					View focusView = null;
					
					final String userId = userIdEditText.getText().toString();
					String password = passwordEditText.getText().toString();
					String password2 = password2EditText.getText().toString();
					String email = emailEditText.getText().toString();
					
					
					// The checks run from bottom field to top field and each one overwrites
					// focusView, so focus ends on the highest failing field. For example, with
					// email and password both empty, focus goes to the password field.
					if (TextUtils.isEmpty(email)) {
						emailEditText.setError(CreatePartnerActivity.this.getString(R.string.error_field_required));
						focusView = emailEditText;
						cancel = true;
					}
					if (TextUtils.isEmpty(password)) {
						passwordEditText.setError(CreatePartnerActivity.this.getString(R.string.error_field_required));
						focusView = passwordEditText;
						cancel = true;
					} else if( !password.equals(password2) ) {
						password2EditText.setError(CreatePartnerActivity.this.getString(R.string.The_passwords_you_entered_did_not_match_));
						focusView = password2EditText;
						cancel = true;
					}
					
					if (TextUtils.isEmpty(userId)) {
						userIdEditText.setError(CreatePartnerActivity.this.getString(R.string.error_field_required));
						focusView = userIdEditText;
						cancel = true;
					}
					if (cancel) {
						// There was an error; don't attempt registration and focus the first
						// form field with an error.
						focusView.requestFocus();
					} else {
						
						progressDialog.show();
						
						String gender;
						// Index 0 is Male (see the adapter above); any other index, which here can
						// only be 1, sends "F".
						if( genderSpinner.getSelectedItemPosition() == 0 ) gender = "M";
						else gender = "F";
						
						PartnerApi.createAccount(userId, password, gender, email, new TextHttpResponseHandler() {
							
							@Override
							public void onSuccess(int statusCode, Header[] headers, String responseString) {
								// The progress dialog is hidden before parsing, so a malformed
								// reply leaves no dialog on screen and shows no message to the
								// user.
								progressDialog.hide();
								try {
									JSONObject jsonObject = new JSONObject( responseString );
									int jsonStatus = jsonObject.getInt("status");
									jsonObject.getString("message");
									// On status 1 the account exists but still needs email
									// confirmation; the user must press OK to close this screen.
									// Any other status gives only a generic toast and leaves the
									// form filled in.
									if( jsonStatus == 1 ) {
										
										AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(CreatePartnerActivity.this);
										alertDialogBuilder2.setMessage(CreatePartnerActivity.this.getResources().getString(R.string.Check_your_email_and_confirm_your_account_then_login));

										// set dialog message
										alertDialogBuilder2
											.setCancelable(true)
											.setPositiveButton(CreatePartnerActivity.this.getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,int id) {
													CreatePartnerActivity.this.finish();
												}
											});

										// create alert dialog
										AlertDialog alertDialog2 = alertDialogBuilder2.create();
										// show it
										alertDialog2.show();
										
									} else {
										Toast.makeText(CreatePartnerActivity.this, CreatePartnerActivity.this.getResources().getString(R.string.Registration_Error), Toast.LENGTH_LONG).show();
									}
									
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								
							}
							
							
							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
								// Transport failures and HTTP error statuses both end here; the
								// response body is not shown to the user.
								progressDialog.hide();
								Toast.makeText(CreatePartnerActivity.this, "Network failed", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		});
	}
	
	private void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP brings an existing LoginSetupActivity back to the front and finishes the
			// activities above it in the task, this one included.
			Intent backIntent = new Intent(this, LoginSetupActivity.class);
			backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
