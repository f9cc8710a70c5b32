/*
 * Binds the widget error layout, whose root is a lone TextView with no children to look up.
 * inflate builds R.layout.forecast_electricity_widget_error and bind wraps the root, so getRoot
 * returns that TextView.
 */
package global.nature.remo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import global.nature.remo.R;

public final class ForecastElectricityWidgetErrorBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ForecastElectricityWidgetErrorBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ForecastElectricityWidgetErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ForecastElectricityWidgetErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.forecast_electricity_widget_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ForecastElectricityWidgetErrorBinding bind(@NonNull View rootView) {
    // With no child lookups, this null check is the only validation bind performs.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast requires the layout's root to be a TextView; any other view type throws
    // ClassCastException.
    return new ForecastElectricityWidgetErrorBinding((TextView) rootView);
  }
}
