/*
 * Hands a message's id, audio bytes and its button and progress bar to the conversation's audio
 * player.
 */
package com.lanbetro.interfaces;

import android.widget.ImageView;

import com.lanbetro.gui.WickrCircleProgressBar;

/**
 * Plays the audio of a message, showing its state on the message's button and progress bar.
 */
public interface WickrAudioPlayerInterface {
	void wickrAudioPlayer(String msgId, byte[] audio, ImageView v, WickrCircleProgressBar progressBar);
}
