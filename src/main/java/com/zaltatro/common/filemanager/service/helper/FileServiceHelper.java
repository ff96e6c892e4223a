package com.zaltatro.common.filemanager.service.helper;

import com.zaltatro.common.filemanager.dao.KGFileDao;
import com.zaltatro.common.filemanager.entity.KGFile;

import java.io.File;

/**
 * Song files: look one up, or delete it from the phone and from the library.
 */
public class FileServiceHelper {

	public static KGFile getFileById(long fileId) {
		return KGFileDao.getFileById(fileId);
	}

	/** Deletes the file and its row; true when the file is gone from storage. */
	public static boolean deleteFile(long fileId) {
		KGFile file = KGFileDao.getFileById(fileId);
		if (file == null) {
			return false;
		}
		KGFileDao.delete(fileId);
		File f = new File(file.getFilePath());
		return f.delete() || !f.exists();
	}
}
