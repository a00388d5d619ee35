/*
 * Reads theme values: the style an attribute resolves to, a new theme built from a style, and
 * colors taken from a theme attribute with a fallback. Each color getter goes through getColor,
 * which reads a single attribute.
 */
package com.ralrera.rashed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils
{
	/**
	 * The style a theme attribute points to, or 0 when the theme has none.
	 */
	public static int getThemeResId( Context context, int attr )
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute( attr, value, true ) ? value.resourceId : 0;
	}

	public static Resources.Theme getThemeStyle( Context context, int themeResId )
	{
		Resources.Theme theme = context.getResources().newTheme();
		// force is true, so the style's values replace any that are already set; a fresh theme
		// starts out empty.
		theme.applyStyle( themeResId, true );
		return theme;
	}

	public static int getPrimaryTextColor( Resources.Theme theme )
	{
		return getColor( theme, android.R.attr.textColorPrimary, Color.WHITE );
	}

	public static int getSecondaryTextColor( Resources.Theme theme, int fallbackColor )
	{
		return getColor( theme, android.R.attr.textColorSecondary, fallbackColor );
	}

	public static int getAttributeColor( Context context, int attr )
	{
		// The fallback of 0 is a fully transparent color, returned when the attribute is unset.
		return getColor( context.getTheme(), attr, 0 );
	}

	private static int getColor( Resources.Theme theme, int attr, int fallbackColor )
	{
		TypedArray attributes = theme.obtainStyledAttributes( new int[] { attr } );
		int color = attributes.getColor( 0, fallbackColor );
		// The TypedArray is returned to the pool only after the color has been read from it.
		attributes.recycle();
		return color;
	}
}
