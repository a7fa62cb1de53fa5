/*
 * Stand-in for Firebase JobDispatcher's JobService (library not served). A plain Service: a start
 * intent carrying EXTRA_TAG (and optional EXTRA_EXTRAS) runs onStartJob with those parameters; the
 * service stops itself once no job it started is still open (onStartJob returned false, or
 * jobFinished was called).
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

public abstract class JobService extends Service {

    public static final String EXTRA_TAG = "com.firebase.jobdispatcher.EXTRA_TAG";
    public static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRA_EXTRAS";

    private final Set<JobParameters> openJobs = new HashSet<>();

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        synchronized (openJobs) {
            openJobs.remove(job);
            if (!openJobs.isEmpty()) {
                return;
            }
        }
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getStringExtra(EXTRA_TAG) == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String tag = intent.getStringExtra(EXTRA_TAG);
        final Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
        JobParameters job = new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }

            @Override
            public Bundle getExtras() {
                return extras;
            }
        };
        synchronized (openJobs) {
            openJobs.add(job);
        }
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (openJobs) {
            for (JobParameters job : openJobs) {
                onStopJob(job);
            }
            openJobs.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
