/*
 * Wraps the partner HTTP calls around one shared async client and one cached token. The public
 * entry points build form params and hand them to postWithToken, which either posts at once or
 * first runs requestToken and posts from its success callback. Replies go to
 * PartnerApiResponseHandler subclasses, most of which act only on status 1. getFriendsList chains
 * into linkWickrUser and searchForUserAvatar, and confirmFriend and inviteFriend chain back into
 * getFriendsList. The token and its app id are static and shared by every call, so a session
 * switch is caught by comparing app ids before each post.
 */
package com.lanbetro.partner;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbetro.wickr.PartnerUser;
import com.lanbetro.wickr.WickrAPICode;
import com.lanbetro.wickr.WickrAliasType;
import com.lanbetro.wickr.WickrLibraryException;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrStatus;
import com.lanbetro.wickr.WickrUser;
import com.lanbetro.wickr.WickrUserValidator;
import com.lanbetro.wickr.WickrUserValidatorInterface;
import com.lanbetro.wickr.WickrUserValidatorResult;
import com.lanbetro.wickr.WickrUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

import timber.log.Timber;

/**
 * Calls to the Partner Server. Every call is a form POST to WickrUtil.URL_BASE + "/partner/" +
 * the name of the call + ".php", and every reply is the JSON envelope {"status": int, "message":
 * String} that PartnerApiResponseHandler reads; status 1 is success.
 * <p>
 * Account calls (isUserNameAvailable, createAccount) need no session. getToken sends the session's
 * partner user name ("userName") and app id ("appID") and gets a token back as the message; every
 * other call sends that token as "token", and the server answers -994 when it does not know it.
 * <ul>
 * <li>isUserNameAvailable: userName</li>
 * <li>createAccount: userName, password (hashed as RegistrationService hashes the partner
 * password), gender ("M"/"F"), email</li>
 * <li>getFriendsList: message is the JSON text {"friends":[{"userName":..., "status":int}, ...]},
 * status 1 being a friend request waiting for this user's answer</li>
 * <li>searchForUserAvatar: userNames (comma separated); message is the JSON text
 * {"users":[{"loginName":..., "avatarUrl":...}, ...]}</li>
 * <li>confirmFriend, rejectFriend, inviteFriend, inviteToMessenger: userName</li>
 * <li>getUserBalance: message is the balance</li>
 * </ul>
 */
public class PartnerApi {

    /**
     * Every URL is built once, when the class loads, from WickrUtil.URL_BASE; a base of B gives
     * B/partner/getToken.php.
     */
    private static final String PARTNER_URL = WickrUtil.URL_BASE + "/partner";
    private static final String URL_IS_USERNAME_AVAILABLE = PARTNER_URL + "/isUserNameAvailable.php";
    private static final String URL_CREATE_ACCOUNT = PARTNER_URL + "/createAccount.php";
    private static final String URL_GET_TOKEN = PARTNER_URL + "/getToken.php";
    private static final String URL_GET_FRIENDS_LIST = PARTNER_URL + "/getFriendsList.php";
    private static final String URL_SEARCH_FOR_USER_AVATAR = PARTNER_URL + "/searchForUserAvatar.php";
    private static final String URL_CONFIRM_FRIEND = PARTNER_URL + "/confirmFriend.php";
    private static final String URL_REJECT_FRIEND = PARTNER_URL + "/rejectFriend.php";
    private static final String URL_INVITE_FRIEND = PARTNER_URL + "/inviteFriend.php";
    private static final String URL_INVITE_TO_MESSENGER = PARTNER_URL + "/inviteToMessenger.php";
    private static final String URL_GET_USER_BALANCE = PARTNER_URL + "/getUserBalance.php";

    /**
     * One client serves every call. Per the library's constructor, the arguments mean no
     * workaround for missing HTTP responses, port 80 for http and port 443 for https.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    /**
     * The token of the last getToken, and the app id of the session it was given to. A session of
     * another app id asks for its own token first.
     */
    private static String token = null;
    /**
     * Both are written together, and only on a successful getToken. Being private, they are
     * written only by this class, which never resets them to null.
     */
    private static String tokenAppID = null;

    /**
     * Asks whether a partner user name is still free. The caller's handler reads the envelope.
     */
    public static void isUserNameAvailable(String userId, TextHttpResponseHandler responseHandler) {
        // No token is attached, so this call works before any session exists.
        RequestParams params = new RequestParams();
        params.put("userName", userId);
        client.post(URL_IS_USERNAME_AVAILABLE, params, responseHandler);
    }

    /**
     * Creates a partner account. The password goes out in the form the messenger registration
     * later sends as the partner password.
     */
    public static void createAccount(String userId, String password, String gender, String email,
                                     TextHttpResponseHandler responseHandler) {
        String partnerPass = password;
        // Only the MD5 mode changes the password; any other PASS_HASH_REQUIRED value sends it
        // unchanged.
        switch (PartnerInfo.PASS_HASH_REQUIRED) {
            case PartnerInfo.PASS_HASH_MD5:
                partnerPass = MD5Helper.md5ForRegister(password);
                break;
        }
        RequestParams params = new RequestParams();
        params.put("userName", userId);
        params.put("password", partnerPass);
        params.put("gender", gender);
        params.put("email", email);
        client.post(URL_CREATE_ACCOUNT, params, responseHandler);
    }

    /**
     * Gets a new token for the active session.
     */
    public static void getToken() {
        // With no waiting call, a successful reply only refreshes the shared token and app id.
        requestToken(null);
    }

    /**
     * Fetches the partner friends and friend requests. The local PartnerUser list is made to
     * match them, the contact list is told to refresh, and then the avatars are searched.
     */
    public static void getFriendsList(Context context) {
        // An empty RequestParams is enough, because postWithToken adds the token to it.
        postWithToken(URL_GET_FRIENDS_LIST, new RequestParams(), new PartnerApiResponseHandler(context) {
            @Override
            public void handleResponse(int partnerStatus, String partnerMessage) {
                if (partnerStatus == 1) {
                    try {
                        // The message is itself JSON text, so it is parsed a second time. A
                        // missing "friends" key throws JSONException and stops the whole update:
                        // rows saved so far stay, and no broadcast is sent.
                        JSONArray friends = new JSONObject(partnerMessage).getJSONArray("friends");
                        HashSet<String> names = new HashSet<String>();
                        // userNames keeps the server's order for the avatar search, while names
                        // gives a quick membership test for the pruning pass.
                        String[] userNames = new String[friends.length()];
                        for (int i = 0; i < friends.length(); i++) {
                            JSONObject friend = friends.getJSONObject(i);
                            userNames[i] = friend.getString("userName");
                            names.add(userNames[i]);
                            // Returns the stored row or a fresh unsaved one, so a newly listed
                            // name is inserted by the save below.
                            PartnerUser partnerUser = PartnerUser.getUserWithName(userNames[i]);
                            partnerUser.setStatus(friend.getInt("status"));
                            // Only status 0 entries with no link try to link, so a pending request
                            // (status 1) is never linked. When the messaging user is already
                            // known, linkWickrUser sets it synchronously and the save below stores
                            // it; otherwise the link is saved later, in the validator callback.
                            if (partnerUser.getStatus() == 0 && partnerUser.getWickrUser() == null) {
                                linkWickrUser(mContext, partnerUser);
                            }
                            // Marks the row changed so that save writes it, even if the server
                            // sent the same status again.
                            partnerUser.changeMade();
                            partnerUser.save();
                        }
                        // Users the server no longer lists (a rejected request, a removed friend)
                        // leave the local list.
                        for (PartnerUser partnerUser : PartnerUser.getUserCacheList()) {
                            // getUserCacheList skips hidden rows, so a hidden user missing from
                            // the server's list is kept. Example: the server lists a and b, the
                            // local rows are a, b and c, so c is deleted.
                            if (!names.contains(partnerUser.getUserName())) {
                                partnerUser.delete();
                            }
                        }
                        // Sent only after all saves and deletes, so listeners read the updated
                        // table.
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(WickrUtil.REFRESH_PARTNER_LIST_EVENT));
                        // With no friends, no avatar request is made.
                        if (userNames.length > 0) {
                            searchForUserAvatar(userNames);
                        }
                    } catch (JSONException e) {
                        Timber.e("Caught JSON exception", e);
                    }
                }
            }
        });
    }

    /**
     * Links a confirmed friend to the messaging user of the same name (partner name n is messaging
     * user "n@axeso5", as RegistrationService registers them): the user the app has, or else the
     * one a search finds, as the contacts tab searches, saved when it comes. A friend without an
     * account stays unlinked.
     */
    private static void linkWickrUser(final Context context, final PartnerUser partnerUser) {
        // Looks up a locally known user by the partner name plus the fixed alias suffix. A hit
        // links at once, with no network call, and the caller saves it.
        WickrUser known = WickrUser.getUserWithAlias(partnerUser.getUserName() + "@axeso5");
        if (known != null) {
            partnerUser.setWickrUser(known);
            return;
        }
        try {
            // The search runs in the background and reports through these callbacks; only the
            // first result is read.
            new WickrUserValidator(partnerUser.getUserName(), WickrAliasType.WICKR_USERNAME_ALIAS, new WickrUserValidatorInterface() {
                @Override
                public void userValidatorCompleted(WickrUserValidatorResult[] results) {
                    // The callback saves and broadcasts on its own, since the caller's save may
                    // already have happened without the link.
                    if (!results[0].getAPICode().isError()) {
                        partnerUser.setWickrUser(results[0].getUser());
                        partnerUser.changeMade();
                        partnerUser.save();
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(WickrUtil.REFRESH_PARTNER_LIST_EVENT));
                    }
                }

                // Failures and network trouble are ignored. The friend stays unlinked, and the
                // next getFriendsList tries again because its status is still 0 and it has no
                // link.
                @Override
                public void userValidatorFailed(WickrStatus s, WickrAPICode code) {
                }

                @Override
                public void userValidatorHasNetworkIssue() {
                }
            }).start();
        } catch (WickrLibraryException e) {
            // Reached only when the library refuses to create or start the search; the error is
            // logged and the friend stays unlinked.
            Timber.e("Could not search for " + partnerUser.getUserName(), e);
        }
    }

    /**
     * Accepts the friend request of userName; the list is fetched again on success.
     */
    public static void confirmFriend(Context context, String userName) {
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        postWithToken(URL_CONFIRM_FRIEND, params, new PartnerApiResponseHandler(context) {
            @Override
            public void handleResponse(int partnerStatus, String partnerMessage) {
                if (partnerStatus == 1) {
                    // Fetching the list again picks up the friend's new status from the server and
                    // links the friend to a messaging user.
                    PartnerApi.getFriendsList(mContext);
                }
            }
        });
    }

    /**
     * Denies the friend request of userName; RejectFriendResponseHandler fetches the list again.
     */
    public static void rejectFriend(Context context, String userName) {
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        postWithToken(URL_REJECT_FRIEND, params, new RejectFriendResponseHandler(context));
    }

    /**
     * Sends a friend request to the partner user userName. The server's message is shown either
     * way, and the list is fetched again on success.
     */
    public static void inviteFriend(Context context, String userName) {
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        postWithToken(URL_INVITE_FRIEND, params, new PartnerApiResponseHandler(context) {
            @Override
            public void handleResponse(int partnerStatus, String partnerMessage) {
                Toast.makeText(mContext, partnerMessage, Toast.LENGTH_LONG).show();
                if (partnerStatus == 1) {
                    PartnerApi.getFriendsList(mContext);
                }
            }
        });
    }

    /**
     * Invites the partner friend userName, who has no messenger account, to the messenger. The
     * server's message is shown.
     */
    public static void inviteToMessenger(Context context, String userName) {
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        postWithToken(URL_INVITE_TO_MESSENGER, params, new PartnerApiResponseHandler(context) {
            @Override
            public void handleResponse(int partnerStatus, String partnerMessage) {
                Toast.makeText(mContext, partnerMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the user's balance and hands it on in the local broadcast "event-type-cash", extra
     * "cash".
     */
    public static void getUserBalance(Context context) {
        postWithToken(URL_GET_USER_BALANCE, new RequestParams(), new PartnerApiResponseHandler(context) {
            @Override
            public void handleResponse(int partnerStatus, String partnerMessage) {
                if (partnerStatus == 1) {
                    // The balance is passed on as the raw message text, unparsed, so receivers get
                    // a String.
                    Intent cashIntent = new Intent("event-type-cash");
                    cashIntent.putExtra("cash", partnerMessage);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(cashIntent);
                }
            }
        });
    }

    /**
     * Stores the avatar url of each of the users.
     */
    private static void searchForUserAvatar(String[] userNames) {
        RequestParams params = new RequestParams();
        // The names are joined with commas, e.g. {"a","b"} becomes "a,b".
        params.put("userNames", TextUtils.join(",", userNames));
        postWithToken(URL_SEARCH_FOR_USER_AVATAR, params, new SearchForUserAvatarMultipleResponseHandler(userNames));
    }

    /**
     * Asks for a token with the session's partner user name and app id, then runs the call that
     * waited for it, if any.
     */
    private static void requestToken(final Runnable waitingCall) {
        // The session is read now, not when the reply arrives, so tokenAppID records the app id
        // that asked, even if the session changes in the meantime.
        WickrSession session = WickrSession.getActiveSession();
        final String appID = session.getAppID();
        RequestParams params = new RequestParams();
        params.put("userName", session.getPartnerUserName());
        params.put("appID", appID);
        // No context is passed, because this reply only updates the static fields and runs the
        // waiting call.
        client.post(URL_GET_TOKEN, params, new PartnerApiResponseHandler(null) {
            @Override
            public void handleResponse(int partnerStatus, String partnerMessage) {
                // Any other status leaves the old token and app id in place. The waiting call is
                // then never run, so its handler gets no callback.
                if (partnerStatus == 1) {
                    token = partnerMessage;
                    tokenAppID = appID;
                    // Runs after both fields are set, so the waiting call reads the new token.
                    if (waitingCall != null) {
                        waitingCall.run();
                    }
                }
            }
        });
    }

    /**
     * Posts a call that needs the token, asking for the token first when this session has none.
     */
    private static void postWithToken(final String url, final RequestParams params,
                                      final TextHttpResponseHandler responseHandler) {
        // The token is read inside run, not here, so a call deferred behind requestToken picks up
        // the token that request stored.
        Runnable call = new Runnable() {
            @Override
            public void run() {
                params.put("token", token);
                client.post(url, params, responseHandler);
            }
        };
        // A new token is needed when none has been fetched yet or when it belongs to another app
        // id. Example: the token is for app id A and the active session is now B, so getToken runs
        // before the post. Two calls made while no token exists each request their own.
        if (token == null || !WickrSession.getActiveSession().getAppID().equals(tokenAppID)) {
            requestToken(call);
        } else {
            call.run();
        }
    }
}
