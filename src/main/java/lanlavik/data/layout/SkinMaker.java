package lanlavik.data.layout;

/**
 * Single abstract method, so a lambda can implement it.
 */
public interface SkinMaker {
    /**
     * Create DataSeries for provided shade
     */
    DataSeries create(int shade);
}
