/*
 * Runs the sign-up screen. It collects account and profile fields, offers picker dialogs for
 * country, gender, birthday and height, and sends the form to NetworkHelper.signUp once verifyForm
 * passes. Before sending, the unit fields currentHeightUnit and currentWeightUnit decide whether
 * height and weight are converted to centimetres and kilograms. The request's outcome arrives
 * later as a broadcast, which mReceiver turns into a dialog. The receiver is registered in
 * onCreate and unregistered in onDestroy, so it lives exactly as long as the activity.
 */
package com.evdafen.kuaifit_android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;

public class SignUpActivity extends BaseActivity{

    private static final String TAG = "SignUpActivity";

    /**
     * Created in onCreate from the application context; it is used both to check connectivity in
     * verifyForm and to send the request in signUp.
     */
    private NetworkHelper mNetworkHelper;
    /**
     * One picker instance is reused for every tap, so the click handler checks whether its dialog
     * is already showing before calling show again.
     */
    private final CountryPicker mCountryPicker = CountryPicker
            .newInstance("Select Country");
    /**
     * Set only when the height dialog's OK button is pressed, so they stay 0 until the user
     * confirms a height; signUp reads whichever pair matches currentHeightUnit.
     */
    private int heightFeet;
    private int heightInches;
    private int heightCentimeter;
    private EditText mEmailText;
    private EditText mPasswordText;
    private EditText mConfirmText;
    private EditText mNameText;
    private EditText mFirstNameText;
    private EditText mLastNameText;
    private TextView mCountryText;
    private TextView mGenderText;
    private TextView mBirthdayText;
    private EditText mWeightText;
    private TextView mWeightUnitText;
    private TextView mHeightText;
    private ScrollView mScrollView;
    private View mDoneButtonContainer;
    /**
     * Holds WEIGHT_IMPERIAL or WEIGHT_METRIC; setWeightEditor starts it at WEIGHT_IMPERIAL, and
     * signUp converts pounds to kilograms only in that case.
     */
    private int currentWeightUnit;
    private AlertDialog heightAlertDialog;
    /**
     * Never set before a unit button is tapped, so its int default of 0 equals HEIGHT_IMPERIAL and
     * heights are treated as feet and inches until the metric button is pressed.
     */
    private int currentHeightUnit;
    /**
     * Starts at the current moment; the date picker later overwrites only year, month and day, so
     * the time of day from creation stays in the value sent as "birthday".
     */
    private Calendar mBirthdayCalendar;
    /**
     * Filled only by the country picker callback; the visible country text is just the name, and
     * this code is what signUp sends.
     */
    private String mCountryCode;

    /**
     * Height and weight units use separate value ranges (0/1 and 10/11), so a value in the wrong
     * field matches neither unit's constants.
     */
    private static final int HEIGHT_IMPERIAL = 0;
    private static final int HEIGHT_METRIC = 1;
    private static final int WEIGHT_IMPERIAL = 10;
    private static final int WEIGHT_METRIC = 11;

    /**
     * Scales by the system display density and truncates toward zero; for example, 50 dp at
     * density 1.5 gives 75 px, and 50 dp at density 2.0 gives 100 px.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Handles only the two actions added in makeIntentFilter; any other action falls through the
     * switch with no effect.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String error_message;
            Log.i(TAG, "onReceive: "+action);
            switch (action) {
                case "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_SIGN_UP_SUCCESS":
                    Log.i(TAG, "onReceive: @84 success");
                    // Not cancelable, so the only way out is OK, which leaves the screen through
                    // backButtonClick with a null view.
                    AlertDialog.Builder signUpSuccessBuilder = new AlertDialog.Builder(SignUpActivity.this);
                    // Add the buttons
                    signUpSuccessBuilder.setTitle("You're almost completed!")
                            .setCancelable(false)
                            .setMessage("Please check your email and click the activation button in the message we just sent you.")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    backButtonClick(null);
                                }
                            });

                    // Create the AlertDialog
                    AlertDialog signUpSuccessAlert = signUpSuccessBuilder.create();
                    signUpSuccessAlert.show();
                    break;
                case "com.motherapp.kuai_wear_android.NetworkHelper.ACTION_SIGN_UP_FAILED":
                    Log.i(TAG, "onReceive: @87 failed");
                    // The message comes from the broadcast's "error" extra; the Dismiss handler is
                    // empty because the dialog closes itself and the form stays as it was for
                    // another try.
                    error_message = intent.getStringExtra("error");
                    AlertDialog.Builder signUpErrorBuilder = new AlertDialog.Builder(SignUpActivity.this);
                    // Add the buttons
                    signUpErrorBuilder.setTitle("Error")
                            .setMessage(error_message)
                            .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    // Create the AlertDialog
                    AlertDialog signUpErrorAlert = signUpErrorBuilder.create();
                    signUpErrorAlert.show();
                    break;
            }
        }
    };

    /**
     * The action strings here must stay identical to the case labels in mReceiver, or results will
     * be dropped or ignored.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_SIGN_UP_SUCCESS");
        intentFilter.addAction("com.motherapp.kuai_wear_android.NetworkHelper.ACTION_SIGN_UP_FAILED");
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        mNetworkHelper = new NetworkHelper(getApplicationContext());
        // Registered before any view setup so that no result from the sign-up request can arrive
        // unheard; onDestroy undoes this.
        registerReceiver(mReceiver, makeIntentFilter());
        View.OnClickListener countryPickerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDialog is null before the first show, so the first tap always opens the
                // picker; later taps are ignored while the dialog is still up.
                if (mCountryPicker.getDialog() == null || !mCountryPicker.getDialog().isShowing()) {
                    hideKeyboard();
                    mCountryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                    mCountryPicker.setListener(new CountryPickerListener() {
                        @Override
                        public void onSelectCountry(String name, String code) {
                            mCountryText.setText(name);
                            // Stores the code separately from the displayed name, then dismisses
                            // the picker so the user returns to the form in one step.
                            mCountryCode = code;
                            mCountryPicker.dismiss();
                        }
                    });
                }
            }
        };
        mEmailText = (EditText) findViewById(R.id.emailInput);
        mPasswordText = (EditText) findViewById(R.id.passwordInput);
        mConfirmText = (EditText) findViewById(R.id.confirmInput);
        mNameText = (EditText) findViewById(R.id.nameInput);
        mFirstNameText = (EditText) findViewById(R.id.firstNameInput);
        mLastNameText = (EditText) findViewById(R.id.lastNameInput);
        // Pressing Next on the last-name keyboard opens the country picker instead of moving
        // focus, because the country field is a tappable TextView rather than an editor.
        mLastNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    countryPickerListener.onClick(v);
                    handled = true;
                }
                return handled;
            }
        });
        mCountryText = (TextView) findViewById(R.id.coutryInput);
        mGenderText = (TextView) findViewById(R.id.genderInput);
        mBirthdayText = (TextView) findViewById(R.id.birthdayInput);
        mHeightText = (TextView) findViewById(R.id.heightInput);
        mWeightText = (EditText) findViewById(R.id.weightInput);
        mWeightUnitText = (TextView) findViewById(R.id.weightUnit);
        mScrollView= (ScrollView)findViewById(R.id.signUpScrollView);
        mDoneButtonContainer = findViewById(R.id.doneButtonContainer);


        // Both password fields get the default typeface and masking; the confirm field must be
        // checked against the password field in verifyForm.
        mPasswordText.setTypeface(Typeface.DEFAULT);
        mPasswordText.setTransformationMethod(new PasswordTransformationMethod());
        mConfirmText.setTypeface(Typeface.DEFAULT);
        mConfirmText.setTransformationMethod(new PasswordTransformationMethod());
        mConfirmText = (EditText) findViewById(R.id.confirmInput);
        mCountryText.setOnClickListener(countryPickerListener);

        // Picking an item writes "Male" or "Female" into the field, which replaces the placeholder
        // that isEmpty(TextView) looks for.
        mGenderText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        final CharSequence[] genderItems = {"Male", "Female"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
                        builder.setTitle("Select your gender");
                        builder.setItems(genderItems, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                mGenderText.setText(genderItems[position]);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });


        // Used both as the birthday store and as the source of the picker's starting year below.
        mBirthdayCalendar = Calendar.getInstance();

        // Month numbers start at zero, so 11 is December; the dialog opens on 31 December of the
        // year before the current one.
        final DatePickerDialog birthdayDatePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day are replaced; the label shows the date with the
                        // year through DateUtils, using the app's locale.
                        mBirthdayCalendar.set(year,monthOfYear,dayOfMonth);
                        mBirthdayText.setText(
                                DateUtils.formatDateTime(getApplicationContext(),
                                        mBirthdayCalendar.getTime().getTime(),
                                        DateUtils.FORMAT_SHOW_YEAR));
                    }
                }, mBirthdayCalendar.get(Calendar.YEAR)-1, 11, 31);
        Log.i(TAG, "onCreate: "+(mBirthdayCalendar.get(Calendar.YEAR)-1));
        // The picker is limited from 1 January 1900 to 31 December of the previous year; for a
        // current year Y, the latest selectable birthday is 31 December of Y-1.
        Calendar minDateCalendar = Calendar.getInstance();
        minDateCalendar.set(1900,0,1);
        Calendar maxDateCalendar = Calendar.getInstance();
        maxDateCalendar.set(maxDateCalendar.get(Calendar.YEAR)-1,11,31);
        Log.i(TAG, "onCreate: "+maxDateCalendar);
        birthdayDatePickerDialog.getDatePicker().setMinDate(minDateCalendar.getTimeInMillis());
        birthdayDatePickerDialog.getDatePicker().setMaxDate(maxDateCalendar.getTimeInMillis());
        mBirthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                birthdayDatePickerDialog.show();
            }
        });
        // Both helpers look up views through fields assigned above, so they must run after every
        // findViewById call.
        setHeightSelector();
        setWeightEditor();
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call in onCreate; without it the activity would leak the
        // receiver after it is destroyed.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Does nothing when no view has focus. Otherwise it moves focus to the layout container so no
     * text field keeps it, then hides the keyboard from the focused view's window.
     */
    private void hideKeyboard() {
        if(getCurrentFocus()!=null) {
            View viewContainer = findViewById(R.id.signUpContainer);
            viewContainer.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * The view argument is not read, which lets the success dialog call this with null.
     */
    public void backButtonClick(View view) {
        int delay=0;
        if(getCurrentFocus()!=null
                &&getCurrentFocus().getId()!=R.id.signUpContainer) {
            // When focus is on a field other than the container, the keyboard may be open, so
            // going back is delayed by 500 ms to let hideKeyboard take effect first; otherwise it
            // happens at once.
            delay=500;
        }
        hideKeyboard();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                onBackPressed();
            }
        }, delay);
    }


    /**
     * Builds the height dialog once and reuses it. OK copies the picker values into the height
     * fields and shows the text in the selected unit.
     */
    private void setHeightSelector() {
        heightFeet = 0;
        heightInches = 0;
        heightCentimeter = 0;
        final AlertDialog.Builder heightAlertDialogBuilder = new AlertDialog.Builder(this);
        final View heightLayout = getLayoutInflater().inflate(R.layout.height_select_dialog, null);
        final CustomNumberPicker feetNumberPicker = (CustomNumberPicker)heightLayout.findViewById(R.id.feetNumberPicker);
        // Feet run from 0 to 9 and inches from 0 to 11, shown with ' and " marks; descendant focus
        // is blocked so the keyboard cannot edit the numbers.
        feetNumberPicker.setMaxValue(9);
        feetNumberPicker.setMinValue(0);
        feetNumberPicker.setDisplayedValues(new String[]{"0\'", "1\'", "2\'", "3\'", "4\'", "5\'", "6\'", "7\'", "8\'", "9\'"});
        feetNumberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        final CustomNumberPicker inchesNumberPicker = (CustomNumberPicker)heightLayout.findViewById(R.id.inchesNumberPicker);
        inchesNumberPicker.setMaxValue(11);
        inchesNumberPicker.setMinValue(0);
        inchesNumberPicker.setDisplayedValues(new String[]{"0\"","1\"","2\"","3\"","4\"","5\"","6\"","7\"","8\"","9\"","10\"","11\""});
        inchesNumberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        final CustomNumberPicker metricLeftNumberPicker = (CustomNumberPicker)heightLayout.findViewById(R.id.metricLeftNumberPicker);
        // The three metric pickers are the hundreds, tens and units digits of centimetres; the
        // first is limited to 1 or 2, so metric heights range from 100 to 299 cm.
        metricLeftNumberPicker.setMaxValue(2);
        metricLeftNumberPicker.setMinValue(1);
        metricLeftNumberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        final CustomNumberPicker metricCenterNumberPicker = (CustomNumberPicker)heightLayout.findViewById(R.id.metricCenterNumberPicker);
        metricCenterNumberPicker.setMaxValue(9);
        metricCenterNumberPicker.setMinValue(0);
        metricCenterNumberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        final CustomNumberPicker metricRightNumberPicker = (CustomNumberPicker)heightLayout.findViewById(R.id.metricRightNumberPicker);
        metricRightNumberPicker.setMaxValue(9);
        metricRightNumberPicker.setMinValue(0);
        metricRightNumberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The listener reaches views through heightAlertDialog. It can do this because the field
        // is assigned further down, before any click can happen.
        heightLayout.findViewById(R.id.metricButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                heightAlertDialog.findViewById(R.id.metricSelect).setVisibility(View.VISIBLE);
                heightAlertDialog.findViewById(R.id.imperialSelect).setVisibility(View.INVISIBLE);
                heightAlertDialog.findViewById(R.id.metricButton).setBackgroundResource(R.color.vc_blueColor);
                heightAlertDialog.findViewById(R.id.imperialButton).setBackgroundResource(R.drawable.blue_border);
                ((TextView) heightAlertDialog.findViewById(R.id.imperialText)).setTextColor(getResources().getColor(R.color.vc_blueColor));
                ((TextView) heightAlertDialog.findViewById(R.id.metricText)).setTextColor(getResources().getColor(R.color.white));
                currentHeightUnit = HEIGHT_METRIC;
            }
        });
        heightLayout.findViewById(R.id.imperialButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                heightAlertDialog.findViewById(R.id.imperialSelect).setVisibility(View.VISIBLE);
                heightAlertDialog.findViewById(R.id.metricSelect).setVisibility(View.INVISIBLE);
                heightAlertDialog.findViewById(R.id.imperialButton).setBackgroundResource(R.color.vc_blueColor);
                heightAlertDialog.findViewById(R.id.metricButton).setBackgroundResource(R.drawable.blue_border);
                ((TextView) heightAlertDialog.findViewById(R.id.metricText)).setTextColor(getResources().getColor(R.color.vc_blueColor));
                ((TextView) heightAlertDialog.findViewById(R.id.imperialText)).setTextColor(getResources().getColor(R.color.white));
                currentHeightUnit = HEIGHT_IMPERIAL;
            }
        });
        heightAlertDialogBuilder.setView(heightLayout);

        // All five pickers are read whichever unit is active, so both the imperial and metric
        // values are kept, but only the current unit's value is displayed and later sent.
        heightAlertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                heightFeet = feetNumberPicker.getValue();
                heightInches = inchesNumberPicker.getValue();
                // Example: digits 1, 7 and 5 give 100*1 + 10*7 + 5 = 175 cm.
                heightCentimeter = 100 * metricLeftNumberPicker.getValue() + 10 * metricCenterNumberPicker.getValue() + metricRightNumberPicker.getValue();
                switch (currentHeightUnit) {
                    case HEIGHT_IMPERIAL:
                        mHeightText.setText(String.format("%d' %d\"", heightFeet, heightInches));
                        break;
                    case HEIGHT_METRIC:
                        mHeightText.setText(String.format("%d cm", heightCentimeter));
                        break;
                }

            }
        });
        // The click listener below shows this saved instance, so picker positions stay as they
        // were between openings.
        heightAlertDialog = heightAlertDialogBuilder.create();
        mHeightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                heightAlertDialog.show();
            }
        });
    }

    /**
     * Wires the weight field and its unit bar. The bar inside mDoneButtonContainer appears only
     * while the weight field has focus, and its buttons switch currentWeightUnit along with the
     * hint and unit label.
     */
    private void setWeightEditor() {
        mWeightText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the weight keyboard submits the form; returning false still lets the
                // system apply its default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signUp(null);
                }
                Log.i(TAG, "onEditorAction: "+v.getText());
                return false;
            }
        });
        mWeightText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Shows the unit label only while the field contains text.
                if(((TextView)v).getText().length() > 0) {
                    mWeightUnitText.setVisibility(View.VISIBLE);
                } else {
                    mWeightUnitText.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });
        mWeightText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "onFocusChange: " + v.getId() + " " + hasFocus);
                if(hasFocus) {
                    // The cast requires the scroll view's parent to be a RelativeLayout. The 50 dp
                    // bottom margin keeps the scroll content clear of the unit bar shown here, and
                    // the margin is removed again when focus leaves.
                    RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                    relativeParams.setMargins(0, 0, 0, dpToPx(50));
                    mScrollView.setLayoutParams(relativeParams);
                    mDoneButtonContainer.setVisibility(View.VISIBLE);
                } else {
                    RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
                    relativeParams.setMargins(0, 0, 0, 0);
                    mScrollView.setLayoutParams(relativeParams);
                    mDoneButtonContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Pounds is the starting unit, which matches the imperial default used by signUp.
        currentWeightUnit=WEIGHT_IMPERIAL;
        mDoneButtonContainer.setVisibility(View.INVISIBLE);
        // The selected button gets a solid blue background and white text, and the other gets a
        // blue border with blue text; the metric handler below mirrors this.
        mDoneButtonContainer.findViewById(R.id.weightImperialButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoneButtonContainer.findViewById(R.id.weightImperialButton).setBackgroundResource(R.color.vc_blueColor);
                mDoneButtonContainer.findViewById(R.id.weightMetricButton).setBackgroundResource(R.drawable.blue_border);
                ((TextView) mDoneButtonContainer.findViewById(R.id.weightMetricText)).setTextColor(getResources().getColor(R.color.vc_blueColor));
                ((TextView) mDoneButtonContainer.findViewById(R.id.weightImperialText)).setTextColor(getResources().getColor(R.color.white));
                currentWeightUnit = WEIGHT_IMPERIAL;
                mWeightText.setHint("Your Weight (lbs)");
                mWeightUnitText.setText("lbs");
            }
        });
        mDoneButtonContainer.findViewById(R.id.weightMetricButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoneButtonContainer.findViewById(R.id.weightMetricButton).setBackgroundResource(R.color.vc_blueColor);
                mDoneButtonContainer.findViewById(R.id.weightImperialButton).setBackgroundResource(R.drawable.blue_border);
                ((TextView) mDoneButtonContainer.findViewById(R.id.weightImperialText)).setTextColor(getResources().getColor(R.color.vc_blueColor));
                ((TextView) mDoneButtonContainer.findViewById(R.id.weightMetricText)).setTextColor(getResources().getColor(R.color.white));
                currentWeightUnit=WEIGHT_METRIC;
                mWeightText.setHint("Your Weight (kg)");
                mWeightUnitText.setText("kg");
            }
        });

    }

    /**
     * Reached from the Done key on the weight field or directly as a click handler. Nothing is
     * sent unless verifyForm passes, and the result arrives later through mReceiver.
     */
    public void signUp(View view) {
        hideKeyboard();
        // verifyForm shows its own error dialog, so a false result needs no further handling here.
        if(verifyForm()) {
            final RequestParams postData = new RequestParams();
            postData.put("email", mEmailText.getText());
            postData.put("password", mPasswordText.getText());
            postData.put("name", mNameText.getText());
            postData.put("fname", mFirstNameText.getText());
            postData.put("lname", mLastNameText.getText());
            postData.put("country", mCountryCode);
            postData.put("gender", mGenderText.getText());
            // The whole Calendar date is passed, including the time of day left over from when the
            // activity was created.
            postData.put("birthday", mBirthdayCalendar.getTime());
            if (currentHeightUnit == HEIGHT_IMPERIAL) {
                // Feet and inches become centimetres; for example, 5' 10" gives 30.48*5 + 2.54*10
                // = 152.4 + 25.4 = 177.8.
                Double heightInCentimeter = 30.48 * heightFeet + 2.54 * heightInches;
                postData.put("height", heightInCentimeter);
            } else {
                postData.put("height", heightCentimeter);
            }
            Float weight = Float.parseFloat(mWeightText.getText().toString());
            if (currentWeightUnit == WEIGHT_IMPERIAL) {
                // Pounds become kilograms; for example, 150 lbs gives 0.453592*150 = 68.0388. A
                // metric entry is sent as typed.
                Double weightInKilogram = 0.453592 * weight;
                postData.put("weight", weightInKilogram);
            } else {
                postData.put("weight", weight);
            }
            Log.i(TAG, "signUp: " + mCountryCode);
            // Sending is handed off to NetworkHelper, and the form stays on screen until the
            // success broadcast's dialog leads back.
            mNetworkHelper.signUp(postData);
        }
    }

    /**
     * Text made only of spaces counts as empty because of the trim.
     */
    private boolean isEmpty(EditText etText) {
        Log.i(TAG, "isEmpty: "+(etText.getText().toString().trim().length() == 0));
        return etText.getText().toString().trim().length() == 0;
    }
    /**
     * A picker-backed field counts as empty only while its text is exactly "select"; any other
     * text, including an empty string, passes.
     */
    private boolean isEmpty(TextView text) {
        Log.i(TAG, "isEmpty: "+text.getText().toString().equals("select"));
        return text.getText().toString().equals("select");
    }
    private boolean verifyForm() {
        String error_message = "";
        // Java picks the overload from each argument's declared type, so the EditText fields get
        // the trimmed-length test and the TextView fields get the "select" test.
        if (isEmpty(mEmailText) || isEmpty(mPasswordText) || isEmpty(mConfirmText) ||
                isEmpty(mNameText) || isEmpty(mFirstNameText) || isEmpty(mLastNameText)
                || isEmpty(mCountryText) || isEmpty(mGenderText) || isEmpty(mBirthdayText)
                || isEmpty(mHeightText) || isEmpty(mWeightText) ) {
            error_message = "Please fill in all of the required fields.";
        }
        // The mismatch message is used only when no field is empty, so the missing-field message
        // takes priority.
        if(!mPasswordText.getText().toString().equals(mConfirmText.getText().toString())
                && error_message.length()==0) {
            error_message = "These passwords don\'t match. Try again.";
        }
        // This check runs last and replaces any earlier message, so while offline the network
        // error is the only one shown.
        if(!mNetworkHelper.isOnline()) {
            error_message = "Please check your network.";
        }

        // Exactly one message is shown, and the form stays as filled in.
        if(error_message.length()>0) {
            AlertDialog.Builder signUpErrorBuilder = new AlertDialog.Builder(SignUpActivity.this);
            // Add the buttons
            signUpErrorBuilder.setTitle("Error")
                    .setMessage(error_message)
                    .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            // Create the AlertDialog
            AlertDialog signUpErrorAlert = signUpErrorBuilder.create();
            signUpErrorAlert.show();
            return false;
        } else
            return true;
    }
}
