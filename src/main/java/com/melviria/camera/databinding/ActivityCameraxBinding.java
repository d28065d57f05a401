package com.melviria.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.melviria.camera.R;

/**
 * A view binding class for the layout {@code activity_camerax.xml}.
 * <p>
 * Provides type-safe access to the views inside that layout.
 */
@SuppressWarnings("unchecked")
public final class ActivityCameraxBinding implements ViewBinding {
  /**
   * The root view of the generated layout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The view which toggles between the front and back cameras.
   */
  @NonNull
  public final ImageButton btnCameraSwitch;

  /**
   * The button which triggers picture capture.
   */
  @NonNull
  public final Button btnCapture;

  /**
   * Preview from the camera.
   */
  @NonNull
  public final PreviewView previewView;

  private ActivityCameraxBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnCameraSwitch, @NonNull Button btnCapture,
      @NonNull PreviewView previewView) {
    this.rootView = rootView;
    this.btnCameraSwitch = btnCameraSwitch;
    this.btnCapture = btnCapture;
    this.previewView = previewView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflate a view binding.
   * If {@code attachToRoot == true},
   * the inflated view is added to the parent.
   */
  @NonNull
  public static ActivityCameraxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Inflating with attachToRoot false and adding the view afterwards means the inflated root
    // itself is returned, not the parent, and that root is what bind expects.
    View root = inflater.inflate(R.layout.activity_camerax, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Inflate a view binding.
   */
  @NonNull
  public static ActivityCameraxBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  /**
   * Bind to an existing view hierarchy.
   */
  @NonNull
  public static ActivityCameraxBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID before searching, so when a view is missing, the break leaves that
    // ID in id for the error message. Checks stop at the first missing view, in the order shown.
    missingId: {
      id = R.id.btnCameraSwitch;
      ImageButton btnCameraSwitch = rootView.findViewById(id);
      if (btnCameraSwitch == null) {
        break missingId;
      }

      id = R.id.btnCapture;
      Button btnCapture = rootView.findViewById(id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = rootView.findViewById(id);
      if (previewView == null) {
        break missingId;
      }

      // This cast requires the layout's root to be a ConstraintLayout; any other root throws
      // ClassCastException.
      return new ActivityCameraxBinding((ConstraintLayout) rootView, btnCameraSwitch, btnCapture,
          previewView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
