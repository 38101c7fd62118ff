/*
 * Turns the preference list-item layout into a typed holder. inflate builds the view tree and
 * passes it to bind, which looks up the button and the badge image and wraps them with the root.
 * If either view is absent, bind fails at once. Callers reach the views through the public fields
 * and the root through getRoot.
 */
package com.valdevio.zto.banbantaxi.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.valdevio.zto.banbantaxi.R;

public final class PreferenceItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final ImageView badge;

  private PreferenceItemBinding(@NonNull ConstraintLayout rootView, @NonNull Button button,
      @NonNull ImageView badge) {
    this.rootView = rootView;
    this.button = button;
    this.badge = badge;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the item's own root rather than the
    // parent; attaching is done by hand below and bind always receives that root.
    View root = inflater.inflate(R.layout.listitem_preference_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceItemBinding bind(@NonNull View rootView) {
    // id holds the view that was looked up last, so a missing view can be reported by name
    int id;
    // A failed lookup breaks out of this block to the error path below, so reaching the return
    // means both views were found.
    missingId: {
      id = R.id.btnPreferenceItem;
      Button button = rootView.findViewById(id);
      if (button == null) {
        break missingId;
      }

      id = R.id.ivPreferenceBadge;
      ImageView badge = rootView.findViewById(id);
      if (badge == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, otherwise this cast throws ClassCastException.
      return new PreferenceItemBinding((ConstraintLayout) rootView, button, badge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
