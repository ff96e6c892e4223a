package com.zaltatro.framework.transfer.wifi.share;

/**
 * A file handed to the link, by its local path; deleted marks a received one that was removed.
 */
public class ShareFile {

    private final String filePath;
    private boolean deleted;

    public ShareFile(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
