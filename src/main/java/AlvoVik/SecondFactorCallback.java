/*
 * Receives a second factor outcome: either the phone number list or an ErrorCode through onError.
 */
package AlvoVik;

import java.util.ArrayList;

/**
 * Callback of a second factor answer.
 */
public interface SecondFactorCallback {
    /**
     * @param phoneNumbers The user's phone numbers; null when the lookup was skipped.
     */
    void onPhoneNumbers(ArrayList<PhoneNumber> phoneNumbers);

    void onError(ErrorCode error);
}
