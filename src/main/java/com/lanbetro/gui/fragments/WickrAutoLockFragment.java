/*
 * Lets the user choose how long the active session may sit idle before it locks: never, one
 * minute, five minutes, one hour or one day. The stored lock value is read from the session and
 * mapped to a radio button before the change listener is attached. Choosing a timed option saves a
 * preference flag, clears the cached password and sets the session lock time. Choosing never first
 * asks for the password in a dialog. A wrong password, Cancel or dismissing the dialog puts the
 * earlier button back.
 */
package com.lanbetro.gui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.axeso5.messenger.R;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;

public class WickrAutoLockFragment extends WickrSherlockFragment {

	/************************* Constants *************************/

	private static final long SESSION_LOCK_ONE_MINUTE = 60;

	/**
	 * With the one-minute value above, these are seconds: 300, 3600 and 86400 make five minutes,
	 * an hour and a day.
	 */
	private static final long SESSION_LOCK_FIVE_MINUTES = 300;

	private static final long SESSION_LOCK_ONE_HOUR = 3600;

	private static final long SESSION_LOCK_ONE_DAY = 86400;

	/**
	 * Matched only in setCheckedRadioButton to select the never button. Being negative, it cannot
	 * equal any of the timed values.
	 */
	private static final long SESSION_LOCK_NEVER = -1000000;

	/**************************** Fields *************************/

	private String[] timeoutStrings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.fragment_auto_lock, container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (activityHasError) {
			return;
		}

		// Labels use the same order as the buttons set below: index 0 is never and 1 to 4 are the
		// timed options. The number is joined to the unit string with no separator added here.
		timeoutStrings = new String[] {
				getResources().getString(R.string.never),
				"1" + getResources().getString(R.string.minute),
				"5" + getResources().getString(R.string.minutes),
				"1" + getResources().getString(R.string.hour),
				"1" + getResources().getString(R.string.day) };

		final RadioGroup autolockOptions = (RadioGroup) getView()
				.findViewById(R.id.autolockOptions);

		((RadioButton) getView().findViewById(R.id.autolockNever))
				.setText(timeoutStrings[0]);
		((RadioButton) getView().findViewById(R.id.autolockOneMinute))
				.setText(timeoutStrings[1]);
		((RadioButton) getView().findViewById(R.id.autolockFiveMinutes))
				.setText(timeoutStrings[2]);
		((RadioButton) getView().findViewById(R.id.autolockOneHour))
				.setText(timeoutStrings[3]);
		((RadioButton) getView().findViewById(R.id.autolockOneDay))
				.setText(timeoutStrings[4]);

		// This runs before the listener is attached, so showing the stored choice does not write
		// preferences, clear the password cache or open the password dialog.
		setCheckedRadioButton(WickrSession.getActiveSession().getSessionLock());

		autolockOptions
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						if (checkedId == R.id.autolockNever) {
							// Read before the dialog opens, so every way out that does not confirm
							// the password can restore this choice.
							final long previousSessionLock = WickrSession
									.getActiveSession().getSessionLock();

							// no auto lock time is set any more
							SharedPreferences prefs = SharedPreferencesHelper
									.getDefaultPrefs(getActivity());
							// commit writes synchronously, and the flag is cleared before the
							// password is checked.
							prefs.edit()
									.putBoolean("set_auto_lock_time",
											false).commit();

							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setCancelable(true);
							builder.setInverseBackgroundForced(true);

							final EditText textBox = new EditText(getActivity());
							textBox.setHint(getResources().getString(
									R.string.Password));
							textBox.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);

							builder.setView(textBox);

							builder.setTitle(getResources().getString(
									R.string.Never_Lock));
							builder.setMessage(
									getResources().getString(
											R.string.Please_enter_your_password_to_confirm))
									.setPositiveButton(
											getResources().getString(
													R.string.Submit),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The password is cached only after
													// attemptSessionUnlock accepts it. A wrong one
													// caches nothing, restores the earlier button and
													// shows the error dialog.
													if (WickrSession
															.getActiveSession()
															.attemptSessionUnlock(
																	textBox.getText()
																			.toString())) {
														dialog.dismiss();
														WickrSession
																.getActiveSession()
																.cachePassword(
																		textBox.getText()
																				.toString());
													} else {
														dialog.dismiss();
														// Checking the earlier button runs this same
														// listener again, so a timed choice goes through the
														// else branch below and is saved and applied once
														// more.
														setCheckedRadioButton(previousSessionLock);
														WickrUtil
																.showDialogWithTitle(
																		getActivity(),
																		getResources()
																				.getString(
																						R.string.Error),
																		getResources()
																				.getString(
																						R.string.Invalid_password));
													}

												}
											})
									.setNegativeButton(
											getResources().getString(
													R.string.Cancel),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													setCheckedRadioButton(previousSessionLock);

												}
											});

							// setCancelable(true) lets back or an outside touch close the dialog
							// without a button, so this restores the earlier choice on that path
							// too.
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									setCheckedRadioButton(previousSessionLock);
								}
							});

							final AlertDialog alert = builder.create();
							alert.show();

						} else {
							// an auto lock time is set
							SharedPreferences prefs = SharedPreferencesHelper
									.getDefaultPrefs(getActivity());
							prefs.edit()
									.putBoolean("set_auto_lock_time",
											true).commit();
							// Any cached password is dropped once a timed lock is chosen. The
							// never path caches it only after the password is accepted.
							WickrSession.clearPasswordCache(getActivity());

							// This stays 0 only if checkedId matches none of the four timed
							// buttons.
							long sessionLockTime = 0;
							if (checkedId == R.id.autolockOneMinute) {
								sessionLockTime = SESSION_LOCK_ONE_MINUTE;
							} else if (checkedId == R.id.autolockFiveMinutes) {
								sessionLockTime = SESSION_LOCK_FIVE_MINUTES;
							} else if (checkedId == R.id.autolockOneHour) {
								sessionLockTime = SESSION_LOCK_ONE_HOUR;
							} else if (checkedId == R.id.autolockOneDay) {
								sessionLockTime = SESSION_LOCK_ONE_DAY;
							}
							WickrSession.getActiveSession().setSessionLockTime(
									sessionLockTime);
						}
					}
				});
	}

	/**
	 * Checks the button whose value equals the given lock value, so 300 checks five minutes. After
	 * start-up the listener is attached, so a call here can also run it.
	 */
	private void setCheckedRadioButton(long previousSessionLock) {
		if (previousSessionLock == SESSION_LOCK_NEVER) {
			((RadioButton) getView().findViewById(R.id.autolockNever))
					.setChecked(true);
		} else if (previousSessionLock == SESSION_LOCK_ONE_MINUTE) {
			((RadioButton) getView().findViewById(R.id.autolockOneMinute))
					.setChecked(true);
		} else if (previousSessionLock == SESSION_LOCK_FIVE_MINUTES) {
			((RadioButton) getView().findViewById(R.id.autolockFiveMinutes))
					.setChecked(true);
		} else if (previousSessionLock == SESSION_LOCK_ONE_HOUR) {
			((RadioButton) getView().findViewById(R.id.autolockOneHour))
					.setChecked(true);
		} else if (previousSessionLock == SESSION_LOCK_ONE_DAY) {
			((RadioButton) getView().findViewById(R.id.autolockOneDay))
					.setChecked(true);
		} else {
			((RadioButton) getView().findViewById(R.id.autolockOneHour))
					.setChecked(true);
			// A value not among the five, such as 0, shows one hour and writes that hour to the
			// session, so the display and the stored value agree.
			WickrSession.getActiveSession().setSessionLockTime(
					SESSION_LOCK_ONE_HOUR);
		}
	}

	/**
	 * A zero-length animation from alpha to the same alpha, with fillAfter set, holds the view at
	 * that opacity after it runs.
	 */
	private void setAlphaForView(View v, float alpha) {
		AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
		animation.setDuration(0);
		animation.setFillAfter(true);
		v.startAnimation(animation);
	}
}
