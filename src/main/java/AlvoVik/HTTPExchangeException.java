package AlvoVik;

/**
 * A Custom Exception for HTTP/S connectivity related errors.
 */
public class HTTPExchangeException extends Exception {}
