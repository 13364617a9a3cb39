/*
 * Drives customer verification, seamless start and data reads on an activated device into their
 * error events. It then feeds trading-workstation seamless links to startSeamless and checks the
 * event each query string yields.
 */
package AlvoVik;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.util.Date;

import org.junit.Test;

/** The flows' own error paths, and seamless authentication from a trading-workstation link. */
public class IbKeyFlowsTest extends IbKeyFixture {

    @Test
    public void customerVerificationSeamlessAndDataDeliveryErrors() {
        String serial = activate(PIN);
        server.requestCustomerVerification(serial);
        // With a pending verification request, code 999999 fails the HMAC check, and an empty PIN
        // gives NO_INPUT_PIN instead.
        ctx.custVerify(false, PIN, "999999", "security-info", "validation", rec);
        assertEquals("error:CV_103_HMAC_FAILED", rec.last());
        ctx.custVerify(false, "", "999999", "security-info", "validation", rec);
        assertEquals("error:NO_INPUT_PIN", rec.last());

        // A request dated four minutes back counts as expired, so the accepted age must be shorter
        // than that.
        ctx.startSeamless(false, server.requestSeamless(serial), new Date(System.currentTimeMillis() - 4 * 60000), rec);
        assertEquals("error:SEAMLESS_AUTH_EXPIRED", rec.last());
        ctx.startSeamless(false, "ibtwsrsa://sso.example/sso/Authenticator/1", new Date(), rec);
        assertEquals("error:INVALID_SEAMLESS_AUTH_URL", rec.last());

        ctx.initDataRead(false, "unknown", rec);
        assertEquals("error:NO_DATA_DELIVERY_MSG_FOUND", rec.last());
    }

    @Test
    public void seamlessFromATradingWorkstationLink() throws Exception {
        activate(PIN);
        String tws = "ibkey://seamless?challenge=1234&tokenSubtype=";
        // Each row holds a query tail and its expected event. tokenSubtype 1 needs a callback, 2
        // also needs a verifier, and the callback must use the ibtws scheme. The callback comes
        // back decoded, and a missing verifier prints as null.
        String[][] cases = {{"1&callback=" + URLEncoder.encode("ibtws://done", "UTF-8"), "seamless:1234:null:ibtws://done"},
                {"2&verifier=ABCD&callback=ibtws%3A%2F%2Fdone", "seamless:1234:ABCD:ibtws://done"},
                {"2&callback=ibtws%3A%2F%2Fdone", "error:SEAMLESS_FROM_TWS_NO_VERIFIER"},
                {"1", "error:SEAMLESS_FROM_TWS_INCOMPLETE"},
                {"1&callback=" + URLEncoder.encode("https://elsewhere.example/", "UTF-8"), "error:SEAMLESS_FROM_TWS_INVALID_CALLBACK"}};
        for (String[] c : cases) {
            ctx.startSeamless(false, tws + c[0], new Date(), rec);
            assertEquals(c[0], c[1], rec.last());
        }
    }
}
