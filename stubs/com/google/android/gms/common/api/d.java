// Stand-in for the obfuscated Play-services GoogleApiClient type (play-services-basement): a =
// connection callbacks, b = connection-failed listener.
package com.google.android.gms.common.api;

public abstract class d {

    public interface a {
    }

    public interface b {
    }
}
