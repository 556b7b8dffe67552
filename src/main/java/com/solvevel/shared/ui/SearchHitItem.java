package com.solvevel.shared.ui;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.RowScopeInstance;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.text.style.TextOverflow;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.TextUnitKt;

import com.solvevel.shared.design.AppC;
import com.solvevel.shared.design.ComponentsKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Item content for one search hit in a lazy list. The list passes the item scope, the index, the
 * composer and the change flags, and the hit is read from items at that index.
 */
public final class SearchHitItem extends Lambda implements Function4 {
    private final List items;

    public SearchHitItem(List items) {
        super(4);
        this.items = items;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // Bits 1-2 of changed carry the scope's state. When the caller leaves them unset, the
        // composer is asked and the result is recorded as 4 (changed) or 2 (same).
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // Bits 4-5 do the same for the index, recording 32 (changed) or 16 (same).
        if ((changed & 48) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skip recomposition when neither the scope nor the index changed
        if ((dirty & 147) == 146 && composer.getSkipping()) {
            // Mask 147 keeps bits 0, 1, 4 and 7. A result of 146 needs bits 1, 4 and 7 set and bit
            // 0 clear.
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // The index comes from the lazy list, so items must hold at least index + 1 entries or get
        // throws.
        SearchHit hit = (SearchHit) this.items.get(index);
        // This must be balanced by the endReplaceGroup at the end of invoke.
        composer.startReplaceGroup(-1567175384);

        // Column
        ComposerKt.sourceInformationMarkerStart(composer, -483455358,
                "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo");
        Modifier columnModifier = (Modifier) Modifier.Companion_2;
        MeasurePolicy columnMeasurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.INSTANCE.getTop(),
                Alignment.Companion_2.getStart(), composer, 0);
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314,
                "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh");
        int columnKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
        CompositionLocalMap columnLocalMap = composer.getCurrentCompositionLocalMap();
        Modifier columnMaterialized = ComposedModifierKt.materializeModifier(composer, columnModifier);
        Function0<ComposeUiNode> columnFactory = ComposeUiNode.Companion_2.getConstructor();
        ComposerKt.sourceInformationMarkerStart(composer, -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp");
        if (!(composer.getApplier() instanceof Applier)) {
            ComposablesKt.invalidApplier();
        }
        composer.startReusableNode();
        // The node is created on first composition and reused on later passes.
        if (composer.getInserting()) {
            composer.createNode(columnFactory);
        } else {
            composer.useNode();
        }
        Composer columnUpdater = Updater.constructor_impl(composer);
        Updater.set_impl_2(columnUpdater, columnMeasurePolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy());
        Updater.set_impl_2(columnUpdater, columnLocalMap,
                ComposeUiNode.Companion_2.getSetResolvedCompositionLocals());
        Function2 setColumnKeyHash = ComposeUiNode.Companion_2.getSetCompositeKeyHash();
        // The key hash is pushed to the node only on insert or when it differs from the remembered
        // value, so unchanged items skip the setter.
        if (columnUpdater.getInserting()
                || !Intrinsics.areEqual(columnUpdater.rememberedValue(), Integer.valueOf(columnKeyHash))) {
            columnUpdater.updateRememberedValue(columnKeyHash);
            columnUpdater.apply(columnKeyHash, setColumnKeyHash);
        }
        Updater.set_impl_2(columnUpdater, columnMaterialized, ComposeUiNode.Companion_2.getSetModifier());
        ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo");
        ColumnScope columnScope = (ColumnScope) ColumnScopeInstance.INSTANCE;

        // Row: full width, 56dp high, clickable
        Modifier rowBase = SizeKt.height_3ABfNKs(SizeKt.fillMaxWidth$default((Modifier) Modifier.Companion_2, 0.0F, 1,
                null), Dp.constructor_impl(56));
        // The click lambda is remembered and rebuilt only when the hit changes or the slot is
        // empty. Recompositions of the same hit then pass the same instance to the clickable
        // modifier.
        composer.startReplaceGroup(-789975564);
        boolean hitChanged = composer.changed(hit);
        Object remembered = composer.rememberedValue();
        if (hitChanged || remembered == Composer.Companion_2.getEmpty()) {
            remembered = (Function0<Unit>) () -> {
                MainShellKt.onSearchHitClick(hit);
                return Unit.INSTANCE;
            };
            composer.updateRememberedValue(remembered);
        }
        Function0 onClick = (Function0) remembered;
        composer.endReplaceGroup();
        Modifier rowClickable = MainShellKt.clickableNoRippleLocal(rowBase, null, onClick, composer, 6, 1);
        // The same 22dp inset is used for the row and the divider, so the divider lines up with
        // the text.
        float horizontalPadding = 22;
        Modifier rowModifier = PaddingKt.padding_VpY3zN4$default(rowClickable, Dp.constructor_impl(horizontalPadding),
                0.0F, 2, null);
        Alignment.Vertical centerVertically = Alignment.Companion_2.getCenterVertically();
        ComposerKt.sourceInformationMarkerStart(composer, 693286680,
                "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo");
        MeasurePolicy rowMeasurePolicy = RowKt.rowMeasurePolicy(Arrangement.INSTANCE.getStart(), centerVertically,
                composer, 48);
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314,
                "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh");
        int rowKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
        CompositionLocalMap rowLocalMap = composer.getCurrentCompositionLocalMap();
        Modifier rowMaterialized = ComposedModifierKt.materializeModifier(composer, rowModifier);
        Function0<ComposeUiNode> rowFactory = ComposeUiNode.Companion_2.getConstructor();
        ComposerKt.sourceInformationMarkerStart(composer, -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp");
        if (!(composer.getApplier() instanceof Applier)) {
            ComposablesKt.invalidApplier();
        }
        composer.startReusableNode();
        if (composer.getInserting()) {
            composer.createNode(rowFactory);
        } else {
            composer.useNode();
        }
        Composer rowUpdater = Updater.constructor_impl(composer);
        Updater.set_impl_2(rowUpdater, rowMeasurePolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy());
        Updater.set_impl_2(rowUpdater, rowLocalMap,
                ComposeUiNode.Companion_2.getSetResolvedCompositionLocals());
        Function2 setRowKeyHash = ComposeUiNode.Companion_2.getSetCompositeKeyHash();
        if (rowUpdater.getInserting()
                || !Intrinsics.areEqual(rowUpdater.rememberedValue(), Integer.valueOf(rowKeyHash))) {
            rowUpdater.updateRememberedValue(rowKeyHash);
            rowUpdater.apply(rowKeyHash, setRowKeyHash);
        }
        Updater.set_impl_2(rowUpdater, rowMaterialized, ComposeUiNode.Companion_2.getSetModifier());
        ComposerKt.sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo");
        RowScope rowScope = (RowScope) RowScopeInstance.INSTANCE;
        String title = hit.getTitle();
        long titleSize = TextUnitKt.getSp(14);
        long textBody = AppC.INSTANCE.getTextBody_0d7_KjU();
        // Weight 1 gives the title the width left after the platform name. It stays on one line
        // and ends in an ellipsis when too long.
        TextKt.Text__4IGK_g(title,
                RowScope.weight$default(rowScope, (Modifier) Modifier.Companion_2, 1.0F, false, 2, null),
                textBody, titleSize, null, null, null, 0L, null, null, 0L,
                TextOverflow.Companion.getEllipsis_gIe3tQ8(), false, 1, 0, null, null, composer, 3072, 3120, 120816);
        // This group wraps the conditional content so the slot table stays consistent when the
        // platform name appears or disappears between compositions.
        composer.startReplaceGroup(-1839241983);
        // An empty platform name emits no spacer and no label, and the title then takes the whole
        // row.
        if (((CharSequence) hit.getPlatformName()).length() > 0) {
            SpacerKt.Spacer(SizeKt.width_3ABfNKs((Modifier) Modifier.Companion_2, Dp.constructor_impl(10)), composer, 6);
            String platformName = hit.getPlatformName();
            long platformSize = TextUnitKt.getSp(12);
            TextKt.Text__4IGK_g(platformName, null, AppC.INSTANCE.getTextFaint_0d7_KjU(), platformSize, null, null, null,
                    0L, null, null, 0L, TextOverflow.Companion.getEllipsis_gIe3tQ8(), false, 1, 0, null, null, composer,
                    3072, 3120, 120818);
        }
        composer.endReplaceGroup();
        // These calls close the row's markers and node in reverse order of how they were opened.
        ComposerKt.sourceInformationMarkerEnd(composer);
        composer.endNode();
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerEnd(composer);
        // The divider sits in the column below the row, outside the clickable area.
        ComponentsKt.ThinDivider(PaddingKt.padding_VpY3zN4$default((Modifier) Modifier.Companion_2,
                Dp.constructor_impl(horizontalPadding), 0.0F, 2, null), composer, 6, 0);
        ComposerKt.sourceInformationMarkerEnd(composer);
        // This closes the column node opened before the row.
        composer.endNode();
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerEnd(composer);
        ComposerKt.sourceInformationMarkerEnd(composer);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
