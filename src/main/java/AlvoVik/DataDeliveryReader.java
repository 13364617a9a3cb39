package AlvoVik;

/**
 * Reads a data delivery (new password) message and completes it.
 */
final class DataDeliveryReader {
    private final IbKeyContext session;
    private final ServerApi server;

    DataDeliveryReader(IbKeyContext session) {
        this.session = session;
        this.server = new ServerApi();
    }

    void initDataRead3(boolean debug, String sessionId, StringCallback l) {
        throw new UnsupportedOperationException();
    }

    void completeDataRead3(boolean debug, String response, AccountCallback l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
