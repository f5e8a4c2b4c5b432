/*
 * Abstract ContentProvider base that keeps a per-thread transaction flag.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
