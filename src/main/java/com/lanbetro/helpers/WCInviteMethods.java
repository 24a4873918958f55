/*
 * Builds and launches invitation and public-key messages, sent by email or SMS, for contacts or
 * search results, from the class names and strings used below. Each public method first stores the
 * active WickrSession and the calling Activity in two static fields. It then hands off to private
 * helpers that read those fields. Contact lists are flattened into address lists, and multiple SMS
 * numbers are joined with ';' into one recipient string. The helpers fill a mail or SMS intent
 * with subject and body text taken from string resources and the session's user names, then start
 * it from the stored Activity. When a contact has both emails and numbers and an SMS handler
 * exists, a two-item chooser decides which channel is used.
 */
package com.lanbetro.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.axeso5.messenger.R;
import com.lanbetro.wickr.WickrSearchItem;
import com.lanbetro.wickr.WickrSession;
import com.lanbetro.wickr.WickrUtil;
import com.lanbetro.wickr.contacts.Contact;

import java.util.ArrayList;

public class WCInviteMethods {

	/**
	 * Static, so every instance shares the same session and activity. The private helpers read
	 * these two fields and assume a public method set them just before. Dialog callbacks run
	 * later, so a newer call made before the user taps replaces the activity they launch from.
	 */
	private static WickrSession session;
	private static Activity objectActivity;


	// Invite by via Email
	
	public void sendInviteByEmail(Activity currentActivity,ArrayList<Contact> array) {
		
		// Both fields must be set before the helper runs, because it reads session and
		// objectActivity rather than taking them as arguments.
		session = WickrSession.getActiveSession();
		objectActivity = currentActivity;
		// The emails of all contacts are merged into one recipient list, so a single intent
		// addresses everyone.
		sendInviteByAllEmail(converEmailtoArray(array));

	}

	public void sendInviteByEmail(Activity currentActivity,ArrayList<Contact> array,String Key) {

		session = WickrSession.getActiveSession();
		objectActivity = currentActivity;
		// With a Key, the body carries that key text and the user name instead of the standard
		// invitation.
		sendInviteByAllEmail(converEmailtoArray(array),Key);
 
	}

	// Invite by via Phone No.

	public void sendInviteByPhoneno(Activity currentActivity,ArrayList<Contact> array) {

		session = WickrSession.getActiveSession();
		objectActivity = currentActivity;
		// This flattens every contact's numbers into one list. If that list is empty, the join
		// step in sendInviteByAllPhone calls substring(0, -1) and throws
		// StringIndexOutOfBoundsException.
		sendInviteByAllPhone(convertPhonetoArray(array));

	}

	public void sendInviteByPhoneno(Activity currentActivity,ArrayList<Contact> array,String Key) {

		session = WickrSession.getActiveSession();
		objectActivity = currentActivity;
		sendInviteByAllPhone(convertPhonetoArray(array),Key);
		
	}
	
	
	
	/**
	 * Asks for confirmation first, and only the Yes button leads to sending. The context for
	 * button labels comes from the session, while the dialog itself is built on the passed
	 * Activity.
	 */
	public void showDialog(String errMsg, final Contact failedItem, Activity currentActivity) {
		
		final Context context = WickrSession.getActiveSession().getContext(); 
		session = WickrSession.getActiveSession();
		objectActivity = currentActivity;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
			builder.setMessage(errMsg);
			builder.setCancelable(true);
			builder.setPositiveButton(context.getResources().getString(R.string.Yes),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Routing: if the contact has both emails and numbers, the method chooser
					// appears. If it has only emails, email is used; if only numbers, SMS. If it
					// has neither, the dialog just closes.
					if(failedItem.emails.size()>0 && failedItem.numbers.size()>0)
						createAndroidActionSheet(failedItem);
					else if(failedItem.emails.size()>0)
						sendByEmail(failedItem);
					else if(failedItem.numbers.size()>0)
						sendByPhoneNo(failedItem);

					dialog.dismiss();
				}
			});

			builder.setNegativeButton(context.getResources().getString(R.string.No),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} catch (Exception e) {
			// Any exception while building or showing the dialog is swallowed, so the caller sees
			// no dialog and gets no error.
			;
		}

	}
	
	
	
	public void showInvite(Contact failedItem, Activity currentActivity) {

		session = WickrSession.getActiveSession();
		objectActivity = currentActivity;
		// A non-null contact is routed the same way as the Yes button, but without asking. A null
		// contact goes straight to the method chooser, whose email path then passes a null
		// recipient array.
		if(failedItem !=null){
		if(failedItem.emails.size()>0 && failedItem.numbers.size()>0)
			createAndroidActionSheet(failedItem);
		else if(failedItem.emails.size()>0)
			sendByEmail(failedItem);
		else if(failedItem.numbers.size()>0)
			sendByPhoneNo(failedItem);
		}
		else
		createAndroidActionSheet(failedItem);
	}
	
	
	/**
	 * The chooser is only offered when some activity can handle the phone intent. Otherwise the
	 * choice is skipped and email is used directly.
	 */
	private void createAndroidActionSheet(final Contact failedItem) {

		final Context context = WickrSession.getActiveSession().getContext(); 
		AlertDialog.Builder builder = new AlertDialog.Builder(objectActivity);

		if (isAvailableByPhoneNo()) {

			// The position in this array is what onClick tests: index 0 means email, and any other
			// index means SMS. Reordering the labels would swap the actions.
			final String[] method = { "Email", "Phone" };
			builder.setTitle(context.getResources().getString(R.string.Invite_Method))
			.setItems(method, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					if (which == 0) {
						sendByEmail(failedItem);
					} else {
						sendByPhoneNo(failedItem);
					}
				}
			});
			builder.show();
		} else {
			sendByEmail(failedItem);
		}
	}
	
	
	/**
	 * Returns true when the package manager finds at least one activity matching
	 * WickrUtil.getPhoneIntent() with MATCH_DEFAULT_ONLY, that is, one able to take the SMS
	 * intent.
	 */
	private boolean isAvailableByPhoneNo() {

		final Context context = WickrSession.getActiveSession().getContext(); 
		final Intent sms = WickrUtil.getPhoneIntent();
		return context.getPackageManager().queryIntentActivities(sms, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
	
	
	private void sendByEmail(Contact failedItem) {

		final Context context = WickrSession.getActiveSession().getContext(); 

		// When failedItem is null, list stays null and is passed as null to getEmailIntent.
		// Otherwise it is pre-sized to the email count, so toArray fills it in place.
		String list[] = null;
		if(failedItem !=null){
		list = new String[failedItem.emails.size()];}
		if(failedItem !=null)
		list = failedItem.emails.toArray(list);
		final String appName = context.getResources().getString(at.bookworm.R.string.app_name);
		final String appDownloadUrl = context.getResources().getString(R.string.app_download_url);
		String subject		= context.getResources().getString(R.string.Join_me_on_Wickr);
		// The format string receives three arguments in order: app name, download URL, app name
		// again.
		String message		= String.format(context.getResources() .getString(R.string.I_0027d_like_to_communicate_privately_with_you__Download__0025_0040_for_free_at__0025_0040___My__0025_0040_ID_is),appName, appDownloadUrl, appName);
		// This path appends the user's own name (getUserName). The non-key paths that take an
		// address, a list or a search item append getPartnerUserName instead.
		message 			+= " " + session.getUserName() ;
		Intent i = WickrUtil.getEmailIntent(list, subject, message);
		// NEW_TASK is added to the mail intent before it is wrapped in a chooser.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// If no activity can handle the chooser, the ActivityNotFoundException is caught and a
			// short toast reports that no email client is installed.
			objectActivity.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(objectActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Sends to one address. It sets the shared session and activity itself, so it can be called
	 * directly from outside.
	 */
	public void sendByEmail(String email,Activity currentActivity) {
		
		final Context context = WickrSession.getActiveSession().getContext(); 
		session = WickrSession.getActiveSession();
		objectActivity = currentActivity;
		final String appName = context.getResources().getString(at.bookworm.R.string.app_name);
		final String appDownloadUrl = context.getResources().getString(R.string.app_download_url);
		final String message = String.format(context.getResources() .getString(R.string.I_0027d_like_to_communicate_privately_with_you__Download__0025_0040_for_free_at__0025_0040___My__0025_0040_ID_is),appName, appDownloadUrl, appName) + " " + session.getPartnerUserName();
		final String subject		= context.getResources().getString(R.string.Join_me_on_Wickr);
		Intent i = WickrUtil.getEmailIntent(new String[]{email}, subject, message);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			objectActivity.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(objectActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

		catch (Exception ex) {
			// Any other exception from starting the chooser is dropped without notice.
			;
		}


	}
	
	
	/**
	 * Sends the key to one address. The body has no app name or download URL, only the key
	 * followed by the user's own name.
	 */
	public void sendByEmail(String email,Activity currentActivity, String Key) {

		final Context context = WickrSession.getActiveSession().getContext(); 
		session = WickrSession.getActiveSession();
		objectActivity = currentActivity;
		String subject		= context.getResources().getString(R.string.Join_me_on_Wickr);
		// Key is concatenated as-is, so a null Key appears as the text "null" in the body.
		String message		= "\n As per your key verification request attached is my public key please cut and paste this key: "+Key+"  \n";
		message 			+=  session.getUserName() ;

		Intent i = WickrUtil.getEmailIntent(new String[]{email}, subject, message);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			objectActivity.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(objectActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

	}
	
	
	private void sendInviteByAllEmail(ArrayList<String> listOfEmail) {

		final Context context = WickrSession.getActiveSession().getContext(); 
		// The array is sized to the list, so toArray copies into it rather than allocating a new
		// one. An empty list yields a zero-length recipient array.
		String list[] = new String[listOfEmail.size()];
		list = listOfEmail.toArray(list);
		final String subject= context.getResources().getString(R.string.Join_me_on_Wickr);
		// context.getString and getResources().getString return the same resource strings here, so
		// the body matches the other invite paths.
		final String message	= String.format(context.getResources() .getString(R.string.I_0027d_like_to_communicate_privately_with_you__Download__0025_0040_for_free_at__0025_0040___My__0025_0040_ID_is),context.getString(at.bookworm.R.string.app_name), context.getString(R.string.app_download_url), context.getString(at.bookworm.R.string.app_name)) + " " + session.getPartnerUserName();
		Intent i = WickrUtil.getEmailIntent(list, subject, message);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			objectActivity.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(objectActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

		catch (Exception ex) {
			;
		}

	}
	
	
	private void sendInviteByAllEmail(ArrayList<String> listOfEmail, String Key) {

		final Context context = WickrSession.getActiveSession().getContext(); 
		String list[] = new String[listOfEmail.size()];
		list = listOfEmail.toArray(list);
		final String subject= context.getResources().getString(R.string.Join_me_on_Wickr);
		// The key text is followed directly by the user's own name, with no separator other than
		// the trailing newline.
		String message		= "\n As per your key verification request attached is my public key please cut and paste this key: "+Key+"  \n";
		message 			+=  session.getUserName() ;
				
		Intent i = WickrUtil.getEmailIntent(list, subject, message);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			objectActivity.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(objectActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

	}
	
	
	/**
	 * Each number gets a trailing ';' and the last one is then cut off. For example, numbers "a"
	 * and "b" give "a;b;", then "a;b". A null contact leaves the recipient string empty. A
	 * non-null contact with no numbers makes substring(0, -1) throw.
	 */
	private void sendByPhoneNo(Contact failedItem) {

		final Context context = WickrSession.getActiveSession().getContext(); 
		String list = "";
		  
		String message="";
		if(failedItem !=null){
		for (String object : failedItem.numbers) {
			list = list+object+";";
		}
		list = list.substring(0,list.length()-1);
		}
		final String appName = context.getResources().getString(at.bookworm.R.string.app_name);
		final String appDownloadUrl = context.getResources().getString( R.string.app_download_url);
		final Intent smsIntent = WickrUtil.getPhoneIntent(list);
		message		= String.format(context.getResources() .getString(R.string.I_0027d_like_to_communicate_privately_with_you__Download__0025_0040_for_free_at__0025_0040___My__0025_0040_ID_is),appName, appDownloadUrl, appName);
		message += " " + session.getUserName() ;
		// The "sms_body" extra carries the prefilled message text for the SMS intent.
		smsIntent.putExtra("sms_body", message);
		smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			objectActivity.startActivity(smsIntent);
		} catch (android.content.ActivityNotFoundException ex) {
			// A missing SMS handler is ignored silently; unlike the email paths, no toast is
			// shown.
			;
		}

	}
	
	
	
	/**
	 * Sends the invitation to a single number given as a string, with the partner user name
	 * appended.
	 */
	public void sendByPhoneNo(String phoneNumber,Activity currentActivity) {

		final Context context = WickrSession.getActiveSession().getContext(); 
		session = WickrSession.getActiveSession();
		objectActivity = currentActivity;
		final String appName = context.getResources().getString(at.bookworm.R.string.app_name);
		final String appDownloadUrl = context.getResources().getString( R.string.app_download_url);
		final Intent smsIntent = WickrUtil.getPhoneIntent(phoneNumber);
		String message		= String.format(context.getResources() .getString(R.string.I_0027d_like_to_communicate_privately_with_you__Download__0025_0040_for_free_at__0025_0040___My__0025_0040_ID_is),appName, appDownloadUrl, appName) + " " + session.getPartnerUserName();
		smsIntent.putExtra("sms_body", message);
		smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			objectActivity.startActivity(smsIntent);
		} catch (android.content.ActivityNotFoundException ex) {
			;
		}

	}
	
	
	/**
	 * Same ';' join as for a contact, applied to the flattened list of every contact's numbers. An
	 * empty list throws at the substring call.
	 */
	private void sendInviteByAllPhone(ArrayList<String> listOfPhone) {

		final Context context = WickrSession.getActiveSession().getContext(); 
		  
		String list = "";
		
		for (String object : listOfPhone) {
			list = list+object+";";
		}
		list = list.substring(0,list.length()-1);
		final String appName = context.getResources().getString(at.bookworm.R.string.app_name);
		final String appDownloadUrl = context.getResources().getString( R.string.app_download_url);
		final Intent smsIntent = WickrUtil.getPhoneIntent(list);
		String message		= String.format(context.getResources() .getString(R.string.I_0027d_like_to_communicate_privately_with_you__Download__0025_0040_for_free_at__0025_0040___My__0025_0040_ID_is),appName, appDownloadUrl, appName) + " " + session.getPartnerUserName();
		smsIntent.putExtra("sms_body", message);
		smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			objectActivity.startActivity(smsIntent);
		} catch (android.content.ActivityNotFoundException ex) {
			;
		}

	}
	
	/**
	 * SMS counterpart of the key email: all numbers joined with ';', body is the key text plus the
	 * user's own name.
	 */
	private void sendInviteByAllPhone(ArrayList<String> listOfPhone, String Key) {

		final Context context = WickrSession.getActiveSession().getContext(); 
		  
		String list = "";
		
		for (String object : listOfPhone) {
			list = list+object+";";
		}
		list = list.substring(0,list.length()-1);
		final Intent smsIntent = WickrUtil.getPhoneIntent(list);
		String message		= " \n As per your key verification request attached is my public key please cut and paste this key: "+Key+"  \n\n";
		message 			+= session.getUserName() ;
		smsIntent.putExtra("sms_body", message);
		smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			objectActivity.startActivity(smsIntent);
		} catch (android.content.ActivityNotFoundException ex) {
			;
		}

	}
	
	
	/**
	 * Keeps contact order, then each contact's own email order. Duplicate addresses are kept, and
	 * contacts with no emails add nothing.
	 */
	private ArrayList<String>  converEmailtoArray (ArrayList<Contact> array){
		
		ArrayList<String> email_list = new ArrayList<String>();
	
		for (Contact object : array) {
			email_list.addAll(object.emails);
		}
		
		return email_list;
		
	}
	
	/**
	 * Same flattening for numbers: order preserved, duplicates kept.
	 */
	private ArrayList<String>  convertPhonetoArray (ArrayList<Contact> array){

		ArrayList<String> Phone_list = new ArrayList<String>();

		for (Contact object : array) {
			Phone_list.addAll(object.numbers);
		}
		return Phone_list;

	}
	
	/**
	 * Variant for search results. Every check reads the contact through getRepresentedContact(),
	 * and routing follows the same both/email/phone rule as the Contact version.
	 */
	public void showDialog(String errMsg, final WickrSearchItem failedItem, Activity currentActivity) {
		
		final Context context = WickrSession.getActiveSession().getContext();
		session = WickrSession.getActiveSession();
		objectActivity = currentActivity;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
			builder.setMessage(errMsg);
			builder.setCancelable(true);
			builder.setPositiveButton(context.getResources().getString(R.string.Yes),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					if(failedItem.getRepresentedContact().emails.size()>0 && failedItem.getRepresentedContact().numbers.size()>0)
						createAndroidActionSheet(failedItem);
					else if(failedItem.getRepresentedContact().emails.size()>0)
						sendByEmail(failedItem);
					else if(failedItem.getRepresentedContact().numbers.size()>0)
						sendByPhoneNo(failedItem);

					dialog.dismiss();
				}
			});

			builder.setNegativeButton(context.getResources().getString(R.string.No),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} catch (Exception e) {
			;
		}

	}
	
	
	/**
	 * Unlike the Contact overload, there is no null check. A contact with neither emails nor
	 * numbers makes this do nothing.
	 */
	public void showInvite(WickrSearchItem failedItem, Activity currentActivity) {

		session = WickrSession.getActiveSession();
		objectActivity = currentActivity;
		if(failedItem.getRepresentedContact().emails.size()>0 && failedItem.getRepresentedContact().numbers.size()>0)
			createAndroidActionSheet(failedItem);
		else if(failedItem.getRepresentedContact().emails.size()>0)
			sendByEmail(failedItem);
		else if(failedItem.getRepresentedContact().numbers.size()>0)
			sendByPhoneNo(failedItem);

	}
	
	/**
	 * Same chooser logic as for a Contact. The array index again decides email (0) or SMS (any
	 * other index).
	 */
	private void createAndroidActionSheet(final WickrSearchItem failedItem) {

		final Context context = WickrSession.getActiveSession().getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(objectActivity);

		if (isAvailableByPhoneNo()) {

			final String[] method = { "Email", "Phone" };
			builder.setTitle(context.getResources().getString(R.string.Invite_Method))
			.setItems(method, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					if (which == 0) {
						sendByEmail(failedItem);
					} else {
						sendByPhoneNo(failedItem);
					}
				}
			});
			builder.show();
		} else {
			sendByEmail(failedItem);
		}
	}
	
	
	
	/**
	 * The recipient array holds every email of the represented contact, and the body ends with the
	 * partner user name.
	 */
	private void sendByEmail(WickrSearchItem failedItem) {

		final Context context = WickrSession.getActiveSession().getContext();

		String list[] = new String[failedItem.getRepresentedContact().emails.size()];
		list = failedItem.getRepresentedContact().emails.toArray(list);
		final String message = String.format(context.getResources() .getString(R.string.I_0027d_like_to_communicate_privately_with_you__Download__0025_0040_for_free_at__0025_0040___My__0025_0040_ID_is),context.getString(at.bookworm.R.string.app_name), context.getString(R.string.app_download_url), context.getString(at.bookworm.R.string.app_name)) + " " + session.getPartnerUserName();
		final String subject = context.getResources().getString(R.string.Join_me_on_Wickr);
		Intent i = WickrUtil.getEmailIntent(list, subject, message);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// The chooser title comes from a string resource here, while the other email paths
			// pass a fixed literal.
			objectActivity.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.Send_mail)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(objectActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

	}
	
	private void sendByPhoneNo(WickrSearchItem failedItem) {

		final Context context = WickrSession.getActiveSession().getContext();

		String list = "";

		for (String object : failedItem.getRepresentedContact().numbers) {
			list = list+object+";";
		}
		// Cuts the trailing ';'. A represented contact with no numbers reaches substring(0, -1)
		// and throws.
		list = list.substring(0,list.length()-1);

		final String message = String.format(context.getResources() .getString(R.string.I_0027d_like_to_communicate_privately_with_you__Download__0025_0040_for_free_at__0025_0040___My__0025_0040_ID_is),context.getString(at.bookworm.R.string.app_name), context.getString(R.string.app_download_url), context.getString(at.bookworm.R.string.app_name)) + " " + session.getPartnerUserName();
		final Intent smsIntent = WickrUtil.getPhoneIntent(list);
		smsIntent.putExtra("sms_body", message);
		smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			objectActivity.startActivity(smsIntent);
		} catch (android.content.ActivityNotFoundException ex) {
			;
		}

	}


}
