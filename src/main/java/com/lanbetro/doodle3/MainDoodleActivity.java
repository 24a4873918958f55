/*
 * Runs a full-screen image editor on the image bytes in WickrAttachmentManager.oneImage. The bytes
 * are decoded into mainImageBitmap, shown in mainImageView, and edited in five ways: crop, rotate
 * or mirror, paint strokes on drawingView, captions and stickers added to frameLayout, and
 * whole-image filters. An arc menu sets CURRENT_DRAW_MODE and rebuilds the top bar of tool icons,
 * while the Draw and Filter buttons flip drawModeEnabled between the two tool sets. Global-layout
 * listeners size exportLayout to the laid-out image view. Saving renders exportLayout to a PNG,
 * writes it back to oneImage and finishes with RESULT_OK, echoing any image_to_remove extra it was
 * started with.
 */
package com.lanbetro.doodle3;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.UserEditableImageView;
import android.widget.UserEditableImageView.OnCustomEventListener;

import com.axeso5.messenger.R;
import com.capricorn.ArcMenu;
import com.edmodo.cropper.CropImageView;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.lanbetro.gui.WickrSherlockActivity;
import com.lanbetro.wickr.WickrAttachmentManager;
import com.lanbetro.wickr.WickrUtil;
import com.tmm.imaging.cuttingroom.core.AndroidImage;
import com.tmm.imaging.cuttingroom.filters.BigBrotherFilter;
import com.tmm.imaging.cuttingroom.filters.BlackWhiteFilter;
import com.tmm.imaging.cuttingroom.filters.EdgeFilter;
import com.tmm.imaging.cuttingroom.filters.InvertFilter;
import com.tmm.imaging.cuttingroom.filters.MonitorFilter;
import com.tmm.imaging.cuttingroom.filters.NeonFilter;
import com.tmm.imaging.cuttingroom.filters.PixelateFilter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class MainDoodleActivity extends WickrSherlockActivity {
	/**
	 * Arc menu icons in item order. Index i becomes the arc item whose click runs case i in
	 * initArcMenu: 0 crop, 1 text, 2 stickers, 3 pen, 4 rotate. These are the same numbers as the
	 * DRAW_MODE constants.
	 */
	private static final int[] ARC_MENU_DRAWABLES = new int[] { R.drawable.arc_menu_crop_68, R.drawable.arc_menu_text_v3_68,
		R.drawable.arc_menu_stickers_v4_68, R.drawable.arc_menu_pen_v3_68, R.drawable.arc_menu_rotate };
	/**
	 * Paint tool icons. The click handler in setupTopBar maps each icon's position in the top bar
	 * to a drawingView paint mode, so reordering this array changes which tool each icon selects.
	 */
	private static final int[] TOP_MENU_PAINT_DRAWABLES = new int[] { R.drawable.top_menu_spraycan_50, R.drawable.top_menu_thick_pen_50,
		R.drawable.top_menu_thin_pen_50, R.drawable.top_menu_circle_50, R.drawable.top_menu_square_50, R.drawable.top_menu_eraser_50 };
	/**
	 * Rotate-mode icons. setupTopBar gives icon i the view id i, and its click handler branches on
	 * that id: 0 rotates left, 1 rotates right, 2 flips left to right, and any other id flips top
	 * to bottom.
	 */
	private static final int[] TOP_MENU_ROTATE_DRAWABLES = new int[] { R.drawable.rotate_left, R.drawable.rotate_right,
		R.drawable.mirror_vertical, R.drawable.mirror_horizontal };
	/**
	 * Sticker pack tabs. Tapping the tab at position 0, 1 or 2 makes showStickersMenu list the
	 * emoji, privacy or hearts thumbnails.
	 */
	private static final int[] TOP_MENU_STICKERS_DRAWABLES = new int[] { R.drawable.top_menu_stickers, R.drawable.top_menu_privacy,
		R.drawable.top_menu_hearts };
	/**
	 * Text-mode icons. The first adds plain text only; each later one also adds the caption image
	 * at the same index of TEXT_OVERLAY_MENU, so the two arrays must keep the same length and
	 * order.
	 */
	private static final int[] TOP_MENU_TEXT_DRAWABLES = new int[] { R.drawable.top_menu_text_blk_50, R.drawable.top_menu_caption1_50,
		R.drawable.top_menu_caption2_50, R.drawable.top_menu_caption3_50, R.drawable.top_menu_caption4_50, R.drawable.top_menu_caption5_50,
		R.drawable.top_menu_caption6_50 };
	/**
	 * Caption images indexed by text icon id. The 0 at index 0 lines up with the plain-text icon;
	 * that branch never loads it as a drawable and only passes it to the text sticker.
	 */
	private static final int[] TEXT_OVERLAY_MENU = new int[] { 0, R.drawable.caption_1, R.drawable.caption_2, R.drawable.caption_3, R.drawable.caption_4, R.drawable.caption_5,
			R.drawable.caption_6 };
	/**
	 * Emoji thumbnails shown in the overlay strip. A tap uses the thumbnail's position to pick the
	 * full-size drawable at the same index of TOP_OVERLAY_MENU_DRAWABLES_ONE, so both arrays hold
	 * 20 entries in matching order.
	 */
	private static final int[] TOP_OVERLAY_MENU_DRAWABLES_ONE_THUMBNAILS = new int[] { R.drawable.stickers_emoji_1,
		R.drawable.stickers_emoji_2, R.drawable.stickers_emoji_3, R.drawable.stickers_emoji_4, R.drawable.stickers_emoji_5,
		R.drawable.stickers_emoji_6, R.drawable.stickers_emoji_7, R.drawable.stickers_emoji_8, R.drawable.stickers_emoji_9,
		R.drawable.stickers_emoji_10, R.drawable.stickers_emoji_11, R.drawable.stickers_emoji_12, R.drawable.stickers_emoji_13,
		R.drawable.stickers_emoji_14, R.drawable.stickers_emoji_15, R.drawable.stickers_emoji_16, R.drawable.stickers_emoji_17,
		R.drawable.stickers_emoji_18, R.drawable.stickers_emoji_19, R.drawable.stickers_emoji_20, };
	/**
	 * Privacy thumbnails, 15 entries, paired by index with TOP_OVERLAY_MENU_DRAWABLES_TWO.
	 */
	private static final int[] TOP_OVERLAY_MENU_DRAWABLES_TWO_THUMBNAILS = new int[] { R.drawable.stickers_privacy_1,
		R.drawable.stickers_privacy_2, R.drawable.stickers_privacy_3, R.drawable.stickers_privacy_4, R.drawable.stickers_privacy_5,
		R.drawable.stickers_privacy_6, R.drawable.stickers_privacy_7, R.drawable.stickers_privacy_8, R.drawable.stickers_privacy_9,
		R.drawable.stickers_privacy_10, R.drawable.stickers_privacy_11, R.drawable.stickers_privacy_12,
		R.drawable.stickers_privacy_13, R.drawable.stickers_privacy_14, R.drawable.stickers_privacy_15 };
	/**
	 * Hearts thumbnails, 15 entries, paired by index with TOP_OVERLAY_MENU_DRAWABLES_THREE.
	 */
	private static final int[] TOP_OVERLAY_MENU_DRAWABLES_THREE_THUMBNAILS = new int[] { R.drawable.stickers_hearts_1,
		R.drawable.stickers_hearts_2, R.drawable.stickers_hearts_3, R.drawable.stickers_hearts_4, R.drawable.stickers_hearts_5,
		R.drawable.stickers_hearts_6, R.drawable.stickers_hearts_7, R.drawable.stickers_hearts_8, R.drawable.stickers_hearts_9,
		R.drawable.stickers_hearts_10, R.drawable.stickers_hearts_11, R.drawable.stickers_hearts_12,
		R.drawable.stickers_hearts_13, R.drawable.stickers_hearts_14, R.drawable.stickers_hearts_15 };
	/**
	 * Full-size emoji stickers placed on the image. They are chosen by the tapped thumbnail's
	 * position, so an entry here without a thumbnail at the same index can never be picked.
	 */
	private static final int[] TOP_OVERLAY_MENU_DRAWABLES_ONE = new int[] { R.drawable.stickers_emoji_1_200,
		R.drawable.stickers_emoji_2_200, R.drawable.stickers_emoji_3_200, R.drawable.stickers_emoji_4_200,
		R.drawable.stickers_emoji_5_200, R.drawable.stickers_emoji_6_200, R.drawable.stickers_emoji_7_200,
		R.drawable.stickers_emoji_8_200, R.drawable.stickers_emoji_9_200, R.drawable.stickers_emoji_10_200,
		R.drawable.stickers_emoji_11_200, R.drawable.stickers_emoji_12_200, R.drawable.stickers_emoji_13_200,
		R.drawable.stickers_emoji_14_200, R.drawable.stickers_emoji_15_200, R.drawable.stickers_emoji_16_200,
		R.drawable.stickers_emoji_17_200, R.drawable.stickers_emoji_18_200, R.drawable.stickers_emoji_19_200,
		R.drawable.stickers_emoji_20_200, };
	/**
	 * Full-size privacy stickers, indexed by the position of the tapped privacy thumbnail.
	 */
	private static final int[] TOP_OVERLAY_MENU_DRAWABLES_TWO = new int[] { R.drawable.stickers_privacy_1_200,
		R.drawable.stickers_privacy_2_200, R.drawable.stickers_privacy_3_200, R.drawable.stickers_privacy_4_200,
		R.drawable.stickers_privacy_5_200, R.drawable.stickers_privacy_6_200, R.drawable.stickers_privacy_7_200,
		R.drawable.stickers_privacy_8_200, R.drawable.stickers_privacy_9_200, R.drawable.stickers_privacy_10_200,
		R.drawable.stickers_privacy_11_200, R.drawable.stickers_privacy_12_200, R.drawable.stickers_privacy_13_200,
		R.drawable.stickers_privacy_14_200, R.drawable.stickers_privacy_15_200 };
	/**
	 * Full-size heart stickers, indexed by the position of the tapped hearts thumbnail.
	 */
	private static final int[] TOP_OVERLAY_MENU_DRAWABLES_THREE = new int[] { R.drawable.stickers_hearts_1_200,
		R.drawable.stickers_hearts_2_200, R.drawable.stickers_hearts_3_200, R.drawable.stickers_hearts_4_200,
		R.drawable.stickers_hearts_5_200, R.drawable.stickers_hearts_6_200, R.drawable.stickers_hearts_7_200,
		R.drawable.stickers_hearts_8_200, R.drawable.stickers_hearts_9_200, R.drawable.stickers_hearts_10_200,
		R.drawable.stickers_hearts_11_200, R.drawable.stickers_hearts_12_200, R.drawable.stickers_hearts_13_200,
		R.drawable.stickers_hearts_14_200, R.drawable.stickers_hearts_15_200 };

	private ImageButton undoButton;
	private RelativeLayout rootLayout;
	private LinearLayout topLayoutItems;
	private LinearLayout overlayLayoutItems;
	/**
	 * Shows mainImageBitmap. Rotation is set on this view, while crop and mirror replace its
	 * bitmap and filters change only what it displays.
	 */
	private ImageView mainImageView;
	private RelativeLayout bottomBar;
	private LinearLayout filterLayoutItems;
	private ArcMenu arcMenu;
	private Button saveButton, cancelButton, drawButton,
	filterButton, saveCrop, cancelCrop;
	private View filterButtonHighlight, drawButtonHighlight;
	/**
	 * exportLayout is the region rendered into the saved PNG. The layout listeners give it
	 * mainImageView's measured size and center it in its parent.
	 */
	private RelativeLayout mainBottomBar, cropBottomBar, topBar, centerLayout, exportLayout;
	/**
	 * Shown in place of mainImageView only while cropping.
	 */
	private CropImageView mainCropImageView;
	/**
	 * Two previews of the current color, both updated from the color wheel. Tapping
	 * colorPreviewView shows or hides the wheel.
	 */
	private ColorPreviewView colorPreviewView, colorPreviewView2;
	private ImageView colorWheelImageView;
	/**
	 * Paint surface. Drawing is enabled in paint mode and turned off by the text, sticker and
	 * rotate modes and by the Filter button.
	 */
	private SimpleDrawingView drawingView;
	/**
	 * Parent of every caption and sticker view; each is added here as it is created.
	 */
	private FrameLayout frameLayout;

	/**
	 * True while the draw tools are shown and false while the filter tools are. The Draw and
	 * Filter handlers act only when this changes, and it starts false so that onCreate's
	 * performClick on drawButton shows the draw tools.
	 */
	boolean drawModeEnabled = false;
	/**
	 * The editable image, mutable after setupBitmap. Crop and mirror replace it; it is recycled on
	 * cancel and after saving.
	 */
	Bitmap mainImageBitmap;

	/**
	 * Every caption and sticker created, in creation order. Each is built with the list size at
	 * that moment, which is its index in this list.
	 */
	private ArrayList<UserEditableImageView> stickersArray = new ArrayList<UserEditableImageView>();
	// Drawing modes, matching the arc menu item positions
	private final int DRAW_MODE_ROTATE = 4;
	private final int DRAW_MODE_PAINT = 3;
	private final int DRAW_MODE_STICKERS = 2;
	private final int DRAW_MODE_TEXT = 1;
	private final int DRAW_MODE_CROP = 0;
	/**
	 * Mode whose top bar is rebuilt whenever the draw tools come back. Crop does not change it, so
	 * leaving crop returns to the mode in use before.
	 */
	private int CURRENT_DRAW_MODE = DRAW_MODE_PAINT;
	/**
	 * Current paint and text color, taken from the wheel. New captions and paint tools read this
	 * value when they are created.
	 */
	int color = Color.RED;
	/**
	 * Value of the image_to_remove extra, or -1 when the extra is absent. Only a value other than
	 * -1 is put back into the result intent.
	 */
	int replacement = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			replacement = extras.getInt("image_to_remove", -1);
		}

		// Both window changes come before setContentView, because requesting a window feature
		// after the content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.doodle_main);
		undoButton = (ImageButton) findViewById(R.id.undoButton);
		topLayoutItems = (LinearLayout) findViewById(R.id.topLayoutItems);
		overlayLayoutItems = (LinearLayout) findViewById(R.id.overlayLayoutItems);
		centerLayout = (RelativeLayout) findViewById(R.id.centerLayout);
		exportLayout = (RelativeLayout) findViewById(R.id.exportLayout);
		frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
		mainImageView = (ImageView) findViewById(R.id.mainImageView);
		drawingView = (SimpleDrawingView) findViewById(R.id.simpleDrawingView);
		arcMenu = (ArcMenu) findViewById(R.id.arcMenu);
		colorPreviewView = (ColorPreviewView) findViewById(R.id.colorpreview);
		colorPreviewView2 = (ColorPreviewView) findViewById(R.id.colorpreview2);
		colorWheelImageView = (ImageView) findViewById(R.id.colorWheelImageView);
		mainCropImageView = (CropImageView) findViewById(R.id.mainCropImageView);
		filterLayoutItems = (LinearLayout) findViewById(R.id.filterLayoutItems);

		// Before Honeycomb, the second color preview is placed in code as a 46dp square at the
		// bottom right. Its margins of 28 right and 12 bottom are raw pixels, not dp.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WickrUtil.dpToPixels(46, this),WickrUtil.dpToPixels(46, this));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.setMargins(0, 0, 28, 12);
			colorPreviewView2.setLayoutParams(lp);
		}
		saveButton = (Button) findViewById(R.id.save);
		cancelButton = (Button) findViewById(R.id.cancel);
		filterButton = (Button) findViewById(R.id.filterButton);
		drawButton = (Button) findViewById(R.id.drawButton);
		filterButtonHighlight = findViewById(R.id.filterButtonHighlight);
		drawButtonHighlight = findViewById(R.id.drawButtonHighlight);
		mainBottomBar = (RelativeLayout) findViewById(R.id.mainBottomBar);
		cropBottomBar = (RelativeLayout) findViewById(R.id.cropBottomBar);
		saveCrop = (Button) findViewById(R.id.saveCrop);
		cancelCrop = (Button) findViewById(R.id.cancelCrop);

		// The image is decoded before the tools are wired up. The starting color comes from
		// colorPreviewView, not from the field's initial Color.RED, so paint and preview agree.
		setupBitmap();
		color = colorPreviewView.getColor();
		setOnClickListeners();
		// setupArcmenu only registers a layout listener. initArcMenu then adds the items and
		// selects the pen, and drawButton.performClick shows the draw tools for that mode.
		setupArcmenu();
		initArcMenu(arcMenu, ARC_MENU_DRAWABLES);
		drawButton.performClick();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}

	}

	/**
	 * Registered in onResume and unregistered in onPause, so it listens only while the activity is
	 * in the foreground. Each connectivity broadcast calls showOfflineModeMessage, without passing
	 * on anything from the intent.
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			WickrUtil.showOfflineModeMessage(MainDoodleActivity.this);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void setOnClickListeners() {
		// Undo is handed entirely to drawingView; nothing here changes stickersArray or
		// mainImageBitmap.
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawingView.undo();
			}
		});
		// Tapping the bare image, or starting a touch on the paint surface, clears sticker
		// selection and hides the color wheel.
		mainImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deselectAllStickers();
			}
		});

		drawingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				deselectAllStickers();
				// Returning false leaves the event unconsumed, so drawingView still handles the
				// touch and can draw the stroke.
				return false;
			}
		});

		colorPreviewView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (colorWheelImageView.getVisibility() == View.VISIBLE) {
					colorWheelImageView.setVisibility(View.GONE);
				} else {
					colorWheelImageView.setVisibility(View.VISIBLE);
				}
			}
		});

		// Color picker
		colorWheelBitmap = BitmapFactory
				.decodeResource(getResources(), R.drawable.color_wheel_200);
		// Touch coordinates are used directly as pixel indices into colorWheelBitmap, so the
		// picked color matches what is under the finger only where the view draws that bitmap
		// unscaled from its top-left corner. A touch outside the bitmap makes getPixel throw
		// before color is assigned; the exception is caught and the color stays as it was.
		colorWheelImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Returning true on the down event makes the wheel keep receiving the move and up
				// events of this gesture.
				case MotionEvent.ACTION_DOWN:

					try {
						color = colorWheelBitmap.getPixel((int) event.getX(),
								(int) event.getY());
						colorPreviewView.setColor(color);
						colorPreviewView2.setColor(color);
					} catch (Exception e) {
						e.printStackTrace();
					}

					return true;

				// Each move samples the pixel twice, here and again in the up branch below, and
				// only that up branch passes the color on to drawingView's paint.
				case MotionEvent.ACTION_MOVE:

					try {
						color = colorWheelBitmap.getPixel((int) event.getX(),
								(int) event.getY());
						colorPreviewView.setColor(color);
						colorPreviewView2.setColor(color);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// falls through so the paint also takes the new color

				case MotionEvent.ACTION_UP:

					try {
						color = colorWheelBitmap.getPixel((int) event.getX(),
								(int) event.getY());
						colorPreviewView.setColor(color);
						colorPreviewView2.setColor(color);

						// Passes the tool already held in SimpleDrawingView.CURRENT_PAINT_MODE
						// back together with the new color, so picking a color keeps the current
						// paint mode.
						drawingView.setupPaint(SimpleDrawingView.CURRENT_PAINT_MODE,
								color);

					} catch (Exception e) {
						e.printStackTrace();
					}

					break;

				default:
					return false;

				}

				return false;

			}
		});

		// Filters
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when the filter tools are already shown. Otherwise it swaps the
				// tool sets, clears sticker selection and turns painting off, so touches on the
				// image do not draw while filters are chosen.
				if (drawModeEnabled) {
					showFilterTools();
					hideDrawTools();

					deselectAllStickers();
					drawingView.setDrawingEnabled(false);
					drawModeEnabled = false;
				}
			}
		});

		// Draw
		drawButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when the draw tools are already shown. Otherwise it rebuilds the
				// top bar for CURRENT_DRAW_MODE each time the draw tools come back from filter
				// mode.
				if (!drawModeEnabled) {
					showDrawTools();
					setupTopBar(CURRENT_DRAW_MODE);
					hideFilterTools();
					deselectAllStickers();
					drawingView.setDrawingEnabled(true);
					drawModeEnabled = true;
				}
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The task captures the screen on the UI thread before compressing the capture in
				// the background.
				new GetScreenShotAsyncTask().execute(null, null, null);

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The drawable is detached before recycle so the view never draws a recycled
				// bitmap.
				mainImageView.setImageDrawable(null);
				mainImageBitmap.recycle();
				setNavigatingInApp(true);
				finish();
			}
		});
		saveCrop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCroppedImage yields a bitmap of the cropped area. That bitmap becomes the
				// image that mirror, filters and the filter thumbnails work from.
				mainImageBitmap = mainCropImageView.getCroppedImage();
				mainImageView.setImageBitmap(mainImageBitmap);
				// If the crop modifies the image size we want to
				// propagate that down the view hierarchy so the resulting edits
				// still get made on the image
				mainImageView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							// Counter that lets the loop body run once. Later layout passes find
							// time at 1 and do nothing, though the listener stays registered.
							int time = 0;

							@Override
							@SuppressWarnings("deprecation")
							public void onGlobalLayout() {
								while (time < 1) {

									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
											mainImageView.getWidth(),
											mainImageView.getHeight());
									params.addRule(RelativeLayout.CENTER_IN_PARENT);
									exportLayout
											.setLayoutParams(params);
									time++;
								}

							}
						});

				// Switches the views back from cropping. showDrawTools shows undo for every mode
				// except stickers and text.
				mainImageView.setImageBitmap(mainImageBitmap);
				cropBottomBar.setVisibility(View.GONE);
				mainBottomBar.setVisibility(View.VISIBLE);
				mainImageView.setVisibility(View.VISIBLE);
				showDrawTools();
				mainCropImageView.setVisibility(View.GONE);

			}
		});
		cancelCrop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves mainImageBitmap untouched and only switches the views back, so the crop
				// selection is dropped.
				cropBottomBar.setVisibility(View.GONE);
				mainBottomBar.setVisibility(View.VISIBLE);
				mainImageView.setVisibility(View.VISIBLE);
				if (CURRENT_DRAW_MODE == DRAW_MODE_PAINT) {
					undoButton.setVisibility(View.VISIBLE);
				}

				showDrawTools();
				mainCropImageView.setVisibility(View.GONE);

			}
		});
	}

	/**
	 * Decodes WickrAttachmentManager.oneImage into a mutable mainImageBitmap. On Honeycomb and
	 * later it downscales only as far as needed to fit the texture-size limit; earlier versions
	 * always decode at a quarter of each side. oneImage must be non-null, because it is
	 * dereferenced for its length.
	 */
	public void setupBitmap() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();

			int[] maxSize = new int[1];
			// Fills maxSize[0] with the GL maximum texture size through the static GLES11 binding.
			GLES11.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
			// No GL context is current here, so the query gives 0; 2048 is a texture size
			// that every device takes.
			if (maxSize[0] <= 0) maxSize[0] = 2048;

			// The first pass reads only the dimensions into outWidth and outHeight, without
			// allocating pixels, so the scale can be chosen before the full decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(WickrAttachmentManager.oneImage, 0,
					WickrAttachmentManager.oneImage.length, options);

			// Example: a 4000x3000 image with a 2048 limit gives 2048/4000 = 0.512. Any image
			// whose longer side is 2048 or less gives 1.0.
			float scaleby = computeScaleFactorFromDimensions(maxSize[0],
					options.outWidth, options.outHeight);
			options.inJustDecodeBounds = false;
			// inMutable asks the decoder for a bitmap that can be edited in place.
			options.inMutable = true;

			mainImageBitmap = BitmapFactory.decodeByteArray(
					WickrAttachmentManager.oneImage, 0, WickrAttachmentManager.oneImage.length, options);

			// Scaling only ever goes down; a factor of 1.0 keeps the decoded bitmap as it is.
			// Example: 4000x3000 at 0.512 becomes 2048x1536.
			if(scaleby < 1.0f)
			{
				Matrix matrix = new Matrix();
				matrix.setScale(scaleby, scaleby);
				Bitmap resizedBitmap = Bitmap.createBitmap(mainImageBitmap, 0, 0,
						mainImageBitmap.getWidth(), mainImageBitmap.getHeight(), matrix, false);

				// The full-size decode is recycled once the scaled bitmap exists. A mutable copy
				// is kept, because createBitmap with a matrix returns an immutable bitmap.
				mainImageBitmap.recycle();
				mainImageBitmap = resizedBitmap.copy(resizedBitmap.getConfig(), true);
			}
		}
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;                     //Disable Dithering mode
			options.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
			options.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
			// A 32 KB scratch buffer for the decoder.
			options.inTempStorage = new byte[32 * 1024];
			// Decodes every fourth pixel in each direction whatever the image size. Example:
			// 3264x2448 becomes 816x612, one sixteenth of the pixels.
			options.inSampleSize=4;

			Bitmap interbitmap = BitmapFactory.decodeByteArray(WickrAttachmentManager.oneImage, 0,
					WickrAttachmentManager.oneImage.length, options);
			// The copy is mutable and in RGB_565, which drops any alpha channel and uses two bytes
			// per pixel.
			mainImageBitmap = interbitmap.copy(Bitmap.Config.RGB_565, true);
		}

		mainImageView.setImageBitmap(mainImageBitmap);
		// The image view's width and height are known only after layout, so exportLayout is sized
		// in a global-layout callback. The time counter makes the body run on the first pass only.
		mainImageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					int time = 0;
					@Override
					@SuppressWarnings("deprecation")
					public void onGlobalLayout() {
						while (time < 1) {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									mainImageView.getWidth(),
									mainImageView.getHeight());
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							exportLayout
							.setLayoutParams(params);
							time++;
						}
					}
				});
	}
	/**
	 * It calculates the scale factor needed so that the larger image dimension
	 * fits within the maximum texture size.
	 *
	 * @param maxTextureSize
	 * Maximum size of the texture
	 * @param realImageWidth
	 * Image original width
	 * @param realImageHeight
	 * Image original height
	 * @return the scale factor, 1.0 if no downscaling is needed
	 */
	private float computeScaleFactorFromDimensions(int maxTextureSize, int realImageWidth,
			int realImageHeight)
	{
		// Starts at 1.0, so a non-positive limit, or an image already within the limit, is left
		// unscaled.
		float scaleFactor = 1.0f;
		int maxSize = Math.max(realImageWidth, realImageHeight);
		if (maxTextureSize > 0 && maxSize > maxTextureSize)
		{
			// Scales the longer side to exactly the limit and the other side in proportion.
			// Example: 3000x5000 with 2048 gives 2048/5000 = 0.4096, about 1229x2048.
			scaleFactor = (float) maxTextureSize / maxSize;
		}
		return scaleFactor;
	}
	/**
	 * Once the arc menu has been laid out, sizes exportLayout like the other listeners and gives
	 * the arc menu negative right and bottom margins. Like them, it runs its body only on the
	 * first layout pass.
	 */
	public void setupArcmenu() {
		arcMenu.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					int time = 0;
					@Override
					@SuppressWarnings("deprecation")
					public void onGlobalLayout() {
						while (time < 1) {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									mainImageView.getWidth(),
									mainImageView.getHeight());
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							exportLayout
							.setLayoutParams(params);



							RelativeLayout.LayoutParams arcparams = (RelativeLayout.LayoutParams) arcMenu
									.getLayoutParams();
							// 64dp converted to pixels for this screen's density.
							int cutoffPx = WickrUtil.dpToPixels(64, MainDoodleActivity.this);

							// Half the difference between the menu's size and 64dp. Example: a
							// 300px-wide menu at density 2 (64dp = 128px) gets (300 - 128) / 2 =
							// 86, so a right margin of -86px.
							int rightMargin = (arcMenu.getWidth() - cutoffPx) / 2;
							int bottomMargin = (arcMenu.getHeight() - cutoffPx) / 2;
							// Negating the half-differences gives negative margins, which let the
							// view extend beyond the parent edges it is laid out against.
							rightMargin = -rightMargin;
							bottomMargin = -bottomMargin;
							arcparams.setMargins(0, 0, rightMargin, bottomMargin);

							arcMenu.setLayoutParams(arcparams);
							time++;
						}

					}
				});	}

	/**
	 * Thumbnails are rebuilt from the current mainImageBitmap on every show, so they reflect any
	 * crop or mirror done since. Clearing first stops a second set from piling up.
	 */
	public void showFilterTools() {
		filterButtonHighlight.setVisibility(View.VISIBLE);
		filterLayoutItems.removeAllViews();
		setupButtonFilters();
		filterLayoutItems.setVisibility(View.VISIBLE);
	}

	public void hideFilterTools() {
		filterButtonHighlight.setVisibility(View.INVISIBLE);
		filterLayoutItems.setVisibility(View.GONE);
	}

	/**
	 * Unlike the Draw button handler, this does not rebuild the top bar; callers that need it call
	 * setupTopBar themselves.
	 */
	public void showDrawTools() {
		arcMenu.setVisibility(View.VISIBLE);
		colorPreviewView.setVisibility(View.VISIBLE);
		colorPreviewView2.setVisibility(View.VISIBLE);
		topLayoutItems.setVisibility(View.VISIBLE);
		drawButtonHighlight.setVisibility(View.VISIBLE);
		if (CURRENT_DRAW_MODE == DRAW_MODE_STICKERS || CURRENT_DRAW_MODE == DRAW_MODE_TEXT) {
			undoButton.setVisibility(View.GONE);
		} else {
			undoButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also hides the color wheel and empties the sticker overlay strip. topLayoutItems is made
	 * INVISIBLE rather than GONE, so it keeps its space in the layout.
	 */
	public void hideDrawTools() {
		arcMenu.setVisibility(View.GONE);
		colorPreviewView.setVisibility(View.GONE);
		colorPreviewView2.setVisibility(View.GONE);
		colorWheelImageView.setVisibility(View.GONE);
		topLayoutItems.setVisibility(View.INVISIBLE);
		drawButtonHighlight.setVisibility(View.INVISIBLE);
		overlayLayoutItems.removeAllViews();
		undoButton.setVisibility(View.GONE);
	}

	/**
	 * Also hides the color wheel, so any tap on the image, a touch on the paint surface or a press
	 * of Draw or Filter closes it.
	 */
	public void deselectAllStickers() {
		colorWheelImageView.setVisibility(View.GONE);
		if (stickersArray.size() > 0) {
			for (UserEditableImageView sticker : stickersArray) {
				sticker.deselect();
			}
		}
	}
	/**
	 * Called from each sticker's event listener. It leaves alone any sticker whose
	 * currentlySelectedId equals its own getUniqueId() and deselects the rest; an empty list does
	 * nothing.
	 */
	public void deselectAllStickersExcept() {
		colorWheelImageView.setVisibility(View.GONE);
		if (stickersArray.size() > 0) {
			for (UserEditableImageView sticker : stickersArray) {
				if(sticker.currentlySelectedId!=sticker.getUniqueId()){
					sticker.deselect();
				}
			}
		}
	}

	/**
	 * Radio-style highlight: the tapped view gets a translucent red background (alpha 130 of 255)
	 * and every sibling in the same parent a fully transparent one. The view must already be
	 * attached to a ViewGroup.
	 */
	private void toggleBackground(View v) {
		v.setBackgroundColor(Color.argb(130, 255, 0, 0));
		for (int i = 0; i < ((ViewGroup) v.getParent())
				.getChildCount(); i++) {
			View comp = ((ViewGroup) v.getParent())
					.getChildAt(i);
			if (!v.equals(comp)) {
				comp.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}
		}
	}

	/**
	 * Clears the top bar and fills it with the icons of the given mode. A mode without a case,
	 * such as DRAW_MODE_CROP, leaves the bar empty.
	 */
	public void setupTopBar(int DRAW_MODE) {
		topLayoutItems.removeAllViews();
		switch (DRAW_MODE) {
		case DRAW_MODE_ROTATE:
			for (int i = 0; i < TOP_MENU_ROTATE_DRAWABLES.length; i++) {
				// Clears the sticker strip, which only stickers mode fills.
				overlayLayoutItems.removeAllViews();
				int drawable = TOP_MENU_ROTATE_DRAWABLES[i];
				StickerIconImageView stickerIcon = new StickerIconImageView(this);
				stickerIcon.setImageResource(drawable);
				int padding = WickrUtil.dpToPixels(8, this);
				stickerIcon.setPadding(padding, 0, padding, 0);
				// The id is the icon's index, which the click handler reads to choose the action.
				stickerIcon.setId(i);
				stickerIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Rotation is a property of the view, so mainImageBitmap keeps its
						// orientation and crop and filters start from the unrotated pixels. Steps
						// of 90 degrees accumulate; for example, two left taps give -180.
						if (view.getId() == 0) {
							mainImageView.setRotation(mainImageView
									.getRotation() - 90);
						}
						else if (view.getId() == 1) {
							mainImageView.setRotation(mainImageView
									.getRotation() + 90);
						}
						else if (view.getId() == 2) {
							// preScale(-1, 1) negates x and flips the image left to right. The new
							// bitmap replaces mainImageBitmap, so later crops, filters and flips
							// start from it.
							Matrix matrix = new Matrix();
							matrix.preScale(-1, 1);
							Bitmap mirrored = Bitmap.createBitmap(mainImageBitmap, 0, 0,
									mainImageBitmap.getWidth(),
									mainImageBitmap.getHeight(), matrix, false);
							mainImageBitmap = mirrored;
							mainImageView.setImageBitmap(mainImageBitmap);
						} else {
							// Any other id, here only 3, negates y and flips the image top to
							// bottom.
							Matrix matrix = new Matrix();
							matrix.preScale(1, -1);
							Bitmap mirrored = Bitmap.createBitmap(mainImageBitmap, 0, 0,
									mainImageBitmap.getWidth(),
									mainImageBitmap.getHeight(), matrix, false);
							mainImageBitmap = mirrored;
							mainImageView.setImageBitmap(mainImageBitmap);
						}
					}

				});
				topLayoutItems.addView(stickerIcon);
			}
			break;
		case DRAW_MODE_TEXT:
			for (int i = 0; i < TOP_MENU_TEXT_DRAWABLES.length; i++) {
				int drawable = TOP_MENU_TEXT_DRAWABLES[i];

				StickerIconImageView stickerIcon = new StickerIconImageView(this);
				stickerIcon.setImageResource(drawable);
				int padding = WickrUtil.dpToPixels(8, this);
				stickerIcon.setPadding(padding, 0, padding, 0);
				stickerIcon.setId(i);
				stickerIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The plain-text icon (id 0) adds only the text view; every other icon
						// first adds its caption image, then the text.
						toggleBackground(view);
						if (view.getId() != 0) {
							UserEditableImageView sticker = new UserEditableImageView(
									MainDoodleActivity.this, getResources().getDrawable(
											TEXT_OVERLAY_MENU[view.getId()]), stickersArray.size());
							sticker.setCustomEventListener(new OnCustomEventListener() {
								@Override
								public void onEvent() {
									deselectAllStickersExcept();
								}
							});

							frameLayout.addView(sticker);
							stickersArray.add(sticker);
						}

						// Each tap adds a new caption text view with placeholder text in the
						// current color. Color changes made later do not recolor captions already
						// placed.
						AutofitTextView captionTextView = new AutofitTextView(
								MainDoodleActivity.this);
						String text = "Your text here";
						captionTextView.setText(text);
						captionTextView.setTextAppearance(MainDoodleActivity.this,
								android.R.style.TextAppearance_Large);
						captionTextView.setTextColor(color);
						// Passes the caption image id from TEXT_OVERLAY_MENU along with the text
						// view; for the plain-text icon that value is 0. The size is read again
						// after the caption image was added, so the text sticker's index is one
						// higher than its image's.
						UserEditableImageView sticker = new UserEditableImageView(
								MainDoodleActivity.this, captionTextView, stickersArray.size(),
								TEXT_OVERLAY_MENU[view.getId()]);
						sticker.setCustomEventListener(new OnCustomEventListener() {
							@Override
							public void onEvent() {
								deselectAllStickersExcept();
							}
						});
						frameLayout.addView(sticker);
						stickersArray.add(sticker);

					}
				});
				topLayoutItems.addView(stickerIcon);
			}
			break;
		case DRAW_MODE_STICKERS:
			// Sticker tabs get no ids; their position in the top bar picks the pack in
			// showStickersMenu.
			for (int drawable : TOP_MENU_STICKERS_DRAWABLES) {
				StickerIconImageView stickerIcon = new StickerIconImageView(this);
				stickerIcon.setImageResource(drawable);
				int padding = WickrUtil.dpToPixels(8, this);
				stickerIcon.setPadding(padding, 0, padding, 0);
				stickerIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						showStickersMenu(view);
						toggleBackground(view);

					}
				});
				topLayoutItems.addView(stickerIcon);
			}
			break;
		case DRAW_MODE_PAINT:
			for (int drawable : TOP_MENU_PAINT_DRAWABLES) {
				overlayLayoutItems.removeAllViews();
				StickerIconImageView stickerIcon = new StickerIconImageView(this);
				stickerIcon.setImageResource(drawable);
				int padding = WickrUtil.dpToPixels(8, this);
				stickerIcon.setPadding(padding, 0, padding, 0);
				stickerIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The icon's position in the top bar selects the tool. Positions 0 to 4
						// pass the same number as the paint mode, and position 5, the eraser,
						// passes 6.
						int position = ((ViewGroup) view.getParent())
								.indexOfChild(view);
						switch (position) {
						case 0:
							drawingView.setupPaint(0, color);	// Spray Paint

							toggleBackground(view);
							break;
						case 1:
							drawingView.setupPaint(1, color);	// Thick Paint

							toggleBackground(view);
							break;
						case 2:
							drawingView.setupPaint(2, color);	// Thin Paint

							toggleBackground(view);
							break;
						case 3:
							drawingView.setupPaint(3, color);	// Circle

							toggleBackground(view);
							break;
						case 4:
							drawingView.setupPaint(4, color);	// Square

							toggleBackground(view);
							break;
						case 5:
							// The eraser needs Honeycomb or later. Older versions only show a
							// toast, and the previous tool stays highlighted.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								drawingView.setupPaint(6, color);	// Eraser

								toggleBackground(view);
							}
							else {
								Toast.makeText(MainDoodleActivity.this, "This functionality is not supported in OS 2.3 or earlier.", Toast.LENGTH_SHORT).show();
							}
							break;
						case 6:
							drawingView.setupPaint(5, color);

							toggleBackground(view);
							break;
						}
					}
				});
				topLayoutItems.addView(stickerIcon);
			}
			break;
		}
	}
	/**
	 * Fills the overlay strip with the thumbnails of one pack. The tapped tab's position picks the
	 * pack, and null picks the emoji pack at position 0; any other position leaves the strip
	 * empty.
	 */
	public void showStickersMenu(View view) {
		int position = 0;
		// If this was called programmatically and not by a view we will
		// force it onto the first menu item
		if (view != null) {
			position = ((ViewGroup) view.getParent()).indexOfChild(view);
		}
		overlayLayoutItems.removeAllViews();
		((ViewGroup) overlayLayoutItems.getParent()).bringToFront();
		switch (position) {
		case 1:
			for (int drawable : TOP_OVERLAY_MENU_DRAWABLES_TWO_THUMBNAILS) {
				StickerIconImageView stickerIcon = new StickerIconImageView(this);
				stickerIcon.setImageResource(drawable);
				stickerIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The tapped thumbnail's index picks the full-size sticker at the same
						// index. This local position shadows the tab position of the enclosing
						// method.
						int position = ((ViewGroup) view.getParent())
								.indexOfChild(view);
						UserEditableImageView sticker = new UserEditableImageView(
								MainDoodleActivity.this, getResources().getDrawable(
										TOP_OVERLAY_MENU_DRAWABLES_TWO[position]),
										stickersArray.size());
						sticker.setCustomEventListener(new OnCustomEventListener() {
							@Override
							public void onEvent() {
								deselectAllStickersExcept();
							}
						});
						// Each tap adds another sticker to frameLayout and stickersArray; nothing
						// limits how many are placed.
						frameLayout.addView(sticker);
						stickersArray.add(sticker);
					}
				});
				overlayLayoutItems.addView(stickerIcon);
			}
			break;
		case 2:
			for (int drawable : TOP_OVERLAY_MENU_DRAWABLES_THREE_THUMBNAILS) {
				StickerIconImageView stickerIcon = new StickerIconImageView(this);
				stickerIcon.setImageResource(drawable);
				stickerIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Index of the tapped hearts thumbnail, used to pick from
						// TOP_OVERLAY_MENU_DRAWABLES_THREE.
						int position = ((ViewGroup) view.getParent())
								.indexOfChild(view);
						UserEditableImageView sticker = new UserEditableImageView(
								MainDoodleActivity.this, getResources().getDrawable(
										TOP_OVERLAY_MENU_DRAWABLES_THREE[position]),
										stickersArray.size());
						sticker.setCustomEventListener(new OnCustomEventListener() {
							@Override
							public void onEvent() {
								deselectAllStickersExcept();
							}
						});
						frameLayout.addView(sticker);
						stickersArray.add(sticker);
					}
				});
				overlayLayoutItems.addView(stickerIcon);

			}
			break;
		case 0:
			for (int drawable : TOP_OVERLAY_MENU_DRAWABLES_ONE_THUMBNAILS) {
				StickerIconImageView stickerIcon = new StickerIconImageView(
						this);
				stickerIcon.setImageResource(drawable);
				stickerIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Index of the tapped emoji thumbnail, used to pick from
						// TOP_OVERLAY_MENU_DRAWABLES_ONE.
						int position = ((ViewGroup) view.getParent())
								.indexOfChild(view);
						UserEditableImageView sticker = new UserEditableImageView(
								MainDoodleActivity.this,  getResources().getDrawable(
										TOP_OVERLAY_MENU_DRAWABLES_ONE[position]),
										stickersArray.size());
						sticker.setCustomEventListener(new OnCustomEventListener() {
							@Override
							public void onEvent() {
								deselectAllStickersExcept();
							}
						});
						frameLayout.addView(sticker);
						stickersArray.add(sticker);
					}
				});
				overlayLayoutItems.addView(stickerIcon);

			}
			break;
		}
	}

	/**
	 * Adds one arc item per drawable. Each item's index, captured in position, selects its action,
	 * so the drawable order must match the DRAW_MODE constants.
	 */
	private void initArcMenu(ArcMenu menu, int[] itemDrawables) {
		final int itemCount = itemDrawables.length;
		for (int i = 0; i < itemCount; i++) {
			ImageView item = new ImageView(this);
			item.setImageResource(itemDrawables[i]);

			final int position = i;
			menu.addItem(item, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (position) {
					// Crop hides every other tool and shows the crop view on mainImageBitmap.
					// CURRENT_DRAW_MODE is kept, so saveCrop and cancelCrop restore the draw tools
					// of the mode in use before.
					case 0:
						hideDrawTools();
						hideFilterTools();
						undoButton.setVisibility(View.GONE);
						mainCropImageView.setVisibility(View.VISIBLE);
						mainImageView.setVisibility(View.GONE);
						mainCropImageView.setImageBitmap(mainImageBitmap);

						mainBottomBar.setVisibility(View.GONE);
						cropBottomBar.setVisibility(View.VISIBLE);
						colorPreviewView2.setVisibility(View.GONE);
						break;
					case 1:
						// Text and stickers need Honeycomb or later; on older versions the mode
						// stays unchanged and a toast is shown instead.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CURRENT_DRAW_MODE = DRAW_MODE_TEXT;
							undoButton.setVisibility(View.GONE);
							// Empties the sticker strip so no pack stays visible after switching
							// to text.
							overlayLayoutItems.removeAllViews();
							setupTopBar(DRAW_MODE_TEXT);
							drawingView.setDrawingEnabled(false);
							arcMenu.setHintView(R.drawable.arc_menu_selected_text_100);
							arcMenu.toggle();
						}
						else {
							Toast.makeText(MainDoodleActivity.this, "This functionality is not supported in OS 2.3 or earlier.", Toast.LENGTH_SHORT).show();
						}
						break;
					case 2:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CURRENT_DRAW_MODE = DRAW_MODE_STICKERS;
							undoButton.setVisibility(View.GONE);
							setupTopBar(DRAW_MODE_STICKERS);
							drawingView.setDrawingEnabled(false);
							arcMenu.setHintView(R.drawable.arc_menu_selected_stickers_100);
							arcMenu.toggle();
							// Opens the emoji pack right away, as if its tab had been tapped,
							// though no tab is highlighted.
							showStickersMenu(null);
						}
						else {
							Toast.makeText(MainDoodleActivity.this, "This functionality is not supported in OS 2.3 or earlier.", Toast.LENGTH_SHORT).show();
						}
						break;
					case 3:
						// Paint is the only arc mode that turns drawing on; text, stickers and
						// rotate turn it off.
						CURRENT_DRAW_MODE = DRAW_MODE_PAINT;
						undoButton.setVisibility(View.VISIBLE);
						setupTopBar(DRAW_MODE_PAINT);
						drawingView.setDrawingEnabled(true);
						arcMenu.setHintView(R.drawable.arc_menu_selected_pen_100);
						arcMenu.toggle();
						break;
					case 4:
						CURRENT_DRAW_MODE = DRAW_MODE_ROTATE;
						drawingView.setDrawingEnabled(false);
						arcMenu.setHintView(R.drawable.arc_menu_selected_rotate);
						undoButton.setVisibility(View.GONE);
						setupTopBar(DRAW_MODE_ROTATE);
						arcMenu.toggle();
						break;
					}
				}

			});
		}
		// Clicks the child at index 3 of the arc layout, the position the pen item was added at,
		// so setup ends in paint mode with its top bar built. This runs before
		// drawButton.performClick in onCreate.
		menu.getArcLayout().getChildAt(3).performClick();
	}

	/**
	 * Decoded once in setOnClickListeners; the wheel's touch handler samples colors from it.
	 */
	Bitmap colorWheelBitmap;

	/**
	 * Renders v into a new 200dp-square ARGB_8888 bitmap. v is laid out to that square first, so
	 * it is drawn at that size, and the returned bitmap belongs to the caller.
	 */
	public Bitmap loadBitmapFromView(View v) {
		colorWheelImageView.getDrawingCache();
		int size = WickrUtil.dpToPixels(200, this);
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.layout(0, 0, size, size);
		v.draw(c);
		return b;
	}

	/**
	 * Saves the edit in three steps: the UI thread captures exportLayout, a background thread
	 * compresses the capture, then the UI thread sets the result and finishes.
	 */
	private class GetScreenShotAsyncTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		Bitmap viewbitmap;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(MainDoodleActivity.this);
			pd.setMessage(getResources().getString(
					R.string.Loading__Please_Wait));
			pd.show();
			// Disabling save stops a second tap from starting another task while this one runs.
			saveButton.setEnabled(false);
			// Selection is cleared first, so stickers are captured in their deselected state.
			deselectAllStickers();
			exportLayout.setDrawingCacheEnabled(true);
			exportLayout.buildDrawingCache();
			// The drawing cache is only valid until the view rebuilds it, so a private immutable
			// copy is kept for the background thread.
			Bitmap cache = exportLayout.getDrawingCache(true);
			viewbitmap = cache.copy(cache.getConfig(), false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 80 has no effect on the output.
			viewbitmap.compress(Bitmap.CompressFormat.PNG, 80, bs);
			byte[] imageBytes = bs.toByteArray();
			// Overwrites the same static buffer setupBitmap read from, so the edited image
			// replaces the original for the next reader of oneImage.
			WickrAttachmentManager.oneImage = imageBytes;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			Intent returnIntent = new Intent();
			// The image_to_remove value is echoed back only when one was supplied.
			if (replacement != -1)
				returnIntent.putExtra("image_to_remove", replacement);
			setResult(RESULT_OK, returnIntent);
			setNavigatingInApp(true);
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this block
			// immediately, before finish(). It releases the views and recycles the bitmap now that
			// the PNG bytes are stored.
			runOnUiThread(new Runnable() {
				public void run() {
					mainImageView = null;
					mainCropImageView = null;
					drawingView = null;
					frameLayout.removeAllViews();
					centerLayout.removeAllViews();
					exportLayout.removeAllViews();
					overlayLayoutItems.removeAllViews();
					mainImageBitmap.recycle();
					System.gc();
				}
			});
			finish();
		}
	}
	/**
	 * Unregisters the receiver registered in onResume. The two calls must stay paired, since
	 * unregistering a receiver that is not registered throws. Card toasts still showing are
	 * cancelled.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(mConnReceiver);
		SuperCardToast.cancelAllSuperCardToasts();
	}
	private int currentTopBarSelection=-1;
	/**
	 * Builds eight filter buttons, each showing its filter applied to a 50dp-square thumbnail of
	 * mainImageBitmap. The ids 1 to 8 set here are what ApplyFilterAsyncTask switches on, and the
	 * button with id 8 shows the thumbnail unfiltered. The thumbnail is stretched to a square
	 * whatever the image's aspect ratio.
	 */
	public void setupButtonFilters() {
		Bitmap thumb = Bitmap.createScaledBitmap(mainImageBitmap,
				WickrUtil.dpToPixels(50, this), WickrUtil.dpToPixels(50, this),
				false);
		thumb.copy(Bitmap.Config.ARGB_8888, true);
		ImageButton filter1 = new ImageButton(this);
		filter1.setId(1);
		// Each filter gets its own mutable ARGB_8888 copy of the thumbnail, so no filter sees
		// another's output.
		Bitmap thumb1 = thumb.copy(Bitmap.Config.ARGB_8888, true);
		BigBrotherFilter b = new BigBrotherFilter();
		AndroidImage a = new AndroidImage(thumb1);
		thumb1 = b.process(a).getImage();
		filter1.setImageBitmap(thumb1);
		filterLayoutItems.addView(filter1);

		ImageButton filter2 = new ImageButton(this);
		Bitmap thumb2 = thumb.copy(Bitmap.Config.ARGB_8888, true);
		BlackWhiteFilter b2 = new BlackWhiteFilter();
		AndroidImage a2 = new AndroidImage(thumb2);
		filter2.setId(2);
		thumb2 = b2.process(a2).getImage();
		filter2.setImageBitmap(thumb2);
		filterLayoutItems.addView(filter2);
		ImageButton filter3 = new ImageButton(this);
		filter3.setId(3);
		Bitmap thumb3 = thumb.copy(Bitmap.Config.ARGB_8888, true);
		EdgeFilter b3 = new EdgeFilter();
		AndroidImage a3 = new AndroidImage(thumb3);
		thumb3 = b3.process(a3).getImage();
		filter3.setImageBitmap(thumb3);
		filterLayoutItems.addView(filter3);
		ImageButton filter4 = new ImageButton(this);
		filter4.setId(4);
		Bitmap thumb4 = thumb.copy(Bitmap.Config.ARGB_8888, true);
		InvertFilter b4 = new InvertFilter();
		AndroidImage a4 = new AndroidImage(thumb4);
		thumb4 = b4.process(a4).getImage();
		filter4.setImageBitmap(thumb4);
		filterLayoutItems.addView(filter4);
		ImageButton filter5 = new ImageButton(this);
		filter5.setId(5);
		Bitmap thumb5 = thumb.copy(Bitmap.Config.ARGB_8888, true);
		MonitorFilter b5 = new MonitorFilter();
		AndroidImage a5 = new AndroidImage(thumb5);
		thumb5 = b5.process(a5).getImage();
		filter5.setImageBitmap(thumb5);
		filterLayoutItems.addView(filter5);
		ImageButton filter6 = new ImageButton(this);
		filter6.setId(6);
		Bitmap thumb6 = thumb.copy(Bitmap.Config.ARGB_8888, true);
		NeonFilter b6 = new NeonFilter();
		AndroidImage a6 = new AndroidImage(thumb6);
		thumb6 = b6.process(a6).getImage();
		filter6.setImageBitmap(thumb6);
		filterLayoutItems.addView(filter6);
		ImageButton filter7 = new ImageButton(this);
		filter7.setId(7);
		Bitmap thumb7 = thumb.copy(Bitmap.Config.ARGB_8888, true);
		PixelateFilter b7 = new PixelateFilter();
		AndroidImage a7 = new AndroidImage(thumb7);
		thumb7 = b7.process(a7).getImage();
		filter7.setImageBitmap(thumb7);
		filterLayoutItems.addView(filter7);
		ImageButton filter8 = new ImageButton(this);
		filter8.setId(8);
		Bitmap thumb8 = thumb.copy(Bitmap.Config.ARGB_8888, true);
		// The eighth button has no filter; choosing it shows mainImageBitmap as it is.
		filter8.setImageBitmap(thumb8);
		filterLayoutItems.addView(filter8);
		filter1.setOnClickListener(filterOnClickListener);
		filter2.setOnClickListener(filterOnClickListener);
		filter3.setOnClickListener(filterOnClickListener);
		filter4.setOnClickListener(filterOnClickListener);
		filter5.setOnClickListener(filterOnClickListener);
		filter6.setOnClickListener(filterOnClickListener);
		filter7.setOnClickListener(filterOnClickListener);
		filter8.setOnClickListener(filterOnClickListener);
	}

	/**
	 * Shared by all filter buttons. A new task is created per tap, because an AsyncTask instance
	 * can be executed only once.
	 */
	public View.OnClickListener filterOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new ApplyFilterAsyncTask().execute(v);
		}
	};

	/**
	 * Applies the filter chosen by the tapped button's id to a copy of mainImageBitmap and shows
	 * the result. Only mainImageView's bitmap changes; mainImageBitmap keeps the unfiltered
	 * pixels, so filters never stack and each choice starts from the same image.
	 */
	private class ApplyFilterAsyncTask extends AsyncTask<View, Integer, Long> {

		ProgressDialog d;
		AndroidImage filteredImage;

		@Override
		protected Long doInBackground(View... urls) {
			switch (urls[0].getId()) {
			case 1:

				// Filters a mutable RGB_565 copy, leaving mainImageBitmap unchanged.
				Bitmap thumb1 = mainImageBitmap.copy(
						Bitmap.Config.RGB_565, true);
				AndroidImage a1 = new AndroidImage(thumb1);
				BigBrotherFilter b1 = new BigBrotherFilter();
				filteredImage = b1.process(a1);
				break;
			case 2:

				Bitmap thumb2 = mainImageBitmap.copy(
						Bitmap.Config.RGB_565, true);
				AndroidImage a2 = new AndroidImage(thumb2);
				BlackWhiteFilter b2 = new BlackWhiteFilter();
				filteredImage = b2.process(a2);
				break;
			case 3:
				Bitmap thumb3 = mainImageBitmap.copy(
						Bitmap.Config.RGB_565, true);
				AndroidImage a3 = new AndroidImage(thumb3);
				EdgeFilter b3 = new EdgeFilter();
				filteredImage = b3.process(a3);
				break;
			case 4:
				Bitmap thumb4 = mainImageBitmap.copy(
						Bitmap.Config.RGB_565, true);
				AndroidImage a4 = new AndroidImage(thumb4);
				InvertFilter b4 = new InvertFilter();
				filteredImage = b4.process(a4);
				break;
			case 5:
				Bitmap thumb5 = mainImageBitmap.copy(
						Bitmap.Config.RGB_565, true);
				AndroidImage a5 = new AndroidImage(thumb5);
				MonitorFilter b5 = new MonitorFilter();
				filteredImage = b5.process(a5);
				break;
			case 6:
				Bitmap thumb6 = mainImageBitmap.copy(
						Bitmap.Config.RGB_565, true);
				AndroidImage a6 = new AndroidImage(thumb6);
				NeonFilter b6 = new NeonFilter();
				filteredImage = b6.process(a6);
				break;
			case 7:
				Bitmap thumb7 = mainImageBitmap.copy(
						Bitmap.Config.RGB_565, true);
				AndroidImage a7 = new AndroidImage(thumb7);
				PixelateFilter b7 = new PixelateFilter();
				filteredImage = b7.process(a7);
				break;
			case 8:
				// Id 8 wraps mainImageBitmap itself without a copy, which shows the unfiltered
				// image again.
				filteredImage= new AndroidImage(mainImageBitmap);
				break;
			default:
				break;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate dialog shown before the work starts and dismissed in onPostExecute.
			d = ProgressDialog
					.show(MainDoodleActivity.this,
							getResources().getString(R.string.Please_wait),
							getResources().getString(R.string.Applying_Filter),
							true);
		}

		@Override
		protected void onPostExecute(Long result) {
			// onPostExecute already runs on the UI thread, so this block runs immediately, before
			// the dialog is dismissed.
			runOnUiThread(new Runnable() {
				public void run() {
					mainImageView.setImageBitmap(filteredImage
							.getImage());
				}
			});
			d.dismiss();
		}
	}

}
