/*
 * Declares only a package-private constructor, so the class carries no behaviour of its own.
 */
package app.base;

/**
 * Root of the OpenBase / SealedRoot chain (a copy of a Kotlin multifile facade, whose package-private parts
 * hold the static members); nothing in the project calls a member of this chain.
 */
class RootBase {
	RootBase() {
	}
}
