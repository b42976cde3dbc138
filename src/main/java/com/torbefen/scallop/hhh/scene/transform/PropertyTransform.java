/*
 * Reads eleven fields from a stream and links three actors by offset from a root. On apply it
 * blends a value taken from a primary actor with one from a secondary actor through
 * ValueMath.blend, then emits the result with mode, amount and layer. Any link left null falls
 * back to the context actor. When any of the three actors is a group, its children are processed
 * one by one. read must run before link, and link before apply.
 */
package com.torbefen.scallop.hhh.scene.transform;

import com.torbefen.scallop.battle.actor.BattleActor;
import com.torbefen.scallop.battle.actor.GroupNode;
import com.torbefen.common.math.ValueMath;
import com.torbefen.scallop.engine.scene.Transform;
import com.torbefen.scallop.property.PropertyOps;

import java.io.DataInputStream;
import java.util.List;

/**
 * Property mutation transform.
 * Blends values read from two source actors and emits the result to a target.
 */
public class PropertyTransform
extends Transform {
    private byte mode, layer;
    private BattleActor firstNode, secondNode, thirdNode;
    private short firstOffset, secondOffset, thirdOffset, amount;
    private short secondaryBlend, thirdIndex;
    private byte firstBlend, blendWeight, thirdBlend;

    private void applyNodes(BattleActor target, BattleActor primary,
                            BattleActor secondary) {
        int primaryValue = resolveValue(primary, firstBlend, secondaryBlend);
        int secondaryValue = resolveValue(secondary, thirdBlend, thirdIndex);
        // Integer.MIN_VALUE from resolveValue means there is no value, and nothing is emitted for
        // this triple.
        if (primaryValue == Integer.MIN_VALUE || secondaryValue == Integer.MIN_VALUE) return;
        int blended = ValueMath.blend(primaryValue, blendWeight, secondaryValue);
        // For modes 3, 4, 6 and 7 emit receives a null target, so the chosen target actor is not
        // passed on.
        if (mode == 3 || mode == 4 || mode == 6 || mode == 7) {
            PropertyOps.emit(null, mode, amount, blended, layer);
        } else {
            PropertyOps.emit(target, mode, amount, blended, layer);
        }
    }

    @Override
    public final void link(BattleActor root) {
        super.link(root);
        firstNode = resolveNode(root, firstOffset, mode);
        // The second and third lookups pass firstBlend and thirdBlend where the first passes mode,
        // so each offset is resolved with the byte that follows it in the record.
        secondNode = resolveNode(root, secondOffset, firstBlend);
        thirdNode = resolveNode(root, thirdOffset, thirdBlend);
    }

    @Override
    public final void read(DataInputStream in) throws Exception {
        // The field order here is the stream record layout; changing it would misread every later
        // field.
        firstOffset = in.readShort();
        mode = in.readByte();
        amount = in.readShort();
        layer = in.readByte();
        secondOffset = in.readShort();
        firstBlend = in.readByte();
        secondaryBlend = in.readShort();
        blendWeight = in.readByte();
        thirdOffset = in.readShort();
        thirdBlend = in.readByte();
        thirdIndex = in.readShort();
    }

    @Override
    public final int apply(BattleActor ctx) {
        // A null link means the transform acts on the context actor itself; otherwise the context
        // resolves the linked actor.
        BattleActor target = (firstNode == null) ? ctx : ctx.resolveRedirect(firstNode);
        BattleActor primary = (secondNode == null) ? ctx : ctx.resolveRedirect(secondNode);
        BattleActor secondary = (thirdNode == null) ? ctx : ctx.resolveRedirect(thirdNode);

        List<BattleActor> targetChildren = (target instanceof GroupNode) ? target.getChildren() : null;
        List<BattleActor> primaryChildren = (primary instanceof GroupNode) ? primary.getChildren() : null;
        List<BattleActor> secondaryChildren = (secondary instanceof GroupNode) ? secondary.getChildren() : null;

        if (targetChildren != null || primaryChildren != null || secondaryChildren != null) {
            // group nodes are expanded to their children, paired by index over the first group's
            int siblingCount = (targetChildren != null ? target : primaryChildren != null ? primary : secondary).getCount();
            int i = 0;
            while (i < siblingCount) {
                applyNodes(
                    (targetChildren != null) ? targetChildren.get(i) : target,
                    (primaryChildren != null) ? primaryChildren.get(i) : primary,
                    (secondaryChildren != null) ? secondaryChildren.get(i) : secondary);
                ++i;
            }
        } else {
            applyNodes(target, primary, secondary);
        }
        return 0;
    }
}
