package collection;

import java.util.ArrayList;

/**
 * A raw list of billing items (products or product details params), passed where the billing API
 * takes a List.
 */
public class ProductList extends ArrayList {

    public static Builder builder() {
        return new Builder();
    }

    public static ProductList of(Object item) {
        ProductList list = new ProductList();
        list.add(item);
        return list;
    }

    public static class Builder {
        private final ProductList list = new ProductList();

        public Builder add(Object item) {
            list.add(item);
            return this;
        }

        public ProductList build() {
            return list;
        }
    }
}
