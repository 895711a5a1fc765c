/*
 * Generic interface declaring two overloads of one method, each returning T.
 */
package com.moat.analytics.mobile.king;

public interface MoatPlugin<T> {
    T a();

    T a(a config, ao settings);
}
