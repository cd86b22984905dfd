/*
 * Enumerates the patient profile form entries, the personal and medical fields first, followed by
 * five spacer slots that hold no data.
 */
package form;

/**
 * Fields of the patient profile form. FieldConfig and ProfileFormView switch over every value, and
 * Spacer1..Spacer5 must stay consecutive: ProfileFormView indexes its spacer views by
 * ordinal - Spacer1.ordinal().
 */
public enum ProfileField {
    Name,
    OwnersSurname,
    Comment,
    Pacemaker,
    Breed,
    MedicationsTaken,
    Email,
    BirthDate,
    BorneDiseases,
    Stance,
    BioType,
    PrevDiagnoses,
    MyDoctorId,
    Age,
    Weight,
    Height,
    Sex,
    Spacer1,
    Spacer2,
    Spacer3,
    Spacer4,
    Spacer5
}
