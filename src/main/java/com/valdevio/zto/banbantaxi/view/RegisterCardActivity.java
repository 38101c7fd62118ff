/*
 * Collects a payment card's number in four groups, its expiry month and year, a password and, for
 * one card type, a company registration number, then posts them to the card endpoint. Text
 * watchers on the fields call updateSubmitState, which enables the submit button only when each
 * field has its minimum length, and most of them move focus on once a field is full. The submit
 * button leads through a validation dialog to postCreditCard, whose success refreshes the card
 * list and closes the screen with RESULT_OK. The cardRegistered flag decides what a back press
 * does: while false it shows an exit dialog, once set it lets the activity close. Scan results
 * returned with request code 500 are spread over the same fields by displayScannedCard.
 */
package com.valdevio.zto.banbantaxi.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.appsflyer.AppsFlyerLib;
import com.valdevio.zto.banbantaxi.R;
import com.valdevio.zto.banbantaxi.api.ApiClient;
import com.valdevio.zto.banbantaxi.api.ApiListener;
import com.valdevio.zto.banbantaxi.model2.AccountType;
import com.valdevio.zto.banbantaxi.util.ApiUrls;
import com.valdevio.zto.banbantaxi.util.AppPreferences;
import com.valdevio.zto.banbantaxi.util.AppUtil;
import com.valdevio.zto.banbantaxi.util.CustomDialog;
import com.valdevio.zto.banbantaxi.util.Logger;
import com.valdevio.zto.banbantaxi.util.UiComponents;
import com.valdevio.zto.banbantaxi.view.dialog.SelectCardTypeDialog;
import com.valdevio.zto.banbantaxi.viewmodel.CreditCardViewModel;
import com.valdevio.zto.banbantaxi.viewmodel.ResultCallback;

import io.card.payment.CreditCard;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCardActivity extends AppCompatActivity implements View.OnClickListener {

    private Button personalTabButton;
    private Button companyTabButton;
    private EditText cardNum01Field;
    private EditText cardNum02Field;
    private EditText cardNum03Field;
    private EditText cardNum04Field;
    private EditText expYearField;
    private EditText expMonthField;
    private EditText passwordField;
    private LinearLayout companyRegLayout;
    private EditText companyRegNumField;
    private Button submitButton;

    private ProgressBar progressBar;

    /**
     * Starts as PRIVATE to match the personal tab, which onCreate marks selected; it changes to
     * CORP or CORPINDI only when the card type dialog is confirmed, and it picks both the cardAuth
     * value and whether the company number is required.
     */
    private AccountType cardCategory = AccountType.PRIVATE;
    /**
     * Time of the last accepted click on the elapsedRealtime clock; 0 means no click yet, so the
     * first click always passes the one-second check in onClick.
     */
    private long lastClickTime = 0;
    private final AppUtil eventTracker = new AppUtil();
    private final UiComponents loadingHelper = new UiComponents();

    /**
     * Read from the launching intent in onCreate; when true, closing uses the normal back
     * navigation with a slide animation instead of a plain finish.
     */
    private boolean openedFromCardActivity = false;
    /**
     * While false, onBackPressed shows the exit dialog instead of closing; it is set just before a
     * programmatic onBackPressed call and reset by that call, so a later back press asks again.
     */
    private boolean cardRegistered = false;
    /**
     * Expected length of the last number group, 3 for cards starting with 34 or 37 and 4
     * otherwise, kept in step with that field's length filter by the first group's watcher.
     */
    private int cardNumberLength = 4;

    /**
     * Runs after every edit in any watched field and rebuilds the button state from scratch, so
     * the button reflects the current contents whatever order the fields were filled in.
     */
    private void updateSubmitState() {
        String cardNumber = cardNum01Field.getText().toString()
                + cardNum02Field.getText().toString()
                + cardNum03Field.getText().toString()
                + cardNum04Field.getText().toString();

        // Disabled first so that every early return below leaves the button off; only a full pass
        // reaches the enable call.
        submitButton.setEnabled(false);

        boolean isAmexCard;
        int requiredLength;

        // Cards starting with 34 or 37 have 15 digits, the last group only 3
        if (cardNum01Field.getText().toString().startsWith("34") || cardNum01Field.getText().toString().startsWith("37")) {
            isAmexCard = true;
            requiredLength = 15;
        } else {
            isAmexCard = false;
            requiredLength = 16;
        }

        // A 15-digit card whose last group holds four characters is rejected here, since the
        // 15-digit check below is only a minimum and would let that number through.
        if (isAmexCard && cardNum04Field.length() == 4) {
            return;
        }

        // Only minimum lengths are checked. For example "3782"+"8224"+"6310"+"005" gives 15
        // characters with 15 required and passes, while "4111"+"1111"+"1111"+"111" gives 15 with
        // 16 required and stops here.
        if (cardNumber.length() < requiredLength) return;
        if (expMonthField.getText().toString().length() < 2) return;
        if (expYearField.getText().toString().length() < 2) return;
        if (passwordField.getText().toString().length() < 2) return;
        // The company registration number is needed only for CORP; PRIVATE and CORPINDI skip this
        // check because their cardAuth comes from the stored birth value.
        if (cardCategory == AccountType.CORP && companyRegNumField.getText().toString().length() < 10) return;

        submitButton.setEnabled(true);

        // Once the form is complete the keyboard is hidden, using the password field's window
        // token, so the submit button is not left under it.
        InputMethodManager m = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
    }

    /**
     * The setText calls below fire the fields' text watchers, so filling the groups also rechecks
     * the submit state and queues the focus moves just as typing would.
     */
    private void displayScannedCard(String cardNumber, int expiryMonth, int expiryYear, String cvv) {
        Logger.logDebugMessage("RegisterCardActivity", "displayScannedCard");

        try {
            // Groups are expected to be space separated. Three groups (a 15-digit card) are
            // regrouped as 4+4+4+3, fewer leave the number fields untouched, and groups after the
            // fourth are ignored.
            String[] parts = cardNumber.split(" ");
            if (parts.length >= 4) {
                cardNum01Field.setText(parts[0]);
                cardNum02Field.setText(parts[1]);
                cardNum03Field.setText(parts[2]);
                cardNum04Field.setText(parts[3]);
            } else if (parts.length == 3) {
                String digits = cardNumber.replace(" ", "");
                cardNum01Field.setText(digits.substring(0, 4));
                cardNum02Field.setText(digits.substring(4, 8));
                cardNum03Field.setText(digits.substring(8, 12));
                cardNum04Field.setText(digits.substring(12));
            }

            // A month of 0 or less leaves the field as it is; otherwise one-digit months get a
            // leading zero, so 3 becomes "03" and 12 stays "12".
            if (expiryMonth > 0) {
                if (expiryMonth < 10) {
                    expMonthField.setText("0" + expiryMonth);
                } else {
                    expMonthField.setText("" + expiryMonth);
                }
            }

            // Only the last two digits of the year are used, with the same padding as the month,
            // so 2007 becomes "07".
            if (expiryYear > 0) {
                if (expiryYear % 100 < 10) {
                    expYearField.setText("0" + (expiryYear % 100));
                } else {
                    expYearField.setText("" + (expiryYear % 100));
                }
            }
        } catch (Exception e) {
            Logger.logException("RegisterCardActivity", "displayScanedCardNumber", e);
        }
    }

    /**
     * Shows the progress bar before the request; each path out of this method (success, API error,
     * JSON failure) hides it again.
     */
    private void postCreditCard() {
        try {
            loadingHelper.showProgress(this, progressBar);

            String cardNumber = cardNum01Field.getText().toString()
                    + cardNum02Field.getText().toString()
                    + cardNum03Field.getText().toString()
                    + cardNum04Field.getText().toString();
            // Year comes before month, so year "27" and month "05" give "2705".
            String expPeriod = expYearField.getText().toString() + expMonthField.getText().toString();

            JSONObject json = new JSONObject();
            json.put("name", AppPreferences.getInstance(this).getUserName());
            json.put("userId", AppPreferences.getInstance(this).getUserId());
            json.put("cardNo", cardNumber);
            json.put("cardTypeCorp", cardCategory.name());
            json.put("expirePeriod", expPeriod);
            json.put("cardPw", passwordField.getText().toString());
            // CORP cards send the company registration number; PRIVATE and CORPINDI cards send the
            // user's birth value from the stored preferences instead.
            json.put("cardAuth", cardCategory == AccountType.CORP
                    ? companyRegNumField.getText().toString()
                    : AppPreferences.getInstance(this).getUserBirth());

            // The same numeric code 70002 is passed here and to the unknown-error alert below, so
            // both paths report under one code.
            ApiClient.getInstance().post(ApiUrls.CREDIT_CARDS, 70002, json.toString(), new ApiListener() {
                @Override
                public void onSuccess(String response) {
                    loadingHelper.hideProgress(RegisterCardActivity.this, progressBar);
                    registerAndFinish();
                }

                @Override
                public void onError(int errorCode, int apiCode, String apiMessage, String title) {
                    loadingHelper.hideProgress(RegisterCardActivity.this, progressBar);
                    String alertTitle = getString(R.string.reg_card_alert_title_reg_fail);
                    String alertMessage = getString(R.string.reg_card_alert_msg_reg_fail);
                    // A non-empty server message replaces both the default text and the default
                    // title; with an empty message the local failure strings are shown.
                    if (!apiMessage.equals("")) {
                        alertMessage = apiMessage;
                        alertTitle = title;
                    }
                    Logger.logWithPosition("RegisterCardActivity", "postCreditCards", errorCode, apiCode, apiMessage, title);
                    loadingHelper.showNoActionErrorAlert(RegisterCardActivity.this, alertMessage, alertTitle);
                }
            }, this);
        } catch (JSONException e) {
            Logger.logException("RegisterCardActivity", "postCreditCards", e);
            loadingHelper.hideProgress(this, progressBar);
            loadingHelper.showUnknownErrorAlert(this, 70002);
        }
    }

    private void clearFields() {
        cardNum01Field.setText("");
        cardNum02Field.setText("");
        cardNum03Field.setText("");
        cardNum04Field.setText("");
        expYearField.setText("");
        expMonthField.setText("");
        passwordField.setText("");
        companyRegNumField.setText("");
        cardNum01Field.requestFocus();
    }

    /**
     * Refreshes the stored card list and then closes the screen. Success and failure of the
     * refresh are handled alike, since the card itself was already accepted by the post.
     */
    private void registerAndFinish() {
        CreditCardViewModel.getInstance(this).fetchCreditCards(new ResultCallback() {
            @Override
            public void onSuccess() {
                // Setting the flag before onBackPressed makes that call skip the exit dialog and
                // close the activity, passing RESULT_OK back to the caller.
                cardRegistered = true;
                setResult(Activity.RESULT_OK);
                onBackPressed();
            }

            @Override
            public void onError(int errorCode, int apiCode, String apiMessage, String title) {
                cardRegistered = true;
                setResult(Activity.RESULT_OK);
                onBackPressed();
            }
        });
    }

    /**
     * Skipped while the activity is finishing, so no dialog is shown on a closing window.
     */
    private void showExitDialog() {
        if (!isFinishing()) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);
            builder.setMessage(R.string.reg_card_alert_message_reg_card_back_btn);
            // This button has no listener, so this code takes no action when it is pressed and the
            // screen stays open for the user to keep entering the card.
            builder.setNeutralButton(R.string.reg_card_alert_btn_register, null);
            builder.setPositiveButton(R.string.reg_card_alert_btn_next, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaving through this button sets the flag without setting a result, so the
                    // caller gets no RESULT_OK, and the following onBackPressed then closes the
                    // screen.
                    cardRegistered = true;
                    onBackPressed();
                }
            });

            CustomDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showCardTypeDialog() {
        // The tag lookup stops a second dialog from stacking when the company tab is tapped again
        // while one is already showing.
        if (getSupportFragmentManager().findFragmentByTag("selectCardTypeDialog") != null) return;

        DialogFragment dialog = SelectCardTypeDialog.newInstance(new SelectCardTypeDialog.CardTypeListener() {
            @Override
            public void onPublicConfirmed() {
                // The two confirm callbacks set the category and the visibility of the company
                // number row, then clear every field so values typed under the previous type are
                // not sent.
                cardCategory = AccountType.CORP;
                companyRegLayout.setVisibility(View.VISIBLE);
                clearFields();
            }

            @Override
            public void onPersonalConfirmed() {
                cardCategory = AccountType.CORPINDI;
                companyRegLayout.setVisibility(View.GONE);
                clearFields();
            }
        });
        // Not cancelable, so the dialog can only be left through one of its two choices and the
        // category is always set from it.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "selectCardTypeDialog");
    }

    /**
     * The submit button does not post directly; the request is sent only after the user confirms
     * this dialog with its OK button, and both steps are reported as events.
     */
    private void showValidationDialog() {
        if (!isFinishing()) {
            eventTracker.logEvent(this, "PAYMENT_VALIDATION_CHECK");
            AppsFlyerLib.getInstance().trackEvent(this, "PAYMENT_VALIDATION_CHECK", null);

            CustomDialog.Builder builder = new CustomDialog.Builder(this, R.style.KNTDialogStyle);
            builder.setTitle(R.string.reg_card_alert_title_purchase_for_validation);
            builder.setMessage(Html.fromHtml(getString(R.string.reg_card_alert_msg_purchase_for_validation)));
            builder.setNeutralButton(R.string.common_alert_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    eventTracker.logEvent(RegisterCardActivity.this, "PAYMENT_VALIDATION_CHECK_CONFIRM");
                    AppsFlyerLib.getInstance().trackEvent(RegisterCardActivity.this, "PAYMENT_VALIDATION_CHECK_CONFIRM", null);
                    postCreditCard();
                }
            });

            CustomDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Keeps the two tabs mutually exclusive: exactly one of them is selected after each call.
     */
    private void setCardTypeTabs(boolean personalSelected) {
        personalTabButton.setSelected(personalSelected);
        companyTabButton.setSelected(!personalSelected);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request code 500 that carry the scan extra are handled; any other
        // result, or a cancelled scan with no data, is ignored.
        if (requestCode == 500 && data != null && data.hasExtra("io.card.payment.scanResult")) {
            CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

            String resultStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
            if (scanResult.isExpiryValid()) {
                resultStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
            }
            if (scanResult.cvv != null) {
                resultStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
            }
            if (scanResult.postalCode != null) {
                resultStr += "Postal Code: " + scanResult.postalCode + "\n";
            }

            // The formatted number is passed because displayScannedCard splits the groups on
            // spaces.
            displayScannedCard(scanResult.getFormattedCardNumber(), scanResult.expiryMonth, scanResult.expiryYear, scanResult.cvv);
        }
    }

    @Override
    public void onBackPressed() {
        // A back press before registration is reported and turned into the exit dialog instead of
        // closing the screen.
        if (!cardRegistered) {
            eventTracker.logEvent(this, "ADD_PAYMENT_INFO_AOSBACK");
            AppsFlyerLib.getInstance().trackEvent(this, "ADD_PAYMENT_INFO_AOSBACK", null);
            showExitDialog();
        } else {
            // Reset first so the flag does not stay set if this activity is shown again or the
            // close does not happen.
            cardRegistered = false;
            if (openedFromCardActivity) {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ignore repeated clicks within one second
        if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.btnRegCardTabPersonalCard:
                // Switching back to personal sets PRIVATE directly and hides the company row,
                // without clearing the fields entered so far.
                cardCategory = AccountType.PRIVATE;
                setCardTypeTabs(true);
                companyRegLayout.setVisibility(View.GONE);
                break;
            case R.id.btnRegCardTabCompanyCard:
                // The tab is marked selected at once, but the category only changes when the
                // dialog is confirmed.
                setCardTypeTabs(false);
                showCardTypeDialog();
                break;
            case R.id.ibtnActionBarBack:
                eventTracker.logEvent(this, "ADD_PAYMENT_INFO_BACK");
                AppsFlyerLib.getInstance().trackEvent(this, "ADD_PAYMENT_INFO_BACK", null);
                showExitDialog();
                break;
            // Leaves at once, without the exit dialog and without setting a result.
            case R.id.iBtnRegCardBack:
                eventTracker.logEvent(this, "ADD_PAYMENT_INFO_SKIP");
                AppsFlyerLib.getInstance().trackEvent(this, "ADD_PAYMENT_INFO_SKIP", null);
                finish();
                break;
            case R.id.btnRegCard:
                eventTracker.logEvent(this, "ADD_PAYMENT_INFO_ADD_INFO");
                AppsFlyerLib.getInstance().trackEvent(this, "ADD_PAYMENT_INFO_ADD_INFO", null);
                showValidationDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_card);

        // The extra's presence decides the title layout: when present, the screen's own title row
        // is hidden and a custom action bar is set up; when absent, the action bar is hidden.
        if (getIntent().hasExtra("openFromCardActivity")) {
            openedFromCardActivity = getIntent().getBooleanExtra("openFromCardActivity", false);
            findViewById(R.id.rlRegisterCardTitle).setVisibility(View.GONE);
            loadingHelper.setCustomActionBarRes(this, getLayoutInflater(), getSupportActionBar(), R.string.card_title, true);
        } else {
            getSupportActionBar().hide();
        }

        UiComponents.setStatusBarColor(this, R.color.white);
        progressBar = findViewById(R.id.progressBar);

        ((TextView) findViewById(R.id.tvRegCardFirstGuide)).setText(
                Html.fromHtml(getString(R.string.card_label_first_desc)));
        ((TextView) findViewById(R.id.tvRegCardSecondGuide)).setText(
                Html.fromHtml(getString(R.string.card_label_second_desc)));

        findViewById(R.id.iBtnRegCardBack).setOnClickListener(this);

        personalTabButton = findViewById(R.id.btnRegCardTabPersonalCard);
        personalTabButton.setOnClickListener(this);
        personalTabButton.setSelected(true);

        companyTabButton = findViewById(R.id.btnRegCardTabCompanyCard);
        companyTabButton.setOnClickListener(this);
        companyTabButton.setSelected(false);

        cardNum01Field = findViewById(R.id.etRegCardNum01);
        // Focus starts in the first group so typing can begin at once and the watchers move it
        // along the form from there.
        cardNum01Field.requestFocus();

        cardNum02Field = findViewById(R.id.etRegCardNum02);
        cardNum03Field = findViewById(R.id.etRegCardNum03);
        cardNum04Field = findViewById(R.id.etRegCardNum04);
        expYearField = findViewById(R.id.etRegCardExpYear);
        expMonthField = findViewById(R.id.etRegCardExpMonth);
        passwordField = findViewById(R.id.etRegCardPassword);

        companyRegLayout = findViewById(R.id.llRegCardCompanyRegNum);
        companyRegNumField = findViewById(R.id.etRegCardCompanyRegNum);

        submitButton = findViewById(R.id.btnRegCard);
        submitButton.setOnClickListener(this);

        // Card number fields: deleting clears the whole group, a full group moves focus on
        cardNum01Field.addTextChangedListener(new TextWatcher() {
            // Set in beforeTextChanged for each edit and read in onTextChanged for the same edit.
            boolean isDeleting = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isDeleting) {
                    // Any deletion clears the whole group. This setText fires the watcher again,
                    // which clears once more while text remains and stops when the field is empty,
                    // because then after and count are both 0 and the edit is not treated as a
                    // deletion.
                    cardNum01Field.setText("");
                    return;
                } else {
                    // The prefix sets the last group's length filter, hint and cardNumberLength
                    // together, so the last field accepts three characters for a 15-digit card and
                    // four otherwise.
                    if (cardNum01Field.getText().toString().startsWith("34")
                            || cardNum01Field.getText().toString().startsWith("37")) {
                        cardNumberLength = 3;
                        cardNum04Field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                        cardNum04Field.setHint("***");
                    } else {
                        cardNumberLength = 4;
                        cardNum04Field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                        cardNum04Field.setHint("****");
                    }

                    updateSubmitState();
                    if (s.length() == 4) {
                        // Focus moves after a 200 ms delay rather than at once, so the change is
                        // not made in the middle of the current text change.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cardNum02Field.requestFocus();
                            }
                        }, 200);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // An edit that removes more characters than it inserts counts as a deletion, for
                // example a backspace with count 1 and after 0.
                isDeleting = after < count;
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        cardNum02Field.addTextChangedListener(new TextWatcher() {
            boolean isDeleting = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isDeleting) {
                    cardNum02Field.setText("");
                    return;
                } else {
                    updateSubmitState();
                    if (s.length() == 4) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cardNum03Field.requestFocus();
                            }
                        }, 200);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                isDeleting = after < count;
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        cardNum03Field.addTextChangedListener(new TextWatcher() {
            boolean isDeleting = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isDeleting) {
                    cardNum03Field.setText("");
                    return;
                } else {
                    updateSubmitState();
                    if (s.length() == 4) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cardNum04Field.requestFocus();
                            }
                        }, 200);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                isDeleting = after < count;
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        cardNum04Field.addTextChangedListener(new TextWatcher() {
            boolean isDeleting = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isDeleting) {
                    cardNum04Field.setText("");
                    return;
                } else {
                    updateSubmitState();
                    // Compared with cardNumberLength, so a 15-digit card moves on to the month
                    // after three characters in this group.
                    if (s.length() == cardNumberLength) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                expMonthField.requestFocus();
                            }
                        }, 200);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                isDeleting = after < count;
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Unlike the number groups, deleting here removes only the characters deleted; focus moves
        // to the year once two characters are present.
        expMonthField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
                if (s.length() == 2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            expYearField.requestFocus();
                        }
                    }, 200);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        expYearField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
                if (s.length() == 2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            passwordField.requestFocus();
                        }
                    }, 200);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
                // Focus moves to the company number only for CORP cards; for other types the
                // password is the last field, and updateSubmitState hides the keyboard once
                // everything is valid.
                if (cardCategory == AccountType.CORP && s.length() == 2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            companyRegNumField.requestFocus();
                        }
                    }, 200);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // This field only rechecks the submit state; it is the last field and has no next field to
        // move to.
        companyRegNumField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Reported on each creation of the activity, before any user input.
        eventTracker.logEvent(this, "ADD_PAYMENT_INFO");
        AppsFlyerLib.getInstance().trackEvent(this, "ADD_PAYMENT_INFO", null);
    }
}
