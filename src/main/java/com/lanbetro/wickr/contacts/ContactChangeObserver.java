package com.lanbetro.wickr.contacts;

import android.database.ContentObserver;

/**
 * Observes database changes in the contact list, which will mean the ContactFetcher
 * cache is rebuilt.
 *
 */
public class ContactChangeObserver extends ContentObserver
{
    /**
     * Static, so it is shared by all observers. Set on any change and cleared by
     * ContactFetcher.createContactsCache when it rebuilds.
     */
    public static boolean hasChanged = false;

    public ContactChangeObserver()
    {
        // With no handler, onChange runs directly on the notifying thread.
        super( null );
    }

    @Override
    public void onChange( boolean selfChange )
    {
        hasChanged = true;
    }

}
