/*
 * Hosts three account forms in one layout and drives each one from its button. Input is first
 * checked locally; then a datamgr call runs on a background thread, and its integer result picks
 * between a failure toast and the next screen. The field values are read and trimmed on the UI
 * thread before the call is handed to request, so the worker never touches views. The static
 * request helper also serves UserinfoFragment for its own datamgr calls.
 */
package com.velrivex;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.concurrent.Executors;
import java.util.function.IntSupplier;

/**
 * Login, registration and password change. The "subview" argument picks the form: 0 login,
 * 1 register, 2 change password.
 */
public class UserLoginFragment extends Fragment {
    /**
     * Set in onCreateView; showSubview and text find their views through it, so neither may run
     * before inflation.
     */
    private View myView;

    public UserLoginFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.fragment_user_login, container, false);
        MainActivity activity = (MainActivity) requireActivity();

        myView.findViewById(R.id.backBtn).setOnClickListener(v -> activity.switchFragment(MainActivity.FRAGMENT_FORBACK, null));
        myView.findViewById(R.id.tologin).setOnClickListener(v -> showSubview(0));
        myView.findViewById(R.id.toregiste).setOnClickListener(v -> showSubview(1));
        // subview must be 0, 1 or 2, because it indexes the views table in showSubview; without
        // arguments the login form shows.
        showSubview(getArguments() != null ? getArguments().getInt("subview", 0) : 0);

        myView.findViewById(R.id.login_btn).setOnClickListener(v -> {
            String email = text(R.id.emailAddressText), pwd = text(R.id.passwordEdit);
            // Login has no confirmation field, so the password is passed as its own confirmation
            // and only the email format and the 8-character minimum apply.
            if (checkInput(email, pwd, pwd)) {
                request(this, () -> datamgr.getInstance().login(email, pwd), R.string.Verification_failed,
                        () -> activity.switchFragment(MainActivity.FRAGMENT_USERINFO, null));
            }
        });
        myView.findViewById(R.id.registe_btn).setOnClickListener(v -> {
            String email = text(R.id.emailAddressText), pwd = text(R.id.passwordEdit);
            if (checkInput(email, pwd, text(R.id.password2Edit))) {
                request(this, () -> datamgr.getInstance().register(email, pwd), R.string.Registration_failed,
                        () -> activity.switchFragment(MainActivity.FRAGMENT_USERINFO, null));
            }
        });
        myView.findViewById(R.id.changepwd_btn).setOnClickListener(v -> {
            String oldpwd = text(R.id.password0Edit), pwd = text(R.id.passwordEdit);
            // The email check runs on the stored user_email rather than on a typed field, so this
            // form is refused with Invalid_email whenever that value is not a valid address. The
            // old password gets no local check at all.
            if (checkInput(datamgr.getInstance().user_email, pwd, text(R.id.password2Edit))) {
                request(this, () -> datamgr.getInstance().change_pwd(oldpwd, pwd), R.string.Password_update_failed, () -> {
                    Toast.makeText(activity, R.string.Password_updated_successfully, Toast.LENGTH_SHORT).show();
                    activity.switchFragment(MainActivity.FRAGMENT_FORBACK, null);
                });
            }
        });
        return myView;
    }

    private void showSubview(int subview) {
        // Row 0 is login, 1 register, 2 change password. Ids such as passwordEdit appear in
        // several rows, so everything is hidden first and the chosen row is shown afterwards;
        // otherwise a shared field could end up hidden.
        int[][] views = {
                {R.id.title_login, R.id.subtitle_login, R.id.emailAddressText, R.id.passwordEdit, R.id.login_btn, R.id.toregiste},
                {R.id.title_registe, R.id.subtitle_registe, R.id.emailAddressText, R.id.passwordEdit, R.id.password2Edit, R.id.registe_btn, R.id.tologin},
                {R.id.title_chgpwd, R.id.subtitle_chgpwd, R.id.password0Edit, R.id.passwordEdit, R.id.password2Edit, R.id.changepwd_btn}};
        for (int[] ids : views) {
            for (int id : ids) myView.findViewById(id).setVisibility(View.GONE);
        }
        for (int id : views[subview]) myView.findViewById(id).setVisibility(View.VISIBLE);
    }

    /**
     * Trimmed, so a password with leading or trailing spaces is checked and sent without them.
     */
    private String text(int id) {
        return ((EditText) myView.findViewById(id)).getText().toString().trim();
    }

    // The checks before any call; the confirmation equals the password where there is none.
    private boolean checkInput(String email, String pwd, String confirm) {
        // 0 means no error, because 0 is never a valid resource id. The first failing check wins:
        // a valid email with pwd "short" (5 chars) yields Password_Less_than_8_characters, and the
        // confirmation is never compared.
        int error = 0;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) error = R.string.Invalid_email;
        else if (pwd.length() < 8) error = R.string.Password_Less_than_8_characters;
        else if (!pwd.equals(confirm)) error = R.string.Password_inconsistency;
        if (error != 0) Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        return error == 0;
    }

    // Runs a datamgr call off the UI thread behind the loading dialog; 0 is success.
    static void request(Fragment fragment, IntSupplier call, int failText, Runnable onSuccess) {
        // Resolved on the UI thread before the worker starts, so both lambdas use the activity
        // that was current at the click.
        MainActivity activity = (MainActivity) fragment.requireActivity();
        activity.showLoading(activity.getString(R.string.Updating_data));
        // Each request gets a new single-thread executor, so the blocking datamgr call runs off
        // the UI thread. Its result comes back through runOnUiThread, where the dialog is hidden
        // before either branch runs.
        Executors.newSingleThreadExecutor().execute(() -> {
            int retcode = call.getAsInt();
            activity.runOnUiThread(() -> {
                activity.hideLoading();
                // Any nonzero code, whatever its value, shows the same failText.
                if (retcode == 0) onSuccess.run();
                else Toast.makeText(activity, failText, Toast.LENGTH_SHORT).show();
            });
        });
    }
}
