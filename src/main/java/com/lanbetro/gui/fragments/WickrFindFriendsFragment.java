/*
 * Shows the friend finder switch and, when a scan runs, sends the phone's contacts to the server
 * in batches and saves any new matching users it returns. Outside the wizard, turning the switch
 * on starts a scan on a new thread when WickrUtil.isThresholdTimePassed allows it. In the wizard,
 * Next starts a scan for a new user whose switch is on and advances otherwise. findFriends reads
 * the contacts, keeps a weighted random subset under the scan cap, builds one query per batch and
 * posts all of them from a single UI-thread task. openRequests holds the pending handles; when it
 * empties, a successful reply records the scan time, and either kind of reply advances the wizard.
 */
package com.lanbetro.gui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.Header;

import com.axeso5.messenger.R;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.lanbetro.gui.WickrSettingsActivity;
import com.lanbetro.gui.WickrSherlockFragmentActivity;
import com.lanbetro.gui.WickrWizardActivity;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.lanbetro.wickr.WickrContactMan;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUserValidatorResult;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.contacts.Contact;
import com.lanbetro.wickr.contacts.ContactFetcher;

import java.util.ArrayList;
import java.util.HashMap;

import org.jraf.android.backport.switchwidget.Switch;

public class WickrFindFriendsFragment extends WickrSherlockFragment {

	/************************* Constants *************************/
	// how many contacts to send per request
	private static int BATCH_SIZE = 175;

	/********************** Layout Components ********************/

	private TextView disclosureTextView = null;

	private TextView networkErrorTextView;
	private Button nextButton;

	/**************************** Fields *************************/

	private ContactFetcher fetcher = null;

	/**
	 * Maps each query ID to its pending request handle. It is created on the first request and
	 * emptied as replies arrive, so size zero means every query of the scan has answered.
	 */
	private HashMap<String, RequestHandle> openRequests = null;

	private ArrayList<ArrayList<Contact>> contacts;

	private boolean isWizard = false;

	/**
	 * Read once from the session. A new user starts with the switch on whatever the stored setting
	 * is, and this flag together with isWizard decides whether scan completion advances the
	 * wizard.
	 */
	private boolean isNewUser = false;

	private Switch findFriendsSwitch;

	/**
	 * Set only in wizard mode. Every path that calls advanceWizard also requires isWizard.
	 */
	WickrWizardActivity activity = null;

	private final String TAG = "WickrFindFriendsFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_find_friends,
				container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (activityHasError) {
			return;
		}

		if (getArguments() != null) {
			isWizard = getArguments().getBoolean("isWizard", false);
		}

		networkErrorTextView = (TextView) getActivity().findViewById(
				R.id.checkConnectionTextView);

		nextButton = (Button) getActivity().findViewById(R.id.nextButton);

		boolean findFriendsEnabled = WickrSession.getActiveSession()
				.isFriendFinderEnabled();
		isNewUser = WickrSession.getActiveSession().getIsNewUser();

		findFriendsSwitch = (Switch) getActivity().findViewById(
				R.id.findFriendSwitch);
		if (isNewUser) {
			findFriendsSwitch.setChecked(true);
		} else {
			findFriendsSwitch.setChecked(findFriendsEnabled);
		}

		findFriendsSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// The setting is saved on every toggle, in both modes, before any scan
						// starts.
						WickrSession.getActiveSession().setFriendFinderEnabled(
								isChecked);

						// in the wizard the search is started from the next
						// button
						if (!isWizard && isChecked
								&& WickrUtil.isThresholdTimePassed()) {

							Thread threadToExecuteOnGenSymKey = new Thread(
									new Runnable() {

										@Override
										public void run() {
											// prepare gives this new thread a Looper, so code here
											// that needs one, such as creating a Handler, does not
											// throw. loop is never started.
											Looper.prepare();

											findFriends(WickrSession
													.getActiveSession().MAX_SCAN_CAP);

										}

									});
							threadToExecuteOnGenSymKey.start();
						}
					}

				});

		if (isWizard) {

			activity = (WickrWizardActivity) getActivity();
			activity.setActionBarTitle(getResources().getString(
					R.string.Friend_finder));

			nextButton.setVisibility(View.VISIBLE);

			// tapping on next will either start the search or move onto the
			// next step

			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Only a new user with the switch on scans here. Any other case marks the
					// migration step done and moves on at once.
					if (isNewUser && findFriendsSwitch.isChecked()) {
						Thread threadToExecuteOnGenSymKey = new Thread(
								new Runnable() {

									@Override
									public void run() {
										Looper.prepare();

										findFriends(WickrSession
												.getActiveSession().MAX_SCAN_CAP);

									}

								});
						threadToExecuteOnGenSymKey.start();

					} else {
						// update user preference to say they did pick
						// migration
						WickrSession.getActiveSession().setMigrationDoneV3(true);
						activity.advanceWizard();
					}

				}
			});

		} else {
			nextButton.setVisibility(View.GONE);
		}

		disclosureTextView = (TextView) getActivity().findViewById(
				R.id.disclosureText);

		TextView topMsgTextView = (TextView) getActivity().findViewById(
				R.id.topMsgTextView);

		String manyOfYourFriends = String
				.format(getActivity()
						.getResources()
						.getString(
								R.string.Enable_friend_finder_to_automatically_find_friends_on),
						getActivity().getResources().getString(
								at.bookworm.R.string.app_name));
		topMsgTextView.setText(manyOfYourFriends);

		resetGUI();
	}

	/**
	 * Runs on a worker thread. The two empty checks let a new user in the wizard move on even when
	 * there is nothing to send.
	 */
	private void findFriends(int max_scanCap) {

		fetcher = ContactFetcher
				.getAndInitializeInstance(WickrSession.getActiveSession()
						.getContext());
		ArrayList<Contact> allContacts = fetcher.getContacts();

		if (allContacts.isEmpty()) {
			if (isNewUser && isWizard) {
				WickrSession.getActiveSession().setMigrationDoneV3(true);
				activity.advanceWizard();
			}
			return;
		}

		// get those that fit within the cap
		allContacts = checkMaxCap(allContacts, max_scanCap);

		if (allContacts.isEmpty()) {
			if (isNewUser && isWizard) {
				WickrSession.getActiveSession().setMigrationDoneV3(true);
				activity.advanceWizard();
			}
			return;
		}

		contacts = WickrContactMan.splitContactArray(allContacts,
				BATCH_SIZE);
		int queryID = 0;
		final ArrayList<String> searchStrings = new ArrayList<String>();
		final ArrayList<String> queryIDs = new ArrayList<String>();

		for (ArrayList<Contact> oneContactArrayList : contacts) {

			final String queryIDString = "QUERY" + queryID;

			final String serverSearchString = WickrSession.getActiveSession()
					.getContactManager()
					.getQueryStringForContactBookScan(
							oneContactArrayList
									.toArray(new Contact[oneContactArrayList
											.size()]), queryIDString);

			// skip this batch if the query could not be built
			if (!WickrSession.getActiveSession().getContactManager().isErrorState()) {
				searchStrings.add(serverSearchString);
				queryIDs.add(queryIDString);
			}
			// The counter advances even for a skipped batch, so IDs can have gaps, such as QUERY0
			// and QUERY2 when the middle batch fails. Each kept ID still sits at the same index as
			// its search string.
			queryID++;
		}

		// All batches are sent from one UI-thread task, so none can answer before the rest are
		// pending.
		final android.app.Activity hostActivity = getActivity();
		// getActivity returns null once the fragment is detached, and with no valid query there is
		// nothing to send.
		if (hostActivity == null || queryIDs.isEmpty()) {
			return;
		}
		hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The loading indicator starts only in the new-user wizard case, matching the
				// onServerCallFinished calls in the reply handlers.
				if (isNewUser && isWizard) {
					((WickrSherlockFragmentActivity) hostActivity)
							.onServerCallStarted(hostActivity.getResources().getString(
									R.string.Loading__Please_Wait));
				}

				for (int i = 0; i < queryIDs.size(); i++) {
					makeServerCallNoChangeInGUI(searchStrings.get(i), queryIDs.get(i));
				}
			}
		});
	}

	// The maximum scan is a total weight, not a number of contacts
	public ArrayList<Contact> checkMaxCap(ArrayList<Contact> contacts,
			int capSize) {

		ArrayList<Contact> cappedContactList = new ArrayList<Contact>();

		// A cap of 0 gives an empty list, which findFriends treats the same as having no contacts.
		if (capSize == 0) {
			return cappedContactList;
		}

		// count how many points we have currently
		int totalWeight = 0;

		for (Contact contact : contacts) {
			totalWeight += contact.weight;
		}

		// if the weight is less than the cap then return all
		if (totalWeight <= capSize) {
			// At or below the cap, the caller's own list is returned, not a copy.
			cappedContactList = contacts;
		} else {
			int weightCount = 0;

			// Contacts are drawn at random, with replacement, until the running weight reaches the
			// cap. A draw that takes the total past the cap is counted but not added, and that
			// ends the loop. For example, with weights 3, 5 and 4 and a cap of 8, drawing 5 then 3
			// adds both and stops at 8. Drawing 4 then 5 keeps only the 4 and stops at 9. A
			// contact drawn twice is added twice.
			while (weightCount < capSize) {
				// get random contact
				int r = (int) (contacts.size() * Math.random());
				weightCount += contacts.get(r).weight;
				// if we are still below the cap, add this contact
				if (weightCount <= capSize)
					cappedContactList.add(contacts.get(r));
			}
		}

		return cappedContactList;
	}

	@Override
	public void onResume() {

		super.onResume();

		if (activityHasError) {
			return;
		}

		// Outside the wizard, the host is cast to the settings activity, and its title is set on
		// every resume.
		if (!isWizard) {
			WickrSettingsActivity activity = (WickrSettingsActivity) getActivity();
			activity.setActionBarTitle(getResources().getString(
					R.string.Friend_finder));
		}
	}

	private void resetGUI() {

		disclosureTextView.setVisibility(View.VISIBLE);

		networkErrorTextView.setVisibility(View.GONE);

		if (isWizard) {
			nextButton.setVisibility(View.VISIBLE);
		} else {

			// Unlike GONE, INVISIBLE keeps the button's layout space.
			nextButton.setVisibility(View.INVISIBLE);

		}

	}

	@Override
	public void onDestroy() {
		if (activityHasError) {
			super.onDestroy();
			return;
		}

		// cancel the pending server requests

		cancelAllRequests();

		super.onDestroy();
	}

	private void cancelAllRequests() {
		if (openRequests != null) {
			for (RequestHandle handle : openRequests.values()) {
				handle.cancel(true);
			}
		}
	}

	/**
	 * Marks that a friend popup should be shown. It is called once for each newly saved user.
	 */
	private void saveShowFriendsPopupPrefs() {
		SharedPreferences prefs = SharedPreferencesHelper
				.getDefaultPrefs(getActivity());
		prefs.edit().putBoolean("show_friend_popup", true)
				.commit();
	}

	/**
	 * Posts one batch query and stores its handle under queryID. Its handler finalizes that query
	 * and removes it from openRequests on both success and failure.
	 */
	private void makeServerCallNoChangeInGUI(String serverSearchString,
			final String queryID) {

		if (openRequests == null) {
			openRequests = new HashMap<String, RequestHandle>();
		}

		BinaryHttpResponseHandler friendListener = new BinaryHttpResponseHandler(
				WickrUtil.allowedContentTypes) {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				// Listed before any saving, so each returned user is checked against users cached
				// before this reply. Only users not found there are stamped, saved and flagged for
				// the popup.
				ArrayList<WickrUser> existingUsers = WickrUser
						.getUserCacheList();
				WickrUserValidatorResult result = WickrSession
						.getActiveSession().getContactManager()
						.getUsersFromQueryResult(response, queryID);
				// An error code or an empty result saves nothing, but the query is still finalized
				// and removed below.
				if (!result.getAPICode().isError()
						&& result.getUsers().length != 0) {

					for (WickrUser oneUser : result.getUsers()) {
						boolean foundUser = WickrUser.checkExistingUsers(
								existingUsers, oneUser);

						if (!foundUser) {
							oneUser.setTimeFound();
							oneUser.save();
							saveShowFriendsPopupPrefs();
						}

					}

				}

				WickrSession.getActiveSession().getContactManager()
						.finalizeContactQuery(queryID);

				openRequests.remove(queryID);

				// all queries of this scan have been answered

				if (openRequests.size() == 0) {

					WickrSession.getActiveSession().setLastScanTime(
							""
									+ WickrSession.getActiveSession()
											.getLocalAppClock()
											.getCurrentTime());

					// in the wizard, move on once the scan is done
					if (isNewUser && isWizard) {

						((WickrSherlockFragmentActivity) getActivity())
								.onServerCallFinished();
						WickrSession.getActiveSession().setMigrationDoneV3(
								true);
						activity.advanceWizard();

					}

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				WickrSession.getActiveSession().getContactManager()
						.finalizeContactQuery(queryID);

				openRequests.remove(queryID);

				// A failed batch records no scan time, but the wizard still moves on.
				if (openRequests.size() == 0 && isNewUser && isWizard) {
					((WickrSherlockFragmentActivity) getActivity())
							.onServerCallFinished();
					WickrSession.getActiveSession().setMigrationDoneV3(
							true);
					activity.advanceWizard();
				}
			}
		};

		WickrSession.getActiveSession().getHttpClient()
				.addStringParameters("json_secure", serverSearchString,
						"json_id", WickrSession.getActiveSession().getAppID());

		RequestHandle handle = WickrSession.getActiveSession().getHttpClient()
				.post(WickrUtil.URL_GET_X_USER, friendListener);

		// The handle is stored after post. Because the handler was created on the UI thread, which
		// this loop is holding, the entry exists before any reply can remove it.
		openRequests.put(queryID, handle);

	}
}
