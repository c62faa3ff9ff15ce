/*
 * Runs the shared notification sync for each scheduled job and passes its result back as the job's
 * reschedule flag. Parameters are kept by job id, so a stopped job is never finished later. The
 * sync is cancelled only once no job remains.
 */
package com.obterex.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.SparseArray;

public final class NotificationSyncJob extends JobService {
  private final SparseArray<JobParameters> running = new SparseArray<>();

  @Override public boolean onStartJob(JobParameters parameters) {
    if (!NativeNotifications.wanted(this) || !NativeNotifications.allowed(this)) {
      NativeNotifications.reconcile(this);
      return false;
    }
    int id = parameters.getJobId();
    running.put(id, parameters);
    NotificationSync.start(this, reschedule -> {
      if (running.get(id) != parameters) return;
      running.remove(id);
      jobFinished(parameters, reschedule);
    });
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) {
    running.remove(parameters.getJobId());
    if (running.size() == 0) NotificationSync.cancel();
    return true;
  }
}
