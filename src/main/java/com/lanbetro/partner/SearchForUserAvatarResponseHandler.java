/*
 * Stores the avatar URL for one partner user. On status 1 the message string is parsed as a JSON
 * object, and its "avatarUrl" is written to the PartnerUser named at construction, then saved.
 */
package com.lanbetro.partner;

import com.lanbetro.wickr.PartnerUser;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The Class SearchForUserAvatarResponseHandler analyzes the json response of an avatar search
 * for a single user and stores the returned avatar url.
 */
class SearchForUserAvatarResponseHandler extends PartnerApiResponseHandler {

    
    
    String userName;
    /**
     * Instantiates a new search for user avatar handler.
     */
    SearchForUserAvatarResponseHandler(String userName) {
        super(null);
        this.userName=userName;
    }

    /* (non-Javadoc)
     * @see com.lanbetro.partner.PartnerApiResponseHandler#handleResponse(int, java.lang.String)
     */
    @Override
    public void handleResponse(int partnerStatus, String msg) {

        // Any other status leaves the user untouched.
        if (partnerStatus == 1) {
            Timber.d("SearchForUserAvatarResponseHandler");
            try {
                JSONObject jsonResponse = new JSONObject(msg);
                // The user is looked up by the constructor's name, not by a name in the reply, so
                // the reply must belong to that user's request.
                PartnerUser partnerUser = PartnerUser.getUserWithName(userName);
                
                // only want to get a profile Image. Leave the other stuff
                // to the API to do it on the fly.
                partnerUser.setAvatarUrl(jsonResponse.getString("avatarUrl"));
                partnerUser.changeMade();
                partnerUser.save();
                

            } catch (JSONException e) {
            }
        }

    }

}
