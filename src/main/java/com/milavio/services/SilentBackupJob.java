/*
 * JobDispatcher job that runs a contacts backup on a worker thread when a user is signed in,
 * opt-in is on and contacts permission is granted. It then reports completion and, for the
 * recurring tag, schedules its next run itself.
 */
package com.milavio.services;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.orhanobut.logger.Logger;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.OptOutLogic;
import com.milavio.logic.UserManager;
import com.milavio.utils.PermissionUtils;

public class SilentBackupJob extends JobService
{
	public static final String	TAG_RECURRING_RUN	= "tag_recurring_run";
	public static final String	TAG_SINGLE_RUN		= "tag_single_run";
	
	@Override
	public boolean onStartJob(final JobParameters parameters)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				uploadBackup(parameters);
			}
		};
		
		// Backup runs off the thread that calls onStartJob, and returning true tells the
		// dispatcher the job is still running until jobFinished is called.
		new Thread(r).start();
		
		return true;
	}
	
	@Override
	public boolean onStopJob(JobParameters paramJobParameters)
	{
		return false;
	}
	
	private void uploadBackup(JobParameters parameters)
	{
		Logger.i("SilentBackupJob uploadBackup");
		if (UserManager.Companion.getInstance().getUser() != null && OptOutLogic.getInstance().readOptInPref()
				&& PermissionUtils.hasContactsPermissions(this))
			BackupLogic.getInstance().startInitialBackup(this);
		
		// Reached whether or not the backup ran, and passes false so the dispatcher does not retry
		// the job.
		jobFinished(parameters, false);
		
		if (TAG_RECURRING_RUN.equals(parameters.getTag()))
		{
			Logger.d("SilentBackupJob uploadBackup  in recurring");
			BackupLogic.getInstance().scheduleSilentBackupJob(this, false);
		}
	}
}
