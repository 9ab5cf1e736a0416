/*
 * Shows the chosen numbers and an editable invitation text. Send either sends at once when
 * SEND_SMS is already granted or asks the activity for it, after which sendMessage is called from
 * outside. sendMessage reads whatever text the field holds then, sends it to each number as one
 * single or multipart SMS, and finishes the activity.
 */
package ninja.sesame.app.edge.referrals;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.LinkedHashSet;
import java.util.Set;

import app.core.DebugLog;
import ninja.sesame.app.edge.R;

/**
 * Second step of sharing the app by SMS: the invitation text with the app's link, sent to the
 * chosen numbers. Sending asks for SEND_SMS first (request code 120); the activity calls
 * {@link #sendMessage()} once it is granted.
 */
public class MessageFragment extends Fragment {
    private static final String TAG = "ShareMessageFrag";
    /**
     * The activity matches its permission result on this code; package-private so it can read it.
     */
    static final int REQUEST_SEND_SMS = 120;

    /**
     * Set by the activity before the view is made; the recipients line is built from it in
     * onCreateView, so later changes do not show there.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private EditText messageEdit;

    public void setSelected(Set<String> selected) {
        this.selected.clear();
        this.selected.addAll(selected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_frag_message, container, false);
        ((TextView) view.findViewById(R.id.share_txtRecipients)).setText(TextUtils.join(", ", selected));
        messageEdit = view.findViewById(R.id.share_edMessage);
        // Message and link are joined by a space, and the user may edit the result before sending.
        messageEdit.setText(getString(R.string.shareSesame_sendMessageText) + " " + getString(R.string.shareSesame_appLink));
        view.findViewById(R.id.share_btnSend).setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                sendMessage();
            } else {
                // Requested on the activity, not on the fragment, so the result reaches the
                // activity's handler, which then calls sendMessage.
                requireActivity().requestPermissions(new String[]{Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
            }
        });
        return view;
    }

    /** Sends the text to every chosen number, then closes the share screen. */
    public void sendMessage() {
        // May be called after the view or the activity is gone; then nothing is sent.
        if (messageEdit == null || getActivity() == null) {
            return;
        }
        final String text = messageEdit.getText().toString();
        try {
            SmsManager sms = SmsManager.getDefault();
            for (String number : selected) {
                // a text that fits one SMS (160 characters, or 70 for non-Latin text) goes as one; a longer text goes as a multipart message
                if (SmsMessage.calculateLength(text, false)[0] <= 1) {
                    sms.sendTextMessage(number, null, text, null, null);
                } else {
                    sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null);
                }
            }
            Toast.makeText(getActivity(), R.string.shareSesame_sentToast, Toast.LENGTH_SHORT).show();
            // The share screen closes only after every number was handed to SmsManager without an
            // exception.
            getActivity().finish();
        } catch (Throwable t) {
            DebugLog.logStackTrace(TAG, t);
            Toast.makeText(getActivity(), R.string.shareSesame_errorToast, Toast.LENGTH_SHORT).show();
        }
    }
}
