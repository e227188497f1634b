/*
 * Singleton publish/subscribe hub that maps integer event ids to lists of weakly held listeners.
 * register adds a listener once per id and removeListener takes it out. dispatch posts a task to
 * the main looper that calls each live listener with the id and payload. Because references are
 * weak, a listener held by nothing else can be collected and then stops getting events, so callers
 * must keep their own reference.
 */
package com.nordaza.ads.commonlib.ad;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 广告事件调度器
 */

public class AdEventDispatcher {

	public interface Listener {
		void onEvent(int eventId, Object obj);
	}

	private static AdEventDispatcher instance = null;
	/**
	 * Copy-on-write lists let removeListener remove entries while iterating without a
	 * ConcurrentModificationException.
	 */
	private SparseArray<CopyOnWriteArrayList<WeakReference<Listener>>> listeners = new SparseArray<>();
	/**
	 * Bound to the main looper, so every onEvent runs on the UI thread whatever thread called
	 * dispatch.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	public boolean enabled = false;

	public static AdEventDispatcher getInstance() {
		if (instance == null) {
			instance = new AdEventDispatcher();
		}
		return instance;
	}

	public void reset() {
		listeners.clear();
	}

	/**
	 * 注册监听事件
	 *
	 * @param listener 事件监听器
	 * @param eventId  事件ID
	 */
	public void register(Listener listener, int eventId) {
		CopyOnWriteArrayList<WeakReference<Listener>> list = listeners.get(eventId);
		if (list == null) {
			list = new CopyOnWriteArrayList<>();
			list.add(new WeakReference<>(listener));
			listeners.put(eventId, list);
		} else {
			// Matches by identity, so a distinct but equal listener object is added again; cleared
			// references are skipped, not removed.
			for (WeakReference<Listener> reference : list) {
				if (reference != null && reference.get() != null) {
					if (reference.get() == listener) {
						// 已注册过，不再重复添加
						return;
					}
				}
			}

			list.add(new WeakReference<>(listener));
		}
	}

	/**
	 * 取消注册事件
	 *
	 * @param listener 事件监听器
	 * @param eventId  事件ID
	 */
	public void removeListener(Listener listener, int eventId) {
		CopyOnWriteArrayList<WeakReference<Listener>> list = listeners.get(eventId);
		if (list == null) {
			return;
		}
		for (WeakReference<Listener> reference : list) {
			if (reference != null && reference.get() != null) {
				if (reference.get() == listener) {
					list.remove(reference);
				}
			}
		}
	}

	/**
	 * 分发事件
	 *
	 * @param eventId 事件ID
	 * @param obj     和事件相关的数据或其它
	 */
	public void dispatch(final int eventId, final Object obj) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The list is looked up when the task runs, not when dispatch is called, so
				// registrations or removals in between take effect.
				CopyOnWriteArrayList<WeakReference<Listener>> list = listeners.get(eventId);
				if (list != null) {
					for (WeakReference<Listener> reference : list) {
						if (reference != null && reference.get() != null) {
							reference.get().onEvent(eventId, obj);
						}
					}
				}
			}
		});
	}

	public void clearAll() {
		listeners.clear();
	}
}
