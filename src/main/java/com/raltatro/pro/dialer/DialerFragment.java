/*
 * Runs the launcher's dial pad: each digit key plays a DTMF tone and inserts its character into
 * the shared number field at a tracked cursor, while touch, backspace and paste handlers keep that
 * cursor in step. The cursor position lives in AppConfig.cursorIndex and the end of the text in
 * the string preference "pos". Because of this, insertDigit, the backspace handlers and the paste
 * item each read and update both values together. The call button does one of four things: it
 * answers a pending incoming call, starts a domain list request for the code *999#, places a call
 * for a plain number, or recalls the first call log entry into the field.
 */
package com.raltatro.pro.dialer;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.raltatro.pro.Libs.AccountManager;
import com.raltatro.pro.Libs.CoreManager;
import com.raltatro.pro.R;
import com.raltatro.pro.data.networks.APIService;
import com.raltatro.pro.calllog.CallLogEntry;
import com.raltatro.pro.provisioning.DomainChecker;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.support.SettingsStore;
import com.raltatro.pro.ui.launcher.LauncherActivity;
import com.raltatro.pro.utils.popup.ClipboardMenuItem;
import com.raltatro.pro.utils.popup.ClipboardPopup;

import org.linphone.core.LinphoneCoreException;

import retrofit2.Retrofit;

/**
 *  Class to represent the dialer in the launcher.
 */
public final class DialerFragment extends Fragment {

    /**
     * Same view as AppConfig.inputField, since both are looked up by R.id.edt_dailNumber; the
     * handlers below work through AppConfig.inputField.
     */
    EditText dialNumberField;
    LinearLayout digitOneLayout;
    LinearLayout digitTwoLayout;
    LinearLayout digitThreeLayout;
    LinearLayout digitFourLayout;
    LinearLayout digitFiveLayout;
    LinearLayout digitSixLayout;
    LinearLayout digitSevenLayout;
    LinearLayout digitEightLayout;
    LinearLayout digitNineLayout;
    LinearLayout digitStarLayout;
    LinearLayout digitZeroLayout;
    LinearLayout digitHashLayout;
    LinearLayout callButtonLayout;
    /**
     * Holds the unfiltered field text of the last call placed from the call button, set just
     * before placeCall.
     */
    public static String lastDialedNumber = "";
    SettingsStore settings;
    AccountManager sipManager;
    /**
     * Points at the fragment whose view was created most recently; set at the start of
     * onCreateView.
     */
    private static DialerFragment instance;
    private boolean active = true;


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        instance = this;
        View view = inflater.inflate(R.layout.fragment_dialer, group, false);
        dialNumberField = view.findViewById(R.id.edt_dailNumber);
        // Tapping the number field hides the soft keyboard, so characters come from the on-screen
        // keypad.
        dialNumberField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(dialNumberField.getWindowToken(), 0);
            }
        });
        settings = new SettingsStore(getActivity());

        sipManager = AccountManager.getInstance();
        // Shared flag that marks the dialer view as built.
        AppConfig.dialerShown = true;

        // Keeps the system keyboard hidden while the dialer window is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // While a login is pending, the keyboard is closed through AppConfig.searchInput's window
        // token, so searchInput must already be set or getWindowToken is called on null.
        if (AppConfig.loginPending) {
            Context context = getActivity();
            IBinder windowToken = AppConfig.searchInput.getWindowToken();
            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
        // Locate the dial digits to set up the listeners

        digitOneLayout = view.findViewById(R.id.layout_digitOne);
        digitTwoLayout = view.findViewById(R.id.layout_digitTwo);
        digitThreeLayout = view.findViewById(R.id.layout_digitThree);
        digitFourLayout = view.findViewById(R.id.layout_digitFour);
        digitFiveLayout = view.findViewById(R.id.layout_digitFive);
        digitSixLayout = view.findViewById(R.id.layout_digitSix);
        digitSevenLayout = view.findViewById(R.id.layout_digitSeven);
        digitEightLayout = view.findViewById(R.id.layout_digitEight);
        digitNineLayout = view.findViewById(R.id.layout_digitNine);
        digitStarLayout = view.findViewById(R.id.layout_digitStar);
        digitZeroLayout = view.findViewById(R.id.layout_digitZero);
        digitHashLayout = view.findViewById(R.id.layout_digitHash);
        // The backspace key and number field are published in AppConfig so onResume and the shared
        // cursor logic all reach the same views.
        AppConfig.backspaceKey = view.findViewById(R.id.img_dailerBackSpace);
        callButtonLayout = view.findViewById(R.id.img_call_button);
        AppConfig.inputField = view.findViewById(R.id.edt_dailNumber);

        // Play tone
        int volume = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
        // Key tones play on the music stream at 14 times the ring stream level; ToneGenerator
        // takes 0 to 100, so a ring level of 5 gives 70. All digit keys share this one generator.
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 14 * volume);

        digitOneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // stopTone first cuts off a tone still playing from an earlier press, so quick
                // presses each sound. A NullPointerException here is ignored, and the digit is
                // still inserted.
                try {
                    toneGenerator.stopTone();
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 100);
                } catch (NullPointerException e) {

                }
                // Each of the ten digit keys repeats this pattern: a 100 ms DTMF tone for that
                // digit, then insertDigit with its character.
                insertDigit("1");
            }
        });
        digitTwoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    toneGenerator.stopTone();
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_2, 100);
                } catch (NullPointerException e) {

                }
                insertDigit("2");
            }
        });
        digitThreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                try {
                    toneGenerator.stopTone();

                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_3, 100);
                } catch (NullPointerException e) {

                }


                insertDigit("3");
            }
        });
        digitFourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_4, 100);
                } catch (NullPointerException e) {

                }
                insertDigit("4");
            }
        });
        digitFiveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_5, 100);
                } catch (NullPointerException e) {

                }
                insertDigit("5");
            }
        });
        digitSixLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                try {
                    toneGenerator.stopTone();
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_6, 100);
                } catch (NullPointerException e) {

                }

                insertDigit("6");
            }
        });
        digitSevenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_7, 100);
                } catch (NullPointerException e) {

                }
                insertDigit("7");
            }
        });
        digitEightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_8, 100);
                } catch (NullPointerException e) {

                }
                insertDigit("8");
            }
        });
        digitNineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, 100);
                } catch (NullPointerException e) {

                }
                insertDigit("9");
            }
        });
        digitZeroLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                try {
                    toneGenerator.stopTone();
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 100);
                } catch (NullPointerException e) {

                }

                insertDigit("0");
            }
        });
        // A long press on 0 inserts "+". It returns true to consume the press, so the click
        // handler does not also add a 0.
        digitZeroLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                insertDigit("+");
                return true;
            }
        });
        // Star and hash insert their characters without playing a tone.
        digitStarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insertDigit("*");
            }
        });
        digitHashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insertDigit("#");
            }
        });

        // Move the cursor to where the number field was touched
        AppConfig.inputField.setCursorVisible(false);
        // Maps the touch x position to a character offset and stores it in AppConfig.cursorIndex,
        // which insertDigit and backspace then use as the cursor index.
        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The cursor stays hidden until the field is first touched, and is shown from then
                // on.
                AppConfig.inputField.setCursorVisible(true);


                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    EditText editText = (EditText) view;
                    Layout layout = editText.getLayout();
                    // Adding the horizontal scroll maps the touch to the right text position even
                    // when a long number has scrolled the field.
                    float x = event.getX() + AppConfig.inputField.getScrollX();
                    // Only the first line of the layout is measured; the offset is the character
                    // boundary nearest to x.
                    int offset = layout.getOffsetForHorizontal(0, x);
                    AppConfig.cursorIndex = offset;
                    // Focus is requested only when the touch lands after the first character.
                    if (AppConfig.cursorIndex > 0)
                        AppConfig.inputField.requestFocus();

                    // Past the end of the text the cursor goes to the offset itself; otherwise one
                    // before it, but not before the start.
                    if (x > layout.getLineMax(0))
                        AppConfig.inputField.setSelection(AppConfig.cursorIndex);     // touch was at end of text
                    else
                        AppConfig.inputField.setSelection(Math.max(AppConfig.cursorIndex - 1, 0));
                }

                // Returning false leaves the event to the EditText's own touch handling as well.
                return false;
            }
        };

        AppConfig.inputField.setOnTouchListener(touchListener);
/////////////// Long Press actionbar/////////////////

        ClipboardMenuItem pasteItem = new ClipboardMenuItem("PASTE");
        final ClipboardPopup popup = new ClipboardPopup(getActivity());
        popup.addItem(pasteItem);

        // Only selection id 1 is acted on; other ids do nothing.
        popup.listener = new ClipboardPopup.PopupListener() {
            @Override
            public void onItemSelected(int id) {
                if (id == 1) {
                    ClipboardManager clipboard = (ClipboardManager)
                            getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // An empty clipboard makes getPrimaryClip return null. The resulting exception
                    // is caught by the outer handler, and nothing is pasted.
                    try {

                        ClipData clip = clipboard.getPrimaryClip();
                        ClipData.Item item = clip.getItemAt(0);

                        if (item.getText() != null) {
                            try {
                                // Pasted text goes in at the current cursor, the tracked cursor
                                // and text end follow it, and the backspace key is shown once the
                                // field has content.
                                AppConfig.inputField.getText().insert(AppConfig.inputField.getSelectionStart(), item.getText());
                                AppConfig.cursorIndex = AppConfig.inputField.getSelectionStart();
                                // "pos" becomes the full new length, e.g. pasting "555" into "12"
                                // stores 5.
                                savePreference("pos", "" + AppConfig.inputField.getText().length(), getActivity());
                                if (AppConfig.inputField.getText().length() > 0 && AppConfig.backspaceKey.getVisibility() == View.GONE)
                                    AppConfig.backspaceKey.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        AppConfig.inputField.setLongClickable(true);
        // A long press opens the paste popup and returns true, so the field's own long-press
        // handling does not run.
        AppConfig.inputField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                popup.show(view);
                return true;
            }
        });
//////delete long press
        AppConfig.backspaceKey.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on backspace clears the whole number, sets "pos" to 0 and hides the
                // key.
                savePreference("pos", "0", getActivity());
                AppConfig.inputField.setText("");
                AppConfig.backspaceKey.setVisibility(View.GONE);
                return false;
            }
        });

        // Backspace removes the character before the cursor
        AppConfig.backspaceKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cursorPosition;
                if (AppConfig.inputField.getText().length() > 0) {

                    // cursorIndex moves back by one for any non-empty field, before the deletion
                    // point is chosen.
                    AppConfig.cursorIndex--;
                    // The deletion point is the field's selection start when it is past 0.
                    // Otherwise it falls back to the stored "pos", which can hold -1 because
                    // insertDigit stores a raw selection start.
                    if (AppConfig.inputField.getSelectionStart() > 0) {
                        cursorPosition = AppConfig.inputField.getSelectionStart();
                    } else {
                        cursorPosition = Integer.parseInt(getPreference("pos"));
                    }
                    if (cursorPosition == -1) {
                        // -1 maps to the last index, so the character before it goes; e.g. "1234"
                        // gives position 3 and deletes "3".
                        cursorPosition = AppConfig.inputField.getEditableText().length() - 1;
                    }
                    // At position 0 nothing lies before the cursor, so nothing is deleted. After a
                    // deletion "pos" becomes the new length; e.g. "1234" with the cursor after "2"
                    // becomes "134" with "pos" 3.
                    if (cursorPosition > 0) {
                        AppConfig.inputField.getEditableText().delete(cursorPosition - 1, cursorPosition);
                        savePreference("pos", "" + AppConfig.inputField.getText().toString().length(), getActivity());
                    }


                }
                // Once the field is empty, the text, "pos", cursorIndex and the key's visibility
                // all return to their starting state.
                if (AppConfig.inputField.getText().length() <= 0) {
                    savePreference("pos", "0", getActivity());
                    AppConfig.inputField.setText("");
                    AppConfig.backspaceKey.setVisibility(View.GONE);
                    AppConfig.cursorIndex = 0;
                }

            }

        });
        // Locate the CALL button
        callButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set before any branch, so it also holds after answering a call or recalling a
                // number.
                AppConfig.calledFromDialer = true;

                try {
                    // Answer a pending incoming call instead of dialing
                    CoreManager coreManager = CoreManager.getInstance();
                    // If an incoming call is waiting, the call button accepts it and skips every
                    // dialing branch below.
                    boolean answeredIncoming;
                    if (coreManager.core.isInComingInvitePending()) {
                        coreManager.core.acceptCall(coreManager.core.getCurrentCall());
                        answeredIncoming = true;
                    } else {
                        answeredIncoming = false;
                    }

                    if (!answeredIncoming) {
                        // The exact text *999#, compared ignoring case, starts a domain list check
                        // instead of a call. DomainChecker gets a progress dialog and serves as
                        // the callback for a GET of AppConfig.domainListPath, made through a fresh
                        // Retrofit instance on AppConfig.baseUrl.
                        if (AppConfig.inputField.getText().toString().equalsIgnoreCase("*999#")) {
                            DomainChecker domainChecker = new DomainChecker(getActivity(), settings);
                            try {
                                domainChecker.progressDialog = new ProgressDialog(domainChecker.context);
                                domainChecker.progressDialog.setIndeterminateDrawable(domainChecker.context.getResources()
                                        .getDrawable(R.drawable.circular_progress_bar));
                                domainChecker.progressDialog.setMessage("loading..");
                                domainChecker.progressDialog.show();
                                new Retrofit.Builder().baseUrl(AppConfig.baseUrl).build().create(APIService.class)
                                        .initRequestWithPath(AppConfig.domainListPath).enqueue(domainChecker);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returns whether or not the request could be started, so this code is
                            // never dialed.
                            return;
                        }
                        // Only non-empty text with no * and no # is dialed.
                        if (AppConfig.inputField.getText().length() > 0 && !AppConfig.inputField.getText().toString().contains("*") && !AppConfig.inputField.getText().toString().contains("#")) {
                            DialerFragment.lastDialedNumber = AppConfig.inputField.getText().toString();
                            // The dialed address keeps only digits and +, so "+1 (555) 010-2"
                            // becomes "+15550102"; the unfiltered text is passed as the second
                            // argument.
                            CoreManager.getInstance().placeCall(AppConfig.inputField.getText().toString().trim().replaceAll("[^0-9+]", ""), AppConfig.inputField.getText().toString());

                        } else {
                            // An empty field, or one holding * or #, is replaced by the phone
                            // number of the first entry in LauncherActivity.callLogs, or cleared
                            // when that list is empty.
                            if (LauncherActivity.callLogs.size() == 0) {
                                AppConfig.inputField.setText("");
                            } else {
                                CallLogEntry c = LauncherActivity.callLogs.get(0);
                                AppConfig.inputField.setText(c.phoneNumber);
                                AppConfig.backspaceKey.setVisibility(View.VISIBLE);
                                // Puts the cursor index and the stored text end at the end of
                                // the recalled number, so keys and backspace go on from there.
                                AppConfig.cursorIndex = AppConfig.inputField.getText().length();
                                savePreference("pos", "" + AppConfig.cursorIndex, getActivity());
                            }

                        }
                    }
                } catch (LinphoneCoreException e) {

                    // If the core rejects the call, the current call is terminated and the typed
                    // text is shown in the wrong-address warning.
                    CoreManager.getInstance().terminateCall();
                    Toast.makeText(getActivity(), String.format(getResources().getString(R.string.warning_wrong_destination_address), AppConfig.inputField.getText().toString()), Toast.LENGTH_LONG).show();
                }

            }

        });

        return view;

    }

    @Override
    public final void onResume() {

        super.onResume();
        // Backspace visibility is synced to the field's content each time the fragment resumes.
        if (AppConfig.inputField.getText().length() <= 0) {
            AppConfig.backspaceKey.setVisibility(View.GONE);
        } else {
            AppConfig.backspaceKey.setVisibility(View.VISIBLE);
        }
        if (!active)
            active = true;


    }

    /**
     * Static, so it needs only a Context. commit writes synchronously, so the value is stored
     * before the caller reads it back with getPreference.
     */
    public static void savePreference(String key, String value, Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns an empty string when the key was never stored; callers pass the result to
     * Integer.parseInt.
     */
    public final String getPreference(String key) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return preferences.getString(key, "");
    }

    /**
     * Inserts a character at the tracked cursor, using AppConfig.cursorIndex as the index and the
     * "pos" preference as the text end; any exception, such as a bad substring range, drops the
     * keypress.
     */
    private void insertDigit(String number) {

        try {
            boolean noNumberWasBefore = false;
            // A stored "pos" of 0 is replaced by the field's current selection start, which can be
            // -1 when the field has no selection.
            if (getPreference("pos").equalsIgnoreCase("0")) {

                savePreference("pos", String.valueOf(AppConfig.inputField.getSelectionStart()), getActivity());

            }

            AppConfig.backspaceKey.setVisibility(View.VISIBLE);
            String afterNumber, beforeNumber;
            String currentFieldContent = AppConfig.inputField.getText().toString();

            // With a tracked cursor, three cases choose the split point. The first is a cursor at
            // the end of the text, the second is a stored "pos" equal to the text length, and
            // otherwise the split falls one place before cursorIndex.
            if (AppConfig.cursorIndex > 0) {
                if (AppConfig.inputField.getText().toString().length() == AppConfig.cursorIndex) {
                    // E.g. text "123" with cursorIndex 3 and "pos" 3 gives before "123" and after
                    // "", so the digit is appended.
                    beforeNumber = currentFieldContent.substring(0, AppConfig.cursorIndex);
                    afterNumber = currentFieldContent.substring(AppConfig.cursorIndex, (Integer.parseInt(getPreference("pos"))));
                    savePreference("pos", "" + AppConfig.inputField.getText().toString().length(), getActivity());

                } else if (AppConfig.inputField.getText().toString().length() == (Integer.parseInt(getPreference("pos")))) {
                    savePreference("pos", "" + AppConfig.inputField.getText().toString().length(), getActivity());
                    beforeNumber = currentFieldContent.substring(0, AppConfig.cursorIndex);
                    afterNumber = currentFieldContent.substring(AppConfig.cursorIndex, (Integer.parseInt(getPreference("pos"))));
                } else { // middle
                    savePreference("pos", "" + AppConfig.inputField.getText().toString().length(), getActivity());
                    beforeNumber = currentFieldContent.substring(0, (AppConfig.cursorIndex) - 1);
                    afterNumber = currentFieldContent.substring((AppConfig.cursorIndex) - 1, (Integer.parseInt(getPreference("pos"))));
                }

            } else { // first time press when there is no cursure
                // With no tracked cursor and the selection at 0, the digit goes first. E.g. an
                // empty field with "pos" 0 gives before "" and after "", and cursorIndex becomes
                // 1.
                if (AppConfig.inputField.getSelectionStart() == 0) { // cursor at the start
                    beforeNumber = "";
                    afterNumber = currentFieldContent.substring(0, (Integer.parseInt(getPreference("pos"))));
                    noNumberWasBefore = true;
                    AppConfig.cursorIndex = 1;

                } else {
                    // Otherwise the split is at the stored "pos", and everything after it is kept.
                    beforeNumber = currentFieldContent.substring(0, (Integer.parseInt(getPreference("pos"))));
                    afterNumber = currentFieldContent.substring((Integer.parseInt(getPreference("pos"))));
                }
            }

            // "pos" grows by one per inserted character, starting from the value the chosen branch
            // left.
            int position = Integer.parseInt(getPreference("pos")) + 1;
            savePreference("pos", String.valueOf(position), getActivity());
            AppConfig.inputField.setText(beforeNumber + number + afterNumber);
            // After a first digit the selection sits at cursorIndex 1. With a tracked cursor it
            // moves to cursorIndex + 1, and cursorIndex follows. Otherwise it goes to the new
            // "pos".
            if (noNumberWasBefore) {
                AppConfig.inputField.setSelection(AppConfig.cursorIndex);
            } else {
                if (AppConfig.cursorIndex > 0) {
                    AppConfig.inputField.setSelection(AppConfig.cursorIndex + 1);
                    AppConfig.cursorIndex = AppConfig.cursorIndex + 1;
                } else {
                    AppConfig.inputField.setSelection(position);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
