/*
 * Shows the amortization screen. Its action bar's home button goes back to MainActivity, and its
 * view-file item opens ShowPDF with PAGE set to "amort", which that activity maps to
 * amortization.xlsx.
 */
package com.example.excelapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class Amort2 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_amort2);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.amort);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.second, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean ret = true;
		switch(item.getItemId())
		{
		
		// Starts MainActivity fresh and then finishes this activity, so the front page ends up as
		// the top screen instead of relying on the back stack.
		case android.R.id.home:
			Intent frontPage = new Intent(this, MainActivity.class);
			startActivity(frontPage);
			finish();
		     break;
		case R.id.action_viewfile:

			Intent intent= new Intent();
			Bundle bundle = new Bundle();
			// The value must equal one of the keys ShowPDF.onCreate tests, or no file name, title
			// or icon is chosen there.
			bundle.putString("PAGE", "amort");// PAGE is the key of Intent
			intent.setClass(this, ShowPDF.class);
			intent.putExtras(bundle);
            startActivity(intent);
            break;	
		default:
			ret = super.onOptionsItemSelected(item);
		}	
		return ret;
	}

}
