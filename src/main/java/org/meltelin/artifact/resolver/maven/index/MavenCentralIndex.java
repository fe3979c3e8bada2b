package org.meltelin.artifact.resolver.maven.index;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.meltelin.artifact.resolver.download.WebAccess;
import org.meltelin.artifact.resolver.maven.MavenArtifactReference;
import org.meltelin.artifact.resolver.maven.index.lucene.MavenIndexInitException;
import org.meltelin.artifact.resolver.maven.index.lucene.MavenLuceneIndex;
import org.meltelin.artifact.resolver.model.DownloadLocation;

@Slf4j
public class MavenCentralIndex implements AutoCloseable {

    private final static Set<String> EXTENSIONS = Set.of("jar", "pom", "zip");
    /**
     * Upper bound on documents returned by a file name lookup; further matches are not returned.
     */
    private final static int MAX_HITS = 120;

    private final MavenCentralIndexInitHelper initHelper;
    private final MavenLuceneIndex index;

    /**
     * The index is built eagerly here, so construction throws MavenIndexInitException rather than
     * yielding an unusable instance.
     */
    public MavenCentralIndex(@NonNull DownloadLocation downloadLocation,
                             @NonNull WebAccess webAccess,
                             @NonNull MavenCentralIndexConfig config) throws MavenIndexInitException {
        // create a new instance
        initHelper = MavenCentralIndexInitHelper.create(config, webAccess, downloadLocation);
        // build the index
        this.index = initHelper.createNewIndex();
    }

    /**
     * Prepare the string to be used in a wildcard query so that a literal value is searched.<br>
     * This is realized by escaping any special characters used in wildcard queries (for example * and ?).
     * The returned string is suitable for use in wildcard queries.
     */
    public static String sanitizeForWildcardQuery(String literalString) {
        // escape the backslash first, then put a single backslash in front of the wildcard characters
        return literalString.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
    }

    /**
     * Maps the single-letter index fields to a reference. A field absent from the document yields
     * null in the reference.
     */
    private static MavenArtifactReference getReferenceForRepresentatives(@NonNull Document matchedRepresentative) {
        return MavenArtifactReference.builder()
                .groupId(matchedRepresentative.get("g"))
                .artifactId(matchedRepresentative.get("a"))
                .version(matchedRepresentative.get("v"))
                .packaging(matchedRepresentative.get("p"))
                .classifier(matchedRepresentative.get("c"))
                .build();
    }

    @NonNull
    public List<Document> queryByGAV(String groupId, @NonNull String artifactId, String version, String classifier, String extensionOrPackaging, int n) throws IOException {
        // Each non-null argument adds a required exact term match. A null argument drops that
        // constraint, so fewer arguments give broader results, capped at n.
        BooleanQuery.Builder builder = new BooleanQuery.Builder();

        // add group id only if not null
        if (groupId != null) {
            builder.add(new TermQuery(new Term("g", groupId)), BooleanClause.Occur.MUST);
        }
        // add must for artifact id
        builder.add(new TermQuery(new Term("a", artifactId)), BooleanClause.Occur.MUST);

        // add version only if not null
        if (version != null) {
            builder.add(new TermQuery(new Term("v", version)), BooleanClause.Occur.MUST);
        }
        // add classifier only if not null
        if (classifier != null) {
            builder.add(new TermQuery(new Term("c", classifier)), BooleanClause.Occur.MUST);
        }
        // add packaging / extension only if not null
        if (extensionOrPackaging != null) {
            builder.add(new TermQuery(new Term("p", extensionOrPackaging)), BooleanClause.Occur.MUST);
        }
        return index.runQuery(builder.build(), n);
    }

    @Override
    public synchronized void close() throws IOException {
        index.close();
    }

    public List<Document> queryByFilename(@NonNull String filenameQueryString, int n) throws IOException {
        final BooleanQuery.Builder builder = new BooleanQuery.Builder();
        // match the query string against either of the two file name fields
        final WildcardQuery termQueryDF = new WildcardQuery(new Term("df", filenameQueryString));
        // With only SHOULD clauses, a document matches when at least one of the two file name
        // fields matches.
        builder.add(new BooleanClause(termQueryDF, BooleanClause.Occur.SHOULD));

        final WildcardQuery termQueryEF = new WildcardQuery(new Term("ef", filenameQueryString));
        builder.add(new BooleanClause(termQueryEF, BooleanClause.Occur.SHOULD));

        return index.runQuery(builder.build(), n);
    }

    @NonNull
    public Collection<Document> getRepresentativesByFilename(final String observedFileName) throws IOException {
        String modulatedFileName = observedFileName;

        final String extension = FilenameUtils.getExtension(modulatedFileName);

        // we strip the extension only for .jar, .pom and .zip files; the trailing dot is kept
        if (!extension.isEmpty() && EXTENSIONS.contains(extension)) {
            // Only the extension letters are cut, so "foo-1.0.jar" becomes "foo-1.0." and later
            // "foo-1.0.*", which also matches "foo-1.0.pom". The check is case-sensitive, so
            // "foo.JAR" takes the other branch.
            modulatedFileName = modulatedFileName.substring(0, modulatedFileName.length() - extension.length());
        } else {
            // append a dot so that the full file name followed by further extensions is matched
            modulatedFileName = modulatedFileName + ".";
        }

        // Escaping happens before the star is appended, so a literal * or ? in the file name is
        // matched as a plain character and only the appended star acts as a wildcard.
        final String queryString = sanitizeForWildcardQuery(modulatedFileName) + "*";

        return queryByFilename(queryString, MAX_HITS);
    }

    public Collection<MavenArtifactReference> getReferenceRepresentativesByFilename(String observedFileName) {
        try {
            Collection<Document> representativesByFilename = getRepresentativesByFilename(observedFileName);
            return representativesByFilename
                    .stream()
                    .filter(Objects::nonNull)
                    .map(MavenCentralIndex::getReferenceForRepresentatives).collect(Collectors.toList());
        } catch (IOException e) {
            // Converts the checked exception so callers of this method need not declare
            // IOException.
            throw new RuntimeException("Failed to initialize index.", e);
        }
    }

}
