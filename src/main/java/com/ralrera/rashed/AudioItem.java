package com.ralrera.rashed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable only: also being Serializable would make putExtra with an
 * AudioItem ambiguous.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The track types of the playlist data, where each is written as its name in lower case.
	 */
	public enum TrackType
	{
		ASSET, URL, STREAM, PODCAST;

		public static TrackType fromName( String name )
		{
			return valueOf( name.toUpperCase( Locale.US ) );
		}

		public boolean isLiveStream()
		{
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem( null, "", "", "", "" );

	public String uri;
	public String title;
	public String album;
	public String artist;
	public String composer;
	public String description;
	/** Where the track lives: the asset path folder/uri, or the URL. */
	public String location;
	public TrackType trackType;

	public AudioItem( TrackType trackType, String uri, String title, String description, String location )
	{
		this.trackType = trackType;
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.location = location;
	}

	/**
	 * A placeholder that is the same as no track of a playlist.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean areSame( AudioItem a, AudioItem b )
	{
		return a == b || ( a != null && a.isSameAs( b ) );
	}

	public boolean isSameAs( AudioItem other )
	{
		return other != null && trackType == other.trackType && TextUtils.equals( uri, other.uri );
	}

	public boolean isAsset()
	{
		return trackType == TrackType.ASSET;
	}

	public boolean isUrl()
	{
		return trackType == TrackType.URL || trackType == TrackType.STREAM;
	}

	public boolean isDownloadable()
	{
		return trackType == TrackType.URL;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags )
	{
		out.writeString( trackType != null ? trackType.name() : null );
		out.writeString( uri );
		out.writeString( title );
		out.writeString( description );
		out.writeString( location );
		out.writeString( album );
		out.writeString( artist );
		out.writeString( composer );
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel( Parcel in )
		{
			String type = in.readString();
			AudioItem item = new AudioItem( type != null ? TrackType.valueOf( type ) : null, in.readString(), in.readString(), in.readString(), in.readString() );
			item.album = in.readString();
			item.artist = in.readString();
			item.composer = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray( int size )
		{
			return new AudioItem[ size ];
		}
	};
}
