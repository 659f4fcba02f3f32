// STAND-IN for the Fortumo SDK class mp.PaymentRequest. This is not the real Fortumo SDK: it is a
// small local replacement written from this project's callers, holding only what they use.
package mp;

/** What to pay for; built with {@link PaymentRequestBuilder}. */
public class PaymentRequest {
    final String serviceId;
    final String inAppSecret;
    final String displayString;
    final String productName;
    final boolean consumable;

    private PaymentRequest(PaymentRequestBuilder b) {
        serviceId = b.serviceId;
        inAppSecret = b.inAppSecret;
        displayString = b.displayString;
        productName = b.productName;
        consumable = b.consumable;
    }

    public static class PaymentRequestBuilder {
        private String serviceId;
        private String inAppSecret;
        private String displayString;
        private String productName;
        private boolean consumable;

        public PaymentRequestBuilder() {
        }

        public PaymentRequestBuilder setService(String serviceId, String inAppSecret) {
            this.serviceId = serviceId;
            this.inAppSecret = inAppSecret;
            return this;
        }

        public PaymentRequestBuilder setDisplayString(String displayString) {
            this.displayString = displayString;
            return this;
        }

        public PaymentRequestBuilder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public PaymentRequestBuilder setConsumable(boolean consumable) {
            this.consumable = consumable;
            return this;
        }

        public PaymentRequest build() {
            return new PaymentRequest(this);
        }
    }
}
