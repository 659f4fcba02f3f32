/*
 * Checks the signs and URLs built by the request classes. Each expected sign is an MD5 computed
 * here over the expected parameter string followed by the secret. The server base is set through a
 * system property before BaseRequest.init. The oid read from EventTracker after reset is part of
 * every sign and URL.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signs and URLs of the pre-order, the trace and the order query; the order log's URL. */
@RunWith(RobolectricTestRunner.class)
public class RequestSignTest {
    /**
     * The tests only build URLs from this base; none of them sends a request.
     */
    private static final String SERVER = "http://127.0.0.1:9";
    private String oid;

    @Before
    public void pointAtServer() {
        // The property has to be set before init for the URLs below to start with SERVER.
        System.setProperty(BaseRequest.SERVER_PROPERTY, SERVER);
        BaseRequest.init();
        EventTracker.getInstance().reset();
        // Read after reset, so the expected signs use the same oid the requests put in.
        oid = EventTracker.getInstance().oid;
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes; sign 1 keeps the BigInteger positive, and
     * %032x pads with zeros, so a digest starting with byte 0x0f still gives 32 digits.
     */
    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void preOrderSignsTheOrderWithTheOperationIdAndSendsItAll() throws Exception {
        PreOrderParams params = new PreOrderParams();
        params.setAppId("supertank");
        params.setCpOrderId("game 1+1");
        params.setReceivableAmount(10);
        params.setCurrency("USD");
        params.setCountryCode("US");
        String sign = params.buildSign("s3cret");
        // The sign covers only these fields plus oid, in this order, with the secret appended
        // without a separator; cpOrderId goes in raw, and the amount 10 appears as "10.0".
        assertEquals(md5("appId=supertank&cpOrderId=game 1+1&receivableAmount=10.0&currency=USD&countryCode=US&oid="
                + oid + "s3cret"), sign);
        params.setSign(sign);

        Uri url = Uri.parse(params.toUrl());
        assertEquals(SERVER + "/api/order/preorder.htm", url.toString().substring(0, url.toString().indexOf('?')));
        // "game 1+1" comes back unchanged from the parsed URL, so its space and plus sign survive
        // the query encoding.
        assertEquals("game 1+1", url.getQueryParameter("cpOrderId"));
        assertEquals(oid, url.getQueryParameter("oid"));
        assertEquals(sign, url.getQueryParameter("sign"));
        assertEquals(null, url.getQueryParameter("cyToken"));
        // cpUserId is the first query parameter, although it is not set here.
        assertEquals("cpUserId", url.getQueryParameterNames().iterator().next());
    }

    @Test
    public void traceSignsTheChannelAndGoesToTheTracePath() throws Exception {
        TraceRequest trace = new TraceRequest();
        trace.setAppId("supertank");
        trace.setCyOrderId("CY42");
        trace.setReceivableAmount(0.99);
        trace.setCurrency("USD");
        trace.setCountryCode("US");
        trace.setChannelId("7");
        trace.setCyUserId("u1");
        trace.setChannelUseType("user_click");
        String sign = trace.buildSign("s3cret");
        assertEquals(md5("appId=supertank&cyOrderId=CY42&receivableAmount=0.99&currency=USD&countryCode=US&channelId=7&oid="
                + oid + "s3cret"), sign);
        trace.setSign(sign);

        Uri url = Uri.parse(trace.toUrl());
        assertEquals("/api/order/trace.htm", url.getPath());
        assertEquals("CY42", url.getQueryParameter("cyOrderId"));
        assertEquals("u1", url.getQueryParameter("cyUserId"));
        assertEquals("user_click", url.getQueryParameter("channelUseType"));
        assertEquals(sign, url.getQueryParameter("sign"));
    }

    @Test
    public void queryCarriesTheCyOrderIdAsOrderIdAndTheOperationIdAsOid() throws Exception {
        OrderQueryParams query = new OrderQueryParams();
        // The values go in crosswise: the URL's orderId carries "CY42" and its oid carries the
        // tracker's oid, as the test name says.
        query.setOid("CY42");
        query.setOrderId(oid);
        query.setAppId("supertank");
        query.setSign(query.buildSign("s3cret"));

        Uri url = Uri.parse(query.toUrl());
        assertEquals("/api/order/query.htm", url.getPath());
        assertEquals("CY42", url.getQueryParameter("orderId"));
        assertEquals(oid, url.getQueryParameter("oid"));
        // The query sign covers only orderId and oid, then the secret.
        assertEquals(md5("orderId=CY42&oid=" + oid + "s3cret"), url.getQueryParameter("sign"));
        assertEquals(null, url.getQueryParameter("serialId"));
    }

    @Test
    public void orderLogUrlIsItsPathOnTheServer() {
        // The log request's URL is its path alone, with no query string.
        assertEquals(SERVER + "/api/order/log.htm", new OrderLogRequest("{}").toUrl());
    }
}
