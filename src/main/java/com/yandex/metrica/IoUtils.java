/*
 * Stream and string helpers: reading text as UTF-8, copying a reader to a writer in 4096-char
 * chunks, gzip plus Base64 encoding of a string and its reverse, and draining a byte stream into
 * an array. readFile and decompress build on readStream, which builds on copy. The compress and
 * decompress pair turns every failure into null, while the readers pass IOException to the caller.
 */
package com.yandex.metrica;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class IoUtils {

    /**
     * Decodes UTF-8 until the end of the stream. The stream is not closed here, so the caller
     * keeps ownership.
     */
    public static String readStream(InputStream stream) throws IOException {
        InputStreamReader input = new InputStreamReader(stream, "UTF-8");
        StringWriter output = new StringWriter();

        copy(input, output);
        return output.toString();
    }

    public static String readFile(String path) throws IOException {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
            return readStream(stream);
        } finally {
            SystemHelper.closeQuietly(stream);
        }
    }

    /**
     * Reads until read returns -1; a read of 0 chars just loops again. The count is an int, so it
     * wraps for inputs longer than Integer.MAX_VALUE chars.
     */
    public static int copy(Reader input, Writer output) throws IOException {
        char[] buffer = new char[4096];
        int count =  0;

        int n;
        while (0 <= (n = input.read(buffer, 0, 4096))) {
            output.write(buffer, 0, n);
            count += n;
        }

        return count;
    }

    /**
     * Gzips the UTF-8 bytes and returns them as Base64 with Base64.DEFAULT, which adds padding and
     * line breaks. Returns null on any failure, including a null value.
     */
    public static String compress(String value) {
        GZIPOutputStream gzipStream = null;
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            gzipStream = new GZIPOutputStream(byteStream);
            gzipStream.write(value.getBytes("UTF-8"));
            gzipStream.finish();
            return Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception ignored) {
            return null;
        } finally {
            SystemHelper.closeQuietly(gzipStream);
            SystemHelper.closeQuietly(byteStream);
        }
    }

    /**
     * Reverses compress: Base64 decoding, then gunzip, then UTF-8 text. Any failure, such as bad
     * Base64 or data that is not gzip, returns null.
     */
    public static String decompress(String value) {
        ByteArrayInputStream byteStream = null;
        GZIPInputStream gzipStream = null;
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            byteStream = new ByteArrayInputStream(bytes);
            gzipStream = new GZIPInputStream(byteStream);
            return readStream(gzipStream);
        } catch (Exception ignored) {
            return null;
        } finally {
            SystemHelper.closeQuietly(byteStream);
            SystemHelper.closeQuietly(gzipStream);
        }
    }

    /**
     * A null stream gives null rather than an exception. The input stream is left open; only the
     * in-memory buffer is closed.
     */
    public static byte[] readBytes(InputStream stream) throws IOException {
        if (null == stream) {
            return null;
        }

        byte[] buffer = new byte[8192];
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        try {
            while (true) {
                int n = stream.read(buffer);

                if (-1 == n) {
                    break;
                }

                if (0 < n) {
                    byteBuffer.write(buffer, 0, n);
                }
            }

            return byteBuffer.toByteArray();
        } finally {
            SystemHelper.closeQuietly(byteBuffer);
        }
    }
}
