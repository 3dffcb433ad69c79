/*
 * Runs a background task through the RoboAsyncTask lifecycle with an optional progress dialog.
 * onPreExecute builds and shows the dialog only when showProgress is set, onFinally dismisses it
 * if it is still showing, and cancelling the dialog cancels the task. Subclasses call
 * checkCancelled from their background work, which then stops by throwing InterruptedException
 * once the task's future is cancelled.
 */
package pl.telvotec.commons.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import roboguice.util.RoboAsyncTask;

/**
 * Background task that shows a progress dialog while it runs. Cancelling the dialog cancels the
 * task.
 */
public abstract class ProgressAsyncTask<T> extends RoboAsyncTask<T> {

    private final int mTitleRes;
    private final int mMessageRes;
    private final boolean mIndeterminate;
    private final boolean mShowProgress;
    private final boolean mCancelable;
    private ProgressDialog mDialog;

    /**
     * @param titleRes -1 for no title.
     */
    protected ProgressAsyncTask(Context context, int titleRes, int messageRes, boolean indeterminate,
                                boolean showProgress, boolean cancelable) {
        super(context);
        mTitleRes = titleRes;
        mMessageRes = messageRes;
        mIndeterminate = indeterminate;
        mShowProgress = showProgress;
        mCancelable = cancelable;
    }

    @Override
    protected void onPreExecute() throws Exception {
        if (mShowProgress) {
            mDialog = new ProgressDialog(getContext());
            if (mTitleRes != -1) {
                mDialog.setTitle(mTitleRes);
            }
            // The message resource is required; unlike the title, it has no -1 case.
            mDialog.setMessage(getContext().getString(mMessageRes));
            mDialog.setIndeterminate(mIndeterminate);
            mDialog.setCancelable(mCancelable);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Passing true lets the cancellation interrupt the running work; background
                    // code that does not block can still notice it through checkCancelled.
                    cancel(true);
                }
            });
            mDialog.show();
        }
    }

    @Override
    protected void onFinally() throws RuntimeException {
        // mDialog stays null when showProgress is false, hence the null check.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    protected void checkCancelled() throws InterruptedException {
        if (future != null && future.isCancelled()) {
            throw new InterruptedException();
        }
    }
}
