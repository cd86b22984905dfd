/*
 * Weight units with their printed symbols; PatientProfile stores them by ordinal, so reordering
 * constants changes what stored values mean.
 */
package ru.ixrevia.ecgdongle.model;

public enum WeightUnit {
    Kg, // (Килограмм)
    G, // (Грамм)

    ;

    public String getUnitSymbol() {
        switch (this) {

            case G:
                return "g";
            case Kg:
                return "kg";
            default:
                throw new IllegalArgumentException("Not implemented for: " + this);
        }
    }
}
