/*
 * Asks for confirmation and deletes the signed-in account. showDeleteAccountDialog builds an
 * AlertDialog and reports each step to OnDialogButtonListener. The positive button calls
 * deleteAccount, which reports the start, calls BizMember.deleteAccount on a new thread and posts
 * the outcome back to the main looper. There the device signs out on success, and then
 * OnDeleteAccountListener receives the result. Both listeners are called without null checks, so
 * callers must pass non-null ones.
 */
package android.alibaba.member.util;

import android.alibaba.member.sdk.biz.BizMember;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.intl.android.mtop.MtopException;
import com.galnetra.android.app.R;

/**
 * Deletes the signed-in account: asks the user to confirm, sends the delete request off the main
 * thread and, once the server deleted it, signs out on this device.
 */
public final class DeleteAccountUtil {

    public interface OnDialogButtonListener {
        void onDialogShown();

        void onDialogButton(String button);
    }

    public interface OnDeleteAccountListener {
        void onDeleteAccountStart();

        void onDeleteAccountComplete(boolean success, String errorCode, String type, String errorMsg, long elapsedMs);
    }

    private DeleteAccountUtil() {
    }

    /** Shows the confirm dialog; "confirm" starts the deletion, "cancel" only closes it. */
    public static void showDeleteAccountDialog(final Activity activity, final OnDialogButtonListener dialogListener,
                         final OnDeleteAccountListener deleteListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.deactivate_account_dialog_title)
                .setMessage(R.string.deactivate_account_dialog_message)
                .setNegativeButton(R.string.deactivate_account_dialog_cancel,
                        (d, which) -> dialogListener.onDialogButton("cancel"))
                .setPositiveButton(R.string.deactivate_account_dialog_confirm, (d, which) -> {
                    dialogListener.onDialogButton("confirm");
                    // Runs after "confirm" is reported, so the dialog listener hears the button
                    // before the delete listener hears the start.
                    deleteAccount(deleteListener);
                })
                .create();
        // Set before show so the shown event cannot be missed.
        dialog.setOnShowListener(d -> dialogListener.onDialogShown());
        dialog.show();
    }

    private static void deleteAccount(final OnDeleteAccountListener listener) {
        // Bound to the main looper, so the completion callback and logout run on the main thread,
        // whichever thread called this.
        final Handler main = new Handler(Looper.getMainLooper());
        // elapsedRealtime is monotonic. elapsedMs spans the start callback, the request and the
        // post back to the main thread.
        final long start = SystemClock.elapsedRealtime();
        // Called on the calling thread before the worker starts.
        listener.onDeleteAccountStart();
        new Thread(() -> {
            boolean success = false;
            String errorCode = null;
            String type = null;
            String errorMsg = null;
            try {
                success = BizMember.getInstance().deleteAccount();
                if (!success) {
                    // The server answered without success: type "biz", and the code and message
                    // stay null.
                    type = "biz";
                }
            } catch (MtopException e) {
                // MtopException is caught before the general Exception, so only this path carries
                // a server error code and message.
                errorCode = e.getErrorCode();
                type = "mtop";
                errorMsg = e.getErrorMsg();
            } catch (Exception e) {
                // Any other failure gives type "exception" with no code or message; success stays
                // false.
                type = "exception";
            }
            // Effectively final copies for the posted lambda to capture.
            final boolean ok = success;
            final String code = errorCode;
            final String errorType = type;
            final String msg = errorMsg;
            main.post(() -> {
                if (ok) {
                    // The account is gone at the server: drop this device's session and cache.
                    BizMember biz = BizMember.getInstance();
                    biz.logout(biz.accountInfo);
                }
                // Called for every outcome, after logout when the deletion succeeded.
                listener.onDeleteAccountComplete(ok, code, errorType, msg, SystemClock.elapsedRealtime() - start);
            });
        }, "delete-account").start();
    }
}
