// Stand-in for the billing-ktx suspend functions of the Google Play Billing library: each awaits
// the matching asynchronous call of the BillingClient stand-in.
package com.android.billingclient.api

import kotlinx.coroutines.CompletableDeferred

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class PurchaseHistoryResult(val billingResult: BillingResult, val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
    val deferred = CompletableDeferred<SkuDetailsResult>()
    querySkuDetailsAsync(params) { result, list -> deferred.complete(SkuDetailsResult(result, list)) }
    return deferred.await()
}

suspend fun BillingClient.queryPurchasesAsync(skuType: String): PurchasesResult {
    val deferred = CompletableDeferred<PurchasesResult>()
    queryPurchasesAsync(skuType) { result, list -> deferred.complete(PurchasesResult(result, list)) }
    return deferred.await()
}

suspend fun BillingClient.queryPurchaseHistory(skuType: String): PurchaseHistoryResult {
    val deferred = CompletableDeferred<PurchaseHistoryResult>()
    queryPurchaseHistoryAsync(skuType) { result, list -> deferred.complete(PurchaseHistoryResult(result, list)) }
    return deferred.await()
}

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    val deferred = CompletableDeferred<ConsumeResult>()
    consumeAsync(params) { result, token -> deferred.complete(ConsumeResult(result, token)) }
    return deferred.await()
}
