/*
 * Declares callbacks only; the flag passed to shredderHasEnded tells a canceled run from one that
 * ran to its end.
 */
package com.lanbetro.interfaces;

/**
 * Follows a run of the shredder service: its start, its progress in percent, and its end.
 */
public interface WickrShredderInterface {
	void shredderHasStarted();

	void shredderHasEnded(boolean canceled);

	void shredderHasProgress(float progress);
}
