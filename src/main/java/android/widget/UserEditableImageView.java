/*
 * Wraps an image, or an autofit text view, in a layout that the user can drag around and can
 * rotate and scale through a square handle kept at its bottom-right corner. Touching the content
 * highlights it and shows the handle, a bottom Delete button that hides the whole layout and, for
 * text only, a top Edit Text button that opens a dialog to replace the text. The two touch
 * listeners share the fields left, top, right, bottom, rotation and scale: the content listener
 * records and shifts the bounds, and the handle listener reads the center from them and writes
 * rotation and scale back. The handle stays hidden until the content gets its first ACTION_DOWN,
 * so the bounds are always read before a handle drag can start.
 */
package android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.axeso5.messenger.R;
import com.lanbetro.doodle3.AutofitTextView;
import com.lanbetro.wickr.WickrUtil;

public class UserEditableImageView extends RelativeLayout {
	
	// id of the view that was touched last
	public static int currentlySelectedId;
	
	/**
	 * Set once by the constructor; copied into currentlySelectedId on every touch of the content.
	 */
	private int unique_id;

	// notified whenever the view is touched
	OnCustomEventListener mListener;
	
	/**
	 * Holds the ImageView of the image constructor or the AutofitTextView of the text constructor;
	 * the edit dialog casts it to AutofitTextView, which holds only for the text constructor.
	 */
	View resizeableView;
	View dragHandleView;
	Button deleteButton;
	int optionalBackground;
	/**
	 * Stays null for the image constructor, which is why the touch listener and deselect() check
	 * it before use.
	 */
	Button editTextButton;
	
	// to keep track whether we edited a text using EditText
	boolean textWasEdited = false;
	
	// saved bounds, rotation and scale of the view
	float top, left, right, bottom;
	/**
	 * In degrees, applied with setRotation around the content's default pivot.
	 */
	float rotation;
	/**
	 * One factor for both axes, so the content never stretches unevenly.
	 */
	float scale = 1;

	// toggled on a tap
	boolean isSelected = false;
	
	public UserEditableImageView(final Context context, Drawable bitmap, int id) {
		super(context);
		unique_id = id;
		
		// the view that will be enabled to be resized or rotated is called
		// "resizeableView"
		final ImageView resizeableView = new ImageView(context);
		
		// the view that will perform the rotation/resizing is called "dragHandle"
		final ImageView dragHandle = new ImageView(context);
		// The context must be an Activity, or this cast throws ClassCastException.
		final Activity activity = (Activity)context;
	
		resizeableView.setImageDrawable(bitmap);
		
		// we must provide some sort of id to the children of a RelativeLayout view group
		resizeableView.setId(0);
		dragHandle.setId(1);
		
		// A 40 dp square converted to pixels, so the handle has the same physical size on every
		// screen density.
		int size = WickrUtil.dpToPixels(40, context);
		
		LayoutParams parms = new LayoutParams(size, size);
		dragHandle.setLayoutParams(parms);
		dragHandle.setBackgroundColor(Color.WHITE);
		dragHandle.setImageResource(R.drawable.drag);

		// The handle is added after the content, so it is drawn on top of it.
		addView(resizeableView, 0);
		addView(dragHandle, 1);
	
		// Hidden until the content is touched, which keeps the handle from being dragged before
		// any bounds exist.
		dragHandle.setVisibility(View.GONE);
		
		// dragging the view moves it, dragging the handle rotates and scales it
		setUpDragAndDrop(dragHandle, resizeableView, activity);
		setUpResizeRotate(dragHandle, resizeableView);	
		
		// we finally assign the views to their respective names
		this.resizeableView = resizeableView;
		this.dragHandleView = dragHandle;
		
		// center the view
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		resizeableView.setLayoutParams(params);
		
		deleteButton = new Button(context);
		deleteButton.setText("Delete");
		addView(deleteButton);
		deleteButton.setTextColor(Color.WHITE);
		
		LayoutParams params2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		deleteButton.setLayoutParams(params2);
		deleteButton.setVisibility(View.GONE);
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only hides this layout; it stays in its parent with all its state.
				setVisibility(GONE);
				
			}
		});
	}
	
	// for autofit text
	public UserEditableImageView(final Context context, AutofitTextView resizeableView, int id, int backgroundColor) {
		super(context);
		unique_id = id;
		// Starting true makes the first touch read the bounds; the time == 1 check in the drag
		// listener would do the same.
		textWasEdited = true;
		
		// the view that will perform the rotation/resizing is called "dragHandle"
		final ImageView dragHandle = new ImageView(context);
		final Activity activity = (Activity)context;
		
		this.optionalBackground = backgroundColor;
		
		dragHandle.setId(1);
		
		int size = WickrUtil.dpToPixels(40, context);

		LayoutParams parms = new LayoutParams(size, size);
		dragHandle.setLayoutParams(parms);
		dragHandle.setBackgroundColor(Color.WHITE);
		dragHandle.setImageResource(R.drawable.drag);
		
		ImageView editTextView = new ImageView(context);
		editTextView.setImageDrawable(getResources().getDrawable(R.drawable.drag));
		
		addView(resizeableView, 0);
		addView(dragHandle, 1);
		
	
		dragHandle.setVisibility(View.GONE);
		
		// dragging the view moves it, dragging the handle rotates and scales it
		setUpDragAndDrop(dragHandle, resizeableView, activity);
		setUpResizeRotate(dragHandle, resizeableView);	
		
		// we finally assign the views to their respective names
		this.resizeableView = resizeableView;
		this.dragHandleView = dragHandle;
		
		// center the view
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		resizeableView.setLayoutParams(params);
		
		deleteButton = new Button(context);
		deleteButton.setText("Delete");
		addView(deleteButton);
		deleteButton.setTextColor(Color.WHITE);
		
		LayoutParams params2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		deleteButton.setLayoutParams(params2);
		deleteButton.setVisibility(View.GONE);
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setVisibility(GONE);
				
			}
		});
		
		// edit text
		editTextButton = new Button(context);
		editTextButton.setText("Edit Text");
		editTextButton.setTextColor(Color.WHITE);
		addView(editTextButton);
		editTextButton.setVisibility(View.GONE);
		
		LayoutParams editParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		editParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		editTextButton.setLayoutParams(editParams);
		editTextButton.setVisibility(View.GONE);
		
		editTextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("Edit text");
				final EditText input = new EditText(context);
				
				// When the text is exactly the placeholder, it is shown as a hint, so the field
				// opens empty instead of holding text the user must delete.
				if (((AutofitTextView)UserEditableImageView.this.resizeableView).getText().equals("Your text here")) {
					input.setHint("Your text here");
				} else
					input.setText(((AutofitTextView)UserEditableImageView.this.resizeableView).getText());
				
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The new text replaces the old one and the controls are hidden;
						// textWasEdited makes the next touch re-read the bounds, since the new
						// text can change the view's size.
						String value = input.getText().toString();
						
						((AutofitTextView)UserEditableImageView.this.resizeableView).setText(value);
						
			  			UserEditableImageView.this.deselect();
			  			textWasEdited = true;
					}
				});

				// Cancel leaves the text and the selection as they were.
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    // Canceled.
				  }
				});
				
				alert.setView(input);
				input.requestFocus();
				alert.show();
			}
		});
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Rotation and scale follow the angle and distance from the content's center to the pointer,
	 * measured against where the drag began.
	 */
	public void setUpResizeRotate(final ImageView dragHandle, final View resizeableView) {
		
		// dragging the handle rotates and scales the view
		dragHandle.setOnTouchListener(new OnTouchListener() {
			
			// do the scaling and rotation on dragging
			// used for rotate and scale
			float startX, startY, startRotation, startA, startScale, startR, centerX, centerY;
			
			public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction()==MotionEvent.ACTION_DOWN) {

                    // For resize/rotate
                    centerX = (left+right)/2;
                	centerY = (top+bottom)/2;
                    // The pointer position minus the handle's position in the parent, plus the
                    // center, gives the center in raw screen coordinates, the same space that
                    // getRawX and getRawY use.
                    startX = e.getRawX()-dragHandle.getX()+centerX ;
                    startY = e.getRawY()-dragHandle.getY()+centerY  ;
                    startR = (float) Math.hypot(e.getRawX()-startX, e.getRawY()-startY);
                    startA = (float) Math.toDegrees(Math.atan2(e.getRawY()-startY, e.getRawX()-startX));
                    startScale = scale;
                    startRotation = rotation;

                } else if (e.getAction()==MotionEvent.ACTION_MOVE) {
                    // For resize/rotate
                    float newR = (float) Math.hypot(e.getRawX()-startX, e.getRawY()-startY);
                    float newA = (float) Math.toDegrees(Math.atan2(e.getRawY()-startY, e.getRawX()-startX));
                    // For example, with startR 100 px, startScale 1 and newR 150 px, scale becomes
                    // 1.5; with startA 45, newA 90 and startRotation 0, rotation becomes 45
                    // degrees.
                    scale = newR/startR*startScale;
                    rotation = newA-startA+startRotation;
                    resizeableView.setScaleX(scale);
                    resizeableView.setScaleY(scale);
                    resizeableView.setRotation(rotation);
                    
                   // bottom right corner of the scaled and rotated view
                   float newBottomX = (float) (centerX+resizeableView.getWidth()/2.0F*scale*Math.hypot(resizeableView.getWidth(), resizeableView.getHeight())/resizeableView.getWidth()*Math.cos(Math.toRadians(rotation)+Math.atan2(resizeableView.getHeight(),resizeableView.getWidth())));
                   float newBottomY = (float) (centerY+resizeableView.getHeight()/2.0F*scale*Math.hypot(resizeableView.getWidth(), resizeableView.getHeight())/resizeableView.getHeight()*Math.sin((Math.toRadians(rotation)+Math.atan2(resizeableView.getHeight(),resizeableView.getWidth()))));
                   
                   dragHandle.setX(newBottomX);
                   dragHandle.setY(newBottomY);
                   
                   // With the pivot at its top-left, the handle turns around the point that sits
                   // on the rotated corner, so it stays attached to it.
                   dragHandle.setPivotX(0);
                   dragHandle.setPivotY(0);
                   
                   dragHandle.setRotation(rotation);
                   
                }
                else if (e.getAction()==MotionEvent.ACTION_UP) {
                }
				// Returning true consumes ACTION_DOWN, which the platform needs in order to
				// deliver the later MOVE and UP events to this listener.
				return true;
			}
		}) ;
		
	}
	
	public void setUpDragAndDrop(final ImageView dragHandle, final View resizeableView, final Activity activity) {
		// dragging the view moves it together with its drag handle
		resizeableView.setOnTouchListener(new OnTouchListener() {

			// used for drag
			float startPointerX;
			float startPointerY;
			float imageViewStartLeft, imageViewStartTop,  imageViewStartRight, imageViewStartBottom, centerY, centerX;
			// Counts ACTION_DOWN events; after the first, bounds come from the fields kept up to
			// date by moves, not from the layout.
			int time = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// notify the listener on every touch
				if (mListener != null) {
					mListener.onEvent();
				}
				
				// the touched view becomes the currently selected one
				currentlySelectedId = getUniqueId();
				
				if (event.getAction()==MotionEvent.ACTION_DOWN) {	
					// highlight the view
					resizeableView.setBackgroundColor(0x80303030);
	            	time++;
					// time is incremented first, so the very first touch gives 1 and reads the
					// bounds.
					if (time == 1 || textWasEdited) {
						// read the view's bounds on the first touch or after the text was edited
	            		top = resizeableView.getTop();
		            	left = resizeableView.getLeft();
		            	right = resizeableView.getRight();
		            	bottom = resizeableView.getBottom();
		            	
			            // Translation is added so the bounds reflect earlier setX and setY moves.
			            // Below API 14 only the layout bounds are read, and rotation, scale and
			            // the handle position are left unchanged.
			            if (android.os.Build.VERSION.SDK_INT >= 14) {
			            	left += resizeableView.getTranslationX();
			            	right += resizeableView.getTranslationX();
			            	top += resizeableView.getTranslationY();
			            	bottom += resizeableView.getTranslationY();
			            	rotation = resizeableView.getRotation();
			    	        scale = resizeableView.getScaleX();
			    	        
			    	        // place the handle at the bottom right corner
			    	        dragHandle.setX(right);
			    	        dragHandle.setY(bottom);
			            }
			      
			            textWasEdited = false;
	            	}
	            	
	        		// show the handle and the buttons
	        		dragHandle.setVisibility(View.VISIBLE);
	        		deleteButton.setVisibility(View.VISIBLE);
	        		if (editTextButton != null)
	        			editTextButton.setVisibility(View.VISIBLE);

	                // Raw screen coordinates are used because the view moves under the pointer,
	                // and coordinates relative to the view would shift with each move.
	                startPointerX = event.getRawX();
	                startPointerY = event.getRawY();
	                imageViewStartLeft = left;
	                imageViewStartTop = top;
	                imageViewStartRight = right;
	                imageViewStartBottom = bottom;

	            } else if (event.getAction()==MotionEvent.ACTION_MOVE) {
	            	
	            	// move the saved bounds by the pointer offset
					left = event.getRawX()-startPointerX+imageViewStartLeft;
	        		top = event.getRawY()-startPointerY+imageViewStartTop;
	        		right = event.getRawX()-startPointerX+imageViewStartRight;
	        		bottom = event.getRawY()-startPointerY+imageViewStartBottom;

	            	if (android.os.Build.VERSION.SDK_INT >= 14) {
	            		// Only position changes; the scale and rotation set by the handle stay
	            		// applied around the view's default center pivot.
	            		resizeableView.setX(left);
	            		resizeableView.setY(top);
	            		
	            		// center of the view
	            		centerX = (left+right)/2;
	            		centerY = (top+bottom)/2;

	            		// bottom right corner of the scaled and rotated view
	            		float newBottomX = (float) (centerX+resizeableView.getWidth()/2.0F*scale*Math.hypot(resizeableView.getWidth(), resizeableView.getHeight())/resizeableView.getWidth()*Math.cos(Math.toRadians(rotation)+Math.atan2(resizeableView.getHeight(),resizeableView.getWidth())));
	            		float newBottomY = (float) (centerY+resizeableView.getHeight()/2.0F*scale*Math.hypot(resizeableView.getWidth(), resizeableView.getHeight())/resizeableView.getHeight()*Math.sin((Math.toRadians(rotation)+Math.atan2(resizeableView.getHeight(),resizeableView.getWidth()))));
	            	
	            		dragHandle.setX(newBottomX);
	            		dragHandle.setY(newBottomY);
	            		
	            		dragHandle.setPivotX(0);
	            		dragHandle.setPivotY(0);
	            		
	            		dragHandle.setRotation(rotation);
						
					}
	            } else if (event.getAction()==MotionEvent.ACTION_UP) {
	            	if (startPointerX == event.getX() && startPointerY == event.getY()) {
	            		if (isSelected)
	            			isSelected = false;
	            		else 
	            			isSelected = true;
	            	}
					
            	}
				
				// Consuming every event keeps MOVE and UP flowing to this listener, and each one
				// also reaches mListener.
				return true;
			}
		});
	}
	
	/**
	 * Hides the controls and the highlight but keeps bounds, rotation and scale, so the next touch
	 * continues from the current transform.
	 */
	public void deselect() {
		dragHandleView.setVisibility(View.GONE);
	    resizeableView.setBackgroundColor(0);
	    deleteButton.setVisibility(View.GONE);
	    if (editTextButton != null)
	    	editTextButton.setVisibility(View.GONE);
	}
	
	public int getUniqueId() {
		return unique_id;
	}
	
	/**
	 * Holds one listener; a new call replaces the previous one, and null stops notifications.
	 */
	public void setCustomEventListener(OnCustomEventListener eventListener) {
	      mListener = eventListener;
	}

	public interface OnCustomEventListener {
	      /**
	       * Called with no arguments at the start of every content touch event, down, move and up
	       * alike, before any handling.
	       */
	      public void onEvent(); 
	}
}
