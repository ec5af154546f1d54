/*
 * Gives typed access to the views of the device control layout. The static inflate and bind
 * methods create or attach the binding through ViewDataBinding, which hands each view to the
 * constructor, so callers read the fields instead of calling findViewById. Labels and value texts
 * for bond state, connection state, address, name and device time sit in one ConstraintLayout with
 * bond and connect buttons and a done button.
 */
package no.garvavo.diabetesdiary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import no.garvavo.diabetesdiary.R;

/**
 * Base binding for diani_fragment_device_control. Each final field holds the view with the
 * matching id.
 */
public abstract class DianiFragmentDeviceControlBinding extends ViewDataBinding {
  /**
   * A ConstraintLayout barrier: it only positions other views and shows nothing itself.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final Button bondBtn;

  @NonNull
  public final TextView bondStateLbl;

  @NonNull
  public final TextView bondStateTv;

  @NonNull
  public final Button connectBtn;

  @NonNull
  public final TextView connectStateLbl;

  @NonNull
  public final TextView connectStateTv;

  @NonNull
  public final TextView deviceAddressLbl;

  @NonNull
  public final TextView deviceAddressTv;

  @NonNull
  public final TextView deviceNameLbl;

  @NonNull
  public final TextView deviceNameTv;

  @NonNull
  public final TextView deviceTimeLbl;

  @NonNull
  public final TextView deviceTimeTv;

  /**
   * The ConstraintLayout itself, held like the other views under its id.
   */
  @NonNull
  public final ConstraintLayout devicecontrol;

  @NonNull
  public final FloatingActionButton doneFab;

  protected DianiFragmentDeviceControlBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Barrier barrier, Button bondBtn, TextView bondStateLbl,
      TextView bondStateTv, Button connectBtn, TextView connectStateLbl, TextView connectStateTv,
      TextView deviceAddressLbl, TextView deviceAddressTv, TextView deviceNameLbl,
      TextView deviceNameTv, TextView deviceTimeLbl, TextView deviceTimeTv,
      ConstraintLayout devicecontrol, FloatingActionButton doneFab) {
    // _localFieldCount is passed on unchanged to ViewDataBinding.
    super(_bindingComponent, _root, _localFieldCount);
    this.barrier = barrier;
    this.bondBtn = bondBtn;
    this.bondStateLbl = bondStateLbl;
    this.bondStateTv = bondStateTv;
    this.connectBtn = connectBtn;
    this.connectStateLbl = connectStateLbl;
    this.connectStateTv = connectStateTv;
    this.deviceAddressLbl = deviceAddressLbl;
    this.deviceAddressTv = deviceAddressTv;
    this.deviceNameLbl = deviceNameLbl;
    this.deviceNameTv = deviceNameTv;
    this.deviceTimeLbl = deviceTimeLbl;
    this.deviceTimeTv = deviceTimeTv;
    this.devicecontrol = devicecontrol;
    this.doneFab = doneFab;
  }

  @NonNull
  public static DianiFragmentDeviceControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component from DataBindingUtil; the deprecated overload below does
    // the work.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DianiFragmentDeviceControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates diani_fragment_device_control under root, attaching it only when
    // attachToRoot is true, and returns the binding for it.
    return ViewDataBinding.<DianiFragmentDeviceControlBinding>inflateInternal(inflater, R.layout.diani_fragment_device_control, root, attachToRoot, component);
  }

  @NonNull
  public static DianiFragmentDeviceControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DianiFragmentDeviceControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent and attachToRoot false, the caller must add getRoot() to a view hierarchy
    // itself.
    return ViewDataBinding.<DianiFragmentDeviceControlBinding>inflateInternal(inflater, R.layout.diani_fragment_device_control, null, false, component);
  }

  public static DianiFragmentDeviceControlBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DianiFragmentDeviceControlBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds a view already inflated from this layout; the cast assumes the view really comes from
    // diani_fragment_device_control.
    return (DianiFragmentDeviceControlBinding)bind(component, view, R.layout.diani_fragment_device_control);
  }
}
