/*
 * Lists users by primary name in the platform's single-line list item layout, whose one TextView
 * has the id text1. A recycled row is reused as it is, and only its text is replaced.
 */
package com.lanbetro.gui.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanbetro.wickr.WickrUser;

import java.util.ArrayList;

public class WickrPrivacyManAdapter extends ArrayAdapter<WickrUser> {
    private ArrayList<WickrUser> users;

    public WickrPrivacyManAdapter(ArrayList<WickrUser> objects, Context ctx) {
        super(ctx, android.R.layout.simple_list_item_1, objects);
        this.users = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Reads from the same list given to the superclass, so position lines up with the count
        // the list view uses.
        WickrUser thisUser = users.get(position);

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(android.R.layout.simple_list_item_1, null);
        }

        TextView mainView = (TextView) v.findViewById(android.R.id.text1);

        mainView.setText(thisUser.getPrimaryName());

        return v;
    }
}
