/*
 * Shows the device's contacts as a list for sending invites, and switches between a phone-number
 * list and an email list through a radio group. setMode rebuilds the adapter, choice mode and
 * row-click handler for the chosen list, and records the choice in modeType. onCreateOptionsMenu
 * and onOptionsItemSelected read modeType: in phone mode tapping a row invites that one contact at
 * once, while in email mode rows are ticked and the send menu item invites every ticked contact
 * through WCInviteMethods. A connectivity receiver is registered in onResume and removed in
 * onPause, and when the fragment is opened with the isWizard argument it also drives the wizard's
 * next button.
 */
package com.lanbetro.gui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.axeso5.messenger.R;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.lanbetro.gui.WickrWizardActivity;
import com.lanbetro.gui.listadapters.WickrFriendsAdapter;
import com.lanbetro.helpers.WCInviteMethods;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.contacts.Contact;
import com.lanbetro.wickr.contacts.ContactFetcher;

import java.util.ArrayList;

public class WickrInviteFriendFragment extends WickrSherlockFragment implements DialogInterface.OnClickListener{
    public static enum WickrUserFilterMode
    {
        WICKR_CONTACT_PHONE, WICKR_CONTACT_EMAIL
    };
    WickrFriendsAdapter contactAdapter;
    private ContactFetcher contactFetcher = null;
    private RadioGroup mutiloption = null;
    /**
     * 0 while the phone list is shown and 1 for the email list; only setMode sets it, and it
     * decides both the menu and the invite method.
     */
    int modeType = 0;
    ListView list;
    private boolean isWizard = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_invite_friends, container, false);
        setHasOptionsMenu(true);



        return rootView;

    }

    private Button nextButton;

    @Override
    public void onPause()
    {
        super.onPause();
        // This must mirror the registration in onResume, because Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered. Pending
        // card toasts are cancelled too so they do not outlive the screen.
        getActivity().unregisterReceiver(mConnReceiver);
        SuperCardToast.cancelAllSuperCardToasts();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the inherited activityHasError flag is set, no views or listeners are wired up and
        // the fragment stays inert.
        if (activityHasError)
            return;
        list = (ListView) getActivity().findViewById(R.id.listView1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox chBox = (CheckBox) view.findViewById(R.id.checkBox1);
                if(chBox.isChecked()){
                    chBox.setChecked(false);
                }else{
                    chBox.setChecked(true);
                }
            };
        });
        contactFetcher = ContactFetcher.getInstance();
        // Arguments are optional; without them, or without the isWizard key, the fragment runs
        // outside the wizard.
        if (getArguments() != null)
            isWizard = getArguments().getBoolean("isWizard", false);
        if (isWizard)
        {

            // Wizard mode assumes the host is a WickrWizardActivity, and the cast fails for any
            // other activity. The activity's nextButton is made visible and each tap advances the
            // wizard.
            final WickrWizardActivity activity = (WickrWizardActivity) getActivity();
            activity.setActionBarTitle(getResources().getString(R.string.Invite_Friends));

            nextButton = (Button) getActivity().findViewById(R.id.nextButton);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.advanceWizard();
                }
            });
        }

        // The phone list is the starting mode, so the list is filled and clickable before the
        // radio group reports any change.
        setMode(WickrUserFilterMode.WICKR_CONTACT_PHONE);

        mutiloption = (RadioGroup)getActivity().findViewById(R.id.idSelectionSegmentGroup);
        mutiloption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if(checkedId == R.id.WickrPhoneNo )
                {
                    setMode(WickrUserFilterMode.WICKR_CONTACT_PHONE);
                }
                else
                {
                    setMode(WickrUserFilterMode.WICKR_CONTACT_EMAIL);

                }
                // Rebuilding the menu makes onCreateOptionsMenu run again with the new modeType,
                // which adds or drops the send item.
                getActivity().supportInvalidateOptionsMenu();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.sendInvite)
            return super.onOptionsItemSelected(item);
        // This is reachable only in email mode, because the sendInvite item is inflated only when
        // modeType is 1. The adapter's mChecked flags are walked by position; for example, flags
        // {true, false, true} select items 0 and 2.
        ArrayList<Contact> SelectedContact = new ArrayList<Contact>();
        Boolean[] chekedarray = contactAdapter.mChecked;
        int size = chekedarray.length;
        for(int i = 0 ; i < size; i++)
        {
            Boolean val = chekedarray[i];
            if(val == true)
            {
                SelectedContact.add(contactAdapter.getItem(i));
            }
        }
        // An empty selection only shows a toast and sends nothing.
        if(SelectedContact.size()<=0)
        {
            Toast.makeText(getActivity().getBaseContext(),"Select at least one contact to invite ",Toast.LENGTH_SHORT).show();
        }
        else
        {
            WCInviteMethods inviteMethods = new WCInviteMethods();
            if(modeType == 0)
            {
                inviteMethods.sendInviteByPhoneno(getActivity(), SelectedContact);
            }
            else
            {
                inviteMethods.sendInviteByEmail(getActivity(), SelectedContact);
            }
            // After sending, the row CheckBoxes in the list view are unticked, ready for the next
            // selection.
            removeAllChecks((ViewGroup)list);
        }
        return super.onOptionsItemSelected(item);
    }


    // Unchecks every CheckBox in the hierarchy; children that are not CheckBoxes are searched as ViewGroups.
    private void removeAllChecks(ViewGroup viewGroup) {

        View view = null;
        for(int i =0; i<viewGroup.getChildCount();i++ )
        {
            try
            {
                // Each child is first tried as a CheckBox. Any other view throws
                // ClassCastException into the catch, where it is searched as a ViewGroup, and a
                // leaf view that is neither fails that cast too and is skipped.
                view = viewGroup.getChildAt(i);
                CheckBox vw = ((CheckBox)view);
                vw.setChecked(false);
            }
            catch(Exception e)
            {
                try
                {
                    removeAllChecks((ViewGroup)view);
                }
                catch(Exception ee)
                {

                }
            }

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    com.actionbarsherlock.view.MenuInflater inflater)
    {
        if (activityHasError)
            return;
        // The send item is added only for the email list; the phone list sends on tap and needs no
        // menu.
        if(modeType == 1)
            inflater.inflate(R.menu.invite_friend, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private BroadcastReceiver mConnReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // This fires on every connectivity change broadcast, whether the network went up or
            // down, and leaves the decision about showing a message to
            // WickrUtil.showOfflineModeMessage.
            WickrUtil.showOfflineModeMessage(getActivity());

        }
    };

    private void setMode(WickrUserFilterMode mode)
    {
        // Phone mode uses single-choice rows with the adapter flag false, and each tap sends an
        // invite for just the tapped contact straight away.
        if (mode == WickrUserFilterMode.WICKR_CONTACT_PHONE)
        {
            modeType = 0;
            contactAdapter = new WickrFriendsAdapter(contactFetcher.getPhoneNumberContact(), getActivity(), android.R.layout.simple_list_item_single_choice, false);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Contact oneContact = contactAdapter.getItem(position);

                        WCInviteMethods inviteMethods = new WCInviteMethods();
                        ArrayList<Contact> temp = new ArrayList<Contact>();
                        temp.add(oneContact);
                        inviteMethods.sendInviteByPhoneno(getActivity(), temp);

                }
            });
        }
        else
        {
            // Email mode uses multiple-choice rows, and a tap flips the row's checkBox1 so the
            // selection can be sent later from the menu.
            modeType = 1;
            contactAdapter = new WickrFriendsAdapter(contactFetcher.getEmailContact(), getActivity(), android.R.layout.simple_list_item_multiple_choice, true);
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    CheckBox chBox = (CheckBox) view.findViewById(R.id.checkBox1);
                    if(chBox.isChecked()){
                        chBox.setChecked(false);
                    }else{
                        chBox.setChecked(true);
                    }
                }
            });
        }
        // A fresh adapter replaces the previous one, so ticks made in the other mode are not
        // carried over.
        list.setAdapter(contactAdapter);

    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
    @Override public void onResume()
    {
        super.onResume();
        // The receiver is registered on every resume and removed on every pause, so it is active
        // only while the fragment is in the foreground. CONNECTIVITY_ACTION is a sticky broadcast,
        // so the receiver can be called right after registering.
        getActivity().registerReceiver(mConnReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

}
