/*
 * Displays one fixed help text chosen by a key that the hosting activity passes in its launch
 * intent, and lets the action bar's Up arrow close that activity. onCreate stores the key before
 * onCreateView uses it to pick a string resource, so the two must run in that order; the menu
 * callbacks react only to Home.
 */
package app.galrenix;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quaderen.sedelnikoff.mblite.R;

/**
 * Shows the help text selected by the "help_id" extra of requireActivity().getIntent().
 */
public class HelpFragment extends androidx.fragment.app.Fragment {
    public String helpId;

    public HelpFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onOptionsItemSelected, including the Up arrow press, is not routed to
        // this fragment.
        setHasOptionsMenu(true);
        // If the extra is absent helpId is null, and switching on a null String throws a
        // NullPointerException in onCreateView.
        helpId = (String) requireActivity().getIntent().getSerializableExtra("help_id");
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_help, container, false);
        final TextView tv = v.findViewById(R.id.helpTextView);

        // Keys are compared as exact strings, so "0" to "6" each pick one resource and anything
        // else, such as "7" or "00", reaches default.
        switch (helpId) {
            case "0": tv.setText(getString(R.string.help_pcard)); break;
            case "1": tv.setText(getString(R.string.help_photo_v)); break;
            case "2": tv.setText(getString(R.string.help_meter)); break;
            case "3": tv.setText(getString(R.string.help_kub)); break;
            case "4": tv.setText(getString(R.string.help_metereditor)); break;
            case "5": tv.setText(getString(R.string.help_params)); break;
            case "6": tv.setText(getString(R.string.help_pcards)); break;
            default: tv.setText("Не определен текст для ключа " + helpId);
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return v;
    }

    /**
     * Adds no items; the menu is enabled only so Home presses reach onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home is consumed by finishing the activity. Returning false for other items leaves them to other
        // handlers.
        if (id == android.R.id.home) {
            requireActivity().finish();
            return true;
        }

        return false;
    }
}
