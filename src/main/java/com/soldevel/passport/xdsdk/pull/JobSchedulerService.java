package com.soldevel.passport.xdsdk.pull;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The push job that JobSchedulerManager.buildJob schedules: posts the stored push notices that are due. */
public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        JobSchedulerManager.getInstance(getApplicationContext()).excuteJob();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
