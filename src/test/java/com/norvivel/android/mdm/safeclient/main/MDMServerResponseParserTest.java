package com.norvivel.android.mdm.safeclient.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.exceptions.MDMServerResponseException;

import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the connection rests on: how an answer is read, the queued answer and its token, and
 * its expiry.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MDMServerResponseParserTest {
    private Context context;
    private StandInFixture standIn;
    private MDMWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        standIn = new StandInFixture();
        wrapper = MDMWrapper.getInstance();
        wrapper.activate("https://127.0.0.1", StandInFixture.PASSWORD, StandInFixture.PAGE,
                String.valueOf(standIn.server.getPort()), null, null);
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    private JSONCursor settings() {
        return wrapper.getDB().find("server_url");
    }

    private MDMServerResponseException.Type connectExpectingFailure(MDMServerConnection connection) throws Exception {
        try {
            connection.connect(settings());
        } catch (MDMServerResponseException e) {
            return e.getType();
        }
        fail("connect() should have ended in MDMServerResponseException");
        return null;
    }

    @Test
    public void answerFieldsAreReadAndAbsentOnesKeepTheirDefaults() throws Exception {
        MDMServerParsedValues v = MDMServerResponseParser.parse(wrapper,
                "{\"status\":\"OK\",\"version\":\"6.14.00\",\"nc\":\"45\",\"pwd\":null,\"authToken\":\"\","
                        + "\"fileCommands\":[{\"command_id\":7,\"operation_id\":1,\"data\":\"C:\\\\x\"}],"
                        + "\"policies\":[{\"type\":\"wifi\",\"ssid\":\"w\"}],\"additionalInfo\":2,"
                        + "\"mandatory_app_policy\":[{\"f\":\"a\"}],\"disabled_flags\":33}", 3);
        assertEquals("6.14.00", v.version);
        assertEquals(45, v.nc);
        assertEquals(20, v.ncr);
        assertEquals("", v.pwd);
        assertEquals("", v.authToken);
        assertEquals(1, v.fileCommands.size());
        assertEquals("C:\\x", v.fileCommands.get(0).getString("data"));
        assertEquals("wifi", v.policies.get(0).getString("type"));
        assertEquals(Integer.valueOf(2), v.additionalInfo);
        assertEquals(33, v.disabled_flags);
        assertEquals(-1, v.enablemanualbackup);
        assertEquals("a", v.mandatory_app_policy.getJSONObject(0).getString("f"));
        assertNull(v.getApns());

        MDMServerParsedValues queued = MDMServerResponseParser.parse(wrapper,
                "{\"status\":\"QUEUED\",\"token\":\"t1\",\"expiration_seconds\":30}", 0);
        assertEquals("t1", queued.token);
        assertEquals(Long.valueOf(30), queued.expiration_seconds);

        try {
            MDMServerResponseParser.parse(wrapper, "Welcome", 0);
            fail("a body that is no JSON is a parsing error");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void queuedAnswerIsFetchedWithItsTokenAndAnUnknownTokenFallsBackToAFullPost() throws Exception {
        MDMServerConnection connection = new MDMServerConnection(wrapper);
        standIn.server.queueNextAnswers(1);
        assertEquals(MDMServerResponseException.Type.Queued, connectExpectingFailure(connection));
        assertNotNull(wrapper.getQueuedToken());
        assertTrue(wrapper.getQueuedTokenExpiration() > System.currentTimeMillis());

        // until the answer is flagged as ready, the client does not ask
        int asked = standIn.server.getRequests().size();
        assertEquals(MDMServerResponseException.Type.TooSoon, connectExpectingFailure(connection));
        assertEquals(asked, standIn.server.getRequests().size());

        // a manual connection fetches the answer with the token
        wrapper.getDB().setLong(Constants.Keys.LastManualForceConnect.name(), System.currentTimeMillis());
        connection.connect(settings());
        List<String> requests = standIn.server.getRequests();
        assertEquals("GET /mdm/mobile/async_response.php", requests.get(requests.size() - 1));
        assertNull(wrapper.getQueuedToken());
        assertEquals(0, wrapper.getQueuedTokenExpiration());

        // a token the server no longer knows: 409, then a full POST in the same call
        standIn.server.queueNextAnswers(1);
        assertEquals(MDMServerResponseException.Type.Queued, connectExpectingFailure(connection));
        standIn.server.forgetQueuedAnswers();
        wrapper.setQueuedAsyncResponse(1);
        connection.connect(settings());
        requests = standIn.server.getRequests();
        assertEquals("GET /mdm/mobile/async_response.php", requests.get(requests.size() - 2));
        assertEquals("POST /mdm/mobile/engine.php", requests.get(requests.size() - 1));
        assertNull(wrapper.getQueuedToken());

        // an expired token is not used: the next connection posts at once
        standIn.server.queueNextAnswers(1);
        assertEquals(MDMServerResponseException.Type.Queued, connectExpectingFailure(connection));
        wrapper.setQueuedTokenExpiration(System.currentTimeMillis() - 1);
        connection.connect(settings());
        requests = standIn.server.getRequests();
        assertEquals("POST /mdm/mobile/engine.php", requests.get(requests.size() - 1));
        assertEquals("POST /mdm/mobile/engine.php", requests.get(requests.size() - 2));
    }
}
