/*
 * Computes the SHA-256 digest of a whole file and returns its 32 raw bytes, turning any setup or
 * read failure into an unchecked exception.
 */
package com.valvotia.storage.client.iot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class Checksum {

    public static byte[] compute(File file) {

        InputStream fileInputStream = null;
        MessageDigest msgDigest;
        DigestInputStream digestStream = null;
        byte[] bufferArray = new byte[1024];
        byte[] digest;
        try {
            msgDigest = MessageDigest.getInstance("SHA-256");
            fileInputStream = new FileInputStream(file);
            digestStream = new DigestInputStream(fileInputStream, msgDigest);
            // The empty loop only drains the file: DigestInputStream feeds every byte it reads
            // into msgDigest, so the buffer contents are thrown away.
            while (digestStream.read(bufferArray) != -1) {
            }
            digest = msgDigest.digest();
        } catch (Exception e) {
            // A missing or unreadable file, or a missing algorithm, surfaces as
            // IllegalStateException with the original cause kept, so callers need not declare
            // checked exceptions.
            throw new IllegalStateException("Checksum failed", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (digestStream != null) {
                try {
                    digestStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return digest;
    }
}
