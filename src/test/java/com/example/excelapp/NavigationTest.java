/*
 * Robolectric tests of the app's navigation. The launcher intent must lead to MainActivity, whose
 * single list entry opens Amort2. Amort2's action bar either opens ShowPDF on the amortization
 * workbook or goes home, and ShowPDF titles itself and loads a viewer URL chosen by its PAGE
 * extra. Started activities are read back from the shadow's queue instead of really being
 * launched.
 */
package com.example.excelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private static ShowPDF showPage(String page) {
		// setup runs create, start and resume, so views, action bar and menu exist before the test
		// looks at them.
		return Robolectric.buildActivity(ShowPDF.class,
				new Intent().putExtra("PAGE", page)).setup().get();
	}

	@Test
	public void launcherStartsFrontPageWhoseEntryOpensAmort2() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Resolved from the package's declared launcher entry rather than by naming MainActivity,
		// so the manifest itself is checked.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity main = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		assertTrue(main instanceof MainActivity);

		ListView lstMenu = (ListView) main.findViewById(R.id.lstMenu);
		assertEquals(1, lstMenu.getCount());
		assertEquals(main.getString(R.string.title_activity_amort), lstMenu.getItemAtPosition(0));
		// Fires the list's click listener; the intent it starts is recorded for
		// getNextStartedActivity.
		shadowOf(lstMenu).performItemClick(0);
		assertEquals(Amort2.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void amort2ShowsIconHomeAsUpAndViewFileMenu() {
		Amort2 amort = Robolectric.buildActivity(Amort2.class).setup().get();
		ActionBar bar = amort.getActionBar();
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		ImageView icon = (ImageView) amort.getWindow().getDecorView().findViewById(android.R.id.home);
		// Shows that the home icon drawable was built from the amort resource.
		assertEquals(R.drawable.amort, shadowOf(icon.getDrawable()).getCreatedFromResId());

		Menu menu = new RoboMenu(amort);
		// Calls onCreateOptionsMenu directly on a fake menu; true means the menu is to be
		// displayed.
		assertTrue(amort.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		assertEquals("View file", menu.findItem(R.id.action_viewfile).getTitle().toString());
	}

	@Test
	public void amort2ViewFileOpensAmortizationWorkbook() {
		Amort2 amort = Robolectric.buildActivity(Amort2.class).setup().get();
		shadowOf(amort).clickMenuItem(R.id.action_viewfile);
		Intent started = shadowOf(amort).getNextStartedActivity();
		assertEquals(ShowPDF.class.getName(), started.getComponent().getClassName());
		assertEquals("amort", started.getStringExtra("PAGE"));
	}

	@Test
	public void amort2HomeGoesToFrontPage() {
		Amort2 amort = Robolectric.buildActivity(Amort2.class).setup().get();
		shadowOf(amort).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(),
				shadowOf(amort).getNextStartedActivity().getComponent().getClassName());
		// Going home must both start MainActivity and finish Amort2, so it does not stay on the
		// back stack.
		assertTrue(amort.isFinishing());
	}

	@Test
	public void showPdfTitlesAndLoadsEachPagesWorkbook() {
		// Each row pairs a PAGE value with its file name, and titles is parallel by index; for
		// example "amort" expects amortization.xlsx and title_activity_amort.
		String[][] pages = {
				{ "calendar", "calendar.xlsx" }, { "ar", "ar.xlsx" },
				{ "amort", "amortization.xlsx" }, { "search", "search.xlsx" } };
		int[] titles = { R.string.title_activity_second, R.string.title_activity_third,
				R.string.title_activity_amort, R.string.title_activity_search };
		for (int i = 0; i < pages.length; i++) {
			ShowPDF show = showPage(pages[i][0]);
			assertEquals(show.getString(titles[i]), show.getActionBar().getTitle());
			// The file's URL on files.example is wrapped in the docs viewer's embedded URL.
			assertEquals("https://docs.google.com/viewer?embedded=true&url=http://files.example/" + pages[i][1],
					shadowOf((WebView) show.findViewById(R.id.webView)).getLastLoadedUrl());
		}
	}

	@Test
	public void showPdfHomeFinishes() {
		ShowPDF show = showPage("ar");
		// In ShowPDF, home only finishes the screen and starts nothing.
		shadowOf(show).clickMenuItem(android.R.id.home);
		assertTrue(show.isFinishing());
	}
}
