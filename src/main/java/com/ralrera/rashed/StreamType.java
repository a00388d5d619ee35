package com.ralrera.rashed;

/**
 * Whether podcast episodes are streamed or downloaded first.
 */
public enum StreamType
{
	STREAM,
	DOWNLOAD
}
