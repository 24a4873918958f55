/*
 * Shows an explanation screen before a key video is recorded. The continue button starts
 * WickrSecureVideo with the requester's hash as extras. onActivityResult then forwards RESULT_OK
 * to this screen's caller and closes it. Nothing is set up when the superclass reports hasError.
 */
package com.lanbetro.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.axeso5.messenger.R;
import com.lanbetro.wickr.WickrUtil;

/**
 * Opened when the user accepts a key verification request in person. It explains the key video,
 * then opens WickrSecureVideo in key-validation mode for the user who asked ("userIDHash"). Once
 * the key video is sent it returns RESULT_OK, so the caller removes the request.
 */
public class IntroBeforeKeyVerificationActivity extends WickrSherlockFragmentActivity {

	/**
	 * Read from the intent in onCreate and passed on to WickrSecureVideo.
	 */
	private String userIDHash = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!hasError) {
			setContentView(R.layout.activity_intro_key_verification);
			getSupportActionBar().setTitle(R.string.Verify_Your_Identity);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// Null when the intent has no such extra; it is passed on unchanged.
			userIDHash = getIntent().getStringExtra("userIDHash");

			Button continueButton = (Button) findViewById(R.id.continueButton);
			continueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// WickrSecureVideo reads the flag as the String "true", and its fragment sends
					// the key video to "otherUser".
					Intent i = new Intent(IntroBeforeKeyVerificationActivity.this, WickrSecureVideo.class);
					i.putExtra("setKeyValidation", "true");
					i.putExtra("otherUser", userIDHash);
					WickrUtil.startActivity(IntroBeforeKeyVerificationActivity.this, i);
				}
			});
		}
	}

	/**
	 * WickrSecureVideo returns RESULT_OK only when the key video went out. Any other result leaves
	 * this screen open, so the user can record again or go back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other result codes are ignored, so no result is set for the caller.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			setNavigatingInApp(true);
			finish();
		}
	}
}
