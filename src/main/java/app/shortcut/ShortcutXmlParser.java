/*
 * Reads the shortcut XML resource that an activity or its application names in
 * "android.app.shortcuts" metadata and turns each usable, non-duplicate shortcut element into an
 * AppShortcut with a rank and a list of launch-intent URIs. getShortcuts walks the resolved
 * activities, and parseShortcuts opens each resource and hands it to a tag loop that tracks the
 * open shortcut by depth. That loop calls parseShortcut for attributes and parseIntent for each
 * nested intent, and passes each intent through resolveLaunchIntent, which may swap a component
 * that cannot be started directly for a hard-coded substitute. Every failure is logged and
 * contained, so one bad element or package yields fewer shortcuts rather than an exception.
 */
package app.shortcut;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.core.App;
import app.core.DebugLog;
import app.core.StyleableIds;

import ninja.sesame.app.edge.R;

import org.xmlpull.v1.XmlPullParser;

import app.util.StringUtils;
import app.util.SystemUtils;

/**
 * Parses app shortcuts declared in an "android.app.shortcuts" XML resource, e.g.:
 *
 *  <?xml version="1.0" encoding="utf-8"?>
 <shortcuts xmlns:android="http://schemas.android.com/apk/res/android" >
 <shortcut
 android:shortcutId="compose"
 android:enabled="true"
 android:icon="@drawable/ic_edit_24dp"
 android:shortcutShortLabel="@string/shortcut_compose_short_label"
 android:shortcutLongLabel="@string/shortcut_compose_long_label"
 android:shortcutDisabledMessage="@string/shortcut_disabled_message" >
 <intent
 android:action="com.android.mail.intent.action.LAUNCH_COMPOSE"
 android:targetPackage="com.google.android.gm"
 android:targetClass="com.google.android.gm.ConversationListActivityGmail" />
 <categories android:name="android.shortcut.conversation" />
 </shortcut>
 </shortcuts>
 */
@TargetApi(22)
public class ShortcutXmlParser {

    /**
     * Compared in resolveLaunchIntent by package prefix and exact class name; the package string
     * ends in a dot so that startsWith can match several editor packages.
     */
    private static final ComponentName docCreatorComponent = new ComponentName(
        "com.google.android.apps.docs.editors.",
        "com.google.android.apps.docs.editors.shared.documentcreation.DocumentCreatorActivityDelegate");

    /**
     * Compared exactly in resolveLaunchIntent; when it is not launchable and carries a home or
     * work extra, it is replaced by a navigation intent.
     */
    private static final ComponentName mapsShortcutComponent = new ComponentName(
        "com.google.android.apps.maps",
        "com.google.android.apps.maps.LauncherShortcutActivity");

    /**
     * Compared exactly in resolveLaunchIntent; it is always replaced by an sms: view intent aimed
     * at the shortcut's package.
     */
    private static final ComponentName messagingConversationComponent = new ComponentName(
        "com.google.android.apps.messaging",
        "com.google.android.apps.messaging.ui.conversation.ConversationActivity");

    // - - -
    // loading [Android] shortcut XML declarations:

    private static Intent parseIntent(
        PackageManager pm, Resources res, XmlPullParser xpp, AttributeSet attrs, ComponentName componentName) {

        // attrs views the parser's current element, so this method must be called while the parser
        // sits on the intent start tag.
        Intent intent = new Intent();

        // The getString indices below follow the order of StyleableIds.intentAttrs; the local
        // names show which attribute each one is used as.
        final TypedArray sa = res.obtainAttributes(attrs, StyleableIds.intentAttrs);

        try{
            final String action = sa.getString(2);
            intent.setAction(action);
            final String dataStr = sa.getString(3);
            final String mimeType = sa.getString(1);
            // An empty or missing data string gives null data instead of an empty Uri, while the
            // MIME type is passed through as read.
            intent.setDataAndType(!TextUtils.isEmpty(dataStr) ? Uri.parse(dataStr) : null, mimeType);

            String targetPkgName = sa.getString(0);
            String targetClassName = sa.getString(4);

            // A class such as ".ComposeActivity" is matched by suffix against the declaring
            // package's activities; the first name ending with it wins, and with no match the
            // relative name is kept.
            if((null != targetClassName) && targetClassName.startsWith(".")) {
                // account for the ability to specify a "relative name" of an Activity in the Manifest
                final PackageInfo info = pm.getPackageInfo(componentName.getPackageName(), PackageManager.GET_ACTIVITIES);
                for(ActivityInfo actInfo : info.activities) {
                    if(actInfo.name.endsWith(targetClassName)) {
                        targetClassName = actInfo.name;
                        break;
                    }
                }
            }

            // Manifest-style declarations may omit the package, so it defaults to the package that
            // declares the shortcut.
            if((null != targetClassName) && (null == targetPkgName)) {
                targetPkgName = componentName.getPackageName();
            }

            // A component is only set when both parts are known; otherwise the intent resolves
            // implicitly from its action, data and categories.
            if((null != targetPkgName) && (null != targetClassName)) {
                final ComponentName targetComponent = new ComponentName(targetPkgName, targetClassName);
                intent.setComponent(targetComponent);
            }

        } catch (Throwable t) {
            // Any attribute or package lookup failure rejects the whole intent, and the caller
            // then adds nothing for this element.
            DebugLog.logError("ShortsInfoXml", "XmlParser: failed to parse intent for %s", componentName.flattenToShortString());
            DebugLog.logStackTrace("ShortsInfoXml", t);
            return null;
        } finally {
            sa.recycle();
        }

        // Depth of the intent element itself; the loop stops at its matching end tag, so the outer
        // loop never sees the closing intent tag.
        final int innerDepth = xpp.getDepth();
        int type = -1;
        Bundle bundleAccum = null;
        try {
            while(
                (type != XmlPullParser.END_DOCUMENT) &&
                    ((type != XmlPullParser.END_TAG) || (xpp.getDepth() > innerDepth))) {

                type = xpp.next();

                // Start tags are the only events acted on; each handled child is skipped to its
                // own end tag so nested content never reaches this switch.
                if(type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) {
                    continue;
                }

                final String tagName = xpp.getName();
                switch(tagName) {
                    case "extra": {
                        final Bundle extras = new Bundle();
                        // parseBundleExtra reads the name and value attributes of the current
                        // extra element into a fresh bundle, which is then merged so later extras
                        // with the same name overwrite earlier ones.
                        res.parseBundleExtra("extra", attrs, extras);
                        XmlParserUtils.skipSubTree(xpp);

                        if(null == bundleAccum) {
                            bundleAccum = new Bundle();
                        }
                        bundleAccum.putAll(extras);
                    } break;
                    case "categories": {
                        // The category is read before skipping, because skipSubTree moves the
                        // parser and attrs would then describe a different element.
                        final TypedArray catNodeProps = res.obtainAttributes(attrs, StyleableIds.categoriesAttrs);
                        final String category = catNodeProps.getString(0);
                        catNodeProps.recycle();
                        if(null != category) {
                            intent.addCategory(category);
                        }
                        XmlParserUtils.skipSubTree(xpp);
                    } break;
                    default: {
                        // other tags are skipped
                        XmlParserUtils.skipSubTree(xpp);
                    }
                }
            }
        } catch (Throwable t) {
            // continue with what has been parsed so far
            DebugLog.logError("ShortsInfoXml", "XmlParser: failed to parse intent extras/categories for %s", componentName.flattenToShortString());
            DebugLog.logStackTrace("ShortsInfoXml", t);
        }

        // Extras are applied only if at least one extra element was read, so an intent without
        // extras keeps no empty bundle.
        if(null != bundleAccum) {
            intent.replaceExtras(bundleAccum);
        }

        return intent;
    }

    /**
     * Returns null when the shortcut is disabled, its id is missing or is a resource reference
     * rather than a literal string, it has no short-label resource, or both label texts come out
     * empty.
     */
    private static AppShortcut parseShortcut(
        Resources res, AttributeSet attrs, ComponentName componentName, int rank) {

        AppShortcut result = null;

        final TypedArray sa = res.obtainAttributes(attrs, StyleableIds.shortcutAttrs);

        try{
            // A missing enabled attribute counts as enabled.
            final boolean enabled = sa.getBoolean(1, true);
            if(enabled) {
                final int nonLiteralIdx = 2;
                if(TypedValue.TYPE_STRING == sa.getType(nonLiteralIdx)) {
                    String linkId = sa.getNonResourceString(nonLiteralIdx);
                    if(!TextUtils.isEmpty(linkId)) {
                        final int shortLabelId = sa.getResourceId(3, 0);

                        if(0 != shortLabelId) {
                            final int longLabelId = sa.getResourceId(4, 0);

                            // A long label id of 0 or an unloadable label gives "", so one usable
                            // label is enough for the check below.
                            final String shortLabelText = StringUtils.nullToEmpty(loadText(res, shortLabelId));
                            final String longLabelText = StringUtils.nullToEmpty(loadText(res, longLabelId));

                            if(!TextUtils.isEmpty(shortLabelText) || !TextUtils.isEmpty(longLabelText)) {
                                final int drawable = sa.getResourceId(0, 0);
                                // With no icon the Uri stays null; otherwise it points at the
                                // drawable inside the declaring package.
                                final Uri iconUri = ((0 == drawable) ? null : SystemUtils.resourceUri(componentName.getPackageName(), drawable));

                                final AppShortcut shortcut = new AppShortcut();
                                shortcut.shortcutId = linkId;
                                // A separate copy of the component is stored so the shortcut does
                                // not share the caller's object.
                                shortcut.component = new ComponentName(
                                    componentName.getPackageName(), componentName.getClassName());
                                shortcut.shortLabel = shortLabelText;
                                shortcut.longLabel = longLabelText;
                                shortcut.rank = rank;
                                shortcut.iconUri = iconUri;

                                result = shortcut;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            DebugLog.logError("ShortsInfoXml", "XmlParser: failed to parse shortcut attributes from XML");
            DebugLog.logStackTrace("ShortsInfoXml", t);
        } finally {
            sa.recycle();
        }

        return result;
    }

    /**
     * Each activity is parsed on its own, and its failure is logged and skipped, so the result
     * holds shortcuts from all activities that parsed; null or empty input gives an empty list.
     */
    public static List<AppShortcut> getShortcuts(PackageManager pm, List<ResolveInfo> resolveInfoList) {
        final List<AppShortcut> result = new ArrayList<>();

        if((null == resolveInfoList) || (0 == resolveInfoList.size())) {
            return result;
        }

        final int count = resolveInfoList.size();
        for(int i = 0; i < count; i++) {
            final ActivityInfo actInfo = resolveInfoList.get(i).activityInfo;
            if(null != actInfo) {
                try {
                    result.addAll(parseShortcuts(pm, actInfo));
                } catch (Throwable t) {
                    DebugLog.logError("ShortsInfoXml", "XmlParser: exception caught while parsing shortcut XML for " + resolveInfoList.get(i).activityInfo.packageName);
                    DebugLog.logStackTrace("ShortsInfoXml", t);
                }
            }
        }

        return result;
    }

    /**
     * Expects the root element at depth 1, shortcut elements at depth 2 and their intent and
     * categories children at depth 3; children deeper than that are consumed by parseIntent.
     */
    private static void parseShortcutsWhyGoogleWhy(
            PackageManager pm, ComponentName componentName, XmlResourceParser xrp, Resources res, AttributeSet attrs,
            List<AppShortcut> result) throws Throwable {

        // Intents gathered for the currently open shortcut; cleared when a shortcut opens or
        // closes so intents never carry over between shortcuts.
        final List<Intent> intents = new ArrayList<>();

        // Incremented only when a shortcut is added, so skipped or duplicate shortcuts leave no
        // gaps: three elements with the second a duplicate give ranks 0 and 1.
        int rank = 0;
        AppShortcut currentShortcut = null;

        int type = -1;
        // Keeps reading events until the end of the document, acting only on start tags and
        // shortcut end tags.
        while ((type != XmlPullParser.END_DOCUMENT) &&
                ((type != XmlPullParser.END_TAG) || (xrp.getDepth() > 0))) {
            type = xrp.next();
            final int depth = xrp.getDepth();
            final String tag = xrp.getName();

            final boolean isStartTag = (type == XmlPullParser.START_TAG);
            final boolean isOpenTag = (depth == 1) && "shortcuts".equals(tag);
            final boolean isOpenShortcut = (depth == 2) && isStartTag && "shortcut".equals(tag);
            final boolean isCloseShortcut = (type == XmlPullParser.END_TAG) && (depth == 2) && "shortcut".equals(tag);
            final boolean isOpenIntent = (depth == 3) && isStartTag && ("intent".equals(tag));
            final boolean isOpenCategories = (depth == 3) && isStartTag && ("categories".equals(tag));

            if(isStartTag || (isCloseShortcut)) {
                if(isOpenTag) {
                    continue; // no-op
                } else if(isOpenShortcut) {
                    // attrs reflects the shortcut start tag at this moment, which is why
                    // attributes are read before the parser moves on.
                    final AppShortcut linkParsed = parseShortcut(res, attrs, componentName, rank);
                    if(null != linkParsed) {
                        boolean foundExisting = false;
                        // skip duplicates of shortcuts already added
                        for(int i = result.size() - 1; i >= 0; --i) {
                            // Two shortcuts count as the same when buildDeepLink gives equal
                            // values; a duplicate leaves currentShortcut null, so its intents and
                            // closing tag are ignored.
                            if(Objects.equals(linkParsed.buildDeepLink(), result.get(i).buildDeepLink())) {
                                foundExisting = true;
                                break;
                            }
                        }

                        if(!foundExisting) {
                            intents.clear();
                            currentShortcut = linkParsed;
                        }
                    }
                } else if(isOpenIntent) {
                    // Intents outside an accepted shortcut are not parsed.
                    if(null != currentShortcut) {
                        final Intent intent = parseIntent(pm, res, xrp, attrs, componentName);
                        if(null != intent) {
                            Intent resolved = resolveLaunchIntent(pm, currentShortcut, intent);
                            // Intents whose resolved form has no action are dropped, which
                            // includes the null returned when no launchable replacement exists.
                            if((null != resolved) && !TextUtils.isEmpty(resolved.getAction())) {
                                intents.add(resolved);
                            }
                        }
                    }
                } else if (isOpenCategories) {
                    // no-op
                } else if (isCloseShortcut) {
                    final AppShortcut closing = currentShortcut;
                    currentShortcut = null;
                    // The list is copied and cleared before use so the next shortcut starts empty
                    // even if conversion below fails.
                    final List<Intent> closingIntents = new ArrayList<>(intents);
                    intents.clear();

                    if(null != closing) {
                        // convert intents to URIs, store resulting array
                        if(!closingIntents.isEmpty()) {
                            final int len = closingIntents.size();
                            String[] intentUriArr = null;
                            try {
                                intentUriArr = new String[len];
                                for(int i = 0; i < len; ++i) {
                                    final Intent intent = closingIntents.get(i);

                                    if(null == intent) {
                                        intentUriArr = null;
                                        break;
                                    }

                                    // Only the first intent clears the task and returns to home,
                                    // and every intent starts in a new task; for two intents the
                                    // first gets three flags and the second one.
                                    if(0 == i) {
                                        final int firstIntentFlags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME;
                                        intent.addFlags(firstIntentFlags);
                                    }

                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intentUriArr[i] = intent.toUri(Intent.URI_INTENT_SCHEME);
                                }
                            } catch (Throwable t) {
                                intentUriArr = null;
                                DebugLog.logError("ShortsInfoXml", "XmlParser: failed to convert intents to URIs; skipping shortcut");
                                DebugLog.logStackTrace("ShortsInfoXml", t);
                            }

                            // Any conversion failure leaves null here, while a shortcut with no
                            // intents keeps its categories field untouched; the shortcut is added
                            // either way.
                            closing.categories = intentUriArr;
                        }

                        result.add(closing);
                        rank++;
                    }

                } else {
                    // can be reasonably resilient in the event of a random tag
                    DebugLog.logError(
                        "ShortsInfoXml",
                        "XmlParser: invalid tag type=%s name=%s at depth=%d for activity=%s",
                        XmlPullParser.TYPES[type], tag, depth, componentName.flattenToShortString()
                    );
                }
            }

        }
    }

    /**
     * Activity metadata takes precedence; application metadata is used only when the activity does
     * not name a shortcut resource, and with neither the result is empty.
     */
    private static List<AppShortcut> parseShortcuts(PackageManager pm, ActivityInfo actInfo) {
        final ComponentName componentName = new ComponentName(actInfo.packageName, actInfo.name);

        final List<AppShortcut> result = new ArrayList<>();

        // Add shortcuts that are declared directly in the application AndroidManifest
        final Bundle actMetaData = (
            ((null != actInfo.metaData) && actInfo.metaData.containsKey("android.app.shortcuts")) ?
                actInfo.metaData :
                ((null != actInfo.applicationInfo.metaData) && actInfo.applicationInfo.metaData.containsKey("android.app.shortcuts") ?
                    actInfo.applicationInfo.metaData :
                    null));

        if(null == actMetaData) {
            return result;
        }

        XmlResourceParser xrp = null;

        try {
            // A missing key or 0 means no resource to load.
            final int xmlRes = actMetaData.getInt("android.app.shortcuts");
            if(0 == xmlRes) {
                return result;
            }

            final Resources res = pm.getResourcesForApplication(actInfo.applicationInfo);
            xrp = res.getXml(xmlRes);
            if(null == xrp) {
                return result;
            }

            final AttributeSet attrs = Xml.asAttributeSet(xrp);

            // Fills result in place, so shortcuts added before an exception are still returned.
            parseShortcutsWhyGoogleWhy(pm, componentName, xrp, res, attrs, result);

        } catch (Throwable t) {
            DebugLog.logError("ShortsInfoXml", "XmlParser: failed to XML parse shortcuts for %s: %s", componentName.flattenToShortString(), t.getLocalizedMessage());
            // A missing resource is common enough that only the message is logged, without the
            // stack trace.
            if (!(t instanceof Resources.NotFoundException)) {
                DebugLog.logStackTrace("ShortsInfoXml", t);
            }
        } finally {
            if(null != xrp) {
                // The parser is closed on every path, including early returns and failures.
                xrp.close();
            }
        }

        return result;
    }

    /**
     * Returns null for id 0 or any load failure; callers turn null into "".
     */
    private static CharSequence loadText(Resources res, int resId) {
        if(0 == resId) {
            return null;
        }

        try {
            return res.getText(resId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the candidate when it can be started directly, a substitute intent for the
     * hard-coded components and action, or null when neither applies.
     */
    private static Intent resolveLaunchIntent(
        PackageManager pm, AppShortcut shortcut, Intent candidate) {

        final Intent intent;

        // provide some basic handling for Google apps that cannot be launched directly
        // due to component permissions
        if(Objects.equals(candidate.getAction(), "com.android.mail.intent.action.LAUNCH_COMPOSE")) {
            // The compose action is replaced by a plain send intent limited to the shortcut's
            // package, without checking whether the candidate itself could be started.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.setPackage(shortcut.component.getPackageName());
        } else if (Objects.equals(candidate.getComponent(), messagingConversationComponent)) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sms:"));
            intent.setPackage(shortcut.component.getPackageName());
        } else if(null == candidate.getComponent()) {
            intent = candidate;
        } else {
            boolean componentIsExported = false;
            try {
                final ActivityInfo candidateActInfo = pm.getActivityInfo(candidate.getComponent(), 0);
                // Startable only if exported and guarded by no permission; a missing activity
                // counts as not startable.
                componentIsExported = (null != candidateActInfo)
                    && candidateActInfo.exported
                    && TextUtils.isEmpty(candidateActInfo.permission);
            } catch (PackageManager.NameNotFoundException e) {}

            if(componentIsExported) {
                intent = candidate;
            } else {
                // provide some basic handling for supported Google apps:
                // 1) Maps: custom query shortcuts for Home/Work
                final boolean isMapsShortcutComponent = Objects.equals(candidate.getComponent(), mapsShortcutComponent);
                final boolean mapsHome = candidate.getBooleanExtra("extra_destination_home_key", false);
                final boolean mapsWork = candidate.getBooleanExtra("extra_destination_work_key", false);
                if(isMapsShortcutComponent && (mapsHome || mapsWork)) {
                    // The destination is the short label, then the long label, then a localized
                    // home or work word; for example a short label "Home" gives data
                    // "google.navigation:q=Home".
                    final String destinationQuery = (!TextUtils.isEmpty(shortcut.shortLabel)) ? shortcut.shortLabel : (
                        !TextUtils.isEmpty(shortcut.longLabel) ? shortcut.longLabel : App.context.getString(
                            mapsHome ? R.string.links_xmlParser_mapsBackport_homeLabel : R.string.links_xmlParser_mapsBackport_workLabel
                        )
                    );

                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("google.navigation:q=" + destinationQuery));
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                } else {
                    // 2) Docs: "create document"
                    final boolean docsPkgMatches = candidate.getComponent().getPackageName()
                        .startsWith(docCreatorComponent.getPackageName());

                    final boolean docsClassMatches = Objects.equals(
                        docCreatorComponent.getClassName(),
                        candidate.getComponent().getClassName());

                    // Both checks must pass; the replacement keeps the candidate's package and
                    // targets a different creator activity with a custom action.
                    if(docsPkgMatches && docsClassMatches) {
                        intent = new Intent("CREATE_DOCUMENT");
                        intent.setClassName(candidate.getComponent().getPackageName(),
                            "com.google.android.apps.docs.editors.shared.documentcreation.GDocCreatorActivity");
                    } else {
                        // no match; leave null
                        intent = null;
                    }
                }
            }
        }

        return intent;
    }

}
