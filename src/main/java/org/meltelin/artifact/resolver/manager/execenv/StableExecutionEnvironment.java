package org.meltelin.artifact.resolver.manager.execenv;

/**
 * An abstract descriptor of an execution environment. Implementations represent a specific and
 * monomorphic implementation of an environment.
 */
public interface StableExecutionEnvironment extends AutoCloseable {

}
