package com.torbefen.scallop.engine.render.nodes;

import com.torbefen.scallop.battle.actor.BattleActor;
import com.torbefen.scallop.engine.scene.SceneElement;
import com.torbefen.common.data.StreamLoadable;

import java.io.DataInputStream;

/**
 * Abstract base for scene effect nodes that are read from a stream
 * and applied to pairs of {@link BattleActor}s.
 */
public abstract class RenderNode
extends SceneElement
implements StreamLoadable {

    /** Reads a node array: an int count, then for each node a type byte followed by its record. */
    public static RenderNode[] readNodes(DataInputStream in)
    throws Exception {
        // A count of zero or less returns null, not an empty array.
        int count = in.readInt();
        RenderNode[] result = null;
        if (count > 0) {
            result = new RenderNode[count];
            int i = 0;
            while (i < count) {
                // Type byte selects the subclass: 0 Motion, 1 Appearance, 2 Blend, 3 Property, 4
                // Sort.
                switch (in.readByte()) {
                    case 0: result[i] = new MotionNode(); break;
                    case 1: result[i] = new AppearanceNode(); break;
                    case 2: result[i] = new BlendNode(); break;
                    case 3: result[i] = new PropertyNode(); break;
                    case 4: result[i] = new SortNode(); break;
                }
                result[i].read(in);
                ++i;
            }
        }
        return result;
    }

    /**
     * Applies this node's effect to one pair of actors.
     */
    public abstract void apply(BattleActor scene, BattleActor actor);
}
