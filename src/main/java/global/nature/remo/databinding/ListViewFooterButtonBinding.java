/*
 * Binds a list footer layout holding a confirm button inside a LinearLayout root. The inflate
 * overloads build R.layout.list_view_footer_button and pass the root to bind. bind returns a
 * binding only if the button is found, and otherwise throws a NullPointerException naming its id.
 */
package global.nature.remo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import global.nature.remo.R;

public final class ListViewFooterButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button widgetConfigConfirmButton;

  private ListViewFooterButtonBinding(@NonNull LinearLayout rootView,
      @NonNull Button widgetConfigConfirmButton) {
    this.rootView = rootView;
    this.widgetConfigConfirmButton = widgetConfigConfirmButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListViewFooterButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListViewFooterButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; the root is attached below, and only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.list_view_footer_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListViewFooterButtonBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the child view if it is missing.
    int id;
    missingId: {
      id = R.id.widget_config_confirm_button;
      // Searched among the root's descendants; a view with this id but a class other than Button
      // throws ClassCastException.
      Button widgetConfigConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (widgetConfigConfirmButton == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout top element.
      return new ListViewFooterButtonBinding((LinearLayout) rootView, widgetConfigConfirmButton);
    }
    // Reached only when the button lookup returned null, so id is widget_config_confirm_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
