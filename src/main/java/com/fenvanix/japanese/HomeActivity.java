/*
 * Shows the stations as a plain list and opens the one tapped. Two string arrays work in parallel:
 * the row picked in home_station_titles indexes home_station_classes, so both arrays must list the
 * stations in the same order and with the same length.
 */
package com.fenvanix.japanese;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen (the parent "activity_000" of every station): lists the stations by their titles
 * and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		ListView list = (ListView) findViewById(R.id.stations);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_station_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = new Intent();
		// The class name is resolved within this app's package; a position past the end of the
		// class array throws here.
		intent.setClassName(this, getResources().getStringArray(R.array.home_station_classes)[position]);
		startActivity(intent);
	}
}
