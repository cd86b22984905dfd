/*
 * Both static methods build a fresh Component on every call and cache nothing; the private
 * constructor keeps the class from being instantiated.
 */
package app.di;

/**
 * The module behind ProvidedComponentOne and ProvidedComponentTwo: each provides method builds a
 * new Component.
 */
public final class ComponentModule {
    private ComponentModule() {
    }

    public static Component componentOne() {
        return new Component();
    }

    public static Component componentTwo() {
        return new Component();
    }
}
