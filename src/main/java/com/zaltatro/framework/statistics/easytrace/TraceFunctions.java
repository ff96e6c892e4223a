package com.zaltatro.framework.statistics.easytrace;

/**
 * Names of the statistics function clicks (statistics stand-in: they are only logged).
 */
public class TraceFunctions {
	public static final String PC_QR_CODE_SCAN = "pc_qr_code_scan";
}
