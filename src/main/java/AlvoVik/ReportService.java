package AlvoVik;

/**
 * Periodic report to the server, which answers with the account and feature data.
 */
final class ReportService {
    private final IbKeyContext session;
    private final ServerApi server;

    ReportService(IbKeyContext session) {
        this.session = session;
        this.server = new ServerApi();
    }

    void reportToServer3(boolean debug, String pin, String uuid, AccountDataListener l) {
        throw new UnsupportedOperationException();
    }

    boolean isReportNeeded(boolean debug, Platform p) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
