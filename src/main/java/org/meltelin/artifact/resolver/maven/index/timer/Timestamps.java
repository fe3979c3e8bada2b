package org.meltelin.artifact.resolver.maven.index.timer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.Objects;

import lombok.Generated;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a timestamps record persisted in a timestamps file.
 */
public record Timestamps(@NonNull OffsetDateTime lastAttempt, @NonNull OffsetDateTime lastSuccess) {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(Timestamps.class);

    private static final Charset ENCODING = StandardCharsets.UTF_8;

    private static final ObjectReader objectReader = new ObjectMapper()
            .registerModule(new JavaTimeModule()).readerFor(Timestamps.class);

    private static final ObjectWriter objectWriter = new ObjectMapper()
            .registerModule(new JavaTimeModule()).writerFor(Timestamps.class);

    public Timestamps(OffsetDateTime lastAttempt, OffsetDateTime lastSuccess) {
        this.lastAttempt = Objects.requireNonNullElse(lastAttempt, OffsetDateTime.MIN);
        this.lastSuccess = Objects.requireNonNullElse(lastSuccess, OffsetDateTime.MIN);
    }

    public Timestamps() {
        this(null, null);
    }

    public static Timestamps readFrom(Path path) throws IOException {
        if (Files.notExists(path)) {
            // file not present; return empty timestamps pair
            log.debug("Returning oldest-possible record because timestamps file at [{}] does not exist.", path);
            return new Timestamps(OffsetDateTime.MIN, OffsetDateTime.MIN);
        } else {
            try (final BufferedReader r = Files.newBufferedReader(path, ENCODING)) {
                return objectReader.readValue(r);
            }
        }
    }

    public void writeTo(Path path) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.writeString(
                path, objectWriter.writeValueAsString(this), ENCODING,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.DSYNC
        );
    }
}
