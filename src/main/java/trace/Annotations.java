/*
 * Holds an immutable list of at most 32 annotation items, created only through a builder.
 * createFromList checks the size and wraps the list as unmodifiable.
 */
package trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.tracing.util.Preconditions;

public abstract class Annotations {
    Annotations() {
    }

    public static Annotations.Builder newBuilder() {
        return new Annotations.Builder(Annotations.Builder.EMPTY);
    }

    private static Annotations createFromList(List<Object> items) {
        Preconditions.checkState(items.size() <= 32, "Invalid size");
        return new ListAnnotations(Collections.unmodifiableList(items));
    }

    public abstract List<Object> getList();

    public static final class Builder {
        /**
         * A shared empty instance, used as the parent of every new builder.
         */
        private static final Annotations EMPTY = Annotations.createFromList(Collections.emptyList());
        private final Annotations parent;
        private ArrayList<Object> items;

        private Builder(Annotations parent) {
            Preconditions.checkNotNull(parent, "parent");
            this.parent = parent;
            this.items = null;
        }

        public Annotations build() {
            // When no items have been set, build returns the parent instance itself rather than a
            // new object, so every such build returns EMPTY.
            return this.items == null ? this.parent : Annotations.createFromList(this.items);
        }
    }
}
