/* Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, not served): a kit that sends nothing. */
package com.crashlytics.android;

public final class Crashlytics {
}
