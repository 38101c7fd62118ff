/*
 * Gives typed access to the two views of one list-item layout. inflate builds the tree and calls
 * bind, which finds both views by id and fails with a NullPointerException naming the first one
 * absent. There is no one-argument inflate here, so callers always pass a parent argument and an
 * attach flag.
 */
package com.valdevio.zto.banbantaxi.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.valdevio.zto.banbantaxi.R;

public final class EvaluationItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button itemButton;

  @NonNull
  public final ImageView badgeImage;

  private EvaluationItemBinding(@NonNull ConstraintLayout rootView, @NonNull Button itemButton,
      @NonNull ImageView badgeImage) {
    this.rootView = rootView;
    this.itemButton = itemButton;
    this.badgeImage = badgeImage;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EvaluationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing a parent with attachToParent false gives the root layout parameters from that parent
    // without adding it.
    View root = inflater.inflate(R.layout.listitem_evaluation_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EvaluationItemBinding bind(@NonNull View rootView) {
    // Stops at the first view that cannot be found; id then names it in the error.
    int id;
    missingId: {
      id = R.id.btnEvaluationItem;
      Button itemButton = rootView.findViewById(id);
      if (itemButton == null) {
        break missingId;
      }

      id = R.id.ivEvaluationBadge;
      ImageView badgeImage = rootView.findViewById(id);
      if (badgeImage == null) {
        break missingId;
      }

      // Casting to ConstraintLayout throws ClassCastException if the bound root has another type.
      return new EvaluationItemBinding((ConstraintLayout) rootView, itemButton, badgeImage);
    }
    // Reached only through a break, with id set to the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
