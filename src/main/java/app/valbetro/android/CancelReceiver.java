/*
 * Cancels, through Jobs, the job whose id arrives in the "job" long extra; a missing extra reads
 * as -1, and non-positive ids are ignored.
 */
package app.valbetro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CancelReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(final Context ctx, final Intent it) {
        final long id = it.getLongExtra("job", -1);
        if (id > 0) Jobs.get(ctx).cancel(id);
    }
}
