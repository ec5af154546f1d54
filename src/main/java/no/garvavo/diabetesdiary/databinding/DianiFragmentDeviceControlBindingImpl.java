/*
 * Connects the device-control screen's inflated views to typed fields without binding any data. A
 * static table gives each view id a slot, mapBindings fills a 15-entry array from the root view,
 * and the private constructor hands those slots, cast to their widget types, to the parent. The
 * dirty-flag methods share the single mDirtyFlags field: invalidateAll marks it,
 * hasPendingBindings reads it, and executeBindings clears it without writing to any view.
 */
package no.garvavo.diabetesdiary.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import no.garvavo.diabetesdiary.R;

public class DianiFragmentDeviceControlBindingImpl extends DianiFragmentDeviceControlBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slots 1 to 14 are the views with ids, and slot 0 is left for the root, which is why 15
        // slots are requested below. A new id needs a fresh slot and a matching larger count.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.deviceNameLbl, 1);
        sViewsWithIds.put(R.id.deviceAddressLbl, 2);
        sViewsWithIds.put(R.id.bondStateLbl, 3);
        sViewsWithIds.put(R.id.connectStateLbl, 4);
        sViewsWithIds.put(R.id.deviceTimeLbl, 5);
        sViewsWithIds.put(R.id.deviceNameTv, 6);
        sViewsWithIds.put(R.id.deviceAddressTv, 7);
        sViewsWithIds.put(R.id.bondStateTv, 8);
        sViewsWithIds.put(R.id.connectStateTv, 9);
        sViewsWithIds.put(R.id.deviceTimeTv, 10);
        sViewsWithIds.put(R.id.bondBtn, 11);
        sViewsWithIds.put(R.id.connectBtn, 12);
        sViewsWithIds.put(R.id.barrier, 13);
        sViewsWithIds.put(R.id.doneFab, 14);
    }

    public DianiFragmentDeviceControlBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private DianiFragmentDeviceControlBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor's parameter order, not slot order. For example,
        // slot 11, filled from R.id.bondBtn, is cast to Button and passed second, so a slot's
        // number and its cast must change together. The 0 says no observable fields are tracked.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.Barrier) bindings[13]
            , (android.widget.Button) bindings[11]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[8]
            , (android.widget.Button) bindings[12]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[10]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[14]
            );
        this.devicecontrol.setTag(null);
        // Records this binding on the root view, then invalidateAll schedules the first pass.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // No variable is stored, and the method reports true for any id and value.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Only clears the flag, because this binding has no values to write to the views.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
