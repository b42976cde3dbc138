package com.torbefen.scallop.hhh.scene.transform;

import com.torbefen.scallop.battle.actor.BattleActor;
import com.torbefen.scallop.battle.actor.GroupNode;

import java.io.DataInputStream;
import java.util.List;

/**
 * Property mutation transform.
 * Blends values read from two source actors and emits the result to a target.
 */
public class PropertyTransform
extends com.torbefen.scallop.engine.scene.Transform {
    /**
     * Field layout follows the 17-byte record read in read(); see there for the order.
     */
    private byte mode, layer;
    private BattleActor firstNode, secondNode, thirdNode;
    private short firstOffset, secondOffset, thirdOffset, amount;
    private short secondaryBlend, thirdIndex;
    private byte firstBlend, blendWeight, thirdBlend;

    /**
     * target receives the result; values are read from primary and secondary with their own blend
     * and index settings.
     */
    private void applyNodes(BattleActor target, BattleActor primary,
                            BattleActor secondary) {
        int srcVal1 = resolveValue(primary, firstBlend, secondaryBlend);
        int srcVal2 = resolveValue(secondary, thirdBlend, thirdIndex);
        // Integer.MIN_VALUE from resolveValue means no value; nothing is emitted then.
        if (srcVal1 == Integer.MIN_VALUE || srcVal2 == Integer.MIN_VALUE) return;
        int blended = com.torbefen.common.math.ValueMath.blend(srcVal1, blendWeight, srcVal2);
        // Modes 3, 4, 6 and 7 are emitted with a null target, so the target actor is ignored.
        if (mode == 3 || mode == 4 || mode == 6 || mode == 7) {
            com.torbefen.scallop.property.PropertyOps.emit(null, mode, amount, blended, layer);
        } else {
            com.torbefen.scallop.property.PropertyOps.emit(target, mode, amount, blended, layer);
        }
    }

    @Override
    public final void link(BattleActor root) {
        super.link(root);
        // Each node is resolved with the selector byte that belongs to its offset, not one shared
        // mode.
        firstNode = resolveNode(root, firstOffset, mode);
        secondNode = resolveNode(root, secondOffset, firstBlend);
        thirdNode = resolveNode(root, thirdOffset, thirdBlend);
    }

    @Override
    public final void read(DataInputStream in) throws Exception {
        // Stream order is fixed: short, byte, short, byte, short, byte, short, byte, short, byte,
        // short.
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
        // A null node means the context actor itself is used.
        BattleActor p1 = (firstNode == null) ? ctx : ctx.resolveRedirect(firstNode);
        BattleActor p2 = (secondNode == null) ? ctx : ctx.resolveRedirect(secondNode);
        BattleActor p3 = (thirdNode == null) ? ctx : ctx.resolveRedirect(thirdNode);

        List<BattleActor> siblings1 = (p1 instanceof GroupNode) ? p1.getChildren() : null;
        List<BattleActor> siblings2 = (p2 instanceof GroupNode) ? p2.getChildren() : null;
        List<BattleActor> siblings3 = (p3 instanceof GroupNode) ? p3.getChildren() : null;

        if (siblings1 != null || siblings2 != null || siblings3 != null) {
            // group nodes are expanded to their children, paired by index over the first group's
            int siblingCount = (siblings1 != null ? p1 : siblings2 != null ? p2 : p3).getCount();
            int i = 0;
            while (i < siblingCount) {
                applyNodes(
                    (siblings1 != null) ? siblings1.get(i) : p1,
                    (siblings2 != null) ? siblings2.get(i) : p2,
                    (siblings3 != null) ? siblings3.get(i) : p3);
                ++i;
            }
        } else {
            // With no group nodes the effect is applied once.
            applyNodes(p1, p2, p3);
        }
        return 0;
    }

    @Override
    public String toString() { return super.toString(); }
}
