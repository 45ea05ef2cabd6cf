package com.belsanex.app;

import android.content.Context;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * A text field with a drop-down list. While it is not editable the field takes no typing and a
 * tap shows the whole list to choose from.
 */
public class EditSpinner extends AutoCompleteTextView {
    private boolean editable = true;
    private final KeyListener keyListener;

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyListener = getKeyListener();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        setKeyListener(editable ? keyListener : null);
        setClickable(true);
    }

    @Override
    public boolean enoughToFilter() {
        return !editable || super.enoughToFilter();
    }

    @Override
    public boolean performClick() {
        if (!editable && getAdapter() != null) {
            performFiltering("", 0);
            showDropDown();
        }
        return super.performClick();
    }
}
