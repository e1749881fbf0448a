/*
 * Starts the system speech recognizer and puts the first recognized phrase into one of two search
 * fields, chosen by the target passed to launch. The target is held in pendingVoiceTarget between
 * launch and handleResult. The activity must call handleResult from its result callback, passing
 * both fields and whether the TBS view is showing. A failure to start, an empty recognition or an
 * unsuccessful result each shows an explanatory dialog, while a plain cancellation stays silent.
 */
package com.quanefen.offlinesync.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

/** Launches speech recognition and puts the recognized text into the targeted search field. */
public final class VoiceSearch {
    /**
     * Values for launch; with any other target a successful result writes to no field.
     */
    public static final int VOICE_TARGET_ACCOUNTS = 1;
    public static final int VOICE_TARGET_TBS = 2;
    /**
     * Request code that matches results in handleResult to the launch.
     */
    private static final int VOICE_SEARCH_REQUEST = 9812;

    private final Activity activity;
    /**
     * 0 means nothing is pending; it is reset when a launch fails and whenever a result is
     * handled.
     */
    private int pendingVoiceTarget = 0;

    public VoiceSearch(Activity activity) {
        this.activity = activity;
    }

    public void launch(int target) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak the account name");
        // Up to five alternatives may come back, but handleResult uses only the first.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        // The language-detection extras are set only from API level 34 on; older versions launch
        // with the free-form model alone.
        if (Build.VERSION.SDK_INT >= 34) {
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true);
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES,
                    new ArrayList<>(Arrays.asList("en-PK", "ur-PK", "hi-IN", "sd-PK", "en-IN")));
        }
        try {
            // Set before starting so the result can be routed; both catch blocks reset it, so a
            // failed launch leaves nothing pending.
            pendingVoiceTarget = target;
            activity.startActivityForResult(intent, VOICE_SEARCH_REQUEST);
        } catch (ActivityNotFoundException | SecurityException error) {
            pendingVoiceTarget = 0;
            new AlertDialog.Builder(activity)
                    .setTitle("Voice Search Unavailable")
                    .setMessage("No compatible speech recognition service is available on this phone. You can still type the account name manually.")
                    .setPositiveButton("OK", null)
                    .show();
        } catch (Exception error) {
            pendingVoiceTarget = 0;
            new AlertDialog.Builder(activity)
                    .setTitle("Voice Search Error")
                    .setMessage("Could not start speech recognition. Please try again or type the account name.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    public boolean handleResult(int requestCode, int resultCode, Intent data, EditText customerSearch,
                                EditText tbsSearchInput, boolean tbsViewVisible) {
        // Returns false for other request codes so the caller can pass them on; true means the
        // result was handled even if no field changed.
        if (requestCode != VOICE_SEARCH_REQUEST) return false;
        // Read and cleared first, so every result, successful or not, ends the pending state.
        int target = pendingVoiceTarget;
        pendingVoiceTarget = 0;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the top match is used; a null or empty list is treated like silence.
            String spokenText = matches == null || matches.isEmpty() ? "" : matches.get(0);
            if (spokenText != null && !spokenText.trim().isEmpty()) {
                String recognizedName = spokenText.trim();
                // The trimmed text replaces the field and the cursor moves to its end, so " cash
                // account " becomes "cash account".
                if (target == VOICE_TARGET_ACCOUNTS && customerSearch != null) {
                    customerSearch.setText(recognizedName);
                    customerSearch.setSelection(customerSearch.length());
                } else if (target == VOICE_TARGET_TBS && tbsSearchInput != null && tbsViewVisible) {
                    tbsSearchInput.setText(recognizedName);
                    tbsSearchInput.setSelection(tbsSearchInput.length());
                }
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle("Voice Search")
                        .setMessage("No words were recognized. Please try again or type the account name.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            new AlertDialog.Builder(activity)
                    .setTitle("Voice Search")
                    .setMessage("Speech recognition was unsuccessful. Please try again or search manually.")
                    .setPositiveButton("OK", null)
                    .show();
        }
        return true;
    }
}
