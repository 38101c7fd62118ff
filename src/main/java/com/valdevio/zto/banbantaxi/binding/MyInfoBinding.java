/*
 * Gives typed access to the views of one activity layout with a LinearLayout root. inflate builds
 * the tree and calls bind, which finds four TextViews by id in a fixed order and throws a
 * NullPointerException naming the first one absent. Only phoneNumberValueText and userIdValueText
 * are kept as fields; the other two must exist for binding to succeed.
 */
package com.valdevio.zto.banbantaxi.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdevio.zto.banbantaxi.R;

public final class MyInfoBinding {
  /**
   * getRoot returns this; bind's cast requires the layout root to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView phoneNumberValueText;

  @NonNull
  public final TextView userIdValueText;

  private MyInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView phoneNumberLabelText,
      @NonNull TextView phoneNumberValueText, @NonNull TextView userIdLabelText,
      @NonNull TextView userIdValueText) {
    this.rootView = rootView;
    this.phoneNumberValueText = phoneNumberValueText;
    this.userIdValueText = userIdValueText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root's layout_ attributes are not resolved into layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot false returns the layout root itself, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_my_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyInfoBinding bind(@NonNull View rootView) {
    // Stops at the first view that cannot be found; id then names it in the error.
    int id;
    missingId: {
      id = R.id.tvMyInfoPhoneNumber;
      TextView phoneNumberLabelText = rootView.findViewById(id);
      if (phoneNumberLabelText == null) {
        break missingId;
      }

      id = R.id.tvMyInfoPhoneNumberValue;
      TextView phoneNumberValueText = rootView.findViewById(id);
      if (phoneNumberValueText == null) {
        break missingId;
      }

      id = R.id.tvMyInfoUserId;
      TextView userIdLabelText = rootView.findViewById(id);
      if (userIdLabelText == null) {
        break missingId;
      }

      id = R.id.tvMyInfoUserIdValue;
      TextView userIdValueText = rootView.findViewById(id);
      if (userIdValueText == null) {
        break missingId;
      }

      // phoneNumberLabelText and userIdLabelText are passed, but the constructor does not store
      // them.
      return new MyInfoBinding((LinearLayout) rootView, phoneNumberLabelText, phoneNumberValueText,
          userIdLabelText, userIdValueText);
    }
    // id holds the lookup that failed, so the message names that view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
