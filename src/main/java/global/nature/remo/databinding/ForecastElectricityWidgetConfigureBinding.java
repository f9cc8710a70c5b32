/*
 * Binds the widget configuration layout, whose LinearLayout root holds a single ListView of areas.
 * The inflate overloads build R.layout.forecast_electricity_widget_configure and pass the root to
 * bind. bind returns a binding only when the list view is present, and otherwise throws a
 * NullPointerException naming its id.
 */
package global.nature.remo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import global.nature.remo.R;

public final class ForecastElectricityWidgetConfigureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView widgetConfigAreaListView;

  private ForecastElectricityWidgetConfigureBinding(@NonNull LinearLayout rootView,
      @NonNull ListView widgetConfigAreaListView) {
    this.rootView = rootView;
    this.widgetConfigAreaListView = widgetConfigAreaListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ForecastElectricityWidgetConfigureBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ForecastElectricityWidgetConfigureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens below, and only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.forecast_electricity_widget_configure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ForecastElectricityWidgetConfigureBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the child view if it is missing.
    int id;
    missingId: {
      id = R.id.widget_config_area_list_view;
      ListView widgetConfigAreaListView = ViewBindings.findChildViewById(rootView, id);
      if (widgetConfigAreaListView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout with another top element type fails here
      // with ClassCastException.
      return new ForecastElectricityWidgetConfigureBinding((LinearLayout) rootView,
          widgetConfigAreaListView);
    }
    // Reached only after the break, when id still holds widget_config_area_list_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
