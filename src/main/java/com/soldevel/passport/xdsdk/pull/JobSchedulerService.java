package com.soldevel.passport.xdsdk.pull;

import android.app.job.JobParameters;
import android.app.job.JobService;

// TODO(issue 7): run JobSchedulerManager.excuteJob.
public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
