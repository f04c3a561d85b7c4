package com.teltaza.posdeviceapp;

import static org.junit.Assert.assertEquals;

import com.teltaza.posdeviceapp.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void bridgeAnswersThroughThePort() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity);

        JSONObject reply = page.request("system.version", null);

        assertEquals(true, reply.getBoolean("ok"));
        assertEquals("V4.2.8-android7", reply.getJSONObject("result").getString("version"));
    }
}
