/*
 * Lets the user set the app code by typing it twice. onCreateView inflates the layout,
 * onActivityCreated binds the title and field and resets the entries, and onResume focuses the
 * field and shows the keyboard. Each Done or Next submission goes through onEditorAction, which
 * stores the code in AppSettings and saves it only when both entries agree.
 */
package com.obtera.ds.tytanbt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ds700app.R;

import java.util.Vector;

public class EnterCodeFragment extends Fragment implements TextView.OnEditorActionListener {

    TextView titleView;
    EditText codeField;
    /**
     * Collects the first and second entries of the code as raw objects; its size, 0, 1 or 2, is
     * the step onEditorAction is on.
     */
    Vector enteredCodes = new Vector(2);


    public EnterCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView = getActivity().findViewById(R.id.textView_title);
        codeField = getActivity().findViewById(R.id.editText_passcodecode);
        try {
            codeField.setOnEditorActionListener(this);
            titleView.setText(R.string.STR_ENTER_APP_CODE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Clearing here makes each newly created view start again at the first entry.
        enteredCodes.clear();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null if inflation throws, leaving the fragment without a view.
        View w = null;
        try {
            w = inflater.inflate(R.layout.define_code, container, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return w;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            codeField.requestFocus();
            // The keyboard request is queued on the field to run 100 ms after focus is requested.
            codeField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(codeField, 0);
                }
            }, 100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // the code is entered twice and saved only when both entries match
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Both Done and Next submit an entry; any other action returns false so the default editor
        // handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT) {
            Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeActivity onEditorAction actionId == IME_ACTION_DONE");
            String entered = textView.getText().toString();
            enteredCodes.add(entered);
            if (enteredCodes.size() == 1) {
                // Only the first entry is length-checked: 9 characters pass, 10 are rejected and
                // the step resets, while the typed text is left in the field.
                if (entered.length() > 9) {
                    enteredCodes.clear();
                    Toast.makeText(getActivity(), R.string.STR_CODE_TOO_LONG, Toast.LENGTH_LONG).show();
                } else {
                    titleView.setText(R.string.STR_REENTER_APP_CODE);
                    codeField.setText("");
                }
            }
            // Not an else branch, yet only reached on a second entry, because the first step
            // either clears the list or leaves it at size 1.
            if (enteredCodes.size() == 2) {
                String f = (String) enteredCodes.get(0);
                String s = (String) enteredCodes.get(1);
                // Exact, case-sensitive match; a match saves the code, hides the keyboard and
                // navigates back even when no activity instance exists to show the warning.
                if (f.equals(s)) {
                    AppSettings.useCode = f;
                    AppSettings.saveSettings(getActivity());
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(codeField.getWindowToken(), 0);

                    if (MainActivity.instance != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder (MainActivity.instance);
                        builder.setTitle(R.string.STR_WARNING);
                        builder.setMessage(R.string.STR_REMEMBER_CODE);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) { }});
                        builder.setCancelable(false);
                        builder.show();
                    }
                    FragmentNavigator.navigateBack(getActivity());
                } else {
                    // A mismatch throws away both entries and returns to the first step.
                    enteredCodes.clear();
                    codeField.setText("");
                    titleView.setText(R.string.STR_ENTER_APP_CODE);
                    Toast.makeText(getActivity(), R.string.STR_DIFFERENT_CODES, Toast.LENGTH_LONG).show();
                }
            }

            // Returning true consumes the action, so the editor does not apply its own Done or
            // Next behavior.
            return true;
        }

        return false;
    }
}
