/*
 * Shows one scrolling list that joins cached users, partner users, a header row, phone contacts
 * and a "search for ID" row, and filters it from a search field that can put a country code in
 * front of typed digits. Every refresh builds a new MergeAdapter through getFriendMergeAdapter and
 * sets it as the list adapter. Tapping a row opens a ContactPopupFragment, and closing it rebuilds
 * the list. A local "event-update-partner-list" broadcast is handled only between onResume and
 * onPause. onResume also reloads phone contacts on a worker thread when
 * ContactChangeObserver.hasChanged is set.
 */
package com.lanbetro.gui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.axeso5.messenger.R;
import com.commonsware.cwac.merge.MergeAdapter;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.lanbetro.gui.WickrInviteFriendActivity;
import com.lanbetro.gui.WickrSettingsActivity;
import com.lanbetro.gui.listadapters.PartnerUserFilterAdapter;
import com.lanbetro.gui.listadapters.WickrContactBookFilterAdapter;
import com.lanbetro.gui.listadapters.WickrUserFilterAdapter;
import com.lanbetro.gui.login.UserLoginActivity;
import com.lanbetro.partner.PartnerApi;
import com.lanbetro.wickr.PartnerUser;
import com.lanbetro.wickr.WickrFriend;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.contacts.Contact;
import com.lanbetro.wickr.contacts.ContactChangeObserver;
import com.lanbetro.wickr.contacts.ContactFetcher;

import java.util.List;

/**
 * The list adapter is shared state. The user and partner-user adapters are replaced on every
 * rebuild, while the contact-book adapter is created once and refilled in place.
 */
public class ContactManagementFragment extends WickrSherlockListFragment {

    RadioGroup idSelectionSegmentGroup;
    FrameLayout searchFieldFrame;

    /**
     * Built lazily once and then kept, so its contents change only through updateContactsAdapter
     * or its filter.
     */
    private WickrContactBookFilterAdapter contactFilterAdapter = null;
    private WickrUserFilterAdapter userFilterAdapter = null;
    private PartnerUserFilterAdapter partnerUserFilterAdapter = null;
    /**
     * Reassigned by getFriendMergeAdapter itself, by filter results and by every popup dismiss, so
     * it always names the adapter most recently built.
     */
    private MergeAdapter friendMergeAdapter = null;
    private ContactFetcher contactFetcher = null;
    private EditText searchField = null;
    private BroadcastReceiver mMessageReceiver;
    private View androidContactsTextView, customSearchTextView;
    /**
     * Blocks a second popup from opening. It is set on the first handled row click and cleared
     * only by the popup dismiss listeners, so clicks are ignored while a popup is open.
     */
    private boolean hasClicked = false;
    /**
     * countryCodeInserted records that the code was added to the current text. doNotAddCountryCode
     * is set when the user deletes after an insert, and it stops further inserts until the field
     * loses focus.
     */
    boolean countryCodeInserted = false, doNotAddCountryCode = false;
    protected LinearLayout addContactLayout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact_management, container, false);

        // set up the broadcast receiver
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rebuilds from the caches so a partner-list update shows up; the check skips the
                // rebuild once the fragment has no activity.
                if(ContactManagementFragment.this.getActivity() != null) {
                    friendMergeAdapter = ContactManagementFragment.this.getFriendMergeAdapter();
                    friendMergeAdapter.notifyDataSetChanged();
                    ContactManagementFragment.this.setListAdapter(friendMergeAdapter);
                }
            }
        };

        searchFieldFrame = (FrameLayout) rootView.findViewById(R.id.searchFieldFrame);
        idSelectionSegmentGroup = (RadioGroup) rootView.findViewById(R.id.idSelectionSegmentGroup);

        contactFetcher = ContactFetcher.getInstance();

        // Init the android contacts header
        androidContactsTextView = getActivity().getLayoutInflater().inflate(R.layout.item_android_contacts, null);

        // Init the custom contact thing
        customSearchTextView = getActivity().getLayoutInflater().inflate(R.layout.item_contact_filter, null);
        // Tapping the search row opens a new-contact popup for the typed text, clears the user and
        // contact filters, then empties the field.
        customSearchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchText = searchField.getText().toString();

                contactPopupNew(searchText);

                userFilterAdapter.getFilter().filter("");
                contactFilterAdapter.getFilter().filter("");

                // Emptying the field sends it through the text watcher's empty-text branch, which
                // rebuilds the list and hides the search row again.
                searchField.setText(null);
            }
        });

        // Built before searchField is assigned; it needs only the activity and the caches, and
        // onActivityCreated later sets it as the list adapter.
        friendMergeAdapter = getFriendMergeAdapter();

        searchField = (EditText) rootView.findViewById(R.id.searchField);
        searchField.setFilters(new InputFilter[]{new WickrUtil.NoWhitespaceFilter()});

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus clears the block, so digits typed after focus returns can get the
                // country code again.
                if(!hasFocus) {
                    doNotAddCountryCode = false;
                }
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {}

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A change of one character, such as typing "5" into an empty field, counts as an
                // addition. If parseInteger accepts the whole text, the country code is put at the
                // front once and countryCodeInserted is set.
                if(count == 1) { // means character added, not removed
                    if(WickrUtil.parseInteger(s.toString())) {
                        if (!doNotAddCountryCode && !countryCodeInserted) {
                            // The insert itself runs this watcher again before the flag is set,
                            // with count equal to the code's length, so that nested pass also
                            // filters the list.
                            searchField.getText().insert(0, WickrUtil.getCountryCode());
                            countryCodeInserted = true;
                        }
                    } else {
                        // Text that is not all digits clears the flag, so later digit-only text
                        // can have the code added again.
                        countryCodeInserted = false;
                    }
                }

                // A change that adds nothing is a deletion. If the code had been added, the user
                // is taken to be removing it, and no new insert happens until focus is lost.
                if(count == 0) {
                    if(countryCodeInserted) {
                        doNotAddCountryCode = true;
                    }
                }

                // Empty text restores the full, unfiltered list with the search row hidden. Any
                // other text filters all three sections and shows the search row labelled with
                // that text.
                if(s.length() == 0) {
                    friendMergeAdapter = getFriendMergeAdapter();
                    ContactManagementFragment.this.setListAdapter(friendMergeAdapter);
                    friendMergeAdapter.setActive(customSearchTextView, false);
                } else {
                    filterBothAdapters(s);
                    TextView textView = (TextView)customSearchTextView.findViewById(android.R.id.text1);
                    textView.setText(s);
                    friendMergeAdapter.setActive(customSearchTextView, true);
                }
            }
        });

        TextView textView = (TextView) customSearchTextView.findViewById(R.id.headerTextView);
        textView.setText(getString(R.string.Search_for_WickrID));
        // The empty listener makes the header text clickable, so taps on it are used up there and
        // do not reach the search row's own click listener.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contacts, menu);
        // The invite entry is removed from this screen's menu after inflation.
        menu.findItem(R.id.invite).setVisible(false);
    }

    public void inviteToAxeso5()
    {
    	 final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
         
         // The message string is looked up by name at run time through getIdentifier, scoped to
         // the app's package.
         alert.setMessage(getResources().getString(getResources().getIdentifier("Invite_another_axeso5_player_for_friendship",  "string", "com.axeso5.messenger")));

         // Set an EditText view to get user input 
         final EditText input = new EditText(getActivity());
         alert.setView(input);
         alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
             // The dialog can outlive the fragment, so the click does nothing once the activity is
             // gone.
             if(getActivity() == null)
             {
                 return;
             }

            String inputText = input.getText().toString();
            // Entering your own partner user name only shows a toast and sends no invite; the
            // keyboard is hidden in both cases.
            if(inputText.equals(WickrSession.getActiveSession().getPartnerUserName()))
            {
                Toast.makeText(getActivity(), getString(R.string.You_can_0027t_perform_a_search_for_your_own_username), Toast.LENGTH_SHORT).show();
            }
            else
            {
                PartnerApi.inviteFriend(getActivity(), input.getText().toString());
            }

            hideKeyboard();
          }
        });
         
         alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
           // Canceled.
           }
         });
         
         alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The invite and new-contact checks are separate ifs, while settings and logout form one
        // if/else chain. Returning true consumes every item, including unknown ones.
        if(item.getItemId() == R.id.invite) {
            Intent i = new Intent(getActivity(), WickrInviteFriendActivity.class);
            WickrUtil.startActivity(getActivity(), i);
        }
        if(item.getItemId() == R.id.newcontact) {
            this.inviteToAxeso5();
        }
        if(item.getItemId() == R.id.settings) {
            Intent i = new Intent(getActivity(), WickrSettingsActivity.class);
            WickrUtil.startActivity(getActivity(), i);
        }
        else if(item.getItemId() == R.id.logout ) {
            // When logout(false) returns false, the user is asked to confirm, and only then does
            // logout(true) run and the login screen open. When it returns true, the login screen
            // opens at once.
            if(!WickrSession.getActiveSession().logout(false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("There is currently a message upload / download in progress. If you log out now they will be canceled. Are you sure you want to continue?");
                builder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WickrSession.getActiveSession().logout(true);
                        Intent intent = new Intent(getActivity(), UserLoginActivity.class);
                        WickrUtil.startActivity(getActivity(), intent);
                    }

                });
                builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                builder.show();
            }
            else {
                Intent intent = new Intent(getActivity(), UserLoginActivity.class);
                WickrUtil.startActivity(getActivity(), intent);
            }
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // Runs after onCreateView, so friendMergeAdapter has already been built here.
        this.setListAdapter(friendMergeAdapter);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, final int index,
                                           long arg3) {
                // Only WickrFriend rows get the hide dialog. Returning true consumes the long
                // press for every row, so no click follows it.
                if(getListView().getItemAtPosition(index) instanceof WickrFriend) {
                    final WickrFriend friend = (WickrFriend) getListView().getItemAtPosition(index);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Are you sure you want to hide this user?")
                            .setCancelable(true)
                            .setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // After the user is flagged hidden, the list is rebuilt from
                                    // the caches so the change can show.
                                    friend.getWickrUser().setIsHidden(true);
                                    friendMergeAdapter = getFriendMergeAdapter();
                                    friendMergeAdapter.notifyDataSetChanged();
                                    ContactManagementFragment.this.setListAdapter(friendMergeAdapter);
                                }
                            });

                    builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return true;
            }

        });
    }

    @Override
    public void onPause() {
        //stop listening for the broadcast
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mMessageReceiver);
        SuperCardToast.cancelAllSuperCardToasts();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("event-update-partner-list"));

        // Contacts are reloaded only when the observer's static flag is set; this method does not
        // reset the flag.
        if(ContactChangeObserver.hasChanged) {
            reloadContactsWithProgress();
        }
    }

    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if(view != null) {
            InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The section order is users, partner users, contacts header, phone contacts, then the search
     * row. The search row starts inactive and is turned on only when the search text is not empty.
     */
    private MergeAdapter getFriendMergeAdapter() {
        friendMergeAdapter = new MergeAdapter();
        friendMergeAdapter.addAdapter(getUserFilterAdapter());
        friendMergeAdapter.addAdapter(getPartnerUserFilterAdapter());
        // Add the android contacts header
        friendMergeAdapter.addView(androidContactsTextView);
        friendMergeAdapter.addAdapter(getContactBookFilterAdapter());
        // Add the custom search thing
        friendMergeAdapter.addView(customSearchTextView);
        friendMergeAdapter.setActive(customSearchTextView, false);

        return friendMergeAdapter;
    }

    private WickrUserFilterAdapter getUserFilterAdapter() {
        // A new adapter is made from the current user cache on each call, and the field is updated
        // so onListItemClick can compare against it.
        userFilterAdapter = new WickrUserFilterAdapter(WickrUser.getUserCacheList(), getActivity(), true);
        return userFilterAdapter;
    }

    private PartnerUserFilterAdapter getPartnerUserFilterAdapter() {
        PartnerUserFilterAdapter adapter = new PartnerUserFilterAdapter(PartnerUser.getUserCacheList(), getActivity(), true);
        partnerUserFilterAdapter = adapter;
        return adapter;

    }

    private WickrContactBookFilterAdapter getContactBookFilterAdapter() {
        // The contact adapter is created once. Both setFragment and setContactActivity must run
        // before use, and later reloads change its contents in place.
        if(contactFilterAdapter == null) {
            contactFilterAdapter = new WickrContactBookFilterAdapter(
                    contactFetcher.getContacts(),
                    getActivity());

            contactFilterAdapter.setFragment(this);

            contactFilterAdapter.setContactActivity(getActivity());
        }

        return contactFilterAdapter;
    }

    /**
     * Refills the shared contact adapter in place, so every merge adapter that holds it sees the
     * new contacts.
     */
    private void updateContactsAdapter(List<Contact> contacts) {
        contactFilterAdapter.clear();
        contactFilterAdapter.addAll(contacts);
        contactFilterAdapter.notifyDataSetChanged();
    }

    /**
     * A modal progress dialog covers a blocking contact-cache rebuild. The dialog is shown on the
     * UI thread before the worker starts and cannot be dismissed by touching outside it.
     */
    private void reloadContactsWithProgress() {
        final Activity activity = getActivity();
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getResources().getString(R.string.Loading_Contacts));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        new Thread(new Runnable() {
            public void run() {
                // A looper has to be prepared first, so the Handler below binds to this worker
                // thread and not the main one.
                Looper.prepare();

                new Handler() {
                    @Override
                    public void handleMessage(Message mesg) {

                        // The slow cache rebuild runs here on the worker thread; only the adapter
                        // update is posted to the UI thread.
                        contactFetcher.createContactsCache();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateContactsAdapter(contactFetcher.getContacts());
                                // A dialog of a screen that is gone has no window to leave.
                                if (getActivity() != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });

                        // Quitting lets Looper.loop return so the thread ends; without it the
                        // worker would wait on its queue forever.
                        Looper.myLooper().quit();
                    }
                }.sendEmptyMessage(1);

                Looper.loop();
            }
        }).start();
    }

    /**
     * Acts only on the merge adapter in use now, so a later rebuild replaces the adapter this
     * setting was made on.
     */
    public void hideAndroidContactsHeader() {
        friendMergeAdapter.setActive(androidContactsTextView, false);
    }

    public void showAndroidContactsHeader() {
        friendMergeAdapter.setActive(androidContactsTextView, true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Finds which section holds the tapped position, so it can be matched by identity against
        // the current adapters.
        ListAdapter adapter = friendMergeAdapter.getAdapter(position);

        if(!hasClicked) {
            hasClicked = true;

            if(adapter == userFilterAdapter) {
                // The user section comes first, so a merged position inside it is also its own
                // index in userFilterAdapter.
                WickrUser user = userFilterAdapter.getItem(position);

                // The scroll position is saved, the list is rebuilt, and the position is then
                // restored so the list does not jump back to the top.
                int position2 = getListView().getFirstVisiblePosition();
                getListView().setAdapter(getFriendMergeAdapter());
                contactPopup(user);
                getListView().setSelection(position2);

            }

            else if(adapter == partnerUserFilterAdapter) {
                // The item is read through the list's merged adapter, because a partner row's
                // position is offset by the user rows above it.
                PartnerUser user = (PartnerUser) l.getAdapter().getItem(position);


                int position2 = getListView().getFirstVisiblePosition();
                getListView().setAdapter(getFriendMergeAdapter());


                // A partner user with no linked user opens the new-contact popup for that name;
                // this branch does not restore the scroll position.
                if(user.getWickrUser() == null) {
                    contactPopupNew(user.getUserName());

                } else {
                    contactPopup(user.getWickrUser());
                    getListView().setSelection(position2);
                }
            }

            else {
                // Any row outside the two user sections is treated as a phone contact and cast to
                // Contact.
                Contact contact = (Contact) friendMergeAdapter.getItem(position);

                int position2 = getListView().getFirstVisiblePosition();
                getListView().setAdapter(getFriendMergeAdapter());
                searchField.setText(null);
                contactPopupContact(contact);
                getListView().setSelection(position2);
            }
            // The base click handling runs only when this click was accepted.
            super.onListItemClick(l, v, position, id);
        }
    }

    public void contactPopup(WickrUser user) {
        searchField.setText("");

        // Uses the activity's support fragment manager, so the activity must still be attached
        // when this is called.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ContactPopupFragment editNameDialog = new ContactPopupFragment(user);
        editNameDialog.setDismissInterface(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {

                // Dismissing reopens clicks and rebuilds the list so edits made in the popup show,
                // keeping the scroll position.
                hasClicked = false;
                int position = getListView().getFirstVisiblePosition();
                friendMergeAdapter = getFriendMergeAdapter();
                friendMergeAdapter.notifyDataSetChanged();
                ContactManagementFragment.this.setListAdapter(friendMergeAdapter);
                getListView().setSelection(position);
            }
        });

        editNameDialog.show(fm, "fragment_edit_name");
    }

    public void contactPopupNew(String searchText) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        ContactPopupFragment editNameDialog = new ContactPopupFragment(searchText, false);
        editNameDialog.setDismissInterface(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {

                // The popup can close after the fragment has left its activity; the rebuild needs
                // the activity, so it stops here.
                if(getActivity() == null)
                {
                    return;
                }

                hasClicked = false;
                friendMergeAdapter = getFriendMergeAdapter();
                friendMergeAdapter.notifyDataSetChanged();
                ContactManagementFragment.this.setListAdapter(friendMergeAdapter);
            }
        });

        editNameDialog.show(fm, "fragment_edit_name");
    }

    public void contactPopupContact(Contact user) {
        searchField.setText(null);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The list stays disabled while the contact popup is open and is enabled again by its
        // dismiss listener.
        getListView().setEnabled(false);
        ContactPopupFragment editNameDialog = new ContactPopupFragment(user, false);
        editNameDialog.setDismissInterface(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {

                hasClicked = false;
                getListView().setEnabled(true);
                friendMergeAdapter = getFriendMergeAdapter();
                friendMergeAdapter.notifyDataSetChanged();
                ContactManagementFragment.this.setListAdapter(friendMergeAdapter);
            }
        });

        editNameDialog.show(fm, "fragment_edit_name");
    }

    /**
     * All three sections filter asynchronously. Only the contact filter has a listener: when it
     * finishes, it builds a new merge adapter around the contact adapter's filteredList.
     */
    public void filterBothAdapters(CharSequence s) {
        userFilterAdapter.getFilter().filter(s);
        partnerUserFilterAdapter.getFilter().filter(s);

        contactFilterAdapter.getFilter().filter(s,
                new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        MergeAdapter tempMergeAdapter = new MergeAdapter();
                        tempMergeAdapter.addAdapter(userFilterAdapter);
                        tempMergeAdapter.addAdapter(partnerUserFilterAdapter);
                        tempMergeAdapter.addView(androidContactsTextView);
                        // filteredList is a separate adapter from contactFilterAdapter, so it
                        // needs the activity set before it goes into the list.
                        contactFilterAdapter.filteredList.setContactActivity(getActivity());
                        tempMergeAdapter.addAdapter(contactFilterAdapter.filteredList);
                        tempMergeAdapter.addView(customSearchTextView);
                        // Assigning the field keeps later rebuilds, header toggles and click
                        // lookups working on this filtered adapter.
                        friendMergeAdapter = tempMergeAdapter;
                        ContactManagementFragment.this.setListAdapter(friendMergeAdapter);
                    }
                });
    }
}
