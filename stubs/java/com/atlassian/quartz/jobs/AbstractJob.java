// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.quartz.jobs;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/** A Quartz job that runs doExecute. */
public abstract class AbstractJob implements Job {
    public final void execute(JobExecutionContext context) throws JobExecutionException {
        doExecute(context);
    }

    public abstract void doExecute(JobExecutionContext context) throws JobExecutionException;
}
