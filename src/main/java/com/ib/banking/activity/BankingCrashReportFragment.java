/*
 * Shows a crash-report screen inside BankingStartupActivity with two buttons. Continue goes
 * straight back to the startup fragment. Upload hands the reports to LogUploader.reportError
 * together with two Runnables: one returns to startup, the other shows an alert (id 40) asking
 * whether to open the logs. Both buttons show the same long toast. returnToStartup needs the
 * hosting activity to be a BankingStartupActivity.
 */
package com.ib.banking.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ib.banking.app.BankingApp;
import com.ib.banking.logging.LogUploader;

import ig.betting.R;

/**
 * This fragment is used to display crash report upload requests in
 * {@link com.ib.banking.activity.BankingStartupActivity#onCreate(Bundle)}
 */
public class BankingCrashReportFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.crash_report, container, false);

        Button continueButton = view.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                returnToStartup();
                // Uses the application context, so the toast does not depend on this fragment
                // staying attached after the swap.
                Toast.makeText(BankingApp.getInstance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
            }
        });
        View uploadButton = view.findViewById(R.id.uploadButton);
        uploadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                uploadErrorReport();
                Toast.makeText(BankingApp.getInstance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }

    /**
     * Handed to LogUploader.reportError, which decides when it runs.
     */
    private final Runnable returnToStartupTask = new Runnable()
    {
        @Override
        public void run()
        {
            returnToStartup();
        }
    };

    private void returnToStartup()
    {
        // Throws ClassCastException if this fragment is hosted by any other activity.
        BankingStartupActivity startup = (BankingStartupActivity) getActivity();
        startup.showStartupFragment();
    }

    private final Runnable showOpenLogsDialogTask = new Runnable(){
        @Override
        public void run()
        {
            // Captured when the runnable runs, before the alert is shown. It is later passed
            // negated to openLogs.
            final boolean hadError = BankingApp.getInstance().getLastError() != null;

            AlertDialogFragment fragment = new AlertDialogFragment();
            Resources res = getResources();
            fragment.setArguments(AlertDialogFragment.createArguments(40, res.getString(R.string.LOG_FILE_UPLOAD_FAILED), res.getString(R.string.OPEN_LOGS_QUESTION), res.getString(R.string.OPEN), res.getString(R.string.CANCEL)));
            fragment.setListener(new AlertDialogFragment.DialogListener() {
                @Override
                public void onCancelled(int id, DialogInterface dialog)
                {
                    // Dismissing on cancel makes onDismissed run, so back or an outside tap goes
                    // through the same return check.
                    dialog.dismiss();
                }
                @Override
                public void onDismissed(int id, DialogInterface dialog)
                {
                    // Returns to startup only if no error is recorded at dismissal time. Otherwise
                    // the crash-report screen stays in place.
                    if (BankingApp.getInstance().getLastError() == null) {
						returnToStartup();
                    }
                }
                @Override
                public void onButtonClicked(int id, DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // If no error was recorded when the alert appeared, hadError is false and
                        // openLogs receives true.
                        LogUploader.openLogs(getActivity(), !hadError);
                        dialog.dismiss();
                    }
                }
            });
            fragment.show(getActivity().getSupportFragmentManager(), "alertDialog");
        }
    };

    /**
     * Sends log and crash reports via the {@link LogUploader}.
     */
    private void uploadErrorReport()
    {
        try
        {
			// Throwable is caught so that any failure inside reportError is logged under
			// "aBetting" and does not escape the click handler.
			LogUploader.reportError(getActivity(), returnToStartupTask, showOpenLogsDialogTask);
        } catch (Throwable th)
        {
            Log.e("aBetting", "Uploader.uploadErrorReport() error", th);
        }
    }
}
