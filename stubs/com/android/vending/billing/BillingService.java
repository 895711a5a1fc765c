/*
 * Stand-in for the Play Store's billing service: answers IInAppBillingService from its own state.
 * It sells the SKUs of its catalogue and answers unpaid: nothing is owned and a purchase flow ends
 * cancelled. Only test code sets it to paid; then a purchase is owned, signed with the service's
 * own key (whose public half is publicKey()), until it is consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class BillingService extends Service {
	static boolean paid = false;
	private static final Map<String, String> catalogue = new LinkedHashMap<>();
	static final Map<String, String[]> owned = new LinkedHashMap<>();
	private static KeyPair keys;
	private static String pendingSku, pendingPayload;

	static {
		catalogue.put("gold_bars_10", "0.99");
		catalogue.put("gold_bars_50", "3.99");
		catalogue.put("extra_moves", "0.49");
	}

	public static synchronized String publicKey() throws Exception {
		if (keys == null)
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/* Ends the pending purchase flow as its activity would: returns the result code and data. */
	public static synchronized Object[] finishPurchaseFlow() throws Exception {
		Intent data = new Intent();
		if (!paid || pendingSku == null) {
			data.putExtra("RESPONSE_CODE", 1);
			return new Object[] {Activity.RESULT_CANCELED, data};
		}
		String token = "token." + pendingSku + "." + System.nanoTime();
		String json = new JSONObject().put("orderId", "order." + token).put("productId", pendingSku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", pendingPayload).put("purchaseToken", token).toString();
		publicKey();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(json.getBytes("UTF-8"));
		String signature = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		owned.put(token, new String[] {pendingSku, json, signature});
		pendingSku = null;
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", json);
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return new Object[] {Activity.RESULT_OK, data};
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (catalogue.containsKey(sku))
					details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + catalogue.get(sku) + "\",\"title\":\"" + sku + "\"}");
			}
			Bundle b = response(0);
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			synchronized (BillingService.class) {
				if (!catalogue.containsKey(sku))
					return response(4);
				pendingSku = sku;
				pendingPayload = developerPayload;
			}
			Intent flow = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			Bundle b = response(0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, flow, PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
			synchronized (BillingService.class) {
				for (String[] p : owned.values()) {
					skus.add(p[0]);
					data.add(p[1]);
					signatures.add(p[2]);
				}
			}
			Bundle b = response(0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (BillingService.class) {
				return owned.remove(purchaseToken) != null ? 0 : 8;
			}
		}
	};

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
