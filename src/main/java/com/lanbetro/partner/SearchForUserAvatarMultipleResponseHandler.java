/*
 * Stores avatar URLs for a batch of partner users. On status 1, the message string is itself
 * parsed as JSON holding a "users" array, and each entry's "loginName" and "avatarUrl" update and
 * save the matching PartnerUser.
 */
package com.lanbetro.partner;

import com.lanbetro.wickr.PartnerUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The Class SearchForUserAvatarMultipleResponseHandler analyzes the json response of an avatar
 * search for several users and stores the avatar url of each returned user.
 */
class SearchForUserAvatarMultipleResponseHandler extends PartnerApiResponseHandler {


    
    String [] userNames;
    /**
     * Instantiates a new search for user avatar handler.
     */
    SearchForUserAvatarMultipleResponseHandler(String [] userName) {
        // No context is passed, so the base class takes the active session's context.
        super(null);
        userNames=userName;
    }

    /* (non-Javadoc)
     * @see com.lanbetro.partner.PartnerApiResponseHandler#handleResponse(int, java.lang.String)
     */
    @Override
    public void handleResponse(int partnerStatus, String msg) {

        Timber.d("SearchForUserAvatarMultipleResponseHandler: " + msg);
        if (partnerStatus == 1) {
            try {
                JSONObject jsonResponse = new JSONObject(msg);
                JSONArray jArray = jsonResponse.getJSONArray("users");
                JSONObject jObject;
                
                // A missing key or a malformed entry throws and ends the loop; users handled
                // before that entry stay saved, and later ones are skipped.
                for (int i=0; i < jArray.length();i++){
                    jObject = jArray.getJSONObject(i);
                    String username = jObject.getString("loginName");
                    PartnerUser partnerUser = PartnerUser.getUserWithName(username);
                    
                    // only want to get a profile Image. Leave the other stuff
                    // to the API to do it on the fly.
                    partnerUser.setAvatarUrl(jObject.getString("avatarUrl"));
                    partnerUser.changeMade();
                    partnerUser.save();
                }
                
            } catch (JSONException e) {
            }
        }

    }

}
