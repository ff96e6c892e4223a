package com.zaltatro.framework.transfer.wifi.share;

/**
 * The state of one file on the link: 1 started, 2 moving, 3 done, 4 cancelled. The transfer tag
 * is the same on both phones.
 */
public class ShareFileInfo {

    public static final int STATE_STARTED = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_CANCELLED = 4;

    private final String fileName;
    private final String filePath;
    private final String transferTag;
    private final long size;
    volatile long transferred;
    volatile int state = STATE_STARTED;

    ShareFileInfo(String fileName, String filePath, String transferTag, long size) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.transferTag = transferTag;
        this.size = size;
    }

    public int getState() {
        return state;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTransferTag() {
        return transferTag;
    }

    /** Percent moved, 0 to 100. */
    public int getProgress() {
        return size > 0 ? (int) (transferred * 100 / size) : 0;
    }
}
