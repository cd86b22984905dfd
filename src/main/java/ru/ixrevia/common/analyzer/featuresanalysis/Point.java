package ru.ixrevia.common.analyzer.featuresanalysis;

/**
 * Точка пика: время, значение и диапазон нормы, в котором должно лежать значение.
 */
class Point {
    public double time = 0.0;
    public double value = 0.0;

    // Центр и полуширина диапазона "нормальных" значений
    public double rangeCenter = 0.0;
    public double rangeWidth = 0.0;

    public Point() {
    }
    
    @Override
    public boolean equals(Object o) {
        // Points are equal by time alone, regardless of value or range. hashCode is not overridden
        // to match.
        if (o == null) return false;
        if (!(o instanceof Point)) return false;

        Point p = (Point)o;
        return Double.compare(this.time, p.time) == 0;
    }
}
