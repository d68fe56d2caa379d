/*
 * Handles the evening alarm. It asks ErpUpdateManager for the latest daily update with EVENING
 * timing and hands a successful result to showEveningErpUpdate. That method deletes the update's
 * old thumbnail file, then decides by update type whether to save the update and post its
 * notification. For template, clip art and quote updates whose category is not yet known locally,
 * it first runs NotificationScheduler.syncDataFromErp and posts only after that sync completes. A
 * notification appears only when saveLatestErpUpdate returns true.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class EveningAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        log("onReceive  sdkjfdskjf " + intent);
        ErpUpdateManager.getInstance(context).getLatestDailyNotificationErpUpdate(ErpUpdate.TimingMethod.EVENING, new ErpUpdateManager.DailyNotificationCallback() {
            @Override
            public void onSuccess(ErpUpdate erpUpdate, JSONObject json) {
                log("onGetLatestDailyErpUpdateSuccessful : " +
                        "" + erpUpdate);
                showEveningErpUpdate(context, erpUpdate, json);
            }

            @Override
            public void onError(String errorMessage) {
                log("onGetLatestDailyErpUpdateError : " + errorMessage);
            }
        });
    }

    public static void log(String message) {
        AppUtils.logValues(EveningAlarmReceiver.class.getSimpleName(), new String[]{message});
    }

    /**
     * NotificationScheduler uses this as the PendingIntent request code for the evening alarm. It
     * must stay the same across calls so that cancel matches the alarm set earlier.
     */
    public static int getEveningRequestCode() {
        return 34343;
    }

    public static void showEveningErpUpdate(final Context context, final ErpUpdate erpUpdate, final JSONObject json) {

        // Runs before any branch, so even an update that is never shown loses its stored thumbnail
        // file.
        if (erpUpdate.getThumbnailFile().exists()) {
            erpUpdate.getThumbnailFile().delete();
        }


        final ErpUpdateManager erpUpdateManager = ErpUpdateManager.getInstance(context);
        if (erpUpdate.getType() == ErpUpdate.ErpUpdateType.NEW_TEMPLATE_AVAILABLE) {
            TemplateCategory erpTemplateCategory = TemplateRepository
                    .getInstance(context)
                    .findTemplateById(erpUpdate.getTemplateCategory());

            // An unknown category means local data lacks it, so the notification waits for the
            // full sync. If the sync fails, nothing is posted and only a fixed error line is
            // logged.
            if (erpTemplateCategory == null) {
                log("Template Category is null : " + erpUpdate.getId() + "," +
                        "" + erpUpdate.getTemplateCategory());
                NotificationScheduler.syncDataFromErp(context, false, new NotificationScheduler.ErpSyncListener() {
                    @Override
                    public void onSyncComplete() {
                        AppUtils.logError("posting notification after onSyncDataFromErpComplete : ");
                        if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, json)) {
                            erpUpdate.showNotificationAsync(context);
                        }

                    }

                    @Override
                    public void onError(String errorMessage) {
                        AppUtils.logError(" onSyncDataFromErpFailed  ");
                    }
                });
            } else if (erpTemplateCategory.isComplete()) {
                // Every item of this category is already local, so the update is dropped and the
                // closing log line is skipped.
                log("Template Category is already downloaded : " +
                        "" + erpTemplateCategory);
                return;
            } else if (erpUpdateManager.saveLatestErpUpdate(erpUpdate,json)) {
                // The category exists but is incomplete, so the update is posted directly,
                // provided saving succeeds.
                erpUpdate.showNotificationAsync(context);
            }
        }

        else if (erpUpdate.getType() == ErpUpdate.ErpUpdateType.NEW_CLIP_ART_AVAILABLE) {
            ClipArtCategory clipArtCategory = ClipArtRepository.getInstance(context).findById(erpUpdate.getClipArtCategory());

            // Makes the same three-way decision as the template branch, keyed by the clip art
            // category id.
            if (clipArtCategory == null) {
                AppUtils.logError("clipArtCategory is null : " + erpUpdate.getId() + "," +
                        "" + erpUpdate.getClipArtCategory());
                NotificationScheduler.syncDataFromErp(context, false, new NotificationScheduler.ErpSyncListener() {
                    @Override
                    public void onSyncComplete() {
                        AppUtils.logError("posting notification after onSyncDataFromErpComplete : clipArtCategory ");
                        if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, json)) {
                            erpUpdate.showNotificationAsync(context);
                        }

                    }

                    @Override
                    public void onError(String errorMessage) {
                        AppUtils.logError(" onSyncDataFromErpFailed  ");
                    }
                });
            } else if (clipArtCategory.isComplete()) {
                log("clipArtCategory  is already downloaded : " +
                        "" + clipArtCategory);
                return;
            } else if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, json)) {
                erpUpdate.showNotificationAsync(context);
            }

        } else if (erpUpdate.getType() ==  ErpUpdate.ErpUpdateType.NEW_QUOTE_AVAILABLE) {
            QuoteCategory quoteCategory = QuoteManager.getInstance(context).getQuoteCategoryById(erpUpdate.getQuoteCategory());
            // Quote categories have no completeness check: a known category always goes straight
            // to save and notify.
            if (quoteCategory == null) {
                AppUtils.logError("Quote Category is null : " + erpUpdate.getId() + "," +
                        "" + erpUpdate.getQuoteCategory());
                NotificationScheduler.syncDataFromErp(context, false, new NotificationScheduler.ErpSyncListener() {
                    @Override
                    public void onSyncComplete() {
                        AppUtils.logError("posting notification after onSyncDataFromErpComplete : ");
                        if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, json)) {
                            erpUpdate.showNotificationAsync(context);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        AppUtils.logError(" onSyncDataFromErpFailed  ");
                    }
                });
            } else if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, json)) {
                erpUpdate.showNotificationAsync(context);
            }

        } else if (erpUpdateManager.saveLatestErpUpdate(erpUpdate, json)) {
            // Any other update type skips the category lookups and is saved and shown directly.
            erpUpdate.showNotificationAsync(context);
        }

        // Runs on every path except the two early returns. That includes a failed save and a sync
        // still pending, so this line does not prove a notification appeared.
        log("onGetLatestErpUpdateSuccessful showing notification : " +
                erpUpdate + " ... ");

    }
}
