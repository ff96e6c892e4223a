package com.zaltatro.framework.statistics.source;

/**
 * Where a song in the library came from.
 */
public class SourceConstants {

	public static final String TRANSFER_SOURCE = "transfer";
}
