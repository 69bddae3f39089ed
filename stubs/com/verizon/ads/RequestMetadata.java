/*
 * Stand-in for the Verizon Ads SDK's RequestMetadata, for builds and tests without the real SDK:
 * the mediator name sent with ad requests.
 */
package com.verizon.ads;

public class RequestMetadata {
    public final String mediator;

    RequestMetadata(String mediator) {
        this.mediator = mediator;
    }

    public static class Builder {
        private String mediator;

        public Builder setMediator(String mediator) {
            this.mediator = mediator;
            return this;
        }

        public RequestMetadata build() {
            return new RequestMetadata(mediator);
        }
    }
}
