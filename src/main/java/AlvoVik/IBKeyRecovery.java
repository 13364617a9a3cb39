package AlvoVik;

/**
 * Recovery of an activation after data loss or a changed UUID.
 */
final class IBKeyRecovery {
    private final IbKeyContext session;
    private final ServerApi server;

    IBKeyRecovery(IbKeyContext session) {
        this.session = session;
        this.server = new ServerApi();
    }

    void checkRecoveryEligibility3(boolean debug, String uuid, EligibilityCallback l) {
        throw new UnsupportedOperationException();
    }

    void startRecovery3(boolean debug, boolean verbose, String username, String password, String uuid, Environment env,
                        Platform p, StorageHelper prefs, Bridge bridge, ResultListener l) {
        throw new UnsupportedOperationException();
    }

    void validateRecovery2(boolean debug, String pin, String uuid, String activationCode, Platform p, StorageHelper prefs,
                           Bridge bridge, ResultListener l) {
        throw new UnsupportedOperationException();
    }

    void startUUIDRecovery2(boolean debug, boolean verbose, String username, String password, String uuid, Environment env,
                            Platform p, StorageHelper prefs, ResultListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
