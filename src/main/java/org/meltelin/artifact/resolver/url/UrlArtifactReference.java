/*
 * Turns one URL into the local names used to store what it points to. The base directory is the
 * host, plus "@port" when the URL gives a port. The resource name is the URL path with its outer
 * slashes removed and the inner ones turned into "_". The download file name is that same name
 * plus an encoded query. An explicit filename replaces both names. deriveFileLocation gathers
 * these values into one FileLocation.
 */
package org.meltelin.artifact.resolver.url;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.artifact.resolver.generic.FileLocation;

@Getter
@ToString
public class UrlArtifactReference {

    private String url;
    private String filename;
    private String sha256Hash;
    /**
     * Stays "www" when only the URL constructor is used; the four-argument constructor replaces
     * it.
     */
    private String ecosystem = "www";

    public UrlArtifactReference(String url) {
        this.url = url;
    }

    public UrlArtifactReference(String url, String filename, String sha256Hash, String ecosystem) {
        this.url = url;
        this.filename = filename;
        this.sha256Hash = sha256Hash;
        this.ecosystem = ecosystem;
    }

    public String deriveDownloadBaseDir() {
        try {
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            int port = parsedUrl.getPort();
            String base = host;
            if (port > 0) {
                base += "@" + port;
            }
            return base;
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Provided URL malformed: " + url);
        }
    }

    /**
     * A set filename wins. Otherwise one trailing slash and one leading slash are removed, and the
     * remaining slashes become "_". For example, path "/x/y/" gives "x_y", and a bare host with
     * path "" gives "".
     */
    public String deriveResourceName() {
        if (filename != null) {
            return filename;
        }
        try {
            URL parsedUrl = new URL(url);
            String path = parsedUrl.getPath();
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            path = path.replace("/", "_");

            return path;
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Provided URL malformed: " + url);
        }
    }

    /**
     * This matches deriveResourceName, but the query is also encoded into the name, so two URLs
     * that differ only by query still get distinct file names.
     */
    public String deriveDownloadFileName() {
        if (filename != null) {
            return filename;
        }

        try {
            URL parsedUrl = new URL(url);
            String path = parsedUrl.getPath();
            String query = parsedUrl.getQuery();
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            path = path.replace("/", "_");
            // encode the query so that different queries lead to different file names
            if (StringUtils.isNotEmpty(query)) {
                // The query bytes use the platform default charset, e.g. "/x/y?v=1" gives
                // "x_y@dj0x". A "/" of the encoding becomes "_", so the name stays one file.
                path += "@" + Base64.getEncoder().encodeToString(query.getBytes()).replace("/", "_");
            }

            return path;
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Provided URL malformed: " + url);
        }
    }

    /**
     * The filename carries the query part, but the dispatch name does not. Each call parses the
     * URL three times, and any of these parses can throw IllegalStateException.
     */
    public FileLocation deriveFileLocation() {
        FileLocation fileLocation = new FileLocation();
        fileLocation.setEcosystem(ecosystem);
        fileLocation.setFilename(deriveDownloadFileName());
        fileLocation.setDispatchName(deriveResourceName());
        fileLocation.setResourceQualifier(deriveDownloadBaseDir().replace("/", "_"));
        return fileLocation;
    }
}
