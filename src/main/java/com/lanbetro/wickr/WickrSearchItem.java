/*
 * Wraps one search result, which is a user, a contact or a raw query string; each constructor sets
 * only one of them. getName checks them in that order and returns the first one present, or null
 * if none is. getImage gives a picture only for user items.
 */
package com.lanbetro.wickr;

import android.graphics.Bitmap;

import com.lanbetro.wickr.contacts.Contact;

public class WickrSearchItem
{

    private WickrUser representedUser = null;
    private Contact representedContact = null;
    private String searchQueryString = null;

    public WickrSearchItem(WickrUser user)
    {
        representedUser = user;
    }

    public WickrSearchItem(Contact contact)
    {
        representedContact = contact;
    }

    public WickrSearchItem(String searchQuerString)
    {
        this.searchQueryString = searchQuerString;
    }


    public Bitmap getImage()
    {
        Bitmap image = null;

        if(representedUser != null)
        {
            image = representedUser.getUserImage();
        }

        return image;
    }

    public String getName()
    {
        String name = null;

        if(representedUser != null)
        {
            name = representedUser.getPrimaryName();
        }
        else if(representedContact != null)
        {
            // Reads the contact's public name field directly, whereas the user branch goes through
            // an accessor.
            name = representedContact.name;
        }
        else if(searchQueryString != null)
        {
            name = searchQueryString;
        }

        return name;
    }

    public WickrUser getRepresentedUser()
    {
        return representedUser;
    }

    public Contact getRepresentedContact()
    {
        return representedContact;
    }

    public String getsearchQueryString()
    {
        return searchQueryString;
    }
}
