/*
 * Downloads a URL into the Castie/Downloads folder on external storage as an AsyncTask, showing
 * progress in a custom notification and reporting failures by toast. doInBackground makes a first
 * call to downloadFile and up to two more after a 5 second pause, stopping early when the last
 * code was 400, 403 or 404. Each call returns a CastieDFT whose error text, success flag and code
 * decide whether to retry. The fields are shared by all attempts, so a retry reuses the same
 * notification id and target file and can resume that file with an HTTP Range request.
 * onPostExecute reacts only to results beginning with "Error".
 */
package amo.utils;

import amo.castie.roku.Constants;
import amo.castie.roku.R;
import amo.castie.roku.file_activity;
import amo.castie.torrents.utils.ThreadUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Random;

/**
 * Asynchronous task for downloading file from the web to local media directory
 */
public class DownloadFileTask extends AsyncTask<String, Void, String> {
    /**
     * Target path of the current attempt. It stays at its initial "" until downloadFile builds a
     * path, and the failure toast and the cleanup in doInBackground both test or use it.
     */
    private String filePath = "";
    /**
     * Display name of the file, shown in the notification. It is rebuilt on every attempt.
     */
    private String fileTitle = "";
    private String logTag = "CastieDL";
    /**
     * When true, failure stack traces are printed a second time and the completion and failure
     * runnables log their messages.
     */
    private boolean verbose = true;
    /**
     * Zero means no id has been picked yet. The first attempt stores its random id here, so every
     * retry updates the same notification.
     */
    private int notificationId = 0;
    /**
     * Set just before the second attempt starts. Cleanup in doInBackground deletes the partial
     * file only while this is still false.
     */
    private boolean retried = false;
    private String url = "";

    /**
     * Weak reference to the caller's context, read again each time a toast is sent.
     */
    private WeakReference<Context> contextRef;

    //constructor

    public DownloadFileTask(Context pContext) {
        // Use a WeakReference to ensure the context can be garbage collected
        contextRef = new WeakReference<Context>(pContext);
    }

    @Override
    protected void onPreExecute() {
    }

    //////////////////////////
    // Downloads the url given as first param, retrying up to two more times

    @Override
    protected String doInBackground(String... lParams) {
        // The context is resolved once and passed to every attempt, so all attempts share the same
        // context.
        Context ctx = contextRef.get();

        String fileUrl = lParams[0];
        this.url = fileUrl;

        // The title parameter is optional. If it is missing, the index exception is swallowed and
        // the title stays "".
        String lTitle = "";
        try {
            lTitle = lParams[1];
        } catch (Exception ex) {

        }

        CastieDFT dl = downloadFile(fileUrl, lTitle, 0, ctx);

        // Holds the first attempt's error text. Only the 400/403/404 break replaces it, so if both
        // retries fail for other reasons, the caller still sees the first attempt's error.
        String result = dl.getError();

        boolean success = dl.getSuccess();

        // attempts runs over 2 and 3, so at most three downloads are made in total. The value is
        // also stored on each new CastieDFT.
        if (!success) {
            Log.i(logTag, "Retry after non-success..." + url);
            //retry ?
            for (int attempts = 2; attempts <= 3; attempts++) {
                Log.i(logTag, "Retry: " + Integer.toString(attempts));
                // Unless the server rejected the request, delays 5 sec
                int code = dl.getCode();
                // The code is read from the most recent attempt. Example: if the first attempt
                // ends with code 404, the loop breaks before any retry and retried stays false.
                if (code != 404 && code != 400 && code != 403) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }
                } else {
                    result = dl.getError();
                    break;
                }
                retried = true;
                dl = downloadFile(fileUrl, lTitle, attempts, ctx);

                // A retry counts as a success only through the exact "Success" text, which
                // downloadFile also sets on its post-download error path.
                if (dl.getError().equals("Success")) {
                    return "Success";
                }
            }

        }

        //return
        if (result.startsWith("Error")) {
            // This branch runs only when the loop broke on its first pass because of a 400, 403 or
            // 404 code. In that case filePath still names the first attempt's file, and it is
            // removed.
            if (!retried) {
                try {
                    File file = new File(filePath);

                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs for every result beginning with "Error", whether it came from an HTTP status, the
        // size check or an exception.
        if (result.startsWith("Error")) {
            Utils.curDownloads(false, false, true, false);
        }
    }


    //////////////////////////
    // Formats a byte count as a human readable size

    private static String formatBytes(long bytes) {
        // Uses decimal units, so each prefix step is a factor of 1000. Example: 1,500,000 gives
        // log ratio 2.06, so uc is 2, the prefix is 'M' (index 1) and the result is "1.5 MB". An
        // input of 999 gives "999 bytes".
        if (bytes < 1000) return bytes + " bytes";
        else {
            int uc = (int) (Math.log(bytes) / Math.log(1000));
            String pre = "" + ("kMGTPE").charAt(uc - 1);
            return String.format("%.1f %sB", (double) bytes / Math.pow(1000, uc), pre);
        }
    }

    /**
     * Canonical paths resolve ".." and links before the comparison. Appending the separator means
     * a sibling path such as ".../Downloads2/x" fails the test, even though it shares the text
     * prefix.
     */
    private static boolean isInsideDirectory(File file, File dir) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(dirPath + File.separator);
    }

    private CastieDFT downloadFile(String url, String lTitle, int attempts, Context ctx) {
        // Each attempt gets a new result object; downloadFile fills in its error text, success
        // flag and code before every return.
        CastieDFT result = new CastieDFT(url, 3);
        result.setAttempt(attempts);
        String fileTitle = "";

        try {
            int lastIndex = url.lastIndexOf("/");
            Log.i(logTag, "U: " + url);
            fileTitle = url.substring(lastIndex + 1);
            Log.i(logTag, "T: " + fileTitle);
            if (fileTitle.contains("?")) {
                int lastIndex2 = fileTitle.indexOf("?");

                if (lastIndex2 >= 0) {
                    String fileTitleTemp = fileTitle.substring(0, lastIndex2);
                    Log.i(logTag, fileTitleTemp);
                    fileTitle = fileTitleTemp;
                }
            }
        } catch (Exception ex) {
            //trim error
        }

        if (!lTitle.equals("")) {
            Log.i(logTag, lTitle);
        }

        // Characters that cannot appear in a file name on common file systems are removed. "/" is
        // not in this list, but the segment taken from the URL cannot contain one.
        String[] illegal = {"|", "\\", "?", "*", "<", "\"", ":", ">"};
        for (int i = 0; i < illegal.length; i++) {
            fileTitle = fileTitle.replace(illegal[i], "");
        }

        // A last segment without a dot stays the name, with no extension. Only an empty one (a URL
        // ending in "/") takes the title.
        if (fileTitle.equals("")) {
            fileTitle = lTitle;
        }


        // A new random id is drawn on every call, but it is used only when no id is stored yet.
        int notificationId = new Random().nextInt();
        if (this.notificationId != 0) {
            notificationId = this.notificationId;
        } else {
            this.notificationId = notificationId;
        }

        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(ctx, Constants.CHANNEL_ID);

        // set when the file was downloaded but the work after it failed
        boolean error = false;
        // set when the download counters were already updated
        boolean countersUpdated = false;
        Exception failure = null;
        try {
            OutputStream output = null;
            InputStream stream = null;

            // Both folders are created one level at a time with mkdir. The parent must exist
            // before Downloads can be made, which is why Castie is created first.
            String mediaDir = Environment.getExternalStorageDirectory() + "/Castie";
            File mediaDirFile = new File(mediaDir);
            mediaDir = Environment.getExternalStorageDirectory() + "/Castie/Downloads";
            File mediaDirFileDL = new File(mediaDir);
            if (!mediaDirFile.exists()) {
                mediaDirFile.mkdir();
            }
            if (!mediaDirFileDL.exists()) {
                mediaDirFileDL.mkdir();
            }
            String extension = "." + Utils.getMimeExt(fileTitle);

            // Example with an extension of ".mp4": "My_Video.mp4" becomes "My Video.mp4" and then
            // "My Video". replace removes every occurrence of the extension text, not just the one
            // at the end.
            this.fileTitle = fileTitle.replace("_", " ");

            // A short name from the URL, under 10 characters, gives way to a supplied title longer
            // than 10 characters.
            if (this.fileTitle.length() < 10 && lTitle.length() > 10) {
                this.fileTitle = lTitle;
            }

            this.fileTitle = this.fileTitle.replace(extension, "");

            if (this.fileTitle.endsWith(".")) {
                this.fileTitle = this.fileTitle.substring(0, this.fileTitle.length() - 1);
            }

            Log.i(logTag, "MT: " + this.fileTitle + extension);

            String targetPath = mediaDirFileDL + "/" + this.fileTitle + extension;
            // Checked before any network access, so a title such as "../x" taken from the second
            // parameter fails with an IOException. The failure path then handles it.
            if (!isInsideDirectory(new File(targetPath), mediaDirFileDL)) {
                throw new IOException("Invalid file name: " + this.fileTitle + extension);
            }
            this.filePath = targetPath;
            File file = new File(filePath);
            URL uri = new URL(url);
            URLConnection connection = uri.openConnection();
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) " +
                            "Gecko/20100316 Firefox/3.6.2");

            long downloadedLength = 0;
            boolean resume = false;
            // A file of 512 bytes or less is not resumed and is downloaded again from the start.
            // This matches the 512-byte minimum size check further down.
            if (file.exists() && file.length() > 512) {
                downloadedLength = file.length();
                connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
                Log.i(logTag, "Resuming from..." + Long.toString(downloadedLength));
                resume = true;
            }

            connection.setRequestProperty("Accept", "*/*");
            connection.connect();
            // getContentLengthLong is -1 when the length is unknown (a chunked response). With a
            // 206 response it is the remaining length, so downloadedLength is added below to give
            // the full size.
            long totalLength = connection.getContentLengthLong();
            // The cast assumes an http or https URL. For other schemes the ClassCastException
            // lands in the outer catch.
            int iCode = ((HttpURLConnection) connection).getResponseCode();

            Log.v(logTag, "length= " + totalLength
                    + " status=" + iCode + " r: " + resume);
            String errorS = "";
            Boolean errorB = false;


            // Only 400 and 404 are flagged here. Other statuses, such as 403 or 500, continue to
            // getInputStream, which can throw into the failure path instead.
            switch (iCode) {
                case 200:
                    break;
                case 206:
                    break;
                case 400:
                    errorS = "Bad Request";
                    errorB = true;
                    break;
                case 404:
                    errorS = "File Not Found";
                    errorB = true;
                    break;
            }

            // Also rejects any response of a known length under 512 bytes, whatever its status, so
            // tiny files can never be downloaded.
            if (totalLength >= 0 && totalLength < 512) {
                errorS = "File Not Found";
                errorB = true;
            }

            // Copied into a final local so the anonymous Runnable can read it.
            final String errorText = errorS;
            if (errorB) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Utils.sendToast(
                                    contextRef.get(),
                                    "Error: " + Long.toString(iCode) +
                                            " - " + errorText + "\n" + filePath, Toast.LENGTH_LONG);
                        } catch (Exception ex) {

                        }
                    }
                });

                Log.v(logTag, "Error: " + Long.toString(iCode) +
                        " - " + errorS);
                // Returns without writing anything. The code stored here is what the retry loop
                // checks, so a 400 or 404 stops further attempts.
                result.setError("Error: " + errorS);
                result.setCode(iCode);
                return result;
            }

            stream = connection.getInputStream();
            // Appends only when the server resumed with 206. A server that ignores Range answers
            // 200 with the full body, which then replaces the partial file.
            if (iCode != 206) {
                // A server that ignores the Range header answers 200 with the full body, so the
                // partial file is overwritten rather than appended to.
                downloadedLength = 0;
            }
            if (downloadedLength == 0) {
                output = new FileOutputStream(this.filePath);
            } else {
                output = new FileOutputStream(this.filePath, true);
            }
            byte data[] = new byte[4096];
            long total = downloadedLength;
            int count;
            long acc = 0;
            int progress = 0;
            int lastPost = 0;
            if (downloadedLength > 0) {
                // Example: 1,000,000 bytes on disk and a 206 response reporting 4,000,000 bytes
                // remaining give a total of 5,000,000. total therefore starts at 1,000,000, so the
                // percentage reflects the whole file.
                totalLength += downloadedLength;
            }

            NotificationManager mNotifyManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            String packageName = ctx.getPackageName();
            RemoteViews contentView = new RemoteViews(packageName, R.layout.custom_pbarnote);
            contentView.setProgressBar(R.id.progressBar, 100, progress, false);
            contentView.setTextViewText(R.id.totals, Integer.toString(progress) + "% - "
                    + formatBytes(downloadedLength) + " / " + formatBytes(totalLength));
            Log.i(logTag, "MT2: " + this.fileTitle);
            contentView.setTextViewText(R.id.dlTitle,
                    this.fileTitle.replace(extension, "").replace(".", " ") + extension);

            mBuilder.setCustomContentView(contentView);

            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            mBuilder.setLights(Color.BLUE, 750, 30000);
            mBuilder.setAutoCancel(true);
            mBuilder.setSmallIcon(R.drawable.castie_device_48_w);
            mBuilder.setContentTitle("Castie");
            mBuilder.setColor(ContextCompat.getColor(ctx, R.color.holocyan2));

            Intent notificationIntent = new Intent(ctx, file_activity.class);
            // Tapping the notification opens file_activity.
            PendingIntent intent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
            mBuilder.setContentIntent(intent);
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

            Notification build = mBuilder.build();
            build.flags |= Notification.FLAG_SHOW_LIGHTS;
            mNotifyManager.notify(notificationId, build);
            //solid progress bar
            boolean updateB = false;
            // updateB flips on every 4096-byte read. It lets the branch for the first megabyte
            // refresh on every second read rather than on every read.
            while ((count = stream.read(data)) != -1) {
                total += count;
                acc += count;
                updateB = !updateB;

                // Example: 2,500,000 of 5,000,000 bytes gives 50. Because progress is an int, the
                // % .5 test below always holds, so the notification is refreshed whenever the
                // whole percentage changes.
                progress = (int) ((double) total / totalLength * 100.0);
                if (progress % .5 == 0 && progress != lastPost) {
                    Log.v(logTag, "total=" + progress + "% : " +
                            Long.toString(total) + " / " + Long.toString(totalLength)
                            + " " + Integer.toString(notificationId));
                    // PUBLISHING THE PROGRESS
                    String ticker = this.fileTitle + " " +
                            Integer.toString(progress) + "% - "
                            + formatBytes(total) + " / " + formatBytes(totalLength);

                    if (progress == 25 || progress == 50 || progress == 98 || progress == 99 || progress == 100) {
                        ticker = this.fileTitle + " " + Integer.toString(progress) + "% - "
                                + formatBytes(total) + " / " + formatBytes(totalLength);
                    }
                    mBuilder.setTicker(ticker);

                    contentView.setProgressBar(R.id.progressBar, 100, progress, false);
                    contentView.setTextViewText(R.id.totals, Integer.toString(progress) + "% - "
                            + formatBytes(total) + " / " + formatBytes(totalLength));

                    mBuilder.setCustomContentView(contentView);

                    build = mBuilder.build();
                    build.flags |= Notification.FLAG_SHOW_LIGHTS;
                    mNotifyManager.notify(notificationId, build);
                } else {

                    // While less than 1,000,000 bytes have been read and the percentage has not
                    // changed, the bar is redrawn as indeterminate on alternate reads.
                    if (total < 1000000) {
                        if (!updateB) {
                            mBuilder.setTicker(null);
                            contentView.setProgressBar(R.id.progressBar, 100, progress, true);
                            contentView.setTextViewText(R.id.totals,
                                    Integer.toString(progress) + "% - "
                                            + formatBytes(total) + " / "
                                            + formatBytes(totalLength));

                            mBuilder.setCustomContentView(contentView);

                            build = mBuilder.build();
                            build.flags |= Notification.FLAG_SHOW_LIGHTS;
                            mNotifyManager.notify(notificationId, build);

                        }
                    }
                }

                output.write(data, 0, count);
                // Recorded after each write, so the next read refreshes only when the percentage
                // has moved past this value.
                lastPost = progress;
            }

            try {
                stream.close();
            } catch (Exception ex) {
                //unable to close input stream
            }
            try {
                output.close();
            } catch (Exception ex) {
                //unable to close output stream
            }

            try {
                // Download counters are updated only after both streams are closed. If either call
                // throws, error is set and the completion block is skipped.
                Utils.subtractAndSaveDL();

                Utils.curDownloads(false, false, true, false);

            } catch (Exception ex) {
                failure = ex;
                error = true;
            }

            if (!error) {
                try {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        public void run() {

                            try {
                                //COMPLETE!
                                SharedPreferences prefs = PreferenceManager
                                        .getDefaultSharedPreferences(ctx);
                                // Adds one to the "downloads" preference, counting each file that
                                // finished.
                                int cnt = prefs.getInt("downloads", 0);

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("downloads", (cnt + 1));
                                editor.commit();
                            } catch (Exception ex) {
                                //error saving prefs
                            }


                        }
                    });

                    Log.v(logTag, "Completed: " + Long.toString(totalLength) + " bytes" + " a: " + acc);
                    contentView.setProgressBar(R.id.progressBar, 100, progress, false);
                    contentView.setTextViewText(R.id.dlTitle, this.fileTitle);
                    contentView.setTextViewText(R.id.totals, "Done: "
                            + formatBytes(totalLength) + " on " + new Date().toLocaleString());

                    mBuilder.setTicker("Completed: " + this.fileTitle);

                    mBuilder.setCustomContentView(contentView);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setSmallIcon(R.drawable.castie_device_48_w);
                    build = mBuilder.build();
                    // Copied into final locals so the completion Runnable can post the finished
                    // notification under the same id.
                    final Notification build2 = build;
                    final int noteId = notificationId;
                    ThreadUtils.runOnUiThread(new Runnable() {
                        public void run() {

                            //COMPLETE!
                            if (verbose) {
                                Log.i(logTag, "Completed DL, sending notification. ");
                            }
                            try {
                                NotificationManager mNotifyManager =
                                        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                                mNotifyManager.notify(noteId, build2);
                            } catch (Exception ex) {
                                //unable to notify
                            }


                        }
                    });

                    // Success is reported with code 200, whatever status the server actually
                    // returned (for example 206).
                    result.setError("Success");
                    result.setSuccess(true);
                    result.setCode(200);
                    return result;
                } catch (Exception ex) {
                    failure = ex;
                    error = true;
                    // Reached only if the completion block throws after the counters at 671 were
                    // already updated, so the error path below does not update them a second time.
                    countersUpdated = true;
                }
            }
        } catch (Exception e) {
            failure = e;
        }

        // failure is always set by this point. Every route that does not return earlier passes
        // through one of the catch blocks, or through the counter-update catch that sets error.
        failure.printStackTrace();

        // The file was fully written, so this path still reports success and lets the retry loop
        // stop.
        if (error) {
            Log.i(logTag, "ICerr");
            if (!countersUpdated) {
                Utils.subtractAndSaveDL();
                Utils.curDownloads(false, false, true, false);
            }
            result.setError("Success");
            result.setSuccess(true);
            result.setCode(200);
            return result;
        }

        String msg = "";

        // A null message is normalised to "", which produces the text "Error: Unknown" below.
        msg = failure.getMessage();
        if (msg == null) {
            msg = "";
        }

        final String finalMessage = msg;

        String packageName = ctx.getPackageName();
        // Builds a fresh error view with an empty bar, replacing the progress view under the same
        // notification id.
        RemoteViews contentView = new RemoteViews(packageName, R.layout.custom_pbarnote);
        contentView.setProgressBar(R.id.progressBar, 100, 0, false);
        contentView.setTextViewText(R.id.dlTitle, this.fileTitle);
        contentView.setTextViewText(R.id.totals, "There was an error downloading.  Please try again later.");

        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.castie_device_48_w);
        mBuilder.setCustomContentView(contentView);
        final Notification build = mBuilder.build();
        final int noteId = notificationId;
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {

                if (verbose) {
                    Log.i(logTag, "Failed: " + finalMessage);
                }
                try {
                    NotificationManager mNotifyManager =
                            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                    mNotifyManager.notify(noteId, build);
                } catch (Exception ex) {
                    //unable to notify
                }

                // Compares by reference against the initial "" literal, so the toast is shown only
                // once a target path has been assigned to filePath.
                if (filePath != "") {
                    try {
                        Utils.sendToast(
                                contextRef.get(), "Download failed for: " + filePath + "\n"
                                        + finalMessage, Toast.LENGTH_LONG);

                    } catch (Exception ex) {
                        //error sending notification
                    }
                }


            }
        });

        if (verbose) {
            failure.printStackTrace();
        }

        if (msg != "") {
            // The "Error" prefix is what doInBackground and onPostExecute test for.
            result.setError("Error: " + msg);
        } else {
            result.setError("Error: Unknown");
        }

        return result;
    }
}
