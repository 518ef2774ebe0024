package com.sellelia.tipon.old.model;

/**
 * The user's personal and address data, one row of personal_info_table. iamOver is the adult
 * flag that paid content and priced broadcasts check.
 */
public class PersonalInfo {

    private String uid;
    private String continentName;
    private String countryName;
    private String countryCode;
    private String stateName;
    private String cityName;
    private long continentId;
    private long countryId;
    private long stateId;
    private long cityId;
    private String fullName;
    private String address;
    private String postalCode;
    private String phone;
    private String email;
    private String birthDate;
    private boolean iamOver;

    public PersonalInfo(String uid, String continentName, String countryName, String countryCode, String stateName, String cityName, long continentId, long countryId, long stateId, long cityId, String fullName, String address, String postalCode, String phone, String email, String birthDate, boolean iamOver) {
        this.uid = uid;
        this.continentName = continentName;
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.stateName = stateName;
        this.cityName = cityName;
        this.continentId = continentId;
        this.countryId = countryId;
        this.stateId = stateId;
        this.cityId = cityId;
        this.fullName = fullName;
        this.address = address;
        this.postalCode = postalCode;
        this.phone = phone;
        this.email = email;
        this.birthDate = birthDate;
        this.iamOver = iamOver;
    }

    public String getUid() {
        return uid;
    }

    public String getContinentName() {
        return continentName;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getStateName() {
        return stateName;
    }

    public String getCityName() {
        return cityName;
    }

    public long getContinentId() {
        return continentId;
    }

    public long getCountryId() {
        return countryId;
    }

    public long getStateId() {
        return stateId;
    }

    public long getCityId() {
        return cityId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAddress() {
        return address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public boolean isIamOver() {
        return iamOver;
    }
}
