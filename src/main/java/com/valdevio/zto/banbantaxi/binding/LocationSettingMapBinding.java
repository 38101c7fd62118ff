/*
 * Gives typed access to the views of one activity layout. inflate builds the tree, optionally adds
 * it to a parent, and calls bind. bind finds nine views by id in a fixed order and hands them to
 * the private constructor. The first view not found ends binding with a NullPointerException
 * naming its resource. Six of the found views become public final fields; the content container,
 * the FrameLayout and roundTopView must exist but are not stored.
 */
package com.valdevio.zto.banbantaxi.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.valdevio.zto.banbantaxi.R;

public final class LocationSettingMapBinding {
  /**
   * Cast to ConstraintLayout in bind, so the layout root must be that type or binding throws
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button locationSettingButton;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final ImageButton currentPointButton;

  @NonNull
  public final ImageView centerBalloonImage;

  @NonNull
  public final TextView pinAddressText;

  @NonNull
  public final TextView pinPoiText;

  /**
   * Parameter order follows bind's lookup order; contentsContainer, naverMapFrame and roundTopView
   * are accepted but dropped.
   */
  private LocationSettingMapBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button locationSettingButton, @NonNull ConstraintLayout contentsContainer,
      @NonNull FrameLayout naverMapFrame, @NonNull ImageButton backButton,
      @NonNull ImageButton currentPointButton, @NonNull ImageView centerBalloonImage,
      @NonNull TextView pinAddressText, @NonNull TextView pinPoiText, @NonNull View roundTopView) {
    this.rootView = rootView;
    this.locationSettingButton = locationSettingButton;
    this.backButton = backButton;
    this.currentPointButton = currentPointButton;
    this.centerBalloonImage = centerBalloonImage;
    this.pinAddressText = pinAddressText;
    this.pinPoiText = pinPoiText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LocationSettingMapBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attach, so the root's layout_ attributes are not
    // resolved into layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocationSettingMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the return value as the layout root that bind expects; a non-null
    // parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_location_setting_map, parent, false);
    if (attachToParent) {
      // Throws NullPointerException here if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocationSettingMapBinding bind(@NonNull View rootView) {
    // Stops at the first view that cannot be found; id then names it in the error.
    int id;
    missingId: {
      id = R.id.btnLocationSetting;
      Button locationSettingButton = rootView.findViewById(id);
      if (locationSettingButton == null) {
        break missingId;
      }

      id = R.id.clLocationSettingMapContentsContainer;
      ConstraintLayout contentsContainer = rootView.findViewById(id);
      if (contentsContainer == null) {
        break missingId;
      }

      id = R.id.flLocationSettingMapNaverMap;
      // Typed as FrameLayout, so a view with this id but of another class fails with
      // ClassCastException at this assignment.
      FrameLayout naverMapFrame = rootView.findViewById(id);
      if (naverMapFrame == null) {
        break missingId;
      }

      id = R.id.ibtnLocationSettingMapBack;
      ImageButton backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.ibtnLocationSettingMapCurrentPoint;
      ImageButton currentPointButton = rootView.findViewById(id);
      if (currentPointButton == null) {
        break missingId;
      }

      id = R.id.ivLocationSettingMapCenterBalloon;
      ImageView centerBalloonImage = rootView.findViewById(id);
      if (centerBalloonImage == null) {
        break missingId;
      }

      id = R.id.tvLocationSettingMapPinAddress;
      TextView pinAddressText = rootView.findViewById(id);
      if (pinAddressText == null) {
        break missingId;
      }

      id = R.id.tvLocationSettingMapPinPoi;
      TextView pinPoiText = rootView.findViewById(id);
      if (pinPoiText == null) {
        break missingId;
      }

      id = R.id.vLocationSettingMapContentsContainerRoundTop;
      // Any View subclass is accepted, since the target type is View itself.
      View roundTopView = rootView.findViewById(id);
      if (roundTopView == null) {
        break missingId;
      }

      return new LocationSettingMapBinding((ConstraintLayout) rootView, locationSettingButton,
          contentsContainer, naverMapFrame, backButton, currentPointButton, centerBalloonImage,
          pinAddressText, pinPoiText, roundTopView);
    }
    // Reached only by a break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
