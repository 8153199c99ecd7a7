/*
 * Application subclass that records itself in a volatile static, then passes itself to PrefsStore
 * and the translation cache database; Companion.getInstance reads that static back.
 */
package com.daltetix.qipao;

import android.app.Application;

import com.daltetix.qipao.storage.PrefsStore;
import com.daltetix.qipao.storage.TranslationCacheDb;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 泡泡翻译应用入口。
 * 初始化偏好存储与翻译缓存数据库。
 */
public final class QipaoApp extends Application {

    public static final Companion Companion = new Companion(null);

    private static volatile QipaoApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the two inits so getInstance already works for anything they trigger.
        instance = this;
        PrefsStore.INSTANCE.init(this);
        TranslationCacheDb.Companion.init(this);
    }

    /** For Kotlin callers, which cannot reach the static Companion field past the nested class. */
    public static QipaoApp getInstance() {
        return Companion.getInstance();
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final QipaoApp getInstance() {
            QipaoApp instance = QipaoApp.instance;
            if (instance != null) {
                return instance;
            }
            // Even if this call returned, the throw null below would still raise an exception, so
            // getInstance never returns null.
            Intrinsics.throwUninitializedPropertyAccessException("instance");
            throw null;
        }
    }
}
