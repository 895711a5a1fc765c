package com.king.jnihelpers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/* Marks members that the native engine calls over JNI, so they are kept. */
@Retention(RetentionPolicy.CLASS)
public @interface UsedByNativeCode {
}
