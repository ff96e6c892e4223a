package com.zaltatro.framework.statistics.easytrace;

/**
 * The album page's statistics events (statistics stand-in: they are only logged).
 */
public class TraceKey {
	public static final TraceEvents.SourcedEvent ALBUM_SHARE_DIALOG = new TraceEvents.SourcedEvent("album_share_dialog");
	public static final TraceEvents.SourcedEvent ALBUM_ACTION = new TraceEvents.SourcedEvent("album_action");
}
