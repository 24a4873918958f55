package com.lanbetro.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.wickr.WickrConvo;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;

import java.util.ArrayList;

/**
 * Settings screen for the default self-destruct time. Seekbar positions are indexes into
 * WickrUtil.allowedTime.
 */
public class WickrDefaultDestructFragment extends WickrSherlockFragment {

	private TextView currentDestructTextView;

	private SeekBar currentDestructSeekBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_default_destruct,
				container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (activityHasError) {
			return;
		}

		currentDestructTextView = (TextView) getActivity().findViewById(
				R.id.currentDestructTextView);

		currentDestructSeekBar = (SeekBar) getActivity().findViewById(
				R.id.currentDestructSeekBar);
		// Max is length - 1, so every progress value is a valid index into allowedTime.
		currentDestructSeekBar.setMax(WickrUtil.allowedTime.length - 1);

		// true lets the bar move to match the stored value.
		updateDisplay(WickrSession.getActiveSession().getDefaultSDTime(), true);

		currentDestructSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// The value is saved only when the drag ends, and it also replaces the TTL of
					// every existing convo.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// save the new default ttl

						WickrSession.getActiveSession().setDefaultSDTime(
								WickrUtil.allowedTime[seekBar.getProgress()]);

						// For existing convos, set the ttl

						ArrayList<WickrConvo> convos = WickrConvo.getConvoList();
						for (int i = 0; i < convos.size(); i++) {
							WickrConvo thisConvo = convos.get(i);
							thisConvo
									.setTTL(WickrUtil.allowedTime[seekBar
											.getProgress()]);
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// nothing

					}

					// Also fires for setProgress calls made in updateDisplay. Passing false there
					// keeps the bar from being moved again.
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// update the display of the new time

						updateDisplay(
								WickrUtil.allowedTime[progress], false);

					}
				});

	}

	private void updateDisplay(long ttl, boolean updateSeekbarNeeded) {

		// show the ttl as text

		currentDestructTextView
				.setText(WickrUtil.seekbarDestructTimeString(getActivity()
						.getApplicationContext(), ttl));

		// Assumes allowedTime is ascending. A ttl between allowedTime[i-1] and allowedTime[i]
		// moves the bar to i, the next larger option.
		if (updateSeekbarNeeded) {

			// see if the ttl exactly matches one of the options

			boolean appliedNewValue = false;
			for (int i = 0; i < WickrUtil.allowedTime.length; i++) {
				if (WickrUtil.allowedTime[i] == ttl) {
					currentDestructSeekBar.setProgress(i);
					appliedNewValue = true;
					break;
				}
				if (i == 0) {
					continue;
				}
				//check the ttl if it is in between two allowed times
				if (WickrUtil.allowedTime[i-1] < ttl && WickrUtil.allowedTime[i] > ttl) {
					currentDestructSeekBar.setProgress(i);
					appliedNewValue = true;
					break;
				}
			}
			// if the ttl larger than any values in the allows,
			// set it to the largest possible
			if (!appliedNewValue) {
				currentDestructSeekBar.setProgress(currentDestructSeekBar
						.getMax());
			}
		}

	}

}
