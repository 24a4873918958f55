/*
 * Settings screen that keeps a list fragment in R.id.settings_container and opens at most one
 * detail page on top of it. switchFragments takes a WickrSettingsFragmentType, adds the matching
 * detail fragment, hides the list and sets the action-bar title. The list is always taken to be
 * the first fragment the manager reports. backAction reverses this: it removes the detail page,
 * shows the list and puts back the "Settings" title. The back key and the home/up button both lead
 * to backAction, and a static okToHome flag lets other code block the home/up path.
 */
package com.lanbetro.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;
import com.axeso5.messenger.R;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.lanbetro.gui.fragments.WickrAboutFragment;
import com.lanbetro.gui.fragments.WickrAccountsFragment;
import com.lanbetro.gui.fragments.WickrAutoLockFragment;
import com.lanbetro.gui.fragments.WickrDefaultDestructFragment;
import com.lanbetro.gui.fragments.WickrFindFriendsFragment;
import com.lanbetro.gui.fragments.WickrIDConnectFragment;
import com.lanbetro.gui.fragments.WickrInviteFriendFragment;
import com.lanbetro.gui.fragments.WickrNotificationFragment;
import com.lanbetro.gui.fragments.WickrPrivacyManFragment;
import com.lanbetro.gui.fragments.WickrSettingsListFragment;
import com.lanbetro.gui.fragments.WickrShredderFragment;
import com.lanbetro.wickr.WickrSession;

public class WickrSettingsActivity extends WickrSherlockFragmentActivity {

    /**
     * Set only on a fresh start; after recreation it stays null and the list is reached through
     * the fragment manager instead.
     */
    private WickrSettingsListFragment settingsListFragment = null;
    /**
     * Holds the list when the list is on top, the open detail page otherwise, or null once the
     * back stack empties. switchFragments only opens a page when this is null or the list.
     */
    private Fragment currentDetailFragment = null;

    /**
     * Static, so one value is shared by every instance for the life of the process and survives
     * recreation of the activity.
     */
    private static boolean okToHome = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate sets hasError when its active-session check fails; then no layout,
        // fragments or listeners are set up here.
        if (!hasError) {

            setContentView(R.layout.activity_settings_phone);

            if (savedInstanceState == null) {
                settingsListFragment = new WickrSettingsListFragment();
                currentDetailFragment = settingsListFragment;
            } else {
                // After recreation the manager has re-added the fragments, and the one it finds
                // for the container becomes the current page.
                currentDetailFragment = getSupportFragmentManager().findFragmentById(R.id.settings_container);
                // The list comes back shown, so it is hidden again under an open detail page.
                if (!(currentDetailFragment instanceof WickrSettingsListFragment)) {
                    getSupportFragmentManager().beginTransaction().hide(getSupportFragmentManager().getFragments().get(0)).commit();
                }
            }

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The home icon is not shown, but home-as-up stays enabled, so the up arrow still
            // sends android.R.id.home.
            getSupportActionBar().setDisplayShowHomeEnabled(false);

            if (savedInstanceState == null) {
                // The list is only added on a fresh start; on recreation the manager restores it,
                // and adding it again would put a second list in the container.
                getSupportFragmentManager().beginTransaction().add(R.id.settings_container, settingsListFragment).commit();
            }

            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

                @Override
                public void onBackStackChanged() {
                    // When the back stack empties, the title is reset and the current page becomes
                    // null, which switchFragments treats like the list being on top.
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        setActionBarTitle(getResources().getString(R.string.Settings));
                        currentDetailFragment = null;
                    }
                }
            });
        }
    }


    public static boolean isOkToGoHome() {
        return okToHome;
    }


    public static void setOkToGoHome(boolean ok) {
        WickrSettingsActivity.okToHome = ok;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {

            case android.R.id.home:
                // While okToHome is false the click is returned unconsumed and backAction does not
                // run.
                if (!isOkToGoHome()) {
                    ret = false;
                } else {
                    backAction();
                    ret = true;
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);

        }
        return ret;
    }


    @Override
    public void onBackPressed() {
        //do nothing - back is handled in onKeyDown and by the up nav button
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key then goes on to the superclass, whose back-key branch calls onBackPressed, which
        // this class overrides to do nothing, and returns true. The back key does not check
        // okToHome.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backAction();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * List on top: the base onBackPressed runs. Detail page on top: it is removed and the list is
     * shown again. When currentDetailFragment is null nothing happens.
     */
    private void backAction() {
        if (currentDetailFragment != null) {
            if (WickrSettingsListFragment.class.isInstance(currentDetailFragment)) {
                // Calls the superclass onBackPressed directly, skipping the no-op override in this
                // class.
                super.onBackPressed();
            } else {
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove(currentDetailFragment);

                // Example: the list was added first and a detail page second, so get(0) is the
                // list. The list becomes current and is shown in the same transaction that removes
                // the page.
                currentDetailFragment = manager.getFragments().get(0);
                trans.show(manager.getFragments().get(0));
                setActionBarTitle(getResources().getString(R.string.Settings));
                trans.commit();
            }
        }
    }


    /**
     * Opens a page only when none is open, so a second call while a page is showing is ignored.
     * WICKR_SETTING_LOGOUT reaches the default branch, leaves fragmentToPush null, and nothing
     * changes.
     */
    public void switchFragments(WickrSettingsFragmentType fragmentType) {
        if (currentDetailFragment == null || currentDetailFragment instanceof WickrSettingsListFragment) {
            Fragment fragmentToPush = null;

            switch (fragmentType) {
                case WICKR_SETTING_ABOUT:
                    fragmentToPush = new WickrAboutFragment();
                    setActionBarTitle(getResources().getString(R.string.Privacy_and_Support));
                    break;
                case WICKR_SETTING_ACCOUNT:
                    // All SuperCardToasts on screen are cancelled before the account page and the
                    // block/allow page open.
                    SuperCardToast.cancelAllSuperCardToasts();
                    fragmentToPush = new WickrAccountsFragment();
                    // This page's title is the active session's partner user name, not a string
                    // resource.
                    setActionBarTitle(WickrSession.getActiveSession().getPartnerUserName());
                    break;

                case WICKR_SETTING_IDCONNECT:
                    // Title is the app_master string followed by " ID Connect".
                    setActionBarTitle(getString(R.string.app_master) + " ID Connect");
                    fragmentToPush = new WickrIDConnectFragment();
                    break;
                case WICKR_SETTING_AUTOLOCK:
                    fragmentToPush = new WickrAutoLockFragment();
                    setActionBarTitle(getResources().getString(R.string.Auto_logout));
                    break;
                case WICKR_SETTING_BLOCKALLOW:
                    SuperCardToast.cancelAllSuperCardToasts();
                    fragmentToPush = new WickrPrivacyManFragment();
                    // Title joins the Block and Allow_List strings with a slash.
                    setActionBarTitle(getResources().getString(R.string.Block) + "/" + getResources().getString(R.string.Allow_List));
                    break;
                case WICKR_SETTING_DESTRUCTION:
                    setActionBarTitle(getResources().getString(R.string.Default_destruction));
                    fragmentToPush = new WickrDefaultDestructFragment();
                    break;
                case WICKR_SETTING_FINDINVITE:
                    setActionBarTitle(getResources().getString(R.string.Friend_finder));
                    fragmentToPush = new WickrFindFriendsFragment();
                    break;
                case WICKR_SETTING_NOTIFICATIONS:
                    setActionBarTitle(getResources().getString(R.string.Notifications));
                    fragmentToPush = new WickrNotificationFragment();
                    break;
                case WICKR_SETTING_SHREDDER:
                    setActionBarTitle(getResources().getString(R.string.Secure_shredder));
                    fragmentToPush = new WickrShredderFragment();
                    break;
                case WICKR_INVITE_FRIEND:
                    setActionBarTitle(getResources().getString(R.string.Invite_Friends));
                    fragmentToPush = new WickrInviteFriendFragment();
                    break;
                default:
                    break;
            }

            // add, rather than replace, keeps the list fragment alive and hidden, so backAction
            // can show it again without rebuilding it.
            if (fragmentToPush != null) {
                currentDetailFragment = fragmentToPush;
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction trans = manager.beginTransaction();

                trans.add(R.id.settings_container, fragmentToPush);
                trans.hide(manager.getFragments().get(0));
                trans.commit();
            }
        }
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }
}
