/*
 * Returns the array produced by MediaFiles.Track.extractors().
 */
package app.valbetro.android;

import k.m_2;

public final class TrackLister {
	public final m_2[] tracks() {
		return MediaFiles.Track.extractors();
	}
}
