/*
 * A thin wrapper over the Platform's key-value storage. Each method passes straight through and
 * returns the platform's result: putString and putInt map to setString and setInt. setStore must
 * run before any other call.
 */
package AlvoVik;

/**
 * <p>
 * Helper class wrapping the platform's persistent storage.
 * </p>
 *
 */
final class StorageHelper {

    StorageHelper() {}

    /**
     * Stays null until setStore is called. Every accessor uses it without a null check, so an
     * earlier call throws NullPointerException.
     */
    private Platform store;

    /**
     * To be used to put instance of a Platform implementation, which provides the storage.
     * @param store instance of a Platform implementation
     */
    public void setStore(Platform store) {
        this.store = store;
    }

    /**
     * Returns a string stored at the specified key.
     *
     * @param key      A String specifying the the key of the return object.
     */
    String getString(String key) {
        return store.getString(key);
    }


    /**
     * Returns an Integer stored at the specified key.
     *
     * @param key      A String specifying the the key of the return object.
     */
    Integer getInteger(String key) {
        return store.getInteger(key);
    }

    /**
     * Removes a key and the object associated with it from storage.
     *
     * @param key        A string specifying the key of the object
     */
    boolean removeKey(String key) {
        return store.removeKey(key);
    }

    /**
     * Places an string with the given key in persistent  storage.
     *
     * @param value A String object.
     * @param key   A String specifying the key.
     */
    boolean putString(String key, String value) {
        return store.setString(key, value);
    }

    /**
     * Places an int with the given key in persistent storage.
     *
     * @param value An int.
     * @param key   A String specifying the key.
     */
    boolean putInt(String key, int value) {
        return store.setInt(key, value);
    }
    /**
     * Always throws, so a StorageHelper is never copied with the same store.
     */
    @Override
    public final Object       clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();        }
}
