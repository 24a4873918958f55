/*
 * Shows the settings menu as a list whose rows come from the settings_entries string array, draws
 * four of those rows as disabled section headers, and opens the matching settings screen when a
 * row is tapped. The row texts are copied once in onActivityCreated. updatePrivacyDisplay then
 * sets the block-list row to either the block or the allow label, based on the session's privacy
 * list type, and builds a new adapter. That refresh runs again on every resume and whenever the
 * fragment becomes visible, so the label follows changes made elsewhere. onListItemClick turns a
 * tapped position into a fragment type and hands it to the hosting settings activity.
 */
package com.lanbetro.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.WickrSettingsActivity;
import com.lanbetro.gui.WickrSettingsFragmentType;
import com.lanbetro.wickr.WickrPrivacyType;
import com.lanbetro.wickr.WickrSession;

import java.util.ArrayList;

/**
 * This fragment displays the list of choices for the wickr settings 
 */
public class WickrSettingsListFragment extends WickrSherlockListFragment {
    
    /**
     * Fixed row indexes into settings_entries. The adapter and the click switch both key on these
     * numbers, so adding or reordering an entry in the array means shifting these constants to
     * match.
     */
    private final static int POSITION_WICKR_GENERAL_HEADER = 0;
    private final static int POSITION_WICKR_ACCOUNT = 1;
    private final static int POSITION_WICKR_ID_CONNECT = 2;
    private final static int POSITION_WICKR_NOTIFICATIONS = 3;
    private final static int POSITION_WICKR_SECURE_SHREDDER = 4;
    private final static int POSITION_WICKR_AUTO_LOGOUT = 5;
    private final static int POSITION_WICKR_CONTACTS_HEADER = 6;
    private final static int POSITION_WICKR_FRIEND_FINDER = 7;
    private final static int POSITION_WICKR_BLOCK_LIST = 8;
    private final static int POSITION_WICKR_MESSAGES_HEADER = 9;
    private final static int POSITION_WICKR_DEFAULT_DESTRUCTION = 10;
    private final static int POSITION_WICKR_ABOUT_HEADER = 11;
    private final static int POSITION_WICKR_SUPPORT = 12;

    
    /**
     * Replaced by a new instance on every updatePrivacyDisplay call.
     */
    private ArrayAdapter<String> adapter = null;
    /**
     * Mutable copy of the string array, so that the block-list row text can be replaced in place.
     * The adapter is built directly over this list.
     */
    private ArrayList<String> settingsChoices = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_list, container, false);
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the host activity reported an error, no list or adapter is created. The resume and
        // visibility handlers check the same flag before refreshing.
        if (activityHasError == false) {
            settingsChoices = new ArrayList<String>();
            // getStringArray returns a fixed array, so its entries are copied into the list that
            // the adapter wraps.
            String[] settingChoiceArray = getResources().getStringArray(R.array.settings_entries);
            for (String oneSettingString : settingChoiceArray) {
                settingsChoices.add(oneSettingString);
            }
//            update for blocked list
            updatePrivacyDisplay();
        }
    }
    
//    called when the blocked page has changed
    private void updatePrivacyDisplay() {
//        show block list or allow list text depending on the privacy mode
        if (WickrSession.getActiveSession().getPrivacyList().getType()==WickrPrivacyType.WICKR_PRIVACY_BLACK) {
            // Only position 8 is rewritten, and the other rows keep the array text. Any privacy
            // type other than the black type shows the allow label.
            settingsChoices.set(POSITION_WICKR_BLOCK_LIST, getResources().getString(R.string.Block_List));
        }
        else {
            settingsChoices.set(POSITION_WICKR_BLOCK_LIST, getResources().getString(R.string.Allow_List));
        }
        // A fresh adapter is made on each call instead of notifying the old one. It declares two
        // view types, so header rows and item rows are recycled separately.
        adapter = new ArrayAdapter<String>(getActivity(), 
                android.R.layout.simple_list_item_1,
        		settingsChoices) {
        	
        	private static final int VIEW_TYPE_HEADER = 0;
        	private static final int VIEW_TYPE_ITEM = 1;
        	
            @Override
            public int getViewTypeCount() {
                // item + header
                return 2;
            }
            
            // Positions 0, 6, 9 and 11 are headers. Every other position, including any beyond 12,
            // is a normal item.
            @Override
            public int getItemViewType(int position) {
                switch (position) {
	                case POSITION_WICKR_MESSAGES_HEADER:
	                case POSITION_WICKR_ABOUT_HEADER:
	                case POSITION_WICKR_CONTACTS_HEADER:
	                case POSITION_WICKR_GENERAL_HEADER: {
	                	return VIEW_TYPE_HEADER;
	                }
	                default : return VIEW_TYPE_ITEM;
            	}
            }

        	// Returning false for headers keeps the list view from making them clickable.
        	// onListItemClick also ignores those positions.
        	@Override
        	public boolean isEnabled(int position) {
                switch (position) {
	                case POSITION_WICKR_CONTACTS_HEADER:
	                case POSITION_WICKR_MESSAGES_HEADER:
	                case POSITION_WICKR_ABOUT_HEADER:
	                case POSITION_WICKR_GENERAL_HEADER: {
	                	return false;
	                }
	                default : return true;
            	}
        	}

        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {

            	View result = convertView;
            	
                // A non-null convertView is reused as is. Because rows are split by view type, a
                // recycled view comes from the same layout, so the headerText or text1 lookup
                // finds its view.
                switch(getItemViewType(position)) {
                case VIEW_TYPE_HEADER :
                	if (result == null) {
                		result = getActivity().getLayoutInflater().inflate(R.layout.item_settings_header, parent, false);
                	}
                    TextView headerText = (TextView) result.findViewById(R.id.headerText);
                    headerText.setText(getItem(position));
                    break;
                // The default label sits with VIEW_TYPE_ITEM, so any unexpected type is drawn as a
                // normal row.
                default: case VIEW_TYPE_ITEM :
                	if (result == null) {
                		result = getActivity().getLayoutInflater().inflate(R.layout.item_settings, parent, false);
                	}
                    TextView choice = (TextView) result.findViewById(android.R.id.text1);
                    choice.setText(getItem(position));
                     break;
                }
                return result;
            }
        };

        // Replacing the adapter redraws every row with the updated block or allow label.
        setListAdapter(adapter);    	
    }
    
//    update privacy list
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!activityHasError) {
	        // onHiddenChanged fires on both hide and show. The refresh runs only when the fragment
	        // has just become visible.
	        if (!isHidden()) {
	            updatePrivacyDisplay();
	        }
        }
    }
    
//    update privacy list
    @Override
    public void onResume() {
        super.onResume();
        if (!activityHasError) {
	        updatePrivacyDisplay();
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
//        activate the setting based on the choice
        WickrSettingsActivity activity = (WickrSettingsActivity)getActivity();
        // Headers and any position without a case leave this null, so nothing happens. For
        // example, position 8 opens the block/allow screen, and position 12 maps to
        // WICKR_SETTING_ABOUT.
        WickrSettingsFragmentType settingType = null;
        switch (position) {
            case POSITION_WICKR_GENERAL_HEADER: {
                break;
            }
            case POSITION_WICKR_ACCOUNT: {
                settingType = WickrSettingsFragmentType.WICKR_SETTING_ACCOUNT;
                break;
            }
            case POSITION_WICKR_ID_CONNECT: {
                settingType = WickrSettingsFragmentType.WICKR_SETTING_IDCONNECT;
                break;
            }
            case POSITION_WICKR_NOTIFICATIONS: {
                settingType = WickrSettingsFragmentType.WICKR_SETTING_NOTIFICATIONS;
                break;
            }
            case POSITION_WICKR_SECURE_SHREDDER: {
                settingType = WickrSettingsFragmentType.WICKR_SETTING_SHREDDER;
                break;
            }
            case POSITION_WICKR_AUTO_LOGOUT: {
                settingType = WickrSettingsFragmentType.WICKR_SETTING_AUTOLOCK;
                break;
            }
            case POSITION_WICKR_FRIEND_FINDER: {
                settingType = WickrSettingsFragmentType.WICKR_SETTING_FINDINVITE;
                break;
            }
            case POSITION_WICKR_BLOCK_LIST: {
                settingType = WickrSettingsFragmentType.WICKR_SETTING_BLOCKALLOW;
                break;
            }
            case POSITION_WICKR_DEFAULT_DESTRUCTION: {
                settingType = WickrSettingsFragmentType.WICKR_SETTING_DESTRUCTION;
                break;
            }
            case POSITION_WICKR_ABOUT_HEADER: {
                break;
            }
            case POSITION_WICKR_SUPPORT: {
                settingType = WickrSettingsFragmentType.WICKR_SETTING_ABOUT;
                break;
            }
            default:
                break;
        }
        if (settingType != null) {
            // The cast above requires the host to be a WickrSettingsActivity, which performs the
            // actual fragment swap.
            activity.switchFragments(settingType);
        }
    }
}
