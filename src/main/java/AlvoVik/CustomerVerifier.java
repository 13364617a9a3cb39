package AlvoVik;

/**
 * Answers a customer verification request.
 */
final class CustomerVerifier {
    private final IbKeyContext session;
    private final ServerApi server;

    CustomerVerifier(IbKeyContext session) {
        this.session = session;
        this.server = new ServerApi();
    }

    void custVerify3(boolean debug, boolean verbose, String code, String uuid, String customerToken, String securityInfo, String pin, ResultListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
