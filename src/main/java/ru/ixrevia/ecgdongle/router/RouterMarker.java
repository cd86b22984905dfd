package ru.ixrevia.ecgdongle.router;

/**
 * Общий интерфейс маркер.
 */

public interface RouterMarker {
}
