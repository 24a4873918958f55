package com.lanbetro;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.graphics.drawable.BitmapDrawable;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.axeso5.messenger.R;
import com.lanbetro.doodle3.MainDoodleActivity;
import com.lanbetro.gui.WickrAttachmentDisplayView;
import com.lanbetro.gui.WickrSecureCam;
import com.lanbetro.gui.WickrSecureVideo;
import com.lanbetro.gui.details.ConvoDetailActivity;
import com.lanbetro.wickr.WickrAttachmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import wickrserver.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures, audio, the secure camera and video, and the doodle editor. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/**
	 * Its channels differ from yellow's, so a picture that is turned or mirrored the wrong way
	 * shows up in the pixel checks.
	 */
	static final int BLUE = Color.rgb(40, 120, 200);

	/** The phone's address book, empty, and no download service yet. */
	@Before
	public void addressBook() {
		// These fields are static and shared by every test, so they are reset before each one:
		// downloads is cleared and the address book emptied.
		MessagingTest.downloads = null;
		ContactsTest.AddressBook.entries = new String[0][];
		// Registers the fake address book under the contacts authority, so the app's contact
		// queries reach it.
		Robolectric.buildContentProvider(ContactsTest.AddressBook.class).create("com.android.contacts");
	}

	/** The editor as the gallery path starts it: a mirror and a quarter turn change the saved pixels. */
	@Test
	public void doodleEditorMirrorsRotatesAndSaves() throws Exception {
		Accounts.register("doodle06", "doodle pass");
		// A 200 by 120 picture, blue on the left half and yellow on the right (x 100 to 199).
		Bitmap halves = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
		halves.eraseColor(BLUE);
		for (int x = 100; x < 200; x++) for (int y = 0; y < 120; y++) halves.setPixel(x, y, Color.YELLOW);
		// The editor reads its starting picture from this static field, the same one save reads
		// the edited picture back from.
		WickrAttachmentManager.oneImage = png(halves);
		MainDoodleActivity doodle = doodle(new Intent(RuntimeEnvironment.getApplication(), MainDoodleActivity.class));
		// Switches between the filter and draw panels twice; the count of 8 shows that reopening
		// the filter panel does not add its items again.
		doodle.findViewById(R.id.filterButton).performClick();
		doodle.findViewById(R.id.drawButton).performClick();
		doodle.findViewById(R.id.filterButton).performClick();
		assertEquals(8, ((ViewGroup) doodle.findViewById(R.id.filterLayoutItems)).getChildCount());   // once each
		doodle.findViewById(R.id.drawButton).performClick();

		((com.capricorn.ArcMenu) doodle.findViewById(R.id.arcMenu)).getArcLayout().getChildAt(4).performClick();   // rotate tools
		topItem(doodle, 2).performClick();   // mirror left to right
		topItem(doodle, 1).performClick();   // a quarter turn right
		// Mirroring moves yellow to the left. A quarter turn right then puts the left side on top,
		// so yellow is on top and blue below. The turned picture sits inside the 200 by 120 frame
		// with transparent sides, as the pixel at (5,60) shows.
		Bitmap saved = save(doodle);
		assertEquals(200, saved.getWidth());
		assertEquals(120, saved.getHeight());
		assertEquals(0, Color.alpha(saved.getPixel(5, 60)));   // beside the turned picture
		assertEquals(Color.YELLOW, saved.getPixel(100, 20));
		assertEquals(BLUE, saved.getPixel(100, 100));
	}

	/** alice takes a picture with the secure camera, draws a red stroke, inverts it and sends it; bob views it. */
	@Test
	public void cameraPictureGoesThroughTheEditorIntoAMessage() throws Exception {
		ConvoDetailActivity convo = conversation("alice06c", "bob06c");
		convo.findViewById(R.id.cameraOption).performClick();
		// Item 0 of the camera dialog is Picture and item 1 is Video.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Picture
		ShadowActivity.IntentForResult request = shadowOf(convo).getNextStartedActivityForResult();
		// The camera is built from the conversation's own request intent, so its result can be
		// handed back to the conversation.
		Activity cam = Robolectric.buildActivity(WickrSecureCam.class, request.intent).setup().get();
		ShadowLooper.idleMainLooper();
		cam.findViewById(R.id.takePhotoButton).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(cam.isFinishing());
		Intent editor = shadowOf(cam).getNextStartedActivity();
		// With FORWARD_RESULT set, the editor's result goes to the conversation and not to the
		// camera, which has already finished.
		assertTrue((editor.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// The picture as taken, kept so bob's copy can be compared with it.
		Bitmap picture = decode(WickrAttachmentManager.oneImage);

		MainDoodleActivity doodle = doodle(editor);
		View wheel = doodle.findViewById(R.id.colorWheelImageView);
		// colorpreview opens the colour wheel; a touch down and up picks the colour under that
		// point.
		doodle.findViewById(R.id.colorpreview).performClick();
		touch(wheel, MotionEvent.ACTION_DOWN, 198, 100);
		touch(wheel, MotionEvent.ACTION_UP, 198, 100);   // red, at the wheel's right edge
		topItem(doodle, 1).performClick();                  // thick pen
		View canvas = doodle.findViewById(R.id.simpleDrawingView);
		// A stroke along y 10 from x 10 to 100; bob's copy is checked for red at (50,10), on its
		// path.
		touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
		touch(canvas, MotionEvent.ACTION_MOVE, 100, 10);
		touch(canvas, MotionEvent.ACTION_UP, 100, 10);
		doodle.findViewById(R.id.filterButton).performClick();
		((ViewGroup) doodle.findViewById(R.id.filterLayoutItems)).findViewById(4).performClick();   // invert
		// The invert filter runs behind a dialog, and waiting for it to close keeps the save from
		// running before the filter is done.
		Accounts.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		save(doodle);
		// The editor's result is delivered to the conversation as the answer to the camera request
		// it forwarded.
		shadowOf(convo).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(doodle).getResultIntent());
		attachAndSend(convo);

		Bitmap shown = view(receive("bob06c"));
		// Maps bob's pixels back onto the camera picture. For example, a picture 640 wide shown
		// 320 wide gives a scale of 2.0, so the centre (160, y) is read from the picture at (320,
		// 2y).
		float scale = picture.getWidth() / (float) shown.getWidth();
		assertClose(Color.RED, shown.getPixel(50, 10));
		int x = shown.getWidth() / 2, y = shown.getHeight() / 2;
		int original = picture.getPixel((int) (x * scale), (int) (y * scale));
		// The centre must show the original colour with each channel inverted to 255 minus its
		// value.
		assertClose(Color.rgb(255 - Color.red(original), 255 - Color.green(original), 255 - Color.blue(original)), shown.getPixel(x, y));
	}

	/** A PNG from the gallery goes through the editor to bob; a file that is no picture is refused. */
	@Test
	public void galleryPictureIsSentAndViewed() throws Exception {
		ConvoDetailActivity convo = conversation("alice06g", "bob06g");
		Bitmap halves = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
		halves.eraseColor(BLUE);
		for (int x = 80; x < 160; x++) for (int y = 0; y < 100; y++) halves.setPixel(x, y, Color.YELLOW);
		// Plain text bytes can't be decoded as a picture, so a toast shows and no editor opens.
		pickFromGallery(convo, gallery("text/plain".getBytes(), 0));
		assertEquals(convo.getString(R.string.The_attachment_you_picked_is_not_a_valid_format), ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(convo).peekNextStartedActivity().getAction());   // no editor after it

		// by file, its orientation unknown, a picture keeps its shape; one whose media row gives 90 is turned
		File tall = new File(convo.getCacheDir(), "tall.png");
		// A blank 150 by 210 picture written to the cache dir and picked by file URI, so there is
		// no media row to give an orientation.
		Files.write(tall.toPath(), png(Bitmap.createBitmap(150, 210, Bitmap.Config.ARGB_8888)));
		pickFromGallery(convo, Uri.fromFile(tall));
		// Takes the editor request off the queue, so each pick below is checked against its own
		// request.
		shadowOf(convo).getNextStartedActivityForResult();
		assertEquals(150, decode(WickrAttachmentManager.oneImage).getWidth());
		pickFromGallery(convo, gallery(Files.readAllBytes(tall.toPath()), 90));
		shadowOf(convo).getNextStartedActivityForResult();
		// The same bytes with a row giving 90 come back 210 wide, turned on their side.
		assertEquals(210, decode(WickrAttachmentManager.oneImage).getWidth());
		pickFromGallery(convo, gallery(png(halves), 180));   // and one whose row gives 180 is turned upside down
		shadowOf(convo).getNextStartedActivityForResult();
		Bitmap upsideDown = decode(WickrAttachmentManager.oneImage);
		assertEquals(160, upsideDown.getWidth());
		// Yellow starts on the right (x 80 to 159); a half turn moves it to the left, so (40,50)
		// is yellow.
		assertClose(Color.YELLOW, upsideDown.getPixel(40, 50));

		pickFromGallery(convo, gallery(png(halves), 0));
		ShadowActivity.IntentForResult editor = shadowOf(convo).getNextStartedActivityForResult();
		MainDoodleActivity doodle = doodle(editor.intent);
		save(doodle);
		shadowOf(convo).receiveResult(editor.intent, Activity.RESULT_OK, shadowOf(doodle).getResultIntent());
		attachAndSend(convo);

		// With orientation 0 bob sees the picture unturned: blue at (40,50) on the left and yellow
		// at (120,50) on the right.
		Bitmap shown = view(receive("bob06g"));
		assertEquals(160, shown.getWidth());
		assertClose(BLUE, shown.getPixel(40, 50));
		assertClose(Color.YELLOW, shown.getPixel(120, 50));
	}

	/** Another app shares a picture: a new conversation opens with it attached after the editor. */
	@Test
	public void sharedPictureOpensAConversationWithItAttached() throws Exception {
		Accounts.register("alice06s", "alice pass");
		// A blank 64 by 48 PNG placed in the media store, shared by its content URI.
		Uri uri = gallery(png(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)), 0);
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
		// Built from the ACTION_SEND intent, the conversation starts the editor by itself; the
		// await allows for that happening after setup.
		ConvoDetailActivity convo = Robolectric.buildActivity(ConvoDetailActivity.class, share).setup().get();
		Accounts.await(() -> shadowOf(convo).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult editor = shadowOf(convo).getNextStartedActivityForResult();
		assertEquals(MainDoodleActivity.class.getName(), editor.intent.getComponent().getClassName());
		MainDoodleActivity doodle = doodle(editor.intent);
		save(doodle);
		shadowOf(convo).receiveResult(editor.intent, Activity.RESULT_OK, shadowOf(doodle).getResultIntent());
		ViewGroup attached = (ViewGroup) convo.findViewById(R.id.attachmentLayout);
		Accounts.await(() -> attached.getChildCount() == 1);
	}

	/** alice records a tone, plays it back and sends it; bob plays the same samples. A tap too short is discarded. */
	@Test
	public void audioMessageIsRecordedSentAndPlayed() throws Exception {
		ConvoDetailActivity convo = conversation("alice06a", "bob06a");
		// Worked: 16000 samples a second × 2 s × 2 bytes gives 64000 bytes, which the loop fills
		// as 32000 samples.
		byte[] tone = new byte[16000 * 2 * 2];   // 2 s of 16-bit samples at 16 kHz
		for (int i = 0; i < tone.length / 2; i++) {
			// A 440 Hz sine at amplitude 8000. Each sample is stored low byte first, then high
			// byte.
			short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
			tone[2 * i] = (byte) s;
			tone[2 * i + 1] = (byte) (s >> 8);
		}
		// The fake microphone is used up as it is read, so it is set again before the second
		// recording.
		ShadowAudioRecord.setSource(microphone(tone));
		convo.findViewById(R.id.audioOption).performClick();
		View mic = convo.findViewById(R.id.btn);
		// Two clicks with no time passing make a recording shorter than a second, which is
		// discarded.
		mic.performClick();
		mic.performClick();
		assertEquals(convo.getString(R.string.your_recording_must_be_longer_than_1_second), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, convo.findViewById(R.id.sendAudioButton).getVisibility());

		ShadowAudioRecord.setSource(microphone(tone));
		mic.performClick();
		// Moving the main looper on two seconds lets the recording run long enough to be kept.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		mic.performClick();
		assertEquals(View.VISIBLE, convo.findViewById(R.id.sendAudioButton).getVisibility());
		// The speaker is registered before play is pressed, so every played byte is collected.
		ByteArrayOutputStream played = speaker();
		convo.findViewById(R.id.playButton).performClick();
		Accounts.await(() -> played.size() >= tone.length);
		// An exact match means playback gave back the tone with no extra bytes before or after it.
		assertArrayEquals(tone, played.toByteArray());

		// The server's message count before sending; waiting for it to grow shows the message
		// arrived.
		int before = StandInServer.get().state.messages.size();
		convo.findViewById(R.id.sendAudioButton).performClick();
		MessagingTest.await(() -> StandInServer.get().state.messages.size() > before);

		ListView messages = receive("bob06a");
		// Clearing what alice's playback collected lets bob's playback be compared on its own.
		played.reset();
		MessagingTest.row(messages, 0).findViewById(R.id.audioPlayerImageView).performClick();
		Accounts.await(() -> played.size() >= tone.length);
		assertArrayEquals(tone, played.toByteArray());
	}

	/** alice records two seconds of video, which is attached and sent; bob gets the same clip. */
	@Test
	public void videoIsRecordedAttachedAndSent() throws Exception {
		// Registers a 640 by 480 camcorder profile for camera 0, for the video screen to read.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
				ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P, 2, 2, 1000000, 30, 640, 480, 3, 64000, 16000, 1));
		ConvoDetailActivity convo = conversation("alice06v", "bob06v");
		convo.findViewById(R.id.cameraOption).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Video
		ShadowActivity.IntentForResult request = shadowOf(convo).getNextStartedActivityForResult();
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);   // with two cameras the screen is turned once before recording
		// recreate() rebuilds the activity once after setup, as turning the screen does.
		Activity video = Robolectric.buildActivity(WickrSecureVideo.class, request.intent).setup().recreate().get();
		ShadowLooper.idleMainLooper();
		View record = video.findViewById(R.id.takeVideoButton);
		record.performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		record.performClick();
		assertTrue(video.isFinishing());
		// The recorded clip sits in the app's files dir; bytes 4 to 7 must read ftyp, the first
		// box type of an MP4 file.
		byte[] clip = Files.readAllBytes(new File(video.getFilesDir(), "temp_vids/video.mp4").toPath());
		assertEquals("ftyp", new String(clip, 4, 4));
		// The video screen's own result code and intent are passed on to the conversation.
		shadowOf(convo).receiveResult(request.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
		attachAndSend(convo);

		ListView messages = receive("bob06v");
		View button = ((ViewGroup) MessagingTest.row(messages, 0).findViewById(R.id.attachmentLayout)).getChildAt(0);
		Activity bob = (Activity) messages.getContext();
		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		WickrAttachmentDisplayView shown = MessagingTest.find(bob.getWindow().getDecorView(), WickrAttachmentDisplayView.class);
		// The display view took the video path, and the temp file it wrote must hold the same
		// bytes as alice's clip.
		assertNotNull(shown.videoDisplayView);
		assertArrayEquals(clip, Files.readAllBytes(new File(bob.getFilesDir(), shown.tempFilePath).toPath()));
	}

	/** A conversation of a new alice with a new bob. */
	static ConvoDetailActivity conversation(String alice, String bob) {
		// bob is registered first, so he already exists when alice's conversation names him.
		Accounts.register(bob, "bob pass");
		return MessagingTest.newConversation(Accounts.register(alice, "alice pass"), bob);
	}

	/** Waits for the attachment's thumbnail, then sends and waits until the server holds the message. */
	static void attachAndSend(ConvoDetailActivity convo) {
		ViewGroup attached = (ViewGroup) convo.findViewById(R.id.attachmentLayout);
		// A single thumbnail shows the attachment was taken in. The message is then sent with
		// empty text, so it carries only the attachment.
		Accounts.await(() -> attached.getChildCount() == 1);
		MessagingTest.send(convo, "");
	}

	/** bob, set up on this device, opens alice's conversation and decrypts the message; returns its list. */
	static ListView receive(String bob) {
		// Sets bob up on this device with his password, then refreshes to fetch alice's
		// conversation.
		Activity inbox = Accounts.setUpExisting(bob, "bob pass");
		MessagingTest.clickRefresh(inbox);
		ListView convos = (ListView) inbox.findViewById(android.R.id.list);
		MessagingTest.await(() -> convos.getCount() == 1);
		ListView messages = (ListView) MessagingTest.open(inbox, convos).findViewById(R.id.list);
		messages.performItemClick(MessagingTest.row(messages, 0), 0, 0);
		// The decrypt image is hidden once the message has been decrypted.
		MessagingTest.await(() -> MessagingTest.row(messages, 0).findViewById(R.id.decryptImageView).getVisibility() != View.VISIBLE);
		return messages;
	}

	/** Presses and holds the message's first attachment; returns the picture shown. */
	static Bitmap view(ListView messages) {
		View button = ((ViewGroup) MessagingTest.row(messages, 0).findViewById(R.id.attachmentLayout)).getChildAt(0);
		// A touch down alone opens the attachment, without a matching release.
		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		View decor = ((Activity) messages.getContext()).getWindow().getDecorView();
		WickrAttachmentDisplayView shown = MessagingTest.find(decor, WickrAttachmentDisplayView.class);
		// The display view's drawable must be a BitmapDrawable; its bitmap is the picture bob
		// sees.
		return ((BitmapDrawable) shown.imageDisplayView.getDrawable()).getBitmap();
	}

	/** Picks this picture in the gallery the conversation asked for. */
	static void pickFromGallery(ConvoDetailActivity convo, Uri picked) {
		convo.findViewById(R.id.galleryOption).performClick();
		ShadowActivity.IntentForResult request = shadowOf(convo).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		shadowOf(convo).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked item is processed behind a dialog; once it closes, oneImage holds the
		// picture.
		Accounts.await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** A picture in the media store, with these bytes and this orientation. */
	static Uri gallery(byte[] bytes, int orientation) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
		// A row holding only the orientation gives a content URI. The registered supplier then
		// hands out a fresh stream over the bytes each time that URI is opened.
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		return uri;
	}

	/** A microphone that hears these samples, then silence. */
	static ShadowAudioRecord.AudioRecordSource microphone(byte[] samples) {
		// A one-element array lets the anonymous source move its read position forward.
		int[] at = { 0 };
		return new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Worked: 64000 bytes read 4096 at a time give 15 full reads and one of 2560, then
				// 0 on every read after.
				int count = Math.min(size, samples.length - at[0]);
				System.arraycopy(samples, at[0], buffer, offset, count);
				at[0] += count;
				if (count == 0) {
					// On silence it sleeps 5 ms, so a reader polling it does not spin.
					SystemClock.sleep(5);
				}
				return count;
			}
		};
	}

	/** Collects what is played. */
	static ByteArrayOutputStream speaker() {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// The write holds the stream's lock, since the listener may run on the playback thread
			// while the test reads the size.
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		});
		return played;
	}

	static MainDoodleActivity doodle(Intent intent) {
		// After setup, the queued main-looper work runs so that everything the editor posted at
		// start is done before a test clicks.
		MainDoodleActivity doodle = Robolectric.buildActivity(MainDoodleActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return doodle;
	}

	/**
	 * The child at this index in the editor's top row of tool items.
	 */
	static View topItem(MainDoodleActivity doodle, int index) {
		return ((ViewGroup) doodle.findViewById(R.id.topLayoutItems)).getChildAt(index);
	}

	/** Saves the edit and returns the picture the editor hands back. */
	static Bitmap save(MainDoodleActivity doodle) {
		doodle.findViewById(R.id.save).performClick();
		Accounts.await(doodle::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(doodle).getResultCode());
		// The saved picture comes back through WickrAttachmentManager.oneImage, not through the
		// result intent.
		return decode(WickrAttachmentManager.oneImage);
	}

	static Bitmap decode(byte[] image) {
		// decodeByteArray returns null for bytes it can't decode, so a bad image fails later, when
		// the bitmap is used.
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are both now, with no meta state.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool once it has been dispatched.
		event.recycle();
	}

	static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect and the pixels survive exactly.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Colours equal but for JPEG's rounding. */
	static void assertClose(int expected, int actual) {
		// Alpha is not compared, and each colour channel must differ by less than 24: 255 against
		// 232 passes, 255 against 231 fails.
		int[] e = { Color.red(expected), Color.green(expected), Color.blue(expected) };
		int[] a = { Color.red(actual), Color.green(actual), Color.blue(actual) };
		for (int i = 0; i < 3; i++) {
			assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual) + " " + Arrays.toString(a), Math.abs(e[i] - a[i]) < 24);
		}
	}
}
