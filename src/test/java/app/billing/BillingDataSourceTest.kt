/*
 * Checks BillingDataSource against the billing client present here. That client connects at once,
 * answers one product for each id asked, and ends every purchase flow as cancelled by the user.
 * create() gives each test a fresh activity and data source. Product loads go to a blocking queue
 * so tests can wait for them, and callback outcomes are recorded as strings in order. ShadowLog
 * tags show acknowledgements and analytics events.
 */
package app.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BillingDataSourceTest {
    /**
     * A blocking queue because the product query is a suspend call that may report from another
     * thread.
     */
    private val loaded = LinkedBlockingQueue<Triple<Boolean, List<String>, List<String>>>()
    private val outcomes = mutableListOf<String>()
    private lateinit var billing: BillingDataSource

    private val callback = object : PurchaseCallback {
        override fun onPurchased(productDetails: ProductDetails) { outcomes.add("purchased ${productDetails.productId}") }
        override fun onCanceled() { outcomes.add("canceled") }
        override fun onError() { outcomes.add("error") }
        override fun onProductNotFound() { outcomes.add("not found") }
    }

    @Before
    fun create() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Second argument is the subscriptions and third the in-app products, matching the Triple
        // order asserted below.
        billing = BillingDataSource(activity, listOf("premium_month"), listOf("remove_ads"), object : ProductsListener {
            override fun onProductsLoaded(success: Boolean, inAppDetails: List<ProductDetails>, subsDetails: List<ProductDetails>) {
                loaded.add(Triple(success, inAppDetails.map { it.productId }, subsDetails.map { it.productId }))
            }
        })
    }

    /**
     * Null after 10 s without a load, which makes the equality assertions fail instead of hanging.
     */
    private fun awaitProducts() = loaded.poll(10, TimeUnit.SECONDS)

    @Test
    fun productsAreLoadedOnConnectionAndOnRefresh() {
        assertEquals(Triple(true, listOf("remove_ads"), listOf("premium_month")), awaitProducts())
        billing.refreshProducts()
        // A refresh reports the same products a second time.
        assertEquals(Triple(true, listOf("remove_ads"), listOf("premium_month")), awaitProducts())
    }

    @Test
    fun launchPurchaseEndsAsTheStoreAnswers() {
        awaitProducts()
        billing.launchPurchase("premium_month", callback)
        billing.launchPurchase("remove_ads", callback)
        assertEquals(listOf("canceled", "canceled"), outcomes)
    }

    @Test
    fun purchaseUpdatesAcknowledgeAndReportTheOutcomeForTheSelectedProduct() {
        awaitProducts()
        billing.launchPurchase("premium_month", callback)
        // Drops the canceled outcome from launching, keeping premium_month as the selected
        // product.
        outcomes.clear()
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.OK),
            mutableListOf(Purchase("token-1", listOf("premium_month"), Purchase.PurchaseState.PURCHASED, false)))
        // Owned already while premium_month is selected, so this too reports purchased.
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        // State 2 instead of PURCHASED reports error and is not acknowledged, as the
        // acknowledgement log shows.
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(Purchase("token-2", listOf("premium_month"), 2, false)))
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.ERROR), null)
        assertEquals(listOf("purchased premium_month", "purchased premium_month", "error", "canceled", "error"), outcomes)
        assertEquals(listOf("acknowledged token-1"), ShadowLog.getLogsForTag("BillingClient").map { it.msg })
        // Exactly one analytics entry, although two outcomes were purchases.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").single().msg.startsWith("event sub_premium_month"))
    }

    @Test
    fun launchPurchaseOfAnUnknownIdIsNotFoundAndWithoutConnectionIsCanceled() {
        awaitProducts()
        billing.launchPurchase("lifetime", callback)
        // After the disconnect, the next launch reports canceled rather than reaching the store.
        billing.onBillingServiceDisconnected()
        billing.launchPurchase("premium_month", callback)
        // No product was selected, so even an owned item is an error.
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        assertEquals(listOf("not found", "canceled", "error"), outcomes)
    }
}
