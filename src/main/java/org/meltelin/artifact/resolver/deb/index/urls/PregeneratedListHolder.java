/*
 * Keeps an immutable list of URL generation run results and moves it to and from JSON with
 * Jackson, with gzip-compressed file variants layered on the stream methods. Reading goes from
 * file to GZIPInputStream to a UTF-8 reader to the shared ObjectReader, and writing mirrors that
 * path through the shared ObjectWriter. Holders are not changed after construction: withAdditional
 * returns a new holder with the merged entries, duplicates removed. Null or empty input always
 * becomes an empty list.
 */
package org.meltelin.artifact.resolver.deb.index.urls;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class PregeneratedListHolder {
    /**
     * One reader and one writer are built once and shared by every call; Jackson's ObjectReader
     * and ObjectWriter are immutable, so concurrent use needs no locking.
     */
    @JsonIgnore
    private static final ObjectReader objectReader = new ObjectMapper().readerFor(PregeneratedListHolder.class);
    @JsonIgnore
    private static final ObjectWriter objectWriter = new ObjectMapper().writerFor(PregeneratedListHolder.class);

    /**
     * Always an unmodifiable list, never null, because the constructor replaces null or empty
     * input with an empty list.
     */
    @JsonProperty("lists")
    private final List<UrlGenRunResult> lists;

    public static PregeneratedListHolder createFromJson(@NonNull InputStream s, @NonNull Charset charset)
            throws IOException {
        // Closing this reader also closes the caller's stream s.
        try (final InputStreamReader reader = new InputStreamReader(s, charset)) {
            return createFromJson(reader);
        }
    }

    public static PregeneratedListHolder createFromJson(@NonNull Reader r) throws IOException {
        return objectReader.readValue(r);
    }

    /**
     * Reads from a gzip-compressed JSON file. Logs at trace level if the list is empty.
     *
     * @param path the file to read
     * @return the holder read from the file
     * @throws IOException if reading fails
     */
    public static PregeneratedListHolder createFromDownloadable(@NonNull Path path) throws IOException {
        // Try-with-resources closes the gzip stream first and then the file stream.
        try (final InputStream fileStream = Files.newInputStream(path);
             final GZIPInputStream gzipInputStream = new GZIPInputStream(fileStream)) {
            final PregeneratedListHolder holder = createFromJson(gzipInputStream, StandardCharsets.UTF_8);
            // Only an empty result is logged, and a non-empty one produces no message.
            if ((log.isTraceEnabled()) && (holder.getLists().isEmpty())) {
                log.trace("List empty after reading from file [{}].", path);
            }
            return holder;
        }
    }

    @NonNull
    public static PregeneratedListHolder create(final Collection<UrlGenRunResult> lists) {
        // The constructor copies the collection, so later changes to the caller's collection do
        // not reach the holder.
        return new PregeneratedListHolder(lists);
    }

    @NonNull
    public static PregeneratedListHolder create() {
        return create(Collections.emptyList());
    }

    public void toJson(@NonNull Writer writer) throws IOException {
        objectWriter.writeValue(writer, this);
    }

    public void toJson(@NonNull OutputStream outputStream, @NonNull Charset charset) throws IOException {
        // Closing the writer flushes buffered characters into outputStream and closes it. Without
        // the close, the JSON could stay partly unwritten.
        try (Writer writer = new OutputStreamWriter(outputStream, charset)) {
            toJson(writer);
        }
    }

    /**
     * Writes this holder as gzip-compressed JSON to the given file.
     *
     * @param destinationFile the file to write
     * @throws IOException if writing fails
     */
    public void writeUncheckedDownloadable(@NonNull Path destinationFile) throws IOException {
        // The gzip trailer is written only when the stream closes, so the file is complete only
        // after this block ends.
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(Files.newOutputStream(destinationFile))) {
            toJson(gzipOutputStream, StandardCharsets.UTF_8);
        }
    }

    private PregeneratedListHolder(@JsonProperty("lists") final Collection<UrlGenRunResult> lists) {
        // Null and empty input share Collections.emptyList(), which keeps getLists safe to iterate
        // without a null check.
        if ((lists == null) || (lists.isEmpty())) {
            this.lists = Collections.emptyList();
        } else {
            // A defensive copy in an unmodifiable wrapper keeps the holder immutable even if the
            // source collection changes later.
            this.lists = Collections.unmodifiableList(new ArrayList<>(lists));
        }
    }


    @NonNull
    public PregeneratedListHolder withAdditional(final Collection<UrlGenRunResult> lists) {
        // When there is nothing to add, the same instance is returned with no copy made.
        if ((lists == null) || (lists.isEmpty())) {
            return this;
        }

        // A LinkedHashSet keeps first-seen order and drops entries that are equal under
        // UrlGenRunResult's all-field equality. For example, existing [A, B] plus [B, C] gives [A,
        // B, C]. Duplicates already inside this holder are merged too.
        final Set<UrlGenRunResult> newList = new LinkedHashSet<>(this.lists.size() + lists.size());
        newList.addAll(this.lists);
        newList.addAll(lists);
        return new PregeneratedListHolder(newList);
    }
}
