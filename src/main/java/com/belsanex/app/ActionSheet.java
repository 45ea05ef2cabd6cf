/*
 * Builds a dialog of buttons in code and reports taps and dismissals to a listener. A Builder
 * writes the fragment's fields, then show() adds it under the tag "actionSheet". onCreateDialog
 * lays out one button per other title, followed by the cancel button. A tap on another button
 * clears isCancel before dismissing, so the later onDismiss can tell the listener whether the
 * sheet closed by choice or by cancel.
 */
package com.belsanex.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A sheet of buttons: the other buttons in order, then the cancel button. A tap on another button
 * reports its index; the listener hears of every dismissal, and whether it was a cancel.
 */
public class ActionSheet extends DialogFragment {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private String cancelTitle;
    private String[] otherTitles = new String[0];
    private ActionSheetListener listener;
    /**
     * Starts true, so a dismissal that did not come through another button, such as a tap on the
     * cancel button, is reported as a cancel.
     */
    private boolean isCancel = true;

    /**
     * The context is not used; only the fragment manager is kept, for show().
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        LinearLayout sheet = new LinearLayout(getActivity());
        sheet.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < otherTitles.length; i++) {
            // Copy of the loop counter, because the anonymous listener can only capture an
            // effectively final local. The first other title gets index 0.
            final int index = i;
            addButton(sheet, otherTitles[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Must run before dismiss(), because onDismiss reads this flag to report
                    // isCancel false.
                    isCancel = false;
                    if (listener != null) listener.onOtherButtonClick(ActionSheet.this, index);
                    dismiss();
                }
            });
        }
        // Added after the loop, so the cancel button is always the last one. It leaves isCancel
        // true.
        addButton(sheet, cancelTitle).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setContentView(sheet);
        return dialog;
    }

    private Button addButton(LinearLayout sheet, String title) {
        Button button = new Button(getActivity());
        button.setText(title);
        sheet.addView(button);
        return button;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal. When another button was tapped, this comes after
        // onOtherButtonClick.
        if (listener != null) listener.onDismiss(this, isCancel);
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        /**
         * Each Builder wraps one new fragment. The setters write its fields directly, so all of
         * them must be called before show().
         */
        private final ActionSheet sheet = new ActionSheet();

        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            sheet.cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            sheet.otherTitles = titles;
            return this;
        }

        /**
         * DialogFragment.setCancelable governs Back as well as touches outside the dialog.
         */
        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.setCancelable(cancelable);
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        public ActionSheet show() {
            sheet.show(fragmentManager, "actionSheet");
            return sheet;
        }
    }
}
