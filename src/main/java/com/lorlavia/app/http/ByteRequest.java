/*
 * Fetches a URL with GET and returns the whole response body as a byte array. HttpRequest.execute
 * does the transfer, and parseResponse only drains the body stream it is given.
 */
package com.lorlavia.app.http;

import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ByteRequest extends HttpRequest<byte[]> {

    public ByteRequest(String url, String encoding) {
        setMethod(0);
        HashMap hashMap = new HashMap();
        hashMap.put("Accept-Encoding", encoding + ", */*");
        addHeaders(hashMap);
        setUrl(url);
        // These values are set but the client built in execute uses its own fixed timeouts.
        this.connectTimeout = 10000;
        this.readTimeout = 30000;
        this.debug = false;
    }

    @Override
    protected byte[] parseResponse(final InputStream is, final long contentLength) throws ExceptionWithErrorCode, IOException {
        // contentLength is ignored, so a body of unknown length (-1) is read the same way, until
        // end of stream.
        return readAllBytes(is);
    }

    /**
     * Copies in 2048-byte chunks until read returns -1. Only the output buffer is closed here; the
     * input stream stays open for the caller, and execute closes the response after parsing.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(8192);
        try {
            byte[] buffer = new byte[2048];
            while (true) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                } else {
                    return byteArrayOutputStream.toByteArray();
                }
            }
        } finally {
            IoUtils.closeQuietly(byteArrayOutputStream);
        }
    }
}
