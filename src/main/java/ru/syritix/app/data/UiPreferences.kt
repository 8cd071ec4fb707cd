package ru.syritix.app.data

import android.content.Context

class UiPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("labinfo_public_ui", Context.MODE_PRIVATE)

    fun guestMode(): Boolean = prefs.getBoolean("guest_mode", false)

    fun saveGuestMode(value: Boolean) {
        prefs.edit().putBoolean("guest_mode", value).apply()
    }

    fun acceptedMobileLicenseVersion(): String =
        prefs.getString("accepted_mobile_license_version", "") ?: ""

    fun saveAcceptedMobileLicenseVersion(value: String) {
        prefs.edit().putString("accepted_mobile_license_version", value).apply()
    }

    fun compactFeed(): Boolean = prefs.getBoolean("compact_feed", false)

    fun saveCompactFeed(value: Boolean) {
        prefs.edit().putBoolean("compact_feed", value).apply()
    }

    fun newsSort(): String = prefs.getString("news_sort", "discovered") ?: "discovered"

    fun saveNewsSort(value: String) {
        prefs.edit().putString("news_sort", value).apply()
    }

    fun autoHideBottomBar(): Boolean = prefs.getBoolean("auto_hide_bottom_bar", true)

    fun saveAutoHideBottomBar(value: Boolean) {
        prefs.edit().putBoolean("auto_hide_bottom_bar", value).apply()
    }

    fun quickPublicationsEnabled(): Boolean = prefs.getBoolean("quick_publications_enabled", true)

    fun saveQuickPublicationsEnabled(value: Boolean) {
        prefs.edit().putBoolean("quick_publications_enabled", value).apply()
    }

    fun quickOffersEnabled(): Boolean = prefs.getBoolean("quick_offers_enabled", true)

    fun saveQuickOffersEnabled(value: Boolean) {
        prefs.edit().putBoolean("quick_offers_enabled", value).apply()
    }

    fun quickProfileEnabled(): Boolean = prefs.getBoolean("quick_profile_enabled", true)

    fun saveQuickProfileEnabled(value: Boolean) {
        prefs.edit().putBoolean("quick_profile_enabled", value).apply()
    }

    fun automaticUpdateChecks(): Boolean = prefs.getBoolean("automatic_update_checks", true)

    fun saveAutomaticUpdateChecks(value: Boolean) {
        prefs.edit().putBoolean("automatic_update_checks", value).apply()
    }

    fun lastUpdateCheckEpochMs(): Long = prefs.getLong("last_update_check_epoch_ms", 0L)

    fun saveLastUpdateCheckEpochMs(value: Long) {
        prefs.edit().putLong("last_update_check_epoch_ms", value).apply()
    }

    fun pushMasterEnabled(): Boolean = prefs.getBoolean("push_master_enabled", false)

    fun savePushMasterEnabled(value: Boolean) {
        prefs.edit().putBoolean("push_master_enabled", value).apply()
    }

    fun publicationsBaselineInitialized(): Boolean =
        prefs.getBoolean("publications_baseline_initialized", false)

    fun initializePublicationsBaseline(knownIds: Set<Int>) {
        prefs.edit()
            .putBoolean("publications_baseline_initialized", true)
            .putStringSet("publications_known_ids", knownIds.map(Int::toString).toSet())
            .putStringSet("publications_unread_ids", emptySet())
            .apply()
    }

    fun publicationKnownIds(): Set<Int> =
        prefs.getStringSet("publications_known_ids", emptySet()).orEmpty()
            .mapNotNull(String::toIntOrNull)
            .toSet()

    fun savePublicationKnownIds(ids: Set<Int>) {
        prefs.edit().putStringSet("publications_known_ids", ids.map(Int::toString).toSet()).apply()
    }

    fun publicationUnreadIds(): Set<Int> =
        prefs.getStringSet("publications_unread_ids", emptySet()).orEmpty()
            .mapNotNull(String::toIntOrNull)
            .toSet()

    fun savePublicationUnreadIds(ids: Set<Int>) {
        prefs.edit().putStringSet("publications_unread_ids", ids.map(Int::toString).toSet()).apply()
    }

    fun addPublicationUnreadId(id: Int) {
        savePublicationUnreadIds(publicationUnreadIds() + id)
    }

    fun offersBaselineInitialized(): Boolean =
        prefs.getBoolean("offers_baseline_initialized", false)

    fun initializeOffersBaseline(knownIds: Set<Long>) {
        prefs.edit()
            .putBoolean("offers_baseline_initialized", true)
            .putStringSet("offers_known_ids", knownIds.map(Long::toString).toSet())
            .putStringSet("offers_unread_ids", emptySet())
            .apply()
    }

    fun offerKnownIds(): Set<Long> =
        prefs.getStringSet("offers_known_ids", emptySet()).orEmpty()
            .mapNotNull(String::toLongOrNull)
            .toSet()

    fun saveOfferKnownIds(ids: Set<Long>) {
        prefs.edit().putStringSet("offers_known_ids", ids.map(Long::toString).toSet()).apply()
    }

    fun offerUnreadIds(): Set<Long> =
        prefs.getStringSet("offers_unread_ids", emptySet()).orEmpty()
            .mapNotNull(String::toLongOrNull)
            .toSet()

    fun saveOfferUnreadIds(ids: Set<Long>) {
        prefs.edit().putStringSet("offers_unread_ids", ids.map(Long::toString).toSet()).apply()
    }

    fun addOfferUnreadId(id: Long) {
        saveOfferUnreadIds(offerUnreadIds() + id)
    }

    fun supportUnreadTicketIds(): Set<String> =
        prefs.getStringSet("support_unread_ticket_ids", emptySet()).orEmpty().filter { it.isNotBlank() }.toSet()

    fun saveSupportUnreadTicketIds(ids: Set<String>) {
        prefs.edit().putStringSet("support_unread_ticket_ids", ids.filter { it.isNotBlank() }.toSet()).apply()
    }

    fun addSupportUnreadTicketId(publicId: String) {
        if (publicId.isBlank()) return
        saveSupportUnreadTicketIds(supportUnreadTicketIds() + publicId)
    }

    fun removeSupportUnreadTicketId(publicId: String) {
        if (publicId.isBlank()) return
        saveSupportUnreadTicketIds(supportUnreadTicketIds() - publicId)
    }

    fun offerTagShowEnabled(code: String): Boolean =
        prefs.getBoolean("offer_tag_${code}_show", true)

    // Hiding a tag also turns off its push notifications.
    fun saveOfferTagShowEnabled(code: String, value: Boolean) {
        prefs.edit().putBoolean("offer_tag_${code}_show", value).apply()
        if (!value) prefs.edit().putBoolean("offer_tag_${code}_push", false).apply()
    }

    fun offerTagPushEnabled(code: String): Boolean =
        offerTagShowEnabled(code) && prefs.getBoolean("offer_tag_${code}_push", true)

    fun saveOfferTagPushEnabled(code: String, value: Boolean) {
        prefs.edit().putBoolean("offer_tag_${code}_push", value && offerTagShowEnabled(code)).apply()
    }

    fun offersPushEnabled(): Boolean = prefs.getBoolean("offers_push_enabled", true)

    fun saveOffersPushEnabled(value: Boolean) {
        prefs.edit().putBoolean("offers_push_enabled", value).apply()
    }

    fun sourcesBaselineInitialized(): Boolean =
        prefs.getBoolean("sources_baseline_initialized", false)

    fun initializeSourcesBaseline(ids: Set<Int>) {
        prefs.edit()
            .putBoolean("sources_baseline_initialized", true)
            .putStringSet("sources_known_ids", ids.map(Int::toString).toSet())
            .putStringSet("sources_new_ids", emptySet())
            .apply()
    }

    fun sourceKnownIds(): Set<Int> =
        prefs.getStringSet("sources_known_ids", emptySet()).orEmpty()
            .mapNotNull(String::toIntOrNull)
            .toSet()

    fun saveSourceKnownIds(ids: Set<Int>) {
        prefs.edit().putStringSet("sources_known_ids", ids.map(Int::toString).toSet()).apply()
    }

    fun newSourceIds(): Set<Int> =
        prefs.getStringSet("sources_new_ids", emptySet()).orEmpty()
            .mapNotNull(String::toIntOrNull)
            .toSet()

    fun saveNewSourceIds(ids: Set<Int>) {
        prefs.edit().putStringSet("sources_new_ids", ids.map(Int::toString).toSet()).apply()
    }

    fun seenNavigationNoticeIds(): Set<String> =
        prefs.getStringSet("seen_navigation_notice_ids", emptySet()).orEmpty()
            .filter { it.isNotBlank() }
            .toSet()

    fun saveSeenNavigationNoticeIds(ids: Set<String>) {
        prefs.edit().putStringSet("seen_navigation_notice_ids", ids.filter { it.isNotBlank() }.toSet()).apply()
    }

    fun sourceShowInFeed(sourceId: Int, defaultValue: Boolean): Boolean =
        prefs.getBoolean("source_${sourceId}_show_in_feed", defaultValue)

    fun saveSourceShowInFeed(sourceId: Int, value: Boolean) {
        prefs.edit().putBoolean("source_${sourceId}_show_in_feed", value).apply()
    }

    fun hasSourceShowInFeedOverride(sourceId: Int): Boolean =
        prefs.contains("source_${sourceId}_show_in_feed")

    fun clearSourceShowInFeedOverride(sourceId: Int) {
        prefs.edit().remove("source_${sourceId}_show_in_feed").apply()
    }

    fun sourceInAppNotifications(sourceId: Int): Boolean =
        prefs.getBoolean("source_${sourceId}_in_app_notifications", true)

    fun saveSourceInAppNotifications(sourceId: Int, value: Boolean) {
        prefs.edit().putBoolean("source_${sourceId}_in_app_notifications", value).apply()
    }

    fun sourcePushEnabled(sourceId: Int, defaultValue: Boolean): Boolean =
        prefs.getBoolean("source_${sourceId}_push_enabled", defaultValue)

    fun saveSourcePushEnabled(sourceId: Int, value: Boolean) {
        prefs.edit().putBoolean("source_${sourceId}_push_enabled", value).apply()
    }

    fun hasSourcePushEnabledOverride(sourceId: Int): Boolean =
        prefs.contains("source_${sourceId}_push_enabled")

    fun clearSourcePushEnabledOverride(sourceId: Int) {
        prefs.edit().remove("source_${sourceId}_push_enabled").apply()
    }

    fun sourceColorOverride(sourceId: Int): String? =
        prefs.getString("source_${sourceId}_color_override", null)
            ?.takeIf { it.isNotBlank() }

    fun saveSourceColorOverride(sourceId: Int, value: String?) {
        val editor = prefs.edit()
        if (value.isNullOrBlank()) editor.remove("source_${sourceId}_color_override")
        else editor.putString("source_${sourceId}_color_override", value)
        editor.apply()
    }
}
