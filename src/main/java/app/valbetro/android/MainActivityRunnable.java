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
			this.activity.moveDownloadsToAlbum();
			return;
		case 1:
			this.activity.showSettings();
			return;
		case 2:
			this.activity.showManualLinkDialog();
			return;
		default:
			new Thread(new MainActivityRunnable(this.activity, 0), "album-move").start();
			return;
		}
	}
}
