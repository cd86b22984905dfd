/*
 * Three targets a report can be directed to.
 */
package ru.ixrevia.ecgdongle.model;

public enum ReportDestination {
    MedArchive, CardioCloud, CardioCloudMyDoctor
}
