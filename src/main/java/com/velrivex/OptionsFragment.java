/*
 * Lets the user toggle the auto-connect and city-grouping flags and pick the interface language,
 * storing each choice through datamgr. Picking a different language stores both its index and its
 * code, applies it through MainActivity.setLocale, and sets the visible labels again, because
 * views already on screen keep the strings they were inflated with.
 */
package com.velrivex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class OptionsFragment extends Fragment {

    /**
     * The spinner position is used as an index here, so this array must match the spinner entries
     * in count and order. For example, position 1 gives "zh-TW", which setLocale splits into "zh"
     * and "TW".
     */
    String[] langArray = {"en", "zh-TW", "ru", "fr", "de", "es", "ar", "ja", "ko", "th", "hi", "id", "tr", "uk", "vi"};

    // Required empty public constructor
     public OptionsFragment() {}

    public static OptionsFragment newInstance() {
        return new OptionsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_options, container, false);

        // Find the TextView inside the layout to change its text
        TextView titleView = view.findViewById(R.id.title);
        TextView answerView = view.findViewById(R.id.answerText);
        TextView langTitle = view.findViewById(R.id.langTitle);

        // Set up backBtn
        ImageButton myBackBtn = view.findViewById(R.id.backBtn);
        myBackBtn.setOnClickListener(v -> {
            ((MainActivity) requireActivity()).switchFragment(MainActivity.FRAGMENT_FORBACK, null);
        });

        // Set up startupSwitch
        Switch startupSwitch = view.findViewById(R.id.startupSwitch);
        // The listener is attached before setChecked. Restoring a saved true value therefore fires
        // it and writes the same value back.
        startupSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // log startup status
            datamgr.getInstance().putBoolean("startup", isChecked);

            Log.i("circle.log", String.format("startup:%d", (isChecked ? 1 : 0)));
        });
        startupSwitch.setChecked(datamgr.getInstance().getBoolean("startup"));

        // Set up citygroupSwitch
        Switch citygroupSwitch = view.findViewById(R.id.citygroupSwitch);
        citygroupSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // log citygroup status
            datamgr.getInstance().putBoolean("citygroup", isChecked);
            // Rebuilds the item list with an empty filter so the grouping change takes effect.
            // Like the put, it also runs when restoring a saved true value.
            datamgr.getInstance().update_itemEntities("");

            Log.i("circle.log", String.format("citygroup:%d", (isChecked ? 1 : 0)));
        });
        citygroupSwitch.setChecked(datamgr.getInstance().getBoolean("citygroup"));

        // Read the saved language index
        int current_lang = datamgr.getInstance().getInteger("language", 0);

        // Set up langSpinner
        Spinner itemSpinner = view.findViewById(R.id.langSpinner);
        // Set before the listener is attached. The spinner still reports its initial selection
        // after layout, which is why onItemSelected compares against the saved index.
        itemSpinner.setSelection(current_lang);
        itemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 处理用户选择了哪个项目
                if (position != datamgr.getInstance().getInteger("language", 0)) {
                    Log.i("circle.log", String.format("%d, %d", position, id));
                    String selectedItem = parent.getItemAtPosition(position).toString();
                    Toast.makeText(getContext(), "Selected: " + selectedItem, Toast.LENGTH_SHORT).show();

                    // 如果修改了语言，首先需要将选择保存到配置文件
                    datamgr.getInstance().putInteger("language", position);
                    // Stores the code string, which is the form setLocale takes, while the index
                    // stored above is what the comparison reads back.
                    datamgr.getInstance().putString("language", langArray[position]);

                    // 如果需要修改语言，则根据就进行语言修改
                    ((MainActivity) requireActivity()).setLocale(langArray[position]);

                    // Only these five labels are refreshed. Other views on this screen keep the
                    // previous language until they are inflated again.
                    titleView.setText(R.string.Option);
                    answerView.setText(R.string.Effective_immediately);
                    langTitle.setText(R.string.Language);

                    startupSwitch.setText(R.string.Auto_Connect);
                    citygroupSwitch.setText(R.string.Show_City);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Return the view for the fragment's layout
        return view;
    }
}
