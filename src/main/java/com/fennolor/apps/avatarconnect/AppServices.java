/*
 * A lazily created singleton that holds the application context and config. The first initialize
 * call with a non-null context sets them, and any later call is ignored. getDeviceManager refuses
 * to run before initialization; after it, each call fetches the SbxDeviceManager singleton and
 * reapplies the stored context to it.
 */
package com.fennolor.apps.avatarconnect;

import android.content.Context;

import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.config.ApplicationConfig;

public class AppServices
{
	/**
	 * An unchecked Error, so callers of getDeviceManager need not declare it. As a non-static
	 * inner class, each instance is tied to an AppServices object.
	 */
	@SuppressWarnings("serial")
	public class UninitializedError extends Error
	{
		public UninitializedError(String error)
		{
			super(error);
		}
	}

	private Context				appContext		= null;
	private SbxDeviceManager	deviceManager	= null;
	private ApplicationConfig config        = null;

	private static AppServices	instance		= null;

	private AppServices()
	{
	}

	public static AppServices getInstance()
	{
		if (instance == null)
		{
			instance = new AppServices();
		}
		return instance;
	}

	public void initialize(Context context, ApplicationConfig config)
	{
		// Only appContext is checked, so a first call with a null context leaves the object
		// uninitialized and lets a later call succeed.
		if (appContext != null)
		{
			Log.info("AvatarConnect.AppServices", "AppServices already init. Doing nothing!");
			return;
		}
		appContext = context;
		this.config = config;
	}

	public SbxDeviceManager getDeviceManager()
	{
		if (appContext == null)
		{
			throw new UninitializedError("creating SbxDeviceManager without app context");
		}
		deviceManager = SbxDeviceManager.getInstance();
		// The context is reapplied on every call, so each caller receives a manager bound to the
		// stored application context.
		deviceManager.setContext(appContext);
		return deviceManager;
	}
}
