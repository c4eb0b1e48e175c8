package com.fenvanix.japanese;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Colours for the station screens' controls, taken from the toolbar's theme. */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The theme that the attribute of the context's theme names, or 0 when it names none. */
	public static int resolveToolbarTheme(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary text colour of the theme (white when it sets none). */
	public static int getThemeStyle(Context context, int theme)
	{
		TypedArray values = context.obtainStyledAttributes(theme, new int[]{android.R.attr.textColorPrimary});
		int color = values.getColor(0, 0xFFFFFFFF);
		values.recycle();
		return color;
	}

	/** The tint of the controls: the text colour at 87 % opacity. */
	public static int getToolbarColor(int textColor)
	{
		return (textColor & 0x00FFFFFF) | 0xDF000000;
	}

	/** The secondary tint: the text colour at 54 % opacity, or the tint when there is no colour. */
	public static int getToolbarTintAlt(int textColor, int tint)
	{
		return textColor == 0 ? tint : (textColor & 0x00FFFFFF) | 0x8A000000;
	}
}
