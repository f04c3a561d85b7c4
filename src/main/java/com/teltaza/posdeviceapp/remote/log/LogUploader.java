/*
 * Streams one file to an HTTP endpoint: upload configures the connection, declares the exact body
 * size, writes the part header, copies the file in 8 KB chunks, writes the closing boundary, then
 * reads the status code, which completes the exchange.
 */
package com.teltaza.posdeviceapp.remote.log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Envoie une archive ZIP en POST multipart/form-data (champ {@code file},
 * Content-Type {@code application/zip}). Lève une {@link IOException} si la réponse
 * n'est pas HTTP 200.
 */
public final class LogUploader {

    /**
     * Appears both in the Content-Type header and in the head and tail delimiter lines, so all
     * three must stay in step.
     */
    private static final String BOUNDARY = "----PosDeviceAppBoundary";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;

    private LogUploader() {}

    public static void upload(String uploadUrl, File zipFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

        String head = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + zipFile.getName() + "\"\r\n"
                + "Content-Type: application/zip\r\n\r\n";
        String tail = "\r\n--" + BOUNDARY + "--\r\n";

        // Sans ce setFixedLengthStreamingMode URLConnection bufferise TOUT le corps
        // en memoire avant envoi.
        long contentLength = head.length() + zipFile.length() + tail.length();
        // The declared length must equal the bytes written, and writeBytes emits one byte per
        // char, so the string lengths count bytes; for example, a 1000-byte zip declares
        // head.length() + 1000 + 32, since the tail is 32 chars.
        connection.setFixedLengthStreamingMode(contentLength);

        // Closing this stream ends the request body before the response code is read below.
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            out.writeBytes(head);
            try (InputStream in = new FileInputStream(zipFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            out.writeBytes(tail);
            out.flush();
        }

        // Only 200 is accepted, so other 2xx codes such as 204 also end in an IOException.
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("Upload échoué, code HTTP " + responseCode);
        }
    }
}
