package AlvoVik;

/**
 * Reads a data delivery (new password) message: the init step fetches the message, which carries
 * a challenge, for a session id; the complete step sends the answer and receives the account and
 * its data. Both steps run in this handler's server session.
 */
final class DataDeliveryReader {
    private static final String TAG = "IBKey DataDelivery";
    private final IbKeyContext session;
    private final ServerApi server;

    DataDeliveryReader(IbKeyContext session) {
        this.session = session;
        this.server = new ServerApi();
    }

    void initDataRead(boolean debug, String sessionId, StringCallback l) {
        Platform platform = session.platform;
        try {
            if (debug) platform.log(TAG, 1, "initDataRead() called");
            if (!IBKeyCore.checkNetwork(platform, l) || !IBKeyCore.runInit(debug, "DATA_DELIVERY", platform, server, session, l)) return;
            String response = server.initDataDelivery(debug, sessionId, session.mgmtUrl, platform);
            if (session.hasErrorInResponse(response)) {
                platform.log(TAG, 4, "data delivery response: " + response);
                l.onResponse(IbKeyContext.mapErrorCode(session.getErrorFromResponse(response)));
                return; }
            String message = ServerApi.extractValue(response, "MESSAGE", platform);
            if (IBKeyCore.hasText(message)) l.onString(message);
            else l.onResponse(ErrorCode.NO_DATA_DELIVERY_MSG_FOUND);
        } catch (Exception exception) {
            platform.log(TAG, 4, "initDataRead() hit an exception in execution");
            platform.logError(TAG, "Exception: ", exception);
            l.onResponse(ErrorCode.ERROR);
        }
    }

    /**
     * @param response The answer to the message's challenge (generate with the PIN).
     */
    void completeDataRead(boolean debug, String response, AccountCallback l) {
        Platform platform = session.platform;
        if (debug) platform.log(TAG, 1, "completeDataRead() called");
        if (!IBKeyCore.checkNetwork(platform, l)) return;
        String reply = server.completeDataDelivery(debug, response, session.mgmtUrl, platform);
        if (session.hasErrorInResponse(reply)) {
            platform.log(TAG, 4, "data delivery response: " + reply);
            l.onResponse(IbKeyContext.mapErrorCode(session.getErrorFromResponse(reply)));
            return; }
        l.onAccount(ServerApi.extractValue(reply, "ACCOUNT", platform), ServerApi.extractValue(reply, "DATA", platform));
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
