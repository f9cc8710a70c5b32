/*
 * Gives typed access to the views of the forecast electricity widget layout, so callers reach the
 * header, status, peak, chart and axis views through final fields instead of looking each one up
 * by id. Both inflate overloads build R.layout.forecast_electricity_widget and pass the root to
 * bind. bind resolves every child in a fixed order and calls the private constructor only after
 * each lookup has returned a view. A missing child makes bind throw a NullPointerException naming
 * that view's resource. getRoot returns the top RelativeLayout, which is also exposed as
 * widgetRelativeLayout.
 */
package global.nature.remo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import global.nature.remo.R;

public final class ForecastElectricityWidgetBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the view it is given to RelativeLayout, so the layout's top
   * element must be one or bind fails with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView widgetAreaTextView;

  @NonNull
  public final ImageView widgetChartImageView;

  @NonNull
  public final LinearLayout widgetHeaderLinearLayout;

  @NonNull
  public final TextView widgetMessageTextView;

  @NonNull
  public final TextView widgetNotConfiguredYetTextView;

  @NonNull
  public final ImageView widgetPeakImageView;

  @NonNull
  public final TextView widgetPeakTextView;

  /**
   * The same object as rootView, because bind fills both from the one root view instead of looking
   * this one up.
   */
  @NonNull
  public final RelativeLayout widgetRelativeLayout;

  @NonNull
  public final LinearLayout widgetStatusAndImageLinearLayout;

  @NonNull
  public final ImageView widgetStatusImageView;

  @NonNull
  public final TextView widgetStatusTextView;

  /**
   * One of seven hour labels under the chart; bind looks them up in the order 12, 15, 18, 21, 3,
   * 6, 9, and that order decides which label is reported when several are missing.
   */
  @NonNull
  public final TextView widgetXAxis12HoursText;

  @NonNull
  public final TextView widgetXAxis15HoursText;

  @NonNull
  public final TextView widgetXAxis18HoursText;

  @NonNull
  public final TextView widgetXAxis21HoursText;

  @NonNull
  public final TextView widgetXAxis3HoursText;

  @NonNull
  public final TextView widgetXAxis6HoursText;

  @NonNull
  public final TextView widgetXAxis9HoursText;

  @NonNull
  public final LinearLayout widgetXAxisLinearLayout;

  @NonNull
  public final LinearLayout widgetYAxisLinearLayout;

  @NonNull
  public final TextView widgetYAxisMaxText;

  @NonNull
  public final TextView widgetYAxisMinText;

  /**
   * Private, so instances come only from bind, after every child lookup has returned a non-null
   * view.
   */
  private ForecastElectricityWidgetBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView widgetAreaTextView, @NonNull ImageView widgetChartImageView,
      @NonNull LinearLayout widgetHeaderLinearLayout, @NonNull TextView widgetMessageTextView,
      @NonNull TextView widgetNotConfiguredYetTextView,
      @NonNull ImageView widgetPeakImageView, @NonNull TextView widgetPeakTextView,
      @NonNull RelativeLayout widgetRelativeLayout,
      @NonNull LinearLayout widgetStatusAndImageLinearLayout,
      @NonNull ImageView widgetStatusImageView, @NonNull TextView widgetStatusTextView,
      @NonNull TextView widgetXAxis12HoursText, @NonNull TextView widgetXAxis15HoursText,
      @NonNull TextView widgetXAxis18HoursText, @NonNull TextView widgetXAxis21HoursText,
      @NonNull TextView widgetXAxis3HoursText, @NonNull TextView widgetXAxis6HoursText,
      @NonNull TextView widgetXAxis9HoursText, @NonNull LinearLayout widgetXAxisLinearLayout,
      @NonNull LinearLayout widgetYAxisLinearLayout, @NonNull TextView widgetYAxisMaxText,
      @NonNull TextView widgetYAxisMinText) {
    this.rootView = rootView;
    this.widgetAreaTextView = widgetAreaTextView;
    this.widgetChartImageView = widgetChartImageView;
    this.widgetHeaderLinearLayout = widgetHeaderLinearLayout;
    this.widgetMessageTextView = widgetMessageTextView;
    this.widgetNotConfiguredYetTextView = widgetNotConfiguredYetTextView;
    this.widgetPeakImageView = widgetPeakImageView;
    this.widgetPeakTextView = widgetPeakTextView;
    this.widgetRelativeLayout = widgetRelativeLayout;
    this.widgetStatusAndImageLinearLayout = widgetStatusAndImageLinearLayout;
    this.widgetStatusImageView = widgetStatusImageView;
    this.widgetStatusTextView = widgetStatusTextView;
    this.widgetXAxis12HoursText = widgetXAxis12HoursText;
    this.widgetXAxis15HoursText = widgetXAxis15HoursText;
    this.widgetXAxis18HoursText = widgetXAxis18HoursText;
    this.widgetXAxis21HoursText = widgetXAxis21HoursText;
    this.widgetXAxis3HoursText = widgetXAxis3HoursText;
    this.widgetXAxis6HoursText = widgetXAxis6HoursText;
    this.widgetXAxis9HoursText = widgetXAxis9HoursText;
    this.widgetXAxisLinearLayout = widgetXAxisLinearLayout;
    this.widgetYAxisLinearLayout = widgetYAxisLinearLayout;
    this.widgetYAxisMaxText = widgetYAxisMaxText;
    this.widgetYAxisMinText = widgetYAxisMinText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ForecastElectricityWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached; this is the three-argument form called with null and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ForecastElectricityWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed so the inflater can build layout params for the root from it;
    // attaching always waits for the check below, so bind receives the same root in both cases.
    View root = inflater.inflate(R.layout.forecast_electricity_widget, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ForecastElectricityWidgetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      // findChildViewById has a generic return type, so the result is cast to the local's type: a
      // view that has the right id but a different class fails with ClassCastException rather than
      // a null check.
      id = R.id.widget_area_text_view;
      TextView widgetAreaTextView = ViewBindings.findChildViewById(rootView, id);
      if (widgetAreaTextView == null) {
        break missingId;
      }

      // The lookups run strictly in sequence; if widget_peak_image_view and
      // widget_status_text_view are both absent, the peak image check comes first, so only its
      // name reaches the exception.
      id = R.id.widget_chart_image_view;
      ImageView widgetChartImageView = ViewBindings.findChildViewById(rootView, id);
      if (widgetChartImageView == null) {
        break missingId;
      }

      id = R.id.widget_header_linear_layout;
      LinearLayout widgetHeaderLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (widgetHeaderLinearLayout == null) {
        break missingId;
      }

      id = R.id.widget_message_text_view;
      TextView widgetMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (widgetMessageTextView == null) {
        break missingId;
      }

      id = R.id.widget_not_configured_yet_text_view;
      TextView widgetNotConfiguredYetTextView = ViewBindings.findChildViewById(rootView, id);
      if (widgetNotConfiguredYetTextView == null) {
        break missingId;
      }

      id = R.id.widget_peak_image_view;
      ImageView widgetPeakImageView = ViewBindings.findChildViewById(rootView, id);
      if (widgetPeakImageView == null) {
        break missingId;
      }

      id = R.id.widget_peak_text_view;
      TextView widgetPeakTextView = ViewBindings.findChildViewById(rootView, id);
      if (widgetPeakTextView == null) {
        break missingId;
      }

      // The root itself is cast rather than searched for, since it serves as widgetRelativeLayout.
      RelativeLayout widgetRelativeLayout = (RelativeLayout) rootView;

      id = R.id.widget_status_and_image_linear_layout;
      LinearLayout widgetStatusAndImageLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatusAndImageLinearLayout == null) {
        break missingId;
      }

      id = R.id.widget_status_image_view;
      ImageView widgetStatusImageView = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatusImageView == null) {
        break missingId;
      }

      id = R.id.widget_status_text_view;
      TextView widgetStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatusTextView == null) {
        break missingId;
      }

      id = R.id.widget_x_axis_12_hours_text;
      TextView widgetXAxis12HoursText = ViewBindings.findChildViewById(rootView, id);
      if (widgetXAxis12HoursText == null) {
        break missingId;
      }

      id = R.id.widget_x_axis_15_hours_text;
      TextView widgetXAxis15HoursText = ViewBindings.findChildViewById(rootView, id);
      if (widgetXAxis15HoursText == null) {
        break missingId;
      }

      id = R.id.widget_x_axis_18_hours_text;
      TextView widgetXAxis18HoursText = ViewBindings.findChildViewById(rootView, id);
      if (widgetXAxis18HoursText == null) {
        break missingId;
      }

      id = R.id.widget_x_axis_21_hours_text;
      TextView widgetXAxis21HoursText = ViewBindings.findChildViewById(rootView, id);
      if (widgetXAxis21HoursText == null) {
        break missingId;
      }

      id = R.id.widget_x_axis_3_hours_text;
      TextView widgetXAxis3HoursText = ViewBindings.findChildViewById(rootView, id);
      if (widgetXAxis3HoursText == null) {
        break missingId;
      }

      id = R.id.widget_x_axis_6_hours_text;
      TextView widgetXAxis6HoursText = ViewBindings.findChildViewById(rootView, id);
      if (widgetXAxis6HoursText == null) {
        break missingId;
      }

      id = R.id.widget_x_axis_9_hours_text;
      TextView widgetXAxis9HoursText = ViewBindings.findChildViewById(rootView, id);
      if (widgetXAxis9HoursText == null) {
        break missingId;
      }

      id = R.id.widget_x_axis_linear_layout;
      LinearLayout widgetXAxisLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (widgetXAxisLinearLayout == null) {
        break missingId;
      }

      id = R.id.widget_y_axis_linear_layout;
      LinearLayout widgetYAxisLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (widgetYAxisLinearLayout == null) {
        break missingId;
      }

      id = R.id.widget_y_axis_max_text;
      TextView widgetYAxisMaxText = ViewBindings.findChildViewById(rootView, id);
      if (widgetYAxisMaxText == null) {
        break missingId;
      }

      id = R.id.widget_y_axis_min_text;
      TextView widgetYAxisMinText = ViewBindings.findChildViewById(rootView, id);
      if (widgetYAxisMinText == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups have succeeded; the root is passed twice, once as
      // rootView and once as widgetRelativeLayout.
      return new ForecastElectricityWidgetBinding((RelativeLayout) rootView, widgetAreaTextView,
          widgetChartImageView, widgetHeaderLinearLayout, widgetMessageTextView,
          widgetNotConfiguredYetTextView, widgetPeakImageView, widgetPeakTextView,
          widgetRelativeLayout, widgetStatusAndImageLinearLayout, widgetStatusImageView,
          widgetStatusTextView, widgetXAxis12HoursText, widgetXAxis15HoursText,
          widgetXAxis18HoursText, widgetXAxis21HoursText, widgetXAxis3HoursText,
          widgetXAxis6HoursText, widgetXAxis9HoursText, widgetXAxisLinearLayout,
          widgetYAxisLinearLayout, widgetYAxisMaxText, widgetYAxisMinText);
    }
    // getResourceName returns the full resource name, so a missing peak image yields a message
    // ending in id/widget_peak_image_view after the package part.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned; callers get this exception instead.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
