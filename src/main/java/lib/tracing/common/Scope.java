package lib.tracing.common;

/**
 * A piece of work that ends when closed, undoing what opening it set.
 */
public interface Scope extends AutoCloseable {
    @Override
    void close();
}
