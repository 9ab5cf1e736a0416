/*
 * Shows one contact row: its photo, its label, and sms, call and email buttons that appear only
 * when the contact has a phone number or an email address. Tapping the header launches the contact
 * and records an open and a search through LinkActions. Tapping an action button starts
 * ContactActionActivity with the contact id and action name, then starts the overlay service.
 * Views are looked up once in the constructor, while bind replaces the contact and the button
 * listeners each time a recycled holder shows a new row.
 */
package app.links.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.core.App;
import app.core.AppResources;
import app.links.BitmapUtils;
import app.links.LinkActions;
import app.util.SystemUtils;
import app.util.TypefaceUtils;

import ninja.sesame.app.edge.R;
import ninja.sesame.app.edge.links.ContactActionActivity;
import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.ScoredLink;
import ninja.sesame.app.edge.overlay.OverlayService;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    /**
     * Contact from the latest bind; the header listener reads this field at click time, so it acts
     * on the row currently shown.
     */
    private Link.Contact contact;

    public ContactViewHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(R.id.li_icon);
        displayLabel = itemView.findViewById(R.id.li_displayLabel);
        header = itemView.findViewById(R.id.li_header);
        header.setOnClickListener(new HeaderClickListener());

        TypefaceUtils.applyTypeface(itemView, AppResources.lightFont);

        smsLink = itemView.findViewById(R.id.li_smsLink);
        callLink = itemView.findViewById(R.id.li_callLink);
        emailLink = itemView.findViewById(R.id.li_emailLink);
    }

    protected ImageView icon;
    protected TextView displayLabel;
    protected View header;

    private ImageView smsLink;
    private ImageView callLink;
    private ImageView emailLink;

    public void bind(ScoredLink scoredLink, CharSequence displayLabelOverride) {
        contact = (Link.Contact) scoredLink.link;

        // A contact with no icon URI uses the bundled face drawable, and the same drawable is
        // shown if loading the photo fails.
        Uri uri = contact.getIconUri() == null
                ? SystemUtils.resourceUri("ninja.sesame.app.edge", R.drawable.ic_contact_face)
                : BitmapUtils.normalizeUri(contact.getIconUri());
        Picasso.get()
                .load(uri)
                .error(R.drawable.ic_contact_face)
                .into(icon);

        // A non-null override replaces the contact's own label; the adapter passes null.
        CharSequence label = displayLabelOverride != null ? displayLabelOverride : contact.getDisplayLabel();
        displayLabel.setText(label);

        // New listeners are made on each bind and capture this contact directly, rather than
        // reading the field.
        smsLink.setOnClickListener(new ContactActionListener(contact, "sms"));
        callLink.setOnClickListener(new ContactActionListener(contact, "call"));
        emailLink.setOnClickListener(new ContactActionListener(contact, "email"));

        // The sms and call buttons both depend on having a phone number; email depends only on an
        // email address.
        smsLink.setVisibility(contact.hasPhoneNumber ? View.VISIBLE : View.GONE);
        callLink.setVisibility(contact.hasPhoneNumber ? View.VISIBLE : View.GONE);
        emailLink.setVisibility(contact.hasEmailAddress ? View.VISIBLE : View.GONE);
    }

    private class HeaderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            contact.launchLink();
            LinkActions.recordOpen(contact);
            LinkActions.recordSearch(contact);
        }
    }

    private class ContactActionListener implements View.OnClickListener {
        private Link.Contact contact;
        private String action;

        public ContactActionListener(Link.Contact contact, String action) {
            this.contact = contact;
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            // The activity gets the link id and the action name, with showChooser false and
            // isSearch true.
            Intent i = new Intent(App.context, ContactActionActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("linkId", contact.getId());
            i.putExtra("action", action);
            i.putExtra("showChooser", false);
            i.putExtra("isSearch", true);
            App.context.startActivity(i);

            App.context.startService(OverlayService.startIntent());
        }
    }
}
