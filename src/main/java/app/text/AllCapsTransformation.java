/*
 * Displays text in upper case using the locale read from the resources configuration when the
 * object is built, leaving the underlying text unchanged.
 */
package app.text;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

public class AllCapsTransformation implements TransformationMethod
{
	private Locale locale;

	public AllCapsTransformation(Context context)
	{
		// Captured once, so a later locale change is not picked up by this instance.
		locale = context.getResources().getConfiguration().locale;
	}

	@Override public CharSequence getTransformation(CharSequence cs, View view)
	{
		return cs != null? cs.toString().toUpperCase(locale) : null;
	}

	@Override public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect)
	{

	}
}
