// Stand-in for the ad network, which is not rebuilt: it has the members the station screens call,
// loads nothing and leaves the ad area empty.
package com.fenvanix.japanese;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdHelper
{
	private AdHelper()
	{
	}

	/** Would load an ad into the layout; the stand-in leaves it empty. */
	public static void loadInto(Context context, LinearLayout adLayout)
	{
	}

	/** Would refresh the ads when a screen comes back; the stand-in has none. */
	public static void refresh()
	{
	}
}
