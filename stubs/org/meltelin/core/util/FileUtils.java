package org.meltelin.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Replacement of the core library's file utilities (not served by any registry): commons-io's FileUtils plus the
 * hash helpers this library calls.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    /**
     * @return the lower-case hex SHA-256 of the file's content.
     */
    public static String computeSHA256Hash(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return DigestUtils.sha256Hex(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the lower-case hex SHA-512 of the file's content.
     */
    public static String computeSHA512Hash(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return DigestUtils.sha512Hex(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
