// Stand-in for play-services-base's com.google.android.gms.common.api.Api: names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {}

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {}
        }
    }

    private final String name;

    public Api(String name) { this.name = name; }

    public String getName() { return name; }
}
