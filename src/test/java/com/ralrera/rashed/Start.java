/*
 * Command-line entry point that runs one screen under Robolectric and reports what it shows. main
 * sets system properties, starts the stub proxy when no proxy is given, runs the nested Screen
 * class through JUnitCore and exits with its outcome. The chosen activity passes from main to show
 * through the start.activity property. show builds that activity with ServiceHost, lays out its
 * decor view at 480x800, prints the title, visible texts, image buttons and menu items, and draws
 * the screen into a PNG.
 */
package com.ralrera.rashed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: `mvn -B -q test-compile exec:java`, or with
 * `-Dexec.args=ActivityClassName` for another screen. It prints what the screen shows and writes
 * target/screen.png. The playlist's remote hosts are stubs/hosts unless a proxy is given.
 */
public final class Start
{
	public static void main( String[] args ) throws Exception
	{
		// Set before JUnitCore creates the Robolectric runner, which reads it.
		System.setProperty( "robolectric.usePreinstrumentedJars", "false" );
		// Without a proxy given, the playlist's remote hosts are the stand-in in stubs/hosts.
		if ( System.getProperty( "http.proxyHost" ) == null )
			RemoteHosts.startAsProxy( new File( "stubs/hosts/data" ) );
		if ( args.length > 0 )
			System.setProperty( "start.activity", args[0].contains( "." ) ? args[0] : "com.ralrera.rashed." + args[0] );
		Result result = new JUnitCore().run( Screen.class );
		// Failures are printed because JUnitCore.run reports nothing by itself.
		result.getFailures().forEach( failure -> System.out.println( failure.getTrace() ) );
		// Robolectric's threads outlive the run, so the exit is explicit.
		System.exit( result.wasSuccessful() ? 0 : 1 );
	}

	@RunWith( RobolectricTestRunner.class )
	@GraphicsMode( GraphicsMode.Mode.NATIVE )
	public static class Screen
	{
		@Test
		@SuppressWarnings( "unchecked" )
		public void show() throws Exception
		{
			// Created before the activity so its service binds are answered.
			ServiceHost host = new ServiceHost();
			Class<? extends Activity> type = ( Class<? extends Activity> ) Class.forName( System.getProperty( "start.activity", Audioplayer_1608318203_29bc8481da.class.getName() ) );
			Activity activity = Robolectric.buildActivity( type ).setup().get();
			host.settle();
			View root = activity.getWindow().getDecorView();
			// EXACTLY specs fix the decor view at 480x800, the same size as the bitmap below.
			root.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ) );
			root.layout( 0, 0, 480, 800 );
			System.out.println( "Screen: " + activity.getTitle() );
			print( root );
			Menu menu = shadowOf( activity ).getOptionsMenu();
			// getOptionsMenu can be null when the screen has no menu.
			for ( int i = 0; menu != null && i < menu.size(); i++ )
			{
				MenuItem item = menu.getItem( i );
				if ( item.isVisible() )
					System.out.println( "Menu: " + item.getTitle() );
			}
			Bitmap bitmap = Bitmap.createBitmap( 480, 800, Bitmap.Config.ARGB_8888 );
			root.draw( new android.graphics.Canvas( bitmap ) );
			// The path is relative to the working directory, and target must already exist.
			try ( FileOutputStream out = new FileOutputStream( "target/screen.png" ) )
			{
				bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
			}
			System.out.println( "Screenshot: target/screen.png" );
		}

		private static void print( View view )
		{
			// Skips invisible views together with their whole subtree.
			if ( view.getVisibility() != View.VISIBLE )
				return;
			if ( view instanceof ImageButton )
				System.out.println( "Button: " + view.getContentDescription() );
			else if ( view instanceof TextView && ( ( TextView ) view ).length() > 0 )
				System.out.println( "Text: " + ( ( TextView ) view ).getText() );
			if ( view instanceof ViewGroup )
				for ( int i = 0; i < ( ( ViewGroup ) view ).getChildCount(); i++ )
					print( ( ( ViewGroup ) view ).getChildAt( i ) );
		}
	}
}
