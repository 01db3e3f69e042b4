/*
 * Checks that MotorGPS loads its packaged www/index.html into the Cordova web view, that the
 * assets hold index.html and cordova.js, and that the plugin registered as "bt" is the bt class.
 */
package com.zalderix.motorgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotorGPSTest {

	private Page page;

	@After
	public void leave() {
		// Each test makes its own page, which has to be destroyed so that the next test starts
		// with a fresh activity.
		page.controller.destroy();
	}

	@Test
	public void startsOnThePackagedStartPageWithTheBtPlugin() throws Exception {
		page = new Page(true);
		assertEquals("file:///android_asset/www/index.html", shadowOf(page.webView).getLastLoadedUrl());
		assertTrue(Arrays.asList(page.activity.getAssets().list("www")).containsAll(Arrays.asList("index.html", "cordova.js")));
		assertEquals(bt.class, page.plugin.getClass());
	}
}
