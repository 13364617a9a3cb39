package AlvoVik;

import java.util.ArrayList;

/**
 * Callback of the login steps (activation, additional user): reports the second factor the
 * server asks for, or the user's phone numbers once no second factor is needed.
 *
 * @see ResultListener
 */
public interface LoginCallback extends ResultListener {
    /**
     * Several second factor types are enabled; the caller picks one for chooseSecondFactor.
     */
    void onSecondFactorTypes(ArrayList<SecondFactorType> types);

    void onBingoImage(boolean hasDynamicAuthenticator, String challenge, String imageUrl);

    void onAuthenticatorAvailable(boolean hasDynamicAuthenticator);

    void onChallenge(boolean hasDynamicAuthenticator, String challenge, SecondFactorType type);

    void onSmsAvailable(boolean hasDynamicAuthenticator);

    void onPhoneNumbers(ArrayList<PhoneNumber> phoneNumbers);
}
