/*
 * Gives typed access to the views of one activity layout. Either inflate overload builds the tree
 * and calls bind; the one-argument form passes no parent and never attaches. bind finds eighteen
 * views by id in a fixed order and stops at the first absent one with a NullPointerException
 * naming it. Ten of the found views become public final fields, and the other eight must exist for
 * binding to succeed but are not kept.
 */
package com.valdevio.zto.banbantaxi.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.valdevio.zto.banbantaxi.R;

public final class EvaluationActivityBinding {
  /**
   * Returned by getRoot; bind casts the root to ConstraintLayout, so inflating a layout with
   * another root type fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button sendButton;

  @NonNull
  public final CheckBox neverSeeAgainCheckBox;

  @NonNull
  public final EditText opinionEditText;

  /**
   * Both Group fields are ConstraintLayout helpers that apply visibility and similar settings to
   * the views they reference, so callers can toggle a whole set of views through one object.
   */
  @NonNull
  public final Group bodyGroup;

  @NonNull
  public final Group noDataGroup;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final RecyclerView bodyListView;

  @NonNull
  public final TextView noDataDescText;

  @NonNull
  public final TextView opinionTextCountText;

  @NonNull
  public final TextView scoreText;

  /**
   * Receives every view bind found, in bind's lookup order; opinionBoardContainer, noDataImage,
   * bodyMessageText, noDataSubDescText, noDataTitleText, scoreUnitText, headerText and
   * headerUnderline are accepted but not stored.
   */
  private EvaluationActivityBinding(@NonNull ConstraintLayout rootView, @NonNull Button sendButton,
      @NonNull CheckBox neverSeeAgainCheckBox, @NonNull ConstraintLayout opinionBoardContainer,
      @NonNull EditText opinionEditText, @NonNull Group bodyGroup, @NonNull Group noDataGroup,
      @NonNull ImageButton backButton, @NonNull ImageView noDataImage,
      @NonNull RecyclerView bodyListView, @NonNull TextView bodyMessageText,
      @NonNull TextView noDataDescText, @NonNull TextView noDataSubDescText,
      @NonNull TextView noDataTitleText, @NonNull TextView opinionTextCountText,
      @NonNull TextView scoreText, @NonNull TextView scoreUnitText, @NonNull TextView headerText,
      @NonNull View headerUnderline) {
    this.rootView = rootView;
    this.sendButton = sendButton;
    this.neverSeeAgainCheckBox = neverSeeAgainCheckBox;
    this.opinionEditText = opinionEditText;
    this.bodyGroup = bodyGroup;
    this.noDataGroup = noDataGroup;
    this.backButton = backButton;
    this.bodyListView = bodyListView;
    this.noDataDescText = noDataDescText;
    this.opinionTextCountText = opinionTextCountText;
    this.scoreText = scoreText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EvaluationActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout_ attributes on the root element are not turned into
    // layout parameters and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EvaluationActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root that bind expects; a non-null
    // parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_evaluation, parent, false);
    if (attachToParent) {
      // A null parent here throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EvaluationActivityBinding bind(@NonNull View rootView) {
    // Stops at the first view that cannot be found; id then names it in the error.
    int id;
    // Every failed lookup breaks out of this labeled block; the return inside runs only when all
    // eighteen views were found, so control reaches the code after the block only on failure, with
    // id holding the last id tried.
    missingId: {
      id = R.id.btnEvaluationSend;
      // findViewById infers its type from the target variable, so a view with this id but a
      // different class throws ClassCastException instead of breaking out.
      Button sendButton = rootView.findViewById(id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.cbEvaluationBodyNeverSeeAgain;
      CheckBox neverSeeAgainCheckBox = rootView.findViewById(id);
      if (neverSeeAgainCheckBox == null) {
        break missingId;
      }

      id = R.id.clEvaluationBodyOpinionBoardContainer;
      ConstraintLayout opinionBoardContainer = rootView.findViewById(id);
      if (opinionBoardContainer == null) {
        break missingId;
      }

      id = R.id.etEvaluationBodyOpinionBoardEditText;
      EditText opinionEditText = rootView.findViewById(id);
      if (opinionEditText == null) {
        break missingId;
      }

      id = R.id.gEvaluationBody;
      Group bodyGroup = rootView.findViewById(id);
      if (bodyGroup == null) {
        break missingId;
      }

      id = R.id.gEvaluationBodyNoData;
      Group noDataGroup = rootView.findViewById(id);
      if (noDataGroup == null) {
        break missingId;
      }

      id = R.id.ibtnEvaluationHeaderBack;
      ImageButton backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.ivEvaluationBodyNoData;
      ImageView noDataImage = rootView.findViewById(id);
      if (noDataImage == null) {
        break missingId;
      }

      id = R.id.rvEvaluationBodyList;
      RecyclerView bodyListView = rootView.findViewById(id);
      if (bodyListView == null) {
        break missingId;
      }

      id = R.id.tvEvaluationBodyMessage;
      TextView bodyMessageText = rootView.findViewById(id);
      if (bodyMessageText == null) {
        break missingId;
      }

      id = R.id.tvEvaluationBodyNoDataDesc;
      TextView noDataDescText = rootView.findViewById(id);
      if (noDataDescText == null) {
        break missingId;
      }

      id = R.id.tvEvaluationBodyNoDataSubDesc;
      TextView noDataSubDescText = rootView.findViewById(id);
      if (noDataSubDescText == null) {
        break missingId;
      }

      id = R.id.tvEvaluationBodyNoDataTitle;
      TextView noDataTitleText = rootView.findViewById(id);
      if (noDataTitleText == null) {
        break missingId;
      }

      id = R.id.tvEvaluationBodyOpinionBoardTextCount;
      TextView opinionTextCountText = rootView.findViewById(id);
      if (opinionTextCountText == null) {
        break missingId;
      }

      id = R.id.tvEvaluationBodyScore;
      TextView scoreText = rootView.findViewById(id);
      if (scoreText == null) {
        break missingId;
      }

      id = R.id.tvEvaluationBodyScoreUnit;
      TextView scoreUnitText = rootView.findViewById(id);
      if (scoreUnitText == null) {
        break missingId;
      }

      id = R.id.tvEvaluationHeader;
      TextView headerText = rootView.findViewById(id);
      if (headerText == null) {
        break missingId;
      }

      // Typed as plain View, so any widget class with this id is accepted.
      id = R.id.vEvaluationHeaderUnderline;
      View headerUnderline = rootView.findViewById(id);
      if (headerUnderline == null) {
        break missingId;
      }

      return new EvaluationActivityBinding((ConstraintLayout) rootView, sendButton,
          neverSeeAgainCheckBox, opinionBoardContainer, opinionEditText, bodyGroup, noDataGroup,
          backButton, noDataImage, bodyListView, bodyMessageText, noDataDescText, noDataSubDescText,
          noDataTitleText, opinionTextCountText, scoreText, scoreUnitText, headerText,
          headerUnderline);
    }
    // getResourceName converts the int id into its package:type/entry name for the message; an id
    // unknown to these resources would throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
