/*
 * Picks the data-binding object for a view from its layout resource id and its root tag, for three
 * layouts. The static table turns an R.layout id into a small local index from 1 to 3, and
 * getDataBinder switches on that index, checking that the view's tag is the expected
 * "layout/..._0" string before building the matching binding class. getLayoutId goes the other
 * way, from tag string back to R.layout id, and convertBrIdToString names binding variable ids.
 * collectDependencies returns one further mapper, taken from the androidx base-adapters library.
 */
package no.garvavo.diabetesdiary;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.garvavo.diabetesdiary.databinding.DianiActivityBolusCalculatorBindingImpl;
import no.garvavo.diabetesdiary.databinding.DianiFragmentDeviceControlBindingImpl;
import no.garvavo.diabetesdiary.databinding.DianiFragmentInsulinNotificationListBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_DIANIACTIVITYBOLUSCALCULATOR = 1;

  private static final int LAYOUT_DIANIFRAGMENTDEVICECONTROL = 2;

  private static final int LAYOUT_DIANIFRAGMENTINSULINNOTIFICATIONLIST = 3;

  /**
   * SparseIntArray.get returns 0 for a missing key, so the local indices start at 1 and 0 can mean
   * "not one of these layouts".
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.diani_activity_bolus_calculator, LAYOUT_DIANIACTIVITYBOLUSCALCULATOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.diani_fragment_device_control, LAYOUT_DIANIFRAGMENTDEVICECONTROL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.diani_fragment_insulin_notification_list, LAYOUT_DIANIFRAGMENTINSULINNOTIFICATIONLIST);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // An unknown layout id gives 0 here and skips straight to the final return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root view has no tag throws instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_DIANIACTIVITYBOLUSCALCULATOR: {
          // The tag must match exactly; a known layout with any other tag throws
          // IllegalArgumentException. For example, R.layout.diani_fragment_device_control maps to
          // index 2, and with tag "layout/diani_fragment_device_control_0" it yields a
          // DianiFragmentDeviceControlBindingImpl.
          if ("layout/diani_activity_bolus_calculator_0".equals(tag)) {
            return new DianiActivityBolusCalculatorBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for diani_activity_bolus_calculator is invalid. Received: " + tag);
        }
        case  LAYOUT_DIANIFRAGMENTDEVICECONTROL: {
          if ("layout/diani_fragment_device_control_0".equals(tag)) {
            return new DianiFragmentDeviceControlBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for diani_fragment_device_control is invalid. Received: " + tag);
        }
        case  LAYOUT_DIANIFRAGMENTINSULINNOTIFICATIONLIST: {
          if ("layout/diani_fragment_insulin_notification_list_0".equals(tag)) {
            return new DianiFragmentInsulinNotificationListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for diani_fragment_insulin_notification_list is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only the first view's tag is checked. No binding is built from a view array, so every call
    // that does not throw returns null.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 before the map is read. An unknown tag also gives 0, the same "not
    // found" value the layout lookup uses.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only ids 0 and 1 have names, so any other id returns null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "viewModel");
    }
  }

  /**
   * Kept in its own nested class, so this map is built only when getLayoutId first reads it and
   * not when the outer class loads.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/diani_activity_bolus_calculator_0", no.garvavo.diabetesdiary.R.layout.diani_activity_bolus_calculator);
      sKeys.put("layout/diani_fragment_device_control_0", no.garvavo.diabetesdiary.R.layout.diani_fragment_device_control);
      sKeys.put("layout/diani_fragment_insulin_notification_list_0", no.garvavo.diabetesdiary.R.layout.diani_fragment_insulin_notification_list);
    }
  }
}
