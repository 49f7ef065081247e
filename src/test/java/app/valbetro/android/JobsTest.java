/*
 * Checks the Jobs store's rules directly, through the one instance that Jobs.get returns for the
 * test application: one live row per source, a single start, and ended rows that later calls leave
 * unchanged.
 */
package app.valbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The job store's state changes that the service, the sheet and the list rely on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    final Jobs jobs = Jobs.get(RuntimeEnvironment.getApplication());

    @Test
    public void aSourceHasOneLiveRowThatStartsOnce() {
        // The nanoTime suffix keeps each source unique, so rows left in the shared store by other
        // tests never match it.
        String source = "https://x.com/i/status/" + System.nanoTime();
        long id = jobs.enqueue(source);
        // While a row is live, enqueueing its source again returns the same id.
        assertEquals(id, jobs.enqueue(source));
        assertTrue(jobs.start(id));
        // start() succeeds only once per row.
        assertFalse(jobs.start(id));
        assertEquals(id, jobs.enqueue(source));
        jobs.end(id, Jobs.DONE, "Galeriye kaydedildi", "content://media/external/video/media/1");
        // Once the row has ended, the same source gets a new row.
        assertNotEquals(id, jobs.enqueue(source));
    }

    @Test
    public void endedRowsKeepTheirEnd() {
        long done = jobs.enqueue("https://x.com/i/status/" + System.nanoTime());
        jobs.start(done);
        jobs.end(done, Jobs.DONE, "Galeriye kaydedildi", "content://media/external/video/media/2");
        // Progress and cancel on a DONE row leave its state and detail as they were, and its
        // percent at 100.
        jobs.progress(done, "Görüntü indiriliyor", 40);
        jobs.cancel(done);
        Jobs.Job row = jobs.get(done);
        assertEquals(Jobs.DONE, row.state());
        assertEquals("Galeriye kaydedildi", row.detail());
        assertEquals(100, row.percent());

        long stopped = jobs.enqueue("https://x.com/i/status/" + System.nanoTime());
        jobs.start(stopped);
        // If the row was published before the cancel, the cancel keeps the gallery URI and reports
        // it in the detail.
        jobs.published(stopped, "content://media/external/video/media/3");
        jobs.cancel(stopped);
        row = jobs.get(stopped);
        assertEquals(Jobs.CANCEL, row.state());
        assertEquals("İndirme durduruldu. Tamamlanan video galeride.", row.detail());
        assertEquals("content://media/external/video/media/3", row.uri());
    }
}
