package org.meltelin.artifact.resolver.maven.index.lucene;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.meltelin.artifact.resolver.generic.index.lucene.AbstractLuceneIndex;

@Slf4j
public class MavenLuceneIndex extends AbstractLuceneIndex {
    public static final Supplier<Analyzer> defaultAnalyzerSupplier = WhitespaceAnalyzer::new;

    /**
     * Opened once in the constructor, so this reader sees the index as committed at that moment;
     * commits made later by an indexer are not visible through this instance.
     */
    private final IndexReader reader;
    private final IndexSearcher searcher;

    public MavenLuceneIndex(@NonNull File indexDir, @NonNull Analyzer analyzer) throws IOException {
        super(indexDir, analyzer);

        reader = DirectoryReader.open(getDirectory());
        searcher = new IndexSearcher(reader);
    }

    /**
     * The term is not analyzed, so it matches only a whole token as the indexer's analyzer stored
     * it; with the whitespace analyzer, a value without spaces must be given in full.
     */
    public @NonNull List<Document> lookupArtifactWith(@NonNull String key, @NonNull String value, int maxHits) throws IOException {
        return this.runQuery(new TermQuery(new Term(key, value)), maxHits);
    }

    /**
     * True when at least one document carries this hex hash as its dump tag. Up to four hits are
     * fetched so that duplicate tags can be noticed and logged.
     */
    public boolean isRelatedWith(@NonNull String hashValueHex) throws IOException {
        // Use the indexed dump hash tag to verify the input of the dump we are matching to is the same as the input
        //   source of this index.
        @NonNull Collection<Document> docs = this.runQuery(new TermQuery(new Term(MavenLuceneIndexer.DUMP_HASH_KEY, hashValueHex)), 4);
        if (docs.size() > 1) {
            log.warn("Should not happen (ensured by indexer): Multiple hash tags found on index.");
        }
        return !docs.isEmpty();
    }

    public @NonNull List<Document> runQuery(Query query, int maxHits) throws IOException {
        return runQuery(query, maxHits, searcher);
    }

    private HashMap<String, String> docToWritable(Document doc) {
        final StringJoiner joiner = new StringJoiner("|");
        joiner.add(doc.get("g"));
        joiner.add(doc.get("a"));
        joiner.add(doc.get("v"));
        joiner.add(doc.get("c"));
        joiner.add(doc.get("p"));

        return new HashMap<>(Collections.singletonMap("u", joiner.toString()));
    }

    /**
     * Counts live documents, and the dump hash tag is one of them, so an index of 1,000 artifacts
     * reports 1,001.
     */
    public long size() {
        return reader.numDocs();
    }

    @Override
    public void close() throws IOException {
        // The reader is closed before the base class, because it was opened on the base class's
        // directory.
        reader.close();
        super.close();
    }

    public static boolean isIndexMadeFrom(@NonNull File luceneIndexDir, @NonNull String indexDumpHash) {
        // Check if index even exists and is readable
        if (!luceneIndexDir.exists()) {
            log.debug("Lucene index at [{}] doesn't even exist yet, so it definitely wasn't made from [{}].", luceneIndexDir, indexDumpHash);
            return false;
        }

        // This first opening only tests readability. An unreadable index is logged at debug level,
        // which keeps it apart from failures of the hash query below; those are logged as
        // warnings.
        try (MavenLuceneIndex ignored = new MavenLuceneIndex(luceneIndexDir, defaultAnalyzerSupplier.get())) {
            log.trace("Index exists and readable.");
        } catch (Exception e) {
            log.debug("Index at [{}] doesn't exist or is corrupt. Indicating outdated. See trace log for details.", luceneIndexDir);
            log.trace("Index at [{}] doesn't exist or is corrupt.", luceneIndexDir, e);
            return false;
        }

        // Check if input index was tagged with the same hash as our input dump.
        try {
            try (MavenLuceneIndex indexReader = new MavenLuceneIndex(luceneIndexDir, defaultAnalyzerSupplier.get())) {
                boolean related = indexReader.isRelatedWith(indexDumpHash);
                // Provide some logging transparency on decision of returned boolean
                if (!related) {
                    log.debug("Index at [{}] isn't tagged with input dump hash [{}].", luceneIndexDir, indexDumpHash);
                }
                return related;
            }
        } catch (Exception e) {
            log.warn("Irregularity: Exception while checking correlation of local dump and local lucene index.", e);
            // Returning false if we get an exception allows to optimize for robustness at the cost of a repeated index setup.
            //   But we log prominently, because this should never happen!
            return false;
        }
    }

}
