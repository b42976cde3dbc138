/*
 * Extends StatActor with properties that follow curves from a property template, chosen by the
 * template id in base-info slot 13. Property 13 selects the curve point: setting it through
 * setProperty or setPropertyValue reruns applyValue. applyValue shifts each curve-driven property
 * by the difference between the curve values at the new and old setting, caps it, then copies
 * properties 1 and 3 into 0 and 2. loadData and copyFrom reset the flag fields, reload the
 * template and recompute; copyFrom also hides the copy. Touch commands 0 and 33 play effects with
 * frames from an optional sprite template.
 */
package com.torbefen.scallop.battle.actor;

import com.torbefen.scallop.hhh.gamedata.CurveMath;
import com.torbefen.scallop.hhh.gamedata.PropertyTemplate;
import com.torbefen.scallop.hhh.gamedata.SpriteTemplate;
import com.torbefen.scallop.engine.render.RenderView;
import com.torbefen.scallop.game.GameContext;

/**
 * An actor whose properties are evaluated from the curves of a
 * {@link PropertyTemplate}, selected by property 13.
 */
public final class SceneLayer
extends StatActor {
    /**
     * Set by loadTemplate; every clamp and curve lookup below reads it, so setBaseInfo slot 13 or
     * loadData must run before setProperty or setPropertyValue.
     */
    private PropertyTemplate template;
    /**
     * Copied from the template; isSameTeam compares it, and the value -1 gives a layer a special
     * relation to projectiles there.
     */
    private byte kind;

    /**
     * Constructs a layer attached to the given render view.
     */
    public SceneLayer(RenderView rv) {
        super(rv);
    }

    /** Loads the property template for the given definition id. */
    private void loadTemplate(short templateId) {
        // The template id indexes the shared property template array directly, and the template's
        // base values replace the inherited ones.
        template = (PropertyTemplate) gameData.getPropertyTemplates()[templateId];
        kind = template.getKind();
        super.setBaseValues(template.getBaseValues());
    }

    /**
     * Stores {@code changeFlag} as property 13 and adds the curve values
     * for it to every property with a valid curve, capped at {@code curve[5]}.
     * Unless {@code fullRecalc} is set, the values for the previous
     * property 13 are subtracted first.
     */
    private void applyValue(int changeFlag, boolean fullRecalc) {
        // Deltas are added rather than recomputing from the base. With a curve giving 10 at value
        // 2 and 25 at value 5, changing property 13 from 2 to 5 adds 15 to that property. With
        // fullRecalc the old contribution counts as 0.
        int oldState = this.properties[13];
        this.properties[13] = changeFlag;
        for (int i = 0; i < this.properties.length; ++i) {
            float[] curve = template.getCurve(i);
            // Properties whose curve is not valid keep their current value.
            if (!CurveMath.isValid(curve)) continue;
            int newVal = CurveMath.evaluate(changeFlag, curve);
            int added = fullRecalc ? 0 : CurveMath.evaluate(oldState, curve);
            this.properties[i] = this.properties[i] + (newVal - added);
            // Only an upper cap at curve[5] is applied per property here, after the delta is
            // added.
            if (this.properties[i] <= curve[5]) continue;
            this.properties[i] = (int) curve[5];
        }
        // Properties 0 and 2 are set equal to 1 and 3 after the curve pass, so whatever 0 and 2
        // got from their own curves is overwritten.
        if (this.properties[0] != this.properties[1]) {
            this.properties[0] = this.properties[1];
        }
        if (this.properties[2] != this.properties[3]) {
            this.properties[2] = this.properties[3];
        }
        super.clampAll();
    }

    /** Restores saved values with template reload and initializes flag trackers. */
    private void initState(short[] baseInfo, int[] custom, int[] unified)
    throws Exception {
        super.loadData(baseInfo, custom, unified);
        short templateId = baseInfo[13];
        // Allocated at 39 entries only if it is still null after the superclass load.
        if (this.properties == null) {
            this.properties = new int[39];
        }
        // The flag fields are reset to fixed starting values before the template is reloaded from
        // baseInfo[13] and the trackers are initialized.
        this.flagsLow = -1;
        this.extraFlagsHighLow = -1;
        this.extraFlagsLow = 127;
        this.extraFlagsHigh = 0;
        this.loadTemplate(templateId);
        super.initTrackers();
    }

    /**
     * Returns the kind taken from the loaded template.
     */
    public final byte getKind() {
        return this.kind;
    }

    @Override
    public final void copyFrom(BattleActor source) {
        try {
            super.copyFrom(source);
            // Stats and properties are copied into this layer's existing arrays at this layer's
            // lengths. Custom and unified data are reallocated only when their lengths differ, and
            // unified data becomes null when the source has none.
            System.arraycopy(source.stats, 0, stats, 0, stats.length);
            System.arraycopy(source.properties, 0, this.properties, 0, this.properties.length);
            if (this.customData == null || this.customData.length != source.customData.length) {
                this.customData = new int[source.customData.length];
            }
            System.arraycopy(source.customData, 0, this.customData, 0, this.customData.length);
            if (source.unifiedData != null) {
                if (this.unifiedData == null || this.unifiedData.length != source.unifiedData.length) {
                    this.unifiedData = new int[source.unifiedData.length];
                }
                System.arraycopy(source.unifiedData, 0, this.unifiedData, 0, this.unifiedData.length);
            } else {
                this.unifiedData = null;
            }
            // initState reloads the template from copied stats slot 13 and resets the flag fields,
            // so the source's flag state does not carry over. The following steps clear flag 32,
            // set stat 24 to -1, set flag 8 and hide the copy.
            initState(this.stats, this.customData, this.unifiedData);
            clearFlag(32);
            stats[24] = -1;
            setFlag(8);
            refreshAnimation();
            setVisible(false);
            // lastFrame is taken from the source's stat 1, not from this copy's.
            this.lastFrame = source.stats[1];
        }
        catch (Exception e) {
            // Any failure is printed and swallowed, and the copy keeps whatever fields were filled
            // before the failure.
            e.printStackTrace();
        }
    }

    @Override
    public final void sendTouchDown(int cmd, int param, int resId) {
        short duration;
        // Commands 0 and 33 share one shape. A negative param calls playEffectDefault with stats 7
        // and the sum of stats 8 and 20, using sprite frame 0 or 6. A positive param calls
        // playEffectAtOrigin using frame 1 or 7. Zero does nothing. Without flag 64, or with resId
        // -1, there is no sprite template, so duration stays -1 and the frame arrays stay null.
        switch (cmd) {
            case 0: {
                SpriteTemplate def = resId != -1 && this.checkFlag(64) ? gameData.getSpriteTemplate(resId) : null;
                if (param < 0) {
                    duration = -1;
                    short[] frameNums = null;
                    short[] repeats = null;
                    if (def != null) {
                        duration = def.getFrame(0).getDuration();
                        frameNums = def.getFrameIds(0);
                        repeats = def.getFrameCounts(0);
                    }
                    this.playEffectDefault(param, duration, stats[7], (short)(stats[8] + stats[20]), frameNums, repeats);
                    break;
                }
                if (param <= 0) break;
                duration = -1;
                short[] repeats = null;
                short[] frameNums = null;
                if (def != null) {
                    duration = def.getFrame(1).getDuration();
                    repeats = def.getFrameCounts(1);
                    frameNums = def.getFrameIds(1);
                }
                this.playEffectAtOrigin(param, duration, frameNums, repeats);
                break;
            }
            case 33: {
                SpriteTemplate def = resId != -1 && this.checkFlag(64) ? gameData.getSpriteTemplate(resId) : null;
                if (param < 0) {
                    duration = -1;
                    short[] frameNums = null;
                    short[] repeats = null;
                    if (def != null) {
                        duration = def.getFrame(6).getDuration();
                        frameNums = def.getFrameIds(6);
                        repeats = def.getFrameCounts(6);
                    }
                    this.playEffectDefault(param, duration, stats[7], (short)(stats[8] + stats[20]), frameNums, repeats);
                    break;
                }
                if (param <= 0) break;
                duration = -1;
                short[] repeats = null;
                short[] frameNums = null;
                if (def != null) {
                    duration = def.getFrame(7).getDuration();
                    repeats = def.getFrameCounts(7);
                    frameNums = def.getFrameIds(7);
                }
                this.playEffectAtOrigin(param, duration, frameNums, repeats);
                break;
            }
        }
    }

    @Override
    public final void setPropertyValue(int index, int val, boolean isOwned, int typeId) {
        // The value is clamped to the template's min and max for this index before any case runs.
        int lo = template.getMinValue(index);
        int hi = template.getMaxValue(index);
        if (val < lo) {
            val = lo;
        } else if (val > hi) {
            val = hi;
        }
        switch (index) {
            // Index 0 falls through into the default case after setting removed to 1 when the
            // value reaches 0, unless removed is already 2, so the superclass still stores the
            // value.
            case 0: {
                if (val == 0 && this.removed != 2) {
                    this.removed = 1;
                }
            }
            default: {
                super.setPropertyValue(index, val, isOwned, typeId);
                break;
            }
            // Index 13 is not passed to the superclass. A non-negative value reruns the curve
            // deltas, and a negative one is ignored.
            case 13: {
                if (val < 0) break;
                this.applyValue(val, false);
                break;
            }
        }
    }

    @Override
    public final void loadData(short[] baseInfo, int[] custom, int[] unified)
    throws Exception {
        // After loading, the curves are applied with property 13 at 0 and no old contribution
        // subtracted.
        this.initState(baseInfo, custom, unified);
        this.applyValue(0, true);
    }

    @Override
    protected final boolean applyEffect(BattleActor source, PropertyHolder effect, int typeId, int value, byte mode, SkillEffect skill, boolean bypassBlock, boolean ignoreHit, boolean canCrit, boolean piercing, boolean stackable, boolean refreshable, boolean shadowCastable, boolean auraSkill, int resistanceRate) {
        // removed becomes 0 when the effect applies and 1 when it does not; a value of 2 is never
        // changed here.
        boolean apply = super.applyEffect(source, effect, typeId, value, mode, skill, bypassBlock, ignoreHit, canCrit, piercing, stackable, refreshable, shadowCastable, auraSkill, resistanceRate);
        if (apply) {
            if (this.removed != 2) {
                this.removed = 0;
            }
        } else if (this.removed != 2) {
            this.removed = 1;
        }
        return apply;
    }

    @Override
    public final void tickEffects() {
        // When tryRespawn returns true, the inherited effect tick is skipped for this call.
        if (this.tryRespawn()) {
            return;
        }
        super.tickEffects();
    }

    @Override
    public final boolean isSameTeam(BattleActor other) {
        // If the superclass counts the actors as the same team, their kinds must also match, and
        // the cast requires the other actor to be a SceneLayer. Otherwise only a layer of kind -1
        // counts as allied, and only to a Projectile.
        return super.isSameTeam(other) ? this.kind == ((SceneLayer) other).kind : this.kind == -1 && (other instanceof Projectile);
    }

    @Override
    public final Object clone() {
        // Arrays are sized before copyFrom, because copyFrom copies stats and properties at this
        // layer's lengths.
        SceneLayer copy = new SceneLayer(this.getContext());
        copy.stats = new short[this.stats.length];
        copy.properties = new int[this.properties.length];
        copy.setBattleMap(this.getBattleMap());
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public final void onPropertyUpdate(int propIdx) {
        GameContext.getInstance().bindUIHandler(this, (byte) 1, propIdx);
    }

    @Override
    public final void setBaseInfo(int offset, short val) {
        switch (offset) {
            // Slot 13 reloads the template instead of being stored by the superclass.
            case 13: {
                this.loadTemplate(val);
                break;
            }
            default: {
                super.setBaseInfo(offset, val);
            }
        }
    }

    @Override
    public final void setProperty(int index, int val) {
        switch (index) {
            case 13: {
                // Same clamping and handling for index 13 as in setPropertyValue.
                int lo = this.template.getMinValue(index);
                int hi = this.template.getMaxValue(index);
                if (val < lo) {
                    val = lo;
                } else if (val > hi) {
                    val = hi;
                }
                if (val < 0) {
                    return;
                }
                this.applyValue(val, false);
                break;
            }
            default: {
                super.setProperty(index, val);
            }
        }
    }

    @Override
    public final byte[][] getFrameTable() {
        // Only the first row holds data; the other three rows are empty.
        return new byte[][]{stateCodes, new byte[0], new byte[0], new byte[0]};
    }
}
