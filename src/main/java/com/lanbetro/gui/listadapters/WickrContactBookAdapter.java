package com.lanbetro.gui.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.contacts.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Address-book rows with a letter header wherever the initial changes, plus fast-scroll sections
 * by initial.
 */
public class WickrContactBookAdapter extends ArrayAdapter<Contact> implements SectionIndexer, Filterable {
    private WickrAddressBookFilter filter;
    private ArrayList<Contact> contacts = null;
    Context ctx;
    /**
     * Special case flag - set to true if this is for the invite list, which adds a custom
     * string "Invite" to the beginning of each entry.
     */
    private boolean showInvite;
    private HashMap<String, Integer> alphaIndexer;
    private String[] sections;
    boolean[] separatorAtIndex;

    /**
     * Public constructor for the adapter.
     *
     * @param contacts   - the initial list of contacts to construct from. Must not be empty, null, etc.
     * @param ctx        - the context in which this adapter is to be used.
     * @param showInvite - whether each entry is prefixed with "Invite".
     */
    public WickrContactBookAdapter(ArrayList<Contact> contacts, Context ctx, boolean showInvite) {
        super(ctx, R.layout.item_contact_filter, contacts);
        this.ctx = ctx;
        // The list is sorted first so separators and section indexes match the displayed order.
        Collections.sort(contacts, new WickrContactComparator());
        this.assignSeparatorPositions(contacts);
        this.contacts = contacts;
        this.showInvite = showInvite;
        alphaIndexer = new HashMap<String, Integer>();
        for (int i = 0; i < contacts.size(); ++i) {
            // Empty names get no section entry here; only the first index of each uppercase
            // initial is kept.
            if (contacts.get(i).displayName.length()>=1){
                // E.g. [Bob, bea, Al] gives B->0 and A->2.
                String s = contacts.get(i).displayName.substring(0, 1).toUpperCase();
                if (!alphaIndexer.containsKey(s))
                    alphaIndexer.put(s, i);
            }
        }

        Set<String> sectionLetters = alphaIndexer.keySet();

        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // Sections are sorted so the fast-scroll letters run alphabetically, e.g. [A, B].
        Collections.sort(sectionList);

        sections = new String[sectionList.size()];
        for (int i = 0; i < sectionList.size(); ++i)
            sections[i] = sectionList.get(i);
        notifyDataSetChanged();
    }

    /**
     * Marks each index whose uppercase first letter differs from the previous entry's. currentChar
     * starts at 0, so the first non-empty name is always marked. Entries with empty names keep
     * false and do not change currentChar. E.g. Adam, alice, Bob gives true, false, true.
     */
    private void assignSeparatorPositions(ArrayList<Contact> contacts2) {
        separatorAtIndex = new boolean[contacts2.size()];
        char currentChar = 0;
        for (int i = 0; i < contacts2.size(); i++)  {
            if (contacts2.get(i).displayName.length() <= 0) continue;
            if(Character.toUpperCase(contacts2.get(i).displayName.charAt(0))!=currentChar) {
                separatorAtIndex[i] = true;
            } else {
                separatorAtIndex[i] = false;
            }
            currentChar = Character.toUpperCase(contacts2.get(i).displayName.charAt(0));
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new WickrAddressBookFilter(contacts);
        return filter;
    }

    @Override
    public void notifyDataSetChanged() {
        // The shared list is sorted by name, ignoring case, before every redraw.
        Collections.sort(contacts, new WickrContactComparator());
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact contact = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_contact_filter, null);

        //Insert headers if we are at the top of the lists, or if the letter before us
        //is different
        TextView headerView = (TextView) convertView.findViewById(R.id.headerTextView);
        // The first row always carries the list title instead of a letter.
        if(position==0) {
            headerView.setVisibility(View.VISIBLE);
            headerView.setText("Android "+ctx.getResources().getString(R.string.Contacts));
        } else {
            // separatorAtIndex is indexed by position in the current list and is sized to that
            // list.
            if(separatorAtIndex[position]) {
                headerView.setVisibility(View.VISIBLE);
                String s = contacts.get(position).displayName.substring(0, 1).toUpperCase();
                headerView.setText(s);
            } else
                convertView.findViewById(R.id.headerTextView).setVisibility(View.GONE);
        }


        TextView mainText = (TextView) convertView.findViewById(android.R.id.text1);
        // In invite mode each name is prefixed with the Invite string and a space.
        if (showInvite)
            mainText.setText(ctx.getResources().getString(R.string.Invite) + " " + contact.displayName);
        else
            mainText.setText(contact.displayName);

        return convertView;
    }

    @Override
    public int getPositionForSection(int i) {
        // i must be a valid index into sections; every section letter is a key in alphaIndexer.
        return alphaIndexer.get(sections[i]);
    }

    @Override
    public int getSectionForPosition(int i) {
        return 1;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Helper class for returning a filtered list of contacts from the listing.
     */
    public class WickrAddressBookFilter extends Filter {
        private ArrayList<Contact> sourceContacts;

        /**
         * Class constructor.
         *
         * @param contactList - A NON-NULL list of contacts to filter
         */
        public WickrAddressBookFilter(ArrayList<Contact> contactList) {
            // Copied because publishResults clears the adapter's list, which is the same list as
            // contactList.
            sourceContacts = new ArrayList<Contact>();
            synchronized (this) {
                sourceContacts.addAll(contactList);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // NOTE: this function is *always* called from a background thread, and
            // not the UI thread.

            FilterResults filterResults = new FilterResults();
            ArrayList<Contact> tempList = new ArrayList<Contact>();
            // if constraint is empty return the original names

            if (constraint != null && constraint.length() > 0
                    && sourceContacts != null) {
                String filterString = constraint.toString().toLowerCase();

                // Tries name, then emails, then phone numbers. The continue, the foundEmail flag
                // and the break ensure each contact is added at most once.
                for (Contact oneContact : sourceContacts) {
                    // Check if this is a name match, if so add and move on.
                    if (oneContact.displayName.toLowerCase().contains(filterString)) {
                        tempList.add(oneContact);
                        continue;
                    }

                    // check if any of their emails match, if so add and move on.
                    boolean foundEmail = false;
                    for (String oneEmailString : oneContact.emails) {
                        if (oneEmailString.toLowerCase().contains(filterString)) {
                            tempList.add(oneContact);
                            foundEmail = true;
                            break;
                        }
                    }

                    // check if the user is starting to enter numbers, if so check that as well.
                    if (!foundEmail && (WickrUtil.isNumeric(filterString) || filterString.startsWith("+"))) {
                        for (String onePhoneString : oneContact.numbers) {
                            if (onePhoneString.toLowerCase().contains(filterString)) {
                                tempList.add(oneContact);
                                break;
                            }
                        }
                    }
                }

                filterResults.values = tempList;
                filterResults.count = tempList.size();

            } else {
                synchronized (this) {
                    // A null or empty constraint returns the full snapshot.
                    filterResults.values = sourceContacts;
                    filterResults.count = sourceContacts.size();
                }
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence contraint,
                                      FilterResults results) {

            ArrayList<Contact> filteredContacts = (ArrayList<Contact>) results.values;
            notifyDataSetChanged();
            clear();

            int l = filteredContacts.size();
            for (int i = 0; i < l; i++)
                add(filteredContacts.get(i));
            assignSeparatorPositions(contacts);
            notifyDataSetInvalidated();
        }
    }
}
