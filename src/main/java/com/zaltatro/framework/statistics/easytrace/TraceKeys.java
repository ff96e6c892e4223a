package com.zaltatro.framework.statistics.easytrace;

/**
 * Names of the computer transfer statistics (statistics stand-in: they are only logged).
 */
public class TraceKeys {
	public static final String PC_TRANSFER_USB_SUCCESS = "pc_transfer_usb_success";
	public static final String PC_TRANSFER_WIRELESS_SUCCESS = "pc_transfer_wireless_success";
	public static final String PC_TRANSFER_USB_SONG_LIST = "pc_transfer_usb_song_list";
	public static final String PC_TRANSFER_WIRELESS_SONG_LIST = "pc_transfer_wireless_song_list";
}
