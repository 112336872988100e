/*
 * Abstract preference that keeps one boolean, saves it through the Preference storage and tells
 * dependent preferences when it changes. A click flips the value, but only if the change listener
 * agrees, and then goes through setChecked. setChecked saves the value, updates dependents and
 * asks for a rebind. updateSummary chooses the summary text for a bound view from the current
 * state. Instance state carries the value only for non-persistent preferences, because persistent
 * ones get it back from storage.
 */
package com.vallevex.libs.ui.switchwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public abstract class TwoStatePreference extends Preference {
    /**
     * Package-visible so subclasses can read it; writes should go through setChecked so that
     * saving and notifications happen.
     */
    boolean checked;
    /**
     * Defaults to false, so dependents are disabled while this preference is unchecked.
     */
    private boolean disableDependentsWhenChecked;
    private CharSequence summaryOff;
    private CharSequence summaryOn;

    /**
     * Parcels the checked flag as an int (1 or 0) after the superclass state; the CREATOR lets the
     * framework rebuild it from a Parcel.
     */
    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        boolean checked;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            // Must read in the same order writeToParcel writes: superclass fields first, then the
            // int.
            this.checked = source.readInt() == 1;
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.checked ? 1 : 0);
        }
    }

    public TwoStatePreference(Context context) {
        this(context, null);
    }

    public TwoStatePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoStatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onClick() {
        super.onClick();
        boolean newValue = !this.checked;
        // The listener can refuse by returning false, and then the state stays as it was.
        if (callChangeListener(Boolean.valueOf(newValue))) {
            setChecked(newValue);
        }
    }

    public final void setChecked(boolean checked) {
        // Setting the current value again does nothing: nothing is saved and nothing is notified.
        if (this.checked != checked) {
            this.checked = checked;
            persistBoolean(checked);
            // Dependents get the rule from shouldDisableDependents, applied to the value just
            // stored.
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    public boolean shouldDisableDependents() {
        // For example, with the flag false and unchecked this is true, so dependents are disabled;
        // with the flag true they are disabled only while checked. In both cases the superclass
        // can also force it.
        return (this.disableDependentsWhenChecked ? this.checked : !this.checked) || super.shouldDisableDependents();
    }

    public final void setSummaryOn(CharSequence summary) {
        this.summaryOn = summary;
        // Redraws only when the text that changed is the one shown now; setSummaryOff follows the
        // same rule for the unchecked state.
        if (this.checked) {
            notifyChanged();
        }
    }

    public final void setSummaryOff(CharSequence summary) {
        this.summaryOff = summary;
        if (!this.checked) {
            notifyChanged();
        }
    }

    public final void setDisableDependentsWhenChecked(boolean disableDependentsWhenChecked) {
        // Does not notify dependents itself, so the new rule takes effect at the next real change
        // through setChecked.
        this.disableDependentsWhenChecked = disableDependentsWhenChecked;
    }

    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute reads as false.
        return Boolean.valueOf(a.getBoolean(index, false));
    }

    /**
     * When not restoring, defaultValue must be a non-null Boolean, since it is cast and unboxed.
     */
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        boolean initialValue = false;
        if (restoreValue) {
            // The current field value is the fallback when nothing is stored yet.
            initialValue = getPersistedBoolean(this.checked);
        } else if (((Boolean) defaultValue).booleanValue()) {
            initialValue = true;
        }
        // If the initial value equals the current field (for example, both false), setChecked
        // returns early and nothing is written.
        setChecked(initialValue);
    }

    final void updateSummary(View view) {
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (summaryView != null) {
            boolean useDefaultSummary = true;
            // Order of choice: summaryOn when checked, summaryOff when unchecked, otherwise
            // getSummary(); the else-if condition means unchecked with a non-null summaryOff.
            if (this.checked && this.summaryOn != null) {
                summaryView.setText(this.summaryOn);
                useDefaultSummary = false;
            } else if (!(this.checked || this.summaryOff == null)) {
                summaryView.setText(this.summaryOff);
                useDefaultSummary = false;
            }
            if (useDefaultSummary) {
                CharSequence summary = getSummary();
                if (summary != null) {
                    summaryView.setText(summary);
                    useDefaultSummary = false;
                }
            }
            // If all three texts are null, the summary view is hidden with GONE.
            int newVisibility = View.GONE;
            if (!useDefaultSummary) {
                newVisibility = View.VISIBLE;
            }
            // Visibility is set only when it differs from the view's current value.
            if (newVisibility != summaryView.getVisibility()) {
                summaryView.setVisibility(newVisibility);
            }
        }
    }

    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Persistent preferences get their value back from storage, so only the superclass state
        // is returned.
        if (isPersistent()) {
            return superState;
        }
        SavedState myState = new SavedState(superState);
        myState.checked = this.checked;
        return myState;
    }

    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class match is required, so null, or any other Parcelable (even a subclass of
        // SavedState), goes to the superclass unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Restores through setChecked, so dependents and the view are notified as on any change.
        setChecked(myState.checked);
    }
}
