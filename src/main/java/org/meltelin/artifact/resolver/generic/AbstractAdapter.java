package org.meltelin.artifact.resolver.generic;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

import org.meltelin.artifact.resolver.ResolverResult;

/**
 * Common base of the adapters: turns files and failures into {@link ResolverResult}s.
 */
@Slf4j
public abstract class AbstractAdapter {

    /**
     * @return a result with the file if it is non-null and exists; otherwise a result with a default error.
     */
    public ResolverResult resolve(File file) {
        return resolve(file, null);
    }

    /**
     * @return a result with the file if it is non-null and exists; otherwise a result without file, carrying the
     * given error or, if that is null, a default one.
     */
    public ResolverResult resolve(File file, String error) {
        if (file != null && file.exists()) {
            return new ResolverResult(file, error);
        }
        return new ResolverResult(null, error != null ? error
                : "File [" + (file == null ? null : file.getAbsolutePath()) + "] not resolved.");
    }

    /**
     * @return a result without file whose error names the reference and the exception.
     */
    public ResolverResult resolveWithError(Object reference, Exception e) {
        log.debug("Resolving [{}] failed with [{}].", reference, e.toString());
        return new ResolverResult(null, "Cannot resolve [" + reference + "] due to exception (" + e + ").");
    }
}
