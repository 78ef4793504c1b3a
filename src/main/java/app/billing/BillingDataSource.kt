/*
 * Wraps a Play Billing client for one activity. The constructor starts the connection, and a
 * successful setup loads subscription and in-app product details in parallel, then reports them to
 * a ProductsListener. launchPurchase looks the id up in those loaded lists, stores the chosen
 * product and the callback, and opens the billing flow. The outcome arrives in onPurchasesUpdated,
 * which acknowledges new purchases and routes the result to the stored PurchaseCallback. A
 * purchase can only start once the lists are loaded and while connected is true.
 */
package app.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingDataSource(
	private val activity: Activity, private val subSkuIds: List<String>, prodIds: List<String>, private val billingListener: ProductsListener
) : BillingClientStateListener, PurchasesUpdatedListener {

	/**
	 * Built with this object as the purchase listener, so every billing flow result lands in
	 * onPurchasesUpdated.
	 */
	private var billingClient: BillingClient = BillingClient
		.newBuilder(activity)
		.setListener(this)
		.enablePendingPurchases()
		.build()

	/**
	 * Replaced as a whole by queryProducts and empty until the first query finishes, so
	 * launchPurchase finds nothing before then.
	 */
	private var subsDetails: MutableList<ProductDetails> = mutableListOf()
	private var inAppDetails: MutableList<ProductDetails> = mutableListOf()
	private val productIds = prodIds
	/**
	 * Set only by the setup and disconnect callbacks; launchPurchase will not open a flow while
	 * this is false.
	 */
	private var connected: Boolean = false
	/**
	 * The product of the most recently launched flow; onPurchasesUpdated reports success only for
	 * a purchase whose products contain its id.
	 */
	private var selectedProduct: ProductDetails? = null
	private var purchaseCallback: PurchaseCallback? = null

	init {
		billingClient.startConnection(this)
	}

	/**
	 * Products are queried only after a successful setup; a failed setup leaves connected false
	 * and both lists empty.
	 */
	override fun onBillingSetupFinished(billingResult: BillingResult) {
		if (billingResult.responseCode == BillingResponseCode.OK) {
			Log.e("BillingSet" , "Finis")
			connected = true
			queryProducts()
		}
	}

	override fun onBillingServiceDisconnected() {
		Log.e("BillingSet" , "Disconnected")
		connected = false
	}

	override fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?) {
		// ITEM_ALREADY_OWNED counts as success even when the list is null.
		if (result.responseCode == BillingResponseCode.OK && list != null || result.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
			list?.filter { it.purchaseState == 1 }?.forEach { purch ->
				if (!purch.isAcknowledged) {
					val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purch.purchaseToken).build()
					billingClient.acknowledgePurchase(acknowledgePurchaseParams) {
						onPurchaseConsumed(it)
					}
				}
			}

			// Copied to a local val so the non-null check holds inside the lambda below.
			val product = selectedProduct
			// For example, an OK result whose purchased entries hold only other product ids gives
			// false, and the else branch calls onError.
			val purchased = result.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED ||
				(product != null && list?.any { it.purchaseState == Purchase.PurchaseState.PURCHASED && it.products.contains(product.productId) } == true)
			if (purchased && product != null) {
				purchaseCallback?.onPurchased(product)
				// Only a fresh OK purchase is logged to analytics, as an event named "sub_" plus
				// the product id; an already owned item is not.
				if(result.responseCode == BillingResponseCode.OK){
					val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
					firebaseAnalytics.logEvent("sub_" + product.productId,null)
				}
			} else {
				purchaseCallback?.onError()
			}
		} else if (result.responseCode == BillingResponseCode.USER_CANCELED ) {
			purchaseCallback?.onCanceled()
		}else{
			purchaseCallback?.onError()
		}
	}

	// The acknowledgement result is ignored.
	private fun onPurchaseConsumed(billingResult: BillingResult) {
	}

	/**
	 * Subscriptions are searched first, so an id present in both lists is bought as a
	 * subscription.
	 */
	fun launchPurchase(productID: String, cb: PurchaseCallback) {
		purchaseCallback = cb
		var typeProduct = "subs"
		var productDetail = subsDetails.firstOrNull { it.productId == productID }
		if(productDetail == null){
			productDetail = inAppDetails.firstOrNull { it.productId == productID }
			if(productDetail != null){
				typeProduct = "inapp"
			}
		}
		// A known product while disconnected is reported as canceled, and an unknown id as not
		// found whatever the connection state.
		if (productDetail != null && connected) {
			selectedProduct = productDetail
			val productDetailsParamsList = listOf(
				BillingFlowParams.ProductDetailsParams.newBuilder()
					.setProductDetails(productDetail)
					// Subscriptions are bought through their first offer
					.let { if(typeProduct != "inapp") it.setOfferToken(productDetail.subscriptionOfferDetails!!.first().offerToken) else it }
					.build()
			)
			val billingFlowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(productDetailsParamsList)
				.build()
			billingClient.launchBillingFlow(activity, billingFlowParams)
		} else {
			selectedProduct = null
			if(productDetail == null){
				purchaseCallback!!.onProductNotFound()
			}else{
				purchaseCallback!!.onCanceled()
			}
		}
	}

	/**
	 * Returns an empty list without querying when no in-app ids were given; otherwise it sends one
	 * query for all ids, and the result list may be null.
	 */
	suspend fun queryInAppDetails(): List<ProductDetails>? {
		if (productIds.isEmpty()) return mutableListOf()
		val products = productIds.map {
			QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType("inapp").build()
		}
		val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
		return withContext(Dispatchers.IO) {
			billingClient.queryProductDetails(params).productDetailsList
		}
	}

	suspend fun querySubDetails(): List<ProductDetails>? {
		if (subSkuIds.isEmpty()) return mutableListOf()
		val products = subSkuIds.map {
			QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType("subs").build()
		}
		val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
		return withContext(Dispatchers.IO) {
			billingClient.queryProductDetails(params).productDetailsList
		}
	}

	private fun queryProducts() {
		GlobalScope.launch {
			coroutineScope {
				val subsDetailsDeferred = async { querySubDetails() }
				val inAppDetailsDeferred = async { queryInAppDetails() }
				// A null result becomes an empty list, so the listener always receives non-null
				// lists.
				subsDetails = (subsDetailsDeferred.await() ?: mutableListOf()) as MutableList<ProductDetails>
				inAppDetails = (inAppDetailsDeferred.await() ?: mutableListOf()) as MutableList<ProductDetails>
			}

			// Success means every requested id came back. For example, 2 in-app and 3 subscription
			// ids need 5 details in total; a missing one gives false, but the partial lists are
			// still delivered.
			val success = inAppDetails.size + subsDetails.size == productIds.size + subSkuIds.size
			billingListener.onProductsLoaded(success, inAppDetails, subsDetails)
		}
	}

	/**
	 * Reruns the same parallel query and listener report.
	 */
	fun refreshProducts(){
		queryProducts()
	}

}
