package com.fenvanix.japanese;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's managed dialogs as Android has them. Robolectric's ShadowActivity keeps showDialog's
 * dialogs in a table of its own: it prepares a dialog only when it creates it, and a recreated
 * activity gets none back. This shadow leaves showDialog, dismissDialog and removeDialog to Android's
 * Activity, so each showDialog prepares its dialog again and a rotated screen shows its dialog again.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(Dialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id)
	{
		reflector(Dialogs.class, activity).showDialog(id, null);
	}

	@Implementation
	protected void dismissDialog(int id)
	{
		reflector(Dialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id)
	{
		reflector(Dialogs.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Dialogs
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
