/*
 * Keeps an error record in the "Wickr_Error" table: an error code, the error text encrypted by
 * native code, and optional user and message references. The row-id constructor loads these
 * columns from the readable database, while the other constructors set the fields and save at
 * once. setErrString encrypts on write, and getErrString decrypts lazily on first read and caches
 * the result. save updates the row when an id is known, otherwise inserts one and keeps the
 * returned row id.
 */
package com.lanbetro.wickr;

import android.content.ContentValues;
import android.database.Cursor;

import java.security.InvalidParameterException;

/**
 * Class that holds an error that occured in the past.
 */
public class WickrError extends WickrDBObject{

	public WickrError(int id, WickrMessage msg)
	{
		// Each read builds its own query, so reads on other threads cannot change it.
		WickrQueryBuilder qBuilder = new WickrQueryBuilder();
		// With id -1 nothing is read, and every field, msg included, keeps its default.
		if(id!=-1){ //the ide is a real id as opposed to a temporary id
			qBuilder.PARAMETER = new String[] {"stringSec", "code", "userRef"};
			qBuilder.WHERE_CLAUSE = new String []{"_id","=",""+id};
			Cursor result = WickrDBAdapter.readablDatabase.rawQuery(qBuilder.getSelectWickrError(), null);
			// If several rows matched, the last row's values would win; with no matching row the
			// id field is never assigned.
			while(result.moveToNext())
			{
				this.id = id;
				errStringSec = result.getBlob(0);
				errCode = result.getInt(1);
				String userIDRef = result.getString(2);
				if(userIDRef!=null)
				{
					userRef = WickrUser.getUserWithID(userIDRef);
				}
			}
			this.msg = msg;
			result.close();
		}
	}
	
	public WickrError(int code, String desc, WickrMessage msg, WickrUser usrRef)
	{
		errCode = code;
		setErrString(desc);
		this.msg = msg;
		// msg must be non-null here, because its ID is read before saving.
		msgID = msg.getID();
		userRef = usrRef;
		save();
	}
	
	public WickrError(WickrAPICode code, String desc, int ID)
	{
		errCode = code.getValue();
		setErrString(desc);
		msgID = ID;
		userRef = null;
		save();
	}

	
	public WickrError(WickrAPICode code, String desc, WickrMessage msg)
	{
		this(code, desc, msg, null);
	}
	
	public WickrError(WickrStatus code, String desc, WickrMessage msg)
	{
		this(code.getValue(), desc, msg,null);
	}
	
	public WickrError(WickrAPICode code, String desc, WickrMessage msg, WickrUser usrRef)
	{
		this(code.getValue(), desc, msg, usrRef);
	}
	
	public void setErrString(String errString) {
		// The plain text is stored before encrypting, so it stays set even when the exception
		// below is thrown.
		this.errString = errString;
		/* Encrypt the error string before storing it */ 
		WickrStatus status = new WickrStatus(0);
		this.errStringSec = activeSessionEncryptErrorString(errString, status);
		if(status.isError())
        	throw new InvalidParameterException();
		/* Encryption is over */
	}
	
	public String getErrString() {
			if(errString == null) {
				/* Decrypt the error string before returning it */
				WickrStatus status = new WickrStatus(0);
				this.errString = activeSessionDecryptErrorString(errStringSec, status);
				// A failed decryption caches the fallback text, so later calls do not retry the
				// decryption.
				if(status.isError())
					this.errString = "An unknown error has occured";
			}
		return errString;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public int getErrCode() {
		return errCode;
	}

	public WickrUser getUserReference() {
		return userRef;
	}
	
	@Override
	public void delete()
	{
		WickrDBAdapter.writableDatabase.delete("Wickr_Error", "_id=" + this.id, null);
		super.delete();
	}

	@Override
	public boolean save()
	{
		boolean isNew = false;
		// Returns false without writing anything when the base save refuses.
		if (!super.save())
			return false;
		ContentValues columns = new ContentValues();
		columns.put("code", errCode);
		columns.put("stringSec", errStringSec);
		
		if(userRef!=null)
			columns.put("userRef", userRef.getUserIDHash());
		
		if(msg!=null)
			columns.put("msgRef", msg .getID());
		else
			if(msgID>0)
				columns.put("msgRef", msgID);
		if (id != -1)
			WickrDBAdapter.writableDatabase.update("Wickr_Error",
					columns, "_id=" + this.id, null);
		else {
			// replace inserts the row and returns its new row id, so a later save takes the update
			// branch, for example updating row 42 after an insert returned 42.
			id = (int) WickrDBAdapter.writableDatabase.replace(
					"Wickr_Error", null, columns);
			isNew = true;
		}
		return isNew;
	}
	
	/**********************PRIVATE VARIABLES********************************************/
	private byte[] errStringSec = null;
	private String errString = null;
	private int errCode;
	private WickrUser userRef = null;
	private WickrMessage msg = null;
	private int msgID  = -1;
	
	/********************* NATIVE FUNCTION CALL**************************************/
	private native String activeSessionDecryptErrorString(byte[] encryptedString, WickrStatus status);
	private native byte[] activeSessionEncryptErrorString(String errString, WickrStatus status);

}
