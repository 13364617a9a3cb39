/*
 * Keeps one IbKeyContext for its whole life and refuses cloning with CloneNotSupportedException.
 */
package AlvoVik;

/**
 * Holds the context it was created for.
 */
final class SessionState {
    private final IbKeyContext session;

    SessionState(IbKeyContext session) {
        this.session = session;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
