/*
 * Shares the voice-message state between a recording thread, playback threads and the main thread.
 * Recording runs from startRecordingOfAudio to stopRecordingOfAudio, which waits for the writer
 * thread before loading the file into audio. Every playback goes through startPlayback. There
 * beginPlayback takes a new generation number under the object's lock and a thread runs play with
 * it. endPlayback, a reset tick and the finished listener follow when play returns. playAudio
 * toggles a message by its id and onClickPlayRecording toggles the recording; both stop the
 * previous playback first, so only the newest generation keeps playing.
 */
package com.lanbetro.helpers;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageButton;

import com.axeso5.messenger.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records voice messages and plays them back.
 * 
 * A recording is read from the microphone with AudioRecord as 16-bit mono PCM at SAMPLE_RATE and
 * written, on a background thread, to audiorecorder.mp4 in the app's private files (the name the
 * conversation screen deletes); its bytes are kept in audio once the recording stops. Playback, of
 * the recording or of a received message, writes those PCM bytes to the AudioTrack at on a
 * background thread. Only one playback runs at a time: starting one stops the one before.
 */
public class AudioHelper {

	private static final String TAG = "AudioHelper";

	private static final String RECORDING_FILE = "audiorecorder.mp4";

	/**
	 * In samples per second; one second of 16-bit mono is 32000 bytes, so the cap works out to
	 * 16000 * 2 * 30 = 960000 bytes.
	 */
	private static final int SAMPLE_RATE = 16000;

	/**
	 * Longest recording in milliseconds. The conversation screen reads only the seconds field of
	 * its "MM:SS" chronometer, so a recording must stay under a minute.
	 */
	private static final int MAX_RECORDING_TIME = 30000;

	/**
	 * What MAX_RECORDING_TIME holds, two bytes a sample; a recording keeps no more.
	 */
	private static final int MAX_RECORDING_BYTES = SAMPLE_RATE * 2 * (MAX_RECORDING_TIME / 1000);

	/**
	 * The bytes of the last finished recording (PCM), or null.
	 */
	public byte[] audio;

	/**
	 * The track of the current or last playback.
	 */
	public AudioTrack at;

	private Context context;
	/**
	 * Posts progress ticks and button icon changes from playback threads to the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private AudioRecord recorder;
	private Thread recordingThread;
	/**
	 * Cleared by stopRecordingOfAudio and read by the recording thread at each buffer.
	 */
	private volatile boolean recording;

	/**
	 * Size in bytes of the recording and playback buffers, set by setBufferSize.
	 */
	private int bufferSize;

	private String audioMsgId;

	private finishedPlayingListener onFinishedPlayingListener;
	private audioProgressTickListener progressTickListener;

	/**
	 * A playback goes on while playing is true and its generation is the current one; starting or
	 * stopping a playback moves the generation on, so an older thread ends at its next buffer.
	 */
	private volatile boolean playing;
	/**
	 * Bumped by every start and stop; a thread compares it with the number it was given.
	 */
	private volatile int playbackGeneration;
	/**
	 * True while the playback comes from onClickPlayRecording rather than playAudio.
	 */
	private volatile boolean recordingPlaying;
	/**
	 * Message id of the playback playAudio started, null for the recording; playAudio compares it
	 * for its toggle.
	 */
	private String playingMsgId;

	public interface finishedPlayingListener {
		public void onCallback();
	}

	public interface audioProgressTickListener {
		/**
		 * @param position how much of the message has been played, 0 to 100
		 */
		public void onPositionChange(int position);
	}

	public AudioHelper(Context context) {
		this.context = context;
	}

	/**
	 * Called from the playback thread when a message playback ends, however it ends.
	 */
	public void setOnFinishedPlayingListener(finishedPlayingListener listener) {
		onFinishedPlayingListener = listener;
	}

	/**
	 * Ticks are delivered on the main thread.
	 */
	public void setAudioProgressTickListener(audioProgressTickListener listener) {
		progressTickListener = listener;
	}

	public void setAudioMsgId(String msgId) {
		audioMsgId = msgId;
	}

	public String getAudioMsgId() {
		return audioMsgId;
	}

	/**
	 * Sizes the buffers for the format this helper records and plays.
	 */
	public void setBufferSize() {
		// The larger of the two minimums, so one size works for both AudioRecord and AudioTrack.
		bufferSize = Math.max(
				AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
				AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
	}

	public int getMaxRecordingTime() {
		return MAX_RECORDING_TIME;
	}

	/**
	 * Starts recording from the microphone into audiorecorder.mp4. Any playback is stopped and the
	 * previous recording is dropped.
	 */
	public void startRecordingOfAudio() throws Exception {
		// Playback is stopped first, so the speaker and microphone are not in use together.
		stopPlayback();
		audio = null;
		// Sized on first use when setBufferSize was never called.
		if (bufferSize <= 0) {
			setBufferSize();
		}
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			// An unusable recorder is released before the failure is reported, so it holds no
			// resources.
			record.release();
			throw new IllegalStateException("The microphone could not be opened");
		}
		// MODE_PRIVATE without append replaces any earlier recording file.
		final FileOutputStream out = context.openFileOutput(RECORDING_FILE, Context.MODE_PRIVATE);
		record.startRecording();
		recorder = record;
		recording = true;
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[bufferSize];
				int total = 0;
				try {
					// At MAX_RECORDING_BYTES the loop ends even while recording is still true; the
					// last read is cut to the bytes left, so the file never holds more.
					while (recording && total < MAX_RECORDING_BYTES) {
						int read = record.read(buffer, 0, Math.min(buffer.length, MAX_RECORDING_BYTES - total));
						// A negative count is an AudioRecord error code and ends the loop; a zero
						// count just loops again.
						if (read < 0) {
							break;
						}
						out.write(buffer, 0, read);
						total += read;
					}
				} catch (IOException e) {
					Log.e(TAG, "Could not write the recording", e);
				} finally {
					try {
						// Closed on every path, so the file is complete by the time the thread
						// ends.
						out.close();
					} catch (IOException e) {
						Log.e(TAG, "Could not write the recording", e);
					}
				}
			}
		}, "AudioHelper recording");
		recordingThread.start();
	}

	/**
	 * Stops the recording, if one is running, and reads the file into audio. A recording that
	 * holds no audio leaves audio null.
	 */
	public void stopRecordingOfAudio() {
		// Without a running recording this does nothing and keeps audio as it is.
		if (recorder == null) {
			return;
		}
		recording = false;
		// Stopping the microphone ends a read that is waiting for samples.
		recorder.stop();
		try {
			// Waits for the writer to close the file, so readRecording sees every byte.
			recordingThread.join();
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the file is read anyway.
			Thread.currentThread().interrupt();
		}
		recorder.release();
		recorder = null;
		recordingThread = null;
		audio = readRecording();
	}

	private byte[] readRecording() {
		try {
			FileInputStream in = context.openFileInput(RECORDING_FILE);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				// An empty file gives null rather than a zero-length array.
				return out.size() > 0 ? out.toByteArray() : null;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not read the recording", e);
			return null;
		}
	}

	/**
	 * Plays a message's audio, the one set with setAudioMsgId, with the listeners set at this
	 * moment. Called again for the message that is playing, it stops it instead.
	 */
	public void playAudio(byte[] messageAudio) {
		boolean sameMessage;
		synchronized (this) {
			// Worked out under the lock before stopPlayback clears playing; afterwards the check
			// could no longer see the running playback.
			sameMessage = playing && !recordingPlaying && audioMsgId != null && audioMsgId.equals(playingMsgId);
		}
		// Runs in both cases: a second press on the same message only stops it, and any other
		// press replaces the current playback.
		stopPlayback();
		if (sameMessage) {
			return;
		}
		playingMsgId = audioMsgId;
		startPlayback(messageAudio, false, onFinishedPlayingListener, progressTickListener);
	}

	/**
	 * Plays the last recording, or stops it when it is playing. The button shows the stop icon
	 * while the recording plays and the speaker icon again when it ends.
	 */
	public void onClickPlayRecording(final ImageButton playButton) {
		// A second press on the button stops the recording's playback and restores the speaker
		// icon.
		if (isRecordingPlaying()) {
			stopPlayback();
			playButton.setImageResource(R.drawable.ic_action_big_speaker);
			return;
		}
		stopPlayback();
		// The loaded audio is no longer a message's.
		audioMsgId = null;
		playingMsgId = null;
		playButton.setImageResource(R.drawable.ic_action_playback_stop);
		// With no recording (audio null), play throws; the exception is caught and logged, and
		// this listener still restores the icon.
		startPlayback(audio, true, new finishedPlayingListener() {
			@Override
			public void onCallback() {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A playback started again in the meantime keeps its stop icon.
						if (!isRecordingPlaying()) {
							playButton.setImageResource(R.drawable.ic_action_big_speaker);
						}
					}
				});
			}
		}, null);
	}

	public synchronized boolean isRecordingPlaying() {
		return playing && recordingPlaying;
	}

	/**
	 * Stops whatever is playing; its thread releases the track and calls its finished listener.
	 */
	public synchronized void stopPlayback() {
		// Bumping the generation ends an old thread even if a new playback sets playing true again
		// before that thread checks.
		playbackGeneration++;
		playing = false;
	}

	/**
	 * false ends the current playback, as after the track was stopped from outside.
	 */
	public synchronized void setPlaying(boolean playing) {
		this.playing = playing;
	}

	/**
	 * Runs on the caller's thread before the playback thread starts, so isRecordingPlaying is
	 * already true when onClickPlayRecording returns.
	 */
	private synchronized int beginPlayback(boolean ofRecording) {
		playbackGeneration++;
		playing = true;
		recordingPlaying = ofRecording;
		return playbackGeneration;
	}

	private synchronized void endPlayback(int generation) {
		// A late-ending older thread must not stop a newer playback: when generation 3 ends after
		// 4 has begun, 3 != 4 and playing stays true.
		if (generation == playbackGeneration) {
			playing = false;
		}
	}

	/**
	 * Reads the two volatile fields without the lock; it runs once per buffer in play.
	 */
	private boolean isCurrent(int generation) {
		return playing && generation == playbackGeneration;
	}

	private void startPlayback(final byte[] data, boolean ofRecording, final finishedPlayingListener finished,
			final audioProgressTickListener tick) {
		final int generation = beginPlayback(ofRecording);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					play(data, generation, tick);
				} catch (Exception e) {
					Log.e(TAG, "Audio playback failed", e);
				}
				// Ending first makes isRecordingPlaying false before the listener's posted check
				// runs, so the icon resets; the 0 tick resets the progress bar.
				endPlayback(generation);
				postPosition(tick, 0);
				if (finished != null) {
					finished.onCallback();
				}
			}
		}, "AudioHelper playback").start();
	}

	private void postPosition(final audioProgressTickListener tick, final int position) {
		if (tick == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				tick.onPositionChange(position);
			}
		});
	}

	/**
	 * Writes the samples to a new AudioTrack until the end, or until this playback stops being the
	 * current one, then lets what the track holds play out.
	 */
	private void play(byte[] data, int generation, audioProgressTickListener tick) {
		if (bufferSize <= 0) {
			setBufferSize();
		}
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		// at keeps pointing at this track even after the finally block releases it.
		at = track;
		try {
			track.play();
			int written = 0;
			int lastPosition = 0;
			while (written < data.length && isCurrent(generation)) {
				// In stream mode write blocks while the track's buffer is full, which paces this
				// loop to the playback.
				int count = track.write(data, written, Math.min(bufferSize, data.length - written));
				if (count <= 0) {
					// The track was stopped or released from outside.
					break;
				}
				written += count;
				// Computed in long so written * 100 cannot overflow. 480000 of 960000 bytes gives
				// 50. A tick is posted only when the whole percent changes.
				int position = (int) (written * 100L / data.length);
				if (position != lastPosition) {
					lastPosition = position;
					postPosition(tick, position);
				}
			}
			// Only a playback that wrote everything waits for the track to drain; a stopped one
			// releases at once.
			if (written == data.length) {
				// Two bytes per 16-bit mono frame.
				long frames = data.length / 2;
				// Waits at most one buffer's playing time plus 100 ms; a 1280-byte buffer gives
				// 1000 * 1280 / 2 / 16000 = 40 ms, so 140 ms.
				long deadline = SystemClock.elapsedRealtime() + 1000L * bufferSize / 2 / SAMPLE_RATE + 100;
				// The head position is read as an unsigned 32-bit count before it is compared with
				// the frame total.
				while (isCurrent(generation) && (track.getPlaybackHeadPosition() & 0xFFFFFFFFL) < frames
						&& SystemClock.elapsedRealtime() < deadline) {
					SystemClock.sleep(10);
				}
			}
		} finally {
			// Released on every path, including an exception from write or play.
			track.release();
		}
	}
}
