/*
 * Shows and edits the email and phone identity connections of the active session, three slots of
 * each kind, inside either the setup wizard or the settings screen. onActivityCreated looks up the
 * slot buttons in the host activity and wires their add and remove clicks. onResume hands the
 * fragment to the device manager, resets it and requests account info. Add and remove clicks open
 * dialogs whose confirm actions build a request string through the device manager and send it
 * while the host activity shows progress. Replies arrive in wickrServerReturn, which repaints
 * every slot for ACCOUNT_INFO and asks for account info again after adds and removals.
 */
package com.lanbetro.gui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.axeso5.messenger.R;
import com.manuelpeinado.refreshactionitem.ProgressIndicatorType;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;
import com.lanbetro.gui.WickrSettingsActivity;
import com.lanbetro.gui.WickrSherlockFragmentActivity;
import com.lanbetro.gui.WickrWizardActivity;
import com.lanbetro.interfaces.WickrAccountsInterface;
import com.lanbetro.wickr.WickrDeviceMan;
import com.lanbetro.wickr.WickrIDConnection;
import com.lanbetro.wickr.WickrIDConnectionType;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;

/**
 * Acts as the device manager's callback target through WickrAccountsInterface and as the listener
 * of an action-bar refresh item that the host passes in through setRefreshActionItem.
 */
public class WickrIDConnectFragment extends WickrSherlockFragment  implements WickrAccountsInterface, RefreshActionItem.RefreshActionListener {
	

	// App variables
	private WickrDeviceMan accountsManager;							// The object that manages the server calls
	/**
	 * Last trimmed address submitted in the email prompt; it is written and read only inside that
	 * submit handler.
	 */
	private String email;
	/**
	 * Last phone entry after the submit handler strips it to digits and plus signs.
	 */
	private String phone;
    /**
     * Filled on the first onResume from WickrUtil.getCountryCode and kept after that; the phone
     * prompt uses it as prefill when the device number is unavailable.
     */
    private String countryCode;
	/**
	 * Host activity cached in onActivityCreated; the progress and dialog calls use it, including
	 * calls made after getActivity() has started returning null.
	 */
	private WickrSherlockFragmentActivity activity = null;
    /**
     * Session captured in onActivityCreated; the add and remove requests go through its device
     * manager, while the click guards read slots from accountsManager.
     */
    private WickrSession currentSession;
	//  Wizard Button
	private Button nextButton;
	/**
	 * Read from the "isWizard" argument and false when there are no arguments or the key is
	 * absent; it decides which host class the activity is cast to.
	 */
	private boolean isWizard;

    /**
     * Null until setRefreshActionItem is called; the server callbacks check for null, but
     * onRefreshButtonClick uses it directly.
     */
    private RefreshActionItem refreshActionItem = null;
	
	// UI Components
	private Button		buttonAddMail;
	private ImageButton buttonRemoveMail;
	private Button		buttonAddMail2;
	private ImageButton buttonRemoveMail2;
	private Button		buttonAddMail3;
	private ImageButton buttonRemoveMail3;
	private Button 		buttonAddPhone;
	private ImageButton buttonRemovePhone;
	private Button 		buttonAddPhone2;
	private ImageButton buttonRemovePhone2;
	private Button 		buttonAddPhone3;
	private ImageButton buttonRemovePhone3;
	/**
	 * Row containers for the second and third slots; the end of wickrServerReturn shows each one
	 * only when the slot before it of the same kind holds a connection.
	 */
	RelativeLayout email2;
	RelativeLayout email3;
	RelativeLayout phone2;
	RelativeLayout phone3;

    private Menu menu;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_id_connect, container, false);
        // Lets the fragment take part in building the options menu.
        setHasOptionsMenu(true);
		return rootView;
    }
		  
	  @Override
	  public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		  // When the inherited activityHasError flag is set, all setup is skipped and the fields
		  // stay null; onResume checks the same flag, so it never touches them in that case.
		  if (!activityHasError) {
            activity = ((WickrSherlockFragmentActivity) getActivity());

		    currentSession = WickrSession.getActiveSession();

		    if (getArguments() != null) {
			    isWizard = getArguments().getBoolean("isWizard", false);
		    }
		
		    // The Next button and the title view are looked up in the host activity's layout, not
		    // in this fragment's view, so that layout must contain the nextButton and editButton
		    // ids.
		    nextButton = (Button) getActivity().findViewById(R.id.nextButton);

            TextView title = (TextView)getActivity().findViewById(R.id.editButton);
            // The title resource is a format string with one placeholder, which is filled with the
            // app name string.
            String theTitle = String.format((getString(R.string.Add_your_phone_and_email_to_help_your_friends_find_you_on)), getString(at.bookworm.R.string.app_name));
            title.setText(theTitle);

    		// The host must be a WickrWizardActivity when isWizard is true and a
    		// WickrSettingsActivity otherwise; a mismatch throws ClassCastException at the cast.
    		if (isWizard) {
    			WickrWizardActivity activity = ((WickrWizardActivity)getActivity());
            	activity.setActionBarTitle(getString(R.string.ID_connections));
                nextButton.setVisibility(View.VISIBLE);
		        nextButton.setOnClickListener(new View.OnClickListener () {
		        	@Override
		        	public void onClick(View arg0) {
                        // The activity is fetched again at click time instead of reusing the one
                        // cast when the listener was set up.
                        WickrWizardActivity activity = ((WickrWizardActivity) getActivity());
		        		activity.advanceWizard();
		        	}
		        	});
    		} else {
                WickrSettingsActivity activity = ((WickrSettingsActivity)getActivity());
                activity.setActionBarTitle(getResources().getString(R.string.ID_connections));
                nextButton.setVisibility(View.GONE);
            }

		  
	    // ***********************
	    // Object initializations
	    // ***********************
		    accountsManager = WickrSession.getActiveSession().getDeviceManager();

  		  buttonAddMail = (Button) activity.findViewById(R.id.buttonAddMail);
  		  buttonAddMail.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
                    // Only allow adding mail if this slot is still empty
                    if (accountsManager.getEmailConnection() == null) {
                        // The prompt receives only the kind of connection, not the slot, so all
                        // three email add buttons open the same dialog.
                        showPromptDialog(true);
                    }
	            }
  		  });

          buttonRemoveMail = (ImageButton) activity.findViewById(R.id.buttonRemoveMail);
          // Each remove button checks its slot again at click time and passes that slot's
          // connection object to the confirmation prompt; while the slot is empty
          // wickrServerReturn keeps the button GONE.
          buttonRemoveMail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (accountsManager.getEmailConnection() != null) {
                        showRemovePrompt(accountsManager.getEmailConnection());
                    }
                }
          });

            buttonAddMail2 = (Button) activity.findViewById(R.id.buttonAddMail2);
            buttonAddMail2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only allow adding mail if this slot is still empty
                    if (accountsManager.getEmailConnectionTwo() == null) {
                        showPromptDialog(true);
                    }
                }
            });

            buttonRemoveMail2 = (ImageButton) activity.findViewById(R.id.buttonRemoveMail2);
            buttonRemoveMail2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (accountsManager.getEmailConnectionTwo() != null) {
                        showRemovePrompt(accountsManager.getEmailConnectionTwo());
                    }
                }
            });

            buttonAddMail3 = (Button) activity.findViewById(R.id.buttonAddMail3);
            buttonAddMail3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only allow adding mail if this slot is still empty
                    if (accountsManager.getEmailConnectionThree() == null) {
                        showPromptDialog(true);
                    }
                }
            });

            buttonRemoveMail3 = (ImageButton) activity.findViewById(R.id.buttonRemoveMail3);
            buttonRemoveMail3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (accountsManager.getEmailConnectionThree() != null) {
                        showRemovePrompt(accountsManager.getEmailConnectionThree());
                    }
                }
            });

  		  // The phone add buttons mirror the email ones, and passing false switches the prompt
  		  // into phone mode with a prefilled number.
  		  buttonAddPhone = (Button) activity.findViewById(R.id.buttonAddPhone);
  		  buttonAddPhone.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
                    // Only ask for phone # if there isn't a phone # set up yet, don't let the user change it
                    if (accountsManager.getPhoneConnection() == null) {
                        showPromptDialog(false);
                    }
	            }
  		  });

          buttonRemovePhone = (ImageButton) activity.findViewById(R.id.buttonRemovePhone);
          buttonRemovePhone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (accountsManager.getPhoneConnection() != null) {
                        showRemovePrompt(accountsManager.getPhoneConnection());
                    }
                }
          });

            buttonAddPhone2 = (Button) activity.findViewById(R.id.buttonAddPhone2);
            buttonAddPhone2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only ask for phone # if there isn't a phone # set up yet, don't let the user change it
                    if (accountsManager.getPhoneConnectionTwo() == null) {
                        showPromptDialog(false);
                    }
                }
            });

            buttonRemovePhone2 = (ImageButton) activity.findViewById(R.id.buttonRemovePhone2);
            buttonRemovePhone2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (accountsManager.getPhoneConnectionTwo() != null) {
                        showRemovePrompt(accountsManager.getPhoneConnectionTwo());
                    }
                }
            });

            buttonAddPhone3 = (Button) activity.findViewById(R.id.buttonAddPhone3);
            buttonAddPhone3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only ask for phone # if there isn't a phone # set up yet, don't let the user change it
                    if (accountsManager.getPhoneConnectionThree() == null) {
                        showPromptDialog(false);
                    }
                }
            });

            buttonRemovePhone3 = (ImageButton) activity.findViewById(R.id.buttonRemovePhone3);
            buttonRemovePhone3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (accountsManager.getPhoneConnectionThree() != null) {
                        showRemovePrompt(accountsManager.getPhoneConnectionThree());
                    }
                }
            });

            // Only these four rows are toggled; the first email and phone rows have no visibility
            // handling in this class.
            email2 = (RelativeLayout) activity.findViewById(R.id.email2);
            email3 = (RelativeLayout) activity.findViewById(R.id.email3);
            phone2 = (RelativeLayout) activity.findViewById(R.id.phone2);
            phone3 = (RelativeLayout) activity.findViewById(R.id.phone3);

		  }
	   }
	  
	   @Override
	   public void onResume() {
		   if (!activityHasError) {
			   // The fragment is handed to the device manager before reset and the fetch, so the
			   // manager already holds this fragment when the request starts.
			   accountsManager.setAccountGUIManager(this);
			   accountsManager.reset();
               // The null check makes the country code lookup run only once for the lifetime of
               // the fragment instance.
               if (countryCode == null) countryCode = WickrUtil.getCountryCode();

               // When offline, hasNetworkConnection shows a toast and the fetch is skipped, so the
               // slots keep their current text until a later resume or refresh.
               if (hasNetworkConnection()) {
                   // Progress starts only when getAccountInfoFromServer returns true;
                   // wickrServerReturn or wickrOnServerError later calls onServerCallFinished.
                   if (accountsManager.getAccountInfoFromServer())
                       activity.onServerCallStarted(getResources().getString(R.string.Refreshing_ID_Connections));
               }

		   }
		   // super.onResume runs only after the fetch has been started.
		   super.onResume();
	   }

    /**
     * Returns false and shows the check-network toast when no network is available; every caller
     * returns early on false, so no dialog or request follows.
     */
    private boolean hasNetworkConnection() {
        // If no network connection, show a toast asking to check it
        if (!WickrUtil.isNetworkAvailable(getActivity().getApplicationContext())) {
            WickrUtil.showCheckNetworkConnectionToast(getActivity().getApplicationContext(), getResources());

            return false;
        }

        return true;
	}
	  
	// ********
	// LOGIC
	// ********
	  private void showPromptDialog(final boolean isMail) {

          if (!hasNetworkConnection()) return;

        // Each call builds a new dialog, so both the prompt text and the prefill are worked out
        // again every time it opens.
        AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
        alert.setInverseBackgroundForced(true);

        if (isMail)
        alert.setTitle(getResources().getString( R.string.Connect_Email));
        else
            alert.setTitle(getResources().getString( R.string.Connect_Phone__0023));
        // Both messages are always built and joined to the under-13 notice with CRLF, and the
        // isMail flag then picks one of them.
        String emailMessage = getResources().getString(R.string.Note_003a_A_confirmation_email_will_be_sent_to_this_address__You_must_tap_the_link_inside_it_to_verify_your_account_)
            + "\r\n" + getResources().getString(R.string.Users_age_13_or_under_may_not_use_ID_Connect_without_the_consent_of_a_parent_or_guardian_);
        String phoneMessage = getResources().getString(R.string.Note_003a_A_confirmation_link_will_be_sent_to_this_number__You_must_tap_the_link_to_activate_your_connection_)
                + "\r\n" + getResources().getString(R.string.Users_age_13_or_under_may_not_use_ID_Connect_without_the_consent_of_a_parent_or_guardian_);
        alert.setMessage(!isMail ? phoneMessage : emailMessage);

		// Set an EditText view to get user input
        final EditText input = new EditText(getSherlockActivity());

        input.setSingleLine(true);
        input.setHint(isMail? getResources().getString( R.string.Your_Email_Address) : getResources().getString( R.string.Your_Phone_Number));

        alert.setView(input);

        if (!isMail) {
            // Prefill with the device's phone number when available
            TelephonyManager phoneManager = ((TelephonyManager)getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
            // getLine1Number can return null. Both that null and a null from checkForCountryCode
            // fall back to countryCode, which is itself null until onResume has run.
            String phoneNumber = phoneManager.getLine1Number();
            if (phoneNumber != null) {
                // fix the format that is returned from Android
                phoneNumber = WickrUtil.checkForCountryCode(phoneNumber);

                if (phoneNumber == null) input.setText(countryCode);
                else input.setText(phoneNumber);
            } else {
                // No phone #, just throw in the default
                input.setText(countryCode);
            }

            // Places the cursor after the prefilled text, so typing continues the number.
            input.setSelection(input.getText().length());

            // Switches the field to the phone keypad; email mode keeps the default text input.
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        alert.setPositiveButton(getResources().getString(R.string.Submit), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            if (isMail) {
                email = input.getText().toString().trim();

            if (WickrUtil.validateEmail(email))
                addMail(email);
                else{
                // Invalid input only shows an error dialog, and no request is sent.
                WickrUtil.showDialog(activity, getResources().getString( R.string.Invalid_e_mail_address));
            }
            } else {
                // remove all but the + and digits
                phone = input.getText().toString();
                // Keeps only digits and plus signs, so "+1 (555) 123-4567" becomes "+15551234567".
                // Plus signs in any position survive, for example "1+2" stays "1+2", and
                // validatePhone then judges that string.
                phone = phone.replaceAll("[^\\d+]","");

                if (WickrUtil.validatePhone(phone)) {

                    // Clean out the incoming string
                    input.setText(phone);

                    // addPhone receives the stripped string, and its duplicate check compares that
                    // exact text.
                    addPhone(phone);
                } else {
                    WickrUtil.showDialog(activity, getResources().getString(R.string.Invalid_phone_number));
                }
            }

			  // The dialog is dismissed whether the input was valid or not, so a rejected entry
			  // has to be typed again in a new dialog.
			  dialog.dismiss();
        }});

        alert.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
            dialog.cancel();
        }});

        alert.show();

	}
	  
	  /**
	   * Asks for confirmation with the connection's value filled into the message and hands the
	   * same object to removeConnection; when offline it returns before building a dialog.
	   */
	  private void showRemovePrompt (final WickrIDConnection connection) {

          if (!hasNetworkConnection()) return;
		  
		  AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
		  // The title is read through the session's context, while the message and button labels
		  // come from the fragment's resources.
		  alert.setTitle(WickrSession.getActiveSession().getContext().getString(R.string.Remove));
        alert.setInverseBackgroundForced(true);
		  alert.setMessage(String.format(getResources().getString(R.string.Are_you_sure_you_want_to_remove_the_connection_from_your_account), connection.getValue()));

		  alert.setPositiveButton(getResources().getString(R.string.Remove), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  removeConnection (connection);
		  }});

		  alert.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
			  dialog.cancel();
		  }});

		  alert.show();		  
	  }

    /**
     * Builds the removal request string first and then reads the device manager's status. On error
     * it shows the status value inside a formatted message; otherwise it starts progress and sends
     * the string, with a flag that is true only for email-type connections.
     */
    private void removeConnection(WickrIDConnection connection) {
		// *******************
		// Remove ID connection
		// *******************

		String removeIDConnectionString = 
	    	currentSession.getDeviceManager().getRemoveIDConnectionString(connection);
	    		
		// The status is checked after the string is built, so a failure while building it is shown
		// to the user and nothing is sent.
		if (currentSession.getDeviceManager().getStatus().isError()) {
			WickrUtil.showDialog(getActivity(), 
					getResources().getString(R.string.Unknown_Error) + ": " +
							String.format(getResources().getString(R.string.unlinking_your__0025_0040_account),
									currentSession.getDeviceManager().getStatus().getValue()));
		} else {
			activity.onServerCallStarted(getResources().getString(R.string.Removing_ID_Connection));
			currentSession.getDeviceManager().removeExternalIDConnectServer(removeIDConnectionString, connection.getType() == WickrIDConnectionType.WICKR_IDC_EMAIL);
	    }
	}
	  
	/**
	 * Rejects an address that exactly matches, case included, the value in the first or second
	 * email slot, then builds, checks and sends the request in the same way as removeConnection.
	 */
	private void addMail(String mailID) {
		// ******************
		// Add mail connection
		// ******************

        if (accountsManager.getEmailConnection() != null && mailID.equals(accountsManager.getEmailConnection().getValue())) {
            // This email address is already associated with this ID
            WickrUtil.showDialog(getActivity(), WickrSession.getActiveSession().getContext().getString(R.string.This_email_address_is_already_connected_to_this_ID));
            // Returning here means no request string is built and no progress is shown.
            return;
        }

        if (accountsManager.getEmailConnectionTwo() != null && mailID.equals(accountsManager.getEmailConnectionTwo().getValue())) {
            // This email address is already associated with this ID
            WickrUtil.showDialog(getActivity(), WickrSession.getActiveSession().getContext().getString(R.string.This_email_address_is_already_connected_to_this_ID));
            return;
        }

		// The same build-then-check-status order applies as in removeConnection; the value is
		// typed as an email connection.
		String addIDConnectionString = 
	    	currentSession.getDeviceManager().getNewIDConnectionString(mailID,
	    			WickrIDConnectionType.WICKR_IDC_EMAIL);
	    		
		if (currentSession.getDeviceManager().getStatus().isError()) {
			WickrUtil.showDialog(getActivity(), 
					getResources().getString(R.string.Unknown_Error) + ": " +
							String.format(getResources().getString(R.string.linking_your__0025_0040_account),
									currentSession.getDeviceManager().getStatus().getValue()));
		} else {
			activity.onServerCallStarted(getResources().getString(R.string.Adding_Mail_Connection));
			// true marks the request as an email connection; addPhone passes false.
			currentSession.getDeviceManager().callExternalIDConnectServer(addIDConnectionString, true);		
	    }			
	}
	  
	/**
	 * Works like addMail but for phones. The input is compared with the first two phone slot
	 * values after it has been stripped to digits and plus signs, so a match needs identical text.
	 */
	private void addPhone(String phoneNum) {
		// ******************
		// Add Phone connection
		// ******************

        if (accountsManager.getPhoneConnection() != null && phoneNum.equals(accountsManager.getPhoneConnection().getValue())) {
            WickrUtil.showDialog(getActivity(), getResources().getString( R.string.This_phone_number_is_already_connected_to_this_ID));
            return;
        }

        if (accountsManager.getPhoneConnectionTwo() != null && phoneNum.equals(accountsManager.getPhoneConnectionTwo().getValue())) {
            WickrUtil.showDialog(getActivity(), getResources().getString( R.string.This_phone_number_is_already_connected_to_this_ID));
            return;
        }

		String addIDConnectionString = 
	    	currentSession.getDeviceManager().getNewIDConnectionString(phoneNum,
	    			WickrIDConnectionType.WICKR_IDC_PHONE);
	    		
		if (currentSession.getDeviceManager().getStatus().isError()) {
			WickrUtil.showDialog(getActivity(), 
					getResources().getString(R.string.Unknown_Error) + ": " +
							String.format(getResources().getString(R.string.linking_your__0025_0040_account),
									currentSession.getDeviceManager().getStatus().getValue()));
		} else {
			activity.onServerCallStarted(getResources().getString(R.string.Adding_Phone_Connection));
			// false marks the request as a phone connection.
			currentSession.getDeviceManager().callExternalIDConnectServer(addIDConnectionString, false);		
	    }			
	}
	  
	  // ****************
	  // Server Returns
	  // ****************
	  
	  @Override
	  public void wickrServerCallStarted() {
				
	  }

	  @Override
	  public void wickrServerCallReturned() {
	  }
	  	
	  @Override
		public void wickrServerReturn(byte[] data, char action) {
        // The finish signal is sent before the detached check and uses the cached activity field,
        // so the host's progress ends even when the fragment is no longer attached.
        activity.onServerCallFinished();
      
    	// Once detached, no views or resources are touched.
    	if (this.getActivity() == null)
    		return;
    	
    	if (action == WickrUtil.ACCOUNT_INFO) {

            if (accountsManager.getEmailConnection() != null) {
                // An empty suffix for confirmed connections means only the value appears on the
                // button.
                String confirmed = "";
                if (!accountsManager.getEmailConnection().isConfirmed())
                    confirmed = "\n" + getResources().getString( R.string.unconfirmed);
                buttonAddMail.setTextColor(Color.BLACK);
                buttonAddMail.setText(accountsManager.getEmailConnection().getValue() + confirmed);
                buttonRemoveMail.setVisibility(View.VISIBLE);
            } else {
                buttonAddMail.setTextColor(getResources().getColor(R.color.primary));
                buttonAddMail.setText(getResources().getString( R.string.Add_email));
                buttonRemoveMail.setVisibility(View.GONE);
            }

            if (accountsManager.getEmailConnectionTwo() != null) {
                String confirmed = "";
                if (!accountsManager.getEmailConnectionTwo().isConfirmed())
                    confirmed = "\n" + getResources().getString( R.string.unconfirmed);
                buttonAddMail2.setTextColor(Color.BLACK);
                buttonAddMail2.setText(accountsManager.getEmailConnectionTwo().getValue() + confirmed);
                buttonRemoveMail2.setVisibility(View.VISIBLE);
            } else {
                buttonAddMail2.setTextColor(getResources().getColor(R.color.primary));
                buttonAddMail2.setText(getResources().getString( R.string.Add_email));
                buttonRemoveMail2.setVisibility(View.GONE);
            }

            if (accountsManager.getEmailConnectionThree() != null) {
                String confirmed = "";
                if (!accountsManager.getEmailConnectionThree().isConfirmed())
                    confirmed = "\n" + getResources().getString( R.string.unconfirmed);
                buttonAddMail3.setTextColor(Color.BLACK);
                buttonAddMail3.setText(accountsManager.getEmailConnectionThree().getValue() + confirmed);
                buttonRemoveMail3.setVisibility(View.VISIBLE);
            } else {
                buttonAddMail3.setTextColor(getResources().getColor(R.color.primary));
                buttonAddMail3.setText(getResources().getString( R.string.Add_email));
                buttonRemoveMail3.setVisibility(View.GONE);
            }

            if (accountsManager.getPhoneConnection() != null) {
                String confirmed = "";
                if (!accountsManager.getPhoneConnection().isConfirmed())
                    confirmed = "\n" + getResources().getString( R.string.unconfirmed);
                buttonAddPhone.setTextColor(Color.BLACK);
                buttonAddPhone.setText(accountsManager.getPhoneConnection().getValue() + confirmed);
                buttonRemovePhone.setVisibility(View.VISIBLE);
            } else {
                buttonAddPhone.setTextColor(getResources().getColor(R.color.primary));
                buttonAddPhone.setText(getResources().getString( R.string.Add_phone));
                buttonRemovePhone.setVisibility(View.GONE);
            }

            if (accountsManager.getPhoneConnectionTwo() != null) {
                String confirmed = "";
                if (!accountsManager.getPhoneConnectionTwo().isConfirmed())
                    confirmed = "\n" + getResources().getString( R.string.unconfirmed);
                buttonAddPhone2.setTextColor(Color.BLACK);
                buttonAddPhone2.setText(accountsManager.getPhoneConnectionTwo().getValue() + confirmed);
                buttonRemovePhone2.setVisibility(View.VISIBLE);
            } else {
                buttonAddPhone2.setTextColor(getResources().getColor(R.color.primary));
                buttonAddPhone2.setText(getResources().getString( R.string.Add_phone));
                buttonRemovePhone2.setVisibility(View.GONE);
            }

            if (accountsManager.getPhoneConnectionThree() != null) {
                String confirmed = "";
                if (!accountsManager.getPhoneConnectionThree().isConfirmed())
                    confirmed = "\n" + getResources().getString( R.string.unconfirmed);
                buttonAddPhone3.setTextColor(Color.BLACK);
                buttonAddPhone3.setText(accountsManager.getPhoneConnectionThree().getValue() + confirmed);
                buttonRemovePhone3.setVisibility(View.VISIBLE);
            } else {
                buttonAddPhone3.setTextColor(getResources().getColor(R.color.primary));
                buttonAddPhone3.setText(getResources().getString(R.string.Add_phone));
                buttonRemovePhone3.setVisibility(View.GONE);
            }
    	} else if (action == WickrUtil.ADD_MAIL_CONN) {
            WickrUtil.showDialogWithTitle(activity, getResources().getString(R.string.Remember), getResources().getString(R.string.Your_email_address_will_not_be_associated_with_your_account_until_you_tap_the_confirmation_link_we_have_sent_to_this_email_address__If_you_do_not_see_it_002c_please_check_your_spam_folder_));
            // We need to retrigger the ID Connections get call
            accountsManager.reset();
            accountsManager.getAccountInfoFromServer();
        } else if (action == WickrUtil.ADD_PHONE_CONN)  {
            WickrUtil.showDialogWithTitle(activity, getResources().getString(R.string.Remember), getResources().getString( R.string.Your_phone_number_will_not_be_associated_with_your_account_until_you_tap_the_confirmation_link_we_have_sent_to_your_phone_number_via_Text_Message_));
            // We need to retrigger the ID Connections get call
            accountsManager.reset();
            accountsManager.getAccountInfoFromServer();
    	} else if (action == WickrUtil.REMOVE_MAIL_CONN) {
            accountsManager.setUpdatedData();
            if (accountsManager.getAccountInfoFromServer()) {
                activity.onServerCallStarted(getResources().getString(R.string.Refreshing_ID_Connections));
            }
        } else if	(action == WickrUtil.REMOVE_PHONE_CONN) {
            accountsManager.setUpdatedData();
            if (accountsManager.getAccountInfoFromServer()) {
                activity.onServerCallStarted(getResources().getString(R.string.Refreshing_ID_Connections));
            }
    	}

        // The refresh spinner is stopped for every action, including values that match none of the
        // branches above.
        if (refreshActionItem != null) refreshActionItem.showProgress(false);

        // Runs for every reply. In the add branches it runs right after reset, so the rows reflect
        // the manager's state at that moment rather than the account info that has not yet
        // arrived.
        if (accountsManager.getEmailConnection() == null) {
            email2.setVisibility(View.GONE);
        } else {
            email2.setVisibility(View.VISIBLE);
        }
        if (accountsManager.getEmailConnectionTwo() == null) {
            email3.setVisibility(View.GONE);
        } else {
            email3.setVisibility(View.VISIBLE);
        }
        if (accountsManager.getPhoneConnection() == null) {
            phone2.setVisibility(View.GONE);
        } else {
            phone2.setVisibility(View.VISIBLE);
        }
        if (accountsManager.getPhoneConnectionTwo() == null) {
            phone3.setVisibility(View.GONE);
        } else {
            phone3.setVisibility(View.VISIBLE);
        }
	}

	  @Override
		public void wickrOnServerError(String statusMsg) {
          // Ends the host's progress, shows the server's message and stops the spinner; no retry
          // is attempted.
          activity.onServerCallFinished();
          WickrUtil.showDialog(activity, statusMsg);

          if (refreshActionItem != null) refreshActionItem.showProgress(false);
      }

    /**
     * Must be called before the refresh item can be clicked, because onRefreshButtonClick uses
     * this field instead of its sender argument.
     */
    public void setRefreshActionItem (RefreshActionItem refreshActionItemIn) {
        refreshActionItem = refreshActionItemIn;
    }

    public void setMenu(Menu menuIn) {
        menu = menuIn;
    }

    /**
     * Unlike onResume, this path has no network check and starts progress whatever
     * getAccountInfoFromServer returns; wickrServerReturn or wickrOnServerError stops the spinner
     * again.
     */
    @Override
    public void onRefreshButtonClick(RefreshActionItem sender) {
        // The indeterminate indicator is set on every click before the progress is shown.
        refreshActionItem.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE);
        accountsManager.reset();
        accountsManager.getAccountInfoFromServer();
        activity.onServerCallStarted(getResources().getString(R.string.Refreshing_ID_Connections));
        refreshActionItem.showProgress(true);
    }
}
