package com.solrara.sirenmajiang.uc;

import static com.solrara.sirenmajiang.uc.Launcher.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Its own class: PaySdkManager's receiver is gone for the rest of the JVM after this test.
@RunWith(RobolectricTestRunner.class)
public class ShutDownTest {

	@Test
	public void destroyReleasesTheSdkReceiver() throws Exception {
		Launcher.launch().pause().stop().destroy();
		PaySdkManager.sdkDoBuy(null);
		idle();
		assertEquals(List.of(), lua());
	}
}
