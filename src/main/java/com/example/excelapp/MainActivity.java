/*
 * Front screen showing a one-entry menu list whose row opens the Amort2 screen.
 */
package com.example.excelapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ListView lstMenu = findViewById(R.id.lstMenu);
		lstMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.title_activity_amort) }));
		lstMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is ignored, so any row starts Amort2; a second menu entry would
				// also need a check on position here.
				startActivity(new Intent(MainActivity.this, Amort2.class));
			}
		});
	}

}
