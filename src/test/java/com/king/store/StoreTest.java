package com.king.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.Paid;
import com.king.diamonddiariessaga.Host;
import com.king.diamonddiariessaga.MainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private MainActivity activity;
	private GooglePlayIABv3Lib store;

	@After
	public void unpaid() { Paid.set(false); }

	private String call(String prefix) throws Exception {
		Host.await(() -> {
			store.update();
			return Host.calls.stream().anyMatch(c -> c.startsWith(prefix));
		});
		String found = Host.calls.stream().filter(c -> c.startsWith(prefix)).findFirst().orElse(null);
		Host.calls.remove(found);
		return found;
	}

	private void start() throws Exception {
		activity = Host.start(null).get();
		store = new GooglePlayIABv3Lib(1L, BillingService.publicKey());
		assertEquals("onSetupFinished 0 0", call("onSetupFinished"));
	}

	private Intent finishFlow(boolean tamper) throws Exception {
		Object[] result = BillingService.finishPurchaseFlow();
		Intent data = (Intent) result[1];
		if (tamper)
			data.putExtra("INAPP_DATA_SIGNATURE", "AAAA");
		ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 20001),
				ClassParameter.from(int.class, (Integer) result[0]), ClassParameter.from(Intent.class, data));
		return data;
	}

	@Test
	public void unpaidStoreQueriesAndPurchaseReachNativeSideOnUpdate() throws Exception {
		start();
		store.querySkuDetails(new String[] {"gold_bars_10", "unknown"});
		assertEquals("onQuerySkuDetailsFinished 0 1", call("onQuerySkuDetailsFinished"));
		store.queryPurchases();
		assertEquals("onQueryPurchasesFinished 0 0", call("onQueryPurchasesFinished"));
		store.purchase("gold_bars_10", "payload");
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		finishFlow(false);
		assertEquals("onPurchaseFinished 1 null", call("onPurchaseFinished"));
		store.consume("{not json", "sig");
		assertEquals("onConsumeFinished 6 null", call("onConsumeFinished"));
		store.destroy();
	}

	@Test
	public void paidPurchaseIsOwnedVerifiedAndConsumed() throws Exception {
		Paid.set(true);
		start();
		store.purchase("gold_bars_50", "payload");
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Intent bought = finishFlow(false);
		assertEquals("onPurchaseFinished 0 gold_bars_50", call("onPurchaseFinished"));
		store.queryPurchases();
		assertEquals("onQueryPurchasesFinished 0 1", call("onQueryPurchasesFinished"));
		store.consume(bought.getStringExtra("INAPP_PURCHASE_DATA"), bought.getStringExtra("INAPP_DATA_SIGNATURE"));
		assertEquals("onConsumeFinished 0 gold_bars_50", call("onConsumeFinished"));
		store.queryPurchases();
		assertEquals("onQueryPurchasesFinished 0 0", call("onQueryPurchasesFinished"));

		store.purchase("extra_moves", "payload");
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		finishFlow(true);
		assertEquals("onPurchaseFinished 6 extra_moves", call("onPurchaseFinished"));
	}

	@Test
	public void callbacksWaitForUpdateAndRunInOrder() throws Exception {
		start();
		store.queryPurchases();
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Thread.sleep(300);
		assertTrue(Host.calls.isEmpty());
		store.update();
		assertEquals(List.of("onQueryPurchasesFinished 0 0", "onPurchasesUpdated"), Host.calls);
	}
}
