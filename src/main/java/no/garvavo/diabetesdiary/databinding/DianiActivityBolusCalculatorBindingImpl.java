/*
 * Binds the bolus calculator screen's views to a BolusCalculatorViewModel in both directions.
 * Nineteen observable view-model fields are watched and pushed into edit texts, helper texts,
 * error states and parameter labels. Six edit texts write their parsed doubles back into their
 * ObservableDouble fields. A field change, a new view model or a full invalidation each sets a bit
 * in one shared long of dirty flags under this object's lock and asks for a rebind;
 * executeBindings later snapshots and clears those bits, re-reads only the matching fields and
 * updates only the matching views. The save button's click reaches _internalCallbackOnClick, which
 * calls navigateBack on the view model.
 */
package no.garvavo.diabetesdiary.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import no.garvavo.diabetesdiary.R;

/**
 * Concrete binding for the bolus calculator layout, and the listener for its single click
 * callback. The view references come from the superclass, filled through the long constructor call
 * below. This class adds the dirty-flag bookkeeping, the six two-way text listeners, the dispatch
 * of observable changes and the rebinding pass.
 */
public class DianiActivityBolusCalculatorBindingImpl extends DianiActivityBolusCalculatorBinding implements no.garvavo.diabetesdiary.generated.callback.OnClickListener.Listener {

    /**
     * This layout includes no other layouts, so this stays null and mapBindings has no nested
     * bindings to create or track.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps the ids of views that have ids but no binding expressions to their slots, 20 to 39, in
     * the bindings array, so mapBindings can place them by id. Slots 0 to 19 hold the root and the
     * views that carry bindings, as the constructor's casts show.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    /**
     * Click listener for the save button. It is created once in the constructor with source id 1
     * and attached in executeBindings only during a full rebind, so a later view-model swap keeps
     * the same listener object.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    /**
     * Root coordinator layout from slot 0 of the bindings array. The superclass constructor is not
     * given this view, so this class holds it itself and only uses it to clear its tag.
     */
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;
    /**
     * Two-way listener for the actual glucose edit text: when setTextChangeListener reports a text
     * change, it parses the text with getDoubleFromTextView and stores the number in
     * viewModel.actualGlucose. If the stored value changes, the ObservableDouble notifies this
     * binding through local id 12, which sets dirty bit 0x1000 and leads executeBindings to write
     * the value back into the same edit text.
     */
    private androidx.databinding.InverseBindingListener actualGlucoseEtdoubleValueAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.actualGlucose.doubleValue
            //         is viewModel.actualGlucose.set((java.lang.Double) callbackArg_0)
            java.lang.Double callbackArg_0 = no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.getDoubleFromTextView(actualGlucoseEt);
            // localize variables for thread safety
            // viewModel.actualGlucose
            androidx.databinding.ObservableDouble viewModelActualGlucose = null;
            // viewModel
            no.garvavo.diabetesdiary.diani.ui.bolus.BolusCalculatorViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;



            // A missing view model, for example before setViewModel has been called, means the
            // edit is dropped: nothing is stored and no error is raised.
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                // The field getter is called on every text change instead of being cached, so the
                // edit always goes to whichever ObservableDouble the current view model returns at
                // that moment.
                viewModelActualGlucose = viewModel.getActualGlucose();
                // viewModel.actualGlucose != null
                boolean viewModelActualGlucoseJavaLangObjectNull = false;

                // A null field is tolerated the same way as a null view model: the parsed value is
                // simply discarded.
                viewModelActualGlucoseJavaLangObjectNull = (viewModelActualGlucose) != (null);
                if (viewModelActualGlucoseJavaLangObjectNull) {




                    // Unboxes the parsed Double to a primitive before storing it; setting the same
                    // value again does not notify observers, so no extra rebind follows an
                    // unchanged number.
                    viewModelActualGlucose.set(((double) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Same pattern for the added carbs edit text, writing into viewModel.addedCarbs. The resulting
     * change comes back through local id 8 and dirty bit 0x100, which refreshes addedCarbsEt.
     */
    private androidx.databinding.InverseBindingListener addedCarbsEtdoubleValueAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.addedCarbs.doubleValue
            //         is viewModel.addedCarbs.set((java.lang.Double) callbackArg_0)
            java.lang.Double callbackArg_0 = no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.getDoubleFromTextView(addedCarbsEt);
            // localize variables for thread safety
            // viewModel
            no.garvavo.diabetesdiary.diani.ui.bolus.BolusCalculatorViewModel viewModel = mViewModel;
            // viewModel.addedCarbs
            androidx.databinding.ObservableDouble viewModelAddedCarbs = null;
            // viewModel.addedCarbs != null
            boolean viewModelAddedCarbsJavaLangObjectNull = false;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;



            // Edits made while no view model is bound are lost, not queued for a later
            // setViewModel.
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModelAddedCarbs = viewModel.getAddedCarbs();

                viewModelAddedCarbsJavaLangObjectNull = (viewModelAddedCarbs) != (null);
                if (viewModelAddedCarbsJavaLangObjectNull) {




                    // Storing here is what makes the typed value visible to the rest of the view
                    // model; the binding itself keeps no copy.
                    viewModelAddedCarbs.set(((double) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Same pattern for the bolus carbs edit text, writing into viewModel.bolusCarbs. The change
     * returns through local id 11 and dirty bit 0x800.
     */
    private androidx.databinding.InverseBindingListener bolusCarbsEtdoubleValueAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.bolusCarbs.doubleValue
            //         is viewModel.bolusCarbs.set((java.lang.Double) callbackArg_0)
            java.lang.Double callbackArg_0 = no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.getDoubleFromTextView(bolusCarbsEt);
            // localize variables for thread safety
            // viewModel
            no.garvavo.diabetesdiary.diani.ui.bolus.BolusCalculatorViewModel viewModel = mViewModel;
            // viewModel.bolusCarbs
            androidx.databinding.ObservableDouble viewModelBolusCarbs = null;
            // viewModel.bolusCarbs != null
            boolean viewModelBolusCarbsJavaLangObjectNull = false;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                // Read fresh on each change, like the other listeners, so a swapped view model
                // receives the edits.
                viewModelBolusCarbs = viewModel.getBolusCarbs();

                viewModelBolusCarbsJavaLangObjectNull = (viewModelBolusCarbs) != (null);
                if (viewModelBolusCarbsJavaLangObjectNull) {




                    // Any listener on bolusCarbs inside the view model runs synchronously within
                    // this set call, on the thread that delivered the text change.
                    viewModelBolusCarbs.set(((double) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Same pattern for the bolus correction edit text, writing into viewModel.bolusCorrection. The
     * change returns through local id 5 and dirty bit 0x20.
     */
    private androidx.databinding.InverseBindingListener bolusCorrectionEtdoubleValueAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.bolusCorrection.doubleValue
            //         is viewModel.bolusCorrection.set((java.lang.Double) callbackArg_0)
            java.lang.Double callbackArg_0 = no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.getDoubleFromTextView(bolusCorrectionEt);
            // localize variables for thread safety
            // viewModel.bolusCorrection != null
            boolean viewModelBolusCorrectionJavaLangObjectNull = false;
            // viewModel.bolusCorrection
            androidx.databinding.ObservableDouble viewModelBolusCorrection = null;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            no.garvavo.diabetesdiary.diani.ui.bolus.BolusCalculatorViewModel viewModel = mViewModel;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                // No value is stored when the view model has no bolusCorrection field.
                viewModelBolusCorrection = viewModel.getBolusCorrection();

                viewModelBolusCorrectionJavaLangObjectNull = (viewModelBolusCorrection) != (null);
                if (viewModelBolusCorrectionJavaLangObjectNull) {




                    // The written value later reaches bolusCorrectionEt again through
                    // setDoubleInTextView during the next binding pass.
                    viewModelBolusCorrection.set(((double) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Same pattern for the bolus total edit text, writing into viewModel.bolusTotal. The change
     * returns through local id 0 and dirty bit 0x1, so this edit text is both written from the
     * model and read back into it.
     */
    private androidx.databinding.InverseBindingListener bolusTotalEtdoubleValueAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.bolusTotal.doubleValue
            //         is viewModel.bolusTotal.set((java.lang.Double) callbackArg_0)
            java.lang.Double callbackArg_0 = no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.getDoubleFromTextView(bolusTotalEt);
            // localize variables for thread safety
            // viewModel.bolusTotal
            androidx.databinding.ObservableDouble viewModelBolusTotal = null;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            no.garvavo.diabetesdiary.diani.ui.bolus.BolusCalculatorViewModel viewModel = mViewModel;
            // viewModel.bolusTotal != null
            boolean viewModelBolusTotalJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                // The getter is followed by a null check, as in the other listeners, before the
                // value is stored.
                viewModelBolusTotal = viewModel.getBolusTotal();
                viewModelBolusTotalJavaLangObjectNull = (viewModelBolusTotal) != (null);
                if (viewModelBolusTotalJavaLangObjectNull) {




                    // Stores the number typed into the total field directly; nothing here checks
                    // it against maxBolusValue or any error state.
                    viewModelBolusTotal.set(((double) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Same pattern for the target glucose edit text, writing into viewModel.targetGlucose. The
     * change returns through local id 2 and dirty bit 0x4. This is a different field from
     * targetGlucoseParam, which only feeds a label.
     */
    private androidx.databinding.InverseBindingListener targetGlucoseEtdoubleValueAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.targetGlucose.doubleValue
            //         is viewModel.targetGlucose.set((java.lang.Double) callbackArg_0)
            java.lang.Double callbackArg_0 = no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.getDoubleFromTextView(targetGlucoseEt);
            // localize variables for thread safety
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            no.garvavo.diabetesdiary.diani.ui.bolus.BolusCalculatorViewModel viewModel = mViewModel;
            // viewModel.targetGlucose
            androidx.databinding.ObservableDouble viewModelTargetGlucose = null;
            // viewModel.targetGlucose != null
            boolean viewModelTargetGlucoseJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                // Both null checks must pass before the value reaches the view model.
                viewModelTargetGlucose = viewModel.getTargetGlucose();
                viewModelTargetGlucoseJavaLangObjectNull = (viewModelTargetGlucose) != (null);
                if (viewModelTargetGlucoseJavaLangObjectNull) {




                    // Setting targetGlucose does not touch targetGlucoseParam; the two fields have
                    // separate dirty bits, 0x4 and 0x2.
                    viewModelTargetGlucose.set(((double) (callbackArg_0)));
                }
            }
        }
    };

    /**
     * Pending-update bits, guarded by this object's lock. Bits 0 to 18 match the local field ids
     * in onFieldChange (bit = 1 << id), 0x80000 marks a new view model and 0x100000 a full rebind.
     * It starts at -1, every bit set, so hasPendingBindings reports true even before the
     * constructor's invalidateAll narrows it to 0x100000.
     */
    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        // Twenty id-to-slot entries, 20 through 39; together with slots 0 to 19 this gives the
        // 40-slot array that the public constructor asks mapBindings to fill.
        sViewsWithIds = new android.util.SparseIntArray();
        // The labels' slots here must agree with the indices the private constructor casts, for
        // example slot 20 for the parameters label.
        sViewsWithIds.put(R.id.parameters_label, 20);
        sViewsWithIds.put(R.id.target_glucose_param_label, 21);
        sViewsWithIds.put(R.id.icr_param_label, 22);
        sViewsWithIds.put(R.id.is_param_label, 23);
        sViewsWithIds.put(R.id.max_bolus_param_label, 24);
        sViewsWithIds.put(R.id.values_from_db_lbl, 25);
        sViewsWithIds.put(R.id.actual_glucose_lbl, 26);
        sViewsWithIds.put(R.id.added_carbs_lbl, 27);
        sViewsWithIds.put(R.id.added_carbs_units, 28);
        sViewsWithIds.put(R.id.target_glucose_lbl, 29);
        sViewsWithIds.put(R.id.bolus_calculation_lbl, 30);
        sViewsWithIds.put(R.id.bolus_carbs_lbl, 31);
        sViewsWithIds.put(R.id.bolus_carbs_units, 32);
        sViewsWithIds.put(R.id.bolus_correction_lbl, 33);
        sViewsWithIds.put(R.id.bolus_correction_units, 34);
        sViewsWithIds.put(R.id.bolus_total_lbl, 35);
        sViewsWithIds.put(R.id.bolus_total_units, 36);
        // The three barriers take the last slots, 37 to 39, and are passed to the superclass like
        // the labels.
        sViewsWithIds.put(R.id.label_barrier, 37);
        sViewsWithIds.put(R.id.parametersBarrier, 38);
        sViewsWithIds.put(R.id.editTextBarrier, 39);
    }

    /**
     * Entry point for binding a root view: mapBindings walks the hierarchy once and returns the 40
     * views in slot order, which the private constructor then hands to the superclass.
     */
    public DianiActivityBolusCalculatorBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 40, sIncludes, sViewsWithIds));
    }

    private DianiActivityBolusCalculatorBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 19 is the number of observables this binding can track, matching local ids 0 to 18 in
        // onFieldChange and the registrations in executeBindings. The casts below set the
        // superclass's view order; a slot that points at a view of another type would make its
        // cast throw ClassCastException.
        super(bindingComponent, root, 19
                , (com.google.android.material.textfield.TextInputEditText) bindings[6]
                , (com.google.android.material.textfield.TextInputLayout) bindings[5]
                , (android.widget.TextView) bindings[26]
                , (android.widget.TextView) bindings[7]
                , (com.google.android.material.textfield.TextInputEditText) bindings[9]
                , (com.google.android.material.textfield.TextInputLayout) bindings[8]
                , (android.widget.TextView) bindings[27]
                , (android.widget.TextView) bindings[28]
                , (android.widget.TextView) bindings[30]
                , (com.google.android.material.textfield.TextInputEditText) bindings[14]
                , (com.google.android.material.textfield.TextInputLayout) bindings[13]
                , (android.widget.TextView) bindings[31]
                , (android.widget.TextView) bindings[32]
                , (com.google.android.material.textfield.TextInputEditText) bindings[16]
                , (com.google.android.material.textfield.TextInputLayout) bindings[15]
                , (android.widget.TextView) bindings[33]
                , (android.widget.TextView) bindings[34]
                , (com.google.android.material.textfield.TextInputEditText) bindings[18]
                , (com.google.android.material.textfield.TextInputLayout) bindings[17]
                , (android.widget.TextView) bindings[35]
                , (android.widget.TextView) bindings[36]
                , (androidx.constraintlayout.widget.Barrier) bindings[39]
                , (android.widget.TextView) bindings[22]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[23]
                , (android.widget.TextView) bindings[3]
                , (androidx.constraintlayout.widget.Barrier) bindings[37]
                , (android.widget.TextView) bindings[24]
                , (android.widget.TextView) bindings[4]
                , (androidx.constraintlayout.widget.Barrier) bindings[38]
                , (android.widget.TextView) bindings[20]
                , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[19]
                , (com.google.android.material.textfield.TextInputEditText) bindings[11]
                , (com.google.android.material.textfield.TextInputLayout) bindings[10]
                , (android.widget.TextView) bindings[29]
                , (android.widget.TextView) bindings[21]
                , (android.widget.TextView) bindings[1]
                , (android.widget.TextView) bindings[12]
                , (android.widget.TextView) bindings[25]
        );
        // Clears the tags of every bound view; mapBindings has already located these views, so
        // after this their tags are free for other use.
        this.actualGlucoseEt.setTag(null);
        this.actualGlucoseLayout.setTag(null);
        this.actualGlucoseUnits.setTag(null);
        this.addedCarbsEt.setTag(null);
        this.addedCarbsLayout.setTag(null);
        this.bolusCarbsEt.setTag(null);
        this.bolusCarbsLayout.setTag(null);
        this.bolusCorrectionEt.setTag(null);
        this.bolusCorrectionLayout.setTag(null);
        this.bolusTotalEt.setTag(null);
        this.bolusTotalLayout.setTag(null);
        this.icrParamValue.setTag(null);
        this.isParamValue.setTag(null);
        this.maxBolusParamValue.setTag(null);
        // Slot 0 is always the root, here a CoordinatorLayout.
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.saveFab.setTag(null);
        this.targetGlucoseEt.setTag(null);
        this.targetGlucoseLayout.setTag(null);
        this.targetGlucoseParamValue.setTag(null);
        this.targetGlucoseUnits.setTag(null);
        // Stores this binding on the root view so the binding can later be looked up from that
        // view.
        setRootTag(root);
        // listeners
        mCallback1 = new no.garvavo.diabetesdiary.generated.callback.OnClickListener(this, 1);
        // Runs after mCallback1 exists because the first binding pass attaches it. It marks a full
        // rebind, so that first pass reads every field, registers every observer, attaches all
        // listeners and pushes all values.
        invalidateAll();
    }

    /**
     * Replaces, rather than ORs, the flags with the full-rebind bit. Every condition in
     * executeBindings includes 0x100000, so this one bit re-reads all fields, re-registers all
     * observers and reattaches the listeners.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x100000L;
        }
        // requestRebind only schedules the work; the values reach the views when executeBindings
        // runs.
        requestRebind();
    }

    /**
     * Reports work outstanding whenever any dirty bit is set; with no included layouts there are
     * no child bindings to ask as well.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The read happens under the same lock that the writers of mDirtyFlags use.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generic setter for callers that only know variable ids. Only id 1 is accepted and routed to
     * setViewModel; any other id leaves the binding unchanged and returns false, telling the
     * caller this layout has no such variable. A value of another type makes the cast throw
     * ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // variable id 1 is viewModel
        if (1 == variableId) {
            setViewModel((no.garvavo.diabetesdiary.diani.ui.bolus.BolusCalculatorViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Swapping view models only sets bit 0x80000 and schedules a rebind. The next executeBindings
     * sees that bit in every field mask, reads all fields from the new model and moves each
     * observer registration onto them. With null, that pass binds the defaults, 0.0 for numbers
     * and null for texts and errors, and drops the registrations.
     */
    @Override
    public void setViewModel(@Nullable no.garvavo.diabetesdiary.diani.ui.bolus.BolusCalculatorViewModel viewModel) {
        // Written outside the lock; the inverse listeners and the click handler copy this field
        // into a local before use.
        this.mViewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x80000L;
        }
        // Lets anyone observing this binding as an Observable hear that its view model property,
        // id 1, changed.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * Dispatches change notifications from the registered observables by local id, the first
     * argument of updateRegistration or updateLiveDataRegistration in executeBindings. Each
     * handler only sets that field's dirty bit. The return value says whether a rebind is needed,
     * and an unknown id returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each case's cast must match the type registered under that id; ids 3, 4, 6, 13, 14 and
        // 18 are error LiveData, ids 9, 15 and 16 are helper-text LiveData, and the rest are
        // ObservableDouble.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelBolusTotal((androidx.databinding.ObservableDouble) object, fieldId);
            case 1 :
                return onChangeViewModelTargetGlucoseParam((androidx.databinding.ObservableDouble) object, fieldId);
            case 2 :
                return onChangeViewModelTargetGlucose((androidx.databinding.ObservableDouble) object, fieldId);
            case 3 :
                return onChangeViewModelAddedCarbsError((androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType>) object, fieldId);
            case 4 :
                return onChangeViewModelTargetGlucoseError((androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType>) object, fieldId);
            case 5 :
                return onChangeViewModelBolusCorrection((androidx.databinding.ObservableDouble) object, fieldId);
            case 6 :
                return onChangeViewModelBolusCorrectionError((androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType>) object, fieldId);
            case 7 :
                return onChangeViewModelMaxBolusValue((androidx.databinding.ObservableDouble) object, fieldId);
            case 8 :
                return onChangeViewModelAddedCarbs((androidx.databinding.ObservableDouble) object, fieldId);
            case 9 :
                return onChangeViewModelActualGlucoseHelperText((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 10 :
                return onChangeViewModelRatio((androidx.databinding.ObservableDouble) object, fieldId);
            case 11 :
                return onChangeViewModelBolusCarbs((androidx.databinding.ObservableDouble) object, fieldId);
            case 12 :
                return onChangeViewModelActualGlucose((androidx.databinding.ObservableDouble) object, fieldId);
            case 13 :
                return onChangeViewModelActualGlucoseError((androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType>) object, fieldId);
            case 14 :
                return onChangeViewModelBolusCarbsError((androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType>) object, fieldId);
            case 15 :
                return onChangeViewModelTargetGlucoseHelperText((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 16 :
                return onChangeViewModelAddedCarbsHelperText((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 17 :
                return onChangeViewModelSensitivity((androidx.databinding.ObservableDouble) object, fieldId);
            case 18 :
                return onChangeViewModelBolusTotalError((androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType>) object, fieldId);
        }
        // Ids outside 0 to 18 are never registered by this class, so they fall through to false.
        return false;
    }
    // field id 0 means that the whole observed object changed
    private boolean onChangeViewModelBolusTotal(androidx.databinding.ObservableDouble viewModelBolusTotal, int fieldId) {
        // Changes to these observables arrive with field id 0, so only that id counts; any other
        // id sets no bit and returns false. Here the bit is 0x1 for local id 0, bolusTotal, which
        // refreshes bolusTotalEt.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 1, bit 0x2: refreshes the target glucose parameter label through
     * formatGlucoseValue.
     */
    private boolean onChangeViewModelTargetGlucoseParam(androidx.databinding.ObservableDouble viewModelTargetGlucoseParam, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 2, bit 0x4: refreshes the target glucose edit text.
     */
    private boolean onChangeViewModelTargetGlucose(androidx.databinding.ObservableDouble viewModelTargetGlucose, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 3, bit 0x8: shows the new added carbs error state on addedCarbsLayout through
     * setValueHighLowError.
     */
    private boolean onChangeViewModelAddedCarbsError(androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType> viewModelAddedCarbsError, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 4, bit 0x10: error state for targetGlucoseLayout.
     */
    private boolean onChangeViewModelTargetGlucoseError(androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType> viewModelTargetGlucoseError, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 5, bit 0x20: refreshes the bolus correction edit text.
     */
    private boolean onChangeViewModelBolusCorrection(androidx.databinding.ObservableDouble viewModelBolusCorrection, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 6, bit 0x40: error state for bolusCorrectionLayout.
     */
    private boolean onChangeViewModelBolusCorrectionError(androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType> viewModelBolusCorrectionError, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 7, bit 0x80: reformats the max bolus label from the insulin_value string resource.
     */
    private boolean onChangeViewModelMaxBolusValue(androidx.databinding.ObservableDouble viewModelMaxBolusValue, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 8, bit 0x100: refreshes the added carbs edit text.
     */
    private boolean onChangeViewModelAddedCarbs(androidx.databinding.ObservableDouble viewModelAddedCarbs, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 9, bit 0x200: helper text under actualGlucoseLayout.
     */
    private boolean onChangeViewModelActualGlucoseHelperText(androidx.lifecycle.MutableLiveData<java.lang.String> viewModelActualGlucoseHelperText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 10, bit 0x400: reformats the ICR parameter label from ratio.
     */
    private boolean onChangeViewModelRatio(androidx.databinding.ObservableDouble viewModelRatio, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 11, bit 0x800: refreshes the bolus carbs edit text.
     */
    private boolean onChangeViewModelBolusCarbs(androidx.databinding.ObservableDouble viewModelBolusCarbs, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 12, bit 0x1000: refreshes the actual glucose edit text.
     */
    private boolean onChangeViewModelActualGlucose(androidx.databinding.ObservableDouble viewModelActualGlucose, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 13, bit 0x2000: error state for actualGlucoseLayout.
     */
    private boolean onChangeViewModelActualGlucoseError(androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType> viewModelActualGlucoseError, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 14, bit 0x4000: error state for bolusCarbsLayout.
     */
    private boolean onChangeViewModelBolusCarbsError(androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType> viewModelBolusCarbsError, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 15, bit 0x8000: helper text under targetGlucoseLayout.
     */
    private boolean onChangeViewModelTargetGlucoseHelperText(androidx.lifecycle.MutableLiveData<java.lang.String> viewModelTargetGlucoseHelperText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 16, bit 0x10000: helper text under addedCarbsLayout.
     */
    private boolean onChangeViewModelAddedCarbsHelperText(androidx.lifecycle.MutableLiveData<java.lang.String> viewModelAddedCarbsHelperText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 17, bit 0x20000: reformats the IS parameter label from sensitivity.
     */
    private boolean onChangeViewModelSensitivity(androidx.databinding.ObservableDouble viewModelSensitivity, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20000L;
            }
            return true;
        }
        return false;
    }
    /**
     * Local id 18, bit 0x40000, the highest field bit: error state for bolusTotalLayout.
     */
    private boolean onChangeViewModelBolusTotalError(androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType> viewModelBolusTotalError, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Applies pending changes in two phases: first it reads each field whose own bit, 0x80000 or
     * 0x100000 is set and re-registers its observer, then it writes each view whose condition
     * matches. Example: a change to addedCarbs alone leaves dirtyFlags at 0x100; 0x100 & 0x180100
     * is non-zero, so only viewModel.addedCarbs is read and only addedCarbsEt is written, while
     * 0x100 & 0x190000 is zero, so the added carbs helper text is left alone.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock: a change that arrives while views are being updated
        // sets a fresh bit and asks for another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // A null view model is allowed; every read below is guarded, and the views then receive
        // the defaults these locals start with.
        no.garvavo.diabetesdiary.diani.ui.bolus.BolusCalculatorViewModel viewModel = mViewModel;
        androidx.databinding.ObservableDouble viewModelBolusTotal = null;
        double viewModelBolusTotalGetValue = 0.0;
        androidx.databinding.ObservableDouble viewModelTargetGlucoseParam = null;
        double viewModelTargetGlucoseParamGetValue = 0.0;
        androidx.databinding.ObservableDouble viewModelTargetGlucose = null;
        double viewModelTargetGlucoseGetValue = 0.0;
        androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType> viewModelAddedCarbsError = null;
        no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType viewModelAddedCarbsErrorGetValue = null;
        androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType> viewModelTargetGlucoseError = null;
        no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType viewModelTargetGlucoseErrorGetValue = null;
        androidx.databinding.ObservableDouble viewModelBolusCorrection = null;
        double viewModelBolusCorrectionGetValue = 0.0;
        androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType> viewModelBolusCorrectionError = null;
        no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType viewModelBolusCorrectionErrorGetValue = null;
        androidx.databinding.ObservableDouble viewModelMaxBolusValue = null;
        double viewModelMaxBolusValueGetValue = 0.0;
        java.lang.String maxBolusParamValueText = null;
        androidx.databinding.ObservableDouble viewModelAddedCarbs = null;
        double viewModelAddedCarbsGetValue = 0.0;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelActualGlucoseHelperText = null;
        java.lang.String viewModelActualGlucoseHelperTextGetValue = null;
        androidx.databinding.ObservableDouble viewModelRatio = null;
        double viewModelRatioGetValue = 0.0;
        java.lang.String icrParamValueText = null;
        androidx.databinding.ObservableDouble viewModelBolusCarbs = null;
        double viewModelBolusCarbsGetValue = 0.0;
        androidx.databinding.ObservableDouble viewModelActualGlucose = null;
        double viewModelActualGlucoseGetValue = 0.0;
        androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType> viewModelActualGlucoseError = null;
        no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType viewModelActualGlucoseErrorGetValue = null;
        androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType> viewModelBolusCarbsError = null;
        no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType viewModelBolusCarbsErrorGetValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelTargetGlucoseHelperText = null;
        java.lang.String viewModelTargetGlucoseHelperTextGetValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelAddedCarbsHelperText = null;
        java.lang.String viewModelAddedCarbsHelperTextGetValue = null;
        androidx.databinding.ObservableDouble viewModelSensitivity = null;
        double viewModelSensitivityGetValue = 0.0;
        java.lang.String isParamValueText = null;
        java.lang.String viewModelGlucoseUnits = null;
        androidx.lifecycle.MutableLiveData<no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType> viewModelBolusTotalError = null;
        no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType viewModelBolusTotalErrorGetValue = null;

        // 0x1fffff covers bits 0 to 20, every bit this class sets, so the read phase is skipped
        // only when nothing is dirty.
        if ((dirtyFlags & 0x1fffffL) != 0) {


            // Each block pairs one field bit with 0x180000, the view-model and full-rebind bits,
            // so a new view model or an invalidation re-reads every field.
            if ((dirtyFlags & 0x180001L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.bolusTotal
                        viewModelBolusTotal = viewModel.getBolusTotal();
                    }
                // Runs even when viewModel is null: registering null drops the observer on the
                // previous model's field, so an old model stops triggering rebinds.
                updateRegistration(0, viewModelBolusTotal);


                if (viewModelBolusTotal != null) {
                    // read viewModel.bolusTotal.get()
                    viewModelBolusTotalGetValue = viewModelBolusTotal.get();
                }
            }
            if ((dirtyFlags & 0x180002L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.targetGlucoseParam
                        viewModelTargetGlucoseParam = viewModel.getTargetGlucoseParam();
                    }
                updateRegistration(1, viewModelTargetGlucoseParam);


                if (viewModelTargetGlucoseParam != null) {
                    // read viewModel.targetGlucoseParam.get()
                    viewModelTargetGlucoseParamGetValue = viewModelTargetGlucoseParam.get();
                }
            }
            if ((dirtyFlags & 0x180004L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.targetGlucose
                        viewModelTargetGlucose = viewModel.getTargetGlucose();
                    }
                // Registering targetGlucose under id 2 is what lets the inverse listener's writes
                // come back as bit 0x4.
                updateRegistration(2, viewModelTargetGlucose);


                if (viewModelTargetGlucose != null) {
                    // read viewModel.targetGlucose.get()
                    viewModelTargetGlucoseGetValue = viewModelTargetGlucose.get();
                }
            }
            if ((dirtyFlags & 0x180008L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.addedCarbsError
                        viewModelAddedCarbsError = viewModel.getAddedCarbsError();
                    }
                // Error fields are LiveData, not Observable, so they go through
                // updateLiveDataRegistration instead of updateRegistration.
                updateLiveDataRegistration(3, viewModelAddedCarbsError);


                // getValue() returns null when nothing has been set yet; that null is then passed
                // on to setValueHighLowError.
                if (viewModelAddedCarbsError != null) {
                    // read viewModel.addedCarbsError.getValue()
                    viewModelAddedCarbsErrorGetValue = viewModelAddedCarbsError.getValue();
                }
            }
            if ((dirtyFlags & 0x180010L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.targetGlucoseError
                        viewModelTargetGlucoseError = viewModel.getTargetGlucoseError();
                    }
                updateLiveDataRegistration(4, viewModelTargetGlucoseError);


                if (viewModelTargetGlucoseError != null) {
                    // read viewModel.targetGlucoseError.getValue()
                    viewModelTargetGlucoseErrorGetValue = viewModelTargetGlucoseError.getValue();
                }
            }
            if ((dirtyFlags & 0x180020L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.bolusCorrection
                        viewModelBolusCorrection = viewModel.getBolusCorrection();
                    }
                updateRegistration(5, viewModelBolusCorrection);


                if (viewModelBolusCorrection != null) {
                    // read viewModel.bolusCorrection.get()
                    viewModelBolusCorrectionGetValue = viewModelBolusCorrection.get();
                }
            }
            if ((dirtyFlags & 0x180040L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.bolusCorrectionError
                        viewModelBolusCorrectionError = viewModel.getBolusCorrectionError();
                    }
                updateLiveDataRegistration(6, viewModelBolusCorrectionError);


                if (viewModelBolusCorrectionError != null) {
                    // read viewModel.bolusCorrectionError.getValue()
                    viewModelBolusCorrectionErrorGetValue = viewModelBolusCorrectionError.getValue();
                }
            }
            // Besides reading the raw value, this block formats the max bolus label from the
            // insulin_value string resource; with no view model the label is formatted from 0.0.
            if ((dirtyFlags & 0x180080L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.maxBolusValue
                        viewModelMaxBolusValue = viewModel.getMaxBolusValue();
                    }
                updateRegistration(7, viewModelMaxBolusValue);


                if (viewModelMaxBolusValue != null) {
                    // read viewModel.maxBolusValue.get()
                    viewModelMaxBolusValueGetValue = viewModelMaxBolusValue.get();
                }


                    // read maxBolusParamValue.resources.getString(R.string.insulin_value, viewModel.maxBolusValue.get())
                    maxBolusParamValueText = maxBolusParamValue.getResources().getString(R.string.insulin_value, java.lang.Double.valueOf(viewModelMaxBolusValueGetValue));
            }
            if ((dirtyFlags & 0x180100L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.addedCarbs
                        viewModelAddedCarbs = viewModel.getAddedCarbs();
                    }
                updateRegistration(8, viewModelAddedCarbs);


                if (viewModelAddedCarbs != null) {
                    // read viewModel.addedCarbs.get()
                    viewModelAddedCarbsGetValue = viewModelAddedCarbs.get();
                }
            }
            // Helper texts are LiveData of String; a null value is passed straight to
            // setHelperText.
            if ((dirtyFlags & 0x180200L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.actualGlucoseHelperText
                        viewModelActualGlucoseHelperText = viewModel.getActualGlucoseHelperText();
                    }
                updateLiveDataRegistration(9, viewModelActualGlucoseHelperText);


                if (viewModelActualGlucoseHelperText != null) {
                    // read viewModel.actualGlucoseHelperText.getValue()
                    viewModelActualGlucoseHelperTextGetValue = viewModelActualGlucoseHelperText.getValue();
                }
            }
            // Same formatting as the max bolus label, applied to ratio for the ICR label.
            if ((dirtyFlags & 0x180400L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.ratio
                        viewModelRatio = viewModel.getRatio();
                    }
                updateRegistration(10, viewModelRatio);


                if (viewModelRatio != null) {
                    // read viewModel.ratio.get()
                    viewModelRatioGetValue = viewModelRatio.get();
                }


                    // read icrParamValue.resources.getString(R.string.insulin_value, viewModel.ratio.get())
                    icrParamValueText = icrParamValue.getResources().getString(R.string.insulin_value, java.lang.Double.valueOf(viewModelRatioGetValue));
            }
            if ((dirtyFlags & 0x180800L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.bolusCarbs
                        viewModelBolusCarbs = viewModel.getBolusCarbs();
                    }
                updateRegistration(11, viewModelBolusCarbs);


                if (viewModelBolusCarbs != null) {
                    // read viewModel.bolusCarbs.get()
                    viewModelBolusCarbsGetValue = viewModelBolusCarbs.get();
                }
            }
            // The actual glucose value and its error state have separate bits, 0x1000 and 0x2000,
            // so a new error does not rewrite the typed value.
            if ((dirtyFlags & 0x181000L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.actualGlucose
                        viewModelActualGlucose = viewModel.getActualGlucose();
                    }
                updateRegistration(12, viewModelActualGlucose);


                if (viewModelActualGlucose != null) {
                    // read viewModel.actualGlucose.get()
                    viewModelActualGlucoseGetValue = viewModelActualGlucose.get();
                }
            }
            if ((dirtyFlags & 0x182000L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.actualGlucoseError
                        viewModelActualGlucoseError = viewModel.getActualGlucoseError();
                    }
                updateLiveDataRegistration(13, viewModelActualGlucoseError);


                if (viewModelActualGlucoseError != null) {
                    // read viewModel.actualGlucoseError.getValue()
                    viewModelActualGlucoseErrorGetValue = viewModelActualGlucoseError.getValue();
                }
            }
            if ((dirtyFlags & 0x184000L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.bolusCarbsError
                        viewModelBolusCarbsError = viewModel.getBolusCarbsError();
                    }
                updateLiveDataRegistration(14, viewModelBolusCarbsError);


                if (viewModelBolusCarbsError != null) {
                    // read viewModel.bolusCarbsError.getValue()
                    viewModelBolusCarbsErrorGetValue = viewModelBolusCarbsError.getValue();
                }
            }
            if ((dirtyFlags & 0x188000L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.targetGlucoseHelperText
                        viewModelTargetGlucoseHelperText = viewModel.getTargetGlucoseHelperText();
                    }
                updateLiveDataRegistration(15, viewModelTargetGlucoseHelperText);


                if (viewModelTargetGlucoseHelperText != null) {
                    // read viewModel.targetGlucoseHelperText.getValue()
                    viewModelTargetGlucoseHelperTextGetValue = viewModelTargetGlucoseHelperText.getValue();
                }
            }
            if ((dirtyFlags & 0x190000L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.addedCarbsHelperText
                        viewModelAddedCarbsHelperText = viewModel.getAddedCarbsHelperText();
                    }
                updateLiveDataRegistration(16, viewModelAddedCarbsHelperText);


                if (viewModelAddedCarbsHelperText != null) {
                    // read viewModel.addedCarbsHelperText.getValue()
                    viewModelAddedCarbsHelperTextGetValue = viewModelAddedCarbsHelperText.getValue();
                }
            }
            // Same formatting again, applied to sensitivity for the IS label.
            if ((dirtyFlags & 0x1a0000L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.sensitivity
                        viewModelSensitivity = viewModel.getSensitivity();
                    }
                updateRegistration(17, viewModelSensitivity);


                if (viewModelSensitivity != null) {
                    // read viewModel.sensitivity.get()
                    viewModelSensitivityGetValue = viewModelSensitivity.get();
                }


                    // read isParamValue.resources.getString(R.string.insulin_value, viewModel.sensitivity.get())
                    isParamValueText = isParamValue.getResources().getString(R.string.insulin_value, java.lang.Double.valueOf(viewModelSensitivityGetValue));
            }
            // glucoseUnits is a plain String, not an observable, so it has no dirty bit and no
            // registration; it is read only on a new view model or a full rebind, and a later
            // change in the view model shows up only then.
            if ((dirtyFlags & 0x180000L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.glucoseUnits
                        viewModelGlucoseUnits = viewModel.getGlucoseUnits();
                    }
            }
            // bolusTotalError is the last field, local id 18 with bit 0x40000, hence the mask
            // 0x1c0000.
            if ((dirtyFlags & 0x1c0000L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.bolusTotalError
                        viewModelBolusTotalError = viewModel.getBolusTotalError();
                    }
                updateLiveDataRegistration(18, viewModelBolusTotalError);


                if (viewModelBolusTotalError != null) {
                    // read viewModel.bolusTotalError.getValue()
                    viewModelBolusTotalErrorGetValue = viewModelBolusTotalError.getValue();
                }
            }
        }


        // Only a full rebind, such as the one invalidateAll requests from the constructor,
        // attaches the keyboard handling, the six text listeners and the save click listener; a
        // view-model swap alone does not repeat this.
        if ((dirtyFlags & 0x100000L) != 0) {

            // The text listener of each edit text is the matching inverse field declared above, so
            // edits from then on flow into whichever view model is current.
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.hideKeyboardOnInputDone(this.actualGlucoseEt, true);
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setTextChangeListener(this.actualGlucoseEt, actualGlucoseEtdoubleValueAttrChanged);
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.hideKeyboardOnInputDone(this.addedCarbsEt, true);
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setTextChangeListener(this.addedCarbsEt, addedCarbsEtdoubleValueAttrChanged);
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.hideKeyboardOnInputDone(this.bolusCarbsEt, true);
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setTextChangeListener(this.bolusCarbsEt, bolusCarbsEtdoubleValueAttrChanged);
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.hideKeyboardOnInputDone(this.bolusCorrectionEt, true);
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setTextChangeListener(this.bolusCorrectionEt, bolusCorrectionEtdoubleValueAttrChanged);
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.hideKeyboardOnInputDone(this.bolusTotalEt, true);
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setTextChangeListener(this.bolusTotalEt, bolusTotalEtdoubleValueAttrChanged);
                // mCallback1 sends clicks to _internalCallbackOnClick with source id 1.
                this.saveFab.setOnClickListener(mCallback1);
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.hideKeyboardOnInputDone(this.targetGlucoseEt, true);
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setTextChangeListener(this.targetGlucoseEt, targetGlucoseEtdoubleValueAttrChanged);
        }
        // From here the write phase reuses the read masks, so each view is written exactly when
        // its source was read in this pass.
        if ((dirtyFlags & 0x181000L) != 0) {

            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setDoubleInTextView(this.actualGlucoseEt, viewModelActualGlucoseGetValue);
        }
        if ((dirtyFlags & 0x180200L) != 0) {

            this.actualGlucoseLayout.setHelperText(viewModelActualGlucoseHelperTextGetValue);
        }
        if ((dirtyFlags & 0x182000L) != 0) {

            // The error state is passed as is, possibly null; how each state appears on the layout
            // is decided by setValueHighLowError.
            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setValueHighLowError(this.actualGlucoseLayout, viewModelActualGlucoseErrorGetValue);
        }
        if ((dirtyFlags & 0x180000L) != 0) {

            // Both units labels share the single glucoseUnits value, so they always change
            // together.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.actualGlucoseUnits, viewModelGlucoseUnits);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.targetGlucoseUnits, viewModelGlucoseUnits);
        }
        if ((dirtyFlags & 0x180100L) != 0) {

            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setDoubleInTextView(this.addedCarbsEt, viewModelAddedCarbsGetValue);
        }
        if ((dirtyFlags & 0x190000L) != 0) {

            this.addedCarbsLayout.setHelperText(viewModelAddedCarbsHelperTextGetValue);
        }
        if ((dirtyFlags & 0x180008L) != 0) {

            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setValueHighLowError(this.addedCarbsLayout, viewModelAddedCarbsErrorGetValue);
        }
        if ((dirtyFlags & 0x180800L) != 0) {

            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setDoubleInTextView(this.bolusCarbsEt, viewModelBolusCarbsGetValue);
        }
        if ((dirtyFlags & 0x184000L) != 0) {

            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setValueHighLowError(this.bolusCarbsLayout, viewModelBolusCarbsErrorGetValue);
        }
        if ((dirtyFlags & 0x180020L) != 0) {

            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setDoubleInTextView(this.bolusCorrectionEt, viewModelBolusCorrectionGetValue);
        }
        if ((dirtyFlags & 0x180040L) != 0) {

            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setValueHighLowError(this.bolusCorrectionLayout, viewModelBolusCorrectionErrorGetValue);
        }
        // The bolus total edit text is written here on bit 0x1 and read back into the model
        // through bolusTotalEtdoubleValueAttrChanged.
        if ((dirtyFlags & 0x180001L) != 0) {

            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setDoubleInTextView(this.bolusTotalEt, viewModelBolusTotalGetValue);
        }
        if ((dirtyFlags & 0x1c0000L) != 0) {

            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setValueHighLowError(this.bolusTotalLayout, viewModelBolusTotalErrorGetValue);
        }
        if ((dirtyFlags & 0x180400L) != 0) {

            // The formatted text was built in the read phase under the same mask, so it is never
            // stale relative to ratio in this pass.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.icrParamValue, icrParamValueText);
        }
        if ((dirtyFlags & 0x1a0000L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.isParamValue, isParamValueText);
        }
        if ((dirtyFlags & 0x180080L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.maxBolusParamValue, maxBolusParamValueText);
        }
        if ((dirtyFlags & 0x180004L) != 0) {

            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setDoubleInTextView(this.targetGlucoseEt, viewModelTargetGlucoseGetValue);
        }
        if ((dirtyFlags & 0x188000L) != 0) {

            this.targetGlucoseLayout.setHelperText(viewModelTargetGlucoseHelperTextGetValue);
        }
        if ((dirtyFlags & 0x180010L) != 0) {

            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.setValueHighLowError(this.targetGlucoseLayout, viewModelTargetGlucoseErrorGetValue);
        }
        // The target glucose parameter label is formatted by formatGlucoseValue instead of the
        // insulin_value resource used for the other three parameter labels.
        if ((dirtyFlags & 0x180002L) != 0) {

            no.garvavo.diabetesdiary.diani.ui.BindingAdaptersKt.formatGlucoseValue(this.targetGlucoseParamValue, viewModelTargetGlucoseParamGetValue);
        }
    }
    /**
     * Handles the single click callback; only mCallback1 exists, with id 1, so sourceId is not
     * checked. Without a view model the click does nothing.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel
        no.garvavo.diabetesdiary.diani.ui.bolus.BolusCalculatorViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {


            // Save button clicks call navigateBack on the view model; nothing is read from the
            // edit texts here, since their values already reach the view model through the inverse
            // listeners.
            viewModel.navigateBack();
        }
    }
}
