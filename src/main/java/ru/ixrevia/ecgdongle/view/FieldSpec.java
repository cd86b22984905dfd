/*
 * Immutable entry for one profile field: the field, an index that separates entries of the same
 * field, value bounds and a label resource.
 */
package ru.ixrevia.ecgdongle.view;

import form.ProfileField;

public class FieldSpec {
	public final ProfileField field;
	public final int index;
	public final double min;
	public final double max;
	public final int labelRes;

	public FieldSpec(ProfileField field, int index, double min, double max, int labelRes) {
		this.field = field;
		this.index = index;
		this.min = min;
		this.max = max;
		this.labelRes = labelRes;
	}
}
