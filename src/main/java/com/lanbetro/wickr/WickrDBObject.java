package com.lanbetro.wickr;

import android.content.Context;

/**
 * Abstract class to represent the object in the DB
 *
 */
public abstract class WickrDBObject {

	/**
	 * The application context
	 */
	protected static Context ctx;
	
	/**
	 * The ID which the object has in the DB
	 */
	protected int id = -1;
	
	/**
	 * Whether or not the object is deleted
	 */
	protected boolean isDeleted = false;
	
	/**
	 * Set by changeMade and cleared only by saveComplete; save reads it through needsSave.
	 */
	private boolean needsSave = false;

	/**
     * Set the ID in the DB, used mainly in deserializing
     */
    public void setID(int id){
        this.id = id;
    }
	
	/**
	 * Get the ID in the DB
	 * @return the ID
	 */
	public int getID(){
		return id;
	}
	
	/**
	 * Test whether or not it's deleted
	 * @return boolean for deleted or not
	 */
	public boolean isDeleted(){
		return isDeleted;
	}

    /**
     * Set the deleted state of the object
     */
    public void setIsDeleted(boolean newDeleteState) {
        isDeleted = newDeleteState;
    }

	
	/**
	 * If the object has no ID yet, or
	 * there was a change made to the object, the
	 * object has to be saved, unless it is deleted
	 * @return saving status
	 */
	private boolean needsSave(){
		// A new object always needs a save and a deleted one never does. For example, id 5 with no
		// change flagged gives false.
		return (id == -1 || needsSave) && !isDeleted;
	}
	
	/**
	 * Note a change made to the object
	 */
	public void changeMade(){
		needsSave = true;
	}
	
	/**
	 * Mark the save completed
	 */
	protected void saveComplete(){
		needsSave = false;
	}
	
	/**
	 * Save the object to the DB and handle any variables unique to the object
	 */
	public boolean save(){
		// Writes nothing itself; subclasses call it first and write only when it returns true.
		if(isDeleted)
			return false;
		return needsSave();
	}
	
	/**
	 * Delete the object from the DB and handle any preliminary variables unique to the object
	 */
	public void delete(){
		// Only sets the flag; subclasses remove their rows before calling this.
		isDeleted = true;
	}
	
	/**
	 * Set the application context
	 * @param context the application context
	 */
	public static void setContext(Context context){
		WickrDBObject.ctx = context;
	}

}
