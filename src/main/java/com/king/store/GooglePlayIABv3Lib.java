/*
 * Bridges an IabHelper billing helper to native methods and delivers its asynchronous results to
 * native code through a queue. Each public request (querySkuDetails, queryPurchases, purchase,
 * consume) is posted to the activity's UI thread, where it calls the helper. Each helper listener
 * turns its IabResult into a compact code and adds a Runnable to a concurrent queue. Nothing
 * reaches native code until update() drains that queue, so the caller chooses the thread that
 * native callbacks run on. The constructor hooks activity results and the purchases-updated
 * broadcast, then starts helper setup, and destroy() undoes the listener, receiver and helper.
 */
package com.king.store;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;
import com.king.store.billingutil.IabHelper;
import com.king.store.billingutil.IabResult;
import com.king.store.billingutil.Purchase;
import com.king.store.billingutil.SkuDetails;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

public class GooglePlayIABv3Lib {

	/**
	 * Passed to launchPurchaseFlow. The activity-result listener forwards only results carrying
	 * this code, so results of other activities never reach the helper.
	 */
	private static final int REQUEST_CODE = 20001;
	
	public static final String TAG = GooglePlayIABv3Lib.class.getName();

	private long mStoreAndroidObject = 0;
	private Activity mMainActivity;
	private String mBase64PublicKey;
	private IabHelper mHelper;
	private IabBroadcastReceiver mPurchasesUpdatedReceiver;
	private ActivityHelper.ActivityResultListener mActivityResultListener;
	/**
	 * Helper listeners and the broadcast receiver add to this queue, possibly from other threads,
	 * and update() drains it. The concurrent queue needs no locking and keeps callbacks in the
	 * order they were added.
	 */
	private Queue<Runnable> mMainThreadCallbacks;

	
	public GooglePlayIABv3Lib(long storeAndroidObject, String base64PublicKey) {
		
		mStoreAndroidObject = storeAndroidObject;
		mBase64PublicKey = base64PublicKey;
		mMainThreadCallbacks = new ConcurrentLinkedQueue<>();

		ActivityHelper activityHelper = ActivityHelper.getInstance();
		mMainActivity = activityHelper.getActivity();
		
		// The listener reads mHelper when each result arrives, and destroy() removes it again.
		mActivityResultListener = new ActivityHelper.ActivityResultListener() {

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {

				Logging.logInfo(TAG, "GooglePlayIABv3Lib onGameActivityResult(" + requestCode + "," + resultCode + "," + data);
				
				if(mHelper != null 
					&& requestCode == REQUEST_CODE){
					mHelper.handleActivityResult(requestCode, resultCode, data);
				}
			}
		};
		activityHelper.addActivityResultListener(mActivityResultListener);

		mPurchasesUpdatedReceiver = new IabBroadcastReceiver(mPurchasesUpdatedListener);
		IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		// The receiver is registered on the activity, and destroy() unregisters it from the same
		// activity.
		mMainActivity.registerReceiver(mPurchasesUpdatedReceiver, broadcastFilter);
		// Setup completion is queued like every other result, so onSetupFinished runs only on a
		// later update() call.
		startBillingHelper();		
	}

	private static int getResultCode(IabResult result) {
		// Responses 0..8 pass through; -1005 maps to 1, anything else to 6
		if ((result.getResponse() < 0) || (result.getResponse() > 8)) {
			// For example, a response of 3 stays 3, -1005 gives 1, and both -1002 and 9 give 6.
			if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
				return IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED;
			else
				return IabHelper.BILLING_RESPONSE_RESULT_ERROR;
		} else {
			return result.getResponse();
		}
	}

	public void update() {
		// Runs the queued native callbacks on the thread that calls update()
		while (true) {
			// poll() returns null once the queue is empty. A callback added by another thread
			// while this loop runs is picked up in the same call.
			Runnable cb = mMainThreadCallbacks.poll();
			if (cb == null)
				break;

			cb.run();
		}
	}

	private void startBillingHelper() {
		// Every request method checks mHelper for null because destroy() clears it.
		mHelper = new IabHelper(mMainActivity, mBase64PublicKey);
		mHelper.enableDebugLogging(true, TAG);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				final int responseCode = getResultCode(result);
				// Both the mapped code and the raw response go to native code, so the exact helper
				// response behind a mapped 6 is still visible.
				final int rawResponseCode = result.getResponse();

				Logging.logInfo(TAG, "Iab setup finished. " + result.isSuccess() + ": " + rawResponseCode);

				mMainThreadCallbacks.add(new Runnable() {
					@Override
					public void run() {
						onSetupFinished(responseCode, rawResponseCode);
					}
				});
			}
		});
	}

	/**
	 * These are implemented in native code and called only from Runnables that update() drains.
	 */
	private native void onConsumeFinished(int responseCode, Purchase purchase);
	private native void onSetupFinished(int resultCode, int rawResultCode);
	private native void onQuerySkuDetailsFinished(int responseCode, SkuDetails[] skuDetails);
	private native void onQueryPurchasesFinished(int responseCode, Purchase[] purchases);
	private native void onPurchaseFinished(int responseCode, Purchase purchase);
	private native void onPurchasesUpdated();

	private IabHelper.QuerySkuDetailsFinishedListener mQuerySkuDetailsFinishedListener = new IabHelper.QuerySkuDetailsFinishedListener() {
		@Override
		public void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> skuDetailsList) {
            Logging.logInfo(TAG, "onQuerySkuDetailsFinished(" + result.getResponse() + ", " + (skuDetailsList != null ? skuDetailsList.size() : "") + ")");

			final int responseCode = getResultCode(result);

			// A null list from the helper is passed on as a null array, not an empty one.
			final SkuDetails[] skuDetails = skuDetailsList != null ? skuDetailsList.toArray(new SkuDetails[0]) : null;

			mMainThreadCallbacks.add(new Runnable() {
				@Override
				public void run() {
					GooglePlayIABv3Lib.this.onQuerySkuDetailsFinished(responseCode, skuDetails);
				}
			});
		}
	};

	/**
	 * The helper call runs on the UI thread. Its result returns through
	 * mQuerySkuDetailsFinishedListener and reaches native code on the next update().
	 */
	public void querySkuDetails(final String[] skuIds){

		mMainActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				Logging.logInfo(TAG, "GooglePlayIABv3Lib querySkuDetails(" + skuIds.length + ")");
				if (mHelper != null) {
					mHelper.querySkuDetailsAsync(Arrays.asList(skuIds), mQuerySkuDetailsFinishedListener);
				} else {
					Logging.logError(TAG, "GooglePlayIABv3Lib querySkuDetails mHelper == null");
				}
			}
		});
	}

	// Listener that's called when the purchases-updated broadcast is received
	private IabBroadcastReceiver.IabBroadcastListener mPurchasesUpdatedListener = new IabBroadcastReceiver.IabBroadcastListener() {
		@Override
		public void receivedBroadcast() {
			Logging.logInfo(TAG, "IabBroadcastListener.receivedBroadcast");
			// Only a signal is queued. No data from the broadcast intent is passed along.
			mMainThreadCallbacks.add(new Runnable() {
				@Override
				public void run() {
					onPurchasesUpdated();
				}
			});
		}
	};

	private IabHelper.QueryPurchasesFinishedListener mQueryPurchasesFinishedListener = new IabHelper.QueryPurchasesFinishedListener() {
		@Override
		public void onQueryPurchasesFinished(IabResult result, List<Purchase> purchases) {
            Logging.logInfo(TAG, "onQueryInventoryFinished(" + result.getResponse() + ", " + (purchases != null ? purchases.size() : "") + ")");

			final int responseCode = getResultCode(result);

			final Purchase[] purchasesArr = purchases != null ? purchases.toArray(new Purchase[0]) : null;

			mMainThreadCallbacks.add(new Runnable() {
				@Override
				public void run() {
					GooglePlayIABv3Lib.this.onQueryPurchasesFinished(responseCode, purchasesArr);
				}
			});
		}
	};

	/**
	 * Results return through mQueryPurchasesFinishedListener, which queues them for update() in
	 * the same way as the SKU query.
	 */
	public void queryPurchases(){
		mMainActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mHelper != null) {
					mHelper.queryPurchasesAsync(mQueryPurchasesFinishedListener);
				} else {
					Logging.logError(TAG, "GooglePlayIABv3Lib queryPurchasesAsync mHelper == null");
				}
			}
		});
	}

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			Logging.logInfo(TAG, "onIabPurchaseFinished(" + result.getResponse() + ", ...)");

			final int responseCode = getResultCode(result);

			mMainThreadCallbacks.add(new Runnable() {
				@Override
				public void run() {
					onPurchaseFinished(responseCode, purchase);
				}
			});
		}
	};

	/**
	 * The result comes back through the activity-result listener registered in the constructor.
	 * That listener forwards it to the helper, which then calls mPurchaseFinishedListener.
	 */
	public void purchase(final String productId, final String extraData){

		mMainActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if (mHelper != null) {
					mHelper.launchPurchaseFlow(mMainActivity, productId, REQUEST_CODE, mPurchaseFinishedListener, extraData);
				} else {
					Logging.logError(TAG, "GooglePlayIABv3Lib purchase mHelper == null");
				}
			}
		});

	}

	public void consume(final String purchaseInfo, final String signature){

		mMainActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					if (mHelper != null) {
						// The purchase is rebuilt as an "inapp" item from its JSON and signature.
						// Malformed JSON throws JSONException before the helper is called.
						Purchase purchase = new Purchase("inapp", purchaseInfo, signature);
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} else {
						Logging.logError(TAG, "GooglePlayIABv3Lib consume mHelper == null");
					}
				} catch (JSONException e) {
					Logging.logException("Error parsing json purchase info", e);
					// After a parse failure, native code still gets a completion, with code 6 and
					// a null purchase. Code 6 is the same value getResultCode uses for responses
					// it does not map.
					mMainThreadCallbacks.add(new Runnable() {
						@Override
						public void run() {
							onConsumeFinished(IabHelper.BILLING_RESPONSE_RESULT_ERROR, null);
						}
					});
				}
			}
		});
	}

	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, IabResult result) {
			Logging.logInfo(TAG, "onConsumeFinished(..., " + result.getResponse() + ")");

			// Every helper result goes through the same mapping, so native code sees one set of
			// codes across setup, query, purchase and consume.
			final int responseCode = getResultCode(result);

			mMainThreadCallbacks.add(new Runnable() {
				@Override
				public void run() {
					GooglePlayIABv3Lib.this.onConsumeFinished(responseCode, purchase);
				}
			});
		}
	};

	/**
	 * The callback queue is not cleared here, so a later update() can still deliver results queued
	 * before destroy().
	 */
	public void destroy(){
		
		ActivityHelper.getInstance().removeActivityResultListener(mActivityResultListener);
		mMainActivity.unregisterReceiver(mPurchasesUpdatedReceiver);
		mPurchasesUpdatedReceiver = null;
		
        if (mHelper != null) { 
        	mHelper.dispose(); 
        	mHelper = null; 
        }
	}
    
	/**
	 * Every received broadcast is forwarded to the listener, and the intent's contents are
	 * ignored.
	 */
	private static class IabBroadcastReceiver extends BroadcastReceiver {

	    public interface IabBroadcastListener {
	        void receivedBroadcast();
	    }

	    private final IabBroadcastListener mListener;

	    public IabBroadcastReceiver(IabBroadcastListener listener) {
	        mListener = listener;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (mListener != null) {
	            mListener.receivedBroadcast();
	        }
	    }
	}
}
