/*
 * Gives typed access to the views of one popup layout. inflate, with or without a parent, builds
 * the tree and calls bind. bind finds six views by id in order and passes them to the private
 * constructor, throwing a NullPointerException that names the first view it cannot find. Five of
 * the six are kept as public final fields; popupContainer is required but not stored.
 */
package com.valdevio.zto.banbantaxi.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.valdevio.zto.banbantaxi.R;

public final class EvaluationResultPopupBinding {
  /**
   * Root of the layout returned by getRoot; because of bind's cast it must be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final ImageView bannerImage;

  @NonNull
  public final ImageView popupImage;

  @NonNull
  public final TextView bodyMessageText;

  @NonNull
  public final TextView bodyTitleText;

  private EvaluationResultPopupBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button confirmButton, @NonNull ConstraintLayout popupContainer,
      @NonNull ImageView bannerImage, @NonNull ImageView popupImage,
      @NonNull TextView bodyMessageText, @NonNull TextView bodyTitleText) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.bannerImage = bannerImage;
    this.popupImage = popupImage;
    this.bodyMessageText = bodyMessageText;
    this.bodyTitleText = bodyTitleText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EvaluationResultPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root's layout_ attributes are not resolved, because no
    // container is given.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EvaluationResultPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so bind gets the layout root itself; a parent, if given, only supplies
    // layout parameters before the explicit addView.
    View root = inflater.inflate(R.layout.custom_evaluation_result_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EvaluationResultPopupBinding bind(@NonNull View rootView) {
    // Stops at the first view that cannot be found; id then names it in the error.
    int id;
    // Lookups run in a fixed order; the first null breaks out with id naming that view, and only a
    // full set of six reaches the return.
    missingId: {
      id = R.id.btnEvaluationResultConfirm;
      Button confirmButton = rootView.findViewById(id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.clEvaluationResultPopupContainer;
      ConstraintLayout popupContainer = rootView.findViewById(id);
      if (popupContainer == null) {
        break missingId;
      }

      id = R.id.ivEvaluationResultPopupBanner;
      ImageView bannerImage = rootView.findViewById(id);
      if (bannerImage == null) {
        break missingId;
      }

      id = R.id.ivEvaluationResultPopupImage;
      ImageView popupImage = rootView.findViewById(id);
      if (popupImage == null) {
        break missingId;
      }

      id = R.id.tvEvaluationResultPopupBodyMessage;
      TextView bodyMessageText = rootView.findViewById(id);
      if (bodyMessageText == null) {
        break missingId;
      }

      id = R.id.tvEvaluationResultPopupBodyTitle;
      TextView bodyTitleText = rootView.findViewById(id);
      if (bodyTitleText == null) {
        break missingId;
      }

      return new EvaluationResultPopupBinding((ConstraintLayout) rootView, confirmButton,
          popupContainer, bannerImage, popupImage, bodyMessageText, bodyTitleText);
    }
    // getResourceName turns id into a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
