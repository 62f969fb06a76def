package com.garrobex.blackberrylauncher.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * Service used to schedule when to ask for notification access.
 */
public class NotificationAccessRequestJobService extends JobService {

    /**
     * Unique id for our access request job
     */
    public final static int JOB_ID = 1;

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.debugMessage("Starting access request job.");

        LauncherUtils.showNotificationAccessRequest(LauncherApplication.getContext());

        // Finished without rescheduling; returning false below also reports that no work is still
        // running.
        jobFinished(params, false);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks the system to reschedule an interrupted job unless the user chose to stop being
        // asked.
        return !LauncherPreferences.getInstance(LauncherApplication.getContext()).isSparkStopAsking();
    }

    /**
     * Use job scheduler to show the next notification access request.
     *
     * @param context Context used to reach the job scheduler
     */
    public static void scheduleAccessRequest(Context context) {

        // The job built below is persisted across reboots, which the platform accepts only with
        // the RECEIVE_BOOT_COMPLETED permission; its 172800000 ms latency is 48 hours.
        ComponentName serviceName = new ComponentName(context, NotificationAccessRequestJobService.class);

        // JobBuilder to create jobs
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);
        // Scheduled time of job: two days
        builder.setMinimumLatency(172800000L);
        // Supposed to make jobs persist device reboots
        builder.setPersisted(true);

        // Get scheduler to build job
        JobScheduler js = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling again with the same JOB_ID replaces any pending request rather than adding a
        // second one.
        js.schedule(builder.build());

        Logger.debugMessage("Scheduled job for access request.");
    }

    /**
     * Cancels all scheduled notification access requests
     *
     * @param context Context used to reach the job scheduler
     */
    public static void cancelAccessRequest(Context context) {
        JobScheduler js = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels by the shared JOB_ID; nothing happens when no request is pending.
        js.cancel(JOB_ID);
    }
}
