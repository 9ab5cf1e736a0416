/*
 * Holds the data for one scope: the scope with its app package, app metadata and three view ids,
 * plus one view group reference that can be replaced. GoogleAuthController builds one pack per
 * scope in its static block and compares pkg() with the packages a refresh asks for. equals,
 * hashCode and toString all cover every field, the view group included.
 */
package app.links.youtube;

import android.view.ViewGroup;

import com.google.android.gms.common.api.Scope;

import kotlin.jvm.internal.Intrinsics;

import ninja.sesame.app.edge.models.Link;

public final class GoogleScopeInfoPack {

    private final String pkg;
    private final Link.AppMeta appMeta;
    private final Scope scope;
    private final int groupId;
    private final int iconId;
    private final int checkId;
    /**
     * The only mutable field; setTmpViewGroup replaces it.
     */
    private ViewGroup tmpViewGroup;

    /**
     * A null pkg or scope is rejected here; appMeta and tmpViewGroup may be null.
     */
    public GoogleScopeInfoPack(String pkg, Link.AppMeta appMeta, Scope scope, int groupId, int iconId, int checkId, ViewGroup tmpViewGroup) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Intrinsics.checkNotNullParameter(scope, "scope");
        this.pkg = pkg;
        this.appMeta = appMeta;
        this.scope = scope;
        this.groupId = groupId;
        this.iconId = iconId;
        this.checkId = checkId;
        this.tmpViewGroup = tmpViewGroup;
    }

    public final Link.AppMeta appMeta() {
        return this.appMeta;
    }

    public final int checkId() {
        return this.checkId;
    }

    public final int groupId() {
        return this.groupId;
    }

    public final int iconId() {
        return this.iconId;
    }

    public final String pkg() {
        return this.pkg;
    }

    public final Scope scope() {
        return this.scope;
    }

    public final ViewGroup tmpViewGroup() {
        return this.tmpViewGroup;
    }

    /**
     * Changing the view group changes equals and hashCode, so a pack must not be changed while it
     * is held in a hashed set or used as a hash key.
     */
    public final void setTmpViewGroup(ViewGroup viewGroup) {
        this.tmpViewGroup = viewGroup;
    }

    @Override
    public boolean equals(Object obj) {
        // Same-instance shortcut; after it, the fields are compared one by one in the same order
        // hashCode uses.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GoogleScopeInfoPack)) {
            return false;
        }
        GoogleScopeInfoPack googleScopeInfoPack = (GoogleScopeInfoPack) obj;
        if (!Intrinsics.areEqual(this.pkg, googleScopeInfoPack.pkg)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.appMeta, googleScopeInfoPack.appMeta)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.scope, googleScopeInfoPack.scope)) {
            return false;
        }
        if (this.groupId != googleScopeInfoPack.groupId) {
            return false;
        }
        if (this.iconId != googleScopeInfoPack.iconId) {
            return false;
        }
        if (this.checkId != googleScopeInfoPack.checkId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.tmpViewGroup, googleScopeInfoPack.tmpViewGroup)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The usual multiply-by-31 chain over the fields in equals order, where a null appMeta or
        // view group adds 0. pkg and scope are always non-null after the constructor check, so
        // calling hashCode on them cannot fail.
        int result = this.pkg.hashCode() * 31;
        Link.AppMeta appMeta = this.appMeta;
        ViewGroup viewGroup = this.tmpViewGroup;
        return ((((((((((result + (appMeta == null ? 0 : appMeta.hashCode())) * 31) + this.scope.hashCode()) * 31) + this.groupId) * 31) + this.iconId) * 31) + this.checkId) * 31) + (viewGroup == null ? 0 : viewGroup.hashCode());
    }

    @Override
    public String toString() {
        String pkg = this.pkg;
        Link.AppMeta appMeta = this.appMeta;
        Scope scope = this.scope;
        int groupId = this.groupId;
        int iconId = this.iconId;
        int checkId = this.checkId;
        ViewGroup viewGroup = this.tmpViewGroup;
        return "GoogleScopeInfoPack(pkg=" + pkg + ", appMeta=" + appMeta + ", scope=" + scope + ", groupId=" + groupId + ", iconId=" + iconId + ", checkId=" + checkId + ", tmpViewGroup=" + viewGroup + ")";
    }
}
