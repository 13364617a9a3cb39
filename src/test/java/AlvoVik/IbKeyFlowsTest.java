package AlvoVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class IbKeyFlowsTest extends IbKeyFixture {

    @Test
    public void customerVerificationAnswersTheCode() {
        String serial = activate(PIN);
        String code = server.requestCustomerVerification(serial);
        ctx.custVerify2(false, PIN, code, "security-info", "validation", rec);
        assertEquals("result:true", rec.last());
        server.requestCustomerVerification(serial);
        ctx.custVerify2(false, PIN, "999999", "security-info", "validation", rec);
        assertEquals("error:CV_103_HMAC_FAILED", rec.last());
        ctx.custVerify2(false, "", code, "security-info", "validation", rec);
        assertEquals("error:NO_INPUT_PIN", rec.last());
    }

    @Test
    public void seamlessAuthentication() throws Exception {
        String serial = activate(PIN);
        ctx.startSeamless2(false, server.requestSeamless(serial), new Date(), rec);
        assertTrue(rec.last().matches("seamless:\\d{6}:null:null"));
        ctx.finishSeamless(false, PIN, rec);
        assertEquals("result:true", rec.last());

        ctx.startSeamless2(false, server.requestSeamless(serial), new Date(System.currentTimeMillis() - 4 * 60000), rec);
        assertEquals("error:SEAMLESS_AUTH_EXPIRED", rec.last());
        ctx.startSeamless2(false, "ibtwsrsa://sso.example/sso/Authenticator/1", new Date(), rec);
        assertEquals("error:INVALID_SEAMLESS_AUTH_URL", rec.last());

        String tws = "ibkey://seamless?challenge=1234&tokenSubtype=";
        String[][] cases = {{"1&callback=" + URLEncoder.encode("ibtws://done", "UTF-8"), "seamless:1234:null:ibtws://done"},
                {"2&verifier=ABCD&callback=ibtws%3A%2F%2Fdone", "seamless:1234:ABCD:ibtws://done"},
                {"2&callback=ibtws%3A%2F%2Fdone", "error:SEAMLESS_FROM_TWS_NO_VERIFIER"},
                {"1", "error:SEAMLESS_FROM_TWS_INCOMPLETE"},
                {"1&callback=" + URLEncoder.encode("https://elsewhere.example/", "UTF-8"), "error:SEAMLESS_FROM_TWS_INVALID_CALLBACK"}};
        for (String[] c : cases) {
            ctx.startSeamless2(false, tws + c[0], new Date(), rec);
            assertEquals(c[0], c[1], rec.last());
        }
    }

    @Test
    public void recoveryAfterDataLoss() throws Exception {
        ctx.checkRecoveryEligibility2(false, rec);
        assertEquals("eligible:false", rec.last());
        String serial = activate(PIN);
        ctx.checkRecoveryEligibility2(false, rec);
        assertEquals("eligible:true", rec.last());

        ctx.resetActivationData2(false);
        platform.setString("PROD_BACKUP_URL", server.url());
        ctx.startRecovery2(false, USER, PASSWORD, rec);
        assertEquals("result:true", rec.last());
        ctx.finishRecovery2(false, server.activationCode, "2468", rec);
        assertEquals("result:true", rec.last());
        assertTrue(server.acceptResponse(serial, "123456", generate("2468", "123456").substring(9)));
        assertEquals(1, server.serials().size());
    }

    @Test
    public void uuidRecoveryAfterTheAppIdChanged() throws Exception {
        String serial = activate(PIN);
        platform.appId = "android-id-2";
        ctx = new IbKeyContext(Environment.PROD, platform);
        assertTrue(ctx.checkUuidStatus(false));
        platform.setString("PROD_BACKUP_URL", server.url());
        ctx.startUuidRecovery(false, USER, PASSWORD, rec);
        assertEquals("result:true", rec.last());
        ctx.finishRecovery2(false, server.activationCode, PIN, rec);
        assertEquals("result:true", rec.last());
        assertTrue(server.acceptResponse(serial, "123456", generate(PIN, "123456").substring(9)));
        ctx.clearUuid(false, PIN, rec);
        assertEquals("result:true", rec.last());
    }

    @Test
    public void reportStoresTheAccountData() throws Exception {
        String serial = activate(PIN);
        assertTrue(ctx.isReportDue(false, platform));
        server.accounts.put("BANKING_AVAILABLE", true).put("DIRECT_DEBIT_AVAILABLE", "false")
                .put("DEBIT_CARDS", new JSONArray().put(new JSONObject().put("PRN", "42"))).put("DC_MERCHANTS", new JSONArray());
        ctx.reportToServer2(false, PIN, rec);
        assertEquals("report:true:42:0:true:false:false", rec.last());
        assertEquals("true", platform.getString("BANKING_AVAILABLE"));
        assertTrue(platform.getString("DEBIT_CARDS").contains("42"));
        assertNotNull(platform.getString("LAST_REPORTED_AT"));
        assertEquals(platform.getUuid(), server.pushToken(serial));
        assertFalse(ctx.isReportDue(false, platform));
        ctx.resetReportTime2();
        assertTrue(ctx.isReportDue(false, platform));
    }

    @Test
    public void dataDeliveryReadsTheMessageAndCompletes() {
        String serial = activate(PIN);
        ctx.initDataRead2(false, "unknown", rec);
        assertEquals("error:NO_DATA_DELIVERY_MSG_FOUND", rec.last());
        ctx.initDataRead2(false, server.deliverData(serial, "new-password"), rec);
        String challenge = rec.last().substring(7);
        assertTrue(challenge.matches("\\d{6}"));
        ctx.completeDataRead2(false, generate(PIN, challenge).substring(9), rec);
        assertEquals("account:" + USER + ":new-password", rec.last());
    }
}
