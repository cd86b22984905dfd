package ru.ixrevia.ecgdongle.messagerouter;

import java.util.List;

/**
 * A Route that also reports the list of path segments leading to it.
 */
public interface PathRoute
    extends
        Route
{
    List<String> getPath();
}
