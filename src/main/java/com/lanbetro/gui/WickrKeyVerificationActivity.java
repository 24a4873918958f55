/*
 * Shows the verification state of one contact, chosen by the id extra of the launching intent, and
 * offers two actions. One button sends a key-request message to that contact on a background task
 * and, on success, marks the contact pending. The other acts only while the contact is pending: it
 * takes a pasted verification key, compares it with the contact's long key identity and certifies
 * the key on a match. After either change, initViews runs again to refresh the status text, colors
 * and button labels from the contact's current status.
 */
package com.lanbetro.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.axeso5.messenger.R;
import com.lanbetro.wickr.WickrComposeCtx;
import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrMsgClass;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUploadOperation;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUserVerificationStatus;
import com.lanbetro.wickr.WickrUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WickrKeyVerificationActivity extends WickrSherlockFragmentActivity
{
	private Button Button04;
	private TextView TextView06;
	private TextView TextView01;
	private Switch Switch01;
	private Button button1;

	/**
	 * Resolved once in onCreate. Every view update and both actions read its verification status
	 * at the moment they run.
	 */
	private WickrUser otherUser;
	Activity currentActivity;

	@Override
	public void onCreate ( Bundle savedInstanceState ) 
	{
		super.onCreate ( savedInstanceState );

		// View
		setContentView (R.layout.activity_keyverification);

		// The launching intent must carry extras with an id entry. otherUser has to be set before
		// initViews, which reads it.
		otherUser = WickrUser.getUserWithID (getIntent().getExtras().getString("id"));
		initActionBar();

		// Initialize the views
		initViews ();

		// Set the click listeners
		setListeners ();
		
		currentActivity = this;

		// Set the view text
		this.TextView01.setText(String.format(getString(R.string.Manage_advanced_security_settings_for__0025_0040), otherUser.getPrimaryName().toString()));
	}
	private void initActionBar(){
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(getString(R.string.Advanced));
	}
	private void initViews ()
	{
		Button04 = (Button) findViewById (R.id.Button04);

		button1 = (Button) findViewById (R.id.button1);

		TextView01 = (TextView) findViewById (R.id.TextView01);
		TextView06 = (TextView) findViewById (R.id.TextView06);
		TextView01.setVisibility (View.VISIBLE);
		TextView06.setVisibility (View.VISIBLE);
		button1.setVisibility(View.VISIBLE);
		Button04.setVisibility(View.VISIBLE);
		

		TextView status = (TextView) findViewById(R.id.status);
		// Statuses other than these three leave the status text and Button04's color as the layout
		// set them.
		if(this.otherUser.getVerificationStatus() == WickrUserVerificationStatus.WICKR_VERIFIED.getValue()){
			status.setText(this.getString(R.string.Verified));
			Button04.setTextColor(Color.GRAY);
		}
		else if(this.otherUser.getVerificationStatus() == WickrUserVerificationStatus.WICKR_PENDING.getValue()){
			status.setText(this.getString(R.string.Pending));
		}
		else if(this.otherUser.getVerificationStatus() == WickrUserVerificationStatus.WICKR_UNVERIFIED.getValue()){
			status.setText(this.getString(R.string.Unverified));
			// Button04 is grayed for verified and unverified users and shown in the primary color
			// only while pending, which is the only status in which its click does anything.
			Button04.setTextColor(Color.GRAY);
		}

		TextView username = (TextView) findViewById(R.id.username);
		username.setText(this.otherUser.getPrimaryName());

		CircleTextView userCircle = (CircleTextView) findViewById(R.id.avatar);
		// button1 reads as a resend request for verified and pending users; in other statuses it
		// keeps its layout text.
		if(this.otherUser.getVerificationStatus() == WickrUserVerificationStatus.WICKR_VERIFIED.getValue()){
			button1.setText(this.getString(R.string.Resend_Verification_Request_));
			userCircle.setColor(getResources().getColor(R.color.verified_green));
		}
		else if(this.otherUser.getVerificationStatus() == WickrUserVerificationStatus.WICKR_PENDING.getValue()){
			userCircle.setColor(getResources().getColor(R.color.pending_yellow));
			button1.setText(this.getString(R.string.Resend_Verification_Request_));
			Button04.setTextColor(getResources().getColor(R.color.primary));
		}
		userCircle.setImage(this.otherUser.getUserImage());
		userCircle.setTextInitials(this.otherUser.getPrimaryName());
		userCircle.invalidate();
	}

	private void setListeners ()
	{
		this.Button04.setOnClickListener(new OnClickListener() {

			@Override 
			public void onClick(View v) {
				// Key entry is offered only while the request is pending; in any other status the
				// click does nothing.
				if(otherUser.getVerificationStatus() == WickrUserVerificationStatus.WICKR_PENDING.getValue()){
					try{
						final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
						builder.setMessage(getString(R.string.Type_or_Paste_The_User_Verification_key_you_received_via_SMS_or_Email_from) + " " + otherUser.getPrimaryName());
						builder.setCancelable(true);
						final EditText input = new EditText(currentActivity);
						input.setInputType(InputType.TYPE_CLASS_TEXT);
						builder.setView(input);
						builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener(){
							@Override 
							public void onClick(DialogInterface dialog, int which){
								dialog.dismiss();
							}
						});
						builder.setPositiveButton(getString(R.string.Add), new DialogInterface.OnClickListener(){
							@Override 
							public void onClick(DialogInterface dialog, int which){
								String text = input.getText().toString();
								// Finds the first run of 52 uppercase letters or digits. A pasted
								// message with words before the key yields just the key, and a run
								// of 60 such characters yields its first 52.
								String pattern = "([A-Z0-9]{52})";

								Pattern r = Pattern.compile(pattern);
								Matcher m = r.matcher(text);
								String key;
								if(m.find()){
									key = m.group(0);
								}
								else{
									// With no such run, for example when the key was typed in
									// lowercase, the whole text is compared instead.
									key = text;
								}

								// The comparison ignores case, so a lowercase key entered on its
								// own still matches.
								if(otherUser.getKeyIdentityLong().equalsIgnoreCase(key)){
									otherUser.certifyPublicKeyIdentity();
									// The views are refreshed before the result dialog, so the new
									// status is already shown behind it.
									initViews();
									displayCorrectKey();
								}
								else{
									initViews();
									displayIncorrectKey();
								}
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}catch(Exception e){}
				}
			}
		});


		//setListener - for the "Request key from user" button
		button1.setOnClickListener (new OnClickListener ()
		{
			@Override public void onClick ( View v )
			{
				if ( WickrUtil.isNetworkAvailable(WickrKeyVerificationActivity.this ) ) 
				{
					// The task gets only the user ID hash and looks the user up again on its
					// worker thread.
					SendIdentityTask Idt = new SendIdentityTask (v, otherUser.getUserIDHash());
					// This overload takes an Activity array, so the framework's no-argument
					// onPreExecute does not run it. Calling it here, before execute, is what
					// creates and shows the progress dialog.
					Idt.onPreExecute (WickrKeyVerificationActivity.this);
					Idt.execute (-1);
				}
				else 
				{
					WickrUtil.showCheckNetworkConnectionToast (WickrKeyVerificationActivity.this, getResources());
				}
			}
		});// end setOnClickListener routine
	}


	public void displayIncorrectKey(){
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setTitle(getString(R.string.Incorrect_User_Verification_Key_0021));
		builder.setNegativeButton(getString(R.string.Try_Again), new DialogInterface.OnClickListener(){
			@Override 
			public void onClick(DialogInterface dialog, int id){
				dialog.dismiss();
				// Try Again reopens the key-entry dialog through Button04, which works only while
				// the contact is still pending.
				Button04.performClick();
			}
		});
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){
			@Override 
			public void onClick(DialogInterface dialog, int id){
				dialog.dismiss();
			}
		});
		builder.show();

	}
	public void displayCorrectKey(){
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setTitle(getString(R.string.User_Verification_Key_Accepted_0021));
		builder.setMessage(getString(R.string.Key_Verified_0021));
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){
			@Override 
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Sends one key-request message and waits for its upload to end. cancelled is set from the
	 * progress dialog on the UI thread and polled by doInBackground; success is written by
	 * doInBackground and read in onPostExecute.
	 */
	private class SendIdentityTask extends AsyncTask <Integer, Activity, Void>
	{

		ProgressDialog progressDialog = null;
		float progress = 0;
		boolean success = false;
		boolean cancelled = false;


		private String usrToCall;

		public SendIdentityTask (View v, String userIDHash)
		{
			// Save our user ID
			usrToCall = userIDHash;
		}

		protected void onPreExecute ( Activity... msgCtx )
		{
			progressDialog = new ProgressDialog(WickrKeyVerificationActivity.this);
			progressDialog.setMessage(getString(R.string.Send_Key_Request));
			progressDialog.setCanceledOnTouchOutside(false);
			// The neutral button cancels the dialog, which fires the cancel listener set below and
			// raises cancelled.
			progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL,
					getResources().getString(android.R.string.cancel),
					new DialogInterface.OnClickListener()
			{
				public void onClick ( DialogInterface dialog, int which ) { dialog.cancel(); } 
			});
			progressDialog.show();
			progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
			{
				public void onCancel ( DialogInterface dialogInterface ) 
				{
					cancelled = true;
				}
			});
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss ( DialogInterface dialogInterface ) 
				{
				}
			});
		}

		@Override
		protected Void doInBackground ( Integer... prog ) 
		{
			try 
			{
				// Grab the other user
				WickrUser oneUser[] =  { WickrUser.getUserWithID (usrToCall) };

				// Build an entity if it exists for this user
				WickrConvo convo = WickrConvo.getConvoWithvGroupID (WickrConvo.getVGroupIDWithUsers (oneUser), oneUser,
						null, true);

				// Create the compose instance
				WickrComposeCtx composeCtx = new WickrComposeCtx (WickrMsgClass.WICKR_KEY_REQUEST_MESSAGE, convo, 
						24L * 60 * 60);
				// The request carries no text body. The compose context above gets 24L * 60 * 60 =
				// 86400 as its third argument.
				composeCtx.setText ("");

				// Enqueue and send the message
				WickrSession.getActiveSession ().getUploadQueue ().enqueueComposeContext (composeCtx);
				// Polls without sleeping until one of three exits: errors on the outbox message,
				// progress reaching 2.0, or a cancel request.
				while ( true ) 
				{
					if ( success == true ) break;

					// Progress is scaled by 10, so an upload progress of 0.2 gives 2.0: the
					// receipt exists and the post is under way. An upload already gone from the
					// queue has ended, so it counts as past that point too.
					WickrUploadOperation uploadOp = WickrSession.getActiveSession ().getUploadQueue ().getUploadOp (composeCtx.getOutboxMessage ());
					progress = ( uploadOp == null ) ? 2 : uploadOp.getProgress () * 10;
					// Errors end the loop with success still false, after the upload is cancelled
					// and the message removed.
					if ( composeCtx.getOutboxMessage ().getErrors ().isEmpty () == false ) 
					{
						// Cancel the send and delete it
						WickrSession.getActiveSession ().getUploadQueue ().cancelUploadForMsg (composeCtx.getOutboxMessage ());
						composeCtx.getOutboxMessage ().delete ();
						break;
					}

					if ( progress == 2.0 ) 
					{
						// The send is under way: let it end before deleting, since deleting cancels it
						while ( WickrSession.getActiveSession ().getUploadQueue ().msgIsUploading (composeCtx.getOutboxMessage ()) && cancelled == false )
							Thread.sleep (100);

						// Remember our success and quit
						success = composeCtx.getOutboxMessage ().getErrors ().isEmpty () && cancelled == false;
						// The outbox copy is deleted only after the wait above, whatever the
						// result. success needs both an empty error list and no cancel during the
						// wait.
						composeCtx.getOutboxMessage ().delete ();
						break;
					}

					// Check if we were cancelled
					if ( cancelled == true ) 
					{
						// Cancel the send and delete it
						WickrSession.getActiveSession ().getUploadQueue ().cancelUploadForMsg (composeCtx.getOutboxMessage ());
						// A cancel before progress reaches 2.0 stops the upload and removes the
						// message, leaving success false.
						composeCtx.getOutboxMessage ().delete ();
						break;
					}
				}
			} 
			catch (Exception e) 
			{
				// Any exception, including an interrupted sleep, reports failure.
				success = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute (Void result) 
		{

			// Failure shows the literal text Failed. Only success marks the contact pending and
			// refreshes the views.
			String text = "Failed";
			if ( success == true )
			{
				otherUser.setVerificationToPending ();
				initViews();

				// Fill in the text
				text = getResources().getString(R.string.User_Verification_Request_Sent_0021);
			}

			Toast.makeText(WickrKeyVerificationActivity.this, text, Toast.LENGTH_LONG).show();
			// The progress dialog is dismissed in both cases, after the toast is shown.
			progressDialog.dismiss();
		}
	}

}
