/*
 * Empty abstract base that makes each subclass a storage entity.
 */
package ru.ixrevia.common.model;

import app.storage.StorageEntity;

public abstract class Category implements StorageEntity {
}
