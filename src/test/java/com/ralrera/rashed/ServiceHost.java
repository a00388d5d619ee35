package com.ralrera.rashed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the platform's service manager under Robolectric, which only records the services
 * an app starts: it creates each service once, hands started intents to it (an IntentService's
 * work runs at once on this thread), answers bindService with the service's own binder, and runs
 * AsyncTasks in place.
 */
final class ServiceHost
{
	final Application app = RuntimeEnvironment.getApplication();

	private final Map<String, Service> running = new HashMap<>();

	private int startId;

	/** The app's bind intents, which Robolectric also lists as started. */
	private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();

	ServiceHost() throws ReflectiveOperationException
	{
		// The support library's LocalBroadcastManager is a static that outlives each test's receivers.
		Field instance = LocalBroadcastManager.class.getDeclaredField( "mInstance" );
		instance.setAccessible( true );
		instance.set( null, null );
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		bindable( AudioService.class, new Intent( "com.ralrera.rashed.audio.action.START", null, app, AudioService.class ) );
		bindable( AudioCacheService.class, new Intent( app, AudioCacheService.class ) );
	}

	/** Answers bindService with the service's binder: for this intent, and for any other one to AudioService. */
	private void bindable( Class<? extends Service> type, Intent intent )
	{
		ComponentName name = new ComponentName( app, type );
		IBinder binder = service( name.getClassName() ).onBind( intent );
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( intent, name, binder );
		if ( type == AudioService.class )
			shadowOf( app ).setComponentNameAndServiceForBindService( name, binder );
		bindIntents.add( new Intent.FilterComparison( intent ) );
	}

	@SuppressWarnings( "unchecked" )
	<T extends Service> T service( String className )
	{
		Service service = running.get( className );
		if ( service == null )
		{
			try
			{
				service = Robolectric.buildService( ( Class<? extends Service> ) Class.forName( className ) ).create().get();
			}
			catch ( ClassNotFoundException e )
			{
				throw new IllegalStateException( e );
			}
			running.put( className, service );
		}
		return ( T ) service;
	}

	/** Runs what the app has started and delivers what that posts, until nothing is left. */
	void settle()
	{
		Looper main = Looper.getMainLooper();
		shadowOf( main ).idle();
		Intent intent;
		while ( ( intent = shadowOf( app ).getNextStartedService() ) != null )
		{
			if ( bindIntents.contains( new Intent.FilterComparison( intent ) ) )
				continue;
			Service service = service( intent.getComponent().getClassName() );
			if ( service instanceof IntentService )
				handle( service, intent );
			else
				service.onStartCommand( intent, 0, ++startId );
			shadowOf( main ).idle();
		}
	}

	private static void handle( Service service, Intent intent )
	{
		try
		{
			Method method = service.getClass().getDeclaredMethod( "onHandleIntent", Intent.class );
			method.setAccessible( true );
			method.invoke( service, intent );
		}
		catch ( ReflectiveOperationException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
