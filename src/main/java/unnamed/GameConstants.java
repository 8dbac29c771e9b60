package unnamed;

/**
 * Shared constants; locales and languages follow the order of the string tables 0 to 4.
 */
public interface GameConstants {

    String[] locales = {"en", "fr", "de", "it", "es"};

    int[] languages = {0, 1, 2, 3, 4};
}
