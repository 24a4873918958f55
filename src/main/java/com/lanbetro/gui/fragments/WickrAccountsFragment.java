/*
 * Shows the account screen. It registers itself as the device manager's listener, requests account
 * info, and builds the device list when the reply arrives in wickrServerReturn. Other devices can
 * be suspended through a confirm dialog, and the list changes only once the server confirms; the
 * row for this install instead offers a full app reset. The terminate button leads to a warning
 * and then a password dialog before the account is suspended for good and the app is reset. A
 * local broadcast receiver, registered in onResume and removed in onStop, appends the cash balance
 * text.
 */
package com.lanbetro.gui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.WickrSherlockFragmentActivity;
import com.lanbetro.gui.listadapters.WickrDeviceComparator;
import com.lanbetro.gui.login.UserLoginActivity;
import com.lanbetro.interfaces.WickrAccountsInterface;
import com.lanbetro.partner.PartnerApi;
import com.lanbetro.wickr.WickrDevice;
import com.lanbetro.wickr.WickrDeviceMan;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class WickrAccountsFragment extends WickrSherlockListFragment implements
		WickrAccountsInterface {
	/**
	 * devices and deviceList are parallel: deviceList[i] is the label shown for devices[i], so
	 * both must be changed together.
	 */
	private List<WickrDevice> devices;
	private List<String> deviceList;
	private WickrSherlockFragmentActivity activity = null;
	private WickrDeviceMan accountsManager = null;
	private boolean isCanceled = false;
	private IconicAdapter deviceAdapter;
	/**
	 * thisDeviceIndex is the row of this install, which cannot be suspended from the list.
	 * selectedDeviceIndex and selectedDeviceToSuspend hold the row chosen for suspension until the
	 * server confirms it.
	 */
	private int thisDeviceIndex;
	private WickrDevice currentDevice = null;
	private int selectedDeviceIndex;
	private String selectedDeviceToSuspend;
    /**
     * Built in onActivityCreated, which runs before onResume registers it.
     */
    private BroadcastReceiver cashBroadcastReceiver;
    private TextView messengerIdInfo;
    private TextView cashInfo;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_my_account,
				container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (activityHasError == false) {
			activity = (WickrSherlockFragmentActivity) getActivity();
			// Set this fragment to be the listener of the device manager

			WickrSession.getActiveSession().setAccountManagerGUI(this);
			accountsManager = WickrSession.getActiveSession()
					.getDeviceManager();
			accountsManager.reset();

			if (WickrUtil.isNetworkAvailable(activity.getApplicationContext())) {
				// The reply is handled in wickrServerReturn, where ACCOUNT_INFO fills the device
				// list; the progress shown next is ended there by onServerCallFinished.
				accountsManager.getAccountInfoFromServer();

				activity.onServerCallStarted(getResources().getString(
						R.string.Loading));

			} else { // no network
				// With no network no request is made, so no ACCOUNT_INFO reply arrives and the
				// device list is never built.
				WickrUtil
						.showCheckNetworkConnectionToast(
								activity.getApplicationContext(),
								getResources());
			}

			Button terminateButton = (Button) activity
					.findViewById(R.id.buttonTerminateApp);

			terminateButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

                    // Termination takes two confirmations: this Yes/No warning, then
                    // passwordConfirmDialog, which checks the password before anything is sent.
                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    String username = WickrSession.getActiveSession().getPartnerUserName();

                    alert.setTitle(WickrAccountsFragment.this.getString(R.string.Warning_0021));
					// The message format takes the app name and the partner user name, in that
					// order.
					alert.setMessage(
							String
								.format(
									getString(
										R.string.You_are_about_to_terminate_your__0025_0040_account_002c_quot_0025_0040quot_002c_from_all_devices__All_contacts_and_conversations_will_be_lost_forever__Are_you_sure_you_want_to_do_this_003f
									),
									getString(at.bookworm.R.string.app_name),
									username
								)
						);
					alert.setPositiveButton(getActivity().getResources()
						.getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								passwordConfirmDialog();
							}
						});
					alert.setNegativeButton(getActivity().getResources()
						.getString(R.string.No),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.cancel();
                            }
                        });
					alert.show();
				}
			});

			// The button is hidden with no network, using the same check as the account info
			// request above.
			if (!WickrUtil.isNetworkAvailable(activity
					.getApplicationContext()))
				terminateButton.setVisibility(View.GONE);

            PartnerApi.getUserBalance(getActivity());
            
            cashBroadcastReceiver = new BroadcastReceiver() {
				@Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast appends its cash extra to whatever text is shown. After the
                    // label AxCash: and two broadcasts carrying 10 and 12, the text reads AxCash:
                    // 10 12.
                    cashInfo.setText(cashInfo.getText().toString().concat(" " + intent.getStringExtra("cash") ));
                }
            };

			// These views are looked up in the activity, not in this fragment's root view.
			messengerIdInfo = (TextView) activity.findViewById(R.id.secondID);
			cashInfo = (TextView) activity.findViewById(R.id.thirdID);
			
			activity.findViewById(R.id.divider2).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.divider3).setVisibility(View.VISIBLE);
			messengerIdInfo.setVisibility(View.VISIBLE);
			cashInfo.setVisibility(View.VISIBLE);
			// Set here, before onResume registers the receiver, so each balance is appended after
			// this label.
			cashInfo.setText("AxCash:");
			
			if(WickrSession.getActiveSession() != null){
				String userName = WickrSession.getActiveSession().getUserName();	
				// Only the part before the first @ is shown: alice@host gives alice, and a name
				// without @ is shown whole.
				String userNameVector[] = userName.split("@");
				messengerIdInfo.setText("Messenger ID: " + userNameVector[0]);
			}

		}

	}
	
	/**
	 * Checks the typed password with attemptSessionUnlock. Only on success is the account
	 * suspended forever with that password, local data reset, and the login screen started before
	 * this activity finishes. A wrong password only closes the dialog and shows an error.
	 */
	public void passwordConfirmDialog() {
        
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setInverseBackgroundForced(true);
 
        final EditText textBox = new EditText(getActivity());
        textBox.setHint(getResources().getString(R.string.Password));
        // TYPE_TEXT_VARIATION_PASSWORD masks the typed characters.
        textBox.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(textBox);

        String header = String.format(getString(R.string.Terminate__0025_0040_Account), getString(at.bookworm.R.string.app_name));

        builder.setTitle(header);
        builder.setMessage(getString(R.string._000aEnter_your_password_to_confirm_000a_000aThis_cannot_be_undone));
        builder.setPositiveButton(getString(R.string.Terminate), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		if( WickrSession.getActiveSession().attemptSessionUnlock(textBox.getText().toString()) ) {
	        	    dialog.dismiss();
	        	    // The suspension request is sent before resetApp runs, and it uses the same
	        	    // text that passed the unlock check.
	        	    accountsManager.suspendAccountForever(textBox.getText().toString());
	        		WickrUtil.resetApp(getActivity().getApplicationContext());
					Intent intent = new Intent(getActivity(), UserLoginActivity.class);
					WickrUtil.startActivity(getActivity(), intent);
					getActivity().finish();
        		} else {
        			dialog.dismiss();
        			WickrUtil.showDialogWithTitle(
        					getActivity(), 
        					getResources().getString(R.string.Error), 
        					getResources().getString(R.string.Invalid_password));
        		}
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) { }
        });
 
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onResume() {
        super.onResume();        
        // Registered on each resume and unregistered in onStop, so cash broadcasts are received
        // only between these two calls.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((cashBroadcastReceiver), new IntentFilter("event-type-cash"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(cashBroadcastReceiver);
    }

	/**
	 * Called from wickrServerReturn for ACCOUNT_INFO. Copies the active devices into a LinkedList,
	 * because the list from Arrays.asList is fixed-size and devices.remove in wickrServerReturn
	 * would throw on it. It then sorts the devices and builds one label per device.
	 */
	public void getDeviceList() {
		
		devices = new LinkedList<WickrDevice>(Arrays.asList(WickrSession.getActiveSession()
				.getDeviceManager().getActiveDevices()));
		Collections.sort(devices, new WickrDeviceComparator());
		deviceList = new ArrayList<String>();
		for (int i = 0; i < devices.size(); i++) {
			// The device whose app ID matches the session's is this install; if none matches,
			// thisDeviceIndex and currentDevice keep their earlier values.
			if (WickrSession.getActiveSession().getAppID()
					.equals(devices.get(i).getAppID())) {
				thisDeviceIndex = i;
                currentDevice = devices.get(i);
			}
			// Labels look like Android (description); showRemoveDevicePopup rebuilds the same
			// format so ArrayAdapter.remove can find the row by equals.
			deviceList.add(devices.get(i).getType() + " ("
					+ devices.get(i).getDescription() + ")");
		}

		deviceAdapter = new IconicAdapter(deviceList);
		getListView().setAdapter(deviceAdapter);
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int position, long arg3) {
						// other devices can be suspended, not this one
						if (position != thisDeviceIndex)
							showRemoveDevicePopup(position, getListView().getItemAtPosition(position).toString());

						// Returning false leaves the long press unconsumed.
						return false;

					}
				});

	}

	/**
	 * i indexes devices. The label stored for removal is rebuilt from devices.get(i) in the same
	 * format as deviceList.
	 */
	private void showRemoveDevicePopup(final int i, String deviceString) {
		AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(
				getActivity());

		alertDialogBuilder2.setTitle(getActivity().getResources().getString(
				R.string.Are_you_sure_003f));

		// set dialog message

		alertDialogBuilder2
				.setMessage(
						getResources()
								.getString(
										R.string.If_you_suspend_this_device_002c_it_will_no_longer_be_able_to_log_into_this_account_))
				.setCancelable(true)
				.setPositiveButton(
						getActivity().getResources().getString(R.string.Remove),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// if this button is clicked, suspend the
								// selected device
								selectedDeviceIndex = i;
								// Nothing is removed yet: the index and label are stored and used
								// in wickrServerReturn once the SUSPEND_DEVICE reply arrives.
								selectedDeviceToSuspend = devices.get(i)
										.getType()
										+ " ("
										+ devices.get(i).getDescription() + ")";
								activity.onServerCallStarted(getActivity()
										.getResources().getString(
												R.string.Suspending_Device));
								accountsManager.suspendDevice(devices.get(i));

								dialog.cancel();
							}
						})

				.setNegativeButton(
						getActivity().getResources().getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								dialog.cancel();
							}
						});
		AlertDialog alertDialog2 = alertDialogBuilder2.create();

		// show alert

		alertDialog2.show();
	}

	/**
	 * Row views for deviceList that use the parallel devices list for the icon, last login time
	 * and button action, so positions must match between the two lists.
	 */
	class IconicAdapter extends ArrayAdapter<String> {
		IconicAdapter(List<String> items) {
			super(getActivity(), R.layout.item_account_device, R.id.label,
					items);

		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = super.getView(position, convertView, parent);

			final ImageButton resetButton = (ImageButton) row
					.findViewById(R.id.buttonReset);

			ImageView icon = (ImageView) row.findViewById(R.id.icon);

			// The icon is chosen from the device type, ignoring case. iPod touch reuses the iPhone
			// icon, and other types leave the icon unchanged.
			if (devices.get(position).getType().equalsIgnoreCase("Android"))
				icon.setImageResource(R.drawable.android_icon);
			else if (devices.get(position).getType()
					.equalsIgnoreCase("iphone"))
				icon.setImageResource(R.drawable.iphone_icon);
			else if (devices.get(position).getType().equalsIgnoreCase("ipad"))
				icon.setImageResource(R.drawable.ipad_icon);
			else if (devices.get(position).getType()
					.equalsIgnoreCase("ipod touch"))
				icon.setImageResource(R.drawable.iphone_icon);

			TextView backUpText = (TextView) row.findViewById(R.id.size);

			// Other devices show their last login time and a button that opens the suspend dialog;
			// this install shows This Install and a button that resets the app.
			if (position != thisDeviceIndex) {
				backUpText.setText(String.format(
						getResources().getString(R.string.Last_Login_003a__0025_0040),
						WickrUtil.formatTimestamp((devices.get(position)
								.getLastLoginTime()))));

				resetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						showRemoveDevicePopup(position, getListView()
								.getItemAtPosition(position).toString());

					}
				});

			} else {
				backUpText.setText(getResources().getString(
						R.string.This_Install));
				resetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								getActivity());
						alert.setTitle(getActivity().getResources().getString(
								R.string.Are_you_sure_003f));
						alert.setMessage(String.format(getResources().getString(R.string.Resetting__0025_0040_will_put_your_app_back_into_its_original_state__You_will_lose_all_conversations_002c_and_will_not_receive_any_messages_sent_to_you_unless_you_reactivate_your_account_on_this_device_), getString(at.bookworm.R.string.app_name)));
						alert.setPositiveButton(getActivity().getResources().getString(
								R.string.Reset_Now),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

										// suspendCurrentDevice is requested before the local
										// reset; its SUSPEND_CURRENT_DEVICE reply logs the session
										// out in wickrServerReturn if a session still exists.
										dialog.dismiss();
										// if this button is clicked, reset app data
										accountsManager
												.suspendCurrentDevice(currentDevice);
										activity.onServerCallStarted(getActivity().getResources().getString(R.string.resetting_app));
										WickrUtil
												.resetApp(activity
														.getApplicationContext());
										Intent intent = new Intent(
												getActivity(),
												UserLoginActivity.class);
										// CLEAR_TASK together with NEW_TASK starts the login
										// screen as the root of a new task and clears the
										// activities behind it.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
												| Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
										getActivity().finish();
									}
								});
						alert.setNegativeButton(getActivity().getResources().getString(R.string.Cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
									}
								});
						alert.show();
					}
				});
			}

			return (row);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void wickrServerCallStarted() {

	}

	@Override
	public void wickrServerCallReturned() {

	}

	@Override
	public void wickrServerReturn(byte[] returnVal, char returnType) {
		// Every reply ends the progress shown when the call started, whatever its type.
		activity.onServerCallFinished();
		if (returnType == WickrUtil.ACCOUNT_INFO) {
			// The list is built only while the fragment is attached to an activity, since
			// getDeviceList and IconicAdapter use getActivity.
			if(getActivity() != null)
				getDeviceList();
		} else if (returnType == WickrUtil.SUSPEND_DEVICE) {
			// remove the device
			deviceAdapter.remove(selectedDeviceToSuspend);
			devices.remove(selectedDeviceIndex);
			// Rows above this device shift up once the row is removed.
			// For example, if this device is at 3 and row 1 is suspended, it
			// moves to 2. This update happens when the server confirms.
			if (selectedDeviceIndex < thisDeviceIndex)
				thisDeviceIndex--;
			selectedDeviceToSuspend = null;
			deviceAdapter.notifyDataSetChanged();

		} else if (returnType == WickrUtil.SUSPEND_CURRENT_DEVICE) {
			if (WickrSession.getActiveSession() != null) {
				// A reply for this install's suspension logs out the active session, when there is
				// one.
				WickrSession.getActiveSession().logout(true);
			}

		}

	}
	

	@Override
	public void wickrOnServerError(String returnVal) {
		// Server errors are passed to the hosting activity to report.
		activity.onServerError(returnVal);

	}

	@Override
	public void onDestroy() {
		// accountsManager is only assigned when activityHasError is false, so it is reset only on
		// that path.
		if (activityHasError) {
			super.onDestroy();
		} else {
			accountsManager.reset();
			super.onDestroy();
		}
	}
}
