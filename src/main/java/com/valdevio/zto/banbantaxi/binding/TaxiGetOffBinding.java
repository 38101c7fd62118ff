/*
 * Gives typed access to the views of one activity layout. Either inflate overload builds the tree
 * and calls bind. bind finds sixteen views by id in a fixed order and passes them, in that order,
 * to the private constructor. The first view not found ends binding with a NullPointerException
 * naming its resource, so no partly filled instance is ever built. Eight views (three buttons, one
 * image and four text views) become public final fields; the other eight must exist but are not
 * stored.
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

public final class TaxiGetOffBinding {
  /**
   * Returned by getRoot; bind casts the root to ConstraintLayout, so another root type fails with
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button driverEvaluationButton;

  @NonNull
  public final Button receiptButton;

  @NonNull
  public final Button skipButton;

  @NonNull
  public final ImageView driverImage;

  @NonNull
  public final TextView callOptionText;

  @NonNull
  public final TextView evaluationMessageText;

  @NonNull
  public final TextView receiptDateLabelText;

  @NonNull
  public final TextView receiptDescText;

  /**
   * Takes every view bind found; driverShadowImage, callOptionDescText, evaluationDescText,
   * evaluationTitleText, headerTitleText and the three plain Views are accepted but not stored.
   */
  private TaxiGetOffBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button driverEvaluationButton, @NonNull Button receiptButton,
      @NonNull Button skipButton, @NonNull ImageView driverImage,
      @NonNull ImageView driverShadowImage, @NonNull TextView callOptionText,
      @NonNull TextView callOptionDescText, @NonNull TextView evaluationDescText,
      @NonNull TextView evaluationMessageText, @NonNull TextView evaluationTitleText,
      @NonNull TextView headerTitleText, @NonNull TextView receiptDateLabelText,
      @NonNull TextView receiptDescText, @NonNull View evaluationBtnContainer,
      @NonNull View headerUnderline, @NonNull View receiptUnderline) {
    this.rootView = rootView;
    this.driverEvaluationButton = driverEvaluationButton;
    this.receiptButton = receiptButton;
    this.skipButton = skipButton;
    this.driverImage = driverImage;
    this.callOptionText = callOptionText;
    this.evaluationMessageText = evaluationMessageText;
    this.receiptDateLabelText = receiptDateLabelText;
    this.receiptDescText = receiptDescText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaxiGetOffBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are not resolved into layout parameters
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaxiGetOffBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout root that bind casts; a non-null
    // parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_taxi_get_off, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if parent is null while attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaxiGetOffBinding bind(@NonNull View rootView) {
    // Stops at the first view that cannot be found; id then names it in the error.
    int id;
    // Each null lookup breaks out of this block; only a complete set of sixteen reaches the return
    // inside, so the code after the block runs only on failure.
    missingId: {
      id = R.id.btnTaxiGetOffDriverEvaluation;
      Button driverEvaluationButton = rootView.findViewById(id);
      if (driverEvaluationButton == null) {
        break missingId;
      }

      id = R.id.btnTaxiGetOffReceipt;
      Button receiptButton = rootView.findViewById(id);
      if (receiptButton == null) {
        break missingId;
      }

      id = R.id.btnTaxiGetOffSkip;
      Button skipButton = rootView.findViewById(id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.ivTaxiGetOffEvaluationDriver;
      // A view found under this id but of another class throws ClassCastException at the
      // assignment instead of breaking out.
      ImageView driverImage = rootView.findViewById(id);
      if (driverImage == null) {
        break missingId;
      }

      id = R.id.ivTaxiGetOffEvaluationDriverShadow;
      ImageView driverShadowImage = rootView.findViewById(id);
      if (driverShadowImage == null) {
        break missingId;
      }

      id = R.id.tvTaxiGetOffEvaluationCallOption;
      TextView callOptionText = rootView.findViewById(id);
      if (callOptionText == null) {
        break missingId;
      }

      id = R.id.tvTaxiGetOffEvaluationCallOptionDesc;
      TextView callOptionDescText = rootView.findViewById(id);
      if (callOptionDescText == null) {
        break missingId;
      }

      id = R.id.tvTaxiGetOffEvaluationDesc;
      TextView evaluationDescText = rootView.findViewById(id);
      if (evaluationDescText == null) {
        break missingId;
      }

      id = R.id.tvTaxiGetOffEvaluationMessage;
      TextView evaluationMessageText = rootView.findViewById(id);
      if (evaluationMessageText == null) {
        break missingId;
      }

      id = R.id.tvTaxiGetOffEvaluationTitle;
      TextView evaluationTitleText = rootView.findViewById(id);
      if (evaluationTitleText == null) {
        break missingId;
      }

      id = R.id.tvTaxiGetOffHeaderTitle;
      TextView headerTitleText = rootView.findViewById(id);
      if (headerTitleText == null) {
        break missingId;
      }

      id = R.id.tvTaxiGetOffReceiptDateLabel;
      TextView receiptDateLabelText = rootView.findViewById(id);
      if (receiptDateLabelText == null) {
        break missingId;
      }

      id = R.id.tvTaxiGetOffReceiptDesc;
      TextView receiptDescText = rootView.findViewById(id);
      if (receiptDescText == null) {
        break missingId;
      }

      id = R.id.vTaxiGetOffEvaluationBtnContainer;
      // Typed as plain View, so any widget class with this id is accepted.
      View evaluationBtnContainer = rootView.findViewById(id);
      if (evaluationBtnContainer == null) {
        break missingId;
      }

      id = R.id.vTaxiGetOffHeaderUnderLine;
      View headerUnderline = rootView.findViewById(id);
      if (headerUnderline == null) {
        break missingId;
      }

      id = R.id.vTaxiGetOffReceiptUnderline;
      View receiptUnderline = rootView.findViewById(id);
      if (receiptUnderline == null) {
        break missingId;
      }

      return new TaxiGetOffBinding((ConstraintLayout) rootView, driverEvaluationButton,
          receiptButton, skipButton, driverImage, driverShadowImage, callOptionText,
          callOptionDescText, evaluationDescText, evaluationMessageText, evaluationTitleText,
          headerTitleText, receiptDateLabelText, receiptDescText, evaluationBtnContainer,
          headerUnderline, receiptUnderline);
    }
    // id still holds the id whose lookup returned null, so the message names that view;
    // getResourceName throws Resources.NotFoundException for an id these resources do not know.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
