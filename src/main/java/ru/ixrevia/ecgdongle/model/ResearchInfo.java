/*
 * Presents one research, its patient profile and its recording session through the UserInfo2
 * interface. Most getters return a field that the getter's name does not name: getAge returns
 * speed, getCountry the session device, getComment the phone, getScale the weight, getCity the
 * label, and isEmpty the demo flag. speed and analysis are the only mutable fields, changed
 * through their setters.
 */
package ru.ixrevia.ecgdongle.model;

import java.time.LocalDate;

import dongle.api.Descriptor;
import app.ui3.AppDependencies;
import app.ecg.RecordingSession;
import app.lanlavik.pdf.PaperSpeed;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserInfo2;
import ru.ixrevia.common.model.UserProfile;

public class ResearchInfo implements UserInfo2 {
    final Research research;
    final PatientProfile patient;
    int speed;
    final String label;
    final boolean demo;
    PaperSpeed analysis;
    final RecordingSession session;

    public ResearchInfo(Research research, PatientProfile patient, RecordingSession session, boolean demo, String label) {
        this.research = research;
        this.patient = patient;
        // speed starts as the patient's age, and setSpeed replaces it afterwards.
        this.speed = patient.age;
        this.session = session;
        this.demo = demo;
        this.label = label;
    }

    @Override
    public boolean isEmpty() {
        return demo;
    }

    @Override
    public String getNickname() {
        return patient.description;
    }

    @Override
    public Descriptor getCountry() {
        return session.getDevice();
    }

    @Override
    public int getAge() {
        return speed;
    }

    @Override
    public String getComment() {
        return patient.phone;
    }

    @Override
    public LocalDate getBirthDate() {
        return patient.getBirthDate();
    }

    @Override
    public float getScale() {
        // The weight is cast to float, so any precision beyond float is dropped.
        return (float) patient.weight;
    }

    @Override
    public int getHeight() {
        return patient.height;
    }

    @Override
    public String getName() {
        return patient.name;
    }

    /**
     * The profile keeps no first name apart from the name, so there is none to give.
     */
    @Override
    public String getFirstName() {
        return null;
    }

    @Override
    public String getLastName() {
        return patient.ownerSurname;
    }

    @Override
    public UserProfile.Sex getSex() {
        return patient.sex;
    }

    @Override
    public double getWeight() {
        // This gives the research HRV only while swipe is enabled, and 0 otherwise.
        return AppDependencies.instance.isSwipeEnabled() ? research.getHrv() : 0;
    }

    @Override
    public String getCity() {
        return label;
    }

    @Override
    public String getAddress() {
        // The medical card number is returned only for premium; everyone else gets null.
        if (AppDependencies.instance.isPremium())
            return patient.medicalCard;
        return null;
    }

    @Override
    public PaperSpeed getResearchMode() {
        // Null until setAnalysis is called.
        return analysis;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setAnalysis(PaperSpeed analysis) {
        this.analysis = analysis;
    }
}
