/*
 * Displays a read-only list of question and answer pairs taken from datamgr, with a back button
 * that returns to the previous screen through MainActivity. QuestionAdapter turns each
 * QuestionObject into an item_question row, and tapping a row only writes log lines.
 */
package com.velrivex;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

public class QuestionFragment extends Fragment {
    /**
     * Holds the list passed to it and reads each row from it by position. With resource id 0 and
     * getView overridden, the base class inflates nothing itself, so getView below supplies every
     * row view.
     */
    public static class QuestionAdapter extends ArrayAdapter<QuestionObject> {
        private final Context context;
        private final List<QuestionObject> items;

        public QuestionAdapter(Context context, List<QuestionObject> list) {
            super(context, 0, list);
            this.context = context;
            this.items = list;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Inflates a new row only when the list offers no recycled view; a recycled one keeps
            // its old texts until both are overwritten below.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_question, parent, false);
            }

            TextView question = convertView.findViewById(R.id.questionText);
            TextView answer = convertView.findViewById(R.id.answerText);
            question.setText(items.get(position).question);
            answer.setText(items.get(position).answer);
            return convertView;
        }
    }
    public static class QuestionObject {
        String question;
        String answer;
    }
    public static QuestionFragment newInstance(){
        return new QuestionFragment();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View root=inflater.inflate(R.layout.fragment_question, container, false);
        ImageButton backBtn=root.findViewById(R.id.backBtn);
        // FRAGMENT_FORBACK with no bundle asks MainActivity to go back, the same call the other
        // screens' back buttons make.
        backBtn.setOnClickListener(v -> {
            ((MainActivity) requireActivity()).switchFragment(MainActivity.FRAGMENT_FORBACK, null);
        });
        ListView questionlistview = root.findViewById(R.id.questionList);
        QuestionAdapter adapter=new QuestionAdapter(getActivity(), datamgr.getInstance().getQuestionEntities());
        questionlistview.setAdapter(adapter);
        // Rows have no action on tap; the listener only logs.
        questionlistview.setOnItemClickListener((parent, view, position, id) -> {
            Log.i("question","click");
            Log.i("question","nothing");
        });
        return root;
    }
}
