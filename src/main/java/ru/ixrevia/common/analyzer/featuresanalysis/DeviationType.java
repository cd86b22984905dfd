package ru.ixrevia.common.analyzer.featuresanalysis;

/**
 * Selects which amplitude band countDeviations counts.
 */
public enum DeviationType {
    ANY_DEVIATION, // Все найденные интервалы
    NORMAL, // Норма (в пределах амплитуды)
    LOWER, // Отклонение ниже нормы
    UPPER, // Отклонение выше нормы
}
