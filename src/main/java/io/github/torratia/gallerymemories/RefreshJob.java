/*
 * Runs the periodic background refresh. It walks every widget id of each size on the IO executor
 * and refreshes only those with background refresh enabled.
 */
package io.github.torratia.gallerymemories;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;

import java.util.concurrent.Future;

public final class RefreshJob extends JobService {
    private Future<?> running;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Returning true tells the scheduler the work goes on in another thread until jobFinished.
        // The future is kept so onStopJob can interrupt it.
        running = MemoriesWidget.IO.submit(() -> {
            boolean sawEnabled = false;
            try {
                for (int size : MemoriesWidget.SIZES) {
                    for (int id : AppWidgetManager.getInstance(this)
                            .getAppWidgetIds(MemoriesWidget.component(size))) {
                        if (Thread.currentThread().isInterrupted()) return;
                        if (!MemoriesWidget.backgroundEnabled(this, id)) continue;
                        sawEnabled = true;
                        MemoriesWidget.refresh(this, id);
                    }
                }
            } finally {
                // An interrupt means onStopJob cancelled the run, so the job is neither reported
                // finished nor cancelled here.
                if (!Thread.currentThread().isInterrupted()) {
                    jobFinished(parameters, false);
                    // no widget wants background refreshes: stop the periodic job
                    if (!sawEnabled) {
                        getSystemService(JobScheduler.class).cancel(MemoriesWidget.JOB);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        if (running != null) running.cancel(true);
        // Returning false asks the scheduler not to retry this stopped run.
        return false;
    }
}
