/*
 * Array adapter that shows each inspection note string in its own property_inspection_note_row
 * row, with Wrapper finding the row's text view once per inflated row so updateRow only needs to
 * set the note text.
 */
package nz.co.bratebex.android.lib.ui.property;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;
import nz.co.bratebex.android.lib.R;

public class RESPropertyInspectionNotesArrayAdapter extends JSACustomArrayAdapter<String, RESPropertyInspectionNotesArrayAdapter.Wrapper> {

    public RESPropertyInspectionNotesArrayAdapter(Activity activity, List<String> objects) {
        super(Wrapper.class, activity, R.layout.property_inspection_note_row, objects);
    }

    @Override
    protected void updateRow(Wrapper row, String item) {
        row.mTextView.setText(item);
    }

    /**
     * The row's TextView is found once in the constructor, and updateRow then sets the note text
     * on it for each item shown in that row.
     */
    public static class Wrapper extends JSACustomRowWrapper {
        private TextView mTextView;

        public Wrapper(View row) {
            super(row);
            mTextView = (TextView) row.findViewById(R.id.textview);
        }
    }
}
