/*
 * Runs the sync for each job start and finishes the job, asking for a retry on failure; a stopped
 * job is also rescheduled.
 */
package com.welrenor.mobile.calendar

import android.app.job.JobParameters
import android.app.job.JobService
import com.welrenor.mobile.PhoneApp

class CalendarSyncJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean { PhoneApp.of(this).calendarSync.runAsync { jobFinished(params, !it) }; return true }
    override fun onStopJob(params: JobParameters): Boolean = true
}
