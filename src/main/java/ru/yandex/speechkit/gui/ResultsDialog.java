/*
 * AlertDialog that lists recognition hypotheses for the user to choose from. Tapping a row or its
 * button dismisses the dialog and returns that row's string through onRecognitionDoneInternal. The
 * cancel button and the back key report ERROR_CANCELED instead. ResultsAdapter keeps a Holder in
 * each row's view tags and refreshes its position on every bind, so the shared listeners read the
 * current item.
 */
package ru.yandex.speechkit.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.yandex.speechkit.Error;

@SuppressWarnings("deprecation")
public class ResultsDialog extends AlertDialog {
    private final RecognizerActivity recognizerActivity;
    private final ResourceRegistry R;

    public ResultsDialog(Context context, RecognizerActivity recognizerActivity, List<String> recognitions) {
        super(context);

        this.recognizerActivity = recognizerActivity;
        this.R = ResourceRegistry.getInstance();

        setTitle(R.getId("string", "bro_common_speech_dialog_title"));
        setInverseBackgroundForced(true);
        // Resource id 0 means no icon is shown.
        setIcon(0);

        View view = View.inflate(context, R.getId("layout", "bro_common_speech_search_list"), null);
        Button cancelButton = view.findViewById(R.getId("id", "bro_common_speech_cancel"));
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        onBackPressed();
                    }
                }
        );
        ListView list = view.findViewById(R.getId("id", "bro_common_speech_list"));
        ArrayAdapter<String> adapter = new ResultsAdapter(getContext(),
                R.getId("layout", "bro_common_speech_search_list_item"), recognitions);

        list.setAdapter(adapter);

        setView(view);
    }

    @Override
    public void onBackPressed() {
        // The dialog is dismissed before reporting, so it is closed before the activity finishes.
        dismiss();
        recognizerActivity.onErrorInternal(Error.ERROR_CANCELED);
    }

    private class ResultsAdapter extends ArrayAdapter<String> {
        /**
         * One listener serves every row. It finds the row's item through the Holder stored in the
         * clicked view's tag.
         */
        private View.OnClickListener itemClickListener =
                new View.OnClickListener() {
                    public void onClick(View view) {
                        dismiss();
                        Holder holder = (Holder) view.getTag();
                        recognizerActivity.onRecognitionDoneInternal(getItem(holder.position));
                    }
                };
        /**
         * Attached to each row's button, whose tag is the same Holder as the row's. Both listeners
         * therefore resolve the same position and return the same string.
         */
        private View.OnClickListener tapAheadClickListener =
                new View.OnClickListener() {
                    public void onClick(View view) {
                        dismiss();
                        Holder holder = (Holder) view.getTag();
                        String item = getItem(holder.position);
                        recognizerActivity.onRecognitionDoneInternal(item);
                    }
                };

        private class Holder {

            TextView textView;
            ImageButton button;
            int position;
        }

        public ResultsAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            Holder holder;

            // Only new rows are inflated and wired up. Recycled rows get their Holder back from
            // the tag.
            if (convertView == null) {
                result = View.inflate(getContext(), R.getId("layout", "bro_common_speech_search_list_item"), null);
                result.setOnClickListener(itemClickListener);

                holder = new Holder();
                holder.textView = result.findViewById(R.getId("id", "bro_common_speech_text"));
                holder.button = result.findViewById(R.getId("id", "bro_common_speech_button"));
                holder.button.setTag(holder);
                holder.button.setFocusable(true);
                holder.button.setClickable(true);
                holder.button.setOnClickListener(tapAheadClickListener);

                result.setTag(holder);
            } else {
                result = convertView;
                holder = (Holder) result.getTag();
            }

            // A recycled row shows a different item, so its position must be updated on every
            // bind, or a tap would return the row's earlier entry.
            holder.position = position;
            holder.textView.setText(getItem(position));

            result.setOnClickListener(itemClickListener);
            return result;
        }
    }
}
