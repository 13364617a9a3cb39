package AlvoVik;

import java.util.Date;

/**
 * Seamless authentication: a challenge from a push URL or a TWS request, answered with the PIN.
 */
final class SeamlessAuthHandler {
    private final IbKeyContext session;
    private final ServerApi server;

    SeamlessAuthHandler(IbKeyContext session) {
        this.session = session;
        this.server = new ServerApi();
    }

    void startSeamless3(boolean debug, String url, Date sentAt, String uuid, SeamlessCallback l) {
        throw new UnsupportedOperationException();
    }

    void finishSeamless2(boolean debug, String pin, ResultListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
