/*
 * Reads master option lists and runs the dialog where the user picks an account type, a city area
 * and a date before the report is shown. masterOptions fills parallel name and code lists; show
 * wires them to single-choice pickers in a caller-supplied panel and, on Show, passes the chosen
 * codes, names and date to ShowAction. The date lives in the caller's one-element array, so it
 * outlasts the dialog.
 */
package com.quanefen.offlinesync.tbs;

import static com.quanefen.offlinesync.ledger.LedgerCalculation.val;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanefen.offlinesync.R;
import com.quanefen.offlinesync.common.DateUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** TBS master option parsing and the account type, city area and date selection dialog. */
public final class TbsSelection {
    public interface DateResult { void accept(String iso, String display); }
    /** Lets the user pick a date starting from selectedIso and reports the result. */
    public interface DatePicker { void pick(String selectedIso, DateResult result); }
    public interface ShowAction { void show(String date, String typeCode, String areaCode, String typeName, String areaName); }

    private TbsSelection() {}

    /**
     * Appends labels and codes as matching pairs, keeps the first item for a repeated code and
     * skips items with a blank code or name. Invalid JSON throws from the JSONArray constructor;
     * null input returns "" and adds nothing.
     */
    public static String masterOptions(String raw, ArrayList<String> labels, ArrayList<String> codes) throws Exception {
        if (raw == null) return "";
        JSONArray data = new JSONArray(raw);
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i); if (item == null) continue;
            String code = val(item, "code", "Code").trim(), name = val(item, "name", "Name").trim();
            if (!code.isEmpty() && !name.isEmpty() && !codes.contains(code)) { codes.add(code); labels.add(name); }
        }
        // Returns the input unchanged so the caller can keep the raw text.
        return raw;
    }

    /**
     * Name and code lists are read by the same index, so each pair must line up, and both must be
     * non-empty because index 0 is the default choice.
     */
    public static void show(Activity activity, LinearLayout panel, String[] selected,
                            ArrayList<String> typeNames, ArrayList<String> typeCodes,
                            ArrayList<String> areaNames, ArrayList<String> areaCodes,
                            DatePicker picker, ShowAction action) {
        // One-element arrays let the click lambdas change the chosen index.
        int[] selectedType = {0}, selectedArea = {0};
        TextView typeField = panel.findViewById(R.id.tbs_type);
        typeField.setText(typeNames.get(0) + "  ▾");
        typeField.setOnClickListener(v -> new AlertDialog.Builder(activity).setTitle("Account Type")
                .setSingleChoiceItems(typeNames.toArray(new String[0]), selectedType[0], (choice, which) -> {
                    selectedType[0] = which; typeField.setText(typeNames.get(which) + "  ▾"); choice.dismiss(); })
                .setNegativeButton("Cancel", null).show());
        TextView areaField = panel.findViewById(R.id.tbs_area);
        areaField.setText(areaNames.get(0) + "  ▾");
        areaField.setOnClickListener(v -> new AlertDialog.Builder(activity).setTitle("City Area")
                .setSingleChoiceItems(areaNames.toArray(new String[0]), selectedArea[0], (choice, which) -> {
                    selectedArea[0] = which; areaField.setText(areaNames.get(which) + "  ▾"); choice.dismiss(); })
                .setNegativeButton("Cancel", null).show());
        TextView date = panel.findViewById(R.id.tbs_date);
        date.setText(DateUtils.pakistanDateDashed(selected[0]));
        // The picker starts from the current date and, on a result, stores the ISO value in
        // selected[0]; the display string it reports is not used.
        date.setOnClickListener(v -> picker.pick(selected[0], (iso, display) -> { selected[0] = iso; date.setText(DateUtils.pakistanDateDashed(iso)); }));
        Button cancel = panel.findViewById(R.id.tbs_cancel);
        Button show = panel.findViewById(R.id.tbs_show);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(panel).create();
        cancel.setOnClickListener(v -> dialog.dismiss());
        // The dialog closes before the action runs, and the action gets the codes and names at the
        // chosen indexes.
        show.setOnClickListener(v -> { dialog.dismiss(); action.show(selected[0], typeCodes.get(selectedType[0]), areaCodes.get(selectedArea[0]), typeNames.get(selectedType[0]), areaNames.get(selectedArea[0])); });
        dialog.show();
        // Window changes are applied after show(); the width is the screen width less a 28 dp
        // margin, rounded.
        if (dialog.getWindow() != null) { dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(activity.getResources().getDisplayMetrics().widthPixels - (int) (28 * activity.getResources().getDisplayMetrics().density + 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT); }
    }
}
