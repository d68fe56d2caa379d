/*
 * Offers a fixed set of messaging and social apps as share targets for an image, filtered to those
 * installed, plus a trailing "Other Apps" entry. getShareTargets builds that list once per process
 * and caches it in a static field. addShareMenuItems and findShareTargetById both depend on that
 * cache, so the list must be built before lookups. A ShareTarget shares by sending a SEND intent
 * aimed at its package, or, for the grouped "Other Apps" entry, by calling AppUtils.shareImage.
 * The text appended to shares is a preference that falls back to a string resource.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import java.io.File;
import java.util.ArrayList;

public class ShareApps {
    /**
     * Filled on the first getShareTargets call and never rebuilt, so apps installed or removed
     * later are not reflected until the process restarts.
     */
    private static ArrayList<ShareTarget> shareTargets;

    public static String getShareMessageToAppend(Context context) {
        String shareMessageToAppend = AppUtils.getStringPreference(context, "SHARE_MESSAGE_TO_APPEND", null);
        // isEmpty covers both a missing preference (the null default) and a stored empty string,
        // and either falls back to the resource text.
        if (TextUtils.isEmpty(shareMessageToAppend)) {
            shareMessageToAppend = context.getString(R.string.defaultShareMessageToAppend);
        }
        return shareMessageToAppend;
    }

    public static void setShareMessageToAppend(Context context, String shareMessageToAppend) {
        AppUtils.putStringPreference(context, "SHARE_MESSAGE_TO_APPEND", shareMessageToAppend);
    }

    /**
     * Grouped targets go into menu group 1 and the rest into group 0. Each item's id is the
     * target's targetId, so a selected item maps back through findShareTargetById, and order 0
     * keeps insertion order.
     */
    public static void addShareMenuItems(Context context, Menu menu) {
        for (ShareTarget shareTarget : getShareTargets(context)) {
            if (shareTarget.grouped) {
                menu.add(1, shareTarget.targetId, 0, shareTarget.label).setIcon(shareTarget.iconRes);
            } else {
                menu.add(0, shareTarget.targetId, 0, shareTarget.label).setIcon(shareTarget.iconRes);
            }
        }
    }

    public static ShareTarget findShareTargetById(int targetId) {
        // Reads the cached list directly, so getShareTargets or addShareMenuItems must have run
        // first in this process, or shareTargets is still null.
        for (ShareTarget shareTarget : shareTargets) {
            if (shareTarget.targetId == targetId) {
                return shareTarget;
            }
        }
        return null;
    }

    public static ArrayList<ShareTarget> getShareTargets(Context context) {
        // On a cache hit, context is not used at all, even if it differs from the first call's.
        if (shareTargets != null) {
            return shareTargets;
        }

        ArrayList<ShareTarget> allShareTargets = new ArrayList<>();
        allShareTargets.add(new ShareTarget(1001, "WhatsApp", "com.whatsapp", R.drawable.ic_share_whatsapp, 0));
        allShareTargets.add(new ShareTarget(1002, "Messenger", "com.facebook.orca", R.drawable.ic_share_facebook, 3));
        allShareTargets.add(new ShareTarget(1003, "Hike", "com.bsb.hike", R.drawable.ic_share_hike, 1));
        allShareTargets.add(new ShareTarget(1004, "Gmail", "com.google.android.gm", R.drawable.ic_share_gmail, 1));
        allShareTargets.add(new ShareTarget(1005, "Hangouts", "com.google.android.talk", R.drawable.ic_share_hangouts, 1));
        allShareTargets.add(new ShareTarget(1006, "WeChat", "com.tencent.mm", R.drawable.ic_share_wechat, 1));
        allShareTargets.add(new ShareTarget(1007, "Skype", "com.skype.raider", R.drawable.ic_share_skype, 1));
        allShareTargets.add(new ShareTarget(1009, "Imo", "com.imo.android.imoim", R.drawable.ic_share_imo, 1));
        allShareTargets.add(new ShareTarget(10010, "Kik", "kik.android", R.drawable.ic_share_kik, 1));
        allShareTargets.add(new ShareTarget(10011, "Soma", "com.instanza.baba", R.drawable.ic_share_soma, 1));
        allShareTargets.add(new ShareTarget(10012, "Line", "jp.naver.line.android", R.drawable.ic_share_line, 1));
        allShareTargets.add(new ShareTarget(10013, "BBM", "com.bbm", R.drawable.ic_share_bbm, 1));
        allShareTargets.add(new ShareTarget(10014, "Viber", "com.viber.voip", R.drawable.ic_share_viber, 1));
        allShareTargets.add(new ShareTarget(10015, "Facebook", "com.facebook.katana", R.drawable.ic_share_facebook, 3));
        allShareTargets.add(new ShareTarget(10016, "Facebook Lite", "com.facebook.lite", R.drawable.ic_share_facebook, 3));
        allShareTargets.add(new ShareTarget(10017, "Twitter", "com.twitter.android", R.drawable.ic_twitter, 1));

        shareTargets = new ArrayList<>();
        for (ShareTarget shareTarget : allShareTargets) {
            // Keeps only installed packages, in the order listed above.
            if (AppUtils.isPackageInstalled(context, shareTarget.packageName)) {
                shareTargets.add(shareTarget);
            }
        }
        // Always appended last without an install check. Its package name is a dispatch key for
        // share, not an app to launch.
        shareTargets.add(new ShareTarget(4005, "Other Apps", "com.whatstools.showOtherApps", R.drawable.ic_google_play, 2, true));
        return shareTargets;
    }

    public static void shareImageWithApp(Context context, String packageName, String imagePath, String message, boolean openInNewTask) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            // The image is passed as a file Uri built from imagePath.
            intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(imagePath)));
            if (!TextUtils.isEmpty(message)) {
                // A non-empty message is sent as both the text and the subject; an empty or null
                // message sends the image alone.
                intent.putExtra("android.intent.extra.TEXT", message);
                intent.putExtra("android.intent.extra.SUBJECT", message);
            }
            // The MIME type is always image/jpeg, whatever the file's actual format.
            intent.setType("image/jpeg");
            // setPackage restricts delivery to this one app; if that app cannot receive the
            // intent, startActivity throws and the catch below logs it.
            intent.setPackage(packageName);
            if (openInNewTask) {
                // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity, such as an
                // application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure is logged with the package and the new-task flag and is not rethrown, so
            // callers get no signal that the share failed.
            ExceptionManager.logNonNetworkException(context, e, "Error in openExternalAppForSharingImage :- " + openInNewTask + " - " + packageName);
        }
    }

    public static class ShareTarget {
        public final int priority;
        public String label;
        public final int iconRes;
        public String packageName;
        public boolean grouped;
        public final int targetId;


        /**
         * This is the only constructor that can mark a target as grouped, which getShareTargets
         * uses for the "Other Apps" entry.
         */
        public ShareTarget(int targetId, String label, String packageName, int iconRes, int priority, boolean grouped) {
            this.targetId = targetId;
            this.packageName = packageName;
            this.label = label;
            this.iconRes = iconRes;
            this.grouped = grouped;
            this.priority = priority;
        }

        /**
         * Targets built with this constructor are never grouped, so share always sends them to
         * their own package.
         */
        public ShareTarget(int targetId, String label, String packageName, int iconRes, int priority) {
            this.targetId = targetId;
            this.packageName = packageName;
            this.label = label;
            this.iconRes = iconRes;
            this.grouped = false;
            this.priority = priority;
        }

        /**
         * Grouped targets dispatch on their package name and ignore shareMessage; all others share
         * directly with their own package.
         */
        public void share(Context context, String imagePathToSend, String shareMessage, boolean openInNewTask) {
            if (this.grouped) {
                String targetPackage = this.packageName;
                int i = -1;
                // Maps the package name to a case index; only the "Other Apps" key is known, and
                // any other grouped package falls to default and does nothing.
                switch (targetPackage) {
                    case "com.whatstools.showOtherApps":
                        i = 0;
                        break;
                }
                switch (i) {
                    case 0:
                        // Opens the general image share through AppUtils.shareImage with the title
                        // "Share Image".
                        AppUtils.shareImage(context, imagePathToSend, "Share Image", openInNewTask, false);
                        return;
                    default:
                        return;
                }
            }
            shareWithThisApp(context, imagePathToSend, shareMessage, openInNewTask);
        }

        public void shareWithThisApp(Context context, String imagePathToSend, String shareMessage, boolean openInNewTask) {
            ShareApps.shareImageWithApp(context, this.packageName, imagePathToSend, shareMessage, openInNewTask);
        }

        @Override
        public String toString() {
            return this.targetId + " => " + this.label + " ,, " + this.packageName;
        }
    }
}
