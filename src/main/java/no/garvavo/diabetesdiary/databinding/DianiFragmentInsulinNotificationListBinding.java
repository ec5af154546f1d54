/*
 * Declares the typed handle for the insulin-notification list layout, with four final view fields
 * filled once by the constructor, plus static factories. Every inflate overload ends in
 * inflateInternal with R.layout.diani_fragment_insulin_notification_list, and bind casts the
 * binding found for an already inflated view. The overloads without a component pass
 * DataBindingUtil.getDefaultComponent(). Subclasses supply the views found in the inflated
 * hierarchy.
 */
package no.garvavo.diabetesdiary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import no.garvavo.diabetesdiary.R;

public abstract class DianiFragmentInsulinNotificationListBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView basalNotificationInfoText;

  @NonNull
  public final AppCompatTextView basalNotificationLastInsulin;

  @NonNull
  public final FloatingActionButton createInsulinNotificationFab;

  @NonNull
  public final RecyclerView insulinNotificationList;

  /**
   * _localFieldCount tells the base class how many observable fields to watch. The four views are
   * kept as given, so callers get the same instances for the binding's lifetime.
   */
  protected DianiFragmentInsulinNotificationListBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatTextView basalNotificationInfoText,
      AppCompatTextView basalNotificationLastInsulin,
      FloatingActionButton createInsulinNotificationFab, RecyclerView insulinNotificationList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.basalNotificationInfoText = basalNotificationInfoText;
    this.basalNotificationLastInsulin = basalNotificationLastInsulin;
    this.createInsulinNotificationFab = createInsulinNotificationFab;
    this.insulinNotificationList = insulinNotificationList;
  }

  @NonNull
  public static DianiFragmentInsulinNotificationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passing a parent lets the inflater apply its layout parameters, and with attachToRoot true
    // the view is also added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DianiFragmentInsulinNotificationListBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    return ViewDataBinding.<DianiFragmentInsulinNotificationListBinding>inflateInternal(inflater, R.layout.diani_fragment_insulin_notification_list, root, attachToRoot, component);
  }

  @NonNull
  public static DianiFragmentInsulinNotificationListBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent, the inflated views are not attached and get no parent layout parameters,
    // matching the null and false passed below.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DianiFragmentInsulinNotificationListBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<DianiFragmentInsulinNotificationListBinding>inflateInternal(inflater, R.layout.diani_fragment_insulin_notification_list, null, false, component);
  }

  public static DianiFragmentInsulinNotificationListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DianiFragmentInsulinNotificationListBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id tells the mapper which binding to build for the view, and the result is cast
    // to this type.
    return (DianiFragmentInsulinNotificationListBinding)bind(component, view, R.layout.diani_fragment_insulin_notification_list);
  }
}
