/*
 * Runnable whose which value picks a MainActivity call, each given the stored activity: 0 runs
 * moveDownloadsToAlbum, 1 showSettings, 2 showManualLinkDialog, and any other value
 * startAlbumMoveThread.
 */
package app.valbetro.android;

public final class MainActivityRunnable implements Runnable {
	public final MainActivity activity;
	public final int which;
	public MainActivityRunnable(MainActivity activity, int which) {
		this.which = which;
		this.activity = activity;
	}
	@Override
	public final void run() {
		switch (this.which) {
		case 0:
			MainActivity.moveDownloadsToAlbum(this.activity);
			return;
		case 1:
			MainActivity.showSettings(this.activity);
			return;
		case 2:
			MainActivity.showManualLinkDialog(this.activity);
			return;
		default:
			MainActivity.startAlbumMoveThread(this.activity);
			return;
		}
	}
}
