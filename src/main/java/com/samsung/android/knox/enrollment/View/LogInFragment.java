/*
 * Drives a login form as a fragment that passes itself to a presenter as its LogInView.
 * onCreateView builds the presenter and wires the fields, the save-id checkbox, the exit button
 * and the confirm controller. The presenter is given this fragment so it can show progress,
 * failures and dialogs, or start authentication. Authentication is handed to a background service
 * through an intent carrying the typed id and password. Failure state is held in three places: the
 * error line's visibility, the admin-id text colour and the loginFailed flag, which the touch and
 * text listeners clear together. On pause the id choice is saved, on resume the layout is reset,
 * and a scroll listener is attached between onStart and onStop.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.LogInRepositoryImpl;
import com.samsung.android.knox.enrollment.Presenter.AccountPresenter;
import com.samsung.android.knox.enrollment.Presenter.EnrollmentPresenterImpl;
import com.samsung.android.knox.enrollment.Presenter.LogInPresenterImpl;
import com.samsung.android.knox.enrollment.R;
import com.samsung.android.knox.enrollment.Service.KnoxDeploymentService;

import java.util.Locale;

public class LogInFragment extends Fragment implements LogInView {

    /**
     * The two layouts updateLayout can switch to: the plain form, and the form with its error line
     * shown.
     */
    private enum LoginState {
        Initial,
        LoginFail
    }

    /**
     * Inflated in onCreateView; every view lookup and listener in this class goes through it, so
     * none of them can run before that.
     */
    View rootView = null;
    /**
     * Kept so that toggleScrollListener(false) can remove the same listener instance it added.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Created in onCreateView after rootView exists, because its constructor looks up views;
     * onStart and onStop then rely on it.
     */
    ConfirmButtonController confirmButton = null;
    /**
     * Set to null by the exit button and in onDestroyView, which is why most callers check it for
     * null first.
     */
    private AccountPresenter presenter;
    private EditText adminIdField;
    private CheckBox saveIdCheckBox;
    /**
     * True while a login failure is shown; the password watcher clears the error only when this is
     * set.
     */
    private boolean loginFailed = false;
    /**
     * Non-null only while the authentication spinner is up; every path that dismisses it also
     * nulls it, so showProgress can open a new one later.
     */
    private ProgressDialog progressDialog = null;
    private NotificationManager notificationManager;

    public static LogInFragment newInstance() {
        return new LogInFragment();
    }

    /**
     * For LoginFail, cause picks the message: 0 gives the incorrect-credentials text and 1 the
     * permission text. Any other cause returns early, after the error line and red id colour are
     * shown but before the text is set, so the previous message stays. For Initial, it hides the
     * error line, restores the hints and, when save-id is on and a name is stored, prefills that
     * id.
     */
    private void updateLayout(LoginState state, int cause) {
        Log.d("KDA:LogInFrag", "updateLayout to " + state);

        View errorLoginLine = rootView.findViewById(R.id.ErrorLoginLine);
        final EditText pwdField = (EditText) rootView.findViewById(R.id.Password_editText);
        TextView errorLoginText = (TextView) rootView.findViewById(R.id.ErrorLoginText);

        if (state == LoginState.LoginFail) {
            errorLoginLine.setVisibility(View.VISIBLE);
            adminIdField.setTextColor(ContextCompat.getColor(getActivity(), R.color.faded_red));

            String errorText = "";
            switch(cause) {
                case 0:
                errorText = getResources().getString(R.string.login_fail_info_error_incorrect);
                    break;
                case 1:
                errorText = getResources().getString(R.string.login_fail_info_error_permission);
                    break;
                default:
                    return;
            }

            errorLoginText.setText(errorText);

        } else if (state == LoginState.Initial) {
            errorLoginLine.setVisibility(View.GONE);
            if (this.presenter != null) {
                // Clears the id field only when no user name is stored; otherwise text already in
                // the field is kept.
                if (this.presenter.getUserName().equals(""))
                    adminIdField.setText("");
            }

            adminIdField.setHint(getResources().getString(R.string.adminid_hint));
            pwdField.setHint(getResources().getString(R.string.password_hint));
            adminIdField.requestFocus();

            // Focus moves to the password field only when a non-empty saved id was filled in;
            // otherwise it stays on the id field requested above.
            if (this.presenter.isSaveIdChecked()) {
                final String adminId = this.presenter.getUserName();
                if (!adminId.equals("")) {
                    adminIdField.setText(adminId);
                    pwdField.requestFocus();
                }
            }

            // Only an empty field is reset to black; a non-empty id keeps whatever colour it
            // already had.
            if (adminIdField.getText().length() == 0) {
                adminIdField.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            }
        }
    }

    /**
     * Adds a global-layout listener that scrolls the form's ScrollView to the bottom edge of the
     * visible window frame on each layout pass, for example when the soft keyboard opens. Passing
     * false removes that same instance. onStart enables it and onStop disables it, so each add is
     * paired with one removal.
     */
    private void toggleScrollListener(boolean enabled) {
        if (enabled) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    ScrollView view = (ScrollView) rootView.findViewById(R.id.scrollView);
                    // r.bottom is used directly as the scroll target; ScrollView keeps the target
                    // within its scroll range, so a large value simply reaches the end.
                    view.smoothScrollTo(0, r.bottom);
                }
            };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } else {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
    }

    /**
     * Builds the password-recovery target from the first two letters of the device language. For
     * example, a German locale gives "de", "zh" becomes "zh-hans", and any language outside the
     * six listed falls back to "en". The same address is shown as an HTML anchor and is also
     * opened by an explicit click listener with an ACTION_VIEW intent.
     */
    private void setupForgotPasscodeLink() {
        TextView forgotPasscodeLink = (TextView) rootView.findViewById(R.id.Forget_passcode);
        String countryCode = Locale.getDefault().getLanguage().substring(0,2);
        if(!countryCode.equalsIgnoreCase("en") &&
                !countryCode.equalsIgnoreCase("ru") &&
                !countryCode.equalsIgnoreCase("de") &&
                !countryCode.equalsIgnoreCase("ko") &&
                !countryCode.equalsIgnoreCase("zh") &&
                !countryCode.equalsIgnoreCase("fr")) {
            countryCode = "en";
        }
        if(countryCode.equalsIgnoreCase("zh"))
            countryCode = "zh-hans";
        String forgotPasswordUrl = "https://account.samsung.com/mobile/account/findPassword.do?serviceID=account&countryCode=GB&languageCode="+ countryCode;

        forgotPasscodeLink.setText(Html.fromHtml("<a href=\"" + forgotPasswordUrl + "\">" +  getResources().getString(R.string.forgotPassword3) +"</a>"));
        // The anonymous listener needs an effectively final copy because countryCode is reassigned
        // above.
        final String finalCountryCode = countryCode;
        forgotPasscodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://account.samsung.com/mobile/account/findPassword.do?serviceID=account&countryCode=GB&languageCode="+ finalCountryCode);
                Intent pwdChange = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(pwdChange);
            }
        });
    }

    @Override
    public void showLoginFailure(final int cause) {
        Log.d("KDA:LogInFrag", "ShowLoginFailure");

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                updateLayout(LoginState.LoginFail, cause);
                loginFailed = true;
            }
        });
    }

    @Override
    public void startAuthenticating(String adminId, String password) {
        Log.d("KDA:LogInFrag", "onStartAuthenticating");

        Intent authService = new Intent(getActivity().getApplicationContext(), KnoxDeploymentService.class);
        authService.setAction("com.samsung.android.knox.enrollment.otherTokenGet");
        authService.putExtra("com.samsung.android.knox.enrollment.otherLogin", adminId);
        authService.putExtra("com.samsung.android.knox.enrollment.otherPass", password);
        getActivity().getApplicationContext().startService(authService);
    }

    @Override
    public void showProgress() {
        Log.d("KDA:LogInFrag", "ShowProgress");

        if (progressDialog == null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.dialog_auth), true, false);
        }
        final EditText pwdField = (EditText) rootView.findViewById(R.id.Password_editText);
        // Emptying the field also fires the password watcher, which sets passwordLength to 0 and
        // so disables the confirm button.
        pwdField.setText(new char[0], 0, 0);
    }

    @Override
    public void showNetworkDialog() {
        Log.d("KDA:LogInFrag", "onShowCheckNetworkDia");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        builder.setTitle(R.string.dialog_network_name);
        builder.setMessage(R.string.dialog_login_network_text);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void showAccountExpired() {
        Log.d("KDA:LogInFrag", "ShowAccountExpired");

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        FragmentManager fm = getChildFragmentManager();
        LoginFailDialogFragment.newInstance(R.string.login_fail_dialog_unable_to_sign_in,R.string.login_fail_dialog_not_samsungaccount_body)
                .show(fm, "samsungAccountFailDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        {
            // Hides the action bar for this form; the block below also colours the status bar on
            // API 23 and later.
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

            // setStatusBarColor only takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set on
            // the window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = getActivity().getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.white_one));
            }
        }

        Log.d("KDA:LogInFrag", "onCreateView");
        // The presenter must exist before the checkbox setup below, which reads isSaveIdChecked
        // from it, and before any listener can call it.
        presenter = new LogInPresenterImpl(LogInRepositoryImpl.getInstance(getActivity().getApplicationContext()), ContextRepositoryImpl.getInstance(getActivity().getApplicationContext()), this);
        rootView = inflater.inflate(R.layout.fragment_log_in, container, false);
        final Button exitButton = (Button) rootView.findViewById(R.id.Exit_button);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Releasing the presenter before exiting means that onPause, onResume and
                // onDestroyView, which check for null, skip it afterwards.
                if (presenter != null) {
                    presenter.onDestroy();
                    presenter = null;
            }
                EnrollmentPresenterImpl enrollmentPresenter = new EnrollmentPresenterImpl((EnrollmentNavigator) getActivity());
                enrollmentPresenter.exitApplication();
            }
        });

        // Must come after inflation, because the controller's constructor looks up both fields and
        // the confirm button in rootView.
        confirmButton = new ConfirmButtonController(R.id.Confirm_button);
        adminIdField = (EditText) rootView.findViewById(R.id.AdminID_editText);
        final EditText pwdField = (EditText) rootView.findViewById(R.id.Password_editText);

        // A touch on either field clears the failure state; returning false lets the field still
        // handle the touch for focus and cursor placement.
        View.OnTouchListener hideErrorTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View errorLine = rootView.findViewById(R.id.ErrorLoginLine);
                if (errorLine.getVisibility() == View.VISIBLE) {
                    errorLine.setVisibility(View.GONE);
                    adminIdField.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                    loginFailed = false;
                }

                return false;
            }
        };

        adminIdField.setOnTouchListener(hideErrorTouchListener);
        pwdField.setOnTouchListener(hideErrorTouchListener);
        saveIdCheckBox = (CheckBox) rootView.findViewById(R.id.checkBox_SaveID);
        // The checkbox starts from the stored choice; each click writes it back at once, and
        // onPause writes it again.
        saveIdCheckBox.setChecked(presenter.isSaveIdChecked());

        saveIdCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter != null)
                    presenter.setSaveIdChecked(saveIdCheckBox.isChecked());
            }
        });

        setupForgotPasscodeLink();

        // The Initial layout is applied here and again in every onResume while a presenter exists.
        updateLayout(LoginState.Initial, 0);

        notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under id 2, if there is one.
        if (null != notificationManager)
            notificationManager.cancel(2);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("KDA:LogInFrag", "OnDestroyView");

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (presenter != null) {
            presenter.onDestroy();
            presenter = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null){
            presenter.setAccountName(adminIdField.getText().toString());
            presenter.setSaveIdChecked(saveIdCheckBox.isChecked());

                if (presenter.isSaveIdChecked() == false)
                    presenter.setUserName("");
                else
                    presenter.setUserName(adminIdField.getText().toString());
        }

        final EditText pwdField = (EditText) rootView.findViewById(R.id.Password_editText);

        if (pwdField.length() > 0)
            pwdField.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("KDA:LogInFrag", "OnResume");

        if (presenter != null) {
            presenter.checkNetwork();
            updateLayout(LoginState.Initial, 0);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        toggleScrollListener(true);
        // Re-reads both field lengths so the confirm button matches any text restored while the
        // fragment was stopped.
        confirmButton.updateTextLengths();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Detaches the scroll listener added in onStart and recomputes the button state from the
        // current fields.
        toggleScrollListener(false);
        confirmButton.refresh();
    }

    /**
     * Keeps the confirm button active only when both the id and the password are non-empty, and
     * submits the login when it is clicked. Both lengths are cached in fields so that each watcher
     * can combine its own new length with the other field's last known length.
     */
    private class ConfirmButtonController {
        private int adminIdLength = 0;
        private int passwordLength = 0;
        private int buttonId = 0;

        ConfirmButtonController(int viewId) {
            buttonId = viewId;
            addTextWatchers();
            setClickListener(buttonId);
            updateTextLengths();
        }

        private void refresh() {
            updateTextLengths();
        }

        private void setClickListener(int viewId) {
            View button = rootView.findViewById(viewId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitLogin();
                }
            });
        }

        private void setButtonDisabled(boolean disabled) {
            View button = rootView.findViewById(buttonId);
            // A FrameLayout button is dimmed through its text and image instead of being disabled
            if (button instanceof FrameLayout) {
                button.setClickable(!disabled);

                TextView text = (TextView) button.findViewById(R.id.Confirm_button_text);
                ImageView image = (ImageView) button.findViewById(R.id.Confirm_button_image);

                // For example, disabled true gives 0.5f on both the image and the text, and false
                // restores full opacity.
                float alphaValue = disabled ? 0.5f: 1.0f;
                image.setAlpha(alphaValue);
                text.setAlpha(alphaValue);
                return;
            }

            // Any other view is disabled outright. clickable is set as well, because attaching a
            // click listener makes a view clickable.
            button.setEnabled(!disabled);
            button.setClickable(!disabled);
        }

        /**
         * Reads the lengths straight from the fields. For example, id "abc" with an empty password
         * gives 3 and 0, so the button is disabled.
         */
        private void updateTextLengths() {
            adminIdLength = ((EditText) rootView.findViewById(R.id.AdminID_editText)).getText().length();
            passwordLength = ((EditText) rootView.findViewById(R.id.Password_editText)).getText().length();
            setButtonDisabled(adminIdLength == 0 || passwordLength == 0);
        }

        /**
         * The id is trimmed of surrounding whitespace, but the password is passed exactly as
         * typed.
         */
        private void submitLogin() {
            EditText adminIdEdit = (EditText) rootView.findViewById(R.id.AdminID_editText);
            EditText passwordEdit = (EditText) rootView.findViewById(R.id.Password_editText);

            if (presenter != null)
                presenter.validateCredentials(adminIdEdit.getText().toString().trim(), passwordEdit.getText().toString());
        }

        private void addTextWatchers() {
            EditText adminIdEdit = (EditText) rootView.findViewById(R.id.AdminID_editText);
            EditText passwordEdit = (EditText) rootView.findViewById(R.id.Password_editText);

            adminIdEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    adminIdLength = charSequence.length();
                    setButtonDisabled(adminIdLength == 0 || passwordLength == 0);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            passwordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The first non-empty password edit after a failure hides the error and
                    // restores the id colour. Emptying the field, as showProgress does, leaves the
                    // error in place.
                    if (loginFailed == true && charSequence.length() != 0) {
                        View line = rootView.findViewById(R.id.ErrorLoginLine);
                        line.setVisibility(View.GONE);
                        adminIdField.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                        loginFailed = false;
                    }

                    passwordLength = charSequence.length();
                    setButtonDisabled(adminIdLength == 0 || passwordLength == 0);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
    }
}
