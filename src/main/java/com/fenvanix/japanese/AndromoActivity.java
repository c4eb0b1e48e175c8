package com.fenvanix.japanese;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every station screen: lays out the screen through the setContentView() hook, shows the
 * toolbar as the action bar, and offers Up to the parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Tells whether the first parent class of a screen is a screen of this app. */
	static class ParentChecker
	{
		/** The style is the navigation style of the app; this app has only the "material" one. */
		boolean check(Context context, String style)
		{
			String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
			if (parents == null || parents.length == 0) return false;
			try
			{
				context.getPackageManager().getActivityInfo(new ComponentName(context, parents[0]), 0);
				return true;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				return false;
			}
		}
	}

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isParentReachable();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** Called with the toolbar's colour and text colour (-1: none) once the screen is laid out. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
	}

	/** Called after the screen is shown, to fill its ad area. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			if (!isToolbarEnabled()) bar.hide();
			bar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		TypedValue primary = new TypedValue();
		int swatch = getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true) ? primary.data : -1;
		onToolbarSwatchReady(swatch, -1);
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing()) onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
	{
		return super.onCreateOptionsMenu(menu) || handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Intent up = new Intent();
			up.setClassName(this, getParentClassNamesArray()[0]);
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
