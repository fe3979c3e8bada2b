package org.meltelin.artifact.resolver.generic.index.lucene;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Base of the Lucene indexes: holds the index directory on disk and the analyzer, and runs queries on a given
 * searcher. Subclasses open their own readers or writers on {@link #getDirectory()}.
 */
@Getter
public abstract class AbstractLuceneIndex implements Closeable {

    private final Directory directory;

    private final Analyzer analyzer;

    public AbstractLuceneIndex(@NonNull File dir, @NonNull Analyzer analyzer) throws IOException {
        this.directory = FSDirectory.open(dir.toPath());
        this.analyzer = analyzer;
    }

    /**
     * @return the stored documents of the best (at most maxHits) matches, best first.
     */
    public List<Document> runQuery(@NonNull Query query, int maxHits, @NonNull IndexSearcher searcher) throws IOException {
        final StoredFields storedFields = searcher.storedFields();
        final List<Document> documents = new ArrayList<>();
        for (ScoreDoc scoreDoc : searcher.search(query, maxHits).scoreDocs) {
            documents.add(storedFields.document(scoreDoc.doc));
        }
        return documents;
    }

    @Override
    public void close() throws IOException {
        directory.close();
    }
}
