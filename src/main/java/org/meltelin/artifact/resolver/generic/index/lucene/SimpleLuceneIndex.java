package org.meltelin.artifact.resolver.generic.index.lucene;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;

/**
 * Lucene index of simple documents: each entry maps field names to any number of stored, untokenized values, and
 * lookups match one exact value of a field.
 * <p>
 * Changes ({@link #clear()}, {@link #addEntry(Map)}) become visible with {@link #commit()}, which also closes the
 * writer so that the index directory is not kept locked.
 * </p>
 */
public class SimpleLuceneIndex extends AbstractLuceneIndex {

    private IndexWriter writer = null;

    public SimpleLuceneIndex(@NonNull File dir) throws IOException {
        super(dir, new KeywordAnalyzer());
    }

    private synchronized IndexWriter getWriter() throws IOException {
        if (writer == null) {
            writer = new IndexWriter(getDirectory(), new IndexWriterConfig(getAnalyzer()));
        }
        return writer;
    }

    /**
     * Removes all documents (effective with the next commit).
     */
    public synchronized void clear() throws IOException {
        getWriter().deleteAll();
    }

    /**
     * Adds one document holding each value of each field as a stored, untokenized value.
     */
    public synchronized void addEntry(@NonNull Map<String, Collection<String>> entry) throws IOException {
        final Document document = new Document();
        for (Map.Entry<String, Collection<String>> field : entry.entrySet()) {
            for (String value : field.getValue()) {
                document.add(new StringField(field.getKey(), value, Field.Store.YES));
            }
        }
        getWriter().addDocument(document);
    }

    /**
     * Commits the pending changes and releases the writer.
     */
    public synchronized void commit() throws IOException {
        if (writer != null) {
            writer.commit();
            writer.close();
            writer = null;
        }
    }

    /**
     * @return the committed documents of which one value of the field equals the given value (at most maxHits).
     */
    public List<Document> lookupContains(@NonNull String field, @NonNull String value, int maxHits) throws IOException {
        try (DirectoryReader reader = DirectoryReader.open(getDirectory())) {
            return runQuery(new TermQuery(new Term(field, value)), maxHits, new IndexSearcher(reader));
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
        }
        super.close();
    }
}
