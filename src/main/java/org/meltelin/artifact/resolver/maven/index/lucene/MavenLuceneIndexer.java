package org.meltelin.artifact.resolver.maven.index.lucene;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Hex;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.meltelin.artifact.resolver.generic.index.lucene.AbstractLuceneIndex;

/**
 * Populates a lucene index for Maven Central dump and maintains the thereby built index.
 *
 * It is a Lucene wrapper that adds multiple Lucene artifact entries from a complete Maven resource dump in NDJSON format with a single call.
 */
@Slf4j
public class MavenLuceneIndexer extends AbstractLuceneIndex {
    /**
     * Field name of the document that records the dump hash. MavenLuceneIndex queries the same
     * name, so both sides must change together.
     */
    public static final String DUMP_HASH_KEY = "DUMP-HASH";

    private static final int INDEX_WRITER_MAX_RAM_BUFFER_SIZE_MB = 128;
    /**
     * Print progress after every N where N is this number.
     */
    private static final long ENTRIES_AFTER_WHICH_TO_PRINT_PROGRESS = 1_000_000;

    private static final int INPUT_BUFFER_SIZE = 1024 * 1024;

    private static final String DEDUPLICATE = "DEDUPLICATE";

    private final IndexWriter writer;
    private final Pattern indexSplitPattern = Pattern.compile("\\|");

    public MavenLuceneIndexer(@NonNull File directoryPath, @NonNull Analyzer analyzer) throws IOException {
        super(directoryPath, analyzer);

        final IndexWriterConfig conf = new IndexWriterConfig(getAnalyzer());
        // With this setting, closing the writer also commits any pending documents.
        conf.setCommitOnClose(true);
        // Buffer size that specifies the amount of RAM that may be used for buffering added documents and deletions before they are flushed to the Directory. Generally for faster indexing performance it's best to flush by RAM usage instead of document count and use as large a RAM buffer as you can. When this is set, the writer will flush per thread when the buffered documents (INCLUDING the resources they reference) or deletions reach or exceed the set amount.
        conf.setRAMBufferSizeMB(INDEX_WRITER_MAX_RAM_BUFFER_SIZE_MB);
        // Flushed segments stay as separate files, which trades a higher file count for less
        // copying while writing.
        conf.setUseCompoundFile(false);
        // Per-thread hard limit, capped by the RAM buffer size
        final int maxSizeLucene = 1945;
        // Lucene rejects per-thread limits of 2048 MB or more. Here min(1945, 128) yields 128 MB.
        conf.setRAMPerThreadHardLimitMB(Math.min(maxSizeLucene, INDEX_WRITER_MAX_RAM_BUFFER_SIZE_MB));

        final ConcurrentMergeScheduler mergeSched = new ConcurrentMergeScheduler();
        // False selects the defaults for non-spinning storage, which allow more concurrent merges
        // and merge threads than the defaults for spinning disks.
        mergeSched.setDefaultMaxMergesAndThreads(false);
        conf.setMergeScheduler(mergeSched);

        writer = new IndexWriter(getDirectory(), conf);
    }

    /**
     * digest() both returns and resets the hash. It must therefore be called only after the dump
     * stream has been read, and only once per dump.
     */
    protected void tagWithSha512DumpHash(MessageDigest sha512Digest) throws IOException {
        // Calculate the hash for the dump
        final String hashOfReadBytes = Hex.encodeHexString(sha512Digest.digest());
        log.trace("Tagging filled index... (should take negligible time, as we already committed the bulk of it)");
        // Add tag to this index to provide transparency on the resource this index was built from.
        tagWithDumpHash(hashOfReadBytes);
        // Committed on its own so the tag is persisted; the bulk entries were already committed
        // during filling.
        this.commit();
        log.debug("Tagged index with [{}].", hashOfReadBytes);
    }

    protected void tagWithDumpHash(@NonNull String hexEncodedHash) throws IOException {
        writer.updateDocument(new Term(DUMP_HASH_KEY),
                Collections.singletonList(
                        new TextField(DUMP_HASH_KEY, hexEncodedHash, Field.Store.YES)
                )
        );
    }

    /**
     * All 'u' values of one entry go into the same document as repeated fields. An entry without
     * 'u' adds no document.
     */
    public void addArtifactEntry(@NonNull Map<String, Collection<String>> artifactKeyValues) throws IOException {
        final Document document = new Document();

        if (artifactKeyValues.get("u") == null) {
            // Skip entries without a 'u' value
            if (log.isTraceEnabled()) {
                log.trace("Artifact key values [{}] had null 'u'.", artifactKeyValues);
            }
            return;
        }

        for (String value : artifactKeyValues.get("u")) {
            // Single '|' means or, yielding a regex. We split each index key, to store its elements in separate doc lucene entries.
            final String[] split = indexSplitPattern.split(value);
            if (split.length != 5) {
                log.warn("Index entry [{}] of unexpected split size [{}] instead of 5.", value, split.length);
                if (split.length < 5) {
                    continue;
                }
            }

            final String groupId = split[0];
            final String artifactId = split[1];
            final String version = split[2];
            final String classifier = split[3];
            final String extensionOrPackaging = split[4];

            document.add(new TextField("g", groupId, Field.Store.YES));
            document.add(new TextField("a", artifactId, Field.Store.YES));
            document.add(new TextField("v", version, Field.Store.YES));
            document.add(new TextField("c", classifier, Field.Store.YES));
            document.add(new TextField("p", extensionOrPackaging, Field.Store.YES));

            // Generate the filename: {artifactId}-{version}[-{classifier}].{extension}, with "module" converted to "jar"
            //   and classifier "NA" omitted.
            String suffix = extensionOrPackaging;
            if (extensionOrPackaging.equalsIgnoreCase("module")) {
                suffix = "jar";
            }
            // Example: artifact "foo", version "1.0", classifier "NA" and packaging "module" give
            // "foo-1.0.jar". With group "org.x", the ef field below becomes "org.x.foo-1.0.jar".
            document.add(new TextField("df", artifactId + "-" + version + ("NA".equalsIgnoreCase(classifier) ? "" : "-" + classifier) + "." + suffix, Field.Store.YES));

            // A more extended df field for improved filename matched that accounts for group ids.
            document.add(new TextField("ef", groupId + "." + artifactId + "-" + version + ("NA".equalsIgnoreCase(classifier) ? "" : "-" + classifier) + "." + suffix, Field.Store.YES));
        }

        // IndexWriter is thread-safe
        writer.addDocument(document);
    }

    /**
     * Prepare the indexer to serve queries from the dump.
     *
     * @param jsonDumpGzip Dump input .json.gz file.
     * @throws IOException IO problems could occur.
     */
    public void prepareFromGzippedNdjsonDump(File jsonDumpGzip) throws IOException {
        final MessageDigest sha512Digest = getSha512Digest();

        // The digest sits beneath the GZIP stream, so the hash covers the compressed file bytes.
        // The same dump stored uncompressed would give a different tag.
        try (InputStream inputStream = new GZIPInputStream(
                new DigestInputStream(
                        Files.newInputStream(jsonDumpGzip.toPath()),
                        sha512Digest),
                INPUT_BUFFER_SIZE)) {

            fillIndexFromInputStream(inputStream);
        }

        // Must come after the fill. Clearing deletes any earlier tag, and a fill that throws never
        // reaches this call, so isIndexMadeFrom reports such an index as not made from this dump.
        tagWithSha512DumpHash(sha512Digest);
    }

    public void prepareFromNdjsonDump(File jsonDump) throws IOException {
        final MessageDigest sha512Digest = getSha512Digest();

        try (InputStream inputStream = new DigestInputStream(
                Files.newInputStream(jsonDump.toPath()),
                sha512Digest)) {

            fillIndexFromInputStream(inputStream);
        }

        tagWithSha512DumpHash(sha512Digest);
    }

    protected MessageDigest getSha512Digest() {
        MessageDigest sha512Digest;
        try {
            sha512Digest = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Should never happen: Digest algorithm not found.", e);
        }
        return sha512Digest;
    }

    private void fillIndexFromInputStream(@NonNull InputStream ndjsonInputStream) throws IOException {
        log.debug("Clearing index...");
        // Starting from an empty index makes it hold only this dump's entries.
        this.clear();
        log.debug("Index cleared.");

        log.info("Reading maven central index dump with stream of lines and parallel indexing...");
        long startTime = System.currentTimeMillis();

        try {
            final AtomicLong entryCount = new AtomicLong(0);
            try (final InputStreamReader streamReader = new InputStreamReader(
                    ndjsonInputStream, StandardCharsets.UTF_8);

                 final BufferedReader bufferedReader = new BufferedReader(streamReader, INPUT_BUFFER_SIZE)) {

                final ObjectReader objectReader = new ObjectMapper()
                                .readerFor(TypeFactory
                                        .defaultInstance()
                                        .constructMapType(HashMap.class, String.class, HashSet.class));

                log.debug("Filling index...");
                // Lines are parsed and indexed in parallel; synchronization between writer threads happens in IndexWriter.
                bufferedReader.lines().unordered().parallel().forEach((String line) -> {
                    try (MappingIterator<HashMap<String, Collection<String>>> lineValues =
                                 objectReader.readValues(line)) {
                        lineValues.forEachRemaining((HashMap<String, Collection<String>> item) -> {
                            try {
                                this.addArtifactEntry(item);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                            // Each thread tests the value it incremented itself, so exactly one
                            // thread logs each millionth entry.
                            final long totalSnapshot = entryCount.incrementAndGet();
                            if (totalSnapshot % ENTRIES_AFTER_WHICH_TO_PRINT_PROGRESS == 0) {
                                // Elapsed time is in milliseconds, so entries per millisecond read
                                // as thousands per second. For example, 1,000,000 entries after
                                // 20,000 ms are logged as 50k.
                                log.debug("Progress: [{}] entries ([{}]k entries per second).",
                                        totalSnapshot, totalSnapshot / (System.currentTimeMillis() - startTime));
                            }
                        });
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
            }

            // If you have no changes when committing, this is a no-op.
            log.debug("Committing [{}] entries ([{}] docs)...", entryCount.get(), writer.getDocStats().numDocs);
            // Commits the bulk of the entries, so the tag commit that follows stays small.
            this.commit();
            log.debug("Committed [{}] documents. Processed at about [{}]k input entries per second.",
                    entryCount.get(), entryCount.get() / Math.max(1L, System.currentTimeMillis() - startTime));
            log.info("Done building index.");

        } catch (UncheckedIOException e) {
            // Rethrow read failures of the line stream as IOException
            throw new IOException("Unexpected exception while indexing.", e);
        }
    }

    public void clear() throws IOException {
        // Deleting all documents, merging away the deletions and committing leaves a persisted
        // empty index before any new entry is added.
        writer.deleteAll();
        writer.forceMergeDeletes(false);
        writer.commit();

    }

    public void commit() throws IOException {
        writer.commit();
    }

    @Override
    public void close() throws IOException {
        writer.close();
        super.close();
    }
}
