/*
 * Holds a product type string set through ProductParamsBuilder; build refuses to proceed without
 * one.
 */
package billing;

public final class ProductParams {
    private final String productType;

    ProductParams(ProductParamsBuilder productParamsBuilder) {
        // Reads the builder's private field through the static accessor, since the builder has no
        // instance getter.
        productType = ProductParamsBuilder.getProductType(productParamsBuilder);
    }

    public static ProductParamsBuilder newBuilder() {
        return new ProductParamsBuilder();
    }

    public final String getProductType() {
        return productType;
    }

    public static class ProductParamsBuilder {
        private String productType;

        private ProductParamsBuilder() {
        }

        static String getProductType(ProductParamsBuilder productParamsBuilder) {
            return productParamsBuilder.productType;
        }

        public ProductParams build() {
            // Only null is rejected, with IllegalArgumentException; the builder stays usable after
            // build.
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new ProductParams(this);
        }

        public ProductParamsBuilder setProductType(String productType) {
            this.productType = productType;
            return this;
        }
    }
}
