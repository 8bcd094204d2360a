package com.renbenor.androidclient.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class LogProcessor {

    private static final int MAX_LOG_MESSAGE_LENGTH = RenbenorConfig.instance().getMaxLogFileSize();
    private static final int commitIntervalInMinutes = RenbenorConfig.instance().getMaxLogCommitIntervalInMinutes();

    private static long lastCommitTimeinMs;
    /**
     * new Handler() binds to the Looper of the thread that first loads this class. Timer callbacks
     * and save launches run on that thread.
     */
    private static Handler commitTimer = new Handler();
    private static Runnable commitTimerCallback;

    private static List<LogEntry> logEntries;
    private static SaveLogTask saveLogTask;

    private static int logLength;
    private static int logNumber;

    static {
        initLogEntryArray();
    }

    public static void addLog(String level, String tag, String message) {
        LogEntry entry = new LogEntry(level, tag, message);

        // The class is the lock, since commit replaces the list
        synchronized(LogProcessor.class) {
            // the log data size is tracked by the message length
            logEntries.add(entry);
            // Only message characters count toward the size limit; level and tag are not counted.
            // The message must not be null.
            logLength += message.length();

            // check if log commit is expected
            if (shouldCommit()) {
                try {
                    commit(true);
                } catch (RenbenorException e) {
                    e.processException();
                }
            }

            // start the timer if it isn't running yet
            if (commitTimerCallback == null) {
                setCommitTimer();
            }
        }
    }

    private static void setCommitTimer() {

        // cancel the pending timer callback, if any
        if (commitTimerCallback != null) {
            commitTimer.removeCallbacks(commitTimerCallback);
            commitTimerCallback = null;
        }

        // schedule a callback that commits the logs collected so far, if there are any
        commitTimerCallback = new Runnable() {

            @Override
            public void run() {
                if (logLength > 0) {
                    try {
                        forceCommit(true);
                    } catch (RenbenorException e) {
                        e.processException();
                    }
                }
            }
        };

        // The interval is converted to milliseconds in int arithmetic, e.g. 5 minutes gives 5 * 60
        // * 1000 = 300000.
        commitTimer.postDelayed(commitTimerCallback, commitIntervalInMinutes * 60 * 1000);
    }

    public static void forceCommit(boolean makeCopy)  throws RenbenorException {

        synchronized(LogProcessor.class) {
            // no need to generate empty logs
            if (logEntries.size() == 0) {
                // An empty list produces no file and does not restart the timer.
                return;
            }

            commit(makeCopy);
        }
    }

    public static void deleteLogFiles() {
        File logLocationDirAbsolute = RenbenorConfig.instance().getLogDirectory();
        // No folder (it can't be made) or none that can be read: there is nothing to delete
        File[] filesInLogDir = logLocationDirAbsolute == null ? null : logLocationDirAbsolute.getAbsoluteFile().listFiles();
        if (filesInLogDir == null) {
            return;
        }
        RenbenorLogger.instance().i("LogProcessor", "Path is %s, number of files is %d ", logLocationDirAbsolute, filesInLogDir.length);
        for (File file : filesInLogDir) {
            file.delete();
        }
    }

    // internal logic

    private static boolean shouldCommit() {

        // nothing to commit
        if (logEntries.size() == 0) {
            return false;
        }

        // if log size length is above limit - then commit
        if (logLength >= MAX_LOG_MESSAGE_LENGTH) {
            return true;
        }

        // check if timer timed out - commit, stop otherwise;
        return lastCommitTimeinMs == 0
                ? false
                : (System.currentTimeMillis() - lastCommitTimeinMs > commitIntervalInMinutes * 60 * 1000);
    }

    private static void commit(boolean makeCopy)  throws RenbenorException {

        // hand the current list over (new logs go to a fresh list)
        List<LogEntry> listBeingCommited = logEntries;
        collectAndSendLog(listBeingCommited, makeCopy);

        // create a new empty queue
        initLogEntryArray();
        logLength = 0;
        logNumber++;

        // init timer
        lastCommitTimeinMs = System.currentTimeMillis();
        setCommitTimer();
    }

    private static void initLogEntryArray() {
        logEntries = new ArrayList<LogEntry>(50);
    }

    private static void collectAndSendLog(final List<LogEntry> listBeingCommited, boolean makeCopy) throws RenbenorException {
        // The batch keeps the number it is committed with, so two batches never share a file name
        final int batchNumber = logNumber;
        if (makeCopy) {
            // Saves are launched on the Handler's thread. Each batch gets its own SaveLogTask, and
            // execute runs them one at a time, in order.
            commitTimer.post(new Runnable() {

                @Override
                public void run() {
                    saveLogTask =  new SaveLogTask(batchNumber);
                    saveLogTask.execute(listBeingCommited);
                }
            });

        } else {
            // With makeCopy false the write happens synchronously on the caller's thread while the
            // lock is held.
            saveLogsToSdCard(listBeingCommited, batchNumber);
        }
    }

    public void cancelCollectTask() {
        if (saveLogTask != null && saveLogTask. getStatus() == AsyncTask.Status.RUNNING) {
            saveLogTask.cancel(true);
            saveLogTask = null;
        }
    }

    private static class SaveLogTask extends AsyncTask<List<LogEntry>, Void, Integer> {
        private final int mLogNumber;

        SaveLogTask(int logNumber) {
            mLogNumber = logNumber;
        }

        @Override
        protected Integer doInBackground(List<LogEntry>... params) {

            List<LogEntry> list = params [0];
            Integer logSuccessfullySaved = 0;
            try {
                logSuccessfullySaved = saveLogsToSdCard(list, mLogNumber);
            } catch (RenbenorException e) {
                e.processException();
            }
            return logSuccessfullySaved;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared once a save is done.
            saveLogTask = null;
        }
    }

    private static int saveLogsToSdCard(List<LogEntry> logEntries, int logNumber)  throws RenbenorException {

        // creating a log from the provided entries
        LogBody logs = new LogBody(logEntries, logNumber);
        try {

            // converting to a ZIPed XML
            Serializer serializer = new Persister();
            File logFile = RenbenorConfig.instance().getLogFileName(logNumber);
            if (logFile == null) {
                Log.e(RenbenorLogger.LOG_ID, "The program need a writable SD card to operate");
                return -1;
            }

            OutputStream outStream;
            try {
                outStream = new FileOutputStream(logFile + ".zip");
            } catch (FileNotFoundException e) {
                Log.e(RenbenorLogger.LOG_ID, "Error writing the log to the SD card");
                return -1;
            }
            ZipOutputStream zipoutStream = new ZipOutputStream(outStream);
            // Deflate levels run 0–9; 2 compresses lightly in exchange for speed.
            zipoutStream.setLevel(2);
            // The entry is named after the log file without the ".zip" suffix that the archive
            // itself gets.
            ZipEntry zip = new ZipEntry(logFile.getName());

            try {
                // create a new zip entry and start writing to it
                zipoutStream.putNextEntry(zip);
                serializer.write(logs, zipoutStream);
                zipoutStream.closeEntry();
            } catch (IOException e) {
                Log.e(RenbenorLogger.LOG_ID, "Error writing the log to the SD card");
                return -1;
            } finally {
                try {
                    // The zip stream is closed first so its trailing directory is written before
                    // the file stream closes.
                    zipoutStream.close();
                    outStream.close();
                } catch (IOException e) {
                    Log.e(RenbenorLogger.LOG_ID, "Error closing the log file on the SD card");
                }
            }
        } catch (Exception e) {
            Log.e(RenbenorLogger.LOG_ID, "Exception writing logs", e);
            e.printStackTrace();
        }
        return 1;
    }

    // log classes that are directly serializable as XML

    @Root
    private static class LogEntry {

        @Attribute
        public Date _dateTime;
        @Attribute
        public String _level;
        @Attribute
        public String _tag;
        @Attribute
        public String content;

        public LogEntry(String level, String tag, String message) {
            this._level = level;
            this._tag = tag;
            this.content = message;
            // The timestamp is taken at construction, so each entry keeps the time addLog was
            // called, not the time of the save.
            this._dateTime = Calendar.getInstance().getTime();
        }
    }

    @Root
    private static class LogBody {

        @Attribute
        private Date logCreationTime = new Date();
        @Attribute
        private String application;
        @Attribute
        private String clientVersion;
        @ElementList(inline=true)
        private List<LogEntry> entries;
        @Attribute
        private int logNumber;

        public LogBody(List<LogEntry> listBeingCommited, int logNumber) throws RenbenorException {
            this.entries = listBeingCommited;
            this.clientVersion = RenbenorEnvironment.instance().getAppVersion();
            this.application = RenbenorEnvironment.instance().getAppName();
            this.logNumber = logNumber;
        }
    }
}
