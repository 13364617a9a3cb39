/*
 * Exercises activation against the fixture's context and local server by reading the newest
 * recorded event. It checks which event activate reports for each set of second-factor types the
 * server offers, and how second-factor answers and phone data are checked. It also checks that
 * activateFinish stores the keys under the PIN and that a second user can join by SMS.
 */
package AlvoVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class IbKeyActivationTest extends IbKeyFixture {
    /** An SRP_INIT reply with other SRP parameters, which makes the library sign in again with them. */
    private static final String OTHER_SRP = "{\"hash\":\"SHA-256\",\"N\":\"" + SrpSession.defaultGroup.modulus
            + "\",\"g\":\"2\",\"proto\":\"SRP-6a\"}";

    @Test
    public void activateReportsTheSecondFactorOrThePhones() {
        ctx.activate(false, USER, PASSWORD, rec);
        assertEquals("phones:[]", rec.last());
        // Makes only the next SRP_INIT reply carry other SRP parameters; activate is expected to
        // sign in again with them and still end at the phone list.
        server.answerNext("SRP_INIT", OTHER_SRP);
        ctx.activate(false, USER, PASSWORD, rec);
        assertEquals(Arrays.asList("phones:[]", "phones:[]"), rec.events);

        // With two types offered, activate asks for a choice, reported in the order SWCR, IBTK.
        server.secondFactorTypes.addAll(Arrays.asList("5", "6"));
        ctx.activate(false, USER, PASSWORD, rec);
        assertEquals("types:[SWCR, IBTK]", rec.last());

        // With dynamicAuthenticator on, each single type code below leads straight to its own
        // callback instead of a list; each row pairs the code with the expected start of the
        // event.
        server.dynamicAuthenticator = true;
        String[][] single = {{"6", "result:true"}, {"3", "bingo:" + server.base() + "Bingo;jsessionid="},
                {"4.1", "authenticator:true"}, {"5.1", "challenge:SWCR_5_1:"}, {"4.2", "sms:true"}};
        for (String[] t : single) {
            server.secondFactorTypes.clear();
            server.secondFactorTypes.add(t[0]);
            ctx.activate(false, USER, PASSWORD, rec);
            assertTrue(t[0] + " " + rec.last(), rec.last().startsWith(t[1]));
        }
    }

    @Test
    public void secondFactorAnswersAreChecked() {
        server.secondFactorTypes.addAll(Arrays.asList("5", "6"));
        ctx.activate(false, USER, PASSWORD, rec);
        ctx.chooseSecondFactor(false, SecondFactorType.SWCR, rec);
        assertTrue(rec.last().matches("challenge:SWCR:\\d{4} \\d{4}"));
        // Reports SECOND_FACTOR_AUTH_FAILED for a wrong answer but keeps the session, because the
        // right answer is accepted afterwards.
        ctx.secondFactor(false, "wrong", SecondFactorType.SWCR, rec);
        assertEquals("error:SECOND_FACTOR_AUTH_FAILED", rec.last());
        ctx.secondFactor(false, server.tokenAnswer, SecondFactorType.SWCR, rec);
        assertEquals("phones:[]", rec.last());

        ctx.chooseSecondFactor(false, SecondFactorType.IBTK, rec);
        // The lowercased answer is still accepted, so the IBTK answer is expected to be compared
        // without regard to case.
        ctx.submitSecondFactor(false, server.tokenAnswer.toLowerCase(), rec);
        assertEquals("phones:[]", rec.last());
    }

    @Test
    public void sendCellPhoneDataRegistersThePhone() {
        ctx.activate(false, USER, PASSWORD, rec);
        // The dashed number is expected back with its country and digits only, and the next
        // activate lists it with its phone type.
        ctx.sendCellPhoneData(false, "555-123-4567", PhoneType.MOBILE_WORK, "US", rec);
        assertEquals("phone:true:true:US 5551234567", rec.last());
        ctx.activate(false, USER, PASSWORD, rec);
        assertEquals("phones:[US 5551234567 (MOBILE_WORK)]", rec.last());
    }

    @Test
    public void activateFinishSavesTheKeysUnderThePin() {
        ctx.activate(false, USER, PASSWORD, rec);
        // A wrong code fails with SE_SMS_NOT_VALIDATED; the right one activates, hands the PIN to
        // the platform and makes generate work with it.
        ctx.activateFinish(false, "000000", PIN, rec);
        assertEquals("error:SE_SMS_NOT_VALIDATED", rec.last());
        ctx.activateFinish(false, server.activationCode, PIN, rec);
        assertEquals("result:true", rec.last());
        assertTrue(IbKeyContext.isAppActivatedLite(false, platform));
        assertEquals(PIN, platform.savedPin);
        assertTrue(generate(PIN, "123456").startsWith("response:"));

        ctx.activate(false, USER, PASSWORD, rec);
        // A repeat activation is expected to finish without an activation code and rekey under the
        // new PIN.
        ctx.activateFinish(false, null, "2468", rec);
        assertEquals("result:true", rec.last());
        assertTrue(generate("2468", "123456").startsWith("response:"));
    }

    @Test
    public void additionalUserJoinsWithSms() throws Exception {
        // Activates the device first, then limits the added user to one second-factor type and
        // other SRP parameters. That user gets a non-dynamic SMS offer and joins with the last SMS
        // code and the device PIN.
        String serial = activate(PIN);
        server.addUser("carol", "carol-pass");
        server.secondFactorTypes.add("4.2");
        server.answerNext("SRP_INIT", OTHER_SRP);
        ctx.addAdditionalUser(false, "carol", "carol-pass", rec);
        assertEquals("sms:false", rec.last());
        ctx.additionalUserFinishWithSms(false, server.lastSms(), PIN, rec);
        assertEquals("result:true", rec.last());
        assertEquals(Arrays.asList(USER, "carol"), server.device(serial).users);
    }
}
