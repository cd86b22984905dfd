/*
 * Holds the two peak values of one matched pair; both start at zero.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

class AmplitudePair {
    public double first = 0, second = 0;

    public AmplitudePair() {
    }

    public AmplitudePair(double first, double second) {
        this.first = first;
        this.second = second;
    }
}
