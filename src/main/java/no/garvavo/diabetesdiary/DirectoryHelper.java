package no.garvavo.diabetesdiary;

import android.util.Log;

import java.io.File;

public class DirectoryHelper {

	private static final String TAG = LogUtils.makeLogTag("CacheDirManager");
	
	
	/**
	 * Checks if the dir size has exceeded the limit and deletes files if so
	 * 
	 */
	public static void checkDirSize(File dir, long maxDirSize) {
		long dirSize = getDirSize(dir);
		if (dirSize > maxDirSize) {
			Log.d(TAG, "Files cache size for subdir " + dir.getName() + " exceeded, cleaning...");
			// Example: a 12 MB dir with a 10 MB limit deletes at least 2 MB.
			cleanDir(dir, dirSize - maxDirSize);
		}
	}

	/** 
	 * Deletes files from dir until at least sizeToDelete is deleted
	 */
	private static void cleanDir(File cacheDir, long sizeToDelete) {
		
		long deletedSize = 0;
		// Deletes in listFiles() order, which is unsorted. The last file deleted can overshoot the
		// target.
		for (File file : cacheDir.listFiles()) {
			deletedSize += file.length();
			file.delete();
			if (deletedSize >= sizeToDelete) {
				break;
			}
		}
	}

	public static long getDirSize(File dir) {
		long size = 0;
		File[] fileList = dir.listFiles();
		if (fileList != null) {
			for (File file : fileList) {
				// Only direct files count; subdirectories are not summed.
				if (file.isFile()) {
					size += file.length();
				}
			}
		}
		return size;
	}
	

}
