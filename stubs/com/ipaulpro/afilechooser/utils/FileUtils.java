/*
 * Stand-in for aFileChooser's FileUtils (not served here): the local path of a picked file, and
 * a file's MIME type.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class FileUtils {

	/**
	 * The path of a file: uri, or the data column of a content: uri; null when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		// Only file: and data-column content: uris are handled; aFileChooser also resolves
		// document-provider uris.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				}
			} catch (Exception e) {
				// No data column: no path.
			}
		}
		return null;
	}

	public static String getMimeType(File file) {
		String name = file.getName();
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
}
