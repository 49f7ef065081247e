/*
 * Runnable bound to one Jobs.Job and a MainActivity$1 owner. which 0 calls cancelJob, 1 calls
 * openJob and any other value calls shareJob, each given the owner and the job.
 */
package app.valbetro.android;

public final class JobRunnable implements Runnable {
	public final Jobs.Job job;
	public final int which;
	public final MainActivity$1 owner;
	public JobRunnable(MainActivity$1 owner, Jobs.Job job, int which) {
		this.which = which;
		this.owner = owner;
		this.job = job;
	}
	@Override
	public final void run() {
		switch (this.which) {
		case 0:
			MainActivity$1.cancelJob(this.owner, this.job);
			return;
		case 1:
			MainActivity$1.openJob(this.owner, this.job);
			return;
		default:
			MainActivity$1.shareJob(this.owner, this.job);
			return;
		}
	}
}
