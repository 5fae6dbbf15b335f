/*
 * Feeds hand-made HTTP replies to MultipartUploadManager.getContent and checks the File it reads
 * from each: a full upload reply, an error reply, an empty body and no response at all.
 */
package com.jalsalio.chat.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalsalio.sdk.domain.File;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

/** How an upload's reply is read. */
public class MultipartUploadManagerTest {

    /**
     * Every reply is a 200 OK, so only the body decides the result.
     */
    private static File reply(String body) throws Exception {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity(body, "UTF-8"));
        return MultipartUploadManager.getContent(response);
    }

    @Test
    public void theReplyIsTheUploadedFileAndAnErrorOrEmptyReplyHasNoId() throws Exception {
        // The newlines before, inside and after the JSON show that surrounding whitespace does not
        // stop the reply from being parsed.
        File file = reply("\n{\"fileId\":41,\"name\":\"notes.txt\",\n\"mimetype\":\"text/plain\",\"link\":\"http://h/file/41/notes.txt\"}\n");
        assertEquals(41, file.getId());
        assertEquals("notes.txt", file.getName());
        assertEquals("text/plain", file.getMimeType());
        // An error body still parses to a File, but without a fileId field its id stays 0.
        assertEquals(0, reply("{\"error_description\":\"The session is not valid\"}").getId());
        assertNull(reply(""));
        assertNull(MultipartUploadManager.getContent(null));
    }
}
