package com.ralrera.rashed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every half second on the main thread until stopped.
 */
public class Blinker
{
	private final Handler handler = new Handler( Looper.getMainLooper() );

	private final Runnable blink;

	public Blinker( final Runnable runnable )
	{
		blink = new Runnable()
		{
			public final void run()
			{
				runnable.run();
				handler.postDelayed( this, 500 );
			}
		};
	}

	/**
	 * A second start restarts the interval rather than adding another one.
	 */
	public void start()
	{
		handler.removeCallbacks( blink );
		handler.postDelayed( blink, 500 );
	}

	public void stop()
	{
		handler.removeCallbacks( blink );
	}
}
