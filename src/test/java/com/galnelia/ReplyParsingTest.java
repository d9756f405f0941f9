/*
 * Checks how GameApi.parseResponse turns a raw service reply into a Message, and how PayResult
 * reads a payment result string. A successful reply gives the caller's code as what and the
 * DataInfo JSON text as obj. A refused, unreadable or null reply gives what 0, with the Message
 * text, the raw body or a fixed text as obj.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.galnelia.api.GameApi;
import com.galnelia.util.PayResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplyParsingTest {

    @Test
    public void serviceRepliesBecomeMessagesByTheirOutcome() {
        Message data = GameApi.parseResponse("{\"Success\":true,\"Message\":\"\",\"DataInfo\":[{\"a\":1}]}", 3);
        assertEquals(3, data.what);
        assertEquals("[{\"a\":1}]", data.obj);

        Message refused = GameApi.parseResponse("{\"Success\":false,\"Message\":\"no\",\"DataInfo\":\"\"}", 3);
        assertEquals(0, refused.what);
        assertEquals("no", refused.obj);

        Message garbled = GameApi.parseResponse("<html>busy</html>", 3);
        assertEquals(0, garbled.what);
        assertEquals("<html>busy</html>", garbled.obj);

        Message none = GameApi.parseResponse(null, 3);
        assertEquals(0, none.what);
        assertEquals("服务器请求失败！", none.obj);
    }

    @Test
    public void payResultReadsStatusAndResultBetweenBraces() {
        // The memo part after result must not leak into getResult, and the quotes and semicolons
        // inside result's braces are kept as given.
        PayResult result = new PayResult("resultStatus={9000};result={partner=\"1\";total_fee=\"10\"};memo={ok}");
        assertEquals("9000", result.getResultStatus());
        assertEquals("partner=\"1\";total_fee=\"10\"", result.getResult());
    }
}
