/*
 * Searches the Maven Central search service for artifacts matching a group and/or artifact id,
 * stores the JSON response under the local download location, and parses it into artifact
 * references. Each search hit lists its available file suffixes under "ec", and every suffix
 * becomes one reference, with classifier and packaging taken from two static tables keyed by that
 * suffix. convert is a standalone helper that reads a stream into a string.
 */
package org.meltelin.artifact.resolver.maven.attic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.generic.AbstractDownloadingAdapter;
import org.meltelin.artifact.resolver.generic.FileLocation;
import org.meltelin.artifact.resolver.generic.utils.GenericUtils;
import org.meltelin.artifact.resolver.maven.MavenArtifactReference;
import org.meltelin.artifact.resolver.model.DownloadLocation;
import org.meltelin.core.util.FileUtils;

public class MavenCentralAdapter extends AbstractDownloadingAdapter {

    public MavenCentralAdapter(DownloadLocation downloadLocation, WebAccess webAccess) {
        super(downloadLocation, webAccess);
    }

    /**
     * A null value means the suffix carries no classifier; a suffix missing from both tables gives
     * null classifier and null packaging.
     */
    private static final Map<String, String> EC_CLASSIFIER_MAP = new HashMap<>();
    private static final Map<String, String> EC_PACKAGING_MAP;

    static {
        EC_CLASSIFIER_MAP.put(".pom", null);
        EC_CLASSIFIER_MAP.put(".jar", null);
        EC_CLASSIFIER_MAP.put("-sources.jar", "sources");
        EC_CLASSIFIER_MAP.put("-javadoc.jar", "javadoc");
        EC_CLASSIFIER_MAP.put(".zip", null);
        EC_CLASSIFIER_MAP.put(".tar.gz", null);
        EC_CLASSIFIER_MAP.put(".pdf", null);
        EC_CLASSIFIER_MAP.put("-doc.jar", "doc");
        EC_CLASSIFIER_MAP.put("-test.jar", "test");
        EC_CLASSIFIER_MAP.put("-tests.jar", "tests");

        EC_PACKAGING_MAP = new HashMap<>();
        EC_PACKAGING_MAP.put(".pom", "pom");
        EC_PACKAGING_MAP.put(".jar", "jar");
        EC_PACKAGING_MAP.put("-sources.jar", "jar");
        EC_PACKAGING_MAP.put("-javadoc.jar", "jar");
        EC_PACKAGING_MAP.put(".zip", "zip");
        EC_PACKAGING_MAP.put(".tar.gz", "tar.gz");
        EC_PACKAGING_MAP.put(".pdf", "pdf");
        EC_PACKAGING_MAP.put("-doc.jar", "jar");
        EC_PACKAGING_MAP.put("-test.jar", "jar");
        EC_PACKAGING_MAP.put("-tests.jar", "jar");
    }

    /**
     * Returns null, not an empty set, when no response file exists after the download.
     */
    public Set<MavenArtifactReference> queryArtifacts(MavenArtifactReference artifactReference) throws IOException {
        final String serviceUrl = "https://search.maven.org/solrsearch/select";

        StringBuilder query = new StringBuilder("q=");
        // The first clause is added without a separator and each later one is prefixed with
        // "+AND+". For group "org.x" and artifact "y" the query becomes
        // q=g%3A%22org.x%22+AND+a%3A%22y%22. With both ids null only "q=" remains. Values are
        // inserted as they are, without URL encoding.
        boolean andRequired = false;
        if (artifactReference.getGroupId() != null) {
            if (andRequired) {
                query.append("+AND+");
            }
            query.append(replaceVar("g%3A%22${var}%22", artifactReference.getGroupId()));
            andRequired = true;
        }
        if (artifactReference.getArtifactId() != null) {
            if (andRequired) {
                query.append("+AND+");
            }
            query.append(replaceVar("a%3A%22${var}%22", artifactReference.getArtifactId()));
            andRequired = true;
        }

        // rows=20 caps the response at twenty hits, and core=gav asks for one hit per group,
        // artifact and version.
        final String uri = serviceUrl + "?" + query + "&core=gav&rows=20&wt=json";

        // Encoding the whole query gives each distinct query its own cache file name.
        final String encodedQuery = Base64.getEncoder().encodeToString(query.toString().getBytes(StandardCharsets.UTF_8));

        final FileLocation fileLocation = new FileLocation();
        fileLocation.setEcosystem("solrsearch");
        fileLocation.setFilename(encodedQuery);
        fileLocation.setResourceQualifier(artifactReference.deriveFileName());
        fileLocation.setDispatchName(artifactReference.deriveFileName());

        final File file = deriveDownloadFile(fileLocation);
        // The marker is distinguished by the service URL rather than the full query URI.
        final File markerFile = deriveMarkerFile(fileLocation, serviceUrl);

        // The returned file is ignored; whether the target file exists afterwards decides the
        // outcome.
        GenericUtils.downloadFile(getWebAccess(), uri, file, "artifact search query",
                manageMarkerErrorResponseConsumer(markerFile));

        if (file.exists()) {
            return parse(FileUtils.readFileToString(file, "UTF-8"));
        }
        return null;
    }

    /**
     * Expects response.docs, each entry holding "ec", "a", "g" and "v"; a missing key throws a
     * JSONException. For example, a hit with ec [".pom", "-sources.jar"] yields a pom reference
     * without a classifier and a jar reference with classifier "sources".
     */
    public Set<MavenArtifactReference> parse(String json) {
        final JSONObject object = new JSONObject(json);
        final JSONObject response = object.getJSONObject("response");
        final JSONArray docs = response.getJSONArray("docs");

        Set<MavenArtifactReference> set = new HashSet<>();

        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            JSONArray classifiers = doc.getJSONArray("ec");
            for (int j = 0; j < classifiers.length(); j++) {
                String classifier = EC_CLASSIFIER_MAP.get(classifiers.getString(j));
                String packaging = EC_PACKAGING_MAP.get(classifiers.getString(j));
                set.add(
                        MavenArtifactReference.builder()
                                .packaging(packaging)
                                .artifactId(doc.getString("a"))
                                .groupId(doc.getString("g"))
                                .version(doc.getString("v"))
                                .classifier(classifier)
                                .build()
                );
            }
        }

        return set;
    }

    /**
     * Replaces every occurrence of the placeholder, not just the first.
     */
    private String replaceVar(String string, String value) {
        return string.replace("${var}", value);
    }

    /**
     * The stream is closed only when handleStream is true, even if copying throws; otherwise the
     * caller still owns it.
     */
    public String convert(InputStream in, String encoding, boolean handleStream) throws IOException {
        try {
            final StringWriter writer = new StringWriter();
            IOUtils.copy(in, writer, encoding);
            return writer.toString();
        } finally {
            if (handleStream) {
                IOUtils.closeQuietly(in);
            }
        }
    }

}
