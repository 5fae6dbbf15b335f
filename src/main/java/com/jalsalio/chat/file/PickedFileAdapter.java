/*
 * Keeps an ordered set of picked local files for a RecyclerView, keyed by content Uri, each with
 * the metadata and thumbnail built once when it is added. addFile builds an AdapterData snapshot
 * (path, display name, MIME type, size, thumbnail or type icon) and appends it. Rows are bound by
 * walking the map's insertion order to the requested position, and the Uri hash serves as the
 * stable item id. Each ViewHolder gets the click listener when it is created, so
 * setOnFileClickListener must run before any rows are built.
 */
package com.jalsalio.chat.file;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsalio.chat.R;
import com.jalsalio.chat.Utils;
import com.jalsalio.chat.widget.RoundImageView;
import com.jalsalio.sdk.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

public class PickedFileAdapter extends RecyclerView.Adapter<PickedFileAdapter.ViewHolder> {

    /**
     * Insertion order is the adapter order: position N is the Nth key, which is why lookups walk
     * the key set instead of indexing.
     */
    private final Context context;
    private final ImageLoader imageLoader;
    private final LayoutInflater layoutInflater;
    private final LinkedHashMap<Uri, AdapterData> files;

    private OnFileClickListener fileClickListener;

    public PickedFileAdapter(Context context, ImageLoader imageLoader) {
        super();
        this.context = context;
        this.imageLoader = imageLoader;

        layoutInflater = LayoutInflater.from(context);
        files = new LinkedHashMap<>();
        // Stable ids come from getItemId, which returns the Uri hash code.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.listitem_file_picked, parent, false);
        // The listener is captured now, so a listener set later reaches only holders created after
        // that.
        ViewHolder holder = new ViewHolder(view, imageLoader, fileClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Uri uri = getUriAt(position);
        AdapterData data = files.get(uri);
        holder.bind(data);
    }

    @Override
    public long getItemId(int position) {
        Uri uri = getUriAt(position);
        // A position past the end yields a null Uri from getUriAt, reported as -1.
        return uri != null ? uri.hashCode() : -1;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Add a Uri to the collection of picked files. If the Uri is already in the collection, this method will not have any effect.
     *
     * @param uri
     * @return True on success, false on failure
     * @throws IllegalArgumentException For non-local files
     */
    public boolean addFile(Uri uri) throws IllegalArgumentException {

        boolean isAdded = false;
        // A Uri already present is left untouched, so its row keeps its position and no change is
        // announced.
        if (!files.containsKey(uri)) {
            AdapterData data = buildAdapterData(uri);
            if (data != null) {
                // New entries go at the end of a LinkedHashMap, so the old count is the new row's
                // index; with 3 files the new one is announced at position 3.
                int position = getItemCount();
                files.put(uri, data);
                // Stays false when buildAdapterData returned null, which happens when building a
                // thumbnail ran out of memory.
                notifyItemRangeInserted(position, 1);
                isAdded = true;
            }
        }
        return isAdded;

    }

    /**
     * Get the adapter position of the picked file at the specified Uri. -1 is returned if not found.
     *
     * @param uri The file Uri
     * @return The position or -1
     */
    public int getFilePosition(Uri uri) {

        // Walks keys in order until a match, counting steps: for keys A, B, C and uri C the result
        // is 2.
        int position = -1;

        if (uri != null) {
            position = 0;
            Set<Uri> keys = files.keySet();
            boolean isFound = false;
            for (Uri key : keys) {
                if (key != null && key.equals(uri)) {
                    isFound = true;
                    break;
                }
                position += 1;
            }
            // After a full walk with no match, position equals the size, so it is reset to the
            // not-found value.
            if (!isFound) {
                position = -1;
            }
        }

        return position;

    }

    /**
     * @return A copy of all picked file Uris
     */
    public ArrayList<Uri> getPickedFileUris() {
        ArrayList<Uri> results = new ArrayList<>();
        results.addAll(files.keySet());
        return results;
    }

    public void removeAllFiles() {
        // The size must be read before clear, or the removal would be announced for zero items.
        int length = files.size();
        files.clear();
        notifyItemRangeRemoved(0, length);
    }

    public void removeFile(Uri uri) {
        if (uri != null) {
            // The position is computed before removal, since afterwards the key is no longer in
            // the map.
            int position = getFilePosition(uri);
            if (position >= 0 && position < files.size()) {
                files.remove(uri);
                notifyItemRangeRemoved(position, 1);
            }
        }
    }

    public void setOnFileClickListener(OnFileClickListener listener) {
        fileClickListener = listener;
    }

    private AdapterData buildAdapterData(Uri uri) throws IllegalArgumentException {

        AdapterData data = null;
        Cursor cursor = null;

        // The Uri must resolve to a non-empty file path and be local, checked before any query,
        // otherwise IllegalArgumentException.
        String path = Utils.getFilePath(context, uri);
        if (Utils.isEmpty(path) || !Utils.isLocalUri(uri)) {
            throw new IllegalArgumentException();
        }

        String name = null;
        String type = null;
        // -1 marks an unknown size when no size column is found.
        long size = -1;

        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                name = column != -1 ? cursor.getString(column) : null;
                column = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                type = column != -1 ? cursor.getString(column) : null;
                column = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                // MediaStore columns give first values; the OpenableColumns values read next
                // replace them when those columns exist.
                size = column != -1 ? cursor.getLong(column) : -1;
                column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column != -1) {
                    name = cursor.getString(column);
                }
                column = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (column != -1) {
                    size = cursor.getLong(column);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Thumbnail sources are tried in order: Utils.getThumbnail, then decoding the file for
        // image/ or video/ types, then a MIME icon.
        Bitmap thumbnail = Utils.getThumbnail(context, uri, type);
        if (thumbnail == null && type != null) {
            try {
                if (type.startsWith("image/")) {
                    Resources res = context.getResources();
                    int width = res.getDimensionPixelSize(R.dimen.width_thumbnail);
                    int height = res.getDimensionPixelSize(R.dimen.height_thumbnail);
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    // Center-crops to the thumbnail dimensions; OPTIONS_RECYCLE_INPUT recycles the
                    // full-size decoded bitmap once the crop is taken.
                    thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                } else if (type.startsWith("video/")) {
                    thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                }
            } catch(OutOfMemoryError e) {
                // Out of memory abandons the file: null is returned, and addFile reports false.
                return data;
            }
        }

        if (thumbnail == null) {
            thumbnail = getMimeTypeIcon(type);
        }

        data = new AdapterData(uri, name, size, path, type, thumbnail);

        return data;

    }

    private Bitmap getMimeTypeIcon(String type) {

        // Checks run in order and the first match wins: prefixes, then the exact PDF type, then
        // suffixes; "application/vnd.ms-excel" ends with "excel", and
        // "application/x-zip-compressed" ends with "compressed" and gets the zip icon.
        Bitmap icon = null;
        if (Utils.isEmpty(type)) {
            icon = imageLoader.loadImage(context, R.drawable.fileicon_generic);
        } else if (type.startsWith("audio/")) {
            icon = imageLoader.loadImage(context, R.drawable.fileicon_audio);
        } else if (type.startsWith("text/")) {
            icon = imageLoader.loadImage(context, R.drawable.fileicon_txt);
        } else if (type.equals("application/pdf")) {
            icon = imageLoader.loadImage(context, R.drawable.fileicon_pdf);
        } else if (type.endsWith("excel")) {
            icon = imageLoader.loadImage(context, R.drawable.fileicon_excel);
        } else if (type.endsWith("powerpoint")) {
            icon = imageLoader.loadImage(context, R.drawable.fileicon_powerpoint);
        } else if (type.endsWith("word")) {
            icon = imageLoader.loadImage(context, R.drawable.fileicon_word);
        } else if (type.endsWith("zip") || type.endsWith("compressed")) {
            icon = imageLoader.loadImage(context, R.drawable.fileicon_zip);
        } else {
            icon = imageLoader.loadImage(context, R.drawable.fileicon_generic);
        }
        return icon;

    }

    /**
     * Linear walk to the requested index; returns null when position is negative or not below the
     * count.
     */
    private Uri getUriAt(int position) {
        int index = 0;
        Set<Uri> uris = files.keySet();
        Uri uri = null;
        for (Uri item : uris) {
            if (index == position) {
                uri = item;
                break;
            }
            index += 1;
        }
        return uri;
    }

    public interface OnFileClickListener {

        void onFileClicked(Uri uri);

    }

    /**
     * Holds the image loader, listener and bound Uri only through weak references, so a holder
     * does not keep them reachable.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final RoundImageView thumbnail;
        private final TextView label;

        private final WeakReference<ImageLoader> weakImageLoader;
        private final WeakReference<OnFileClickListener> weakListener;
        private WeakReference<Uri> weakUri;

        public ViewHolder(View itemView, ImageLoader imageLoader, OnFileClickListener listener) {
            super(itemView);
            thumbnail = (RoundImageView) itemView.findViewById(R.id.thumbnail);
            thumbnail.setOnClickListener(this);
            label = (TextView) itemView.findViewById(R.id.label);
            weakImageLoader = new WeakReference<>(imageLoader);
            weakListener = new WeakReference<>(listener);
        }

        @Override
        public void onClick(View view) {
            OnFileClickListener listener = weakListener.get();
            // weakUri is set only by bind, so a click is forwarded only after the holder has been
            // bound and both referents are still reachable.
            Uri uri = weakUri.get();
            if (listener != null && uri != null) {
                listener.onFileClicked(uri);
            }
        }

        private void bind(AdapterData data) {
            ImageLoader imageLoader = weakImageLoader.get();
            // When the loader is no longer reachable the views are left unchanged, and the holder
            // keeps its previous Uri.
            if (imageLoader != null) {
                thumbnail.setImageBitmap(data.thumbnail);
                label.setText(data.name);
                weakUri = new WeakReference<>(data.uri);
            }
        }

    }

    /**
     * Immutable per-file snapshot built once in buildAdapterData; name and type may be null and
     * size -1 when the provider did not report them.
     */
    private static class AdapterData {

        private final Uri uri;
        private final String name;
        private final long size;
        private final String path;
        private final String type;
        private final Bitmap thumbnail;

        private AdapterData(Uri uri, String name, long size, String path, String type, Bitmap thumbnail) {
            this.uri = uri;
            this.name = name;
            this.size = size;
            this.path = path;
            this.type = type;
            this.thumbnail = thumbnail;
        }

    }
}
