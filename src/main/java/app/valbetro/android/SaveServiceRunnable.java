/*
 * Runnable bound to a SaveService. which 0 calls drainWorker and any other value calls drainNext,
 * both given the stored service.
 */
package app.valbetro.android;

public final class SaveServiceRunnable implements Runnable {
	public final SaveService service;
	public final int which;
	public SaveServiceRunnable(SaveService service, int which) {
		this.which = which;
		this.service = service;
	}
	@Override
	public final void run() {
		switch (this.which) {
		case 0:
			this.service.drainWorker();
			return;
		default:
			this.service.drainNext();
			return;
		}
	}
}
