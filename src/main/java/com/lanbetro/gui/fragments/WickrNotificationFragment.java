/*
 * Lets the user pick the notification sound and turn vibration on or off, keeping both in the
 * default SharedPreferences. The sound is stored under "sound" as a ringtone URI string or as
 * "default" or "silent", and its display title under "sound_title". The button launches the system
 * ringtone picker, and onActivityResult writes the pick back. Vibration is a boolean under
 * "vibration", written on every toggle.
 */
package com.lanbetro.gui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.axeso5.messenger.R;
import com.lanbetro.helpers.SharedPreferencesHelper;

import org.jraf.android.backport.switchwidget.Switch;

public class WickrNotificationFragment extends WickrSherlockFragment {

    private Switch insideNotifications;
    private Switch playVibration;
    private RadioGroup iconRadioGroup;
    private SharedPreferences prefs;
    private String chosenRingtone;
    private Button sound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_notifications, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activityHasError)
            return;
        // prefs is assigned here and used later by the listeners and by onActivityResult, so both
        // depend on this method having run.
        prefs = SharedPreferencesHelper.getDefaultPrefs(getActivity());

        sound = (Button) getView().findViewById(R.id.sound);
        // Shows the stored title, or the localized Default string when no sound was ever picked.
        sound.setText(prefs.getString("sound_title", getResources().getString(R.string.Default)));
        sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing key reads as "default", so the comparisons below always see a non-null
                // value.
                String sound = prefs.getString("sound", "default");

                Uri myUri = null;
                if (sound != null && !sound.equals("default"))
                    myUri = Uri.parse(sound);


                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                // The picker is pre-selected from the stored value. A stored URI is passed as is,
                // "silent" passes a null URI, and "default" passes the system default notification
                // URI, so the current choice shows as ticked.
                if (!sound.equals("default") && !sound.equals("silent"))
                {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, myUri);
                }
                else if (sound.equals("silent"))
                {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                }
                else if (sound.equals("default"))
                {
                    Uri myUri2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, myUri2);
                }

                // Request code 5 is matched again in onActivityResult.
                startActivityForResult(intent, 5);
            }
        });


        playVibration = (Switch) getView().findViewById(R.id.playVibration);
        playVibration.setChecked(prefs.getBoolean("vibration", false));
        playVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // commit writes synchronously, so the flag is saved as soon as the switch changes.
                prefs.edit().putBoolean("vibration", isChecked).commit();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled pickers and other request codes leave the stored sound untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            Uri uri = intent
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The picker returns a null URI when the user chooses the silent entry, which the else
            // branch handles.
            if (uri != null) {
                CharSequence ringtoneTitle
                        = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_TITLE);
                chosenRingtone = uri.toString();

                prefs.edit().putString("sound", chosenRingtone).commit();

                // The title that is shown and saved comes from the Ringtone for the picked URI.
                // Choosing the picker's Default entry stores the default notification URI itself
                // rather than the word "default".
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);

                String title = ringtone.getTitle(getActivity());
                sound.setText(title);
                prefs.edit().putString("sound_title", title).commit();

            } else {
                // Silent is stored as the "silent" marker with an English title in prefs, while
                // the button shows the localized Silent string.
                prefs.edit().putString("sound", "silent").commit();
                chosenRingtone = null;
                prefs.edit().putString("sound_title", "Silent").commit();

                sound.setText(getResources().getString(R.string.Silent));
            }
        }
    }

}
