package com.valdevio.zto.banbantaxi.viewmodel;

import androidx.lifecycle.ViewModel;

import com.valdevio.zto.banbantaxi.model.Place;

/**
 * Plain holder for the card picker. All fields stay null until set.
 */
public final class CardSelectionViewModel extends ViewModel {
    private Place secondaryCard;
    private Place primaryCard;
    private String cardNumber;
    private String cardName;
    /**
     * -1 stands for no row chosen. Valid indexes start at 0.
     */
    private int selectedIndex = -1;

    public final Place getSecondaryCard() {
        return secondaryCard;
    }

    public final Place getPrimaryCard() {
        return primaryCard;
    }

    public final String getCardNumber() {
        return cardNumber;
    }

    public final String getCardName() {
        return cardName;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setSecondaryCard(Place place) {
        secondaryCard = place;
    }

    public final void setPrimaryCard(Place place) {
        primaryCard = place;
    }

    public final void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public final void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public final void setSelectedIndex(int index) {
        selectedIndex = index;
    }
}
