/*
 * Talks to the Play billing service (in-app billing API version 3): binds it, checks support, and
 * runs SKU queries, purchase queries, the purchase flow and consumption, verifying each purchase's
 * signature with the app's base64 public key. Listeners are called on a worker thread, except for
 * setup and the purchase flow, which finish on the thread that delivers the binding or the result.
 */
package com.king.store.billingutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Holds at most one bound billing service in mService, set on connect and cleared on disconnect or
 * dispose. Queries and the purchase flow report BILLING_UNAVAILABLE "Not set up" while it is null.
 * A pending purchase flow is tracked by mRequestCode and mPurchaseListener, and launching another
 * replaces both.
 */
public class IabHelper {
	/**
	 * These are codes the billing service returns, and 0 is the only one IabResult.isSuccess
	 * accepts.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/**
	 * The negative codes are this helper's own outcomes, set only inside this class.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	public static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Passed on every service call, including the isBillingSupported check.
	 */
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QuerySkuDetailsFinishedListener { void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> skuDetails); }
	public interface QueryPurchasesFinishedListener { void onQueryPurchasesFinished(IabResult result, List<Purchase> purchases); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code of the pending purchase flow, which handleActivityResult compares with each
	 * incoming result.
	 */
	private int mRequestCode;
	/**
	 * Non-null only while a purchase flow awaits its result, and cleared as soon as that result is
	 * handled.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The application context is used for binding, so no single activity is held.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Only 0 gets a name, and every other code prints as its number, so -1003 gives "-1003".
	 */
	public static String getResponseDesc(int code) {
		return code == 0 ? "OK" : String.valueOf(code);
	}

	/**
	 * Binds the Play Store billing service. If binding fails, the listener is called at once with
	 * BILLING_UNAVAILABLE. Otherwise it is called from onServiceConnected with the
	 * isBillingSupported answer, so a service answer of 3 gives a non-success result.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls report "Not set up" until the service connects again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// A null stub counts as billing unavailable, and any exception from the
					// support check becomes IABHELPER_REMOTE_EXCEPTION.
					response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Pins the intent to the Play Store package, since bindService needs an explicit target.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	/**
	 * Unbinds, then forgets the service and any pending purchase listener. A purchase result
	 * arriving after this makes handleActivityResult return false.
	 */
	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}

	/**
	 * One service call run off the caller's thread. It returns the result and appends any parsed
	 * items to out.
	 */
	private interface Job { IabResult run(List<Object> out) throws Exception; }

	/**
	 * Starts a new thread per call. A null service, a JSONException or any other Exception is
	 * turned into an IabResult, so cb.done runs on that thread with whatever out holds.
	 */
	private void runAsync(final Job job, final Callback cb) {
		new Thread(new Runnable() {
			public void run() {
				List<Object> out = new ArrayList<>();
				IabResult result;
				try {
					// mService is read on the worker thread, and a null there skips the job
					// entirely.
					result = mService == null ? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Not set up") : job.run(out);
				} catch (JSONException e) {
					// Parse errors from SkuDetails or Purchase become BAD_RESPONSE. This catch has
					// to come before the general Exception one.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON: " + e.getMessage());
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Service call failed: " + e);
				}
				logDebug(result.toString());
				cb.done(result, out);
			}
		}).start();
	}

	private interface Callback { void done(IabResult result, List<Object> out); }

	/**
	 * Asks for details of all given SKUs in one service call. On success the listener gets them in
	 * DETAILS_LIST order; on any error, including one bad JSON entry, it gets null.
	 */
	@SuppressWarnings("unchecked")
	public void querySkuDetailsAsync(final List<String> skus, final QuerySkuDetailsFinishedListener listener) {
		runAsync(new Job() {
			public IabResult run(List<Object> out) throws Exception {
				Bundle query = new Bundle();
				// The Bundle key takes an ArrayList, so the list is copied into one.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
				Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
				int response = getResponseCode(details);
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "getSkuDetails");
				for (String json : details.getStringArrayList("DETAILS_LIST"))
					out.add(new SkuDetails(json));
				return new IabResult(response, "getSkuDetails");
			}
		}, new Callback() {
			public void done(IabResult result, List<Object> out) {
				// The raw list is cast through List<?>, and it holds only SkuDetails because only
				// the job adds to it.
				listener.onQuerySkuDetailsFinished(result, result.isSuccess() ? (List<SkuDetails>) (List<?>) out : null);
			}
		});
	}

	/**
	 * Fetches owned in-app purchases page by page and keeps only those whose signature verifies.
	 * An error response on any page discards earlier pages, and the listener gets null.
	 */
	@SuppressWarnings("unchecked")
	public void queryPurchasesAsync(final QueryPurchasesFinishedListener listener) {
		runAsync(new Job() {
			public IabResult run(List<Object> out) throws Exception {
				String continuationToken = null;
				do {
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
					int response = getResponseCode(owned);
					if (response != BILLING_RESPONSE_RESULT_OK)
						return new IabResult(response, "getPurchases");
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The data and signature lists are parallel: entry i of one belongs to entry i
					// of the other.
					for (int i = 0; i < data.size(); i++) {
						// A purchase that fails verification is left out with only a debug log, so
						// the list holds verified purchases.
						if (verifyPurchase(data.get(i), signatures.get(i)))
							out.add(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
						else
							logDebug("Purchase signature verification failed: " + data.get(i));
					}
					// A null or empty token ends the loop, and any other token is sent back to
					// fetch the next page.
					continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
				} while (!TextUtils.isEmpty(continuationToken));
				return new IabResult(BILLING_RESPONSE_RESULT_OK, "getPurchases");
			}
		}, new Callback() {
			public void done(IabResult result, List<Object> out) {
				listener.onQueryPurchasesFinished(result, result.isSuccess() ? (List<Purchase>) (List<?>) out : null);
			}
		});
	}

	/**
	 * Gets a buy intent and starts it for result on act, sending extraData along with the request.
	 * On success it returns without calling the listener, which handleActivityResult calls later.
	 * Any failure calls the listener at once with a null purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			if (mService == null) {
				result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Not set up");
			} else {
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
				int response = getResponseCode(buyIntentBundle);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// Both are set before the intent starts, because handleActivityResult ignores
					// results when they are missing.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				result = new IabResult(response, "Unable to buy item");
			}
		} catch (Exception e) {
			// Any exception here, including a remote one from getBuyIntent, is reported as
			// SEND_INTENT_FAILED.
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
		}
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Returns false for results that are not the pending flow's, so the caller can route them
	 * elsewhere. Otherwise it takes the pending listener and reports exactly one outcome. For
	 * example, RESULT_OK with code 0 and verified data gives success, and RESULT_CANCELED gives
	 * -1005.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the callback, so a listener that starts a new flow is not overwritten
		// afterwards.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result"), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK here, through getResponseCode.
		int responseCode = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || signature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Purchase data missing"), null);
				return true;
			}
			try {
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
				if (!verifyPurchase(purchaseData, signature)) {
					// The parsed purchase is still handed over alongside the verification failure.
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), purchase);
					return true;
				}
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// The activity returned OK but the service code was not 0, so that code is passed
			// through.
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item"), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response"), null);
		}
		return true;
	}

	/**
	 * Consumes on a worker thread. An empty token fails with BAD_RESPONSE before any service call;
	 * otherwise the service's int code becomes the result.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		runAsync(new Job() {
			public IabResult run(List<Object> out) throws Exception {
				if (TextUtils.isEmpty(purchase.getToken()))
					return new IabResult(IABHELPER_BAD_RESPONSE, "No token in purchase " + purchase.getSku());
				int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				return new IabResult(response, "Consume " + purchase.getSku());
			}
		}, new Callback() {
			public void done(IabResult result, List<Object> out) {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * Reads RESPONSE_CODE. A null bundle or a missing key counts as OK, an Integer or Long is used
	 * as its value (a Long is narrowed to int), and any other type is a bad response. For example,
	 * Long 6 gives 6.
	 */
	private static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Integer)
			return (Integer) o;
		if (o instanceof Long)
			return (int) (long) (Long) o;
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Rebuilds the RSA key from the base64 X.509 string on every call and checks a SHA1withRSA
	 * signature over the UTF-8 purchase JSON. Any exception, such as a malformed key or signature,
	 * counts as not verified.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}
}
