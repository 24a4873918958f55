/*
 * Square ImageView that always measures itself at 72 dp per side, converted to pixels with
 * WickrUtil.dpToPixels regardless of the parent's measure specs. It also carries an integer ID set
 * through setImageId or the two-argument constructor.
 */
package com.lanbetro.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanbetro.wickr.WickrUtil;

/***************************************************************
 * This ImageView implementation will size
 * itself at render-time to be 72 x 72 dp.
 * 
 **************************************************************/
public class WickrAttachmentImageView extends ImageView {
	
	Context context;
	/**
	 * Kept apart from View's own id and only read and written through getImageId and setImageId.
	 */
	private int ID;
	
	public WickrAttachmentImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WickrAttachmentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WickrAttachmentImageView(Context context) {
        super(context);
    }

    public WickrAttachmentImageView(Context context, int ID) {
    	super (context);
    	setImageId(ID);
    }
    
    public void setImageId(int ID){
    	this.ID = ID;
    }
    
    public int getImageId(){
    	return this.ID;
    }
        
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size computed by super.onMeasure is discarded and replaced with this fixed square.
        int attachImageSize = WickrUtil.dpToPixels((float) 72, this.getContext());       
        this.setMeasuredDimension(attachImageSize, attachImageSize);
    }
}
