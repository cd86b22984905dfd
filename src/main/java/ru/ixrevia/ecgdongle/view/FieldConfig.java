/*
 * Keeps, for one form mode, which profile fields are shown and enabled, what input type each has,
 * and the bounded FieldSpec entries registered for them. setMode is the entry point: it clears
 * everything, registers Age, Height and Weight specs, then runs a per-mode step that shows, hides
 * or enables more fields. The two EnumSets and the two ordinal-indexed arrays are shared state
 * that each step edits in place, so the order of calls inside a step matters. Callers then read
 * the result through isShown, isEnabled, getType and findSpec.
 */
package ru.ixrevia.ecgdongle.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import app.ui3.AppDependencies;
import form.FieldType2;
import form.FormMode;
import form.ProfileField;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.DurationUnit;
import ru.ixrevia.ecgdongle.model.WeightUnit;

public class FieldConfig {
	/**
	 * Indexed by ProfileField ordinal; each slot is null, a single FieldSpec, or a List of
	 * FieldSpecs with distinct index values, as built by register.
	 */
	private final Object[] values = new Object[ProfileField.values().length];
	private final EnumSet<ProfileField> shown = EnumSet.noneOf(ProfileField.class);
	private final EnumSet<ProfileField> enabled = EnumSet.noneOf(ProfileField.class);
	/**
	 * Per-field type overrides, also indexed by ordinal; a null slot makes getType fall back to
	 * typeOf.
	 */
	private final FieldType2[] types = new FieldType2[ProfileField.values().length];
	private FormMode mode = FormMode.Design;

	/**
	 * The initializer already holds Design, but calling setMode still runs the Design setup, so a
	 * new instance shows only Name and Sex.
	 */
	public FieldConfig() {
		setMode(FormMode.Design);
	}

	/**
	 * Fixed input type per field; any field not listed throws, and register, showField and getType
	 * all reach this, so every field they get needs a case here.
	 */
	private FieldType2 typeOf(ProfileField f) {
		switch (f) {
			case Name:
			case OwnersSurname:
			case Comment:
			case Pacemaker:
			case Breed:
			case MedicationsTaken:
				return FieldType2.String;
			case Email:
				return FieldType2.Email;
			case BirthDate:
			case BorneDiseases:
			case Stance:
			case BioType:
			case PrevDiagnoses:
			case MyDoctorId:
				return FieldType2.Other;
			case Age:
			case Weight:
			case Height:
				return FieldType2.Int;
			case Sex:
				return FieldType2.Bool;
			case Spacer1:
			case Spacer2:
			case Spacer3:
			case Spacer4:
			case Spacer5:
				return FieldType2.Spacer;
			default:
				throw new RuntimeException("Not implemented for " + f.name());
		}
	}

	/**
	 * clearAll drops the Age, Height and Weight specs that setMode just registered, leaving only
	 * Name and Sex shown, nothing enabled and no specs.
	 */
	private void applyDesign() {
		clearAll();
		showField(ProfileField.Name);
		showField(ProfileField.Sex);
	}

	/**
	 * Age is hidden but its spec stays registered; Height and Weight stay shown from setMode but
	 * are not enabled here.
	 */
	private void applyExportToEDF() {
		hideField(ProfileField.Age);
		showField(ProfileField.Name);
		showField(ProfileField.BirthDate);
		showField(ProfileField.Sex);
		showField(ProfileField.Spacer4);
		if (AppDependencies.instance.hasBioType()) {
			showField(ProfileField.BioType);
		}
	}

	/**
	 * Matches the EDF step plus Comment, and here Height and Weight are enabled as well as shown.
	 */
	private void applyExportToPDF() {
		hideField(ProfileField.Age);
		showField(ProfileField.Name);
		showField(ProfileField.BirthDate);
		showField(ProfileField.Sex);
		showField(ProfileField.Comment);
		showField(ProfileField.Spacer4);
		if (AppDependencies.instance.hasBioType()) {
			showField(ProfileField.BioType);
		}

		setEnabled(ProfileField.Height, true);
		setEnabled(ProfileField.Weight, true);
	}

	/**
	 * Name is not shown in this mode, while Age, Height and Weight keep their shown state from
	 * setMode and are enabled below along with Email.
	 */
	private void applySendToDoctor() {
		showField(ProfileField.Sex);
		showField(ProfileField.BorneDiseases);
		// Email gets its own spec with index 0 and bounds 0 to 0, so findSpec(Email, 0) returns
		// it.
		addField(ProfileField.Email, 0, 0.0, 0.0, 2131886616);
		showField(ProfileField.Comment);
		showField(ProfileField.Stance);
		showField(ProfileField.MyDoctorId);
		showField(ProfileField.Pacemaker);
		showField(ProfileField.Spacer1);
		showField(ProfileField.Spacer2);
		showField(ProfileField.Spacer3);
		showField(ProfileField.Spacer4);
		showField(ProfileField.Spacer5);
		if (AppDependencies.instance.hasBioType()) {
			showField(ProfileField.BioType);
		}

		setEnabled(ProfileField.Age, true);
		setEnabled(ProfileField.Email, true);
		setEnabled(ProfileField.Height, true);
		setEnabled(ProfileField.Weight, true);
	}

	/**
	 * Marks the field shown and stores spec by its index: a spec with an index already stored
	 * replaces that one, and a new index turns the slot into a list. Example: Age index 0, then
	 * index 1, gives a list [0, 1]; registering index 1 again replaces the second element and the
	 * size stays 2.
	 */
	public void register(FieldSpec spec) {
		shown.add(spec.field);
		int index = spec.field.ordinal();
		Object previous = values[index];
		types[index] = typeOf(spec.field);
		if (previous == null) {
			values[index] = spec;
		} else if (previous instanceof FieldSpec) {
			FieldSpec found = (FieldSpec) previous;
			if (found.index == spec.index) {
				values[index] = spec;
			} else {
				List<FieldSpec> coll = new ArrayList<>(2);
				coll.add(found);
				coll.add(spec);
				values[index] = coll;
			}
		} else if (previous instanceof List) {
			List<FieldSpec> coll = (List<FieldSpec>) previous;
			for (int i = 0; i < coll.size(); i++) {
				if (coll.get(i).index == spec.index) {
					coll.set(i, spec);
					return;
				}
			}
			coll.add(spec);
		}
	}

	/**
	 * Resets the type to the typeOf default, discarding any setType override, and leaves the
	 * enabled flag and specs alone.
	 */
	public void showField(ProfileField field) {
		shown.add(field);
		types[field.ordinal()] = typeOf(field);
	}

	public void addField(ProfileField field, int index, double min, double max, int labelRes) {
		register(new FieldSpec(field, index, min, max, labelRes));
	}

	/**
	 * Afterwards getType still answers through typeOf, while isShown, isEnabled and findSpec
	 * report nothing until fields are added again.
	 */
	public void clearAll() {
		shown.clear();
		enabled.clear();
		Arrays.fill(values, null);
		Arrays.fill(types, null);
	}

	/**
	 * Returns null when the field has no spec or none with this index; hidden fields keep their
	 * specs, so they are still found.
	 */
	public FieldSpec findSpec(ProfileField name, int index) {
		Object found = values[name.ordinal()];
		if (found instanceof FieldSpec) {
			FieldSpec spec = (FieldSpec) found;
			if (spec.index == index) return spec;
		} else if (found instanceof List) {
			List<FieldSpec> coll = (List<FieldSpec>) found;
			for (FieldSpec spec : coll) {
				if (spec.index == index) {
					return spec;
				}
			}
		}
		return null;
	}

	public FieldType2 getType(ProfileField name) {
		FieldType2 type = types[name.ordinal()];
		return type == null ? typeOf(name) : type;
	}

	public FormMode getMode() {
		return mode;
	}

	public boolean isEnabled(ProfileField field) {
		return enabled.contains(field);
	}

	public boolean isShown(ProfileField field) {
		return shown.contains(field);
	}

	/**
	 * Only the flags are cleared; the spec and type stay, so showField brings the field back
	 * without registering it again.
	 */
	public void hideField(ProfileField field) {
		shown.remove(field);
		enabled.remove(field);
	}

	public void setEnabled(ProfileField field, boolean value) {
		if (value) {
			enabled.add(field);
		} else {
			enabled.remove(field);
		}
	}

	/**
	 * The override holds until the next showField, register or clearAll for this field; passing
	 * null restores the typeOf default.
	 */
	public void setType(ProfileField f, FieldType2 type) {
		types[f.ordinal()] = type;
	}

	/**
	 * clearAll runs first, then the three bounded specs, then the mode step, which may hide or
	 * enable them or, in Design, clear them again. Age is keyed by the years unit ordinal and
	 * Weight by the kilogram unit ordinal, so findSpec must be asked with those indices.
	 */
	public void setMode(FormMode mode) {
		this.mode = mode;
		clearAll();
		addField(
				ProfileField.Age,
				DurationUnit.Years.ordinal(),
				0,
				120,
				R.string.age
		);
		addField(ProfileField.Height, 0, 50, 250, R.string.field_height);
		addField(ProfileField.Weight, WeightUnit.Kg.ordinal(), 2.0, 250.0, R.string.weight);

		switch (mode) {
			case SendToDoctor:
				applySendToDoctor();
				break;
			// ExportToMitBih uses the PDF field set; a mode with no case here keeps just Age,
			// Height and Weight shown.
			case ExportToMitBih:
			case ExportToPDF:
				applyExportToPDF();
				break;
			case ExportToEDF:
				applyExportToEDF();
				break;
			case Design:
				applyDesign();
				break;
		}
	}
}
