/*
 * Reports how a purchase started by launchPurchase ended, one method per outcome.
 */
package app.billing

import com.android.billingclient.api.ProductDetails

interface PurchaseCallback {
    fun onPurchased(productDetails: ProductDetails)
    fun onCanceled()
    fun onError()
    fun onProductNotFound()
}
