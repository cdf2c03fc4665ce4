/*
 * Bottom sheet that asks the user to confirm leaving the app. Its two buttons change roles
 * depending on RateDialogHelper.isCommented: when it is false, the confirm button opens the rating
 * flow and only dismisses, while the cancel button dismisses and finishes the activity. When it is
 * true, the labels are replaced, confirm finishes the activity, cancel only dismisses, and the
 * rating prompt is hidden. onStart pins the dialog window to the bottom at full width.
 */
package com.lordavia.calculator.component.bankrate;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lordavia.calculator.R;
import com.lordavia.calculator.util.RateDialogHelper;

/**
 * <p>
 * Pops up a bottom dialog to confirm user decision to close the application.
 */
public class ExitDialogFragment extends DialogFragment {
    @Override
    public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_bottom_exit, container, false);

        Button sureToExitButton = (Button) dialogView.findViewById(R.id.btn_sure);
        Button cancelExitButton = (Button) dialogView.findViewById(R.id.btn_cancel);
        // In this branch the rating prompt stays visible and neither button keeps the user in the
        // app without a choice: rating keeps the activity open, and the other button closes it.
        if (!RateDialogHelper.isCommented(getActivity())) {
            sureToExitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ask the user to rate the app
                    RateDialogHelper.rateApp((Context) getActivity());
                    dismiss();
                }
            });

            cancelExitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses before finishing the activity that hosts the dialog.
                    dismiss();
                    getActivity().finish();
                }
            });
        } else {
            // Plain exit confirmation if user has already rated
            sureToExitButton.setText(R.string.sure_exit_app);
            cancelExitButton.setText(R.string.cancel);
            sureToExitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    getActivity().finish();
                }
            });
            cancelExitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            dialogView.findViewById(R.id.rate_prompt_layout).setVisibility(View.GONE);
        }

        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // The window is only reachable once the dialog exists, which is why the placement is done
        // in onStart; without a dialog nothing is changed.
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Full screen width, with height wrapping the content, so the sheet hugs the bottom
            // edge.
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
