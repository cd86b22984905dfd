/*
 * Stores RangeSettings as Gson JSON in a long-string column through ObjectStringDataType, and
 * exposes one shared instance.
 */
package db;

import ru.ixrevia.common.model.RangeSettings;

public class ModelDataType extends ObjectStringDataType {
    private static final ModelDataType instance = new ModelDataType();

    public ModelDataType() {
        super(RangeSettings.class);
    }

    public static ModelDataType getSingleton() {
        return instance;
    }
}
