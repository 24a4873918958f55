package com.lanbetro.helpers;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageButton;

import com.axeso5.messenger.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records voice messages and plays them back.
 * 
 * A recording is made by MediaRecorder as AAC in an MPEG-4 file, audiorecorder.mp4 in the app's
 * private files, and its bytes are kept in audio once the recording stops. Playback, of the
 * recording or of a received message, decodes the MPEG-4 bytes in memory and writes the PCM to the
 * AudioTrack at on a background thread. Only one playback runs at a time: starting one stops the
 * one before.
 */
public class AudioHelper {

	private static final String TAG = "AudioHelper";

	/**
	 * Name of the recording in the app's private files; ConvoDetailActivity deletes it by this
	 * name when the recording is discarded or sent.
	 */
	private static final String RECORDING_FILE = "audiorecorder.mp4";

	private static final int SAMPLE_RATE = 16000;
	private static final int BIT_RATE = 32000;

	/**
	 * Longest recording in milliseconds. The conversation screen reads only the seconds field of
	 * its "MM:SS" chronometer, so a recording must stay under a minute.
	 */
	private static final int MAX_RECORDING_TIME = 30000;

	private static final long CODEC_TIMEOUT_US = 10000;

	/**
	 * The bytes of the last finished recording (MPEG-4 audio), or null.
	 */
	public byte[] audio;

	/**
	 * The track of the current or last playback.
	 */
	public AudioTrack at;

	private Context context;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private MediaRecorder recorder;

	/**
	 * Size in bytes of the playback buffer, set by setBufferSize.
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
	private volatile int playbackGeneration;
	private volatile boolean recordingPlaying;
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
	 * Sizes the playback buffer for audio in the format this helper records.
	 */
	public void setBufferSize() {
		bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
	}

	public int getMaxRecordingTime() {
		return MAX_RECORDING_TIME;
	}

	/**
	 * Starts recording from the microphone into audiorecorder.mp4. Any playback is stopped and the
	 * previous recording is dropped.
	 */
	public void startRecordingOfAudio() throws Exception {
		stopPlayback();
		audio = null;
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioChannels(1);
		recorder.setAudioSamplingRate(SAMPLE_RATE);
		recorder.setAudioEncodingBitRate(BIT_RATE);
		recorder.setOutputFile(context.getFileStreamPath(RECORDING_FILE).getAbsolutePath());
		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// The microphone is given back before the caller hears of the failure.
			recorder.release();
			recorder = null;
			throw e;
		}
	}

	/**
	 * Stops the recording, if one is running, and reads the file into audio. A recording that
	 * holds no audio (stopped right after it started, or its file already deleted) leaves audio
	 * null.
	 */
	public void stopRecordingOfAudio() {
		if (recorder == null) {
			return;
		}
		boolean recorded = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// MediaRecorder.stop throws when no valid audio was received.
			recorded = false;
		}
		recorder.release();
		recorder = null;
		if (recorded) {
			audio = readRecording();
		} else {
			audio = null;
			context.deleteFile(RECORDING_FILE);
		}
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
				return out.toByteArray();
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
			sameMessage = playing && !recordingPlaying && audioMsgId != null && audioMsgId.equals(playingMsgId);
		}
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
		playbackGeneration++;
		playing = false;
	}

	/**
	 * false ends the current playback, as after the track was stopped from outside.
	 */
	public synchronized void setPlaying(boolean playing) {
		this.playing = playing;
	}

	private synchronized int beginPlayback(boolean ofRecording) {
		playbackGeneration++;
		playing = true;
		recordingPlaying = ofRecording;
		return playbackGeneration;
	}

	private synchronized void endPlayback(int generation) {
		if (generation == playbackGeneration) {
			playing = false;
		}
	}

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
					decodeAndPlay(data, generation, tick);
				} catch (Exception e) {
					Log.e(TAG, "Audio playback failed", e);
				}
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
	 * Decodes the first track of the MPEG-4 bytes and writes the samples to a new AudioTrack
	 * until the end, or until this playback stops being the current one.
	 */
	private void decodeAndPlay(byte[] data, int generation, audioProgressTickListener tick) throws IOException {
		MediaExtractor extractor = new MediaExtractor();
		MediaCodec decoder = null;
		AudioTrack track = null;
		try {
			extractor.setDataSource(new ByteArrayDataSource(data));
			MediaFormat format = extractor.getTrackFormat(0);
			extractor.selectTrack(0);
			long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;

			decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			decoder.configure(format, null, null, 0);
			decoder.start();

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean inputDone = false;
			boolean outputDone = false;
			long framesWritten = 0;
			int frameSize = 2;
			int lastPosition = 0;
			while (!outputDone && isCurrent(generation)) {
				if (!inputDone) {
					int inIndex = decoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
					if (inIndex >= 0) {
						ByteBuffer input = decoder.getInputBuffer(inIndex);
						int size = extractor.readSampleData(input, 0);
						if (size < 0) {
							decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
							extractor.advance();
						}
					}
				}

				int outIndex = decoder.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
				if (outIndex >= 0) {
					if (track == null) {
						MediaFormat outFormat = decoder.getOutputFormat();
						track = createTrack(outFormat);
						frameSize = 2 * outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					}
					if (info.size > 0) {
						ByteBuffer output = decoder.getOutputBuffer(outIndex);
						byte[] pcm = new byte[info.size];
						output.position(info.offset);
						output.get(pcm);
						// In stream mode write blocks while the track's buffer is full, which
						// paces this loop to the playback.
						track.write(pcm, 0, pcm.length);
						framesWritten += pcm.length / frameSize;
					}
					decoder.releaseOutputBuffer(outIndex, false);

					if (durationUs > 0) {
						int position = (int) Math.min(100, info.presentationTimeUs * 100 / durationUs);
						if (position != lastPosition) {
							lastPosition = position;
							postPosition(tick, position);
						}
					}
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						outputDone = true;
					}
				}
			}

			if (outputDone && track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
				// Lets the samples still in the track's buffer play out before it is released.
				long bufferedMs = 1000L * track.getBufferSizeInFrames() / track.getSampleRate();
				long deadline = SystemClock.elapsedRealtime() + bufferedMs + 100;
				while (isCurrent(generation) && (track.getPlaybackHeadPosition() & 0xFFFFFFFFL) < framesWritten
						&& SystemClock.elapsedRealtime() < deadline) {
					SystemClock.sleep(10);
				}
			}
		} finally {
			if (track != null) {
				track.release();
			}
			if (decoder != null) {
				decoder.release();
			}
			extractor.release();
		}
	}

	private AudioTrack createTrack(MediaFormat outFormat) {
		int sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int channelConfig = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO
				: AudioFormat.CHANNEL_OUT_STEREO;
		int size = Math.max(bufferSize,
				AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT));
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		at = track;
		track.play();
		return track;
	}

	/**
	 * Lets MediaExtractor read audio held in memory.
	 */
	private static class ByteArrayDataSource extends MediaDataSource {
		private final byte[] data;

		ByteArrayDataSource(byte[] data) {
			this.data = data;
		}

		@Override
		public int readAt(long position, byte[] buffer, int offset, int size) {
			if (position >= data.length) {
				return -1;
			}
			int count = (int) Math.min(size, data.length - position);
			System.arraycopy(data, (int) position, buffer, offset, count);
			return count;
		}

		@Override
		public long getSize() {
			return data.length;
		}

		@Override
		public void close() {
		}
	}
}
