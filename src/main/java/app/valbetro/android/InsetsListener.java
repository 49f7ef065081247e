/*
 * Passes each insets dispatch to MainActivity.applySystemInsets and returns the insets it gives
 * back.
 */
package app.valbetro.android;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements android.view.View.OnApplyWindowInsetsListener {
	@Override
	public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
		return MainActivity.applySystemInsets(view, windowInsets);
	}
}
