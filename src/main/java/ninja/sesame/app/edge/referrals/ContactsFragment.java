/*
 * Lists every phone number from the contacts provider as a multiple-choice row, pre-checks those
 * in the selected set, and on Next hands the checked numbers to the hosting ShareSesameActivity as
 * the message step. Row positions, the numbers list and the adapter labels share one order, so a
 * list position indexes numbers directly.
 */
package ninja.sesame.app.edge.referrals;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.core.DebugLog;
import ninja.sesame.app.edge.R;

/**
 * First step of sharing the app by SMS: pick the contacts (their phone numbers) to send the
 * invitation to, then go on to the message.
 */
public class ContactsFragment extends Fragment {
    private static final String TAG = "ShareContactsFrag";

    /**
     * A LinkedHashSet keeps the order numbers were given in and drops duplicates; it is only read
     * to pre-check rows.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Parallel to the adapter labels: index i holds the number of row i.
     */
    private final List<String> numbers = new ArrayList<>();

    /** Numbers checked when the list is shown, e.g. when coming back from the message. */
    public void setSelected(Set<String> selected) {
        this.selected.clear();
        this.selected.addAll(selected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_frag_contacts, container, false);
        final ListView list = view.findViewById(R.id.share_contactsList);

        List<String> labels = new ArrayList<>();
        // Cleared before reloading, since onCreateView can run again for the same fragment and
        // stale entries would shift every position.
        numbers.clear();
        loadContacts(labels, numbers);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, labels));
        // A selected number that is no longer among the contacts simply gets no row and is dropped
        // on Next.
        for (int i = 0; i < numbers.size(); i++) {
            list.setItemChecked(i, selected.contains(numbers.get(i)));
        }

        view.findViewById(R.id.share_btnNext).setOnClickListener(v -> {
            Set<String> chosen = new LinkedHashSet<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < numbers.size(); i++) {
                // Positions never checked read as false.
                if (checked.get(i)) {
                    chosen.add(numbers.get(i));
                }
            }
            // Next does nothing while no number is checked.
            if (!chosen.isEmpty()) {
                ((ShareSesameActivity) requireActivity()).showFragment("message_fragment", chosen);
            }
        });
        return view;
    }

    /** Reads the contacts' phone numbers; without the contacts permission the list stays empty. */
    private void loadContacts(List<String> labels, List<String> numbers) {
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor c = requireContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            while (c != null && c.moveToNext()) {
                String name = c.getString(0);
                String number = c.getString(1);
                // Numbers are compared as stored strings: the same number written two ways gives
                // two rows, while an exact repeat, even under another contact, keeps only its
                // first row.
                if (TextUtils.isEmpty(number) || numbers.contains(number)) {
                    continue;
                }
                numbers.add(number);
                labels.add(TextUtils.isEmpty(name) ? number : name + " (" + number + ")");
            }
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
        }
    }
}
