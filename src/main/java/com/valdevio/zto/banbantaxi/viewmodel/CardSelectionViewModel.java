package com.valdevio.zto.banbantaxi.viewmodel;

import androidx.lifecycle.ViewModel;

import com.valdevio.zto.banbantaxi.model.Place;

/**
 * Plain holder for the location setting map: the place it returns, the current place, and the
 * address and building name of the last lookup. All fields stay null until set.
 */
public final class CardSelectionViewModel extends ViewModel {
    private Place currentPlace;
    private Place selectedPlace;
    private String address;
    private String buildingName;
    /**
     * The search type the map was opened for; -1 until it is set.
     */
    private int searchType = -1;

    public final Place getCurrentPlace() {
        return currentPlace;
    }

    public final Place getSelectedPlace() {
        return selectedPlace;
    }

    public final String getAddress() {
        return address;
    }

    public final String getBuildingName() {
        return buildingName;
    }

    public final int getSearchType() {
        return searchType;
    }

    public final void setCurrentPlace(Place place) {
        currentPlace = place;
    }

    public final void setSelectedPlace(Place place) {
        selectedPlace = place;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public final void setSearchType(int searchType) {
        this.searchType = searchType;
    }
}
