/*
 * Gives the app prefixed log tags, a single shared FileLogger that appends timestamped lines to
 * one file per day, and a dialog to pick one of those files and send it to another app.
 * setFileLoggingDirectory must run first; before that logToFile does nothing and hasLogFiles
 * returns false, and the dialog reads the same shared logger. FileLogger keeps its directory near
 * a size limit by trimming through DirectoryHelper when set up, after each check interval, or when
 * its running estimate passes the limit.
 */
package no.garvavo.diabetesdiary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import no.garvavo.diabetesdiary.statsTools.OnClickDialogListenerStats;

public class LogUtils {

    /**
     * Shared by all static helpers and the dialog; each setFileLoggingDirectory call replaces it.
     */
    private static FileLogger mDefaultFileLogger;

	// Maximum length of log tag
	private static final int MAX_LOG_TAG_LENGTH = 40;

	// This app's common prefix for tags
	private static final String TAG_PREFIX = "DiaDiary.";

	// Length of tag prefix
	private static final int TAG_PREFIX_LENGTH = TAG_PREFIX.length();

	public static String makeLogTag(String str) {
        // With the 9-character prefix and limit 40, a 31-character name stays whole (tag of 40),
        // while a 32-character one is cut to 30 characters (tag of 39).
        if (str.length() > MAX_LOG_TAG_LENGTH - TAG_PREFIX_LENGTH) {
			return TAG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH
					- TAG_PREFIX_LENGTH - 1);
		}

		return TAG_PREFIX + str;
	}

    /**
     * Sets directory to log to and an upper limit for the directory size
     */
    public static void setFileLoggingDirectory(File directory, long maxSize) {
        mDefaultFileLogger = new FileLogger(directory, maxSize);
        // Trims the directory at once and records its size and time, giving tryCheckDirSize a
        // starting point.
        mDefaultFileLogger.checkDirSize();
    }

    public static void logToFile(String str) {
        if (mDefaultFileLogger != null) {
            mDefaultFileLogger.log(str);
        }
    }

    public static boolean hasLogFiles() {
        if (mDefaultFileLogger != null) {
            return mDefaultFileLogger.hasLogFiles();
        }
        return false;
    }

    /**
     * Dialog fragment for selecting and sending log files
     */
    public static class ChooseSendLogFilesDialogFragment extends DialogFragment {

        private static final String TAG = LogUtils.makeLogTag("ChooseSendLogFilesDialogFragment");

        public static DialogFragment newInstance() {
            DialogFragment dialog = new ChooseSendLogFilesDialogFragment();
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The file list is read when the dialog is built, in File.listFiles order, which is
            // not sorted.
            final CharSequence[] logFiles = mDefaultFileLogger.getLogFiles();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_log_file_to_send);
            builder.setItems(logFiles, new OnClickDialogListenerStats((DiabetesDiaryApplication) getActivity().getApplication(), getClass().getSimpleName(), "SendFile") {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Rebuilds the full path from the file name shown at position which; the file is
                    // lent through the app's FileProvider, as file: URIs may not leave the app from API 24 on
                    Uri logFileUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider",
                            new File(mDefaultFileLogger.getLogDirectory(), logFiles[which].toString()));
                    // Let the user choose how to send the selected log file
                    Intent emailIntent = new Intent();
                    emailIntent.setAction(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, logFileUri);
                    // The read grant lets the receiving app open the content URI without its own
                    // permission.
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.diabetesdiary_logfiles_subject));
                    Intent chooserIntent = Intent.createChooser(emailIntent, getResources().getText(R.string.choose_how_to_send_log_file));
                    try {
                        // If no app can handle the chooser, the failure is only logged at debug
                        // level and nothing is shown to the user.
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, "ActivityNotFoundException while sending log file");
                    }

                }
            });
            return builder.create();
        }
    }

    public static FileLogger getDefaultLogger() {
        return mDefaultFileLogger;
    }

    /**
     *  Logs to a file.
     */
    public static class FileLogger {

        /**
         * 5 * 60 * 60 * 1000 = 18,000,000 ms, computed in int and widened to long.
         */
        private static final long DEFAULT_CHECK_INTERVAL = 5 * 60 * 60 * 1000 ; // 5 hours
        private final File mDir;
        private long mCheckInterval = DEFAULT_CHECK_INTERVAL;
        /**
         * Running sum of characters appended by log; added to mLastDirSize it estimates the
         * directory size without listing it.
         */
        private long mBytesWrittenSinceLastCheck;
        private long mLastDirSize;
        private long mLastCheck;
        private final long mMaxDirSize;

        public FileLogger(File directory, long maxDirSize) {
            mDir = directory;
            mMaxDirSize = maxDirSize;
        }

        public boolean hasLogFiles() {
            return getLogFiles().length > 0;
        }

        /**
         * Only names starting with "log_" count, so other files in the directory are ignored; a
         * missing directory gives an empty array.
         */
        private synchronized File[] getLogFilesAsFile() {
            File[] files;
            if (mDir.exists()) {
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if ( filename.startsWith("log_") ) {
                            return true;
                        }
                        return false;
                    }
                };
                files = mDir.listFiles(filter);
            } else {
                files = new File[0];
            }
            return files;
        }

        public String[] getLogFiles() {
            File[] logfiles = getLogFilesAsFile();
            String[] files = new String[logfiles.length];
            for(int i=0;i<files.length;i++) {
                files[i] = logfiles[i].getName();
            }
            return files;
        }

        public File getLogDirectory() {
            return mDir;
        }

        /**
         * Delete all log files in the log directory
         */
        public synchronized void deleteAllLogFiles() {
            File[] files = getLogFilesAsFile();
            if ( files != null ) {
                for (File f : files) {
                    f.delete();
                }
            }
        }

        public synchronized void checkDirSize() {
            // Trimming is left to DirectoryHelper, after which the real size is measured again so
            // later estimates start from it.
            DirectoryHelper.checkDirSize(mDir, mMaxDirSize);
            mLastDirSize = DirectoryHelper.getDirSize(mDir);
            mLastCheck = System.currentTimeMillis();
        }

        public synchronized void tryCheckDirSize() {
            // Check if the check interval has passed or the estimated dir size exceeds the limit, in which case we probably have to trim dir size
            if ((mLastCheck + mCheckInterval) < System.currentTimeMillis() ||
                    ((mLastDirSize + mBytesWrittenSinceLastCheck) > mMaxDirSize )) {
                checkDirSize();
            }
        }

        /**
         * Override DEFAULT_CHECK_INTERVAL
         */
        public void setCheckInterval(long checkInterval) {
            // Takes effect on the next tryCheckDirSize, counted from the last check time.
            mCheckInterval = checkInterval;
        }

        public synchronized void log(String msgStr) {

            Calendar cal = Calendar.getInstance();
            // Calendar months start at zero, hence +1; the fixed-width fields give one file per
            // calendar day whose names sort by date.
            String file = String.format(Locale.US, "log_%04d%02d%02d.txt", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
            File f = new File(mDir, file);

            // If the directory cannot be created, the message is dropped without any error.
            if (!mDir.exists()) {
                if ( !mDir.mkdirs() ) {
                    return;
                }
            }

            // The check runs before writing, so this message enters the estimate only on the next
            // call.
            tryCheckDirSize();

            BufferedWriter bw = null;
            try {
                // Opening with append true adds to the day's file instead of overwriting it.
                bw = new BufferedWriter(new FileWriter(f, true));
                String str =  DateFormat.getDateTimeInstance().format(cal.getTime()) + ": " + msgStr;
                if ( !str.endsWith("\n") ) {
                    str += "\n";
                }
                bw.append(str);
                // Counts characters, so the estimate differs from bytes on disk wherever the
                // encoding uses more than one byte per character.
                mBytesWrittenSinceLastCheck += str.length();
            } catch (IOException e) {
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
	}
}
