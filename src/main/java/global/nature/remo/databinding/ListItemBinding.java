/*
 * Binds a list row layout that holds a CheckedTextView and a TextView inside a RelativeLayout
 * root. The inflate overloads build R.layout.list_item and pass the root to bind. bind looks up
 * both children and returns a binding only if both exist, and otherwise throws a
 * NullPointerException naming the first one missing.
 */
package global.nature.remo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import global.nature.remo.R;

public final class ListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckedTextView listItemCheckedTextView;

  @NonNull
  public final TextView listItemTextView;

  private ListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckedTextView listItemCheckedTextView, @NonNull TextView listItemTextView) {
    this.rootView = rootView;
    this.listItemCheckedTextView = listItemCheckedTextView;
    this.listItemTextView = listItemTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is done below, and only when
    // attachToParent is true with a non-null parent.
    View root = inflater.inflate(R.layout.list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      // The checked view is looked up first, so if both children are missing the exception names
      // list_item_checked_text_view.
      id = R.id.list_item_checked_text_view;
      CheckedTextView listItemCheckedTextView = ViewBindings.findChildViewById(rootView, id);
      if (listItemCheckedTextView == null) {
        break missingId;
      }

      id = R.id.list_item_text_view;
      TextView listItemTextView = ViewBindings.findChildViewById(rootView, id);
      if (listItemTextView == null) {
        break missingId;
      }

      // The root cast requires a RelativeLayout top element; any other type throws
      // ClassCastException.
      return new ListItemBinding((RelativeLayout) rootView, listItemCheckedTextView,
          listItemTextView);
    }
    // id holds whichever of the two lookups broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
