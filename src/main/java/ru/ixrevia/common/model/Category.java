package ru.ixrevia.common.model;

import storage.Storable;

/**
 * Abstract base for storable categories; it declares no members.
 */
public abstract class Category implements Storable {
}
