/*
 * Callback that reports an operation's completion as a percentage.
 */
package com.jallatix.incruitview.common.network;

public interface ProgressListener
{
	public void onProgressUpdate(int percentageComplete);
}
