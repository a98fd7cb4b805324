/*
 * A numeric stepper on top of SEditTextView. Minus and plus image buttons sit around centred text
 * that cannot take focus, and each tap moves the count by one within configured bounds. After a
 * change, the value is stored again, passed to a CountUpdaterImp and reported to the
 * SViewListener. The factory picks the updater: the cell-view one writes the new count through
 * DataSourceManager under the value's primary key, and the universal-form one does nothing.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.controls.CountInput;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCountValue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class SCountInputView extends SEditTextView implements View.OnClickListener, SView<SCountValue> {

    private ImageView minusButton;
    private ImageView plusButton;

    /**
     * Starts as DUMMY so notifying works before a listener is set; the null check still guards an
     * explicit null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Both bounds come from the control in createView; onClick compares against them, so both must
     * be set before any click.
     */
    private BigDecimal minValue;
    private BigDecimal maxValue;
    /**
     * Null until setValue; onClick reads it, so a value must be set before the buttons are used.
     */
    private SCountValue value;
    CountUpdaterImp countUpdaterImp;

    public SCountInputView(Context context, String themeName) {
        super(context, themeName);
    }

    public static SCountInputView createView(Context context, CountInput control, CountUpdaterImp countUpdaterImp) {
        SCountInputView view = new SCountInputView(context, control.getInputThemeName());
        view.setGravity(Gravity.CENTER);
        view.setFocusable(false);
        view.setControlId(control.getControlId());
        view.setMinValue(control.getMinValue());
        view.setMaxValue(control.getMaxValue());
        view.setCountUpdaterImp(countUpdaterImp);

        return view;
    }

    @Override
    protected void init(Context context) {
        // Adds the minus button to the group before the text and the plus button to the group
        // after it; both send clicks to onClick.
        super.init(context);

        minusButton = new ImageView(getContext());
        minusButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        minusButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_remove_black, null));
        minusButton.setClickable(true);
        minusButton.setOnClickListener(this);
        beforeTextGroup.addView(minusButton);

        plusButton = new ImageView(getContext());
        plusButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        plusButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_add_black, null));
        plusButton.setClickable(true);
        plusButton.setOnClickListener(this);
        afterTextGroup.addView(plusButton);
    }

    @Override
    public SCountValue getValue() {
        return value;
    }

    @Override
    public void setValue(SCountValue value) {
        // Stores a clone tagged with this control id and shows its text; unlike onClick, this does
        // not notify the listener.
        this.value = value.clone(getControlId());
        setText(this.value.getTextValue());
    }

    private void notifySViewListener() {
        if (sViewListener != null && sViewListener.wantReceive()) {
            this.sViewListener.onValueChanged(value);
        }
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    public void setViewEnabled(boolean isEnabled) {
        super.setViewEnabled(isEnabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    public void setMinValue(int minValue) {
        // The int bounds are held as BigDecimal so they compare directly with the count.
        this.minValue = new BigDecimal(minValue);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = new BigDecimal(maxValue);
    }

    public void setCountUpdaterImp(CountUpdaterImp countUpdaterImp) {
        this.countUpdaterImp = countUpdaterImp;
    }

    @Override
    public void onClick(View clickedView) {
        BigDecimal currentValue = value.decimalValue();
        BigDecimal newValue = null;

        if (clickedView.equals(minusButton)) {
            newValue = currentValue.subtract(BigDecimal.ONE);
        } else if (clickedView.equals(plusButton)) {
            newValue = currentValue.add(BigDecimal.ONE);
        } else {
            return;
        }

        // Clamps to the bounds. With min 0 and max 5, plus at 5 gives 6, which is cut back to 5,
        // so nothing changes. With max 0, 6 is kept, since zero means no upper limit. A count
        // below the minimum is raised to it by either button.
        if (newValue.compareTo(minValue) < 0) {
            newValue = minValue;
        } else {
            if (newValue.compareTo(maxValue) > 0) { // a zero maxValue means there is no upper limit
                if (!maxValue.equals(BigDecimal.ZERO)) {
                    newValue = maxValue;
                }
            }
        }

        // An unchanged count, such as a tap at a bound, skips the store, update and notification
        // entirely.
        boolean hasChanges = (newValue.compareTo(value.decimalValue()) != 0);
        if (hasChanges) {
            // The local shadows the field: the held value is edited in place, then setValue stores
            // a fresh clone and refreshes the text.
            SCountValue value = this.value;
            value.setTextValue(newValue.toString());
            setValue(value);
            // The updater receives the stored instance, because getValue here returns the field
            // itself; the listener is notified after the update.
            countUpdaterImp.update(getValue());
            notifySViewListener();
        }
    }

    /**
     * Decides what happens to a count after each change; subclasses get the CountInput config
     * through the constructor.
     */
    static abstract class CountUpdaterImp {
        CountInput control;

        public CountUpdaterImp(CountInput control) {
            this.control = control;
        }

        public abstract void update(SCountValue value);
    }

    static class CellViewCountUpdaterImp extends CountUpdaterImp {

        public CellViewCountUpdaterImp(CountInput control) {
            super(control);
        }

        @Override
        public void update(SCountValue value) {
            final FieldId fieldId = control.getFieldId();

            Map<String, String> data = new HashMap<>();
            // Maps the control's field id to the count as a plain decimal string, the only column
            // written.
            data.put(fieldId.getId(), value.decimalValue().toString());

            try {
                final DataSourceManager manager = DataSourceManager.getInstance();
                manager.update(-2, value.getDsItemPrimaryKey(), data);
            } catch (Exception e) {
                // A failed write is only logged, so the view keeps showing the new count.
                Timber.e(e, "on updateCount");
            }
        }
    }


    static class UniversalFormUpdaterImp extends CountUpdaterImp {

        public UniversalFormUpdaterImp(CountInput control) {
            super(control);
        }

        @Override
        public void update(SCountValue value) {
            //nothing
        }
    }

    static class UpdaterImpFactory {
        /**
         * Chooses the cell-view updater when the input sits on a cell view, otherwise the one that
         * does nothing.
         */
        public static CountUpdaterImp getCountUpdaterImp(boolean inputOnCellView, CountInput control) {
            if (inputOnCellView) {
                return new CellViewCountUpdaterImp(control);
            } else {
                return new UniversalFormUpdaterImp(control);
            }
        }
    }

}
