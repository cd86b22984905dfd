package app.di;

/**
 * An object that ComponentModule provides to the generated factories ProvidedComponentOne/Two.
 */
public class Component {
}
