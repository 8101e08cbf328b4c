/*
 * Tests CastieUpnpRouterService against a UPnP router started in the same process. The gateway
 * check maps the LAN and SMB ports and records the external address. It finds mappings already in
 * place and stops, and it maps the LAN port again when it points elsewhere. A destroyed service
 * starts no more checks, and JXPathFilterSource keeps a multi-byte character whole across its
 * reads. check runs one pass and waits for its thread, so the static fields the pass sets can be
 * read right after.
 */
package amo.castie.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amo.upnp.impls.InternetGatewayDevice;
import amo.upnp.xpath.JXPathFilterSource;
import amo.utils.Utils;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import java.time.Duration;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.UpnpRouter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastieUpnpRouterServiceTest {

	private static void check() throws InterruptedException {
		// run leaves the work on the tupnp thread, which is joined with a 20 s cap.
		new CastieUpnpRouterService.checkGatewayTask().run();
		CastieUpnpRouterService.tupnp.join(20000);
	}

	@Test
	public void mapsTheLanAndSmbPortsOnTheRouterAndRecordsTheExternalAddress() throws Exception {
		// The service is not created in this test, so its static context and handler are set by
		// hand.
		CastieLoader.mAppContext = RuntimeEnvironment.getApplication();
		CastieUpnpRouterService.gatewayCheck = new Handler(Looper.getMainLooper());
		UpnpRouter router = UpnpRouter.start(0, "203.0.113.7");
		// The upnp.gateway property hands the lookup this router's description URL.
		System.setProperty("upnp.gateway", router.descriptionUrl());
		try {
			check();
			List<Map<String, String>> table = router.mappings();
			// Two mappings: first the LAN port, the same number inside and out, then the SMB port,
			// to this phone's address.
			assertEquals(2, table.size());
			assertEquals(String.valueOf(Utils.getLANPort()), table.get(0).get("NewInternalPort"));
			assertEquals(String.valueOf(Utils.getLANPort()), table.get(0).get("NewExternalPort"));
			assertEquals(String.valueOf(Utils.getSMBPort()), table.get(1).get("NewInternalPort"));
			assertEquals(Utils.getLocalIpAddress(), table.get(1).get("NewInternalClient"));
			assertEquals("203.0.113.7", Utils.getWAN());
			// Still false after mappings were added; the next block shows that only a pass that
			// finds them in place sets it.
			assertFalse(CastieUpnpRouterService.portsMapped);

			// the next check finds both mappings in place, adds none and stops looking
			check();
			assertEquals(2, router.mappings().size());
			assertTrue(CastieUpnpRouterService.portsMapped);

			// the LAN port mapped to another address (the phone's old one): it is mapped to this one again
			InternetGatewayDevice gateway = InternetGatewayDevice.getDevices(5000)[0];
			// Points the LAN mapping at another client and clears portsMapped so checks run again.
			gateway.deletePortMapping(null, Utils.getLANPort(), "TCP");
			gateway.addPortMapping("Castie", null, Utils.getLANPort(), Utils.getLANPort(), "192.0.2.9", 0, "TCP");
			CastieUpnpRouterService.portsMapped = false;
			// Two passes: the first maps the LAN port again, the second finds both in place and
			// sets portsMapped.
			check();
			check();
			assertEquals(2, router.mappings().size());
			for (Map<String, String> m : router.mappings())
				assertEquals(Utils.getLocalIpAddress(), m.get("NewInternalClient"));
			assertTrue(CastieUpnpRouterService.portsMapped);
		} finally {
			System.clearProperty("upnp.gateway");
			router.stop();
			// Drops checks the service posted on the main looper so they cannot run in later
			// tests.
			CastieUpnpRouterService.gatewayCheck.removeCallbacksAndMessages(null);
		}
	}

	@Test
	public void aDestroyedServiceLooksForTheRouterNoMore() throws Exception {
		CastieLoader.mAppContext = RuntimeEnvironment.getApplication();
		// Clears statics a previous test may have set, so null at the end means no check thread
		// was started.
		CastieUpnpRouterService.portsMapped = false;
		CastieUpnpRouterService.tupnp = null;
		Robolectric.buildService(CastieUpnpRouterService.class).create().startCommand(0, 1).destroy();
		// Two minutes of looper time run any delayed check the service had posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNull(CastieUpnpRouterService.tupnp);
	}

	// Issue 35: a router description whose "é" falls across two of the filter's 512-byte reads keeps it whole.
	@Test
	public void descriptionTextAcrossTheReadBlocksStaysWhole() throws Exception {
		// "<root><friendlyName>" is 20 bytes, so 20 + 491 puts the é's two UTF-8 bytes at offsets
		// 511 and 512: the last byte of the first 512-byte read and the first of the next.
		String name = "x".repeat(491) + "é";
		byte[] xml = ("<root><friendlyName>" + name + "</friendlyName></root>").getBytes(StandardCharsets.UTF_8);
		assertEquals(name, DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new JXPathFilterSource(new ByteArrayInputStream(xml))).getDocumentElement().getTextContent());
	}
}
