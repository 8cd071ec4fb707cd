/*
 * Holds operator details, support contact strings, support categories and legal documents together
 * as one value.
 */
package ru.syritix.app.data

data class PublicAppInfo(
    val operator: OperatorInfo,
    val supportEmail: String,
    val supportPhone: String,
    val supportCategories: List<SupportCategoryInfo>,
    val documents: List<LegalDocumentInfo>
)
