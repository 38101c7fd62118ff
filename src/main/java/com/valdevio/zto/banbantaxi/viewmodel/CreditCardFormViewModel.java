/*
 * Stores the card form's entered name, number and five agreement flags as plain fields of an
 * androidx ViewModel. Each getter returns exactly what its matching setter last stored, and
 * nothing here combines the flags or checks the text.
 */
package com.valdevio.zto.banbantaxi.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * Holds the sign-up form's name, number and agreement flags as plain state, with no validation.
 */
public class CreditCardFormViewModel extends ViewModel {
    /**
     * Null until setName is called; the value is kept as given, with no trimming or format checks.
     */
    private String name;
    /**
     * Null until setNumber is called; no digit, length or spacing rules are applied here.
     */
    private String number;
    /**
     * All five flags start false, the Java default for boolean fields, so an untouched form reads
     * as nothing agreed.
     */
    private boolean agreedService;
    private boolean agreedAdvertising;
    private boolean agreedLocation;
    private boolean agreedPersonalInfo;
    private boolean agreedThirdParty;


    public String getName() { return name; }

    public String getNumber() { return number; }

    public boolean isAgreedService() { return agreedService; }

    public boolean isAgreedAdvertising() { return agreedAdvertising; }

    public boolean isAgreedLocation() { return agreedLocation; }

    public boolean isAgreedPersonalInfo() { return agreedPersonalInfo; }

    public boolean isAgreedThirdParty() { return agreedThirdParty; }

    public void setName(String name) { this.name = name; }

    public void setNumber(String number) { this.number = number; }

    public void setAgreedService(boolean agreedService) { this.agreedService = agreedService; }

    public void setAgreedAdvertising(boolean agreedAdvertising) { this.agreedAdvertising = agreedAdvertising; }

    public void setAgreedLocation(boolean agreedLocation) { this.agreedLocation = agreedLocation; }

    public void setAgreedPersonalInfo(boolean agreedPersonalInfo) { this.agreedPersonalInfo = agreedPersonalInfo; }

    public void setAgreedThirdParty(boolean agreedThirdParty) { this.agreedThirdParty = agreedThirdParty; }

}
