package com.ralmevex.selfservice.ds;

/**
 * A new feedback ticket as typed in SendFeedbackActivity: the complainant's details, the complaint
 * text and the tagged location (latitude and longitude in degrees, accuracy in metres; 0 when
 * unknown). MapsActivity uses only the location part.
 */
public class DsFeedbackDetails {
    private String name;
    private String email;
    private String phone;
    private String address;
    private String description;
    private double GPSLatitude;
    private double GPSLongitude;
    private float GPSAccuracy;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getGPSLatitude() {
        return GPSLatitude;
    }

    public void setGPSLatitude(double GPSLatitude) {
        this.GPSLatitude = GPSLatitude;
    }

    public double getGPSLongitude() {
        return GPSLongitude;
    }

    public void setGPSLongitude(double GPSLongitude) {
        this.GPSLongitude = GPSLongitude;
    }

    public float getGPSAccuracy() {
        return GPSAccuracy;
    }

    public void setGPSAccuracy(float GPSAccuracy) {
        this.GPSAccuracy = GPSAccuracy;
    }
}
