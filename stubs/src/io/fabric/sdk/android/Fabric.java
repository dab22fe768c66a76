/* Stand-in for Fabric (io.fabric.sdk.android.Fabric, not served): crash reporting that sends nothing. */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
	private Fabric() {
	}

	/**
	 * The kits are ignored; the real call starts them.
	 */
	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}
