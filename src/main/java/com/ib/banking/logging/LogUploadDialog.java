/*
 * Builds the report-a-problem dialog around a LogUploader. buildView inflates the layout, caches
 * its widgets, and shows the details and the screenshot option according to what the uploader
 * reports. The Upload button passes the trimmed comment and checkbox state to the uploader,
 * registers showOpenLogsPrompt as the failure callback and starts the upload with the activity.
 * That callback dismisses this dialog and shows a fragment dialog that offers to open the logs
 * instead.
 */
package com.ib.banking.logging;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ib.banking.activity.AlertDialogFragment;
import com.ib.ibkey.action.IbKeyModel;

import ig.betting.R;

/**
 * Dialog shown when a user asks to upload their logs, with a comment field and an optional
 * screenshot; if the upload fails, it offers to open the logs instead.
 */
public class LogUploadDialog extends AlertDialog {
    /**
     * Assigned by buildView; the upload runnable reads them only when the Upload button is
     * clicked, after construction has finished.
     */
    private EditText commentField;
    private CheckBox screenshotBox;
    private TextView uidText;
    private View uidContainer;

    private final FragmentActivity activity;
    private final LogUploader uploader;

    /**
     * uploader must be assigned before buildView, which reads it. buildView must also run before
     * the uid code below, which uses uidContainer.
     */
    public LogUploadDialog(final FragmentActivity activity, final LogUploader uploader) {
        super(activity);
        this.activity = activity;
        this.uploader = uploader;
        setView(buildView(getContext()));
        setCancelable(true);

        // Reads the widgets at click time, so the comment and checkbox state sent are whatever the
        // user has entered by then.
        final Runnable upload = new Runnable() {
            @Override
            public void run() {
                uploader.setComment(commentField.getText().toString().trim(), screenshotBox.isChecked());
                // Registered before startUpload, so the callback is already in place when the
                // upload begins.
                uploader.setFailureCallback(showOpenLogsPrompt);
                uploader.startUpload(activity);
            }
        };

        setTitle(R.string.REPORT_PROBLEM);
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.UPLOAD),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upload.run();
                    }
                });

        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        final String uid = IbKeyModel.getHashedUuid();

        // TextUtils.isEmpty also covers null, so the uid row is hidden when IB Key is not
        // activated.
        if (TextUtils.isEmpty(uid)) {
            uidContainer.setVisibility(View.GONE);
        } else {
            uidContainer.setVisibility(View.VISIBLE);
            uidText.setText(uid);
        }
    }

    /**
     * Field initializers run right after super(activity) and before the rest of the constructor
     * body, so this field is set before the upload runnable can fire. It reads activity only when
     * run, and by then the constructor has assigned it.
     */
    private final Runnable showOpenLogsPrompt = new Runnable() {
        @Override
        public void run() {
            // This dialog is dismissed first, so the prompt appears on its own.
            dismiss();
            final AlertDialogFragment fragment = new AlertDialogFragment();
            Resources res = activity.getResources();
            fragment.setArguments(AlertDialogFragment.createArguments(40,
                    res.getString(R.string.LOG_FILE_UPLOAD_FAILED),
                    res.getString(R.string.OPEN_LOGS_QUESTION),
                    res.getString(R.string.OPEN),
                    res.getString(R.string.CANCEL)));
            fragment.setListener(new AlertDialogFragment.DialogListener() {
                @Override
                public void onDismissed(int id, DialogInterface dialogInterface) {
                }

                @Override
                public void onCancelled(int id, DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                }

                @Override
                public void onButtonClicked(int id, DialogInterface dialogInterface, int which) {
                    // Only the positive button opens the logs; for any other button this listener
                    // does nothing.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        LogUploader.openLogs(getOwnerActivity(), true);
                        dialogInterface.dismiss();
                    }
                }
            });
            fragment.show(activity.getSupportFragmentManager(), "alertDialog");
        }
    };


    private View buildView(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with no parent, and the constructor passes the whole view to setView.
        View view = layoutInflater.inflate(R.layout.log_upload_dialog, null);

        commentField = view.findViewById(R.id.comment);
        screenshotBox = view.findViewById(R.id.attach_screenshot);
        uidContainer = view.findViewById(R.id.uid_container);
        uidText = view.findViewById(R.id.uid_text_view);

        TextView detailsView = view.findViewById(R.id.details);
        // The details text is shown only when the uploader returns a description; otherwise the
        // view keeps the visibility set in the layout.
        String details = uploader.getDescription();
        if (details != null) {
            detailsView.setText(details);
            detailsView.setVisibility(View.VISIBLE);
        }

        TextView statusView = view.findViewById(R.id.status);

        // When screenshots are offered, the checkbox is shown but can be ticked only if a
        // screenshot exists, and the status line appears exactly when no screenshot exists. When
        // screenshots are off, both are hidden.
        if (uploader.isIncludeScreenshot()) {
            screenshotBox.setVisibility(View.VISIBLE);
            screenshotBox.setEnabled(uploader.getScreenshot() != null);
            statusView.setVisibility(uploader.getScreenshot() != null ? View.GONE : View.VISIBLE);
        } else {
            screenshotBox.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        }

        return view;
    }
}
