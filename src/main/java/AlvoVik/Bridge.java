package AlvoVik;

/**
 * File storage of the encrypted key record, through the platform's file methods.
 */
final class Bridge {

    private Platform backend;

    Bridge() {}

    void setBackend(Platform backend) {
        this.backend = backend;
    }

    /**
     * @return The first line of the named file, or null if it is missing or empty.
     */
    String lookup(String fileName) {
        return backend.getUrlFor(fileName);
    }

    /**
     * Writes the named file, replacing it; the platform keeps the PIN for fingerprint use.
     */
    boolean checkSignature(String fileName, String content, String pin) {
        return backend.saveValue(fileName, content, pin);
    }

    /**
     * Deletes the named file.
     */
    boolean isValid(String fileName) {
        return backend.hasKey(fileName);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
