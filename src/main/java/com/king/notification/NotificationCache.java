/*
 * The ids of the push notifications that are shown, kept in app storage between runs of the push
 * service.
 */
package com.king.notification;

import android.content.Context;

import com.king.logging.Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

public class NotificationCache {
	private static final String FILE_NAME = "notification_cache";
	/**
	 * In-memory ids, guarded by the class lock. add allows duplicates, and remove drops only the
	 * first match.
	 */
	private static final Queue<Integer> queue = new ArrayDeque<>();

	/**
	 * Returns a copy, so callers can iterate it while the cache keeps changing.
	 */
	public static synchronized Queue<Integer> getQueue() { return new ArrayDeque<>(queue); }

	public static synchronized void add(int id) { queue.add(id); }

	public static synchronized boolean remove(int id) { return queue.remove(id); }

	/**
	 * Replaces memory with the file, which holds an int count followed by that many int ids. A
	 * missing or truncated file is only logged, and any ids read before the failure stay in
	 * memory.
	 */
	public static synchronized void deserializeQueue(Context context) {
		queue.clear();
		try (DataInputStream in = new DataInputStream(context.openFileInput(FILE_NAME))) {
			for (int n = in.readInt(); n > 0; n--)
				queue.add(in.readInt());
		} catch (IOException e) {
			Logging.logInfo("NotificationCache", "No cache read: " + e);
		}
	}

	/**
	 * Overwrites the file in the same count-then-ids layout, and write failures are only logged.
	 */
	public static synchronized void serializeQueue(Context context) {
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))) {
			out.writeInt(queue.size());
			for (int id : queue)
				out.writeInt(id);
		} catch (IOException e) {
			Logging.logException("NotificationCache write failed", e);
		}
	}
}
