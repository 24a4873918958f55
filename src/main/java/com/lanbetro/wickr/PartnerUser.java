/*
 * Maps one Partner_User row to an object. Two static finders build instances from a cursor or by
 * name, setters change fields only in memory, and save and delete write through WickrDBAdapter.
 * The linked messaging user is held only as its id hash and is looked up again on every
 * getWickrUser call.
 */
package com.lanbetro.wickr;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * A user of the partner service, one Partner_User row: a friend or a pending friend request
 * (status 1), its avatar, and the messaging user it is linked to, if any.
 */
public class PartnerUser extends WickrDBObject {

	/**
	 * The columns read, in the order the cursor constructor reads them.
	 */
	private static final String[] COLUMNS = new String[]{"_id", "userName", "status", "avatarUrl", "isHidden", "wickrUser"};

	private String userName;
	private int status;
	private String avatarUrl;
	private boolean isHidden;

	/**
	 * The userIDHash of the linked WickrUser, or null.
	 */
	private String wickrUser;

	/**
	 * Only the name is set here; the row is created by the first save.
	 */
	private PartnerUser(String userName) {
		this.userName = userName;
	}

	/**
	 * Reads by position, so the indices must follow COLUMNS; isHidden is true only for a stored 1.
	 */
	private PartnerUser(Cursor result) {
		this.id = result.getInt(0);
		this.userName = result.getString(1);
		this.status = result.getInt(2);
		this.avatarUrl = result.getString(3);
		this.isHidden = (result.getInt(4) == 1);
		this.wickrUser = result.getString(5);
	}

	/**
	 * The stored user with this name, or a new unsaved one when there is none.
	 */
	public static PartnerUser getUserWithName(String userName) {
		WickrQueryBuilder qBuilder = new WickrQueryBuilder();
		qBuilder.PARAMETER = COLUMNS;
		qBuilder.WHERE_CLAUSE = new String[]{"userName", "=?"};
		// The name is bound as a query argument rather than pasted into the SQL text.
		Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectPartnerUser(), new String[]{userName});
		PartnerUser user = null;
		// If several rows share the name, only the first is used.
		if (result.moveToNext())
			user = new PartnerUser(result);
		result.close();
		if (user == null)
			user = new PartnerUser(userName);
		return user;
	}

	/**
	 * A new list of all users that are not hidden, by name. Callers may change the list.
	 */
	public static ArrayList<PartnerUser> getUserCacheList() {
		WickrQueryBuilder qBuilder = new WickrQueryBuilder();
		qBuilder.PARAMETER = COLUMNS;
		qBuilder.ORDER_CLAUSE = new String[]{"userName"};
		Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectPartnerUser(), null);
		ArrayList<PartnerUser> users = new ArrayList<PartnerUser>();
		while (result.moveToNext()) {
			PartnerUser oneUser = new PartnerUser(result);
			// Hidden rows are dropped here, after reading, not in the query.
			if (!oneUser.isHidden)
				users.add(oneUser);
		}
		result.close();
		return users;
	}

	public String getUserName() {
		return userName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	/**
	 * The linked messaging user, or null when there is none.
	 */
	public WickrUser getWickrUser() {
		if (wickrUser == null)
			return null;
		// Looks the user up again on every call, so the result reflects the current user table.
		return WickrUser.getUserWithID(wickrUser);
	}

	public void setWickrUser(WickrUser user) {
		// Stores only the user's id hash; a null user throws NullPointerException.
		this.wickrUser = user.getUserIDHash();
	}

	@Override
	public void delete() {
		// Deletes the row by its id first, then runs WickrDBObject's own delete step.
		WickrDBAdapter.writableDatabase.delete("Partner_User", "_id=" + id, null);
		super.delete();
	}

	/**
	 * Returns true only when a new row was inserted.
	 */
	@Override
	public boolean save() {
		boolean isNew = false;
		if (!super.save())
			return false;
		ContentValues cv = new ContentValues();
		cv.put("userName", userName);
		cv.put("status", status);
		cv.put("avatarUrl", avatarUrl);
		// isHidden is stored by SQLite as 1 or 0, which the cursor constructor reads back by
		// comparing with 1.
		cv.put("isHidden", isHidden);
		cv.put("wickrUser", wickrUser);
		// A loaded row is updated by its id; a new user is inserted and keeps the returned row id,
		// so later saves update that row.
		if (id != -1)
			WickrDBAdapter.writableDatabase.update("Partner_User", cv, "_id=" + id, null);
		else {
			id = (int) WickrDBAdapter.writableDatabase.replace("Partner_User", null, cv);
			isNew = true;
		}
		saveComplete();
		return isNew;
	}
}
