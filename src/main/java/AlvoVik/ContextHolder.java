package AlvoVik;

/**
 * Holds the context it was created for.
 */
final class ContextHolder {
    private final IbKeyContext session;

    ContextHolder(IbKeyContext session) {
        this.session = session;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
