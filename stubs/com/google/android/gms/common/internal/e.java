// Stand-in for the obfuscated Play-services client settings type (play-services-basement).
package com.google.android.gms.common.internal;

public final class e {
}
