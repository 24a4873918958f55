package com.lanbetro.gui;

/**
 * Settings pages passed to WickrSettingsActivity.switchFragments. WICKR_SETTING_LOGOUT has no case
 * there, so it opens no page.
 */
public enum WickrSettingsFragmentType {
		
	/** Fragment to configure account settings. */
	WICKR_SETTING_ACCOUNT,
	
	WICKR_SETTING_IDCONNECT,

	/** Fragment to configure find/invite settings. */
	WICKR_SETTING_FINDINVITE, 

	/** Fragment to configure notification settings. */
	WICKR_SETTING_NOTIFICATIONS, 

	/** Fragment to configure shredder settings. */
	WICKR_SETTING_SHREDDER, 

	/** Fragment to configure block/allow list settings. */
	WICKR_SETTING_BLOCKALLOW, 

	/** Fragment to configure default destruct settings. */
	WICKR_SETTING_DESTRUCTION, 

	/** Fragment to configure auto-lock settings. */
	WICKR_SETTING_AUTOLOCK, 

	/** Fragment to configure about settings. */
	WICKR_SETTING_ABOUT, 

	WICKR_INVITE_FRIEND, 
	
	/** Logout setting. */
	WICKR_SETTING_LOGOUT

}
