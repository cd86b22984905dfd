/*
 * Read-only view of a user's data: name parts, address, body measurements, age and birth date,
 * city and country, sex, scale, comment and research mode, plus an isEmpty check.
 */
package ru.ixrevia.common.model;

import java.time.LocalDate;

import app.lanlavik.pdf.PaperSpeed;

import dongle.api.Descriptor;

public interface UserInfo2 {
    public String getName();
    public String getFirstName();
    public String getLastName();
    public String getNickname();
    public String getAddress();

    public int getHeight();
    public double getWeight();
    public int getAge();

    public LocalDate getBirthDate();

    public String getCity();
    public Descriptor getCountry();

    public UserProfile.Sex getSex();

    public float getScale();

    public String getComment();

    public PaperSpeed getResearchMode();

    public boolean isEmpty();
}
