package com.ralrera.rashed;

/**
 * Receives the tags of a track-details lookup; trackInfo is null when the track has none.
 */
public interface TrackInfoListener
{
	void onTrackInfoReceived( TrackInfo trackInfo );
}
