/*
 * Binds a list section header layout holding one TextView inside a LinearLayout root. The inflate
 * overloads build R.layout.list_view_section_title_text_view and pass the root to bind. bind
 * returns a binding only if that text view is found, and otherwise throws a NullPointerException
 * naming its id.
 */
package global.nature.remo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import global.nature.remo.R;

public final class ListViewSectionTitleTextViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetConfigAreaTextView;

  private ListViewSectionTitleTextViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView widgetConfigAreaTextView) {
    this.rootView = rootView;
    this.widgetConfigAreaTextView = widgetConfigAreaTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListViewSectionTitleTextViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListViewSectionTitleTextViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens below, and only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.list_view_section_title_text_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListViewSectionTitleTextViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the child view if it is missing.
    int id;
    missingId: {
      id = R.id.widget_config_area_text_view;
      // A view with this id whose class is not TextView throws ClassCastException here instead of
      // reaching the null check.
      TextView widgetConfigAreaTextView = ViewBindings.findChildViewById(rootView, id);
      if (widgetConfigAreaTextView == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout top element, or bind throws ClassCastException.
      return new ListViewSectionTitleTextViewBinding((LinearLayout) rootView,
          widgetConfigAreaTextView);
    }
    // id still holds widget_config_area_text_view, the only lookup that can break out of the
    // block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
