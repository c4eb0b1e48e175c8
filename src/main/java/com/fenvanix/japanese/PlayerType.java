package com.fenvanix.japanese;

/** How the station screens play their playlist. */
public enum PlayerType
{
	STREAM
}
