/*
 * Immutable value object that pairs a ContactAction with its data string, an optional icon Uri, a
 * label, details text and two flags. The constructor sets all seven fields once and rejects null
 * for every reference except iconUri. equals and hashCode compare the same seven fields in the
 * same order, so instances can serve as keys in hash-based collections. The action has no getter
 * here; only equals, hashCode and toString read it.
 */
package app.contactactions;

import android.net.Uri;

import ninja.sesame.app.edge.models.ContactAction;

import kotlin.jvm.internal.Intrinsics;

/**
 * A contact action resolved together with its data, icon, label and details.
 */
public final class ContactActionData {
    private final ContactAction action;
    private final String actionData;
    private final Uri iconUri;
    private final String label;
    private final String details;
    private final boolean isDefault;
    private final boolean runAsync;

    public ContactActionData(
            ContactAction action, String actionData,
            Uri iconUri, String label, String details,
            boolean isDefault, boolean runAsync) {

        // iconUri is the one reference not passed to Intrinsics.checkNotNullParameter. hashCode null-guards only iconUri and
        // dereferences the others directly.
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(actionData, "actionData");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(details, "details");
        this.action = action;
        this.actionData = actionData;
        this.iconUri = iconUri;
        this.label = label;
        this.details = details;
        this.isDefault = isDefault;
        this.runAsync = runAsync;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // :: State
    //
    ///////////////////////////////////////////////////////////////////////////

    public final String getActionData() {
        return actionData;
    }

    public final String getDetails() {
        return details;
    }

    public final Uri getIconUri() {
        return iconUri;
    }

    public final String getLabel() {
        return label;
    }

    public final boolean getRunAsync() {
        return runAsync;
    }

    public final boolean isDefault() {
        return isDefault;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // :: Equality
    //
    ///////////////////////////////////////////////////////////////////////////


    @Override
    public boolean equals(Object other) {
        // This is an identity short-circuit. The class is final, so the instanceof test below
        // accepts only ContactActionData itself, which keeps equals symmetric.
        if(this == other) return true;
        if (!(other instanceof ContactActionData)) return false;
        ContactActionData o = (ContactActionData) other;

        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, which lets the
        // nullable iconUri be compared without a separate guard.
        if(!Intrinsics.areEqual(this.action, o.action))
            return false;
        if(!Intrinsics.areEqual(this.actionData, o.actionData))
            return false;
        if(!Intrinsics.areEqual(this.iconUri, o.iconUri))
            return false;
        if(!Intrinsics.areEqual(this.label, o.label))
            return false;
        if(!Intrinsics.areEqual(this.details, o.details))
            return false;
        if(this.isDefault != o.isDefault)
            return false;
        return this.runAsync == o.runAsync;
    }

    @Override
    public int hashCode() {
        int result;

        // Each field is folded in with the usual 31 multiplier, in the order equals checks them.
        // Any field added to equals must also be added here, or equal objects could hash
        // differently.
        result = action.hashCode();
        result = 31 * result + actionData.hashCode();
        result = 31 * result + (iconUri == null ? 0 : iconUri.hashCode());
        result = 31 * result + label.hashCode();
        result = 31 * result + details.hashCode();
        // Booleans contribute 1 or 0. With isDefault true and runAsync false, the last two steps
        // turn r into 31*(31*r + 1) + 0.
        result = 31 * result + (isDefault ? 1 : 0);
        result = 31 * result + (runAsync ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The output begins with "ContactActionReified(", not with this class's name, and then
        // lists each field as name=value.
        sb.append("ContactActionReified(action=").append(this.action)
                .append(", actionData=").append(this.actionData)
                .append(", iconUri=").append(this.iconUri)
                .append(", label=").append(this.label)
                .append(", details=").append(this.details)
                .append(", isDefault=").append(this.isDefault)
                .append(", runAsync=").append(this.runAsync)
                .append(')');

        return sb.toString();
    }
}
