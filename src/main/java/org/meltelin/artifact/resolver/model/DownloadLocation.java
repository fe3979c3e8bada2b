/*
 * Maps an ecosystem and a name to a three-level folder under a base directory, grouping entries by
 * their first one and two characters.
 */
package org.meltelin.artifact.resolver.model;

import java.io.File;
import java.util.Locale;

import lombok.NonNull;

/**
 * Derive the download location for a given artifact based on selected scheme.
 */
public class DownloadLocation {

    private final File downloadBaseDir;

    public DownloadLocation(File downloadBaseDir) {
        this.downloadBaseDir = downloadBaseDir;
    }

    public File deriveDownloadFolder(@NonNull String ecosystem, @NonNull String dirName) {
        final File ecosystemDir = new File(downloadBaseDir, ecosystem);

        return deriveDownloadDir(ecosystemDir, dirName);
    }

    private static File deriveDownloadDir(@NonNull File ecosystemDir, @NonNull String dirName) {
        // Lowercasing and replacing slashes, backslashes and colons keeps the name a single valid
        // path segment.
        dirName = dirName.toLowerCase(Locale.US).trim();
        dirName = dirName.replace("/", "_");
        dirName = dirName.replace("\\", "_");
        dirName = dirName.replace(":", "_"); // not allowed on ntfs

        final int length = dirName.length();
        // Example: "Foo:Bar" becomes [f]/[fo]/[foo_bar]. Math.min keeps substring in range for
        // one-character or empty names.
        final String level1 = "[" + dirName.substring(0, Math.min(length, 1)) + "]";
        final String level2 = "[" + dirName.substring(0, Math.min(length, 2)) + "]";
        final String level3 = "[" + dirName + "]";

        return new File(new File(new File(ecosystemDir, level1), level2), level3);
    }

}
