package io.dcloud.wxmini.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WxAdAdapterTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void getAdGivesRewardLoaderForType9Only() {
        WxAdAdapter adapter = new WxAdAdapter();
        assertEquals("wm", adapter.getAd(activity, new DCloudAOLSlot(9, null, null)).getType());
        assertNull(adapter.getAd(activity, new DCloudAOLSlot(5, null, null)));
    }
}
