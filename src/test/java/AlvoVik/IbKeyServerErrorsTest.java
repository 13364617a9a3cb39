/*
 * Maps server replies and conditions to activation error codes. It covers scripted replies for
 * single steps, wrong users and passwords, server flags, network state and a missing backup URL.
 * It then tests a redirect to a second server and key parameters without a modulus or exponent.
 */
package AlvoVik;

import static org.junit.Assert.assertEquals;

import AlvoVik.stub.AuthenticatorServer;

import org.junit.Test;

public class IbKeyServerErrorsTest extends IbKeyFixture {

    private String activateAs(String user, String password) {
        ctx.activate(false, user, password, rec);
        return rec.last();
    }

    @Test
    public void loginFailuresGiveTheirErrorCodes() {
        // Each row holds a step, a reply and the expected code; answerNext is expected to replace
        // only the next reply of that step, because later calls get normal replies. Both ERROR and
        // error keys are read, and ERROR_CD maps to SERVER_ERROR.
        String[][] told = {{"SRP_INIT", "{\"ERROR\":\"LOCKED_OUT\"}", "SE_USER_LOCKED_OUT"},
                {"SRP_INIT", "{\"error\":\"WEB_SERVER_ERROR\"}", "SE_WEB_SERVER_ERROR"},
                {"SRP_INIT", "{\"ERROR_CD\":\"17\"}", "SERVER_ERROR"},
                {"COMPLETEAUTH", "<html>busy</html>", "INVALID_JSON_RESPONSE"},
                {"COMPLETEAUTH", "{\"M2\":\"0000000000000000000000000000000000000000\"}", "CLIENT_SERVER_M2_MISMATCH"},
                {"INIT", "{\"ERROR\":\"APP_NOT_CURRENTLY_ACTIVE\"}", "APP_NOT_ACTIVE"}};
        for (String[] t : told) {
            server.answerNext(t[0], t[1]);
            assertEquals(t[0], "error:" + t[2], activateAs(USER, PASSWORD));
        }
        assertEquals("error:SE_UNKNOWN_USER", activateAs("mallory", PASSWORD));
        // Failed passwords count across calls: the first two give M1_REJECTED and the third
        // MAX_LOGINS_REACHED.
        assertEquals("error:M1_REJECTED", activateAs(USER, "wrong"));
        assertEquals("error:M1_REJECTED", activateAs(USER, "wrong"));
        assertEquals("error:MAX_LOGINS_REACHED", activateAs(USER, "wrong"));

        server.userAllowed = "1";
        assertEquals("error:USER_NOT_ALLOWED", activateAs(USER, PASSWORD));
        server.minVersion = "2.0";
        assertEquals("error:SERVER_INVALID_VERSION", activateAs(USER, PASSWORD));
        platform.reachable = false;
        assertEquals("error:NO_NETWORK_CONNECTIVITY", activateAs(USER, PASSWORD));
        platform.reachable = true;
        platform.removeKey("PROD_BACKUP_URL");
        // Without PROD_BACKUP_URL only the PROD host is left, and that host fails locally.
        assertEquals("error:HTTP_CONNECTION_FAILED", activateAs(USER, PASSWORD));
    }

    @Test
    public void redirectAndMissingRsaKey() throws Exception {
        AuthenticatorServer other = new AuthenticatorServer(USER, "other-pass");
        server.redirectTo = other.url();
        // Sign-in with the second server's password succeeds, so activate is expected to follow
        // redirectTo.
        assertEquals("phones:[]", activateAs(USER, "other-pass"));
        other.stop();

        server.redirectTo = null;
        activateAs(USER, PASSWORD);
        // An INIT reply holding only VALID_VERSION still lets activation reach the phone list.
        server.answerNext("INIT", "{\"VALID_VERSION\":true}");
        assertEquals("phones:[]", activateAs(USER, PASSWORD));
        // Empty MODULUS and EXPONENT values make activateFinish stop with
        // MISSING_MODULUS_OR_EXPONENT.
        server.answerNext("GET_PARAMS", "{\"ALGO\":\"" + AuthenticatorServer.SUITE
                + "\",\"MODULUS\":\"\",\"EXPONENT\":\"\",\"HASH_ALGO\":\"SHA-1\",\"CHALLENGE\":\"12\"}");
        ctx.activateFinish(false, null, PIN, rec);
        assertEquals("error:MISSING_MODULUS_OR_EXPONENT", rec.last());
    }
}
