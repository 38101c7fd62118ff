package com.valdevio.zto.banbantaxi.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * Holds plain form state with no validation. The flags are independent, so nothing here stops, for
 * example, loading and deleting from both being true.
 */
public class CreditCardFormViewModel extends ViewModel {
    private String name;
    private String number;
    private boolean selected;
    private boolean saved;
    private boolean loading;
    private boolean editing;
    private boolean deleting;


    public String getName() { return name; }

    public String getNumber() { return number; }

    public boolean isSelected() { return selected; }

    public boolean isSaved() { return saved; }

    public boolean isLoading() { return loading; }

    public boolean isEditing() { return editing; }

    public boolean isDeleting() { return deleting; }

    public void setName(String name) { this.name = name; }

    public void setNumber(String number) { this.number = number; }

    public void setSelected(boolean selected) { this.selected = selected; }

    public void setSaved(boolean saved) { this.saved = saved; }

    public void setLoading(boolean loading) { this.loading = loading; }

    public void setEditing(boolean editing) { this.editing = editing; }

    public void setDeleting(boolean deleting) { this.deleting = deleting; }

}
