package AlvoVik;

/**
 * Server environments the library can be initialized against. Each one has a fixed management URL
 * (see {@link ServerApi#urlFor(Environment)}).
 */
public enum Environment {
    PROD
}
