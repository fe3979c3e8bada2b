package org.meltelin.artifact.resolver.manager.execenv.base;

/**
 * Only marker interface.
 */
public interface StableExecutionEnvironment extends AutoCloseable {
}
