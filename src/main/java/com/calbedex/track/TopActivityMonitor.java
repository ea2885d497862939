/*
 * Polls every 30 seconds on its own thread to find which activity tops the task stack, and reports
 * to CalbeDexAPI when the app loses and regains the top. The app's declared activity names are
 * loaded once at construction, and polling runs only if GET_TASKS is granted. When an outside
 * activity is on top, its class name is kept in foregroundClass. When one of the app's own
 * activities returns, a foreground report is sent, and ClearForegroundCallback resets that field
 * on success.
 */
package com.calbedex.track;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public final class TopActivityMonitor extends Thread
{
	private Context context;
	private String[] activityNames;
	/**
	 * Set only in the constructor; when false, run returns at once and nothing is polled.
	 */
	private boolean monitoring = false;
	/**
	 * Volatile so that a requestStop call from another thread is seen by the polling loop.
	 */
	private volatile boolean stopped = false;
	
	String foregroundClass;
	
	public TopActivityMonitor(Context env)
	{
		this.context = env.getApplicationContext();
		
		boolean hasPermission = hasPermission(env, "android.permission.GET_TASKS");
		if (hasPermission)
		{
			this.activityNames = loadActivityNames();
			this.monitoring = true;
		}
	}
	
	
	private String[] loadActivityNames()
	{
		try
		{
			PackageManager pm = this.context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
			ActivityInfo[] activities = pi.activities;
			if (activities != null)
			{
				String[] names = new String[activities.length];
				int j = 0;
				for (int i = 0, len = activities.length; i < len; i++)
				{
					names[j++] = activities[i].name;
				}
				return names;
			}
		}
		catch (Exception e)
		{}
		return null;
	}
	
	
	private void checkTopActivity()
	{
		ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && tasks.size() > 0)
		{
			ComponentName topActivity = tasks.get(0).topActivity;
			if (topActivity != null)
			{
				String className = topActivity.getClassName();
				if (this.activityNames != null && className != null)
				{
					boolean matched = false;
					for (String name : activityNames)
					{
						if (name.equals(className))
						{
							matched = true;
						}
					}
					// Any top activity this app does not declare counts as leaving the app, so
					// background is reported on each 30-second check while an outside activity
					// stays on top.
					if (!matched)
					{
						CalbeDexAPI.reportBackground();
						this.foregroundClass = className;
					}
					else if (foregroundClass != null)
					{
						// 不在前台
						boolean notInForeground = true;
						for (String name : activityNames)
						{
							if (name.equals(foregroundClass))
							{
								notInForeground = false;
								break;
							}
						}
						
						// foregroundClass only ever holds an outside name, so this stays true
						// until the callback clears it; a failed report leaves the field set and
						// is retried on the next poll.
						if (notInForeground)
						{
							ClearForegroundCallback c = new ClearForegroundCallback(this);
							CalbeDexAPI.reportForeground(c);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void run()
	{
		if (!this.monitoring)
		{
			return;
		}
		
		try
		{
			Thread.sleep(30000);
		}
		catch (Exception e)
		{}
		
		while (!this.stopped)
		{
			this.checkTopActivity();
			try
			{
				Thread.sleep(30000);
			}
			catch (Exception e)
			{}
		}
	}
	
	
	private static boolean hasPermission(Context context, String permission)
	{
		PackageManager pm = context.getPackageManager();
		int granted = pm.checkPermission(permission, context.getPackageName());
		return (granted == PackageManager.PERMISSION_GRANTED);
	}
	
	
	public void requestStop()
	{
		this.stopped = true;
	}
}
