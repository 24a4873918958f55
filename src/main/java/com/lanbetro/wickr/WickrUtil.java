/*
 * Static helpers shared across the messenger: regex checks that classify an identifier as partner
 * ID, email, phone number or username, the service endpoint URLs, and network-state toasts and OK
 * dialogs. It also formats message timestamps and self-destruct durations, normalises phone
 * numbers through libphonenumber, and crops and scales bitmaps. Other helpers toggle system bars,
 * launch activities through the app's own activity base classes, build SMS, email and browser
 * intents, and provide two text input filters. The patterns are compiled once at class load. The
 * PhoneNumberUtil instance and the locale-derived country code are fetched lazily on first use and
 * then kept in static fields. Several helpers read the active WickrSession, so they need one to
 * exist when called.
 */
package com.lanbetro.wickr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.axeso5.messenger.R;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanbetro.gui.WickrSherlockActivity;
import com.lanbetro.gui.WickrSherlockFragmentActivity;
import com.lanbetro.gui.WickrSherlockListActivity;
import com.lanbetro.gui.login.UserLoginActivity;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.neovisionaries.i18n.CountryCode;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class WickrUtil {
    
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Only a leading '+' and 10 to 15 digits, with no spaces or punctuation: "+15551234567" (11
     * digits) matches, "5551234567" does not. E.164 output from checkForCountryCode has this
     * shape.
     */
    private static final String PHONE_PATTERN = "^\\+[0-9]{10,15}$";
    /**
     * A letter or combining mark first, then 3 to 14 letters, digits or marks, giving a total
     * length of 4 to 15. "alice" matches; "1abc" fails on its first character and "abc" fails
     * because it is too short.
     */
    private static final String USER_PATTERN = "^[\\p{L}\\p{M}][\\p{L}\\p{N}\\p{M}]{3,14}$"; // Unicode compatible
    /**
     * Same length rules as USER_PATTERN, but limited to ASCII letters and the Latin-1 accented
     * letters; the ranges skip U+00D7 and U+00F7, the multiplication and division signs.
     */
    private static final String USER_PATTERN_REGISTRATION = "^[a-zA-Z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u00FF][a-zA-Z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u00FF0-9]{3,14}$";
    private static final String PARTNER_PATTERN = "^\\S+[@]{1}[^\\s.]+$";

    /**
     * Scratch field that the destruct-time formatters assign and then return.
     */
    private static String stringTemp;
    /**
     * Resolved from the default locale's ISO3 country on the first phone-number call and kept
     * afterwards, so a later change of locale is not picked up.
     */
    private static CountryCode countryCode;
    /**
     * libphonenumber singleton, fetched on first use by checkForCountryCode or getCountryCode.
     */
    private static PhoneNumberUtil phoneUtil;

    public static final String SERVER_MSG_FIELD = "server_message";

    /**
     * Read once, when the class is initialised.
     */
    public static String DEVICE_MANUFACTURER = android.os.Build.MANUFACTURER;

    // List of connectivity change states

    public static final String CONNECTED = "CONNECTED";
    /**
     * These strings equal the names of the NetworkInfo.State constants, so the value
     * getNetworkStatus returns from state.toString() can be compared with them directly.
     */
    public static final String CONNECTING = "CONNECTING";
    public static final String DISCONNECTED = "DISCONNECTED";

    /**
     * Base of the service URLs: the setting "wickr.server" (a system property), by default the
     * production service.
     */
    public static final String URL_BASE = System.getProperty("wickr.server", "https://api.example/service");

    /**
     * Path segment placed between URL_BASE and every script name below.
     */
    public static String URL_PART2() {
        return "/108ax5/src";
    }

    /**
     * Every endpoint string is built once during class initialisation, so the wickr.server
     * property has to be set before this class loads to take effect. For example, URL_DOLOGIN is
     * URL_BASE + "/108ax5/src/doLogin.php".
     */
    public static final String URL_CHECK_NEW_MESSAGE = URL_BASE + URL_PART2() + "/newMessageCheck.php";
    public static final String URL_POST_MESSAGE = URL_BASE + URL_PART2() + "/postMessage.php";
    public static final String URL_GET_USER_INFO = URL_BASE + URL_PART2() + "/getUserInfo.php";
    public static final String URL_GET_USER_INFO_UPDATE = URL_BASE + URL_PART2() + "/getUserInfoSingle.php";
    public static final String URL_DOWNLOAD_MESSAGE = URL_BASE + URL_PART2() + "/downloadMessage.php";
    public static final String URL_DOLOGIN = URL_BASE + URL_PART2() + "/doLogin.php";
    public static final String URL_REGISTER_CHECK = URL_BASE + URL_PART2() + "/registerUserCheck.php";
    public static final String URL_REGISTER_USER = URL_BASE + URL_PART2() + "/registerUser.php";
    public static final String URL_GET_WHITE_LIST = URL_BASE + URL_PART2() + "/getWhitelist.php";
    public static final String URL_SET_WHITE_LIST = URL_BASE + URL_PART2() + "/setWhitelist.php";
    public static final String URL_SET_USER_PROPERTY = URL_BASE + URL_PART2() + "/setUserProperty.php";
    public static final String URL_GET_SELF_INFO = URL_BASE + URL_PART2() + "/getSelfInfo.php";
    public static final String URL_DO_SUSPEND = URL_BASE + URL_PART2() + "/doSuspend.php";
    public static final String URL_DO_SUSPEND_ACC = URL_BASE + URL_PART2() + "/doKill.php";
    public static final String URL_LINK_EXTERNAL_ID = URL_BASE + URL_PART2() + "/linkExternalID.php";
    public static final String URL_GET_CONTACT = URL_BASE + URL_PART2() + "/getContacts.php";
    public static final String URL_SET_CONTACT = URL_BASE + URL_PART2() + "/setContacts.php";
    public static final String URL_ACK_MESSAGE = URL_BASE + URL_PART2() + "/ackMessage.php";
    public static final String URL_GET_X_USER = URL_BASE + URL_PART2() + "/getXUsers.php";
    public static final String URL_ROTATE_KEY = URL_BASE + URL_PART2() + "/rotateKey.php";
    public static final String URL_MIGRATE = URL_BASE + URL_PART2() + "/doMigrate.php";
    /**
     * Unlike the other endpoints, this one has no URL_PART2 segment and carries a fixed query
     * parameter.
     */
    public static final String URL_ABOUT = URL_BASE + "/about_blk.php?p=2";

    /**
     * Ends with a space so that a source name can be appended after it.
     */
    public static String RESTORE_BACKUP = "Do you want to import contacts from ";
    /**
     * Uses CRLF line breaks inside the message text.
     */
    public static String SENDER_VALIDATED = "A digital signature has verified this message was composed by the username shown. \r\n (SHA-256)\r\n";

    public static final String REFRESH_FRIEND_LIST_EVENT = "event-update-friend-list";
    public static final String REFRESH_PARTNER_LIST_EVENT = "event-update-partner-list";

    // Max Login Attempt
    public static final int MAX_LOGIN_ATTEMPT = 5;

    // Max Counter call counter
    public static final int MAX_RETRY_COUNT = 10000;
    /**
     * 24*60*60 = 86400, which is one day when counted in seconds. isThresholdTimePassed compares
     * it with the difference between two local app times.
     */
    public static final long FRIEND_FINDER_THRESHOLD_TIME = 24 * 60 * 60;
    /**
     * 1000*60 = 60000, one minute when counted in milliseconds.
     */
    public static final long TIME_TILL_NEXT_RETRY = 1000 * 60;
    public final static int HTTPS_TIMEOUT = 5000;

    /**
     * Single-character codes that tag the kind of account or contact operation being requested.
     */
    public static char ACCOUNT_INFO = 'a';
    public static char BLOCK_USER_CALL = 'b';
    public static char UNBLOCK_USER_CALL = 'u';
    public static char CHANGE_MODE_CALL = 'm';
    public static char UPDATE_PRIVACY_LIST_CALL = 'p';

    public static char ADD_MAIL_CONN = 'c';
    public static char ADD_PHONE_CONN = 'n';
    public static char REMOVE_MAIL_CONN = 'r';
    public static char REMOVE_PHONE_CONN = 'd';
    public static char SYNC = 'c';
    public static char SUSPEND_DEVICE = 's';
    public static char SUSPEND_CURRENT_DEVICE = 'e';
    public static char CONTACT_BACKUP = 't';

    /**
     * Tags that identify which screen started a block-user action.
     */
    public static String BLOCK_USER_CALLER_CONVO = "convo";
    public static String BLOCK_USER_CALLER_MSG = "msg";
    public static String BLOCK_USER_CALLER_AUDIO_MSG = "audio";
    public static String BLOCK_USER_CALLER_PRIVACY = "PRIVACY";

    public static String CONTACT_MANAGER_CALLER_NEW_MSG = "newMessage";
    public static String CONTACT_MANGER_CALLER_ID_CONNECT = "idconnect";

    // 10 seconds, 30 seconds, 1 min, 5 min, 10min, 30 min, 1 hour, 5hour, 1 day, 5 day
    public static int[] allowedTime = new int[] {10, 30, 60, 300, 600, 1800, 3600, 18000, 86400, 432000};

    public static String[] allowedContentTypes = { "image/jpeg", "image/png", "msg/msg", "text/html; charset=utf-8" };

    /**
     * Compiled once and shared; each validation call creates its own Matcher, because a Matcher
     * holds per-match state.
     */
    private static Pattern emailPattern = Pattern.compile(EMAIL_PATTERN);
    private static Pattern phonePattern = Pattern.compile(PHONE_PATTERN);
    private static Pattern userPattern = Pattern.compile(USER_PATTERN);
    private static Pattern userRegPattern = Pattern.compile(USER_PATTERN_REGISTRATION);
    private static Pattern partnerPattern = Pattern.compile(PARTNER_PATTERN);

    //NDK Calls
    public static native int startFipsMode();

    /**
     * Reports failure through the status object rather than by throwing, so callers must inspect
     * the status after the call returns.
     */
    private static native String passwordToDBKey(WickrStatus status, String pw, String uuid);

    /**
     * With isRegistration true the result is true without inspecting username. Only the false path
     * runs userPattern, where for example "alice" passes and "1abc" fails.
     */
    public static boolean validateUsername(String username, boolean isRegistration) {
        boolean valid = false;
        if (isRegistration) {
            valid = true;
        } else {
            Matcher userMatcher = userPattern.matcher(username);
            valid = userMatcher.matches();
        }
        return valid;
    }

    /**
     * Uses registration mode, so it returns true for any argument, null included.
     */
    public static boolean validateUsername(String username) {
        return validateUsername(username, true);
    }

    public static boolean validatePassword(String pw, boolean isExistingAccount) {
        boolean valid = true;
        return valid;
    }

    public static boolean validatePassword(String pw) {
        return validatePassword(pw, false);
    }

    /**
     * Matches the whole string against EMAIL_PATTERN; a null argument throws NullPointerException
     * from Pattern.matcher.
     */
    public static boolean validateEmail(String email) {
        Matcher emailMatcher = emailPattern.matcher(email);
        return emailMatcher.matches();
    }

    public static boolean validatePhone(String phone) {
        Matcher phoneMatcher = phonePattern.matcher(phone);
        return phoneMatcher.matches();
    }

    public static WickrAliasType aliasTypeFromString(String str) {
        WickrAliasType type;
        Matcher phoneMatcher, emailMatcher, partnerMatcher;
        // The lower bound of 4 equals the shortest username the username pattern accepts; null,
        // shorter or longer than 50 characters is rejected before any regex runs.
        if (str == null || str.length() < 4 || str.length() > 50) {
            Timber.e("final type for: " + str + " = WICKR_INVALID_ALIAS");
            type = WickrAliasType.WICKR_INVALID_ALIAS;
        } else {
            partnerMatcher = partnerPattern.matcher(str);
            if (partnerMatcher.matches()) {
                Timber.e("final type for: " + str + " = WICKR_PARTNER_ALIAS");
                type = WickrAliasType.WICKR_PARTNER_ALIAS;
            } else {
                emailMatcher = emailPattern.matcher(str);
                if (emailMatcher.matches()) {
                    Timber.e("final type for: " + str + " = WICKR_EMAIL_ALIAS");
                    type = WickrAliasType.WICKR_EMAIL_ALIAS;
                } else {
                    phoneMatcher = phonePattern.matcher(str);
                    if (phoneMatcher.matches()) {
                        Timber.e("final type for: " + str + " = WICKR_PHONE_ALIAS");
                        type = WickrAliasType.WICKR_PHONE_ALIAS;
                    } else {
                        // Non-registration mode is passed so the Unicode username pattern is
                        // actually applied here.
                        if (WickrUtil.validateUsername(str, false)) {
                            Timber.e("final type for: " + str + " = WICKR_USERNAME_ALIAS");
                            type = WickrAliasType.WICKR_USERNAME_ALIAS;
                        } else {
                            Timber.e("final type for: " + str + " = WICKR_INVALID_ALIAS");
                            type = WickrAliasType.WICKR_INVALID_ALIAS;
                        }
                    }
                }
            }
        }

        return type;
    }

    /**
     * The status object starts at 1 and the native call fills it in. When it reports an error, the
     * key the native side returned is dropped and null is returned, so null is the only failure
     * signal callers get.
     */
    public static String getDBKeyFromPassword(String password, String uuid) {
        String returnString = null;
        WickrStatus dbPassStatus = new WickrStatus(1);
        returnString = WickrUtil.passwordToDBKey(dbPassStatus, password, uuid);
        if (!dbPassStatus.isError()) {
        } else {
            returnString = null;
        }
        return returnString;
    }

    /**
     * Returns the UUID from DeviceUuidFactory in its canonical 36-character string form.
     */
    public static String getDeviceIdentifier(Context context) {
        DeviceUuidFactory _factory = new DeviceUuidFactory(context);

        return _factory.getDeviceUuid().toString();
    }

    /**
     * Builds a UUID from hash codes. The high 64 bits come from the Android ID's hash, and the low
     * 64 bits combine the device-ID hash shifted left by 32 with the SIM serial hash. The same
     * three inputs always give the same string.
     */
    public static String getDeviceIdAlternate(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null from the telephony API into the text "null", so
        // hashCode below never sees null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    /**
     * Connected shows the green card only if the session was previously flagged as not connected,
     * so repeated calls while online stay silent. Disconnected and connecting both show their card
     * and set the flag. Any other state, such as SUSPENDED, leaves both the card and the flag
     * untouched. An active session is required.
     */
    public static void showOfflineModeMessage(Activity activity) {
        String status = getNetworkStatus(activity);
        if (status.equals(CONNECTED)) {
            if (WickrSession.getActiveSession().isNotConnected()) {
                showConnected(activity);
                WickrSession.getActiveSession().setNotConnected(false);
            }
        } else if (status.equals(DISCONNECTED)) {
            showNotConnected(activity);
            WickrSession.getActiveSession().setNotConnected(true);
        } else if (status.equals(CONNECTING)) {
            showWaitingForConnection(activity);
            WickrSession.getActiveSession().setNotConnected(true);
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo _networkInfo = _connectivityManager.getActiveNetworkInfo();
        return _networkInfo != null && _networkInfo.isConnected();
    }

    /**
     * Returns DISCONNECTED when there is no active network; otherwise it returns the state's enum
     * name, for example "CONNECTING" or "SUSPENDED".
     */
    public static String getNetworkStatus(Context context) {
        ConnectivityManager _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo _networkInfo = _connectivityManager.getActiveNetworkInfo();

        String _state = "";
        if (_networkInfo == null) {
            return DISCONNECTED;
        } else {
            NetworkInfo.State _networkInfoState = _networkInfo.getState();
            _state = _networkInfoState.toString();
            return _state;
        }
    }

    /**
     * Cancels any existing card first, so only one connectivity card is ever on screen. Unlike
     * showConnected, this card is set indeterminate.
     */
    public static void showNotConnected(Activity activity) {
        SuperCardToast.cancelAllSuperCardToasts();
        SuperCardToast _superCardToast = new SuperCardToast(activity);
        _superCardToast.setText(activity.getString(R.string.No_internet_connection));
        _superCardToast.setBackground(R.color.not_connected_orange);
        _superCardToast.setIndeterminate(true);

        TextView text = _superCardToast.getTextView();
        text.setGravity(Gravity.CENTER_HORIZONTAL);

        _superCardToast.show();
    }

    /**
     * Same layout as showNotConnected, with the waiting text and a yellow background.
     */
    public static void showWaitingForConnection(Activity activity) {
        SuperCardToast.cancelAllSuperCardToasts();
        SuperCardToast _superCardToast = new SuperCardToast(activity);
        _superCardToast.setText(activity.getString(R.string.Waiting_for_connection));
        _superCardToast.setBackground(R.color.waiting_for_connection_yellow);
        _superCardToast.setIndeterminate(true);

        TextView text = _superCardToast.getTextView();
        text.setGravity(Gravity.CENTER_HORIZONTAL);

        _superCardToast.show();
    }

    /**
     * Replaces any current card with a green one; it does not call setIndeterminate.
     */
    public static void showConnected(Activity activity) {
        SuperCardToast.cancelAllSuperCardToasts();

        SuperCardToast _superCardToast = new SuperCardToast(activity);
        _superCardToast.setText(activity.getString(R.string.Connected));
        _superCardToast.setBackground(R.color.connected_green);
        _superCardToast.getTextView().setGravity(Gravity.CENTER_HORIZONTAL);
        _superCardToast.show();
    }

    // Utility methods

    public static void showDialog(Context context, String message) {
        // Builds a non-cancelable dialog whose single OK button cancels it. An exception thrown by
        // show() is swallowed, so the caller is never told the dialog failed to appear.
        AlertDialog.Builder _builder = new AlertDialog.Builder(context);
        _builder.setInverseBackgroundForced(true);
        _builder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog _alert = _builder.create();
        
        try{
        _alert.show();
        }catch(Exception ex){ 
            // ignored
        }

        // Runs after show() because the dialog's message view is looked up on the dialog only once
        // its content exists; the text is then centred.
        TextView _alertContent = (TextView) _alert.findViewById(android.R.id.message);
        _alertContent.setGravity(Gravity.CENTER);

    }

    /**
     * Same as showDialog, plus a title.
     */
    public static void showDialogWithTitle(Context context, String title, String message) {
        AlertDialog.Builder _builder = new AlertDialog.Builder(context);
        _builder.setInverseBackgroundForced(true);
        _builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog _alert = _builder.create();
        
        try{
        _alert.show();
        }catch(Exception ex){ 
        // ignored
        }
        
        TextView _alertContent = (TextView) _alert.findViewById(android.R.id.message);
        _alertContent.setGravity(Gravity.CENTER);

    }

    /**
     * Format received timestamp to either today's time of day, eg. "04:01PM" if sent today, or
     * date+time, eg. "05/30/2013 04:01PM" if sent on any day other than today
     *
     * @param seconds_since_epoch
     * @return The timestamp
     */
    public static String formatTimestamp(long seconds_since_epoch) 
    {
        // Uses today's time-only format unless the message falls on another day.
        return formatTimestamp(seconds_since_epoch, false);
    }

    /**
     * Format received timestamp as above, with option to force date+time
     *
     * @param seconds_since_epoch
     * @param forceDateOutput Boolean to force date+time
     * @return The timestamp
     */
    public static String formatTimestamp(long seconds_since_epoch, boolean forceDateOutput) 
    {
        // Determine if we should output time or date+time
        Calendar messageDate = Calendar.getInstance();
        // The input is in seconds, so it is scaled to milliseconds before being set on the
        // Calendar.
        messageDate.setTimeInMillis((long)seconds_since_epoch * 1000l);

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        SimpleDateFormat sdf;

        // Date+time is chosen when forced or when the day-of-year or day-of-month differs from
        // now. Locale.ENGLISH keeps the AM/PM marker as "AM"/"PM" whatever the device language,
        // giving for example "04:01PM".
        if (forceDateOutput || (now.get(Calendar.DAY_OF_YEAR) != messageDate.get(Calendar.DAY_OF_YEAR)) || (now.get(Calendar.DAY_OF_MONTH) != messageDate.get(Calendar.DAY_OF_MONTH)))
            sdf = new SimpleDateFormat("MM/dd/yyyy hh:mma", Locale.ENGLISH);
        else
            sdf = new SimpleDateFormat("hh:mma", Locale.ENGLISH);

        // SimpleDateFormat.format(Object) accepts a Number and reads it as epoch milliseconds.
        return sdf.format(messageDate.getTimeInMillis());
    }

    /**
     * id must be a decimal contact row ID. A non-numeric id throws inside the try and yields null,
     * as does a contact without a photo or any failure to decode or close the stream.
     */
    public static Bitmap loadContactPhoto(ContentResolver cr, String id)
    {

        Bitmap bm = null;
        try
        {
            final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));
            InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
            if (photo_stream == null) {
                bm = null;
            } else {
                bm = BitmapFactory.decodeStream(photo_stream);
                if (photo_stream != null)
                    photo_stream.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bm = null;
        }

        return bm;
    }

    /**
     * This strips every non-digit except a leading '+', parses the digits against the
     * default-locale region unless the '+' gives the country code, and returns E.164 text, or
     * null on any failure. For example, "(555) 123-4567" under a US
     * locale becomes "5551234567" and then "+15551234567".
     */
    public static String checkForCountryCode(String stringNum) {
        String finalNumber = null;
        if (phoneUtil == null)
            phoneUtil = PhoneNumberUtil.getInstance();

        try {
            // Keep a leading + Sign so the proto libraries read the country code
            String prefix = "";
            // The '+' is set aside so the next step's non-digit stripping does not remove it.
            if (stringNum.startsWith("+")) {
                prefix = "+";
                stringNum = stringNum.substring(1, stringNum.length());
            }

            // Every non-digit is removed, including spaces, dashes, brackets and any later '+'.
            // "+1 (555) 123-4567" becomes "+15551234567".
            stringNum = prefix + stringNum.replaceAll("\\D", "");
            if (countryCode == null)
                countryCode = CountryCode.getByCode(Locale.getDefault().getISO3Country());
            // Without a leading '+', the digits are read as a national number of the cached
            // region. With '+', libphonenumber takes the country code from the number itself and
            // ignores the region.
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(stringNum, countryCode.getAlpha2());

            finalNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);

        } catch (NumberParseException e) {
            // not a parsable number; result stays null
        } catch (Exception e) {
            // Catches any other failure, such as a null argument or a region that cannot be
            // resolved from the locale, leaving the result null.
            e.printStackTrace();
        }

        return finalNumber;
    }

    /**
     * True only if the text parses as an int in range. "42" and "-7" give true, while "", null,
     * "4.2" and "2147483648" (one past Integer.MAX_VALUE) give false.
     */
    public static boolean parseInteger(String string) {
        try {
            Integer.valueOf(Integer.parseInt(string));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the calling code of the locale's region with a '+' prefix, for example "+1" for the
     * US. "555" is parsed only so that a PhoneNumber carrying the region's country code exists. On
     * any failure the result is just "+".
     */
    public static String getCountryCode() {
        String cc = "+";
        if (phoneUtil == null)
            phoneUtil = PhoneNumberUtil.getInstance();

        try {
            if (countryCode == null)
                countryCode = CountryCode.getByCode(Locale.getDefault().getISO3Country());
            cc += String.valueOf(phoneUtil.parse("555", countryCode.getAlpha2()).getCountryCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cc;
    }

    @SuppressLint("DefaultLocale")
    public static String destructTimeToString(long burnInTime) {
        // Splits seconds into days, hours, minutes and seconds by subtracting the larger unit each
        // time. 90061 gives 1 day, 25-24=1 hour, 1501-25*60=1 minute and 90061-1501*60=1 second,
        // formatted as "*1d 1h 1m 01s". Only the seconds are zero-padded.
        int elapsedDays = (int) TimeUnit.SECONDS.toDays(burnInTime);
        long elapsedHours = TimeUnit.SECONDS.toHours(burnInTime) - (elapsedDays * 24);
        long elapsedMinutes = TimeUnit.SECONDS.toMinutes(burnInTime) - (TimeUnit.SECONDS.toHours(burnInTime) * 60);
        long elapsedSeconds = TimeUnit.SECONDS.toSeconds(burnInTime) - (TimeUnit.SECONDS.toMinutes(burnInTime) * 60);

        stringTemp = String.format("*%dd %dh %dm %02ds", elapsedDays, elapsedHours, elapsedMinutes, elapsedSeconds);

        return stringTemp;
    }

    /**
     * Shows only the largest non-zero unit, truncated. 5400 seconds gives 1 hour (the singular
     * resource), 7200 gives "2" plus the plural hours resource, and 59 gives 59 plus the seconds
     * resource. The seconds branch always uses the plural resource, even for 0 or 1.
     */
    public static String seekbarDestructTimeString(Context ctx, long burnInTime) {
        int elapsedDays = (int) TimeUnit.SECONDS.toDays(burnInTime);
        if (elapsedDays > 0) {
            stringTemp = String.format("%d %s", elapsedDays, ctx.getResources().getString(elapsedDays > 1 ? R.string.days : R.string.day));
            return stringTemp;
        }

        long elapsedHours = TimeUnit.SECONDS.toHours(burnInTime);
        if (elapsedHours > 0) {
            stringTemp = String.format("%d %s", elapsedHours, ctx.getResources().getString(elapsedHours > 1 ? R.string.hours : R.string.hour));
            return stringTemp;
        }

        long elapsedMinutes = TimeUnit.SECONDS.toMinutes(burnInTime);
        if (elapsedMinutes > 0) {
            stringTemp = String.format("%d %s", elapsedMinutes, ctx.getResources().getString(elapsedMinutes > 1 ? R.string.minutes : R.string.minute));
            return stringTemp;
        }

        long elapsedSeconds = TimeUnit.SECONDS.toSeconds(burnInTime);
        stringTemp = String.format("%d %s", elapsedSeconds, ctx.getResources().getString(R.string.seconds));
        return stringTemp;
    }

    @SuppressLint("DefaultLocale")
    public static String destructTimeToStringFormal(long burnInTime) {
        // Puts the single-unit text from seekbarDestructTimeString into a localised template from
        // the active session's context, so an active session is required.
        Context context = WickrSession.getActiveSession().getContext();
        return String.format(context.getResources().getString(R.string.Destructs_in__0025_0040), seekbarDestructTimeString(context, burnInTime));
    }

    /**
     * Converts seconds to milliseconds and formats the time of day. There is no explicit locale
     * here, so unlike formatTimestamp the AM/PM marker follows the device locale.
     */
    public static String timeFromTimestamp(long timestamp) {
        long timestampMillis = timestamp * 1000;
        Date df = new Date(timestampMillis);
        String vv = new SimpleDateFormat("hh:mma").format(df);
        return vv;
    }

    /**
     * Deletes every file listed in the app's private files directory; the result of each deletion
     * is not acted on.
     */
    public static void deletePrivateFiles(Context context) {
        String[] files = context.fileList();
        for (String filename : files) {
            if (context.deleteFile(filename)) {
            }
        }
    }

    /**
     * Clears shared preferences first, then private files, then the database.
     */
    public static void resetApp(Context context) {
        SharedPreferencesHelper.clearSharedPreferences(context);
        deletePrivateFiles(context);
        destroyLocalApp(context);
    }

    public static void destroyLocalApp(Context context) {
        WickrDBAdapter.deleteDb(context);
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel: 3dp at density
     * 1.5 gives 4.5+0.5 = 5.0, so 5.
     */
    public static int dpToPixels(float dp, Context ctx) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        int pix = (int) (dp * scale + 0.5f);
        return pix;
    }

    public static int numberOfUserImageToCache() {
        int maxUsers = 20;
        return maxUsers;
    }

    /**
     * Cuts the centred square whose side is the shorter dimension. A 400x300 bitmap gives x =
     * 200-150 = 50 with side 300; a 300x400 bitmap gives y = 50 with side 300. A square input
     * takes the first branch with an offset of 0.
     */
    public static Bitmap cropCenterSquareBitmap(Bitmap srcBmp) {
        Bitmap dstBmp;
        if (srcBmp.getWidth() >= srcBmp.getHeight()) {

            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2,
                    0,
                    srcBmp.getHeight(),
                    srcBmp.getHeight()
            );

        } else if (srcBmp.getWidth() == srcBmp.getHeight()) {
            dstBmp = srcBmp;
        } else {

            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth()
            );
        }
        return dstBmp;
    }

    public static Bitmap scaleBitmapToFit(Bitmap src, int maxPixels) {
        Bitmap dst = src;
        // Images with both sides below maxPixels are returned as the same object. Otherwise the
        // longer side becomes maxPixels and the other keeps the aspect ratio: 2000x1000 with a
        // maximum of 500 gives ratio 0.25 and a 500x250 result, scaled without filtering.
        if (src.getHeight() >= maxPixels || src.getWidth() >= maxPixels) {
            if (src.getHeight() > src.getWidth()) {
                float ratio = (float) maxPixels / (float) src.getHeight();
                int scaledWidth = Math.round(src.getWidth() * ratio);
                dst = Bitmap.createScaledBitmap(src, scaledWidth, maxPixels, false);
            } else if (src.getWidth() > src.getHeight()) {
                float ratio = (float) maxPixels / (float) src.getWidth();
                int scaledHeight = Math.round(src.getHeight() * ratio);
                dst = Bitmap.createScaledBitmap(src, maxPixels, scaledHeight, false);
            } else {
                dst = Bitmap.createScaledBitmap(src, maxPixels, maxPixels, false);
            }
        }
        return dst;
    }

    /*
     * Hides the status bar: through window flags before API 16, through the system UI visibility
     * from API 16 on.
     */
    public static void hideOnlyStatusBar(final Activity act) {
        if (Build.VERSION.SDK_INT < 16) {
            act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            act.getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    );
        }
    }

    /**
     * Does nothing below API 16. setSystemUiVisibility replaces the whole flag set, so on API 16+
     * this also clears a FULLSCREEN flag set earlier by hideOnlyStatusBar.
     */
    public static void hideOnlyNavigationBar(Activity act) {
        if (Build.VERSION.SDK_INT >= 16) {
            act.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /*
     * Hides both the status bar and navigation bar
     */
    public static void hideStatusAndNavigationBar(final Activity act) {
        // Does nothing below API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            if (Build.VERSION.SDK_INT < 16) {
                act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                View decorView = act.getWindow().getDecorView();
                // Both flags are combined in one call because each call to setSystemUiVisibility
                // replaces the previous value.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    public static void showStatusBar(final Activity act) {
        // Each branch ends with FLAG_LAYOUT_INSET_DECOR set on the window; only the step that
        // unhides the bar differs by API level.
        if (Build.VERSION.SDK_INT < 11) {
            act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        } // SDK_INT versions lower than JB
        else if (Build.VERSION.SDK_INT < 16) {
            // FLAG_FORCE_NOT_FULLSCREEN overrides the FLAG_FULLSCREEN window flag that the hide
            // methods use before API 16.
            act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                    );

            act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }// SDK_INT JB and above
        else {
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears both the fullscreen and the
            // hide-navigation flags in one call.
            act.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }
    }

    public static void showNavigationBar(final Activity act) {
        if (Build.VERSION.SDK_INT < 16) {
        }
    }

    /**
     * An optional '-', then digits, then an optional '.' followed by at least one digit. "-3.5"
     * gives true, while "3.", ".5" and "+3" give false; a null argument throws.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?"); // match a number with optional '-'
        // and decimal.
    }

    public static int convertDpToPx(Activity activity, int pixels) {
        float scale = activity.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (16 * scale + 0.5f);

        return dpAsPixels;
    }

    /**
     * Display the character numbers of a string.
     */
    public static String stringToHex(String input) {
        // Each UTF-16 char becomes four lowercase hex digits, with single spaces between groups.
        // "Hi" becomes "0048 0069". A character outside the BMP shows up as two groups, one for
        // each surrogate. 200 is only the builder's starting capacity.
        StringBuilder _stringOfHex = new StringBuilder(200);

        for (char c : input.toCharArray()) {
            if (_stringOfHex.length() > 0) {
                _stringOfHex.append(' ');
            }
            _stringOfHex.append(String.format("%04x", (int) c));
        }

        return _stringOfHex.toString();
    }

    public static void forceCloseAppIfClockStopped() {
        // Callers get an unchecked exception whenever the session's local clock is not running; an
        // active session is required.
        if (WickrSession.getActiveSession().getLocalAppClock().isRunning() == false) {
            throw new RuntimeException("Should not be in this state. Log.wtf()");
        }
    }

    /**
     * A missing or unparsable last-scan value counts as 0, so the threshold then passes as soon as
     * the local app time reaches 86400. For example, a last scan of 1000 and a current time of
     * 87400 give an elapsed 86400, which returns true.
     */
    public static boolean isThresholdTimePassed() {
        String lastScan = WickrSession.getActiveSession().getLastScanTime();
        long lastScanLong;
        long timeElapsed;
        if (lastScan == null) {
            lastScanLong = 0;
        } else {
            try {
                lastScanLong = Long.parseLong(lastScan);
            } catch (Exception e) {
                lastScanLong = 0;
            }
        }

        long now = WickrSession.getActiveSession().getLocalAppTime();
        timeElapsed = now - lastScanLong;

        return timeElapsed >= FRIEND_FINDER_THRESHOLD_TIME;
    }

    /**
     * Delegates with request code 1, so onActivityResult in the caller receives that code.
     */
    public static void startActivity(Context context, Intent intent) {
        startActivityForResult(context, intent, 1);
    }

    /**
     * Marks the base activity as navigating in-app before launching. Any Context that is none of
     * the three base classes, such as an application context, starts nothing and reports nothing.
     */
    public static void startActivityForResult(Context context, Intent intent, int requestCode) {
        if (context instanceof WickrSherlockFragmentActivity) {
            ((WickrSherlockFragmentActivity) context).setNavigatingInApp(true);
            ((WickrSherlockFragmentActivity) context).startActivityForResult(intent, requestCode);
        } else if (context instanceof WickrSherlockListActivity) {
            ((WickrSherlockListActivity) context).setNavigatingInApp(true);
            ((WickrSherlockListActivity) context).startActivityForResult(intent, requestCode);
        } else if (context instanceof WickrSherlockActivity) {
            ((WickrSherlockActivity) context).setNavigatingInApp(true);
            ((WickrSherlockActivity) context).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Uses plain startActivity, so no request code is attached; only the three base classes are
     * handled, as in startActivityForResult.
     */
    public static void startActivityWhileForwardingResult(Context context, Intent intent) {
        if (context instanceof WickrSherlockFragmentActivity) {
            ((WickrSherlockFragmentActivity) context).setNavigatingInApp(true);
            ((WickrSherlockFragmentActivity) context).startActivity(intent);
        } else if (context instanceof WickrSherlockListActivity) {
            ((WickrSherlockListActivity) context).setNavigatingInApp(true);
            ((WickrSherlockListActivity) context).startActivity(intent);
        } else if (context instanceof WickrSherlockActivity) {
            ((WickrSherlockActivity) context).setNavigatingInApp(true);
            ((WickrSherlockActivity) context).startActivity(intent);
        }
    }

    /**
     * With no active session it opens the login screen in a cleared task, finishes the current
     * activity and returns true, so the caller can skip the rest of its setup.
     */
    public static boolean finishCurrentActivityIfActiveSessionNull(Activity activity) {
        if (WickrSession.getActiveSession() == null) {
            final Intent intent = new Intent(activity, UserLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
        return false;
    }

    public static void printCurrentActivities(Context context) {
        PackageInfo pk;
        try {
            pk = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo[] list = pk.activities;
            for (int i = 0; i < list.length; i++) {
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * A null or empty number gives a bare "sms:" URI, so the messaging app opens without a
     * recipient.
     */
    public static Intent getPhoneIntent(String phoneNumber) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setType("vnd.android-dir/mms-sms");
        Uri messageUri = Uri.parse("sms:");
        if (phoneNumber != null && !phoneNumber.equals("")) {
            messageUri = Uri.parse("sms:" + phoneNumber);
        }
        smsIntent.setData(messageUri);

        return smsIntent;
    }

    public static Intent getPhoneIntent() {
        return getPhoneIntent(null);
    }

    /**
     * Puts "Manufacturer - Model" at index 0 with its first letter uppercased, ahead of the
     * localised tags; "acme - X1" becomes "Acme - X1". The "device" placeholder is overwritten at
     * once. A label of 25 or more characters is cut to its first 24.
     */
    public static List<String> createDeviceTags(Resources res) {
        String[] localizedTags = res.getStringArray(R.array.device_desc);
        ArrayList<String> devTags = new ArrayList<String>(Arrays.asList(localizedTags));

        devTags.add(0, "device");
        devTags.set(0, android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL);
        devTags.set(0, Character.toUpperCase(devTags.get(0).charAt(0)) + devTags.get(0).substring(1));
        final int MAX_CHARS = 25;
        if (devTags.get(0).length() >= MAX_CHARS) {
            devTags.set(0, devTags.get(0).substring(0, 24));
        }
        return devTags;
    }

    /**
     * Exactly one address goes to EXTRA_EMAIL. Null, empty or several addresses go to EXTRA_BCC
     * instead. The "mailto:" data limits the chooser to mail apps.
     */
    public static Intent getEmailIntent(String[] addresses, String title, String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("text/plain");

        Uri messageUri = Uri.parse("mailto:");
        emailIntent.setData(messageUri);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);


        if (addresses == null || addresses.length != 1) {
            emailIntent.putExtra(Intent.EXTRA_BCC, addresses);
        } else {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
        }

        return emailIntent;
    }

    /**
     * Wraps url in an ACTION_VIEW intent and leaves the choice of handler to the system.
     */
    public static Intent getBrowserIntent(Context ctx, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return intent;
    }

    /**
     * Short toast with the localised check-network text.
     */
    public static void showCheckNetworkConnectionToast(Context context, Resources res) {
        Toast.makeText(context, res.getString(R.string.Check_Network_Connection), Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks only at the inserted range source[start,end), never at the existing text in dest.
     * Returning null accepts the input unchanged. If any whitespace is present, the inserted text
     * comes back with all whitespace removed and without spans; pasting "a b" gives "ab".
     */
    public static class NoWhitespaceFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).replaceAll("\\s+", "");
                    return s;
                }
            }

            return null;
        }
    }

    /**
     * Returns null, accepting the input as is, when the inserted range has no uppercase letters.
     * Otherwise it returns the range lowercased with the default locale. When the source is
     * Spanned, its spans are copied onto the lowered text so formatting is kept.
     */
    public static class AllLower implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                if (Character.isUpperCase(source.charAt(i))) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase();
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return s;
                    }
                }
            }

            return null;
        }
    }

}
