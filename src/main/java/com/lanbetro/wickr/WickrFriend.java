/*
 * Presents a cached user, an address-book contact or a group conversation as one friend-list
 * entry. A type tag set by the constructor records which kind is held. Every accessor switches on
 * that tag, delegates to the wrapped object, and returns null or false for kinds that lack the
 * property. getFriends builds the sorted list from the user cache and the group list.
 */
package com.lanbetro.wickr;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanbetro.wickr.contacts.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class WickrFriend {
    public enum WickrFriendType{
		WICKR_USER,
		CONTACT_BOOK_ENTRY,
        WICKR_GROUP
    }
    private WickrUser user;
    private Contact contact;
    private WickrConvo group;
    /**
     * Fixed by whichever constructor ran; only the matching one of user, contact and group is set.
     */
    private WickrFriendType type;
    private String alias;

	public WickrFriend(WickrUser wu){
		user = wu;
		type = WickrFriendType.WICKR_USER;
	}
	public WickrFriend(Contact contact){
		this.contact = contact;
		type = WickrFriendType.CONTACT_BOOK_ENTRY;
	}
	public WickrFriend(WickrConvo group){
		this.group = group;
		type = WickrFriendType.WICKR_GROUP;
	}

	/**
	 * Adds every cached user, then every group, so no contact-book entry appears in this list,
	 * then sorts it in place.
	 */
	public static ArrayList<WickrFriend> getFriends(Context ctx){
		ArrayList<WickrFriend> rv = new ArrayList<WickrFriend>();
		ArrayList<WickrUser> users = WickrUser.getUserCacheList();
		Iterator<WickrUser> it = users.iterator();
		while(it.hasNext()){
			rv.add(new WickrFriend(it.next()));
		}
        ArrayList<WickrConvo> groups = WickrConvo.getWickrGroups();
        Iterator<WickrConvo> groupIt = groups.iterator();
        while(groupIt.hasNext()){
            rv.add(new WickrFriend(groupIt.next()));
        }

		// New first, then starred, then by primary name
		Collections.sort(rv,new Comparator<WickrFriend>(){
			@Override
			public int compare(WickrFriend o1, WickrFriend o2) {
                    Boolean x1,x2,xx1,xx2;
                    int sComp1,sComp;

                    // The arguments are read in swapped order so that true sorts ahead of false:
                    // if o1 is new and o2 is not, false.compareTo(true) is negative and o1 comes
                    // first.
                    xx1 = o2.getIsNew();
                    xx2 = o1.getIsNew();
                    sComp1 = xx1.compareTo(xx2);

                    if (sComp1 == 0) {
                        // The starred flag uses the same swapped order; contacts count as
                        // unstarred.
                        x1 = o2.getIsStarred();
                        x2 = o1.getIsStarred();
                        sComp = x1.compareTo(x2);
                        if (sComp != 0) {
                            return sComp;
                        }
                        String a = o1.getPrimaryName();
                        String b = o2.getPrimaryName();
                        // Names decide only when both flags tie, in ascending, case-sensitive
                        // String order.
                        return a.compareTo(b);
                    }



					return sComp1;
			}
		});
		
		return rv;
	}

        public String getPrimaryName() {
            // Users give their primary name, contacts their display name and groups their group
            // tag.
            return ((getType()==WickrFriendType.WICKR_USER)?user.getPrimaryName():
                    ((getType()==WickrFriendType.CONTACT_BOOK_ENTRY)?contact.displayName:
                            ((getType()==WickrFriendType.WICKR_GROUP)?group.getVGroupTag():null)));

        }

        public String getUserName() {
            return ((getType()==WickrFriendType.WICKR_USER)?user.getUserName():null);
        }

       /**
        * Groups get the fixed label "group"; contacts return null.
        */
       public String getSecondaryName() {
           return ((getType()==WickrFriendType.WICKR_USER)?user.getSecondaryName():
                   ((getType()==WickrFriendType.WICKR_GROUP)?"group":
                           null));

        }

       public String getAlias() {
            return alias;
        }

	
	public WickrFriendType getType(){
		return type;
	}
	
	public Bitmap getUserImage() {
		return (getType()==WickrFriendType.WICKR_USER)?user.getUserImage():null;
	}

	public Boolean getIsStarred(){
		return ((getType()==WickrFriendType.WICKR_USER)?getWickrUser().getIsStarred():
                ((getType()==WickrFriendType.WICKR_GROUP)?
                        getWickrUserGroup().getIsStarred():false));
	}
    public Boolean getIsNew(){
		// Only users can be new, so contacts and groups sort behind new users in getFriends.
		return ((getType()==WickrFriendType.WICKR_USER)?getWickrUser().getIsNew():false);
	}
	public WickrUser getWickrUser(){
		return (getType()==WickrFriendType.WICKR_USER)?user:null;
	}
    public Contact getContact(){
		return (getType()==WickrFriendType.CONTACT_BOOK_ENTRY)?contact:null;
	}

    public WickrConvo getWickrUserGroup() {
        return (getType()==WickrFriendType.WICKR_GROUP)?group:null;
    }

}
