/*
 * Carries the purchase token for a consume request and is created only through its builder, which
 * refuses to build without a token.
 */
package billing;

/**
 * Parameters for a consume operation.
 */
public final class ConsumeParams {
    private String purchaseToken;

    private ConsumeParams() {
    }

    /**
     * Returns a builder instance for ConsumeParams.
     */
    public static ConsumeParams.ConsumeParamsBuilder newBuilder() {
        return new ConsumeParams.ConsumeParamsBuilder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Package-level setter that lets the builder fill the private field of a fresh instance.
     */
    static void setPurchaseToken(ConsumeParams consumeParams, String purchaseToken) {
        consumeParams.purchaseToken = purchaseToken;
    }

    /**
     * Builder for {@link ConsumeParams} instance.
     */
    public final static class ConsumeParamsBuilder {
        private String purchaseToken;

        private ConsumeParamsBuilder() {
        }

        public ConsumeParams build() {
            // Only null is rejected; each build returns a new instance, so the builder can be
            // reused.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            ConsumeParams params = new ConsumeParams();
            ConsumeParams.setPurchaseToken(params, purchaseToken);
            return params;
        }

        public ConsumeParams.ConsumeParamsBuilder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
