/*
 * Binds a list row layout whose root is itself a CheckedTextView. inflate builds
 * R.layout.list_item_checked and bind wraps the root, so getRoot and the one public field both
 * give that same view.
 */
package global.nature.remo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import global.nature.remo.R;

public final class ListItemCheckedBinding implements ViewBinding {
  @NonNull
  private final CheckedTextView rootView;

  /**
   * The same object as rootView; bind assigns both from the single root view.
   */
  @NonNull
  public final CheckedTextView listItemCheckChekTextView;

  private ListItemCheckedBinding(@NonNull CheckedTextView rootView,
      @NonNull CheckedTextView listItemCheckChekTextView) {
    this.rootView = rootView;
    this.listItemCheckChekTextView = listItemCheckChekTextView;
  }

  @Override
  @NonNull
  public CheckedTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemCheckedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemCheckedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_checked, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemCheckedBinding bind(@NonNull View rootView) {
    // This null check is the only validation, since nothing is searched for.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is cast rather than looked up because it is the checked view itself; a root of
    // another type throws ClassCastException.
    CheckedTextView listItemCheckChekTextView = (CheckedTextView) rootView;
    return new ListItemCheckedBinding((CheckedTextView) rootView, listItemCheckChekTextView);
  }
}
