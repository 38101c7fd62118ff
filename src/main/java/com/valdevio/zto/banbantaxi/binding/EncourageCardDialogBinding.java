/*
 * Gives typed access to the views of one dialog layout. inflate builds the view tree from the
 * layout resource, optionally adds it to a parent, and passes the root to bind. bind looks up five
 * views by id in a fixed order and hands them to the private constructor. A missing view ends
 * binding with a NullPointerException that names its resource, so a constructed instance holds
 * only non-null views in fields that are set once.
 */
package com.valdevio.zto.banbantaxi.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdevio.zto.banbantaxi.R;

public final class EncourageCardDialogBinding {
  /**
   * Returned by getRoot; bind casts the root to FrameLayout, so a layout whose root is another
   * type fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button directPaymentButton;

  @NonNull
  public final Button registerCardButton;

  @NonNull
  public final TextView bodyText;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so instances exist only after bind has found every view; containerLayout must be
   * found but is not kept in a field.
   */
  private EncourageCardDialogBinding(@NonNull FrameLayout rootView,
      @NonNull Button directPaymentButton, @NonNull Button registerCardButton,
      @NonNull LinearLayout containerLayout, @NonNull TextView bodyText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.directPaymentButton = directPaymentButton;
    this.registerCardButton = registerCardButton;
    this.bodyText = bodyText;
    this.titleText = titleText;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EncourageCardDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so bind always receives the inflated root rather
    // than the parent; a non-null parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.dialog_fragment_encourage_card, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if parent is null while attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EncourageCardDialogBinding bind(@NonNull View rootView) {
    // Stops at the first view that cannot be found; id then names it in the error.
    int id;
    // Each failed lookup breaks out of this labeled block, so the return inside runs only when all
    // five views were found, and the code after the block is reached only on failure.
    missingId: {
      id = R.id.btnEncourageCardPopupDirectPayment;
      Button directPaymentButton = rootView.findViewById(id);
      if (directPaymentButton == null) {
        break missingId;
      }

      id = R.id.btnEncourageCardPopupRegisterCard;
      Button registerCardButton = rootView.findViewById(id);
      if (registerCardButton == null) {
        break missingId;
      }

      id = R.id.llEncourageCardPopupContainer;
      LinearLayout containerLayout = rootView.findViewById(id);
      if (containerLayout == null) {
        break missingId;
      }

      id = R.id.tvEncourageCardPopupBody;
      TextView bodyText = rootView.findViewById(id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.tvEncourageCardPopupTitle;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      return new EncourageCardDialogBinding((FrameLayout) rootView, directPaymentButton,
          registerCardButton, containerLayout, bodyText, titleText);
    }
    // getResourceName turns the int id into its package:type/entry name for the message; an id
    // unknown to these resources would throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
