/*
 * Runnable bound to one Jobs.Job and its MainActivity owner. which 0 cancels the job, 1 opens its
 * video and any other value sends its link again, as the list's buttons do.
 */
package app.valbetro.android;

public final class JobRunnable implements Runnable {
	public final Jobs.Job job;
	public final int which;
	public final MainActivity owner;
	public JobRunnable(MainActivity owner, Jobs.Job job, int which) {
		this.which = which;
		this.owner = owner;
		this.job = job;
	}
	@Override
	public final void run() {
		switch (this.which) {
		case 0:
			this.owner.jobs.cancel(this.job.id());
			return;
		case 1:
			Gallery.open(this.owner, this.job.uri());
			return;
		default:
			this.owner.sendLink(this.job.source());
			return;
		}
	}
}
