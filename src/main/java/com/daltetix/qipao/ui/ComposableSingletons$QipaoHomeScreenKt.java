/*
 * Holds four shared pieces of composable text for an account-deletion confirmation: a title, a
 * notice line, and confirm and cancel button labels. The static initializer wraps each content
 * lambda in a ComposableLambdaHolder once, when the class loads. The instance getters then hand
 * out those same holders, so every caller reuses one object instead of building a new lambda. The
 * public static methods forward to private bodies, which either skip when the composer allows it
 * or emit one TextComposables.text call with fixed wording, colour and weight.
 */
package com.daltetix.qipao.ui;

import com.daltetix.qipao.ui.theme.ThemeKt;

import unnamed.ComposableContent;
import unnamed.ScopedComposableContent;
import unnamed.ComposableLambdaHolder;
import unnamed.ContentLambda;
import unnamed.ScopedContentLambda;
import unnamed.ColorFactory;
import unnamed.ComposerHandle;
import unnamed.RowContentScope;
import unnamed.TextWeight;
import unnamed.TextComposables;
import unnamed.UnitResult;
import unnamed.ComposerState;

public final class ComposableSingletons$QipaoHomeScreenKt {
    public static final ComposableSingletons$QipaoHomeScreenKt INSTANCE = new ComposableSingletons$QipaoHomeScreenKt();
    private static ScopedComposableContent lambda$25784857;
    private static ScopedComposableContent _lambda$_1621578085;
    private static ComposableContent _lambda$_1987554720;
    private static ComposableContent lambda$1483731105;

    static {
        // Each holder is keyed by the same number that appears in its field name, so field, key
        // and getter stay matched, and all four pass false as the second argument.
        ScopedContentLambda confirmContent = new ScopedContentLambda(0);
        lambda$25784857 = new ComposableLambdaHolder(25784857, false, confirmContent);
        ScopedContentLambda cancelContent = new ScopedContentLambda(1);
        _lambda$_1621578085 = new ComposableLambdaHolder(-1621578085, false, cancelContent);
        ContentLambda titleContent = new ContentLambda(1);
        _lambda$_1987554720 = new ComposableLambdaHolder(-1987554720, false, titleContent);
        ContentLambda noticeContent = new ContentLambda(2);
        lambda$1483731105 = new ComposableLambdaHolder(1483731105, false, noticeContent);
    }

    /**
     * These four public static methods only forward to the private bodies and keep each body's
     * parameter order, with the scoped ones taking the RowContentScope first.
     */
    public static UnitResult accountDeletionNotice(ComposerHandle composer, int changed) {
        return lambda_1483731105$lambda$0(composer, changed);
    }

    public static UnitResult confirmDeletionLabel(RowContentScope scope, ComposerHandle composer, int changed) {
        return lambda_25784857$lambda$0(scope, composer, changed);
    }

    public static UnitResult accountDeletionTitle(ComposerHandle composer, int changed) {
        return lambda__1987554720$lambda$0(composer, changed);
    }

    public static UnitResult cancelLabel(RowContentScope scope, ComposerHandle composer, int changed) {
        return lambda__1621578085$lambda$0(scope, composer, changed);
    }

    /**
     * Skipping happens only when the two lowest bits of changed equal 2 and the composer reports
     * isSkipping. For example, changed 2 may skip, while 3 or 0 always renders the notice in the
     * slate secondary theme colour.
     */
    private static final UnitResult lambda_1483731105$lambda$0(ComposerHandle composer, int changed) {
        ComposerState composerState;
        // Nothing changed and the composer may skip: jump over this group
        if ((changed & 3) == 2 && (composerState = (ComposerState) composer).isSkipping()) {
            composerState.skipToGroupEnd();
        } else {
            TextComposables.text("确认后将立即清除本设备登录凭证及移动端绑定记录。",
                    null, ThemeKt.getSlateSecondary(), 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 0, 131066);
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda_25784857$lambda$0(RowContentScope scope, ComposerHandle composer, int changed) {
        ComposerState composerState;
        // Scoped bodies test bits 0 and 4 together: changed 16 or 18 masks to 16 and may skip,
        // while 17 or 0 does not, so the label is emitted again. The scope argument is never read.
        if ((changed & 0x11) == 16 && (composerState = (ComposerState) composer).isSkipping()) {
            composerState.skipToGroupEnd();
        } else {
            // Only this label takes a literal ARGB colour from ColorFactory instead of a ThemeKt
            // colour, and it pairs that colour with TextWeight.STRONG.
            TextComposables.text("确认注销", null, ColorFactory.fromArgb(4292617766L), 0L, TextWeight.STRONG, 0L, 0L, 0, false, 0, 0, null, composer,
                    196998, 0, 131034);
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda__1621578085$lambda$0(RowContentScope scope, ComposerHandle composer, int changed) {
        ComposerState composerState;
        if ((changed & 0x11) == 16 && (composerState = (ComposerState) composer).isSkipping()) {
            composerState.skipToGroupEnd();
        } else {
            TextComposables.text("取消", null, ThemeKt.getSlateSecondary(), 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 0,
                    131066);
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda__1987554720$lambda$0(ComposerHandle composer, int changed) {
        ComposerState composerState;
        if ((changed & 3) == 2 && (composerState = (ComposerState) composer).isSkipping()) {
            composerState.skipToGroupEnd();
        } else {
            // The title uses the carbon ink theme colour with the same strong weight as the
            // confirm label.
            TextWeight weight = TextWeight.STRONG;
            TextComposables.text("确认申请注销账号？", null, ThemeKt.getCarbonInk(), 0L, weight, 0L, 0L,
                    0, false, 0, 0, null, composer, 196614, 0, 131034);
        }
        return UnitResult.INSTANCE;
    }

    /**
     * Each getter returns the holder built once in the static block, so repeated calls yield the
     * same object.
     */
    public final ScopedComposableContent getLambda$_1621578085$app() {
        return _lambda$_1621578085;
    }

    public final ComposableContent getLambda$_1987554720$app() {
        return _lambda$_1987554720;
    }

    public final ComposableContent getLambda$1483731105$app() {
        return lambda$1483731105;
    }

    public final ScopedComposableContent getLambda$25784857$app() {
        return lambda$25784857;
    }
}
