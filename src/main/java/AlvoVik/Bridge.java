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
    String readFile(String fileName) {
        return backend.readFromFile(fileName);
    }

    /**
     * Writes the named file, replacing it; the platform keeps the PIN for fingerprint use.
     */
    boolean writeFile(String fileName, String content, String pin) {
        return backend.writeToFile(fileName, content, pin);
    }

    /**
     * Deletes the named file.
     */
    boolean deleteFile(String fileName) {
        return backend.deleteFile(fileName);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
