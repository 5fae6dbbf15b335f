package com.jalsalio.chat.file;

import android.net.Uri;

import com.google.gson.Gson;
import com.jalsalio.chat.BuildConfig;
import com.jalsalio.sdk.domain.File;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Static helpers that post a file to the files endpoint as multipart form data and read the JSON
 * reply back into a File.
 */
class MultipartUploadManager {

    /**
     * Parse the server response of a file upload request. The File object should be part of the response.
     *
     * @param response
     * @return The File object representing the uploaded file on success, null if the file was not found
     * @throws java.io.IOException
     */
    static File getContent(HttpResponse response) throws IOException {
        File file = null;
        if (response != null) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream is = entity.getContent();
                InputStreamReader ir = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(ir);
                StringBuilder sb = new StringBuilder();
                String line;
                // Every line gets a trailing newline and the result is trimmed, so only
                // surrounding whitespace is lost; an empty body parses to null.
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
                String content = sb.toString().trim();
                Gson gson = new Gson();
                // Any JSON body is mapped, so an error reply may still yield a File whose fields
                // are unset; callers check the id.
                file = gson.fromJson(content, File.class);
            }
        }
        return file;
    }

    /**
     * Posts a file as multipart form data. Emit the upload progress through the specified progress observer at most
     * once every specifed granularity byte interval.
     *
     * @param file        The file to post
     * @param filename    The name of the resulting file
     * @param contentType The MIME type of the file
     * @param token       The OAuth access token
     * @param observer    The progress observer to notify every granularity bytes uploaded, may be null
     * @param granularity The interval in bytes between progress notifications
     * @return The server response
     * @throws Exception
     */
    static HttpResponse postFile(java.io.File file, String filename, String contentType, String token, ProgressiveEntity.ProgressObserver observer, long granularity) throws Exception {

        HttpClient httpClient = new DefaultHttpClient();
        Uri.Builder builder = new Uri.Builder();
        // The path is appended as already encoded, so it must not contain characters that need
        // escaping.
        builder.scheme(BuildConfig.SCHEMA).encodedAuthority(BuildConfig.AUTHORITY_API).appendEncodedPath("file/v2");

        ContentType type = ContentType.create(contentType);
        FileBody body = new FileBody(file, type, filename);

        MultipartEntityBuilder ubuilder = MultipartEntityBuilder.create();
        // Browser compatible mode writes only name and filename in the part headers, the form a
        // web form upload would send.
        ubuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        ubuilder.addTextBody("filename", filename);
        ubuilder.addPart("source", body);

        HttpPost postRequest = new HttpPost(builder.toString());
        postRequest.setHeader("X-Time-Zone", Calendar.getInstance().getTimeZone().getID());
        postRequest.setHeader("Authorization", "Bearer " + token);
        // The progress wrapper reports against the built entity's content length, which covers the
        // text part and the multipart boundaries as well as the file bytes.
        postRequest.setEntity(new ProgressiveEntity(ubuilder.build(), observer, granularity));

        HttpResponse response = httpClient.execute(postRequest);
        return response;

    }

}
