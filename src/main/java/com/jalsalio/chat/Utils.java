/*
 * Static helpers built on the SDK's internal Utils, whose notEmpty and join are used throughout.
 * The download methods pass DownloadManager ids between them, with -1 meaning none: downloadFile
 * enqueues a request, getDownloadedFileId finds a successful download by its source URL, and
 * openDownloadedFile hands the file to a viewer. The profile helpers build a comma-joined name
 * line and an avatar URL list, both skipping the current user. The remaining methods resolve
 * paths, MIME types and thumbnails, format dates by how recent they are, and toggle the soft
 * keyboard.
 */
package com.jalsalio.chat;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.jalsalio.sdk.domain.Conversation;
import com.jalsalio.sdk.domain.Profile;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Utils extends com.jalsalio.sdk.internal.Utils {

    //
    // DOWNLOAD
    //

    public static long downloadFile(Context context, String url, String title, String mimeType) {
        // Stays -1 when notEmpty rejects the url and nothing is enqueued.
        long downloadId = -1;

        if (notEmpty(url)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            request.setTitle(title);
            // The download shows a notification that remains after completion and is listed in the
            // downloads UI; the returned id is what the other download methods take.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadId = downloadManager.enqueue(request);
        }

        return downloadId;
    }

    public static long getDownloadedFileId(Context context, String url) {
        if (notEmpty(url)) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL));

            if (cursor.moveToFirst()) {
                do {
                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

                    // A row matches only when its source URI is url followed by a query string:
                    // url X matches X?a=1 but not X itself. Rows whose local file name is empty
                    // are skipped.
                    if (notEmpty(localUri) && localUri.startsWith(url + "?")) {
                        String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                        if (notEmpty(path)) {
                            long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                            cursor.close();
                            return downloadId;
                        }
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        return -1;
    }

    public static void openDownloadedFile(Activity activity, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));

        // With no row for the id, or an empty local path, nothing opens and no message is shown.
        if (cursor.moveToFirst()) {
            String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            String type = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

            if (notEmpty(path)) {
                File file = new File(path);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), type);
                PackageManager packageManager = activity.getPackageManager();
                // startActivity would throw ActivityNotFoundException with no handler, so the
                // check comes first and a toast is shown instead.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
                boolean appFound = activities.size() > 0;

                if (appFound) {
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, R.string.no_app_to_open_with, Toast.LENGTH_SHORT).show();
                }
            }
        }
        cursor.close();
    }

    //
    // PUBLIC [STATIC]
    //

    public static int forceCast(long longValue, int min, int max) {
        // Clamps to [min, max] while comparing in long, so the cast runs only on values that fit.
        // Example: 5000000000L with 0 and Integer.MAX_VALUE gives 2147483647, and -3 gives 0.
        int intValue;

        if (longValue < min) {
            intValue = min;
        } else if (longValue > max) {
            intValue = max;
        } else {
            intValue = (int) longValue;
        }

        return intValue;
    }

    //
    // GET
    //

    public static String getProfilesNames(Profile[] profiles, Profile currentUser, int limit) {
        List<String> names = new ArrayList<String>();

        // Walks the profiles in order, skipping the current user (by equals) and empty names, and
        // stops at limit names. A limit of 0 or less never equals a size of at least 1, so no cap
        // applies. Example: names x, empty, y, z with limit 2 give "x, y".
        if (notEmpty(profiles)) {
            for (Profile profile : profiles) {
                if (currentUser != null && currentUser.equals(profile)) {
                    continue;
                }

                String name = profile.getName();

                if (notEmpty(name)) {
                    names.add(name);

                    if (names.size() == limit) {
                        break;
                    }
                }
            }
        }

        String namesAsStrings;

        int namesSize = names.size();

        if (namesSize == 0) {
            // Null, not an empty string, when nothing is collected, including for null or empty
            // profiles.
            namesAsStrings = null;
        } else {
            String[] namesArray = new String[namesSize];
            names.toArray(namesArray);
            namesAsStrings = join(namesArray, ", ");
        }

        return namesAsStrings;
    }

    public static List<String> getProfilesAvatarUrls(Profile[] profiles, Profile currentUser, int limit) {
        // Same filtering and limit rules as getProfilesNames, applied to image URLs; nothing
        // collected gives an empty list, not null.
        List<String> avatarUrls = new ArrayList<String>();

        if (notEmpty(profiles)) {
            for (Profile profile : profiles) {
                if (currentUser != null && currentUser.equals(profile)) {
                    continue;
                }

                String avatarUrl = profile.getImageUrl();

                if (notEmpty(avatarUrl)) {
                    avatarUrls.add(avatarUrl);

                    if (avatarUrls.size() == limit) {
                        break;
                    }
                }
            }
        }

        return avatarUrls;
    }

    public static String getFilePath(Context context, Uri uri) {
        return FileUtils.getPath(context, uri);
    }

    public static Intent getFilePickerIntent(Context context) {
        Resources resources = context.getResources();

        // Open repository.

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // Set file type.

        intent.setType("*/*");

        // Set as openable.

        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Asks for any MIME type from openable sources, wrapped in a chooser titled with the
        // choose_file string.
        intent = Intent.createChooser(intent, resources.getString(R.string.choose_file));
        return intent;
    }

    public static String getHumanizedLastEventDate(Conversation conversation) {
        String lastEventDate = null;

        if (conversation != null) {
            Date date = conversation.getLastEventDate();
            // A null conversation or a null last event date both give null.
            lastEventDate = getDateOrTime(date);
        }

        return lastEventDate;
    }

    public static String getDateOrTime(Date date) {
        if (date == null) {
            return null;
        }

        // Today shows only the time, another day of the current week the abbreviated weekday,
        // anything else day and abbreviated month. Today is tested first because it also falls in
        // the current week.
        if (isDateToday(date)) {
            return DateUtils.formatDateTime(ChatApplication.getContext(), date.getTime(), DateUtils.FORMAT_SHOW_TIME);
        } else if (isDateInCurrentWeek(date)) {
            return DateUtils.formatDateTime(ChatApplication.getContext(), date.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
        } else {
            return DateUtils.formatDateTime(ChatApplication.getContext(), date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
    }

    public static String getMimeType(Context context, Uri uri) {
        String filePath = FileUtils.getPath(context, uri);
        // Stays empty when the path can't be resolved or FileUtils returns no type, so the result
        // is never null.
        String mimeType = "";

        if (notEmpty(filePath)) {
            File file = new File(filePath);
            mimeType = FileUtils.getMimeType(file);

            if (mimeType == null) {
                mimeType = "";
            }
        }

        return mimeType;
    }

    public static Bitmap getThumbnail(Context context, Uri uri, String mimeType) {
        ContentResolver resolver = context.getContentResolver();
        Bitmap thumbnail = null;
        Cursor cursor = null;

        try {
            // The first column of the first row is read as the media id for the MediaStore
            // thumbnail lookup.
            cursor = resolver.query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(0);

                // A mimeType with neither video/ nor image/ leaves the thumbnail null; a null
                // mimeType throws inside the try and also ends as null.
                if (mimeType.contains("video/")) {
                    thumbnail = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                } else if (mimeType.contains("image/")) {
                    thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
            }
        } catch (Exception e) {
            // Any exception gives null, and the finally block still closes the cursor.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return thumbnail;
    }

    //
    // HIDE
    //

    public static void hideSoftKeyboard(Context context, EditText input) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides through the field's window token, then clears focus so the field no longer keeps
        // it.
        inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }

    //
    // IS
    //

    public static boolean isLocalPath(String path) {
        return (notEmpty(path) && !path.startsWith("http://") && !path.startsWith("https://"));
    }

    public static boolean isLocalUri(Uri uri) {
        boolean isLocal = false;

        // A Uri with no scheme counts as local; only the http and https schemes are remote.
        if (notEmpty(uri)) {
            String scheme = uri.getScheme();

            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                isLocal = true;
            }
        }

        return isLocal;
    }

    public static boolean isDateYesterday(Date date) {
        Calendar calendar = Calendar.getInstance();

        // Stepping back one day before reading the fields makes January 1 compare against December
        // 31 of the previous year, which is why the year is compared as well.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        int yesterdayYear = calendar.get(Calendar.YEAR);
        int yesterdayDay = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTime(date);
        int dateToTestYear = calendar.get(Calendar.YEAR);
        int dateToTestDay = calendar.get(Calendar.DAY_OF_YEAR);

        boolean isYesterday = (dateToTestDay == yesterdayDay && dateToTestYear == yesterdayYear);

        return isYesterday;
    }

    public static boolean isDateToday(Date date) {
        return DateUtils.isToday(date.getTime());
    }

    public static boolean isSameDay(Date firstDate, Date secondDate) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(firstDate);
        int firstDateDay = calendar.get(Calendar.DAY_OF_YEAR);
        int firstDateYear = calendar.get(Calendar.YEAR);

        calendar.setTime(secondDate);
        int secondDateDay = calendar.get(Calendar.DAY_OF_YEAR);
        int secondDateYear = calendar.get(Calendar.YEAR);

        // Day of year repeats every year, so the year must match too.
        boolean isSameDay = (firstDateDay == secondDateDay && firstDateYear == secondDateYear);

        return isSameDay;
    }

    public static boolean isDateInCurrentWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Week numbering and the first day of the week follow the default locale's Calendar; the
        // week and the year must both match.
        int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        int currentWeekYear = calendar.get(Calendar.YEAR);

        calendar.setTime(date);
        int dateToTestWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        int dateToTestWeekYear = calendar.get(Calendar.YEAR);

        boolean isInCurrentWeek = (dateToTestWeek == currentWeek && dateToTestWeekYear == currentWeekYear);

        return isInCurrentWeek;
    }

    public static boolean isPodioAppInstalled(Context context) {
        boolean isInstalled = false;

        if (context != null) {
            PackageManager packageManager = context.getPackageManager();

            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, leaving
                // isInstalled false; a null context also gives false.
                packageManager.getPackageInfo("com.jalsalio", PackageManager.GET_ACTIVITIES);
                isInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {

                // Not installed.
            }
        }

        return isInstalled;
    }

    //
    // SHOW
    //

    public static void showSoftKeyboard(Context context, EditText input) {
        if (input != null) {
            // Focus comes first because the keyboard is shown for the focused view; a null input
            // does nothing.
            input.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
