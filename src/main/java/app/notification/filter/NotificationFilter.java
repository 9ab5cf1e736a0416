/*
 * Decides which status bar notifications are worth showing and collapses grouped ones.
 * filterGroups edits the caller's list in place. It drops entries that isWorthShowing rejects,
 * buckets the rest by group key, and rebuilds the list with a single summary for each group that
 * has one. isWorthShowing runs fixed checks and then consults the static package rule lists
 * through matchesRules. NOTIFICATION_ORDER is a standalone comparator, and filterGroups does not
 * sort.
 */
package app.notification.filter;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NotificationFilter {

  /**
   * A negative result puts o1 first. Flag bit 4 set beats unset, then a later when beats an
   * earlier one, then flag bit 2 set beats unset, then higher priority beats lower, and only a tie
   * on all four gives 0. Example: with neither having bit 4, when 200 against 100 gives -1, so the
   * newer one sorts first.
   */
  public static final Comparator<StatusBarNotification> NOTIFICATION_ORDER = new Comparator<StatusBarNotification>() {
    private final int afterResult = 1;
    private final int beforeResult = -1;

    @Override
    public int compare(StatusBarNotification o1, StatusBarNotification o2) {
      Notification notif1 = o1.getNotification();
      Notification notif2 = o2.getNotification();
      int flags1 = notif1.flags;
      boolean isOngoingEvent2 = false;
      boolean isOngoing1 = (flags1 & 4) != 0;
      int flags2 = notif2.flags;
      boolean isOngoing2 = (flags2 & 4) != 0;
      if (isOngoing1 && !isOngoing2) {
        return this.beforeResult;
      }
      if (!isOngoing1 && isOngoing2) {
        return this.afterResult;
      }
      long when1 = notif1.when;
      long when2 = notif2.when;
      if (when1 > when2) {
        return this.beforeResult;
      }
      if (when1 < when2) {
        return this.afterResult;
      }
      boolean isOngoingEvent1 = (flags1 & 2) != 0;
      if ((flags2 & 2) != 0) {
        isOngoingEvent2 = true;
      }
      if (isOngoingEvent1 && !isOngoingEvent2) {
        return this.beforeResult;
      }
      if (!isOngoingEvent1 && isOngoingEvent2) {
        return this.afterResult;
      }
      if (notif1.priority > notif2.priority) {
        return this.beforeResult;
      }
      if (notif1.priority < notif2.priority) {
        return this.afterResult;
      }
      return 0;
    }
  };

  /**
   * A notification whose category is in this list is accepted once the earlier rejections pass; a
   * null category matches nothing here.
   */
  @SuppressLint("InlinedApi")
  private static final List<String> SYSTEM_CATEGORIES = Arrays.asList(new String[]{Notification.CATEGORY_ALARM, Notification.CATEGORY_CALL, Notification.CATEGORY_EMAIL, Notification.CATEGORY_EVENT, Notification.CATEGORY_MESSAGE, Notification.CATEGORY_TRANSPORT});
  /**
   * A match here rejects. Its single rule fires for that package at any priority above -3.
   */
  private static final List<PackageRule> PRIORITY_PACKAGES = Arrays.asList(new PackageRule[]{new PackageRule("com.sprint.w.v8", PackageRule.Comparison.GREATER, -3)});
  /**
   * Every rule is GREATER than -3, so for the standard priorities -2 to 2 any notification from a
   * listed package matches. This list is reached only by notifications not already accepted by
   * category or positive priority.
   */
  private static final List<PackageRule> MESSAGING_PACKAGES = Arrays.asList(new PackageRule[]{new PackageRule("com.example.messenger", PackageRule.Comparison.GREATER, -3), new PackageRule("com.android.calendar", PackageRule.Comparison.GREATER, -3), new PackageRule("com.android.dialer", PackageRule.Comparison.GREATER, -3), new PackageRule("com.android.email", PackageRule.Comparison.GREATER, -3), new PackageRule("com.android.mms", PackageRule.Comparison.GREATER, -3), new PackageRule("com.cloudmagic.mail", PackageRule.Comparison.GREATER, -3), new PackageRule("com.facebook.orca", PackageRule.Comparison.GREATER, -3), new PackageRule("com.google.android.apps.inbox", PackageRule.Comparison.GREATER, -3), new PackageRule("com.google.android.apps.maps", PackageRule.Comparison.GREATER, -3), new PackageRule("com.google.android.apps.messaging", PackageRule.Comparison.GREATER, -3), new PackageRule("com.google.android.calendar", PackageRule.Comparison.GREATER, -3), new PackageRule("com.google.android.deskclock", PackageRule.Comparison.GREATER, -3), new PackageRule("com.google.android.dialer", PackageRule.Comparison.GREATER, -3), new PackageRule("com.google.android.gm", PackageRule.Comparison.GREATER, -3), new PackageRule("com.google.android.music", PackageRule.Comparison.GREATER, -3), new PackageRule("com.google.android.talk", PackageRule.Comparison.GREATER, -3), new PackageRule("com.groupme.android", PackageRule.Comparison.GREATER, -3), new PackageRule("com.htc.android.worldclock", PackageRule.Comparison.GREATER, -3), new PackageRule("com.klinker.android.evolve_sms", PackageRule.Comparison.GREATER, -3), new PackageRule("com.microsoft.office.outlook", PackageRule.Comparison.GREATER, -3), new PackageRule("com.playstation.mobilemessenger", PackageRule.Comparison.GREATER, -3), new PackageRule("com.samsung.android.email.ui", PackageRule.Comparison.GREATER, -3), new PackageRule("com.sec.android.app.clockpackage", PackageRule.Comparison.GREATER, -3), new PackageRule("com.sec.android.app.music", PackageRule.Comparison.GREATER, -3), new PackageRule("com.skype.raider", PackageRule.Comparison.GREATER, -3), new PackageRule("com.Slack", PackageRule.Comparison.GREATER, -3), new PackageRule("com.snapchat.android", PackageRule.Comparison.GREATER, -3), new PackageRule("com.snoggdoggler.android.applications.doggcatcher.v1_0", PackageRule.Comparison.GREATER, -3), new PackageRule("com.spotify.music", PackageRule.Comparison.GREATER, -3), new PackageRule("com.sonyericsson.music", PackageRule.Comparison.GREATER, -3), new PackageRule("com.textra", PackageRule.Comparison.GREATER, -3), new PackageRule("com.verizon.messaging", PackageRule.Comparison.GREATER, -3), new PackageRule("com.viber.voip", PackageRule.Comparison.GREATER, -3), new PackageRule("com.waze", PackageRule.Comparison.GREATER, -3), new PackageRule("com.whatsapp", PackageRule.Comparison.GREATER, -3), new PackageRule("com.yahoo.mobile.client.android.mail", PackageRule.Comparison.GREATER, -3), new PackageRule("jp.naver.line.android", PackageRule.Comparison.GREATER, -3), new PackageRule("kik.android", PackageRule.Comparison.GREATER, -3), new PackageRule("me.bluemail.mail", PackageRule.Comparison.GREATER, -3)});

  /**
   * A test tied to one package. It applies only when the notification's package equals
   * packageName, and then compares the notification's priority with priority using operator.
   */
  private static class PackageRule {
    public Comparison operator;
    public String packageName;
    public int priority;

    public enum Comparison {
      GREATER,
      EQUAL,
      LESSER
    }

    public PackageRule(String packageName, Comparison operator, int priority) {
      this.packageName = packageName;
      this.priority = priority;
      this.operator = operator;
    }
  }

  /**
   * Needs a mutable list whose iterator supports remove. Output order follows HashMap iteration
   * over group keys, not input order. Example: group A holding x, summary s and y becomes just s,
   * group B holding p and q with no summary keeps both, and a group of one is kept as is.
   */
  public static void filterGroups(List<StatusBarNotification> notifs) {
    Iterator<StatusBarNotification> iterator = notifs.iterator();
    while (iterator.hasNext()) {
      if (!isWorthShowing(iterator.next())) {
        iterator.remove();
      }
    }
    // Buckets the survivors by group key; HashMap accepts a null key, which forms its own bucket.
    Map<String, List<StatusBarNotification>> groupedNotifs = new HashMap<>();
    for (StatusBarNotification notif : notifs) {
      final String groupKey = groupKeyOf(notif);
      if (!groupedNotifs.containsKey(groupKey)) {
        groupedNotifs.put(groupKey, new ArrayList<>());
      }
      groupedNotifs.get(groupKey).add(notif);
    }
    // Clearing only after bucketing leaves every survivor in groupedNotifs for the rebuild.
    notifs.clear();
    for (String groupKey : groupedNotifs.keySet()) {
      List<StatusBarNotification> list = groupedNotifs.get(groupKey);
      if (list.size() == 1) {
        notifs.add(list.get(0));
      } else {
        // A group with a summary is represented by the summary alone
        boolean foundSummary = false;
        Iterator<StatusBarNotification> groupIterator = list.iterator();
        // Stops at the first summary and adds only that one, so a group with several summaries
        // still yields one entry.
        while (true) {
          if (groupIterator.hasNext()) {
            StatusBarNotification candidate = groupIterator.next();
            foundSummary = isGroupSummary(candidate);
            if (foundSummary) {
              notifs.add(candidate);
              break;
            }
          } else {
            break;
          }
        }
        // A group with no summary keeps all its members.
        if (!foundSummary) {
          notifs.addAll(list);
        }
      }
    }
  }

  public static String groupKeyOf(StatusBarNotification notif) {
    return notif.getGroupKey();
  }

  public static String keyOf(StatusBarNotification notif) {
    return notif.getKey();
  }

  /**
   * filterGroups keeps only the first notification with flag bit 512 set in each group.
   */
  @SuppressLint("InlinedApi")
  private static boolean isGroupSummary(StatusBarNotification notif) {
    return (notif.getNotification().flags & 512) != 0;
  }

  /**
   * Returns true at the first rule whose package equals the notification's and whose comparison
   * holds. A same-package rule that fails does not end the scan, so later rules for that package
   * still get tried. An empty list or no match gives false. Example: priority 0 against GREATER -3
   * holds, so true.
   */
  private static boolean matchesRules(StatusBarNotification notif, List<PackageRule> rules) {
    for (PackageRule rule : rules) {
      if (rule.packageName.equals(notif.getPackageName())) {
        // Each continue resumes the loop over rules, not the switch.
        switch (rule.operator) {
          case GREATER:
            if (notif.getNotification().priority > rule.priority) {
              return true;
            }
            continue;
          case EQUAL:
            if (notif.getNotification().priority == rule.priority) {
              return true;
            }
            continue;
          case LESSER:
            if (notif.getNotification().priority < rule.priority) {
              return true;
            }
            continue;
          default:
            continue;
        }
      }
    }
    return false;
  }

  /**
   * A null notification, no content or big content view before Android 7 (from 7 on the standard
   * view is rebuilt when shown), or no content intent rejects. An excluded
   * package then rejects before the category, priority and messaging allows.
   */
  private static boolean isWorthShowing(StatusBarNotification notif) {
    if (notif == null || notif.getNotification() == null) {
      return false;
    }
    Notification n = notif.getNotification();
    if (n.contentView == null && n.bigContentView == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return false;
    }
    if (n.contentIntent == null) {
      return false;
    }
    // This runs before the allow checks, so even an alarm category or a positive priority from
    // this package is rejected.
    if (matchesRules(notif, PRIORITY_PACKAGES)) {
      return false;
    }
    if (SYSTEM_CATEGORIES.contains(n.category)) {
      return true;
    }
    // Any positive priority is accepted, whatever the package.
    if (n.priority > 0) {
      return true;
    }
    if (n.priority > 0 && (n.flags & 2) != 0) {
      return true;
    }
    // Whatever is left passes only from a messaging package: priority 0 with no listed category is
    // accepted from a listed package and rejected otherwise.
    if (!matchesRules(notif, MESSAGING_PACKAGES)) {
      return false;
    }
    return true;
  }
}
