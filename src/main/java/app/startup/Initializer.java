/*
 * Declares creating an object from an Android Context and listing its dependencies.
 */
package app.startup;

import android.content.Context;

import java.util.List;

public interface Initializer {

    Object create(Context context);
    
    List dependencies();
}
