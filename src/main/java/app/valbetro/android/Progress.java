/*
 * Receives stage messages with a percent and may halt long media work by throwing from check.
 */
package app.valbetro.android;

interface Progress {
	void show(String stage, int percent);

	void check() throws Issue.Stop;
}
