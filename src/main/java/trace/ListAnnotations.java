package trace;

import java.util.List;

/**
 * Annotations held as a list, which the caller has already made unmodifiable.
 */
final class ListAnnotations extends Annotations {
    private final List<Object> items;

    ListAnnotations(List<Object> items) {
        this.items = items;
    }

    @Override
    public List<Object> getList() {
        return items;
    }
}
