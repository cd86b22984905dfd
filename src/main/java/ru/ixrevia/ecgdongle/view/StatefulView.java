/*
 * Contract for views that save their state into a Bundle and restore it.
 */
package ru.ixrevia.ecgdongle.view;

import android.os.Bundle;

public interface StatefulView {
	void onSaveInstanceState(Bundle outState);
	void onRestoreInstanceState(Bundle savedInstanceState);
}
