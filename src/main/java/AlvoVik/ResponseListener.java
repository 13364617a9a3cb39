package AlvoVik;

/**
 * Single-method callback handed an ErrorCode describing a response's outcome.
 */
public interface ResponseListener {
	public void onResponse(final ErrorCode statusResponse);
}
