package com.zalderix.motorgps;

import com.xiaofu_yan.blux.smart_guard.SmartGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, kept out of the default test run: MotorGPS under Robolectric with Bluetooth on and one
 * simulated SmartGuard in range, driven as its page drives it, printing each line that bt sends
 * back. Run it with: mvn -q test -Dtest=MotorGPSStart
 */
@RunWith(RobolectricTestRunner.class)
public class MotorGPSStart {

	@Test
	public void start() throws Exception {
		SmartGuard guard = Page.deviceInRange("SmartGuard");
		Page page = new Page(true);
		page.print = true;
		page.deviceReady();
		page.exec("btSearch", "1");
		page.await(() -> !page.sent("found", guard.identifier()).isEmpty());
		page.exec("btSearch", "0");
		page.exec("connect", guard.identifier(), Page.PASSKEY, "");
		page.exec("setState", guard.identifier(), "1");
		page.controller.destroy();
	}
}
