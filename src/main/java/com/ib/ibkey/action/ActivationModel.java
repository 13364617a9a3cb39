/*
 * Drives one user's IB Key activation through the library's IbKeyContext, which it takes from the
 * provider on each call. login starts the flow, and the Login callback turns every library event
 * into an ActionResult for the page's ResultListener. chooseSecondFactor, submitSecondFactor and
 * sendPhone answer the server's second-factor questions, and finish stores the keys. The
 * additionalUser flag set by login is the state shared between calls: it decides which finish
 * calls run, so login has to come before finish.
 */
package com.ib.ibkey.action;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyContext;
import AlvoVik.LoginCallback;
import AlvoVik.SecondFactorCallback;
import AlvoVik.SecondFactorType;
import AlvoVik.StatusListener;

import android.graphics.Bitmap;

import com.ib.ibkey.action.listener.ResultListener;
import com.ib.ibkey.contact.PhoneNumber;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The activation flow of one user; createSecondFactor turns a second-factor event of the library
 * into a SecondFactorResult.
 */
public abstract class ActivationModel extends IbKeyModel {

    private final ModelProvider provider;
    private final String userId;
    /**
     * Stays false until login sets it, so finish without a prior login uses the activate calls.
     */
    private boolean additionalUser;

    protected ActivationModel(ModelProvider provider, String userId) {
        this.provider = provider;
        this.userId = userId;
    }

    protected abstract SecondFactorResult createSecondFactor(SecondFactorType type, String username, String challenge);

    public String getUserId() {
        return userId;
    }

    /**
     * Signs the user in: activation, or adding a user to an activated device.
     */
    public void login(String password, boolean additionalUser, ResultListener listener) {
        this.additionalUser = additionalUser;
        if (additionalUser) {
            provider.getContext().addAdditionalUser(IbKeyContext.debugEnabled, userId, password, new Login(listener));
        } else {
            provider.getContext().activate(IbKeyContext.debugEnabled, userId, password, new Login(listener));
        }
    }

    public void chooseSecondFactor(SecondFactorType type, ResultListener listener) {
        // A new Login wraps the new listener, so the events after this choice reach it and not the
        // listener given to login.
        provider.getContext().chooseSecondFactor(IbKeyContext.debugEnabled, type, new Login(listener));
    }

    /**
     * Answers the second factor; without a type the library uses the one it asked for.
     */
    public void submitSecondFactor(SecondFactorType type, String response, final ResultListener listener) {
        // The library answers a submitted factor with a phone list or an error, and both reach the
        // listener as an ActionResult.
        final SecondFactorCallback callback = new SecondFactorCallback() {
            @Override
            public void onPhoneNumbers(ArrayList<AlvoVik.PhoneNumber> phoneNumbers) {
                listener.onResult(phoneList(phoneNumbers));
            }

            @Override
            public void onError(ErrorCode error) {
                listener.onResult(new ActionResult(error));
            }
        };
        if (type != null) {
            provider.getContext().secondFactor(IbKeyContext.debugEnabled, response, type, callback);
        } else {
            provider.getContext().submitSecondFactor(IbKeyContext.debugEnabled, response, callback);
        }
    }

    public void sendPhone(PhoneNumber phone, final ResultListener listener) {
        provider.getContext().sendCellPhoneData(IbKeyContext.debugEnabled, phone.getNumber(), phone.getPhoneType().getApiType(), phone.getLocale(), new StatusListener() {
            @Override
            public void onStatus(boolean success, boolean isCompleted, String status) {
                // The result carries no error, so isSuccess is true even when success is false;
                // the page has to read phoneSet, isValidPhone and formattedNumber.
                listener.onResult(new SendPhoneResult(null).put("phoneSet", success).put("isValidPhone", isCompleted).put("formattedNumber", status));
            }

            @Override
            public void onResponse(ErrorCode error) {
                listener.onResult(new SendPhoneResult(error));
            }
        });
    }

    /**
     * Stores the keys under the PIN; a null activation code skips its check, sms answers an SMS
     * second factor with the code.
     */
    public void finish(boolean sms, String activationCode, String pin, ResultListener listener) {
        final IbKeyContext context = provider.getContext();
        final AlvoVik.ResultListener result = toLibraryListener(listener);
        final boolean d = IbKeyContext.debugEnabled;
        // additionalUser from the last login picks the call family, and sms picks the WithSms
        // variant, e.g. an added user with an SMS code goes to additionalUserFinishWithSms.
        if (additionalUser) {
            if (sms) context.additionalUserFinishWithSms(d, activationCode, pin, result);
            else context.additionalUserFinish(d, activationCode, pin, result);
        } else {
            if (sms) context.activateFinishWithSms(d, activationCode, pin, result);
            else context.activateFinish(d, activationCode, pin, result);
        }
    }

    /**
     * A null list yields phones:null; otherwise each library number is rebuilt as a PhoneNumber to
     * map its API type, and its entry uses the locale as countryCode, the type's enum name as
     * phoneType and its toString as label.
     */
    private static ActionResult phoneList(ArrayList<AlvoVik.PhoneNumber> phoneNumbers) {
        JSONArray phones = null;
        if (phoneNumbers != null) {
            phones = new JSONArray();
            for (AlvoVik.PhoneNumber p : phoneNumbers) {
                PhoneNumber phone = new PhoneNumber(p.getNumber(), p.getCountryCode(), PhoneNumber.PhoneType.fromApiType(p.getType()));
                phones.put(new ActionResult().put("number", phone.getNumber()).put("countryCode", phone.getLocale())
                        .put("phoneType", phone.getPhoneType().name()).put("label", phone.getPhoneType().toString()).toJson());
            }
        }
        return new ActionResult().put("event", "phoneNumbers").put("phones", phones);
    }

    /**
     * The library's login events as results for the page.
     */
    private class Login implements LoginCallback {

        private final ResultListener listener;

        Login(ResultListener listener) {
            this.listener = listener;
        }

        /**
         * The subclass builds the base result; url is added only when present, so the page then
         * sees no url key rather than a null one.
         */
        private void secondFactor(SecondFactorType type, boolean hasDynamicAuthenticator, String challenge, String url) {
            SecondFactorResult result = createSecondFactor(type, userId, challenge);
            result.put("hasDynamicAuthenticator", hasDynamicAuthenticator);
            if (url != null) result.put("url", url);
            listener.onResult(result);
        }

        @Override
        public void onSecondFactorTypes(ArrayList<SecondFactorType> types) {
            // Each offered type is sent as its getValue, in the order the library gives them.
            JSONArray values = new JSONArray();
            for (SecondFactorType type : types) values.put(type.getValue());
            listener.onResult(new ActionResult().put("event", "secondFactorTypes").put("types", values));
        }

        @Override
        public void onResult(boolean hasDynamicAuthenticator) {
            // A plain result without a challenge is reported as an IBTK second factor, just as the
            // other challenge-free callbacks map to SWTK and SMS.
            secondFactor(SecondFactorType.IBTK, hasDynamicAuthenticator, null, null);
        }

        @Override
        public void onBingoImage(boolean hasDynamicAuthenticator, String challenge, String imageUrl) {
            secondFactor(SecondFactorType.BINGO, hasDynamicAuthenticator, challenge, imageUrl);
        }

        @Override
        public void onAuthenticatorAvailable(boolean hasDynamicAuthenticator) {
            secondFactor(SecondFactorType.SWTK, hasDynamicAuthenticator, null, null);
        }

        @Override
        public void onChallenge(boolean hasDynamicAuthenticator, String challenge, SecondFactorType type) {
            secondFactor(type, hasDynamicAuthenticator, challenge, null);
        }

        @Override
        public void onSmsAvailable(boolean hasDynamicAuthenticator) {
            secondFactor(SecondFactorType.SMS, hasDynamicAuthenticator, null, null);
        }

        @Override
        public void onPhoneNumbers(ArrayList<AlvoVik.PhoneNumber> phoneNumbers) {
            listener.onResult(phoneList(phoneNumbers));
        }

        @Override
        public void onResponse(ErrorCode error) {
            listener.onResult(new ActionResult(error));
        }
    }

    /**
     * A second factor the server asks for: its type and challenge text for the page (this app has
     * no image to show, and the user is the model's).
     */
    public static class SecondFactorResult extends ActionResult {

        /**
         * A null type is stored as JSON null, so the secondFactorType key is still present.
         */
        public SecondFactorResult(SecondFactorType type, String userId, Bitmap image, String text) {
            put("event", "secondFactor").put("secondFactorType", (type != null) ? type.getValue() : null).put("challenge", text);
        }
    }

    /**
     * Outcome of registering a phone for SMS; a null error is success.
     */
    public static class SendPhoneResult extends ActionResult {

        public SendPhoneResult(ErrorCode error) {
            super(error);
        }
    }
}
