/*
 * Shows a privacy consent gate: a scrolling white card on a solid background, holding a shield
 * badge with a heading and version chip, three numbered consent points, two links that open web
 * pages, and an exit button and an agree button. PrivacyConsentGateScreen builds the whole tree in
 * one pass. For every box, column and row it opens a group and a layout node, then closes them in
 * exactly the reverse order, so each start needs its matching end. The two callbacks are reached
 * only through click wrappers that are remembered and rebuilt when a callback instance changes.
 * The private helpers at the end do the work for a link tap, a button tap and a re-entry on
 * recomposition, and public bridge methods expose them.
 */
package com.daltetix.qipao.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.compose.foundation.layout.a;

import com.daltetix.qipao.ui.theme.ThemeKt;

import java.util.Iterator;

import unnamed.Alignment;
import unnamed.Alignments;
import unnamed.AndroidLocals;
import unnamed.BoxLayout;
import unnamed.Callback;
import unnamed.CallbackLambda;
import unnamed.ClipModifiers;
import unnamed.ColorConstants;
import unnamed.ColorHelpers;
import unnamed.ColorUtils;
import unnamed.ColumnLayout;
import unnamed.ComposableLambda;
import unnamed.ComposeOutlines;
import unnamed.ComposeUtils;
import unnamed.Composer;
import unnamed.ComposerCompanion;
import unnamed.ComposerImpl;
import unnamed.CompositionLocalMap;
import unnamed.ContextAction;
import unnamed.CornerShapes;
import unnamed.EmptyValue;
import unnamed.FontWeight;
import unnamed.FontWeights;
import unnamed.HorizontalAlignment;
import unnamed.HorizontalArrangement;
import unnamed.IconView;
import unnamed.LayoutUtils;
import unnamed.MeasurePolicy;
import unnamed.Modifier;
import unnamed.ModifierCompanion;
import unnamed.NodeFactory;
import unnamed.NodeLambda;
import unnamed.NodeUpdaters;
import unnamed.PathBuilder;
import unnamed.RecomposeLambda;
import unnamed.RowLayout;
import unnamed.RowScope;
import unnamed.RowScopeInstance;
import unnamed.ScopeUpdater;
import unnamed.Shape;
import unnamed.SkippableUpdater;
import unnamed.SolidBrush;
import unnamed.SpacedArrangement;
import unnamed.SpacerLayout;
import unnamed.TextUnits;
import unnamed.TextView;
import unnamed.UiHelpers;
import unnamed.UiNode;
import unnamed.UiNodeCompanion;
import unnamed.UnitValue;
import unnamed.VectorBuilder;
import unnamed.VectorDefaults;
import unnamed.VectorImage;
import unnamed.VerifiedUserIconCache;
import unnamed.VerticalAlignment;
import unnamed.VerticalArrangement;

/**
 * Holds only static members: the gate composable, the actions it runs, and the public bridges that
 * reach those actions.
 */
public final class PrivacyConsentDialogKt {
    
    /**
     * Emits the consent screen into the given composer. changed carries two bits per callback
     * telling whether the caller already knows the argument to be unchanged. onAgree and onExit
     * are never called during composition, only when the matching button is tapped.
     */
    public static final void PrivacyConsentGateScreen(
        final Callback onAgree,
        final Callback onExit,
        Composer parentComposer,
        int changed
    ){
        VerticalAlignment centerVertically = Alignments.CENTER_VERTICALLY;
        NodeLambda spacedAlignment = NodeLambda.SPACED_ALIGNMENT;
        Shape rectangleShape = ComposeUtils.RECTANGLE_SHAPE;
        HorizontalArrangement startArrangement = LayoutUtils.START;
        VerticalAlignment top = Alignments.TOP;
        HorizontalAlignment start = Alignments.START;
        VerticalArrangement topArrangement = LayoutUtils.TOP;
        Alignment topStart = Alignments.TOP_START;
        // getClass on a null reference throws NullPointerException, so a null callback fails here
        // before any group is opened and the composer is never left half-built.
        onAgree.getClass();
        onExit.getClass();
        ComposerImpl composer = (ComposerImpl) parentComposer;
        // This restart group must be closed by the endRestartGroup call at the end of the method
        // on both the skip path and the full path, or group nesting breaks for everything composed
        // after this screen.
        composer.startRestartGroup(-1265666532);
        // Track whether the callbacks changed since the last composition.
        int dirty = changed;
        if ((changed & 6) == 0) dirty = changed | (composer.changedInstance(onAgree) ? 4 : 2);
        if ((changed & 48) == 0) dirty = dirty | (composer.changedInstance(onExit) ? 32 : 16);
        // Skips only when both callbacks are known unchanged and the force bit 1 is clear.
        // Example: 2|16 = 18 and 18 & 19 = 18, so composition is skipped. If onAgree changed, 4|16
        // & 19 = 16, so the screen is rebuilt. A forced call with bit 1 set gives 19 and is never
        // skipped.
        if ((dirty & 19) == 18 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // The context is captured so the link actions can start activities from it. It is also
            // a key of their remembered wrapper, so a new context rebuilds them.
            final Context context = (Context) composer.consume(AndroidLocals.LOCAL_CONTEXT);
            final long bg = ColorUtils.fromArgb(4278782994L);
            Modifier rootMod = a.o(androidx.compose.foundation.a.b(a.b, bg, rectangleShape), 20.0f);
            // Every layout node below follows this sequence: open a replaceable group, get the
            // measure policy, read the compound key hash and the current locals, start a reusable
            // node, create the node when inserting or reuse the existing one, set the policy and
            // locals, and then materialize the modifier and open the content group.
            composer.startReplaceableGroup(733328855);
            MeasurePolicy rootPolicy = BoxLayout.rememberBoxMeasurePolicy(topStart, false, composer);
            composer.startReplaceableGroup(-1323940314);
            int rootKey = composer.compoundKeyHash;
            CompositionLocalMap rootLocals = composer.getCurrentCompositionLocalMap();
            UiNode.COMPANION.getClass();
            NodeFactory nodeFactory = UiNodeCompanion.CONSTRUCTOR;
            ComposableLambda rmScope = ComposeUtils.materializerOf(rootMod);
            composer.startReusableNode();
            // On the first composition the slot table is inserting and a new node is built from
            // the factory. On later passes the existing node at this position is reused, so state
            // tied to it survives recomposition.
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            NodeLambda setMeasurePolicy = UiNodeCompanion.SET_MEASURE_POLICY;
            NodeUpdaters.set(composer, setMeasurePolicy, rootPolicy);
            NodeLambda setLocalMap = UiNodeCompanion.SET_LOCAL_MAP;
            NodeUpdaters.set(composer, setLocalMap, rootLocals);
            NodeLambda setKeyHash = UiNodeCompanion.SET_COMPOSITE_KEY_HASH;
            // The key hash is written only on insert or when the remembered value differs. A
            // stable recomposition therefore does no node update for it.
            if (composer.inserting || !UiHelpers.areEqual(composer.rememberedValue(), rootKey)) {
                ComposeOutlines.updateCompositeKeyHash(rootKey, composer, rootKey, setKeyHash);
            }
            ComposeOutlines.materializeAndStartGroup(composer, rmScope, composer, 0, 2058660585);
            ModifierCompanion iBScopeAnchor = ModifierCompanion.INSTANCE;

            // The card is clipped and bordered with the same rounded-24 shape, so the hairline
            // border follows the clipped corners instead of a square outline.
            Modifier cardMod = androidx.compose.foundation.a.b(ClipModifiers.clip(a.g(iBScopeAnchor, 1.0f), CornerShapes.rounded(24.0f)), ColorConstants.WHITE, rectangleShape);
            // The scroll state is remembered in the composition, so the card keeps its scroll
            // position across recompositions while its column content can be taller than the
            // visible space.
            Modifier cardMod2 = NodeUpdaters.verticalScroll(a.o(UiHelpers.border(0.8f, ThemeKt.getHairlineBorder(), cardMod, CornerShapes.rounded(24.0f)), 24.0f), NodeUpdaters.rememberScrollState(composer));

            composer.startReplaceableGroup(-483455358);
            MeasurePolicy cardPolicy = ColumnLayout.columnMeasurePolicy(topArrangement, start, composer);
            composer.startReplaceableGroup(-1323940314);
            int cardKey = composer.compoundKeyHash;
            CompositionLocalMap cardLocals = composer.getCurrentCompositionLocalMap();
            ComposableLambda rmScope2 = ComposeUtils.materializerOf(cardMod2);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            NodeUpdaters.set(composer, setMeasurePolicy, cardPolicy);
            NodeUpdaters.set(composer, setLocalMap, cardLocals);
            if (composer.inserting || !UiHelpers.areEqual(composer.rememberedValue(), cardKey)) {
                ComposeOutlines.updateCompositeKeyHash(cardKey, composer, cardKey, setKeyHash);
            }
            ComposeOutlines.materializeAndStartGroup(composer, rmScope2, composer, 0, 2058660585);
            // Header row: the shield badge, a spacer, then a column with the title row and the
            // subtitle. The endLayoutGroups calls below close these in reverse order.
            composer.startReplaceableGroup(693286680);
            MeasurePolicy headerPolicy = RowLayout.rowMeasurePolicy(startArrangement, top, composer);
            composer.startReplaceableGroup(-1323940314);
            int headerKey = composer.compoundKeyHash;
            CompositionLocalMap headerLocals = composer.getCurrentCompositionLocalMap();
            ComposableLambda rmScope3 = ComposeUtils.materializerOf(iBScopeAnchor);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            NodeUpdaters.set(composer, setMeasurePolicy, headerPolicy);
            NodeUpdaters.set(composer, setLocalMap, headerLocals);
            if (composer.inserting || !UiHelpers.areEqual(composer.rememberedValue(), headerKey)) {
                ComposeOutlines.updateCompositeKeyHash(headerKey, composer, headerKey, setKeyHash);
            }
            ComposeOutlines.materializeAndStartGroup(composer, rmScope3, composer, 0, 2058660585);

            // The badge is a small box clipped to rounded-11 corners and filled with the carbon
            // ink colour, and the tinted icon sits on top of it.
            Modifier badgeMod = androidx.compose.foundation.a.b(ClipModifiers.clip(a.t(iBScopeAnchor, 38.0f), CornerShapes.rounded(11.0f)), ThemeKt.getCarbonInk(), rectangleShape);
            composer.startReplaceableGroup(733328855);
            MeasurePolicy badgePolicy = BoxLayout.rememberBoxMeasurePolicy(topStart, false, composer);
            composer.startReplaceableGroup(-1323940314);
            int badgeKey = composer.compoundKeyHash;
            CompositionLocalMap badgeLocals = composer.getCurrentCompositionLocalMap();
            ComposableLambda rmScope4 = ComposeUtils.materializerOf(badgeMod);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            NodeUpdaters.set(composer, setMeasurePolicy, badgePolicy);
            NodeUpdaters.set(composer, setLocalMap, badgeLocals);
            if (composer.inserting || !UiHelpers.areEqual(composer.rememberedValue(), badgeKey)) {
                ComposeOutlines.updateCompositeKeyHash(badgeKey, composer, badgeKey, setKeyHash);
            }
            ComposeOutlines.materializeAndStartGroup(composer, rmScope4, composer, 0, 2058660585);
            // Rounded "verified user" icon, built once and cached.
            VectorImage vector = VerifiedUserIconCache.cached;
            // The vector is held in a static field, so the path is built only the first time any
            // instance composes. Later compositions reuse the same VectorImage without rebuilding
            // it.
            if (vector == null) {
                // Two closed subpaths go into one path node list. The first, starting at
                // 11.19,1.36, traces the outer outline. The second, started by a fresh moveTo at
                // 9.29,16.29, traces the inner mark. Both use the same black solid fill.
                VectorBuilder builder = new VectorBuilder("Rounded.VerifiedUser", false);
                int fillType = VectorDefaults.FILL_TYPE;
                SolidBrush fill = new SolidBrush(ColorConstants.BLACK);
                PathBuilder path = new PathBuilder(1);
                path.moveTo(11.19f, 1.36f);
                path.lineToRelative(-7.0f, 3.11f);
                path.curveTo(3.47f, 4.79f, 3.0f, 5.51f, 3.0f, 6.3f);
                path.lineTo(3.0f, 11.0f);
                path.curveToRelative(0.0f, 5.55f, 3.84f, 10.74f, 9.0f, 12.0f);
                path.curveToRelative(5.16f, -1.26f, 9.0f, -6.45f, 9.0f, -12.0f);
                path.lineTo(21.0f, 6.3f);
                path.curveToRelative(0.0f, -0.79f, -0.47f, -1.51f, -1.19f, -1.83f);
                path.lineToRelative(-7.0f, -3.11f);
                path.curveToRelative(-0.51f, -0.23f, -1.11f, -0.23f, -1.62f, 0.0f);
                path.close();
                path.moveTo(9.29f, 16.29f);
                path.lineTo(6.7f, 13.7f);
                path.curveToRelative(-0.39f, -0.39f, -0.39f, -1.02f, 0.0f, -1.41f);
                path.curveToRelative(0.39f, -0.39f, 1.02f, -0.39f, 1.41f, 0.0f);
                path.lineTo(10.0f, 14.17f);
                path.lineToRelative(5.88f, -5.88f);
                path.curveToRelative(0.39f, -0.39f, 1.02f, -0.39f, 1.41f, 0.0f);
                path.curveToRelative(0.39f, 0.39f, 0.39f, 1.02f, 0.0f, 1.41f);
                path.lineToRelative(-6.59f, 6.59f);
                path.curveToRelative(-0.38f, 0.39f, -1.02f, 0.39f, -1.41f, 0.0f);
                path.close();
                VectorBuilder.addPath(builder, path.nodes, fill);
                vector = builder.build();
                VerifiedUserIconCache.cached = vector;
            }
            long iconTint = ThemeKt.getEmeraldPrimary();
            Modifier iconMod = a.t(iBScopeAnchor, 20.0f);
            IconView.icon(vector, null, iconMod, iconTint, composer, 432);
            // Closes the badge box's content group, node and layout groups, so the spacer after it
            // becomes a sibling in the header row rather than a child of the badge.
            ComposeOutlines.endLayoutGroups(composer, false, true, false, false);
            SpacerLayout.spacer(composer, a.w(iBScopeAnchor, 12.0f));
            
            // Column to the right of the badge. Its first child is a row with the heading and the
            // version chip; its second is the one-line subtitle.
            composer.startReplaceableGroup(-483455358);
            MeasurePolicy titlePolicy = ColumnLayout.columnMeasurePolicy(topArrangement, start, composer);
            composer.startReplaceableGroup(-1323940314);
            int titleKey = composer.compoundKeyHash;
            CompositionLocalMap titleLocals = composer.getCurrentCompositionLocalMap();
            ComposableLambda rmScope5 = ComposeUtils.materializerOf(iBScopeAnchor);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            NodeUpdaters.set(composer, setMeasurePolicy, titlePolicy);
            NodeUpdaters.set(composer, setLocalMap, titleLocals);
            if (composer.inserting || !UiHelpers.areEqual(composer.rememberedValue(), titleKey)) {
                ComposeOutlines.updateCompositeKeyHash(titleKey, composer, titleKey, setKeyHash);
            }
            ComposeOutlines.materializeAndStartGroup(composer, rmScope5, composer, 0, 2058660585);
            composer.startReplaceableGroup(693286680);
            MeasurePolicy titleRowPolicy = RowLayout.rowMeasurePolicy(startArrangement, top, composer);
            composer.startReplaceableGroup(-1323940314);
            int titleRowKey = composer.compoundKeyHash;
            CompositionLocalMap titleRowLocals = composer.getCurrentCompositionLocalMap();
            ComposableLambda rmScope6 = ComposeUtils.materializerOf(iBScopeAnchor);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            NodeUpdaters.set(composer, setMeasurePolicy, titleRowPolicy);
            NodeUpdaters.set(composer, setLocalMap, titleRowLocals);
            if (composer.inserting || !UiHelpers.areEqual(composer.rememberedValue(), titleRowKey)) {
                ComposeOutlines.updateCompositeKeyHash(titleRowKey, composer, titleRowKey, setKeyHash);
            }
            ComposeOutlines.materializeAndStartGroup(composer, rmScope6, composer, 0, 2058660585);

            TextView.text("隐私与安全声明", null, ThemeKt.getCarbonInk(), TextUnits.fromInt(18), FontWeight.TITLE_WEIGHT, 0L, 0L, 0, false, 0, 0, null, composer, 199686, 0, 131026);
            SpacerLayout.spacer(composer, a.w(iBScopeAnchor, 8.0f));
            
            long versionColor = ThemeKt.getSlateSecondary();
            // The chip has its own rounded-6 clip and subtle fill, so the version text reads as a
            // small tag beside the heading.
            Modifier badgeMod2 = a.p(androidx.compose.foundation.a.b(ClipModifiers.clip(iBScopeAnchor, CornerShapes.rounded(6.0f)), ThemeKt.getSubtleFill(), rectangleShape), 6.0f, 2.0f);
            TextView.text("V1.0", badgeMod2, versionColor, TextUnits.fromDouble(10.5), FontWeight.LABEL_WEIGHT, 0L, 0L, 0, false, 0, 0, null, composer, 199686, 0, 131024);
            // The first call ends the title row, so the subtitle below lands in the title column.
            // The two calls after the subtitle close that column and then the header row.
            ComposeOutlines.endLayoutGroups(composer, false, true, false, false);
            TextView.text("星帆译通 · 跨境实时同传引擎", null, ThemeKt.getSlateSecondary(), TextUnits.fromInt(12), null, 0L, 0L, 0, false, 0, 0, null, composer, 3078, 0, 131058);
            ComposeOutlines.endLayoutGroups(composer, false, true, false, false);
            ComposeOutlines.endLayoutGroups(composer, false, true, false, false);
            SpacerLayout.spacer(composer, a.i(iBScopeAnchor, 18.0f));
            // The whole point loop sits inside one replaceable group, so a change in the number of
            // points is handled as one group instead of shifting the slots of everything after it.
            composer.startReplaceableGroup(-891051452);
            
            // Numbered consent points, each shown as a title and a description.
            Iterator pointsIterator = ComposeUtils.listOf(new ValuePair[]{
                new ValuePair("无障碍与悬浮交互", "仅在您开启服务后识别当前外贸会话文本与输入框中文草稿，用于原地自动秒译，绝不读取密码框、支付页面或无关应用。"),
                new ValuePair("账号核验与 30 天试用", "所有同传与 AI 能力需登录星帆账号后启用；仅采用不可逆加密摘要核验首月 30 天免费试用资格，不采集通讯录、短信或定位。"),
                new ValuePair("端到端加密传输", "待译文本经 TLS 加密通道实时翻译并返回，不做无关留存。")
            }).iterator();
            int pointIndex = 0;
            while (pointsIterator.hasNext()) {
                Object pointObj = pointsIterator.next();
                // The index is copied before the increment, so currentPointIdx is zero-based while
                // pointIndex is already one-based when the heading text is built.
                int currentPointIdx = pointIndex;
                pointIndex++;
                // A negative index can only come from int overflow after more than
                // Integer.MAX_VALUE items. The helper throws in that case instead of numbering
                // with a wrapped value.
                if (currentPointIdx < 0) {
                    ComposeUtils.throwIndexOverflow();
                    throw null;
                }
                ValuePair point = (ValuePair) pointObj;
                String title = (String) point.first;
                String desc = (String) point.second;
                // Only points after the first get a spacer group above them. The first point opens
                // an empty group instead, so both branches leave the same group shape, which
                // end(false) closes right away.
                if (currentPointIdx > 0) {
                    ComposeOutlines.startSpacerGroup(composer, 1042862604, iBScopeAnchor, 12.0f, composer);
                } else {
                    composer.startReplaceableGroup(-2035707937);
                }
                composer.end(false);
                
                // Each point is its own full-width card clipped to rounded-14 corners with the
                // subtle fill, separate from the white outer card.
                Modifier pointCardBase = a.g(iBScopeAnchor, 1.0f);
                pointCardBase = ClipModifiers.clip(pointCardBase, CornerShapes.rounded(14.0f));
                Modifier pointCardMod = androidx.compose.foundation.a.b(pointCardBase, ThemeKt.getSubtleFill(), rectangleShape);
                pointCardMod = a.o(pointCardMod, 13.0f);

                composer.startReplaceableGroup(-483455358);
                MeasurePolicy pointPc = ColumnLayout.columnMeasurePolicy(topArrangement, start, composer);
                composer.startReplaceableGroup(-1323940314);
                int pointI = composer.compoundKeyHash;
                CompositionLocalMap pointCompLocalMap = composer.getCurrentCompositionLocalMap();
                UiNode.COMPANION.getClass();
                NodeFactory pointUpdateNode = UiNodeCompanion.CONSTRUCTOR;
                ComposableLambda pointRmScope = ComposeUtils.materializerOf(pointCardMod);
                composer.startReusableNode();
                if (composer.inserting) {
                    composer.createNode(pointUpdateNode);
                } else {
                    composer.useNode();
                }
                NodeUpdaters.set(composer, UiNodeCompanion.SET_MEASURE_POLICY, pointPc);
                NodeUpdaters.set(composer, UiNodeCompanion.SET_LOCAL_MAP, pointCompLocalMap);

                NodeLambda pointProviderProp = UiNodeCompanion.SET_COMPOSITE_KEY_HASH;
                if (composer.inserting || !UiHelpers.areEqual(composer.rememberedValue(), pointI)) {
                    ComposeOutlines.updateCompositeKeyHash(pointI, composer, pointI, pointProviderProp);
                }
                // This spells out what materializeAndStartGroup does elsewhere: apply the card
                // modifier through a SkippableUpdater and then open the content group with the
                // same key.
                pointRmScope.invoke(new SkippableUpdater(composer), composer, 0);
                composer.startReplaceableGroup(2058660585);
                
                // The prefix uses the already-incremented index. For the three points, the
                // headings are therefore numbered 01, 02 and 03.
                TextView.text("0" + pointIndex + " · " + title, null, ThemeKt.getCarbonInk(), TextUnits.fromInt(13), FontWeight.TITLE_WEIGHT, 0L, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026);
                SpacerLayout.spacer(composer, a.i(iBScopeAnchor, 3.0f));
                
                // The description uses a secondary colour and a smaller size than its heading,
                // plus an extra line-spacing value of 18.
                TextView.text(desc, null, ThemeKt.getSlateSecondary(), TextUnits.fromDouble(12.2), null, 0L, TextUnits.fromInt(18), 0, false, 0, 0, null, composer, 3072, 6, 130034);
                // Closes the point card's content group, node and layout groups before the next
                // iteration, so each point is a sibling card in the outer column.
                ComposeOutlines.endLayoutGroups(composer, false, true, false, false);
                
            }
            // Closes the group opened before the point loop, after all point cards have been
            // emitted.
            composer.end(false);
            SpacerLayout.spacer(composer, a.i(iBScopeAnchor, 16.0f));

            
            // The link row spreads its items 20 units apart with the spaced alignment and centres
            // them vertically.
            SpacedArrangement privacyArrangement = new SpacedArrangement(20.0f, spacedAlignment);
            composer.startReplaceableGroup(693286680);
            MeasurePolicy policyHorizontalPc = RowLayout.rowMeasurePolicy(privacyArrangement, centerVertically, composer);
            composer.startReplaceableGroup(-1323940314);
            int policyI = composer.compoundKeyHash;
            CompositionLocalMap policyCompLocalMap = composer.getCurrentCompositionLocalMap();
            UiNode.COMPANION.getClass();
            NodeFactory policyUpdateNode = UiNodeCompanion.CONSTRUCTOR;
            ComposableLambda policyRmScope = ComposeUtils.materializerOf(iBScopeAnchor);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(policyUpdateNode);
            } else {
                composer.useNode();
            }
            NodeUpdaters.set(composer, UiNodeCompanion.SET_MEASURE_POLICY, policyHorizontalPc);
            NodeUpdaters.set(composer, UiNodeCompanion.SET_LOCAL_MAP, policyCompLocalMap);

            NodeLambda policyProviderProp = UiNodeCompanion.SET_COMPOSITE_KEY_HASH;
            if (composer.inserting || !UiHelpers.areEqual(composer.rememberedValue(), policyI)) {
                ComposeOutlines.updateCompositeKeyHash(policyI, composer, policyI, policyProviderProp);
            }
            ComposeOutlines.materializeAndStartGroup(composer, policyRmScope, composer, 0, 2058660585);
            // The link loop gets its own group, so the remembered action slots inside it are tied
            // to the loop's position in the tree.
            composer.startReplaceableGroup(-2002866921);

            // Links to the privacy policy and the terms of service, opened in the browser.
            Iterator linksIterator = ComposeUtils.listOf(new ValuePair[]{
                new ValuePair("隐私政策", "https://www.xingfan.example/app/privacy"),
                new ValuePair("服务协议", "https://www.xingfan.example/app/terms")
            }).iterator();
            EmptyValue ibSwitchInline;
            // The sentinel is reassigned on every pass, including the last one before the break.
            // That keeps ibSwitchInline definitely assigned for the exit and agree remember checks
            // further down, even when the list is empty.
            while (true) {
                boolean hasNext = linksIterator.hasNext();
                ibSwitchInline = ComposerCompanion.EMPTY;
                if (!hasNext) {
                    break;
                }
                Object urlObj = linksIterator.next();
                String linkName = (String) ((ValuePair) urlObj).first;
                String linkUrl = (String) ((ValuePair) urlObj).second;
                
                composer.startReplaceableGroup(-1746271574);
                // The action is rebuilt when the context instance or the URL changes, or when
                // nothing has been remembered yet, which shows up as the EMPTY sentinel. Otherwise
                // the same wrapper object is reused, so the click modifier sees no change.
                boolean x88BoundaryCheck = composer.changedInstance(context) | composer.changed(linkUrl);
                Object launcherObj = composer.rememberedValue();
                if (x88BoundaryCheck || launcherObj == ibSwitchInline) {
                    launcherObj = new ContextAction(context, 8, linkUrl);

                    composer.updateRememberedValue(launcherObj);
                }
                Callback implementedLaunchAction = (Callback) launcherObj;
                composer.end(false);
                
                // The whole row, holding the label, a spacer and the arrow icon, is the tap
                // target, so tapping either the text or the arrow runs the remembered action.
                Modifier clickMod = androidx.compose.foundation.a.f(iBScopeAnchor, false, implementedLaunchAction, 7);
                
                composer.startReplaceableGroup(693286680);
                MeasurePolicy arrangePc = RowLayout.rowMeasurePolicy(startArrangement, top, composer);
                composer.startReplaceableGroup(-1323940314);
                int x64CalcCounter = composer.compoundKeyHash;
                CompositionLocalMap bindingContext = composer.getCurrentCompositionLocalMap();
                UiNode.COMPANION.getClass();
                NodeFactory runnableNode = UiNodeCompanion.CONSTRUCTOR;
                ComposableLambda clickRmScope = ComposeUtils.materializerOf(clickMod);
                composer.startReusableNode();
                if (composer.inserting) {
                    composer.createNode(runnableNode);
                } else {
                    composer.useNode();
                }
                NodeUpdaters.set(composer, UiNodeCompanion.SET_MEASURE_POLICY, arrangePc);
                NodeUpdaters.set(composer, UiNodeCompanion.SET_LOCAL_MAP, bindingContext);

                NodeLambda anchorIndex = UiNodeCompanion.SET_COMPOSITE_KEY_HASH;
                if (composer.inserting || !UiHelpers.areEqual(composer.rememberedValue(), x64CalcCounter)) {
                    ComposeOutlines.updateCompositeKeyHash(x64CalcCounter, composer, x64CalcCounter, anchorIndex);
                }
                ComposeOutlines.materializeAndStartGroup(composer, clickRmScope, composer, 0, 2058660585);

                TextView.text(linkName, null, ThemeKt.getCarbonInk(), TextUnits.fromDouble(12.5), FontWeight.LABEL_WEIGHT, 0L, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026);
                SpacerLayout.spacer(composer, a.w(iBScopeAnchor, 2.0f));
                // The arrow icon comes from UiHelpers, is drawn in the secondary colour, and
                // follows the link label after a small spacer.
                VectorImage linkVic = UiHelpers.getArrowIcon();
                long linkColor = ThemeKt.getSlateSecondary();
                Modifier actionModifier = a.t(iBScopeAnchor, 13.0f);
                IconView.icon(linkVic, null, actionModifier, linkColor, composer, 432);
                ComposeOutlines.endLayoutGroups(composer, false, true, false, false);
                
            }          
            ComposeOutlines.endLayoutGroups(composer, false, false, true, false);
            
            composer.end(false);
            // The action row comes after a larger spacer than the ones between sections, and it
            // spans the card's full width.
            SpacerLayout.spacer(composer, a.i(iBScopeAnchor, 22.0f));
            
            // The 10-unit SpacedArrangement separates the two buttons. Their weights then share
            // whatever width is left after that gap.
            SpacedArrangement actionArrangement = new SpacedArrangement(10.0f, spacedAlignment);
            Modifier actionBarMod = a.g(iBScopeAnchor, 1.0f);
            composer.startReplaceableGroup(693286680);
            MeasurePolicy actArrangePc = RowLayout.rowMeasurePolicy(actionArrangement, centerVertically, composer);
            composer.startReplaceableGroup(-1323940314);
            int actI = composer.compoundKeyHash;
            CompositionLocalMap actCompLocalMap = composer.getCurrentCompositionLocalMap();
            UiNode.COMPANION.getClass();
            NodeFactory actUpdateNode = UiNodeCompanion.CONSTRUCTOR;
            ComposableLambda actRmScope = ComposeUtils.materializerOf(actionBarMod);
            composer.startReusableNode();
            if (composer.getInserting()) {
                composer.createNode(actUpdateNode);
            } else {
                composer.useNode();
            }
            // setPolicyAndLocals combines the two NodeUpdaters.set calls used in the earlier
            // nodes. It returns the key-hash setter needed for the next step.
            NodeLambda actKeySetter = ComposeOutlines.setPolicyAndLocals(composer, actArrangePc, composer, actCompLocalMap);
            if (composer.getInserting() || !UiHelpers.areEqual(composer.rememberedValue(), actI)) {
                ComposeOutlines.updateCompositeKeyHash(actI, composer, actI, actKeySetter);
            }
            ComposeOutlines.materializeContent(composer, actRmScope, composer, 0, 2058660585);

            // Exit takes weight 1.0 and agree takes 1.6 of the remaining width. Example: with 260
            // units left after the gap, exit gets 100 and agree gets 160, so the agree button is
            // always the wider one.
            Modifier exitButtonBoxMod = androidx.compose.foundation.a.c(ClipModifiers.clip(a.i(RowScope.weight(1.0f), 48.0f), CornerShapes.rounded(13.0f)), ThemeKt.getSubtleFill());
            composer.startReplaceableGroup(5004770);
            // 0x70 masks bits 16, 32 and 64 of dirty. Only a value of exactly 32 means onExit was
            // found to be a different instance, and in that case a new wrapper is built and
            // remembered.
            boolean exitChanged = (dirty & 0x70) == 32;
            Object exitObj = composer.rememberedValue();
            if (exitChanged || exitObj == ibSwitchInline) {
                exitObj = new CallbackLambda(onExit, 12);
                composer.updateRememberedValue(exitObj);
            }
            Callback exitCallback = (Callback) exitObj;
            composer.endReplaceableGroup();
            // The click modifier is put on the clipped, filled box, so the whole rounded button
            // area responds, not just the text.
            Modifier exitClickHandler = androidx.compose.foundation.a.f(exitButtonBoxMod, false, exitCallback, 7);
            
            composer.startReplaceableGroup(733328855);
            MeasurePolicy exitMeasPc = BoxLayout.rememberBoxMeasurePolicy(topStart, false, composer);
            composer.startReplaceableGroup(-1323940314);
            int exitMeasI = LayoutUtils.currentCompositeKeyHash(composer);
            CompositionLocalMap exitLocals = composer.getLocalMap();
            NodeFactory exitNodeFactory = UiNodeCompanion.getConstructor();
            ComposableLambda exRmScope = ComposeUtils.materializerOf(exitClickHandler);
            composer.startReusableNode();
            if (composer.getInserting()) {
                composer.createNode(exitNodeFactory);
            } else {
                composer.useNode();
            }
            NodeLambda exMeasIdx = ComposeOutlines.setPolicyAndLocals(composer, exitMeasPc, composer, exitLocals);
            if (composer.getInserting() || !UiHelpers.areEqual(composer.rememberedValue(), exitMeasI)) {
                ComposeOutlines.updateCompositeKeyHash(exitMeasI, composer, exitMeasI, exMeasIdx);
            }
            ComposeOutlines.materializeContent(composer, exRmScope, composer, 0, 2058660585);
            FontWeight exitWeightField = FontWeight.EXIT_WEIGHT;
            TextView.text("退出", null, ThemeKt.getSlateSecondary(), TextUnits.fromInt(14), FontWeights.getExitWeight(), 0L, 0L, 0, false, 0, 0, null, composer, 199686, 0, 131026);
            // The four calls close, in reverse order of opening, the exit box's content group, its
            // node, its key-hash group and its layout group. The agree box then becomes the next
            // child of the action row.
            composer.endReplaceableGroup();
            composer.endNode();
            composer.endReplaceableGroup();
            composer.endReplaceableGroup();

            Modifier agreeButtonBoxMod = androidx.compose.foundation.a.c(ClipModifiers.clip(a.i(RowScope.weight(1.6f), 48.0f), CornerShapes.rounded(13.0f)), ThemeKt.getCarbonInk());
            composer.startReplaceableGroup(5004770);
            // 0xe masks bits 2, 4 and 8. Only 4 means onAgree changed, so an unchanged or
            // unknown-but-equal callback keeps the remembered wrapper.
            boolean agreeChanged = (dirty & 0xe) == 4;
            Object agreeObj = composer.rememberedValue();
            if (agreeChanged || agreeObj == ibSwitchInline) {
                agreeObj = new CallbackLambda(onAgree, 13);
                composer.updateRememberedValue(agreeObj);
            }
            Callback agreeCallback = (Callback) agreeObj;
            composer.endReplaceableGroup();
            Modifier agreeClickHandler = androidx.compose.foundation.a.f(agreeButtonBoxMod, false, agreeCallback, 7);
            
            composer.startReplaceableGroup(733328855);
            MeasurePolicy agreeMeasPc = BoxLayout.rememberBoxMeasurePolicy(topStart, false, composer);
            composer.startReplaceableGroup(-1323940314);
            int agreeMeasI = LayoutUtils.currentCompositeKeyHash(composer);
            CompositionLocalMap agreeLocals = composer.getLocalMap();
            NodeFactory agreeNodeFactory = UiNodeCompanion.getConstructor();
            ComposableLambda agreeRmScope = ComposeUtils.materializerOf(agreeClickHandler);
            composer.startReusableNode();
            if (composer.getInserting()) {
                composer.createNode(agreeNodeFactory);
            } else {
                composer.useNode();
            }
            NodeLambda archIdx = ComposeOutlines.setPolicyAndLocals(composer, agreeMeasPc, composer, agreeLocals);
            if (composer.getInserting() || !UiHelpers.areEqual(composer.rememberedValue(), agreeMeasI)) {
                ComposeOutlines.updateCompositeKeyHash(agreeMeasI, composer, agreeMeasI, archIdx);
            }
            ComposeOutlines.materializeContent(composer, agreeRmScope, composer, 0, 2058660585);
            FontWeight agreeWeight = FontWeights.getAgreeWeight();
            int agreeModeFlag = ColorConstants.MODE_FLAG;
            // The label colour comes from ColorHelpers.getContrastColor, so the text stays
            // readable on the carbon ink fill of the agree button.
            TextView.text("同意并进入", null, ColorHelpers.getContrastColor(), TextUnits.fromInt(14), agreeWeight, 0L, 0L, 0, false, 0, 0, null, composer, 200070, 0, 131026);
            // These sixteen calls close four nodes, each with its content group, node, key-hash
            // group and layout group: first the agree box, then the action row, then the card
            // column, and last the root box.
            composer.endReplaceableGroup();
            composer.endNode();
            composer.endReplaceableGroup();
            composer.endReplaceableGroup();
            composer.endReplaceableGroup();
            composer.endNode();
            composer.endReplaceableGroup();
            composer.endReplaceableGroup();
            composer.endReplaceableGroup();
            composer.endNode();
            composer.endReplaceableGroup();
            composer.endReplaceableGroup();
            composer.endReplaceableGroup();
            composer.endNode();
            composer.endReplaceableGroup();
            composer.endReplaceableGroup();
        }
        // endRestartGroup returns null when the composer has no scope to restart. Otherwise the
        // scope is given a lambda that re-enters this method with the original changed value, not
        // the computed dirty flags.
        ScopeUpdater innerLayoutUpdater = composer.endRestartGroup();
        if (innerLayoutUpdater != null) {
            innerLayoutUpdater.updateScope(new RecomposeLambda(onAgree, onExit, changed, 1));
        }
    }

    /**
     * Opens the URL with a VIEW intent from the given context. scope is not read. Any Throwable,
     * such as no activity being able to handle the intent, is swallowed, so a tap on a link then
     * does nothing instead of crashing.
     */
    private static final UnitValue openUrlAction(RowScope scope, Context context, String str) {
        try {
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
            return UnitValue.INSTANCE;
        } catch (Throwable ignored) {
            return UnitValue.INSTANCE;
        }
    }

    /**
     * Runs the exit callback once and returns the unit value required by the callback type.
     */
    private static final UnitValue exitAction(Callback onExit) {
        onExit.invoke();
        return UnitValue.INSTANCE;
    }

    /**
     * Runs the agree callback once. What happens after agreeing is decided entirely by the
     * caller's callback.
     */
    private static final UnitValue agreeAction(Callback onAgree) {
        onAgree.invoke();
        return UnitValue.INSTANCE;
    }

    private static final UnitValue recomposeGate(Callback onAgree, Callback onExit, int changed, Composer composer, int unusedFlags) {
        PrivacyConsentGateScreen(onAgree, onExit, composer, LayoutUtils.updateChangedFlags(changed | 1));
        return UnitValue.INSTANCE;
    }

    /**
     * Fills the unused scope parameter of openUrlAction with the shared RowScopeInstance, so
     * callers only supply a context and a URL.
     */
    public static UnitValue openUrl(Context context, String url) { return openUrlAction(RowScopeInstance.INSTANCE, context, url); }

    public static UnitValue invokeExitCallback(Callback onExit) { return exitAction(onExit); }

    /**
     * Public bridge to the recomposition entry. It passes all arguments through unchanged, and the
     * force bit is added inside recomposeGate.
     */
    public static UnitValue invokePrivacyConsentGateScreen(Callback onAgree, Callback onExit, int changed, Composer composer, int unusedFlags) { return recomposeGate(onAgree, onExit, changed, composer, unusedFlags); }

    public static UnitValue invokeAgreeCallback(Callback onAgree) { return agreeAction(onAgree); }
}
