/*
 * A listener type whose only callback hands one string result to its caller.
 */
package AlvoVik;

/**
 * Callback that receives a single string value.
 */
public interface StringCallback extends ResponseListener {
    void onString(String value);
}
