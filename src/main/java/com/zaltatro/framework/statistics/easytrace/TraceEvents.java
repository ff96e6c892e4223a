/*
 * Holds event names as constants. Plain strings are for events logged as they are. SourcedEvent
 * objects are for events that need the source path they happened under, and they give their text
 * only through withSource.
 */
package com.zaltatro.framework.statistics.easytrace;

/**
 * Names of the statistics events (statistics stand-in: they are only logged).
 */
public class TraceEvents {
	public static final String CLICK_PC_TRANSFER_WIRELESS = "click_pc_transfer_wireless";
	public static final String CLICK_PC_TRANSFER_USB = "click_pc_transfer_usb";
	public static final String PC_TRANSFER_USB_CONNECTED = "pc_transfer_usb_connected";
	public static final String SCAN_QR_CODE_CLICK = "scan_qr_code_click";
	public static final String QR_CODE_SHOWN = "qr_code_shown";
	public static final String PLAY_TRANSFER_SONG = "play_transfer_song";
	public static final String CANCEL_TRANSFER = "cancel_transfer";
	public static final String TRANSFER_FINISHED = "transfer_finished";
	public static final String SEND_SONGS = "send_songs";
	public static final String DISCONNECT = "disconnect";
	public static final String BLUETOOTH_TRANSFER_CLICK = "bluetooth_transfer_click";
	/**
	 * Sourced, unlike the plain strings around it, so callers must pass a source to withSource to
	 * get its text.
	 */
	public static final SourcedEvent MV_CLICK = new SourcedEvent("mv_click");
	public static final String RADIO_PAGE_SHOW = "radio_page_show";
	public static final String RADIO_HISTORY_MORE_CLICK = "radio_history_more_click";
	public static final String RADIO_PAUSE = "radio_pause";
	public static final String RADIO_PLAY = "radio_play";
	public static final String CHANNEL_PAUSE = "channel_pause";
	public static final String CHANNEL_PLAY = "channel_play";
	/**
	 * Channel collect, uncollect and manage are sourced, while channel play and pause are plain
	 * strings.
	 */
	public static final SourcedEvent CHANNEL_COLLECT = new SourcedEvent("channel_collect");
	public static final SourcedEvent CHANNEL_UNCOLLECT = new SourcedEvent("channel_uncollect");
	public static final SourcedEvent CHANNEL_MANAGE = new SourcedEvent("channel_manage");
	public static final String SINGER_DETAIL_SHOW = "singer_detail_show";
	public static final String SINGER_DESCRIPTION_CLICK = "singer_description_click";
	public static final String SINGER_IMAGE_CLICK = "singer_image_click";
	public static final String SINGER_RADIO_CLICK = "singer_radio_click";
	public static final SourcedEvent SINGER_SONG_PLAY = new SourcedEvent("singer_song_play");
	public static final SourcedEvent SINGER_MV_CLICK = new SourcedEvent("singer_mv_click");

	/** An event recorded with the source path it happened under. */
	public static class SourcedEvent {
		private final String name;

		/**
		 * Package-private, so new sourced events can only be declared in this package, as TraceKey
		 * does.
		 */
		SourcedEvent(String name) {
			this.name = name;
		}

		/**
		 * Joins the name and the source with one space: MV_CLICK.withSource("search") gives
		 * "mv_click search", and a null source gives "mv_click null".
		 */
		public String withSource(String source) {
			return name + " " + source;
		}
	}
}
