package com.ralrera.rashed;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title may wrap onto several lines instead of being held to one; each
 * constructor passes its arguments straight to the matching super constructor.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{

    public CustomCheckboxPreference(final Context context)
    {
        super(context);
    }


    public CustomCheckboxPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }


    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }


    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


	@Override public final void onBindViewHolder(final PreferenceViewHolder viewHolder)
    {
        super.onBindViewHolder(viewHolder);
        // Looks up the standard title view; if the layout has none, the view is left as it is.
        final TextView textView = (TextView)viewHolder.findViewById(android.R.id.title);
		if(textView != null)
		{
            // Done on every bind because bound views are recycled and reused.
            textView.setSingleLine(false);
		}
    }
}
