/*
 * Reads the device contacts provider and groups its phone and email rows into Contact objects
 * keyed by contact id. One instance is made by getAndInitializeInstance and held statically;
 * getInstance returns it, or null before that call. fetchAll replaces the shared map, merges phone
 * numbers and then email addresses into it, and copies the values out. createContactsCache stores
 * that list and rebuilds it only when it is absent or ContactChangeObserver has flagged a change.
 * getPhoneNumberContact and getEmailContact also replace the shared map, so they return fresh
 * lists without touching the cache.
 */
package com.lanbetro.wickr.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.CursorLoader;

import com.lanbetro.wickr.WickrUtil;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches all contact data for the Android device
 *
 */
@SuppressLint("InlinedApi")
public class ContactFetcher
{
    /**
     * Set by the first getAndInitializeInstance call; later calls keep the first context.
     */
    private static ContactFetcher mInstance = null;

    /**
     * Maps contact id to its Contact, so several provider rows with one id merge into a single
     * object; each fetch method swaps in a new empty map before filling it.
     */
    private ConcurrentHashMap<String, Contact> contactHashMap;

    /**
     * Last list built by fetchAll; null means not built yet, either at start or after reset.
     */
    private ArrayList<Contact> cachedArrayList;

    private Context context;

    @SuppressLint("InlinedApi")
    private static final String[] emailFieldsToSelect =
            {
                    Email.CONTACT_ID,
                    Email.DISPLAY_NAME,
                    Email.DATA
            };

    private ContactFetcher(Context c)
    {
        context = c;
    }

    /**
     * Returns ContactFetcher
     *
     * @return null if it is not initialized
     */
    public static ContactFetcher getInstance()
    {
        return mInstance;
    }

    /**
     * Initialize the ContactFetcher instance
     *
     * @param context Context to be used
     *
     * @return instance
     */
    public static ContactFetcher getAndInitializeInstance(Context context)
    {
        // Once an instance exists, the context passed here is ignored.
        if (mInstance == null)
        {
            mInstance = new ContactFetcher(context);
        }

        return mInstance;
    }


    /**
     * Grab all contact data
     *
     * @return a collection of all the data
     */
    private synchronized ArrayList<Contact> fetchAll()
    {
    	// Phone rows run first, so a contact with a number is created with the name from its phone
    	// row, and email rows for the same id then add to that object.
    	contactHashMap = new ConcurrentHashMap<String, Contact>();

        getOnlyPhoneNo();

        loadEmailAddresses();

        // The values are copied into a list in the map's iteration order, which is not sorted.
        ArrayList<Contact> listContacts = new ArrayList(contactHashMap.values());

        return listContacts;
    }

    /**
     * Grab only contact data with a phone number associated with it
     *
     * @return a collection of contects with phone numbers
     */
    public ArrayList<Contact> getPhoneNumberContact()
    {
        contactHashMap = new ConcurrentHashMap<String, Contact>();

        getOnlyPhoneNo();

        ArrayList<Contact> listContacts = new ArrayList(contactHashMap.values());

        return listContacts;
    }

    /**
     * Gets the email addresses list
     *
     * @return list of contacts
     */
    public ArrayList<Contact> getEmailContact()
    {
        contactHashMap = new ConcurrentHashMap<String, Contact>();

        getOnlyEmailAddresses();

        ArrayList<Contact> listContacts = new ArrayList(contactHashMap.values());

        return listContacts;
    }

    /**
     * Return the cached contacts, building the cache if needed
     *
     * @return list of contacts
     */
    public ArrayList<Contact> getContacts()
    {
        // When a cache already exists, a pending ContactChangeObserver change is not applied here;
        // only createContactsCache checks the flag.
        if (cachedArrayList == null)
        {
            createContactsCache();
        }

        return (cachedArrayList);
    }

    /**
     * Create the cache we use to store the contact data locally
     */
    public synchronized void createContactsCache()
    {
        // The flag is cleared before fetching, so a change reported while fetchAll runs sets it
        // again and makes the next call rebuild.
        if (cachedArrayList == null || ContactChangeObserver.hasChanged)
        {
            ContactChangeObserver.hasChanged = false;
            cachedArrayList = fetchAll();
        }
    }

    /**
     * Reset the local cache to null
     */
    public void reset()
    {
        // The next getContacts call then rebuilds the list through createContactsCache.
        cachedArrayList = null;
    }

    /**
     * Retrieve contact details for phone numbers
     */
    private void getOnlyPhoneNo()
    {
        // Null selection, arguments and sort order request every phone row; loadInBackground runs
        // the query on the calling thread.
        CursorLoader cursorLoader = new CursorLoader(context,
                Phone.CONTENT_URI,
                getPhoneFields(),
                null,
                null,
                null);

        Cursor c = cursorLoader.loadInBackground();

        // Stays 0 below API 16, where the column is neither requested nor read.
        int NormalizeNO = 0;
        try
        {
            if (Build.VERSION.SDK_INT >= 16)
            {
                NormalizeNO = c.getColumnIndex(Phone.NORMALIZED_NUMBER);
            }
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
        }

        int phoneColumnIndex = c.getColumnIndex(Phone.DATA1);
        int contactNameIndex = c.getColumnIndex(Phone.DISPLAY_NAME);
        int contactIDIndex = c.getColumnIndex(Phone.CONTACT_ID);

        // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop body
        // never runs.
        c.moveToFirst();

        while (!c.isAfterLast())
        {
            String contactNumber = c.getString(phoneColumnIndex);
            String contactName = c.getString(contactNameIndex);
            String phoneContactID = c.getString(contactIDIndex);

            String normalizeNumber = null;
            if (Build.VERSION.SDK_INT >= 16)
            {
                normalizeNumber = c.getString(NormalizeNO);
            }

            // A row with no contact name shows its raw number string instead.
            String displayName = contactName;
            if (displayName == null)
                displayName = contactNumber;

            Contact con = contactHashMap.get(phoneContactID);

            // Numbers starting with "#" are skipped. When an id appears again, its number is
            // added to the earlier Contact for that id.
            if (contactNumber != null && displayName != null && !contactNumber.startsWith("#"))
            {
                if (con == null)
                {
                    con = new Contact(phoneContactID, contactName, displayName);

                    contactHashMap.put(phoneContactID, con);
                }

                // The provider's normalized number is used when present; otherwise the raw number
                // goes through WickrUtil.checkForCountryCode and is added only when that returns
                // non-null.
                if (Build.VERSION.SDK_INT >= 16 && normalizeNumber != null)
                {
                    if (normalizeNumber != null)
                    {
                        con.addNumber(normalizeNumber);
                    }
                }
                else if (contactNumber != null)
                {
                    String phoneNumber = WickrUtil.checkForCountryCode(contactNumber);
                    if (phoneNumber != null)
                    {
                        con.addNumber(phoneNumber);
                    }
                }
            }
            c.moveToNext();
        }
        // Closed after the loop, since the cursor is owned by this method.
        c.close();
    }

    /**
     * Retrieve contact details for email address
     */
    private void getOnlyEmailAddresses()
    {
        // The display-name column is named through ContactsContract.Contacts, and the cursor is
        // read with the same constant below.
        String[] PROJECTION = new String[]
                {
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.DATA,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID
                };

        CursorLoader cursorLoader = new CursorLoader(context,
                Email.CONTENT_URI,
                PROJECTION,
                null,
                null,
                null);

        Cursor c = cursorLoader.loadInBackground();

        // Email.DATA1 and Email.DATA name the same column, so this finds the projected address
        // column.
        int emailColumnIndex = c.getColumnIndex(Email.DATA1);
        int contactNameIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int contactIDIndex = c.getColumnIndex(Email.CONTACT_ID);

        c.moveToFirst();

        while (!c.isAfterLast())
        {
            String contactAddress = c.getString(emailColumnIndex);
            String contactName = c.getString(contactNameIndex);
            String emailContactID = c.getString(contactIDIndex);

            String displayName = contactName;
            if (displayName == null)
                displayName = contactAddress;

            // Rows with the same id add their address to one contact, so every address per id
            // is kept.
            if (contactAddress != null && displayName != null)
            {
                Contact con = contactHashMap.get(emailContactID);
                if (con == null)
                {
                    con = new Contact(emailContactID, contactName, displayName);

                    contactHashMap.put(emailContactID, con);
                }

                // Every row that passes the check adds its address, so a contact with two
                // addresses ends with both in emails and a weight of 2.
                con.addEmail(contactAddress);

            }

            c.moveToNext();
        }

        c.close();
    }

    /**
     * Retrieve contact details for email address, merging them into existing contacts
     */
    private void loadEmailAddresses()
    {
        // Unlike getOnlyEmailAddresses, rows are not filtered on a null address or name, so every
        // email row reaches addEmail.
        CursorLoader cursorLoader = new CursorLoader(context,
                Email.CONTENT_URI,
                emailFieldsToSelect,
                null,
                null,
                null);

        Cursor c = cursorLoader.loadInBackground();

        int emailColumnIndex = c.getColumnIndex(Email.DATA1);
        int contactNameIndex = c.getColumnIndex(Email.DISPLAY_NAME);
        int contactIDIndex = c.getColumnIndex(Email.CONTACT_ID);

        c.moveToFirst();
        while (!c.isAfterLast())
        {
            String contactAddress = c.getString(emailColumnIndex);
            String contactName = c.getString(contactNameIndex);
            String emailContactID = c.getString(contactIDIndex);

            String displayName = contactName;
            if (displayName == null)
                displayName = contactAddress;

            // Contacts created from phone rows are found here by the same id, so a person with
            // both a number and an address ends as one Contact keeping the name from the phone
            // row.
            Contact con = contactHashMap.get(emailContactID);

            if (con == null)
            {
                con = new Contact(emailContactID, contactName, displayName);
                contactHashMap.put(emailContactID, con);
            }

            con.addEmail(contactAddress);

            c.moveToNext();
        }

        c.close();
    }

    /**
     * NORMALIZED_NUMBER is included only from API 16, matching the version checks in
     * getOnlyPhoneNo that look up and read that column.
     */
    private static final String[] getPhoneFields()
    {
        String[] outputStrings;
        if (Build.VERSION.SDK_INT >= 16)
        {
            outputStrings = new String[]{
                    Phone.CONTACT_ID, Phone.DISPLAY_NAME,
                    Phone.NORMALIZED_NUMBER,
                    Phone.DATA1
            };
        }
        else
        {
            outputStrings = new String[]{
                    Phone.CONTACT_ID, Phone.DISPLAY_NAME,
                    Phone.DATA1
            };
        }
        return outputStrings;
    }
}
