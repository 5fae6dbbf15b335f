/*
 * Runs upload requests on the IntentService worker thread, one intent at a time. Each request
 * names a notification id, an optional activity intent for notification taps, and a list of file
 * Uris that uploadFiles posts in turn through MultipartUploadManager. A single notification under
 * that id shows the current file and its progress, and a local ACTION_UPLOADED broadcast goes out
 * for each file the server accepts with an id. The clickIntent field is shared state:
 * onHandleIntent sets it, then getNotificationBuilder reads it while building each notification.
 */
package com.jalsalio.chat.file;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.jalsalio.chat.R;
import com.jalsalio.chat.SettingsManager;
import com.jalsalio.chat.Utils;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class UploadService extends IntentService {

    /**
     * One hundred MB
     */
    public static final int MAX_UPLOAD_SIZE = 100 * 1024 * 1024;

    public static final String ACTION_UPLOADED = "com.jalsalio.chat.intent.action.FILE_UPLOADED";

    public static final String EXTRA_CLICK_INTENT = "com.jalsalio.chat.upload.click_intent";
    public static final String EXTRA_FILE = "com.jalsalio.chat.upload.file";
    public static final String EXTRA_FILES = "com.jalsalio.chat.upload.files";
    public static final String EXTRA_ID = "com.jalsalio.chat.upload.id";
    public static final String EXTRA_STATUS = "com.jalsalio.chat.upload.status";
    public static final String EXTRA_UPLOADED_FILES = "com.jalsalio.chat.upload.uploaded_files";

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;

    private Intent clickIntent;

    public UploadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The same id keys the progress notification and each per-file broadcast; -1 is used when
        // the caller supplied none.
        int id = intent.getIntExtra(EXTRA_ID, -1);
        // Must be set before uploadFiles runs, because every notification builder reads it.
        clickIntent = intent.getParcelableExtra(EXTRA_CLICK_INTENT);

        if (intent.hasExtra(EXTRA_FILES)) {
            ArrayList<Uri> files = intent.getParcelableArrayListExtra(EXTRA_FILES);
            ArrayList<Long> fileIds = uploadFiles(files, id);
            // The ids are stored only on the incoming intent, which is not sent on, so callers
            // learn of each upload through the per-file broadcast. A failed upload (null) puts a
            // failure status on this same intent, which the subclasses read back.
            if (fileIds == null) {
                intent.putExtra(EXTRA_STATUS, STATUS_FAILURE);
            }
            // Always written, even after a failure: a null list yields an empty array.
            long[] sanitizedIds = sanitizeUploadedFileIds(fileIds);
            intent.putExtra(EXTRA_UPLOADED_FILES, sanitizedIds);
        }

    }

    /**
     * Cancels the notification that uploadFiles posted under the same id.
     */
    protected void clearStatusBar(int id) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    protected void sendLocalBroadcast(Intent intent) {
        if (intent != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.sendBroadcast(intent);
        }
    }

    protected NotificationCompat.Builder getNotificationBuilder(int smallIconId, int largeIconId, String title, String message) {

        PendingIntent pendingIntent = null;
        if (clickIntent != null) {
            int requestCode = 0;
            // FLAG_CANCEL_CURRENT with the fixed request code 0 replaces any earlier pending
            // intent, so taps use the latest clickIntent.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, clickIntent, flags);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent);

        if (Utils.notEmpty(title)) {
            builder.setContentTitle(title);
        }

        if (Utils.notEmpty(message)) {
            // BigTextStyle lets a long message, such as a file name, show in full when expanded.
            builder.setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        // Icons are set only for positive resource ids, so 0 skips one.
        if (smallIconId > 0) {
            builder.setSmallIcon(smallIconId);
        }

        if (largeIconId > 0) {
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), largeIconId);
            builder.setLargeIcon(largeIcon);
        }

        return builder;

    }

    /**
     * Converts to a primitive array, taking a null or empty list, as Utils.isEmpty judges it, to a
     * zero-length array; otherwise the first null entry is dropped and the rest are unboxed in
     * order.
     */
    private long[] sanitizeUploadedFileIds(ArrayList<Long> fileIds) {

        long[] ids;
        if (Utils.isEmpty(fileIds)) {
            ids = new long[0];
        } else {
            fileIds.remove(null);
            final int length = fileIds.size();
            ids = new long[length];
            for (int i = 0; i < length; i++) {
                ids[i] = fileIds.get(i);
            }
        }
        return ids;

    }

    /**
     * Returns server file ids in upload order, or null as soon as one file fails; the files after
     * it are not tried, and broadcasts already sent for earlier files stand. With three files and
     * the second failing, the first is broadcast, the third is skipped, and null is returned.
     */
    private ArrayList<Long> uploadFiles(ArrayList<Uri> files, final int id) {

        final ArrayList<Long> fileIds = new ArrayList<>();
        if (Utils.notEmpty(files)) {

            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            SettingsManager settings = (SettingsManager) getApplication();
            // The access token comes from the application object, which must be a SettingsManager.
            final String accessToken = settings.readSdkAccessToken();
            int index = 1;
            int size = files.size();

            for (Uri uri : files) {

                final File file = new File(Utils.getFilePath(getApplicationContext(), uri));
                // Files over MAX_UPLOAD_SIZE (104,857,600 bytes) are skipped without counting as a
                // failure, and they do not advance the file counter.
                if (file.length() > MAX_UPLOAD_SIZE) {
                    continue;
                }

                String type = Utils.getMimeType(this, uri);

                String title;
                if (size > 1) {
                    // With several files the title shows the current index and the total, such as
                    // 2 of 3.
                    title = getString(R.string.uploading_file_x_of_y, index++, size);
                } else {
                    title = getString(R.string.uploading_file);
                }

                final String fileName = file.getName();
                final NotificationCompat.Builder builder = getNotificationBuilder(
                        android.R.drawable.stat_sys_upload,
                        R.drawable.ic_podio_chat,
                        title,
                        fileName);

                // Every file reuses the same notification id, so each new file replaces the
                // previous one's notification.
                notificationManager.notify(id, builder.build());

                try {
                    HttpResponse response = MultipartUploadManager.postFile(
                            file, fileName, type, accessToken, new ProgressiveEntity.ProgressObserver() {
                                @Override
                                public void onProgress(float progress) {
                                    // Progress is truncated to whole percent and capped: 0.456
                                    // gives 45, and 1.02 gives 100.
                                    int percent = Math.min(100, (int) (progress * 100));
                                    builder.setProgress(100, percent, false);
                                    notificationManager.notify(id, builder.build());
                                }
                            }, 1000);
                    com.jalsalio.sdk.domain.File podioFile = MultipartUploadManager.getContent(response);
                    if (podioFile != null) {
                        long fileId = podioFile.getId();
                        // A reply with no file object or a non-positive id falls through to the
                        // failure return.
                        if (fileId > 0) {
                            fileIds.add(fileId);
                            Intent intent = new Intent(ACTION_UPLOADED).putExtra(EXTRA_ID, id).putExtra(EXTRA_FILE, uri);
                            sendLocalBroadcast(intent);
                            // Success moves on to the next file, skipping the failure return
                            // below.
                            continue;
                        }
                    }
                } catch (Throwable e) {
                    // Handled below, as a reply without a file id is.
                }

                // This file failed to upload, so the uploads end as failed.
                return null;
            }
        }

        return fileIds;

    }
}
