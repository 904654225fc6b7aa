/*
 * Forwards Activity lifecycle events from the Application to ActivityCallbacks subclasses and can
 * later remove all of them. Each register call wraps the listener in a platform callback,
 * registers it with the Application and records it in a set so unregisterAll can find it. On API
 * levels below 14 no registry is created, so register returns false and unregisterAll does
 * nothing.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class ActivityLifecycleHelper 
{
	private final Application application;
	private CallbackRegistry callbackRegistry;

	public ActivityLifecycleHelper(Context context)
	{
		// The cast expects getApplicationContext to return an Application, whose registration
		// methods the registry calls.
		this.application = (Application) context.getApplicationContext();
		// ActivityLifecycleCallbacks exist only from API 14, so the registry stays null on older
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			this.callbackRegistry = new CallbackRegistry(application);
		}
	}

	private static class CallbackRegistry
	{
		private final Set<Application.ActivityLifecycleCallbacks> callbacks;
		private final Application application;

		CallbackRegistry(Application application)
		{
			this.callbacks = new HashSet<Application.ActivityLifecycleCallbacks>();
			this.application = application;
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		private void unregisterAll()
		{
			for (Application.ActivityLifecycleCallbacks callback : callbacks)
			{
				application.unregisterActivityLifecycleCallbacks(callback);
			}
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		private boolean register(final ActivityCallbacks listener)
		{
			if (application == null)
				return false;

			Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks()
			{
				public void onActivityCreated(Activity activity, Bundle savedInstanceState)
				{
					listener.onCreated(activity, savedInstanceState);
				}

				public void onActivityStarted(Activity activity)
				{
					listener.onStarted(activity);
				}

				public void onActivityResumed(Activity activity)
				{
					listener.onResumed(activity);
				}

				public void onActivityPaused(Activity activity)
				{
					listener.onPaused(activity);
				}

				public void onActivityStopped(Activity activity)
				{
					listener.onStopped(activity);
				}

				public void onActivitySaveInstanceState(Activity activity, Bundle outState)
				{
					listener.onSaveState(activity, outState);
				}

				public void onActivityDestroyed(Activity activity)
				{
					listener.onDestroyed(activity);
				}
			};

			application.registerActivityLifecycleCallbacks(callback);
			// Recorded so unregisterAll can remove it later; registering the same listener twice
			// creates two separate callbacks.
			callbacks.add(callback);
			return true;
		}
	}

	public boolean register(ActivityCallbacks callbacks)
	{
		// Short-circuits to false when no registry exists, so the registry is never touched on
		// older platforms.
		return (this.callbackRegistry != null) && (this.callbackRegistry.register(callbacks));
	}

	public void unregisterAll()
	{
		if (callbackRegistry != null)
			callbackRegistry.unregisterAll();
	}

	/**
	 * Every hook has an empty body, so subclasses override only the events they need.
	 */
	public abstract static class ActivityCallbacks
	{
		public void onCreated(Activity activity, Bundle savedInstanceState)
		{
		};

		public void onStarted(Activity activity)
		{
		};

		public void onResumed(Activity activity)
		{
		};

		public void onPaused(Activity activity)
		{
		};

		public void onStopped(Activity activity)
		{
		};

		public void onSaveState(Activity activity, Bundle outState)
		{
		};

		public void onDestroyed(Activity activity)
		{
		};
	}
}
