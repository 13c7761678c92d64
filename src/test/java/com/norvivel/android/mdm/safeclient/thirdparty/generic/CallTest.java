package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the policy classes rest on: how a parameter is read, and how failures and results
 * make the per-action result.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private static Call call(String parameters) throws Exception {
        Payload payload = Payload.fromName("generic-mdm", MDMWrapper.getInstance(), new JSONObject());
        JSONObject result = new JSONObject().put("ref", "r1");
        return new Call(payload, result, "f", new JSONObject(parameters));
    }

    @Test
    public void parametersAreReadAsThePolicyClassesExpect() throws Exception {
        Call call = call("{\"name\":\"a\",\"none\":null,\"list\":[\"x\",\"y\"],\"csv\":\" p , ,q\",\"n\":\"7\"}");
        assertNull(call.getS("missing"));
        assertNull(call.getS("none"));
        assertNull(call.optS("none"));
        assertTrue(call.has("none"));
        assertFalse(call.contains("none"));
        assertEquals(7, call.getI("n"));
        assertFalse(call.getB("missing"));
        assertEquals(Arrays.asList("x", "y"), call.getArray(call.getS("list")));
        assertEquals(Arrays.asList("p", "q"), call.getArray(call.getS("csv")));
        assertEquals(Arrays.asList("x", "y"), call.getStringArray("list"));
        assertTrue(call.is("f"));
    }

    @Test
    public void failuresStayAndMakeTheResult() throws Exception {
        Call plain = call("{}");
        // nothing set counts as done
        JSONObject done = plain.buildResult();
        assertEquals("r1", done.getString("ref"));
        assertEquals("success", done.getString("status"));
        assertFalse(done.has("message"));

        Call call = call("{}");
        assertFalse(call.mustBeTrue(false));
        call.mustBeTrue(true);
        call.mustBeZero(0);
        assertEquals("failure", call.buildResult().getString("status"));

        call.setFailure(Call.ErrorTag.SecurityException, "denied");
        assertEquals("SecurityException: denied", call.buildResult().getString("message"));
        call.setSuccess("true");
        assertEquals("success", call.buildResult().getString("status"));
        assertEquals("true", call.buildResult().getString("message"));
    }
}
