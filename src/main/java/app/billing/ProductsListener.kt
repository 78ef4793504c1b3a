/*
 * Receives the loaded product details and whether every requested id came back.
 */
package app.billing

import com.android.billingclient.api.ProductDetails

interface ProductsListener {
    fun onProductsLoaded(success: Boolean, inAppDetails: List<ProductDetails>, subsDetails: List<ProductDetails>)
}
