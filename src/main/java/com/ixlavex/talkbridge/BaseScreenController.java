package com.ixlavex.talkbridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

/**
 * Keeps one activity bound to its service while it is shown (unbound on pause, bound again on
 * resume) and hands it the activity's callbacks and the service's events. The other hooks do
 * nothing here.
 */
public abstract class BaseScreenController
{
	protected MainActivity activity;
	protected Class<?> serviceClass;
	protected ModeHelper screenHelper;
	/**
	 * True only while the last bindService succeeded and unbind has not run since.
	 */
	protected boolean attached = false;

	BaseScreenController(MainActivity activity, Class<?> serviceClass)
	{
		this.activity = activity;
		this.serviceClass = serviceClass;
		this.screenHelper = activity.modeHelper;
	}

	public void init()
	{
	}

	/**
	 * Starts the service and binds the activity to it.
	 */
	public void ensureServiceRunning()
	{
		Intent intent = new Intent(activity, serviceClass);
		// Started as well as bound, so the service keeps running after the activity unbinds on
		// pause.
		activity.startService(intent);
		// A false result leaves attached false, and the next onResume tries again.
		attached = activity.bindService(intent, activity, Context.BIND_AUTO_CREATE);
	}

	public void handleIntentEvent(Intent intent)
	{
		onServiceEvent(intent);
	}

	public void onDestroy()
	{
		unbind();
	}

	public void onResume()
	{
		// Skipped when already bound, so a second resume does not bind twice.
		if(!attached) ensureServiceRunning();
	}

	public void onPause()
	{
		unbind();
	}

	private void unbind()
	{
		// Unbinding a connection that is not bound throws IllegalArgumentException; the flag
		// prevents that.
		if(attached)
		{
			activity.unbindService(activity);
			attached = false;
		}
	}

	public void onStop()
	{
	}

	public void onFocusChanged(boolean hasFocus)
	{
	}

	public void onMenuPressed()
	{
	}

	public void onHeaderToggle(boolean expanded)
	{
	}

	public void onClickHandler(View view)
	{
	}

	protected void onServiceConnected(ComponentName className, IBinder service)
	{
	}

	protected void onServiceDisconnected(ComponentName className)
	{
	}

	public void onServiceEvent(Intent intent)
	{
	}

	public void onLayoutSizeChanged()
	{
	}

	public void onStateChanged(boolean enabled)
	{
	}

	public void onReady()
	{
	}

	public void onFinished(boolean skipped)
	{
	}
}
