/*
 * Runs an actor in a battle scene: it holds position, state, flags and numeric properties, moves
 * over the scene's tile map, plays frame animations and resolves attacks, damage, heals and timed
 * buffs against other actors. Most data sits in two arrays. stats holds short slots: x at 7, y at
 * 8, height at 20, facing at 14, state at 9 and the flag halves at 18 and 19; loadData fills it
 * and almost every method reads it. properties holds int slots, where 0 is capped by 1 and 2 by 3.
 * Movement goes through moveOneStep or settle: each builds a trial moveX/moveY, checks bounds,
 * tile passability and pushing, then commits through setPosition, releasing the tile cell before
 * the move and marking it again after. A hit flows from strikeArea or strikeTarget to receiveHit
 * on each target and then to takeDamage, which queues a state that resetCombatState applies later;
 * tickEffects then advances timed effects and buffs and clears the per-tick readouts.
 */
package com.torbefen.scallop.battle.actor;

import com.torbefen.core.util.MathUtil;
import com.torbefen.core.util.geom.Rect;
import com.torbefen.core.widget.AnimationPlayer;
import com.torbefen.core.widget.Control;
import com.torbefen.core.widget.MouseEvent;
import com.torbefen.fx.particle.system.ParticleEffect;
import com.torbefen.fx.particle.system.ParticleHost;
import com.torbefen.scallop.core.Game;
import com.torbefen.scallop.debug.Debug;
import com.torbefen.scallop.engine.data.CustomDataOp;
import com.torbefen.scallop.engine.data.EffectTracker;
import com.torbefen.scallop.hhh.gamedata.FrameTemplate;
import com.torbefen.scallop.engine.data.GameDataAddin;
import com.torbefen.scallop.engine.data.PropertyTable;
import com.torbefen.scallop.hhh.gamedata.SpriteTemplate;
import com.torbefen.scallop.engine.effect.EffectLayer;
import com.torbefen.scallop.engine.entity.DeathListener;
import com.torbefen.scallop.hhh.action.Event;
import com.torbefen.scallop.engine.map.TileMap;
import com.torbefen.scallop.engine.motion.WalkPattern;
import com.torbefen.scallop.engine.path.Path;
import com.torbefen.scallop.engine.scene.BattleScene;
import com.torbefen.scallop.engine.scene.SceneResources;
import com.torbefen.scallop.hhh.resources.FrameEntry;
import com.torbefen.scallop.hhh.resources.FrameSequence;
import com.torbefen.scallop.hhh.resources.Owner;
import com.torbefen.scallop.hhh.resources.Resource;
import com.torbefen.scallop.engine.sprite.SpriteRect;
import com.torbefen.scallop.engine.sprite.SpriteRenderer;
import com.torbefen.scallop.hhh.resources.Visitor;
import com.torbefen.scallop.module.SpriteModule;
import com.torbefen.scallop.util.GameUtil;
import com.torbefen.squid.collection.IntIntMap;
import com.torbefen.squid.graphics.Font;
import com.torbefen.squid.graphics.FontFactory;
import com.torbefen.squid.graphics.Graphics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract actor; subclasses supply clone and getFrameTable. An actor keeps its own SpriteRenderer
 * for its animation, while drawAnimationFrame lets an external AnimationPlayer drive the same
 * animation with the same frame application and tint handling. Position, state and flags are read
 * from stats, so nearly every method needs loadData to have run first. After dispose nulls the
 * arrays, those methods throw NullPointerException.
 */
public abstract class BattleActor extends Event
      implements Visitor, Renderable, PropertyHolder, ParticleHost, Cloneable {

   /**
    * Callback shared by landed hits, dodges and blocks. strikeArea and strikeTarget pass null as
    * attackerStats when reporting a landed hit, while receiveHit passes the stats source it was
    * given for dodges and blocks, so implementations must accept null there.
    */
   public interface HitListener {
      void onHit(BattleActor attacker, PropertyHolder attackerStats, BattleActor target);
   }

   /**
    * Receives how many targets one strikeArea or strikeTarget call hit with types 0, 1 or 5, not
    * counting targets with flag 4096, so the count can be lower than the number of onHit calls.
    */
   public interface HitCounter {
      void onHits(int hits);
   }

   public static final byte[] stateCodes = {18, 19, 9, 2, 13, 11, 7, 8, 20, 14, 15, 16, 21, 22, 23};
   /**
    * One rectangle shared by every actor. The push probes leave the blocking box here and settle
    * then reads it to snap moveY, so its contents only mean something between a probe and the
    * settle that follows. fitsInMap and probeNeighbor also overwrite it.
    */
   private static SpriteRect scratchRect = new SpriteRect();
   /**
    * Holds a copy of the moving actor's trial body box while pushAgainstActors walks the other
    * actors, so the box under test stays fixed while their box getters run.
    */
   private static Rect probeRect = new SpriteRect();
   /**
    * Passed to the particle layer only when playParticleEffect is asked to notify; otherwise null
    * is passed.
    */
   private static ParticleEffect.Callback emptyCallback = new DefaultParticleCallback();
   /**
    * Amount of mp handed to the attacker by the last drain hit; read through getStatValue(10) and
    * cleared in tickEffects.
    */
   private int mpSpent;
   /**
    * Lifesteal accumulated on the attacker; applyPendingHeal adds it to property 0 and
    * resetCombatState zeroes it.
    */
   private int pendingHeal;
   /**
    * Damage total this actor dealt to targets carrying flag 65536; zeroed in resetCombatState.
    */
   private int lastDamage;
   private int castDamage;
   /**
    * With offsetX: vector from this actor's damage box centre to the centre of the area that last
    * hit it, stored by strikeArea and strikeTarget; tickEffects puts 32767 in both until the next
    * hit sets them.
    */
   private short offsetY;
   /**
    * Twenty-eight short slots. Slots used here include x (7), y (8), state (9), animation id (10),
    * sequence (11), the value isSameTeam compares (12), facing (14), speed (15), move direction
    * (16), flag halves (18, 19), height (20) and extra-flag halves (25, 26). stats[27] is passed
    * as the source id for property changes and as the sprite template id for hit effects.
    */
   public short[] stats;
   private Object tag;
   private Path mapPath;
   /**
    * Group number per state; setState keeps the running frame when moving between two states of
    * one group.
    */
   private byte[] stateGroups;
   /**
    * Map from an actor to the actor resolveRedirect returns in its place.
    */
   private HashMap<BattleActor, BattleActor> replaceActors;
   /**
    * Palette id remap applied together with mlgMap; only the four-argument replaceMLG creates it.
    */
   private IntIntMap unitIdMap;
   /**
    * Highest combo id recorded by recordStrike; decayPeakCombo lowers it by one per call, down to
    * zero.
    */
   private short peakCombo;
   private byte nameAlignY;
   private List<TimedEffect> timedEffects;
   /**
    * muteMask2 and muteMask3 hold the low and high 16 bits of the mute set for property ids 32 and
    * up; muteMask0 and muteMask1 do the same for ids 0 to 31.
    */
   protected short muteMask2;
   private List<ActorPool> buffs;
   private EffectLayer shadowEffect;
   /**
    * Signed y step taken by the last moveOneStep on direction 0 or 1; read through
    * getStatValue(8).
    */
   private short dashDistance;
   private byte nameFont;
   /**
    * Sequence index per [state][facing]; updateSequence bounds-checks both indices before use.
    */
   private short[][] frameTable;
   private int controlOffsetY;
   private short penalty;
   public int[] customData;
   /**
    * Ten playback slots made by initTrackers only when flag 64 is set. While null, playEffect and
    * drawTrackers do nothing.
    */
   private EffectTracker[] effectTrackers;
   private PropertyTable propertyTable;
   private Control control;
   private short moveSpeed;
   /**
    * Bit set per state. Bit 1 stops setState from entering the state; bits 2, 4, 8 and 16 are
    * tested by the hit reactions and resolveOverlap.
    */
   private short[] stateFlags;
   private Owner animation;
   private short loopCount;
   private DeathListener deathListener;
   private BattleScene battleMap;
   protected short muteMask3;
   /**
    * Negative count of draws left for the current tint: setDirtyState stores minus the duration
    * and endDraw counts it up to zero.
    */
   private byte dirtyLevel;
   private int specialDamage;
   /**
    * Chosen in setPropertyTable. When true, getEffectiveProperty replaces non-percent values with
    * the table value and scales percent ones, instead of adding to them.
    */
   private boolean rawProperties;
   private int nameColor;
   private WalkPattern walkPattern;
   private boolean visible;
   /**
    * pendingState holds the signed value last accepted by setState and previousState the state it
    * replaced; tryRespawn resets both to -1.
    */
   private short pendingState;
   private IntIntMap mlgMap;
   /**
    * Set by advanceWalk when the walk index reaches the pattern's last entry; cleared at the start
    * of each advanceWalk.
    */
   private boolean animationLooped;
   private int frameIndex;
   private int lastDamageDealt;
   private short previousState;
   /**
    * Tint colour for the next draws; -1 means no tint. endDraw puts it back to -1 once dirtyLevel
    * has reached zero.
    */
   private int dirtyValue;
   private short offsetX;
   public int[] unifiedData;
   private short nameOffsetY;
   private short nameOffsetX;
   private short propertyLevel;
   private int controlOffsetX;
   private String name;
   protected short muteMask1;
   public int[] properties;
   /**
    * One flag per sequence of the current animation, true once remapAnimationFrames has processed
    * that sequence.
    */
   private boolean[] replaced;
   /**
    * Remembers each swapped module's original image id, so a later remap looks up mlgMap by the
    * original id instead of the id already swapped in.
    */
   private HashMap<SpriteModule, Short> replacedSprites;
   /**
    * Reflected damage collected on the attacker by takeDamage; getStatValue(11) reads it and
    * resetCombatState zeroes it.
    */
   private int shield;
   /**
    * Animation ids (stats[10]) of attackers that isValidTarget rejects outright.
    */
   public List<Short> ignoredIds;
   /**
    * Signed x step taken by the last moveOneStep on direction 2 or 3; read through
    * getStatValue(7).
    */
   private short vertSpeed;
   /**
    * Extra delay per frame id, read by getFrameDelay; an entry of zero is removed rather than
    * stored.
    */
   private IntIntMap frameDelays;
   protected short muteMask0;
   private HitCounter hitCounter;
   /**
    * Result of the last moveOneStep or settle: a direction bit (16, 32, 64 or 128) or'd with an
    * outcome value of 1, 2 or 4. moveOneStep reports movement only when bit 1 is set; settle and
    * resetCombatState start it at 9.
    */
   private int moveCode;
   /**
    * Draw advances left in the scale tween started by setTweenTarget.
    */
   private short tweenFrames;
   /**
    * Number of trackers playing. Going from 0 to 1 registers the actor with the scene's tracking
    * list and going back to 0 removes it, so every start must be matched by exactly one decrement.
    */
   private short activeTrackers = 0;
   private int layer = -1;
   /**
    * The scale tween: targetScale is the end value, curScale the value drawn, and stepScale is
    * added to curScale once per advanceFrame.
    */
   private float targetScaleX = 1.0F;
   private float targetScaleY = 1.0F;
   private float curScaleX = 1.0F;
   private float curScaleY = 1.0F;
   private float stepScaleX = 0.0F;
   private float stepScaleY = 0.0F;
   private SceneResources context;
   public short lastFrame;
   /**
    * Per-actor rectangle reused by the collision, body and attack box getters and by
    * fillScratchBox; each call overwrites what the previous one returned, so copy a returned box
    * before asking for another.
    */
   private SpriteRect scratchBox;
   private SpriteRenderer renderer;
   protected GameDataAddin gameData;
   /**
    * State queued by takeDamage or receiveHit from the effect's reaction states and applied by
    * resetCombatState; -1 means none.
    */
   private short pendingTarget;
   private boolean removed;
   /**
    * Last accepted mouse event type. handleMouse only accepts a type 2 event while this is 0 or 2;
    * a type 1 event or resetMouseState puts it back to 1.
    */
   private byte mouseState;

   /**
    * Needs the Game singleton to exist, since the data addin is fetched here. The renderer is
    * built on the context's animation resource; stats and properties stay null until loadData and
    * the owner fill them.
    */
   protected BattleActor(SceneResources context) {
      this.context = context;
      lastFrame = -1;
      scratchBox = new SpriteRect();
      renderer = new SpriteRenderer(context.getAnimationResource());
      gameData = Game.getInstance().getGameDataAddin();
      pendingTarget = -1;
      removed = false;
      mouseState = 1;
   }

   /**
    * Keeps properties[2] between 0 and properties[3]: 120 with a cap of 100 becomes 100, and -5
    * becomes 0.
    */
   private void clampMp() {
      if (properties[2] < 0) {
         properties[2] = 0;
      } else if (properties[2] > properties[3]) {
         properties[2] = properties[3];
      }
   }

   /**
    * Same rule for properties[0] against its cap properties[1].
    */
   private void clampHp() {
      if (properties[0] < 0) {
         properties[0] = 0;
      } else if (properties[0] > properties[1]) {
         properties[0] = properties[1];
      }
   }

   /**
    * Turns the hit actor toward its attacker in scene modes 0 and 1, only with flag 256 and when
    * the current state lacks flag 8. Being left of the attacker (smaller x) gives facing 3, the +x
    * side; otherwise 2. The turn is not forced, so the running frame is kept.
    */
   private void resolveOverlap(BattleActor other) {
      switch (context.getMode()) {
         case 0:
         case 1:
            if (checkFlag(256) && !currentStateHasFlag(8)) {
               if (stats[7] < other.stats[7]) {
                  setFacing((byte) 3, false);
                  break;
               }
               setFacing((byte) 2, false);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Swaps the image ids of every sprite module in one sequence through mlgMap, and palette ids
    * through unitIdMap when present. Each sequence is processed at most once until the replaced
    * flags are cleared. A lookup result of -1 leaves the module alone.
    */
   private void remapAnimationFrames(short frameIdx) {
      if (mlgMap != null && !replaced[frameIdx] && animation != null) {
         FrameSequence[] sequences = animation.getSequences();
         if (sequences != null) {
            FrameEntry[] entries = sequences[frameIdx].getEntries();
            int length = entries.length;
            for (int i = 0; i < length; i++) {
               for (SpriteModule module : entries[i].getModules()) {
                  // The original id is preferred when this module was swapped before, so repeated
                  // replaceMLG calls map from the source image rather than from the image swapped
                  // in last time.
                  Short origKey = replacedSprites.get(module);
                  short replaceIndex;
                  if (origKey != null) {
                     replaceIndex = (short) mlgMap.get(origKey.shortValue());
                  } else {
                     replaceIndex = (short) mlgMap.get(module.getImageId());
                     if (replaceIndex != -1) {
                        // Only modules that actually changed are recorded.
                        replacedSprites.put(module, module.getImageId());
                     }
                  }
                  if (replaceIndex != -1) {
                     module.setImageId(replaceIndex);
                     if (unitIdMap != null) {
                        module.setPaletteId((short) unitIdMap.get(module.getPaletteId()));
                     }
                  }
               }
            }
            // Marked even when no module matched, so the sequence is not scanned again until
            // replaceMLG or setAnimationId reset the flags.
            replaced[frameIdx] = true;
         }
      }
   }

   /**
    * Keeps the maximum: ids 3 then 1 leave 3.
    */
   private void recordStrike(short count) {
      if (count > peakCombo) {
         peakCombo = count;
      }
   }

   /**
    * Created on the first particle call; draw only draws it once it exists.
    */
   private EffectLayer getShadowEffect() {
      if (shadowEffect == null) {
         shadowEffect = new EffectLayer();
      }
      return shadowEffect;
   }

   /**
    * Looks up an animation by id, with -1 meaning none. Type 1 animations have their images loaded
    * into this actor's renderer at each lookup.
    */
   private final Owner findAnimation(short animationId) {
      Owner anim;
      if (animationId != -1) {
         anim = context.getAnimationResource().getAnimations()[animationId];
         if (anim != null && anim.getType() == 1) {
            renderer.loadImages(anim.getImages());
         }
      } else {
         anim = null;
      }
      return anim;
   }

   /**
    * Another actor blocks this one unless it carries flag 67108864 and is on the same team; both
    * are needed to pass through.
    */
   private boolean blocksMovement(BattleActor other) {
      return !other.checkFlag(67108864) || !isSameTeam(other);
   }

   /**
    * Clears the tile-map cell under the current x/y, only for actors with flag 1. It must run
    * before x or y changes, with occupyTile after, or the cell at the old position stays marked.
    */
   private void releaseTile() {
      TileMap tilemap = battleMap.getTileMap();
      if (checkFlag(1)) {
         tilemap.releaseCell(stats[7], stats[8]);
      }
   }

   /**
    * Positive when this actor's stored property 13 exceeds the attacker's effective one: 20
    * against 15 gives 5. receiveHit and takeDamage only apply level-based modifiers when it is
    * positive.
    */
   private int levelDifference(PropertyHolder other) {
      return properties[13] - other.getEffectiveProperty(13);
   }

   /**
    * Adds a delta reported with the source's stats[27] and returns the change that survived
    * clamping. With properties 0/1 at 90/100, adding 30 returns 10, which is why buffs record this
    * return and not the requested value.
    */
   private int addPropertyFrom(BattleActor source, int propertyId, int value) {
      int oldValue = properties[propertyId];
      addPropertyDelta(propertyId, value, true, source.stats[27]);
      return properties[propertyId] - oldValue;
   }

   /**
    * Pushing probe used on maps with flag 4 after a step was refused. Only grounded actors
    * (stats[20] 0) probe. The neighbour cell one step along the move, taken from the trial
    * moveX/moveY, must lie inside the grid. The scene bounds are tested when this actor has flag
    * 536870912, then other actors. Returns 4 when something was found to push against, with its
    * box left in scratchRect, otherwise 1.
    */
   private int probeNeighbor(boolean horizontal, boolean requirePushable, int delta, Rect bounds) {
      int verdict = 1;
      scratchRect.reset();
      if (stats[20] == 0) {
         TileMap tilemap = battleMap.getTileMap();
         short tileWidth = tilemap.getTileWidth();
         short tileHeight = tilemap.getTileHeight();
         // pushAgainstRect turns a tile column and row into pixels with this width and height, so
         // they must be set before it runs.
         scratchRect.width = tileWidth;
         scratchRect.height = tileHeight;
         // Example: tile width 16 and moveX 40 give column 2, so a move to the left checks that
         // column 1 exists.
         int gridColumn = moveX / tileWidth;
         int gridRow = moveY / tileHeight;
         short maxColumn = tilemap.getMaxColumn();
         if (horizontal) {
            if (delta < 0) {
               if (--gridColumn >= 0) {
                  if (checkFlag(536870912) && pushAgainstRect(tilemap, bounds, (byte) 2)) {
                     verdict = 4;
                  } else if (pushAgainstActors(requirePushable, false, (byte) 2)) {
                     verdict = 4;
                  }
               }
            } else if (delta > 0 && ++gridColumn <= maxColumn) {
               if (checkFlag(536870912) && pushAgainstRect(tilemap, bounds, (byte) 3)) {
                  verdict = 4;
               } else if (pushAgainstActors(requirePushable, false, (byte) 3)) {
                  verdict = 4;
               }
            }
         } else if (delta < 0) {
            if (gridRow - 1 >= 0) {
               boolean pushed;
               if (checkFlag(536870912) && pushAgainstRect(tilemap, bounds, (byte) 0)) {
                  pushed = true;
               } else {
                  pushed = false;
               }
               // Moving toward smaller y, the actor scan learns whether the bounds already filled
               // scratchRect; an actor box ending above that box then keeps the bounds box in
               // scratchRect. Either push gives 4.
               if (pushAgainstActors(requirePushable, pushed, (byte) 0) || pushed) {
                  verdict = 4;
               }
            }
         } else if (delta > 0 && gridRow + 1 <= tilemap.getMaxRow()) {
            if (checkFlag(536870912) && pushAgainstRect(tilemap, bounds, (byte) 1)) {
               verdict = 4;
            } else if (pushAgainstActors(requirePushable, false, (byte) 1)) {
               verdict = 4;
            }
         }
      }
      return verdict;
   }

   /**
    * Returns the shared scratchBox filled from the frame's collision rect at x/y for the current
    * facing, or null without a frame.
    */
   private Rect collisionRectAt(FrameEntry frame, short x, short y) {
      SpriteRect probe;
      if (frame != null) {
         frame.getCollisionRect(x, y, stats[14]).copyTo(this.scratchBox);
         probe = this.scratchBox;
      } else {
         probe = null;
      }
      return probe;
   }

   /**
    * Draws one sequence of anim through an external player, mirrored when facing is 3, between
    * beginDraw and endDraw so tint and layer only apply to this draw.
    */
   private FrameSequence drawWithPlayer(Graphics batch, AnimationPlayer player, Owner anim, int index, int x, int y,
         float scaleX, float scaleY) {
      boolean mirror = stats[14] == 3;
      beginDraw(batch);
      player.draw(batch, anim, index, x, y, mirror, scaleX, scaleY);
      endDraw(batch);
      return anim.getSequences()[index];
   }

   /**
    * Advances the given renderer one step when forced or when flag 16 is set, passing flag 16384
    * through. Each advance also moves the scale tween: from 1.0 to 2.0 over 4 frames the step is
    * 0.25, four advances reach 2.0, and after that the drawn scale is pinned to the target.
    */
   private final void advanceFrame(SpriteRenderer target, Owner anim, int index, boolean force) {
      if (anim != null && (force || checkFlag(16))) {
         target.advance(anim, index, this, checkFlag(16384));
         if (tweenFrames > 0) {
            tweenFrames--;
            curScaleX += stepScaleX;
            curScaleY += stepScaleY;
         } else {
            curScaleX = targetScaleX;
            curScaleY = targetScaleY;
         }
      }
   }

   /**
    * Knockback. With flag 256 and no flag 8 on the current state, the move direction is first set
    * opposite the facing. Then, without flag 512, stepBy moves along the facing by the effect's
    * knockback, and a negative value moves backward. Nothing happens without an effect.
    */
   private void reactToHit(SkillEffect hitEffect) {
      if (hitEffect != null) {
         if (checkFlag(256) && !currentStateHasFlag(8)) {
            setMoveDirection(GameUtil.oppositeDirection((byte) stats[14]));
         }
         if (!checkFlag(512)) {
            stepBy(hitEffect.getKnockback());
         }
      }
   }

   /**
    * Applies the pending tint, if any, and this actor's draw layer; endDraw must follow every call
    * to put both back to -1.
    */
   private void beginDraw(Graphics batch) {
      if (dirtyValue != -1) {
         batch.setTint(dirtyValue);
      }
      batch.setLayer(layer);
   }

   /**
    * Selects a sequence by writing stats[11]. restart rewinds the renderer; otherwise the frame
    * counter carries over. Sprite swaps are applied to the newly selected sequence.
    */
   private void setSequence(short index, boolean restart) {
      stats[11] = index;
      if (restart) {
         renderer.resetFrame();
      }
      remapAnimationFrames(index);
   }

   /**
    * Looks for something solid against the trial body box. First the bounds: if the body overlaps
    * them without lying inside, scratchRect gets the bounds shifted by one full size in the move
    * direction and true is returned. Otherwise each tile the body covers is read from layer 2, and
    * the first with value 1 or 127 is put in scratchRect as a cell. Needs scratchRect's size set
    * to the tile size, as probeNeighbor does.
    */
   private boolean pushAgainstRect(TileMap tilemap, Rect obstacle, byte direction) {
      Rect boundary = bodyRectAt(moveX, moveY);
      if (boundary != null) {
         if (obstacle != null && !obstacle.containsRect(boundary) && obstacle.intersects(boundary)) {
            obstacle.copyTo(scratchRect);
            switch (direction) {
               case 0:
                  scratchRect.y = obstacle.y - obstacle.height;
                  return true;
               case 1:
                  scratchRect.y = obstacle.y + obstacle.height;
                  return true;
               case 2:
                  scratchRect.x = obstacle.x - obstacle.width;
                  return true;
               case 3:
                  scratchRect.x = obstacle.x + obstacle.width;
                  return true;
               default:
                  // Any other direction keeps the plain copy of the bounds.
                  return true;
            }
         }
         int leftCol = boundary.x / tilemap.getTileWidth();
         // The -1 keeps an edge lying exactly on a tile border in the inner tile: x 16, width 16
         // and tile width 16 give columns 1 to 1.
         int rightCol = (boundary.getRight() - 1) / tilemap.getTileWidth();
         int topRow = boundary.y / tilemap.getTileHeight();
         int bottomRow = (boundary.getBottom() - 1) / tilemap.getTileHeight();
         for (; topRow <= bottomRow; topRow++) {
            int col = leftCol;
            while (col <= rightCol) {
               byte collisionId = tilemap.getTile((byte) 2, col, topRow);
               if (collisionId != 1 && collisionId != 127) {
                  col++;
                  continue;
               }
               scratchRect.x = col * scratchRect.width;
               scratchRect.y = scratchRect.height * topRow;
               blockState = 0;
               return true;
            }
         }
      }
      return false;
   }

   /**
    * True when the body box at x/y lies inside the map's pixel area; false when there is no active
    * frame. Overwrites scratchRect.
    */
   private boolean fitsInMap(TileMap tilemap, short x, short y) {
      scratchRect.x = 0;
      scratchRect.y = 0;
      scratchRect.width = tilemap.getPixelWidth();
      scratchRect.height = tilemap.getPixelHeight();
      SpriteRect collisionBox = bodyRectAt(x, y);
      return collisionBox != null ? scratchRect.containsRect((Rect) collisionBox) : false;
   }

   /**
    * stateFlags is indexed by state without a range check. Callers must pass a state below
    * stateFlags.length.
    */
   private boolean stateHasFlag(short state, int flag) {
      return GameUtil.hasFlag(stateFlags[state], flag);
   }

   /**
    * Tests the trial body box against other actors' attack boxes, scanning the scene list from the
    * end. An actor counts only with flags 16 and 1024, when it blocks movement, is not a
    * PlayerUnit and has stats[2] other than 0 and 99 and below 100. An actor whose own stats[2] is
    * 99 never pushes. The first overlap decides; a found box goes to scratchRect with blockState 0
    * and true.
    */
   private boolean pushAgainstActors(boolean requirePushable, boolean sideOnly, byte direction) {
      boolean pushed;
      if (stats[2] == 99) {
         pushed = false;
      } else {
         ActorList<BattleActor> entries = battleMap.getActors();
         Rect hitbox = bodyRectAt(moveX, moveY);
         if (hitbox != null) {
            hitbox.copyTo(probeRect);
            int count = entries.size();
            while (true) {
               count--;
               if (count < 0) {
                  break;
               }
               BattleActor other = entries.get(count);
               if (other != null && other != this && other.checkFlag(16) && other.checkFlag(1024) && blocksMovement(other)
                     && !(other instanceof PlayerUnit) && other.stats[2] != 0 && other.stats[2] != 99
                     && other.stats[2] < 100) {
                  SpriteRect area = other.getAttackBox();
                  if (area != null && probeRect.intersects(area)) {
                     if (requirePushable) {
                        // With requirePushable, only a box whose kind is odd is pushed against. An
                        // even kind sets blockState 2 and ends the scan with false, and
                        // moveOneStep passes blockState 2 back as requirePushable on its next
                        // probe.
                        if (area.getKind() % 2 != 0) {
                           // sideOnly comes from an earlier bounds push. Moving toward smaller y
                           // (0), an actor box ending above the recorded box returns true and
                           // leaves scratchRect as the bounds set it; moving toward larger y (1),
                           // so does one starting below it.
                           if (sideOnly) {
                              switch (direction) {
                                 case 0:
                                    if (area.getBottom() < scratchRect.getBottom()) {
                                       blockState = 0;
                                       return true;
                                    }
                                    break;
                                 case 1:
                                    if (area.y > scratchRect.y) {
                                       blockState = 0;
                                       return true;
                                    }
                                    break;
                                 default:
                                    break;
                              }
                           }
                           area.copyInto(scratchRect);
                           blockState = 0;
                           return true;
                        }
                        blockState = 2;
                        return false;
                     }
                     if (sideOnly) {
                        switch (direction) {
                           case 0:
                              if (area.getBottom() < scratchRect.getBottom()) {
                                 blockState = 0;
                                 return true;
                              }
                              break;
                           case 1:
                              if (area.y > scratchRect.y) {
                                 blockState = 0;
                                 return true;
                              }
                              break;
                           default:
                              break;
                        }
                     }
                     area.copyInto(scratchRect);
                     blockState = 0;
                     return true;
                  }
               }
            }
         }
         pushed = false;
      }
      return pushed;
   }

   /**
    * Collision box at the current position, raised by the height in stats[20].
    */
   private Rect collisionRect(FrameEntry entry) {
      return collisionRectAt(entry, stats[7], (short) (stats[8] + stats[20]));
   }

   /**
    * Body box of the active frame at any trial x/y, used to test moves before they are committed;
    * null without a frame.
    */
   private SpriteRect bodyRectAt(short x, short y) {
      FrameEntry frame = getActiveBox();
      return frame != null ? bodyRectOf(frame, x, y) : null;
   }

   /**
    * Reselects the sequence for the current state and facing. It does nothing if either index is
    * outside frameTable, so a missing entry leaves the old sequence playing.
    */
   private void updateSequence(boolean force) {
      short direction = stats[14];
      short state = stats[9];
      if (frameTable != null && state >= 0 && state < frameTable.length && direction >= 0
            && direction < frameTable[state].length) {
         setSequence(frameTable[state][direction], force);
      }
   }

   /**
    * Writes into scratchBox, so callers get the shared per-actor box.
    */
   private SpriteRect bodyRectOf(FrameEntry frame, short x, short y) {
      frame.getBodyRect(x, y, stats[14]).copyInto(scratchBox);
      return scratchBox;
   }

   /**
    * Marks the cell under the current x/y with value, only with flag 1. Movers pass the layer-4
    * value they read at the old position before releasing it.
    */
   private void occupyTile(byte value) {
      TileMap tiles = battleMap.getTileMap();
      if (checkFlag(1)) {
         tiles.occupyCell(stats[7], stats[8], value);
      }
   }

   /**
    * Only a real change of facing reselects the sequence; force rewinds the frame.
    */
   private final void setDirection(byte newDir, boolean force) {
      if (stats[14] != newDir) {
         stats[14] = newDir;
         updateSequence(force);
      }
   }

   /**
    * Plays a number effect from the source actor's sprite template (its stats[27]; -1 for none),
    * only on actors with flag 64, the same flag that gates initTrackers. The slot picks the
    * template entry: takeDamage uses 6 for absorbed amounts, 2 for critical damage and 0 for
    * normal damage. The effect is placed at this actor's position plus height.
    */
   private void playHitEffect(BattleActor source, int slot, int value) {
      short templateId = source.stats[27];
      SpriteTemplate template = null;
      if (templateId != -1 && checkFlag(64)) {
         template = gameData.getSpriteTemplate(templateId);
      }
      if (template != null) {
         short effectId = template.getEntry(slot).getEffectId();
         short[] offsets = template.getOffsets(slot);
         short[] frames = template.getFrames(slot);
         playEffectAt(value, effectId, stats[7], (short) (stats[8] + stats[20]), offsets, frames);
      }
   }

   /**
    * Counts the tint down and resets tint and layer. With setDirtyState(c, 3) the level goes -3,
    * -2, -1, 0 over three draws and the fourth draw clears the colour, so a tint lasts duration +
    * 1 draws; duration 0 lasts one.
    */
   private void endDraw(Graphics batch) {
      if (dirtyLevel < 0) {
         dirtyLevel++;
      } else if (dirtyValue != -1) {
         dirtyValue = -1;
      }
      batch.setTint(-1);
      batch.setLayer(-1);
   }

   /**
    * Exposes the shared scratch rectangle; its contents change with every probe by any actor.
    */
   public static SpriteRect getScratchRect() {
      return scratchRect;
   }

   /**
    * Moves one step of the given size along the facing, backward when negative. The step is
    * swapped in as moveSpeed for a single moveOneStep call and the old speed is then restored;
    * stats[16] is left at the direction used.
    */
   private void stepBy(short step) {
      byte dir = (byte) stats[14];
      short origSpeed = moveSpeed;
      if (step < 0) {
         step = (short) -step;
         dir = GameUtil.oppositeDirection(dir);
      }
      moveSpeed = step;
      setMoveDirection(dir);
      moveOneStep();
      moveSpeed = origSpeed;
   }

   /**
    * Clamps both value/cap pairs; used after bulk property changes.
    */
   private void clampAll() {
      clampHp();
      clampMp();
   }

   private SpriteRect bodyRect(FrameEntry frame) {
      return bodyRectOf(frame, stats[7], (short) (stats[8] + stats[20]));
   }

   public final void resetMouseState() {
      mouseState = 1;
   }

   public final TileMap getMap() {
      return battleMap.getTileMap();
   }

   /**
    * Horizontal centre of the hit area: x 100 and width 31 give 100 + 15 = 115. The result is
    * Integer.MIN_VALUE when there is no frame, the frame has no collision or the area is empty.
    */
   public final int getCenterX() {
      int result = Integer.MIN_VALUE;
      FrameEntry frame = getActiveBox();
      if (frame != null && frame.hasCollision()) {
         Rect collision = hitAreaOf(frame);
         if (!collision.isEmpty()) {
            result = collision.x + (collision.width >> 1);
         }
      }
      return result;
   }

   /**
    * Height goes back to 0 on every reset, so loadData also ends with the actor on the ground.
    */
   @Override
   public final void reset() {
      super.reset();
      stats[20] = 0;
   }

   /**
    * Extra flags are a 32-bit set split like the main flags: the low half goes in stats[25] and
    * the high half in stats[26]. Adding 0x00020004 sets value 4 in stats[25] and value 2 in
    * stats[26].
    */
   public final void addExtraFlags(int flag) {
      stats[25] |= flag & 0xffff;
      stats[26] |= flag >> 16 & 0xffff;
   }

   /**
    * Reloads the animation from stats[10], as ensureAnimation does once the old one was released.
    */
   public final void refreshAnimation() {
      animation = findAnimation(stats[10]);
   }

   /**
    * Current frame entry of the running sequence (stats[11]) as chosen by this actor's renderer;
    * null after dispose or when the animation has no sequences. The box getters all start from it.
    */
   public final FrameEntry getActiveBox() {
      if (stats != null && animation != null && renderer != null) {
         short frameIdx = stats[11];
         FrameSequence[] sequences = animation.getSequences();
         if (sequences != null) {
            return renderer.getCurrentEntry(sequences[frameIdx]);
         }
      }
      return null;
   }

   public final boolean isRendererReady() {
      return renderer.isFinished();
   }

   /**
    * Collision box at the current position; the returned box is the shared scratchBox.
    */
   public final Rect getCollisionBox() {
      return collisionRect(getActiveBox());
   }

   /**
    * Per-tick readouts by id; the result is 0 for unknown ids or when properties is null. Ids 13
    * and 14 scale the caps properties[1] and [3] by properties[26] and [27] in parts of 10000: a
    * cap of 2000 with 2500 gives 500.
    */
   public final int getStatValue(int statId) {
      int value = 0;
      switch (statId) {
         case 0:
            value = lastDamage;
            break;
         case 1:
            if (properties != null) {
               value = properties[0];
            }
            break;
         case 2:
            if (properties != null) {
               value = properties[2];
            }
            break;
         case 3:
            if (properties != null) {
               value = properties[16];
            }
            break;
         case 4:
            value = lastDamageDealt;
            break;
         case 5:
            value = offsetX;
            break;
         case 6:
            value = offsetY;
            break;
         case 7:
            value = vertSpeed;
            break;
         case 8:
            value = dashDistance;
            break;
         case 9:
            value = pendingHeal;
            break;
         case 10:
            value = mpSpent;
            break;
         case 11:
            value = shield;
            break;
         case 12:
            value = castDamage;
            break;
         case 13:
            if (properties != null) {
               value = properties[1] * properties[26] / 10000;
            }
            break;
         case 14:
            if (properties != null) {
               value = properties[3] * properties[27] / 10000;
            }
            break;
         case 15:
            value = penalty;
            break;
         case 16:
            value = specialDamage;
            break;
         default:
            break;
      }
      return value;
   }

   /**
    * Drops everything this actor holds and disposes the renderer, trackers, particle layer and
    * control. Every timed effect and buff gets remaining 0 before the lists are cleared, so code
    * still holding one of them sees it at zero. Afterwards isDisposed is true.
    */
   @Override
   public void dispose() {
      super.dispose();
      mapPath = null;
      name = null;
      stats = null;
      properties = null;
      animation = null;
      scratchBox = null;
      frameTable = null;
      customData = null;
      unifiedData = null;
      tag = null;
      if (renderer != null) {
         renderer.dispose();
         renderer = null;
      }
      stateGroups = null;
      stateFlags = null;
      frameTable = null;
      if (frameDelays != null) {
         frameDelays.clear();
         frameDelays = null;
      }
      if (mlgMap != null) {
         mlgMap.clear();
         mlgMap = null;
         replaced = null;
      }
      if (unitIdMap != null) {
         unitIdMap.clear();
         unitIdMap = null;
      }
      if (replacedSprites != null) {
         replacedSprites.clear();
         replacedSprites = null;
      }
      if (replaceActors != null) {
         replaceActors.clear();
         replaceActors = null;
      }
      if (effectTrackers != null) {
         for (int i = 0; i < effectTrackers.length; i++) {
            if (effectTrackers[i] != null) {
               effectTrackers[i].dispose();
               effectTrackers[i] = null;
            }
         }
         effectTrackers = null;
      }
      if (shadowEffect != null) {
         shadowEffect.dispose();
         shadowEffect = null;
      }
      if (ignoredIds != null) {
         ignoredIds.clear();
         ignoredIds = null;
      }
      if (timedEffects != null) {
         Iterator<TimedEffect> iterator = timedEffects.iterator();
         while (iterator.hasNext()) {
            iterator.next().remaining = 0;
         }
         timedEffects.clear();
         timedEffects = null;
      }
      if (buffs != null) {
         Iterator<ActorPool> iterator = buffs.iterator();
         while (iterator.hasNext()) {
            iterator.next().remaining = 0;
         }
         buffs.clear();
         buffs = null;
      }
      removeControl();
      removed = true;
   }

   /**
    * Copies the name label and its style; the string itself is shared.
    */
   public void copyNameFrom(BattleActor other) {
      name = other.name;
      nameColor = other.nameColor;
      nameFont = other.nameFont;
      nameAlignY = other.nameAlignY;
      nameOffsetX = other.nameOffsetX;
      nameOffsetY = other.nameOffsetY;
   }

   public final Rect getHitBox() {
      FrameEntry frame = getActiveBox();
      return frame != null ? hitAreaOf(frame) : null;
   }

   public final boolean currentStateHasFlag(int flag) {
      return stateHasFlag(stats[9], flag);
   }

   public final void setLayer(int layer) {
      this.layer = layer;
   }

   public final short getPeakCombo() {
      return peakCombo;
   }

   public final boolean isVisible() {
      return visible;
   }

   /**
    * Acts only for type-0 animations, with flag 16 and a current frame that has collision. It
    * aligns the actor to that frame on the scene and starts the frame's tint for one draw, unless
    * a longer tint is still counting down.
    */
   public final void alignToGrid() {
      if (animation != null && checkFlag(16) && animation.getType() == 0) {
         FrameEntry frame = getActiveBox();
         if (frame != null && frame.hasCollision()) {
            alignToFrame(battleMap, frame);
            setDirtyState(frame.getTintValue(), (byte) 0, false);
         }
      }
   }

   public final short getLoopCount() {
      return loopCount;
   }

   /**
    * Keeps actors with flag 128 tied to the camera. Outside a scroll, the actor moves by the
    * camera's travel since the previous frame. During a scroll it moves by the scroll step on
    * frames where frameCount is a multiple of the interval, and only while the camera has not
    * reached the map edge in that direction; an interval of 0 never moves it. The cell is released
    * before each shift.
    */
   public final void followCamera() {
      if (checkFlag(128)) {
         if (!TileMap.isScrolling()) {
            releaseTile();
            stats[7] += TileMap.getCameraX() - TileMap.getPreviousCameraX();
            stats[8] += TileMap.getCameraY() - TileMap.getPreviousCameraY();
         } else {
            TileMap tilemap = battleMap.getTileMap();
            short interval = TileMap.getScrollInterval();
            int step = TileMap.getScrollStep();
            int frame = Game.getInstance().frameCount;
            switch (TileMap.getScrollDirection()) {
               case 0:
                  if (TileMap.getCameraY() > 0 && interval > 0 && frame % interval == 0) {
                     releaseTile();
                     stats[8] -= step;
                  }
                  break;
               case 1:
                  if (TileMap.getCameraBottom() < tilemap.getPixelHeight() && interval > 0 && frame % interval == 0) {
                     releaseTile();
                     stats[8] += step;
                  }
                  break;
               case 2:
                  if (TileMap.getCameraX() > 0 && interval > 0 && frame % interval == 0) {
                     releaseTile();
                     stats[7] -= step;
                  }
                  break;
               case 3:
                  if (TileMap.getCameraRight() < tilemap.getPixelWidth() && interval > 0 && frame % interval == 0) {
                     releaseTile();
                     stats[7] += step;
                  }
                  break;
               default:
                  break;
            }
         }
      }
   }

   @Override
   public final void markOthersDirty() {
      // Sets flag 32768 on every other non-player actor that lacks flag 1073741824.
      for (BattleActor other : battleMap.getAllActors()) {
         if (other != null && other != this && !(other instanceof PlayerUnit) && !other.checkFlag(1073741824)) {
            other.setFlag(32768);
         }
      }
   }

   /**
    * Body box at the current position; it is the shared scratchBox, so use it before fetching
    * another box from this actor.
    */
   public final SpriteRect getAttackBox() {
      FrameEntry animFrame = getActiveBox();
      return animFrame != null ? bodyRect(animFrame) : null;
   }

   public final void clearRenderer() {
      renderer.resetFrame();
   }

   /**
    * Advances the own renderer unforced, so nothing moves without flag 16.
    */
   public final void refreshFrame() {
      short frameSeqIdx = stats[11];
      advanceFrame(renderer, animation, frameSeqIdx, false);
   }

   @Override
   public final int getFrameDelay(FrameEntry frame) {
      // Returns 0 when no delay map exists or the frame id has no entry.
      return frameDelays != null ? frameDelays.get(frame.getId(), 0) : 0;
   }

   @Override
   public final FrameSequence drawFrame(Graphics batch, AnimationPlayer player, int x, int y, float scaleX,
         float scaleY) {
      return drawAnimationFrame(batch, player, x, y, scaleX, scaleY, false);
   }

   /**
    * Draws through an external player. reload looks the animation up again from stats[10] instead
    * of using the cached one; no animation or an index out of range gives null. For type 0, in
    * mode 0 with frame data starting above 0, and in positive modes once remainingTicks (counted
    * down on each frame change) reaches 0, the player's current entry is applied when it has
    * collision and drawn without advancing. Every other case advances the player, forced, and then
    * draws.
    */
   @Override
   public final FrameSequence drawAnimationFrame(Graphics batch, AnimationPlayer player, int x, int y, float scaleX,
         float scaleY, boolean reload) {
      short index = player.getSequenceIndex();
      int mode = player.getMode();
      Owner anim;
      if (reload) {
         anim = findAnimation(stats[10]);
      } else {
         anim = animation;
      }
      FrameSequence sequence;
      if (anim == null) {
         sequence = null;
      } else if (index < 0 || index >= anim.getSequenceCount()) {
         sequence = null;
      } else {
         switch (anim.getType()) {
            case 0:
               {
                  FrameSequence[] sequences = anim.getSequences();
                  if (sequences == null) {
                     return null;
                  }
                  sequence = sequences[index];
                  if (sequence == null) {
                     return null;
                  }
                  if (mode == 0) {
                     if (player.getFrameData()[0] > 0) {
                        FrameEntry entry = player.getEntryFor(sequence);
                        if (entry.hasCollision()) {
                           applyFrame(entry, false);
                        }
                        drawWithPlayer(batch, player, anim, index, x, y, scaleX, scaleY);
                        return sequence;
                     }
                     break;
                  }
                  if (mode > 0) {
                     if (player.isFrameChanged()) {
                        player.remainingTicks--;
                     }
                     if (player.remainingTicks <= 0) {
                        FrameEntry entry = player.getEntryFor(sequence);
                        if (entry.hasCollision()) {
                           applyFrame(entry, false);
                        }
                        drawWithPlayer(batch, player, anim, index, x, y, scaleX, scaleY);
                        return sequence;
                     }
                  }
                  break;
               }
            default:
               break;
         }
         advanceFrame(player, anim, index, true);
         drawWithPlayer(batch, player, anim, index, x, y, scaleX, scaleY);
         sequence = anim.getSequences()[index];
      }
      return sequence;
   }

   /**
    * Adds or refreshes a property-changing buff and returns it, or null when properties is missing
    * or extra flag 2 is set without force. Stack mode 0 always adds a new buff, mode 1 refreshes
    * the buff with the same template id and caster, and mode 2 the one with the same template id
    * from any caster. Each buff's applied[] records what it actually added to each property, so
    * tickEffects, removeBuff and pauseBuffs can take it back later.
    */
   public final ActorPool addBuff(short id, BattleActor caster, int duration, boolean force, short level) {
      ActorPool buff;
      if (properties != null && (!hasExtraFlag(2) || force)) {
         if (buffs == null) {
            buffs = new ArrayList<>();
         }
         FrameTemplate template = ActorPool.findTemplate(id);
         int templateId = template.getId();
         byte stackMode = template.getStackMode();
         // Leaving this block with break search means no buff matched, and a new one is created
         // below.
         search: {
            if (stackMode != 0) {
               Iterator<ActorPool> iterator = buffs.iterator();
               FrameTemplate existingTemplate;
               do {
                  if (!iterator.hasNext()) {
                     break search;
                  }
                  buff = iterator.next();
                  existingTemplate = buff.getTemplate();
               } while (existingTemplate.getId() != templateId || stackMode != 2 && buff.getCaster() != caster);
               CustomDataOp[] endOps = existingTemplate.getEndOps();
               CustomDataOp[] startOps = existingTemplate.getStartOps();
               // A stackable template adds the new duration to what is left: 5 left plus 10 gives
               // 15. Other templates restart at the new duration.
               if (template.isStackable()) {
                  buff.remaining += duration;
                  buff.start(buff.remaining, caster);
               } else {
                  buff.start(duration, caster);
                  buff.elapsed = 0;
               }
               // The old end ops run with the old level before the refresh, and the start ops run
               // with the new level at the end, so the custom data goes through a full end and
               // start cycle.
               if (endOps != null) {
                  for (CustomDataOp op : endOps) {
                     unifiedData[op.index] = GameUtil.applyOp(op.op, unifiedData[op.index], op.getValue(buff.level));
                  }
               }
               // Takes back the old contribution first. For properties 0 and 2 the value is cut in
               // proportion to what the buff added to the cap: 60/120 with 20 of the cap from this
               // buff removes 60*20/120 = 10.
               if (existingTemplate.restoresProperties()) {
                  for (int prop = 0; prop < 39; prop++) {
                     if (prop != 0 && prop != 2) {
                        addProperty(prop, -buff.applied[prop]);
                     } else if (properties[prop + 1] != 0) {
                        addProperty(prop,
                              (int) -((long) (properties[prop] * buff.applied[prop + 1]) / properties[prop + 1]));
                     }
                  }
               }
               buff.refresh(template, level);
               // Properties are recomputed from 38 down to 0, so caps 3 and 1 change before their
               // values 2 and 0, which then scale against the new caps.
               for (int prop = 38; prop >= 0; prop--) {
                  // base is the property without the other buffs' contributions, so a percentage
                  // is taken of that and not of values other buffs already raised.
                  int base = properties[prop];
                  for (ActorPool other : buffs) {
                     if (other != buff) {
                        if (prop != 0 && prop != 2) {
                           base -= other.applied[prop];
                           continue;
                        }
                        if (properties[prop + 1] != 0) {
                           int current = properties[prop];
                           base = (int) (base - (long) (other.applied[prop + 1] * current) / properties[prop + 1]);
                        }
                     }
                  }
                  // A percent entry becomes rate/10000 of the base: a rate of 1500 on a base of
                  // 200 gives 30. Property 33 is taken as a percentage of the cap properties[1].
                  if (template.isPercent(prop)) {
                     if (prop == 33) {
                        base = properties[1];
                     }
                     long value = buff.rates[prop] * base / 10000L;
                     buff.applied[prop] = (int) value;
                  }
                  // Values 0 and 2 are scaled by how full they are: +40 on 50/100 adds 20. The
                  // change that survives clamping is what gets stored.
                  if (prop != 1 && prop != 3) {
                     if ((prop == 0 || prop == 2) && properties[prop + 1] != 0) {
                        long value = (long) (properties[prop] * buff.applied[prop]) / properties[prop + 1];
                        buff.applied[prop] = (int) value;
                     }
                     buff.applied[prop] = addPropertyFrom(caster, prop, buff.applied[prop]);
                  } else if (properties[prop] != 0) {
                     int scaled = (int) ((long) (buff.applied[prop] * properties[prop - 1]) / properties[prop]);
                     buff.applied[prop] = addPropertyFrom(caster, prop, buff.applied[prop]);
                     addProperty(prop - 1, scaled);
                  }
               }
               clampAll();
               if (startOps != null) {
                  for (CustomDataOp op : startOps) {
                     unifiedData[op.index] = GameUtil.applyOp(op.op, unifiedData[op.index], op.getValue(level));
                  }
               }
               return buff;
            }
         }
         // No match: a new buff at the requested level is started with the duration and caster,
         // then applied the same way.
         buff = ActorPool.create(id, level);
         buff.start(duration, caster);
         if (buffs.add(buff)) {
            buff.elapsed = 0;
            for (int prop = 38; prop >= 0; prop--) {
               int base = properties[prop];
               for (ActorPool other : buffs) {
                  if (buff != other) {
                     if (prop != 0 && prop != 2) {
                        base -= other.applied[prop];
                        continue;
                     }
                     if (properties[prop + 1] != 0) {
                        int current = properties[prop];
                        base = (int) (base - (long) (other.applied[prop + 1] * current) / properties[prop + 1]);
                     }
                  }
               }
               if (template.isPercent(prop)) {
                  if (prop == 33) {
                     base = properties[1];
                  }
                  long value = buff.rates[prop] * base / 10000L;
                  buff.applied[prop] = (int) value;
               }
               if (prop != 1 && prop != 3) {
                  if ((prop == 0 || prop == 2) && properties[prop + 1] != 0) {
                     long value = (long) (properties[prop] * buff.applied[prop]) / properties[prop + 1];
                     buff.applied[prop] = (int) value;
                  }
                  buff.applied[prop] = addPropertyFrom(caster, prop, buff.applied[prop]);
               } else if (properties[prop] != 0) {
                  int scaled = (int) ((long) (buff.applied[prop] * properties[prop - 1]) / properties[prop]);
                  buff.applied[prop] = addPropertyFrom(caster, prop, buff.applied[prop]);
                  addProperty(prop - 1, scaled);
               }
            }
            clampAll();
            CustomDataOp[] startOps = buff.getTemplate().getStartOps();
            if (startOps != null) {
               for (CustomDataOp op : startOps) {
                  unifiedData[op.index] = GameUtil.applyOp(op.op, unifiedData[op.index], op.getValue(level));
               }
            }
         } else {
            buff = null;
         }
      } else {
         buff = null;
      }
      return buff;
   }

   /**
    * Adds or refreshes a timed effect with the same stacking rules as addBuff, keyed on the
    * template's order id instead of its id. Nothing is applied here; tickEffects applies it on its
    * interval.
    */
   public final TimedEffect addTimedEffect(short type, BattleActor caster, int value, short level, byte formula,
         int abilityId, short triggerAbility) {
      if (timedEffects == null) {
         timedEffects = new ArrayList<>();
      }
      PropertyTable template = TimedEffect.findTemplate(type);
      int orderId = template.getOrderId();
      byte stackMode = template.getStackMode();
      TimedEffect effect;
      search: {
         if (stackMode != 0) {
            Iterator<TimedEffect> iterator = timedEffects.iterator();
            do {
               if (!iterator.hasNext()) {
                  break search;
               }
               effect = iterator.next();
            } while (effect.getTemplate().getOrderId() != orderId || stackMode != 2 && effect.getCaster() != caster);
            if (template.isStackable()) {
               effect.remaining += value;
               effect.start(effect.remaining, caster, formula, abilityId, triggerAbility);
            } else {
               effect.start(value, caster, formula, abilityId, triggerAbility);
               effect.elapsed = 0;
            }
            effect.refresh(template, level);
            return effect;
         }
      }
      effect = TimedEffect.create(type, level);
      effect.start(value, caster, formula, abilityId, triggerAbility);
      if (timedEffects.add(effect)) {
         effect.elapsed = 0;
      } else {
         effect = null;
      }
      return effect;
   }

   @Override
   public final short getX() {
      return stats[7];
   }

   /**
    * As moveOneStep reads it: 0 decreases y, 1 increases y, 2 decreases x, 3 increases x.
    */
   public final void setMoveDirection(byte direction) {
      stats[16] = direction;
   }

   /**
    * Area attack from the current frame at the current position and facing, with criticals
    * allowed, targets allowed to turn and no exclusions. Nothing happens without a frame.
    */
   public final void attackArea(byte targetClass, byte hitType, int amount, int percent, short verticalRange,
         HitListener onHit, HitListener onDodge, HitListener onBlock, boolean canDodge, boolean canBlock,
         boolean ignoreDefense, boolean canLifesteal, boolean canReflect, boolean critResist, boolean penetrate,
         boolean forceCrit, boolean forceLifesteal, boolean drainMp, boolean heavyHit, boolean percentAmount,
         int maxTargets) {
      FrameEntry frame = getActiveBox();
      if (frame != null) {
         strikeArea(frame, targetClass, hitType, amount, percent, verticalRange, stats[7], stats[8], stats[14],
               canDodge, canBlock, ignoreDefense, canLifesteal, canReflect, critResist, penetrate, forceCrit,
               forceLifesteal, heavyHit, drainMp, true, false, percentAmount, onHit, onDodge, onBlock, null,
               maxTargets);
      }
   }

   /**
    * Target types 0 to 3 set that facing, 4 picks one of the four at random and 6 turns around;
    * any other value leaves the facing alone.
    */
   public final void setFacing(byte targetType, boolean force) {
      switch (targetType) {
         case 0:
         case 1:
         case 2:
         case 3:
            setDirection(targetType, force);
            break;
         case 4:
            setDirection((byte) (int) (Math.random() * 4.0), force);
            break;
         case 6:
            setDirection(GameUtil.oppositeDirection((byte) stats[14]), force);
            break;
         default:
            break;
      }
   }

   /**
    * Starts a scale tween from the previous target, not from the scale now drawn, to the new one
    * over duration advances: 1.0 to 1.5 over 10 gives steps of 0.05.
    */
   public final void setTweenTarget(float scaleX, float scaleY, short duration) {
      stepScaleX = (scaleX - targetScaleX) / duration;
      stepScaleY = (scaleY - targetScaleY) / duration;
      curScaleX = targetScaleX;
      curScaleY = targetScaleY;
      targetScaleX = scaleX;
      targetScaleY = scaleY;
      tweenFrames = duration;
   }

   @Override
   public final void applyMotion(int speed) {
      // Flag 2, which setFlag pairs with freeze(), suppresses the inherited motion.
      if (!checkFlag(2)) {
         super.applyMotion(speed);
      }
   }

   /**
    * A new tint replaces one still counting down only when forced; the duration is stored negated
    * for endDraw.
    */
   public final void setDirtyState(int value, byte duration, boolean force) {
      if (dirtyLevel >= 0 || force) {
         dirtyValue = value;
         dirtyLevel = (byte) -duration;
      }
   }

   /**
    * Modes 1, 2 and 3 set properties 0, 2 and 16, reporting the change with stats[27] as source;
    * other modes do nothing.
    */
   public final void setBaseStat(int mode, int value) {
      switch (mode) {
         case 1:
            setPropertyValue(0, value, true, stats[27]);
            break;
         case 2:
            setPropertyValue(2, value, true, stats[27]);
            break;
         case 3:
            setPropertyValue(16, value, true, stats[27]);
            break;
         default:
            break;
      }
   }

   /**
    * Hook for subclasses, called by setPropertyValue for properties 0, 2, 16 and 33 when
    * reportDelta is set. The delta is taken before clamping, so it can be larger than the change
    * that sticks.
    */
   public void onPropertyDelta(int propertyId, int delta, int source) {}

   /**
    * Writes one property and clamps the value/cap pairs 0/1 and 2/3 whenever any of those four
    * changes. It then calls onPropertyUpdate unless the property's mute bit is set.
    */
   public void setPropertyValue(int propertyId, int value, boolean reportDelta, int source) {
      boolean notify = true;
      int oldValue = properties[propertyId];
      switch (propertyId) {
         case 0:
            if (reportDelta) {
               onPropertyDelta(propertyId, value - oldValue, source);
            }
            properties[propertyId] = value;
            clampHp();
            break;
         case 1:
            properties[propertyId] = value;
            clampHp();
            break;
         case 2:
            if (reportDelta) {
               onPropertyDelta(propertyId, value - oldValue, source);
            }
            properties[propertyId] = value;
            clampMp();
            break;
         case 3:
            properties[propertyId] = value;
            clampMp();
            break;
         case 16:
         case 33:
            if (reportDelta) {
               onPropertyDelta(propertyId, value - oldValue, source);
            }
            properties[propertyId] = value;
            break;
         default:
            properties[propertyId] = value;
            break;
      }
      // A set bit in the mute masks suppresses the UI notification for that property.
      if (propertyId < 32) {
         // Example: property 20 is bit 4 of muteMask1, because the combined mask puts muteMask1
         // above the 16 bits of muteMask0.
         if ((1 << propertyId & (muteMask0 & 0xffff | muteMask1 << 16 & ~0xffff)) != 0) {
            notify = false;
         }
      } else if ((1 << propertyId - 32 & (muteMask2 & 0xffff | muteMask3 << 16 & ~0xffff)) != 0) {
         notify = false;
      }
      if (notify) {
         onPropertyUpdate(propertyId);
      }
   }

   /**
    * Starts the effect on the first idle tracker. Nothing happens with all ten busy, with no
    * trackers, or with effectId -1. offsets needs at least two entries.
    */
   public final void playEffect(int value, short effectId, short x, short y, byte direction, short[] offsets,
         short[] frames) {
      if (effectTrackers != null && effectId != -1) {
         for (int i = 0; i < effectTrackers.length; i++) {
            EffectTracker tracker = effectTrackers[i];
            if (!tracker.isActive()) {
               // The first tracker to start adds the actor to the scene's tracking list;
               // drawTracker and releaseTrackers remove it when the count returns to 0.
               if (activeTrackers == 0) {
                  battleMap.addTracking(this);
               }
               activeTrackers++;
               tracker.reset();
               tracker.setDirection(direction);
               tracker.setFrames(frames);
               tracker.setOffset(offsets[0], offsets[1]);
               tracker.start(value, effectId, x, y);
               return;
            }
         }
         return;
      }
   }

   public final void playEffectAt(int value, short effectId, short x, short y, short[] offsets, short[] frames) {
      playEffect(value, effectId, x, y, (byte) 0, offsets, frames);
   }

   /**
    * Passes -32768 for x and y in place of a map position.
    */
   public final void playEffectOnSelf(int value, short effectId, short[] offsets, short[] frames) {
      playEffectAt(value, effectId, (short) -32768, (short) -32768, offsets, frames);
   }

   @Override
   public final void applyEnvironment(TileMap map, float decay, byte targetClass, byte screenEffectId,
         boolean force) {
      // Lowers decay by stats[23] hundredths: a decay of 0.9 with 25 becomes 0.65.
      super.applyEnvironment(map, stats[23] == 0 ? decay : decay - stats[23] / 100.0F, targetClass,
            screenEffectId, force);
   }

   /**
    * Stores the table and level. Unless the stored values are raw, caps 1 and 3, then values 0 and
    * 2, then property 33 are overwritten with their effective values, so the stored numbers
    * already include the table.
    */
   public final void setPropertyTable(PropertyTable table, short level, boolean hasRawProperties) {
      propertyTable = table;
      propertyLevel = level;
      if (propertyTable != null && !hasRawProperties) {
         properties[1] = getEffectiveProperty(1);
         properties[0] = getEffectiveProperty(0);
         properties[3] = getEffectiveProperty(3);
         properties[2] = getEffectiveProperty(2);
         properties[33] = getEffectiveProperty(33);
      }
      rawProperties = hasRawProperties;
   }

   public final void setDeathListener(DeathListener deathListener) {
      this.deathListener = deathListener;
   }

   /**
    * Unless skipMove is set, steps by the frame's offset along the facing and aligns to the frame.
    * The frame's tint then starts for one draw if no tint is counting down.
    */
   @Override
   public final void applyFrame(FrameEntry frame, boolean skipMove) {
      if (!skipMove) {
         stepBy(frame.getStepOffset());
         alignToFrame(battleMap, frame);
      }
      setDirtyState(frame.getTintValue(), (byte) 0, false);
   }

   public final void setHitCounter(HitCounter counter) {
      hitCounter = counter;
   }

   /**
    * Hits every valid actor whose damage box meets the effect's area, in scene order. Nothing
    * happens when the effect kind is 0, maxTargets is 0 or the area is empty. Each candidate
    * judges itself: isValidTarget is called on the target with this actor as argument. A
    * verticalRange of -1 turns the y-distance check off. Targets with flag 4096 count as struck
    * without receiveHit running and are left out of the hit count. The scan stops when the struck
    * count equals maxTargets, so a negative value never stops it.
    */
   public final void strikeArea(SkillEffect effect, byte targetClass, byte hitType, int amount, int percent,
         short verticalRange, short x, short y, short direction, boolean canDodge, boolean canBlock,
         boolean ignoreDefense, boolean canLifesteal, boolean canReflect, boolean critResist, boolean penetrate,
         boolean forceCrit, boolean forceLifesteal, boolean heavyHit, boolean drainMp, boolean canCrit,
         boolean keepFacing, boolean percentAmount, HitListener onHit, HitListener onDodge, HitListener onBlock,
         List<BattleActor> excluded, int maxTargets) {
      if (effect.getKind() != 0 && maxTargets != 0) {
         Rect area = effect.getHitArea(x, y, direction);
         if (!area.isEmpty()) {
            ActorList<BattleActor> actors = battleMap.getActors();
            int count = battleMap.getActorCount();
            int hits = 0;
            int struck = 0;
            short comboId = effect.getComboId();
            for (int i = 0; i < count; i++) {
               BattleActor target = actors.get(i);
               if ((excluded == null || !excluded.contains(target)) && target.isValidTarget(this, targetClass)) {
                  Rect victimBox = target.getCollisionBoxAt();
                  if (victimBox != null && !victimBox.isEmpty()
                        && (verticalRange == -1 || Math.abs(stats[8] - target.stats[8]) <= verticalRange)
                        && area.intersects(victimBox)) {
                     boolean immune = target.checkFlag(4096);
                     if (immune || target.receiveHit(this, this, effect, amount, percent, hitType, canDodge, canBlock,
                           ignoreDefense, canLifesteal, canReflect, critResist, penetrate, forceCrit, forceLifesteal,
                           drainMp, canCrit, keepFacing, heavyHit, percentAmount, onDodge, onBlock)) {
                        // Hit types 2, 3 and 4 only call onHit. Types 0, 1 and 5 also mark the
                        // target with flag 131072, record the combo id on both actors and store
                        // the impact offset.
                        if (hitType != 0 && hitType != 1 && hitType != 5) {
                           if ((hitType == 2 || hitType == 3 || hitType == 4) && onHit != null) {
                              onHit.onHit(this, null, target);
                           }
                        } else {
                           target.setFlag(131072);
                           recordStrike(comboId);
                           target.recordStrike(comboId);
                           // Offset from the target's box centre to the area's centre: an area
                           // centre of (120, 40) and a target centre of (110, 50) give (10, -10).
                           int pointX = area.x + (area.width >> 1);
                           int pointY = area.y + (area.height >> 1);
                           int targetX = victimBox.x + (victimBox.width >> 1);
                           int targetY = victimBox.y + (victimBox.height >> 1);
                           target.offsetX = (short) (pointX - targetX);
                           target.offsetY = (short) (pointY - targetY);
                           if (!immune) {
                              hits++;
                           }
                           if (onHit != null) {
                              onHit.onHit(this, null, target);
                           }
                        }
                        struck++;
                        if (struck == maxTargets) {
                           break;
                        }
                     }
                  }
               }
            }
            if (hitCounter != null) {
               hitCounter.onHits(hits);
            }
            return;
         }
      }
   }

   /**
    * Single-target version; x and y both -32768 mean the current position and facing. An empty hit
    * area counts as touching and is passed as keepFacing, so the target does not turn. While the
    * target's box exists and lies within verticalRange, the counter gets 1 only for a landed type
    * 0, 1 or 5 hit on a target without flag 4096, and 0 otherwise.
    */
   public final void strikeTarget(SkillEffect effect, BattleActor target, byte hitType, int amount, int percent,
         short verticalRange, short x, short y, short direction, boolean canDodge, boolean canBlock,
         boolean ignoreDefense, boolean canLifesteal, boolean canReflect, boolean critResist, boolean penetrate,
         boolean forceCrit, boolean forceLifesteal, boolean drainMp, boolean heavyHit, boolean percentAmount,
         HitListener onHit, HitListener onDodge, HitListener onBlock) {
      if (effect.getKind() != 0) {
         if (x == -32768 && y == -32768) {
            x = stats[7];
            y = stats[8];
            direction = stats[14];
         }
         Rect area = effect.getHitArea(x, y, direction);
         short comboId = effect.getComboId();
         Rect victimBox = target.getCollisionBoxAt();
         if (victimBox != null && !victimBox.isEmpty()
               && (verticalRange == -1 || Math.abs(stats[8] - target.stats[8]) <= verticalRange)) {
            int hits;
            if (area.isEmpty() || area.intersects(victimBox)) {
               boolean immune = target.checkFlag(4096);
               boolean keepFacing = area.isEmpty();
               if ((immune || target.receiveHit(this, this, effect, amount, percent, hitType, canDodge, canBlock,
                     ignoreDefense, canLifesteal, canReflect, critResist, penetrate, forceCrit, forceLifesteal, drainMp,
                     true, keepFacing, heavyHit, percentAmount, onDodge, onBlock))
                     && (hitType == 0 || hitType == 1 || hitType == 5)) {
                  target.setFlag(131072);
                  recordStrike(comboId);
                  target.recordStrike(comboId);
                  int pointX = area.x + (area.width >> 1);
                  int pointY = area.y + (area.height >> 1);
                  int targetX = victimBox.x + (victimBox.width >> 1);
                  int targetY = victimBox.y + (victimBox.height >> 1);
                  target.offsetX = (short) (pointX - targetX);
                  target.offsetY = (short) (pointY - targetY);
                  hits = !immune ? 1 : 0;
                  if (onHit != null) {
                     onHit.onHit(this, null, target);
                  }
               } else {
                  hits = 0;
               }
            } else {
               hits = 0;
            }
            if (hitCounter != null) {
               hitCounter.onHits(hits);
            }
         }
      }
   }

   public final void setBattleMap(BattleScene map) {
      battleMap = map;
   }

   /**
    * Draws only with an animation and flag 16. The screen point is the map position minus the
    * camera, with the height added to y. Order: particles behind, the sprite with tint and layer,
    * the attached control centred on that point plus its offsets, particles in front, then the
    * name label.
    */
   public void draw(Graphics batch, int cameraX, int cameraY) {
      boolean mirror = stats[14] == 3;
      short frameId = stats[11];
      if (animation != null) {
         short posX = stats[7];
         short posY = stats[8];
         int x = posX - cameraX;
         int y = posY - cameraY + stats[20];
         if (checkFlag(16)) {
            if (shadowEffect != null) {
               shadowEffect.drawBehind(batch);
            }
            beginDraw(batch);
            renderer.draw(batch, animation, frameId, x, y, mirror, curScaleX, curScaleY);
            if (control != null) {
               control.setLeft(x - (control.getWidth() >> 1) + controlOffsetX);
               control.setTop(y - (control.getHeight() >> 1) + controlOffsetY);
            }
            endDraw(batch);
            if (shadowEffect != null) {
               shadowEffect.drawFront(batch);
            }
            if (name != null) {
               Font font = FontFactory.getFont(nameFont);
               batch.setFont(font);
               batch.setColor(nameColor);
               font.setStyle(nameAlignY);
               font.setScale(1.0F, 1.0F);
               batch.drawString(name, nameOffsetX + x, nameOffsetY + y, 17);
            }
         }
      }
   }

   /**
    * updateOrigin moves the tracker's origin to the given point; drawTrackers passes the camera. A
    * finished tracker is released and the count lowered, and at 0 the actor leaves the scene's
    * tracking list.
    */
   protected void drawTracker(Graphics batch, EffectTracker tracker, int originX, int originY, int x, int y,
         boolean mirror, boolean updateOrigin) {
      if (updateOrigin) {
         tracker.setOrigin((short) originX, (short) originY);
      }
      tracker.draw(batch, x, y, 17, mirror, 1.0F, 1.0F);
      if (tracker.isFinished()) {
         tracker.release();
         activeTrackers--;
         if (activeTrackers == 0) {
            battleMap.removeTracking(this);
         }
      }
   }

   public final void addParticleEffect(ParticleEffect effect) {
      getShadowEffect().add(effect);
   }

   public final void setMoveSpeed(short speed) {
      moveSpeed = speed;
   }

   /**
    * Picks a walk pattern and rewinds it; advanceWalk steps through it.
    */
   public final void setWalkPattern(short bank, short index) {
      walkPattern = context.getWalkPatternBank().getPatterns(bank)[index];
      frameIndex = 0;
      animationLooped = false;
   }

   /**
    * Places the actor. Mode 0 takes map coordinates clamped by setPosition, with (-1, -1) meaning
    * stay; mode 1 adds the camera position without clamping. show sets or clears flag 16, flag 8
    * is always set, and the facing is forced so the sequence restarts.
    */
   public final void moveTo(short x, short y, byte mode, byte initialFacing, boolean show) {
      releaseTile();
      switch (mode) {
         case 0:
            if (x == -1 && y == -1) {
               x = stats[7];
               y = stats[8];
            }
            setPosition((int) x, (int) y);
            break;
         case 1:
            stats[7] = (short) (TileMap.getCameraX() + x);
            stats[8] = (short) (TileMap.getCameraY() + y);
            break;
         default:
            break;
      }
      if (show) {
         setFlag(16);
      } else {
         clearFlag(16);
      }
      setFlag(8);
      setFacing(initialFacing, true);
      // A focused actor pulls the camera along with it.
      if (this == battleMap.getFocusActor()) {
         battleMap.followFocus();
      }
      battleMap.markSortDirty();
      battleMap.markDirty();
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Loads stats and custom data. A base array shorter than 28 is copied over the start of the
    * existing (or a new) 28-slot array, keeping the rest; one of exactly 28 is adopted as is and
    * shared with the caller; a longer one is ignored. Custom and unified arrays of a different
    * length are copied over the overlap; otherwise the passed array is adopted. A valid animation
    * id loads the state tables and path and selects the sequence.
    */
   public void loadData(short[] baseInfo, int[] custom, int[] unified) throws Exception {
      lastFrame = -1;
      if (baseInfo.length < 28) {
         if (stats == null) {
            stats = new short[28];
         }
         System.arraycopy(baseInfo, 0, stats, 0, baseInfo.length);
      } else if (baseInfo.length == 28) {
         stats = baseInfo;
      }
      if (customData != null && custom != null && custom.length != customData.length) {
         System.arraycopy(custom, 0, customData, 0, Math.min(custom.length, customData.length));
      } else {
         customData = custom;
      }
      if (unifiedData != null && unified != null && unified.length != unifiedData.length) {
         System.arraycopy(unified, 0, unifiedData, 0, Math.min(unified.length, unifiedData.length));
      } else {
         unifiedData = unified;
      }
      short animationId = stats[10];
      if (animationId != -1) {
         stateGroups = context.getStateGroups(animationId);
         stateFlags = context.getStateFlags(animationId);
         frameTable = context.getStateSequences((int) animationId);
         mapPath = context.getPathManager().getPath(animationId);
         updateSequence(true);
      }
      // reset() zeroes stats[20] first, so moveZ is always 0 after loading.
      reset();
      moveX = stats[7];
      moveY = stats[8];
      moveZ = stats[20];
   }

   /**
    * Resolves vertical placement and returns whether the actor is settled. When grounded, a
    * non-negative moveZ puts the actor on the ground and returns true; a negative one keeps the
    * height, sets blockState 1 and returns false. Otherwise the trial moveY is checked against the
    * map and the scene bounds, then tile collision, pushing and, for projectiles, the camera
    * edges. The result is snapped to an obstacle edge before setPosition commits it.
    */
   @Override
   public final boolean settle(byte compassDirection, boolean pushable, boolean grounded) {
      moveCode = 9;
      TileMap tilemap = battleMap.getTileMap();
      boolean moved;
      if (grounded) {
         if (moveZ >= 0) {
            stats[20] = 0;
            moveZ = 0;
            blockState = 0;
            moved = true;
         } else {
            stats[20] = moveZ;
            blockState = 1;
            moved = false;
         }
      } else {
         boolean pushMode = tilemap.hasFlag(4);
         Rect bounds = battleMap.getBounds();
         byte renderType = tilemap.getCellValue((byte) 4, stats[7], stats[8]);
         releaseTile();
         Rect ground = bodyRectAt(moveX, moveY);
         boolean stopped;
         if (ground != null && !ground.isEmpty()) {
            // The body rect at the current position: ground moved back by the step.
            int top = ground.y - moveY + stats[8];
            int bottom = ground.getBottom() - moveY + stats[8];
            // Case: the body's trial top is in the map and inside the top bound, or the body
            // started above that bound; only the bottom then needs checking.
            if (ground.y >= 0 && (bounds == null || ground.y >= bounds.y || top < bounds.y)) {
               if (ground.getBottom() >= tilemap.getPixelHeight()
                     || bounds != null && ground.getBottom() > bounds.getBottom() && bottom <= bounds.getBottom()) {
                  // Bottom hit. With bounds, y moves so the body's bottom lies on the bounds'
                  // bottom; without bounds y stays. Code 130 is the +y bit 128 with 2.
                  stats[8] = (short) (bounds != null ? stats[8] + (bounds.getBottom() - bottom) : (int) stats[8]);
                  moveY = stats[8];
                  moveCode = 130;
                  stopped = true;
               } else {
                  stopped = false;
               }
            } else {
               int newY;
               if (bounds != null) {
                  short currentY = stats[8];
                  // The body is put back one pixel inside the top bound.
                  newY = bounds.y - top + currentY + 1;
               } else {
                  newY = stats[8];
               }
               stats[8] = (short) newY;
               moveY = stats[8];
               // Code 34 is the -y bit 32 with 2. Unlike the bottom case, the collision checks
               // still run.
               moveCode = 34;
               stopped = false;
            }
         } else if (moveY < 0 || bounds != null && moveY < bounds.y && stats[8] >= bounds.y) {
            moveY = stats[8];
            moveCode = 34;
            stopped = true;
         } else if (moveY >= tilemap.getPixelHeight()
               || bounds != null && moveY > bounds.getBottom() && stats[8] <= bounds.getBottom()) {
            moveY = stats[8];
            moveCode = 130;
            stopped = true;
         } else {
            stopped = false;
         }
         if (stopped) {
            moved = true;
         } else {
            // Actors with stats[2] below 100 ask the tile map; the others get blockState 1 and
            // count as not moved.
            blockState = stats[2] < 100
                  ? tilemap.checkCollision(stats[7], moveY, true, compassDirection, pushable)
                  : (byte) 1;
            if (blockState == 0) {
               moved = true;
            } else {
               moved = false;
            }
            int defaultResult = moved ? 2 : 1;
            int result;
            // On a map with flag 4, a refused step of an actor with stats[2] below 100 tries to
            // push; any result other than 1 counts as moved with that result.
            if (pushMode && !moved && stats[2] < 100
                  && (result = probeNeighbor(false, pushable, moveY - stats[8], bounds)) != 1) {
               moved = true;
            } else {
               result = defaultResult;
            }
            // A projectile, while the camera focus is not a projectile, stops with result 2 beyond
            // a camera edge unless the map flag for that edge is set: 16 for -y, 32 for +y, 64 for
            // -x, 128 for +x.
            if (this instanceof Projectile && !(battleMap.getFocusActor() instanceof Projectile)
                  && (!tilemap.hasFlag(16) && moveY < TileMap.getCameraY()
                  || !tilemap.hasFlag(32) && moveY > TileMap.getCameraBottom()
                  || !tilemap.hasFlag(64) && moveX < TileMap.getCameraX()
                  || !tilemap.hasFlag(128) && moveX > TileMap.getCameraRight())) {
               result = 2;
               moved = true;
            }
            if (moved) {
               // The direction bit follows the trial move: 128 when moveY grew, else 32.
               moveCode = (moveY > stats[8] ? 128 : 32) | result;
               int rowOffset = 0;
               // moveState 1 with a result other than 2 sets moveY to the obstacle's bottom plus
               // the body's height plus 1. States 3, 4 and 6 put the body's bottom on the
               // obstacle's top unless the result has bit 0x80. Result 2 instead aligns to a tile
               // row shifted by rowOffset.
               switch (moveState) {
                  case 1:
                     if (result == 2) {
                        rowOffset = 1;
                        break;
                     }
                     if (ground != null) {
                        moveY = (short) (scratchRect.getBottom() + ground.height + 1);
                     }
                     break;
                  case 3:
                  case 4:
                  case 6:
                     if (result == 2) {
                        rowOffset = -1;
                        break;
                     }
                     if ((result & 0x80) == 0 && ground != null) {
                        moveY = (short) (scratchRect.y - ground.getBottom() + moveY);
                     }
                     break;
                  default:
                     break;
               }
               // Example: tile height 16, moveY 50 and rowOffset -1 read row 2; if that tile is
               // not 1 or 127, moveY becomes 32 + 16 - 1 = 47.
               if (result == 2) {
                  int column = moveX / tilemap.getTileWidth();
                  int row = moveY / tilemap.getTileHeight() + rowOffset;
                  byte tile = tilemap.getTile((byte) 2, column, row);
                  if (tile != 1 && tile != 127) {
                     int rowTop = tilemap.getTileHeight() * row;
                     moveY = (short) (tilemap.getTileHeight() + rowOffset + rowTop);
                  }
               }
            }
            // Commits moveY, which setPosition clamps to the map, and marks the cell with the
            // value read before releasing.
            setPosition((int) stats[7], (int) moveY);
            occupyTile(renderType);
         }
      }
      return moved;
   }

   public final boolean isInside(int left, int top, int width, int height) {
      return MathUtil.pointInRect(stats[7], stats[8], left, top, width, height);
   }

   /**
    * Type 0 is accepted only with flag 8 and the point inside the collision box shifted to screen
    * space; with flag 268435456 the event is also marked handled. Type 1 always resets the state
    * to 1. Type 2 is accepted only with flag 8 after a type 0 or 2 was accepted. Returns whether
    * this actor took the event.
    */
   public final boolean handleMouse(MouseEvent mouse) {
      boolean handled = true;
      switch (mouse.getMouseType()) {
         case 0:
            if (checkFlag(8)) {
               Rect box = getCollisionBox();
               if (box != null) {
                  // The box is the shared scratchBox, so shifting it to screen space here leaves
                  // stored data untouched.
                  box.x -= TileMap.getCameraX();
                  box.y -= TileMap.getCameraY();
                  if (box.containsPoint(mouse.getX(), mouse.getY())) {
                     if (checkFlag(268435456)) {
                        mouse.setHandled(1);
                     }
                     mouseState = (byte) mouse.getMouseType();
                     return handled;
                  }
               }
               return false;
            }
            break;
         case 1:
            mouseState = 1;
            return handled;
         case 2:
            if (mouseState != 0 && mouseState != 2 || !checkFlag(8)) {
               break;
            }
            mouseState = 2;
            return handled;
         default:
            break;
      }
      return false;
   }

   /**
    * Called on the candidate target with the attacker as argument. It requires flag 16 on this
    * actor and the attacker's animation id absent from ignoredIds. Classes: 0 other team, 1 same
    * team including self, 2 self only, 3 same team but not self, 4 anyone, 5 anyone except other
    * members of the same team, 6 anyone but self. Other values reject.
    */
   public boolean isValidTarget(BattleActor target, byte targetClass) {
      boolean valid = false;
      if (checkFlag(16) && (ignoredIds == null || ignoredIds.size() == 0 || !ignoredIds.contains(target.stats[10]))) {
         switch (targetClass) {
            case 0:
               if (!isSameTeam(target)) {
                  valid = true;
               }
               break;
            case 1:
               valid = isSameTeam(target);
               break;
            case 2:
               if (this == target) {
                  valid = true;
               }
               break;
            case 3:
               if (this != target && isSameTeam(target)) {
                  valid = true;
               }
               break;
            case 4:
               valid = true;
               break;
            case 5:
               if (this != target && isSameTeam(target)) {
                  break;
               }
               valid = true;
               break;
            case 6:
               if (this != target) {
                  valid = true;
               }
               break;
            default:
               break;
         }
      }
      return valid;
   }

   /**
    * Writes value into the target's stats[21] only when the target is within range, and returns
    * whether it did.
    */
   public final boolean assignTarget(BattleActor target, int range, short value) {
      boolean assigned;
      if (isWithinRange(target, range)) {
         target.stats[21] = value;
         assigned = true;
      } else {
         assigned = false;
      }
      return assigned;
   }

   /**
    * Applies one hit and queues the reaction state; returns whether properties[0] is still above
    * 0. Damage is only computed for damage types 0 and 1 with no effect or an effect of kind 1, so
    * a type 5 hit from receiveHit runs only the reaction part. Order: base damage, defense,
    * critical, defense formula, level gap, damage boost, then the pool in property 33, hp,
    * lifesteal and reflection.
    */
   protected boolean takeDamage(BattleActor attacker, PropertyHolder attackerStats, int amount, int percent,
         byte damageType, SkillEffect effect, boolean ignoreDefense, boolean critical, boolean canLifesteal,
         boolean canReflect, boolean penetrate, boolean forceLifesteal, boolean heavyHit, boolean percentDamage,
         int levelGap) {
      if (effect != null) {
         penalty = effect.getHitEffect();
      }
      if ((effect == null || effect.getKind() == 1) && (damageType == 0 || damageType == 1)) {
         int damage;
         if (amount == 0) {
            damage = 0;
         } else {
            long value = amount;
            if (percentDamage) {
               // Percent damage is a percentage of this actor's own cap properties[1] and skips
               // defense and every modifier.
               damage = properties[1] * percent / 100;
            } else {
               long defense;
               if (ignoreDefense) {
                  defense = 0L;
               } else {
                  int baseDefense;
                  // Defense is property 6 for type 0 and property 8 for type 1. When the
                  // attacker's table marks 24 or 25 as percent, that share of the defense is
                  // removed: 3000 removes 30%. penetrate also subtracts the attacker's effective
                  // 24 or 25 flat.
                  switch (damageType) {
                     case 0:
                        {
                           long base = properties[6];
                           baseDefense = (int) ((attackerStats.isPercentProperty(24)
                                 ? base - attackerStats.getTableProperty(24) * base / 10000L
                                 : base) - (penetrate ? attackerStats.getEffectiveProperty(24) : 0));
                           break;
                        }
                     case 1:
                        {
                           long base = properties[8];
                           baseDefense = (int) ((attackerStats.isPercentProperty(25)
                                 ? base - attackerStats.getTableProperty(25) * base / 10000L
                                 : base) - (penetrate ? attackerStats.getEffectiveProperty(25) : 0));
                           break;
                        }
                     default:
                        baseDefense = 0;
                        break;
                  }
                  defense = baseDefense;
               }
               // Critical multiplier: 10000 plus the attacker's property 18 minus this actor's
               // property 32, never below 0 extra, in parts of 10000. A bonus of 5000 turns 200
               // into 300.
               if (critical) {
                  int bonus = attackerStats.getEffectiveProperty(18) - properties[32];
                  if (bonus < 0) {
                     bonus = 0;
                  }
                  bonus += 10000;
                  value = bonus * value / 10000L;
               }
               // With a defense factor of 0, defense is subtracted and a negative result becomes
               // 1. Otherwise the result is value*scale/(scale + 6*|defense|) with scale =
               // factor*100: factor 10, value 200 and defense 50 give 200000/1300 = 153. Negative
               // defense returns 2*value minus that, which raises the damage.
               if (defense != 0L) {
                  int factor = gameData.getDefenseFactor();
                  if (factor == 0) {
                     value -= defense;
                     if (value < 0L) {
                        value = 1L;
                     }
                  } else {
                     long scale = factor * 100;
                     long scaled = scale * value;
                     long reduced = scaled / (scale + 6L * Math.abs(defense));
                     if (reduced == 0L && scaled > 0L) {
                        reduced = 1L;
                     }
                     if (defense < 0L) {
                        value = (value << 1) - reduced;
                     } else {
                        value = reduced;
                     }
                  }
               }
               // A higher-level target cuts damage by the addin's per-level reduction: 5 per level
               // over 3 levels keeps 85%.
               if (levelGap > 0) {
                  byte reduction;
                  switch (damageType) {
                     case 0:
                        reduction = gameData.getPhysicalReduction();
                        break;
                     case 1:
                        reduction = gameData.getMagicReduction();
                        break;
                     default:
                        reduction = 0;
                        break;
                  }
                  value = (100 - reduction * levelGap) * value / 100L;
               }
               // Boost property 30 (type 0) or 31 (type 1) adds parts of 10000; the final damage
               // is at least 1.
               int boost;
               switch (damageType) {
                  case 0:
                     boost = properties[30];
                     break;
                  case 1:
                     boost = properties[31];
                     break;
                  default:
                     boost = 0;
                     break;
               }
               boost += 10000;
               long result = boost * value / 10000L;
               damage = (int) (result <= 0L ? 1L : result);
            }
         }
         // Targets with flag 65536 add this damage to the attacker's lastDamage.
         if (checkFlag(65536)) {
            attacker.lastDamage += damage;
         }
         lastDamageDealt = damage;
         // Property 33 absorbs first; the number effect shows what the pool held, capped at the
         // damage.
         if (properties[33] > 0) {
            playHitEffect(attacker, 6, Math.min(properties[33], damage));
         }
         properties[33] -= damage;
         // The same damage is taken off the buffs' pool contributions in list order until it is
         // covered.
         if (buffs != null) {
            Iterator<ActorPool> iterator = buffs.iterator();
            int remaining = damage;
            while (iterator.hasNext()) {
               ActorPool buff = iterator.next();
               if (buff.applied[33] > 0) {
                  int poolRemaining = buff.applied[33] - remaining;
                  if (poolRemaining >= 0) {
                     buff.applied[33] = poolRemaining;
                     break;
                  }
                  remaining = -poolRemaining;
                  buff.applied[33] = 0;
               }
            }
         }
         // Damage beyond the pool goes to property 0, or heals it when extra flag 1 is set. A pool
         // of 30 and damage of 50 leave -20: hp loses 20 and the pool is reset to 0.
         if (properties[33] < 0) {
            int hp = properties[0];
            setPropertyValue(0, (hasExtraFlag(1) ? -properties[33] : properties[33]) + hp, false, -1);
            if (critical) {
               playHitEffect(attacker, 2, -properties[33]);
            } else {
               playHitEffect(attacker, 0, -properties[33]);
            }
            properties[33] = 0;
         }
         // Lifesteal happens when forced or when a roll of the attacker's property 19 out of 10000
         // succeeds. The attacker gains its property 20, in parts of 10000, of the damage as
         // pendingHeal, and the scene is told.
         if ((forceLifesteal || canLifesteal)
               && MathUtil.roll(forceLifesteal ? 10000 : attackerStats.getEffectiveProperty(19), 10000)) {
            attacker.setFlag(1048576);
            int heal = attackerStats.getEffectiveProperty(20) * damage / 10000;
            if (heal != 0) {
               attacker.pendingHeal = heal + attacker.pendingHeal;
               battleMap.notifyHeal(attacker);
            }
         }
         // Reflection happens on a roll of this actor's property 22. The attacker loses this
         // actor's property 23 share of the damage, and the same amount is added to the attacker's
         // shield.
         if (canReflect && MathUtil.roll(properties[22], 10000)) {
            attacker.setFlag(8388608);
            int reflected = properties[23] * damage / 10000;
            attacker.addPropertyDelta(0, -reflected, true, stats[27]);
            attacker.shield = reflected + attacker.shield;
         }
      }
      boolean alive;
      // While alive, heavyHit or a roll of the attacker's property 28 picks the stagger state over
      // the hurt state; only the hurt path applies the effect's tint. Flag 262144 blocks both
      // changes, as does state flag 2 (hurt) or 16 (stagger) on the current state. A dead actor
      // always queues the death state if it is within frameTable.
      if (properties[0] > 0) {
         if (!heavyHit && !MathUtil.roll(attackerStats.getEffectiveProperty(28), 10000)) {
            short state = -1;
            if (effect != null) {
               state = effect.getHurtState();
               setDirtyState(effect.getHurtTint(), effect.getHurtTintDuration(), true);
            }
            if (!checkFlag(262144) && state != -1 && state < frameTable.length && !currentStateHasFlag(2)) {
               pendingTarget = state;
            }
         } else {
            short state;
            if (effect == null) {
               state = -1;
            } else {
               state = effect.getStaggerState();
            }
            if (!checkFlag(262144) && state != -1 && state < frameTable.length && !currentStateHasFlag(16)) {
               pendingTarget = state;
            }
         }
         alive = true;
      } else {
         short state;
         if (effect == null) {
            state = -1;
         } else {
            state = effect.getDeathState();
         }
         if (state != -1 && state < frameTable.length) {
            pendingTarget = state;
         }
         alive = false;
      }
      return alive;
   }

   /**
    * Resolves one hit of a given type and returns whether it landed. Types 0, 1 and 5 roll dodge,
    * then block, then apply damage through takeDamage; type 2 changes mp, 3 heals and 4 adds to
    * the pool in property 33. Types 2 to 4 are refused when an effect of a kind other than 1 is
    * given, and unknown types never land.
    */
   public final boolean receiveHit(BattleActor attacker, PropertyHolder attackerStats, SkillEffect effect, int amount,
         int percent, byte hitType, boolean canDodge, boolean canBlock, boolean ignoreDefense, boolean canLifesteal,
         boolean canReflect, boolean critResist, boolean penetrate, boolean forceCrit, boolean forceLifesteal,
         boolean drainMp, boolean canCrit, boolean keepFacing, boolean heavyHit, boolean percentAmount,
         HitListener onDodge, HitListener onBlock) {
      boolean hit;
      switch (hitType) {
         case 0:
         case 1:
         case 5:
            {
               // Dodge and block chances are this actor's properties 10 and 34 less the attacker's
               // property 9, in parts of 10000, plus per-level bonuses when this actor has the
               // higher level.
               int dodgeChance = properties[10] - attackerStats.getEffectiveProperty(9);
               int blockChance = properties[34] - attackerStats.getEffectiveProperty(9);
               int levelGap = levelDifference(attackerStats);
               if (levelGap > 0) {
                  dodgeChance += gameData.getDodgePerLevel() * levelGap;
                  blockChance += gameData.getBlockPerLevel() * levelGap;
               }
               // The turn happens before the rolls, so a dodged hit still turns the target.
               if (!keepFacing) {
                  resolveOverlap(attacker);
               }
               // A dodge queues the effect's dodge state unless flag 262144 is set or the current
               // state has flag 4.
               if (canDodge && MathUtil.roll(dodgeChance, 10000)) {
                  short state;
                  if (effect == null) {
                     state = -1;
                  } else {
                     state = effect.getDodgeState();
                  }
                  if (!checkFlag(262144) && state != -1 && !currentStateHasFlag(4)) {
                     pendingTarget = state;
                  }
                  if (onDodge != null) {
                     onDodge.onHit(attacker, attackerStats, this);
                  }
                  hit = false;
                  break;
               }
               if (canBlock && MathUtil.roll(blockChance, 10000)) {
                  if (onBlock != null) {
                     onBlock.onHit(attacker, attackerStats, this);
                  }
                  hit = false;
                  break;
               }
               // Critical: forced, or with canCrit a roll of the attacker's property 11, less this
               // actor's property 17 plus the per-level resist when critResist is set.
               takeDamage(attacker, attackerStats, amount, percent, hitType, effect, ignoreDefense,
                     forceCrit ? true
                     : canCrit
                     ? MathUtil.roll(attackerStats.getEffectiveProperty(11)
                     - (critResist ? levelGap > 0 ? properties[17] + gameData.getCritResistPerLevel() * levelGap
                     : properties[17] : 0), 10000) : false,
                     canLifesteal, canReflect, penetrate, forceLifesteal, heavyHit, percentAmount, levelGap);
               reactToHit(effect);
               hit = true;
               break;
            }
         case 2:
            {
               if (effect != null && effect.getKind() != 1) {
                  hit = false;
                  break;
               }
               int mp;
               // Percent mode leaves the given percentage of the current mp; otherwise the
               // attacker's property 21 is subtracted.
               if (percentAmount) {
                  mp = properties[2] * percent / 100;
               } else {
                  mp = properties[2] - attackerStats.getEffectiveProperty(21);
               }
               // Draining hands the attacker its property 21, or all remaining mp when the
               // subtraction would go below 0.
               if (drainMp) {
                  if (mp >= 0) {
                     mpSpent = attackerStats.getEffectiveProperty(21);
                  } else {
                     mpSpent = properties[2];
                  }
                  attacker.addPropertyDelta(2, mpSpent, true, attacker.stats[27]);
               }
               setPropertyValue(2, mp, true, attacker.stats[27]);
               attacker.setFlag(2097152);
               setFlag(4194304);
               hit = true;
               break;
            }
         case 3:
            {
               if (effect != null && effect.getKind() != 1) {
                  hit = false;
                  break;
               }
               if (forceCrit ? true : canCrit ? MathUtil.roll(attackerStats.getEffectiveProperty(11), 10000) : false) {
                  int bonus = attackerStats.getEffectiveProperty(18);
                  if (bonus < 0) {
                     bonus = 0;
                  }
                  bonus += 10000;
                  amount = bonus * amount / 10000;
               }
               // The heal is raised by property 37 in parts of 10000: 100 with 2000 gives 120.
               int heal = (percentAmount ? properties[1] * percent / 100 : amount) * (properties[37] + 10000) / 10000;
               addPropertyDelta(0, heal, true, attacker.stats[27]);
               setFlag(16777216);
               castDamage = heal;
               hit = true;
               break;
            }
         case 4:
            {
               if (effect != null && effect.getKind() != 1) {
                  hit = false;
                  break;
               }
               if (forceCrit ? true : canCrit ? MathUtil.roll(attackerStats.getEffectiveProperty(11), 10000) : false) {
                  int bonus = attackerStats.getEffectiveProperty(18);
                  if (bonus < 0) {
                     bonus = 0;
                  }
                  bonus += 10000;
                  amount = bonus * amount / 10000;
               }
               // Same rule as healing, but added to property 33 and marked with extra flag 4.
               int barrier = (percentAmount ? properties[1] * percent / 100 : amount) * (properties[37] + 10000) / 10000;
               addPropertyDelta(33, barrier, true, attacker.stats[27]);
               addExtraFlags(4);
               specialDamage = barrier;
               hit = true;
               break;
            }
         default:
            hit = false;
            break;
      }
      return hit;
   }

   public final boolean playParticleEffect(ParticleEffect effect, int x, int y, boolean notify, boolean loop,
         boolean attach) {
      // Goes to the particle layer, created if needed; the callback is passed only when notify is
      // set.
      return getShadowEffect().play(effect, this, x, y, notify, loop, attach, notify ? emptyCallback : null);
   }

   public final void decayPeakCombo() {
      if (peakCombo > 0) {
         peakCombo--;
      }
   }

   @Override
   public final Resource getAnimationResource() {
      return context != null ? context.getAnimationResource() : null;
   }

   public final void removeReplaceActor(BattleActor target) {
      if (replaceActors != null) {
         replaceActors.remove(target);
      }
   }

   public final void setLoopCount(short loopCount) {
      this.loopCount = loopCount;
   }

   @Override
   public final boolean isPercentProperty(int propertyId) {
      return propertyTable != null ? propertyTable.isPercent(propertyId) : false;
   }

   /**
    * Moves toward (x, y) by stats[15] per call, split along the angle. Speed 10 toward (+30, +40)
    * gives steps of 6 and 8, taken as one x step and then one y step. When both remaining
    * distances fit inside one step, the actor jumps to the point. Afterwards moveSpeed and
    * stats[16] hold the y step's values. Returns whether either step moved.
    */
   public final boolean moveTowards(int x, int y) {
      boolean moved = false;
      int dx = x - stats[7];
      int dy = y - stats[8];
      if (dx != 0 || dy != 0) {
         double angle = Math.atan2(dy, dx);
         if (angle < 0.0) {
            angle += 6.283185307179586;
         }
         int mx = (int) (stats[15] * Math.cos(angle));
         double speed = stats[15];
         int my = (int) (Math.sin(angle) * speed);
         if (Math.abs(dx) <= Math.abs(mx) && Math.abs(dy) <= Math.abs(my)) {
            teleportTo((short) x, (short) y);
         } else {
            moveSpeed = (short) Math.abs(mx);
            stats[16] = mx > 0 ? (short) 3 : (short) 2;
            boolean movedX = moveOneStep();
            moveSpeed = (short) Math.abs(my);
            stats[16] = my > 0 ? (short) 1 : (short) 0;
            boolean movedY = moveOneStep();
            if (movedX || movedY) {
               moved = true;
            }
         }
      }
      return moved;
   }

   /**
    * Applies the state queued by the hit code and zeroes the per-tick totals; run it after the
    * tick's hits are resolved.
    */
   public final void resetCombatState() {
      if (pendingTarget != -1) {
         setState(pendingTarget);
         pendingTarget = -1;
      }
      lastDamage = 0;
      dashDistance = 0;
      vertSpeed = 0;
      pendingHeal = 0;
      shield = 0;
      moveCode = 9;
   }

   /**
    * Per-tick update: the path first, then timed effects and buffs walked from the end, so
    * removing by index keeps the rest in place. An effect applies every interval ticks (3 gives
    * elapsed 3, 6, 9), every tick at 0 and never when negative. Paused buffs are skipped. The
    * per-hit readouts are cleared at the end.
    */
   public void tickEffects() {
      if (mapPath != null) {
         mapPath.update(this);
      }
      if (timedEffects != null) {
         for (int i = timedEffects.size() - 1; i >= 0; i--) {
            TimedEffect effect = timedEffects.get(i);
            effect.remaining--;
            effect.elapsed++;
            int interval = effect.getTemplate().getInterval();
            if (interval > 0) {
               if (effect.elapsed % interval == 0) {
                  effect.apply(this);
               }
            } else if (interval == 0) {
               effect.apply(this);
            }
            if (effect.isExpired()) {
               timedEffects.remove(i);
            }
         }
      }
      if (buffs != null) {
         for (int i = buffs.size() - 1; i >= 0; i--) {
            ActorPool buff = buffs.get(i);
            if (!buff.paused) {
               buff.remaining--;
               buff.elapsed++;
               FrameTemplate template = buff.getTemplate();
               int interval = template.getInterval();
               if (interval > 0 && buff.elapsed % interval == 0) {
                  CustomDataOp[] tickOps = template.getTickOps();
                  if (tickOps != null) {
                     for (CustomDataOp op : tickOps) {
                        unifiedData[op.index] = GameUtil.applyOp(op.op, unifiedData[op.index], op.getValue(buff.level));
                     }
                  }
               }
               // An expired buff gives back its contributions (values 0 and 2 in proportion to the
               // cap share, as in addBuff), runs its end ops and is removed. A live buff reruns
               // its continuous start ops each tick.
               if (buff.isExpired()) {
                  if (template.restoresProperties()) {
                     for (int prop = 0; prop < 39; prop++) {
                        if (prop != 0 && prop != 2) {
                           addProperty(prop, -buff.applied[prop]);
                        } else if (properties[prop + 1] != 0) {
                           properties[prop] -= properties[prop] * buff.applied[prop + 1] / properties[prop + 1];
                        }
                     }
                     clampAll();
                  }
                  CustomDataOp[] endOps = template.getEndOps();
                  if (endOps != null) {
                     for (CustomDataOp op : endOps) {
                        unifiedData[op.index] = GameUtil.applyOp(op.op, unifiedData[op.index], op.getValue(buff.level));
                     }
                  }
                  buffs.remove(i);
               } else {
                  CustomDataOp[] startOps = template.getStartOps();
                  if (startOps != null) {
                     for (CustomDataOp op : startOps) {
                        if (op.continuous) {
                           unifiedData[op.index] = GameUtil.applyOp(op.op, unifiedData[op.index],
                                 op.getValue(buff.level));
                        }
                     }
                  }
               }
            }
         }
      }
      mpSpent = 0;
      lastDamageDealt = 0;
      castDamage = 0;
      specialDamage = 0;
      penalty = 0;
      // 32767 stays in both offsets until the next strike sets them.
      offsetY = 32767;
      offsetX = 32767;
   }

   public final short getMoveSpeed() {
      return moveSpeed;
   }

   /**
    * Random value around baseValue with a spread of property 15 per 1000: base 100 and 200 give 80
    * to 120. A negative end becomes 0.
    */
   public final int getRange(int baseValue) {
      int spread = properties[15] * baseValue / 1000;
      int min = baseValue - spread;
      int max = spread + baseValue;
      return MathUtil.random(min < 0 ? 0 : min, max >= 0 ? max : 0);
   }

   /**
    * Drops every buff and sets its remaining to 0, without giving back contributions or running
    * end ops.
    */
   public final void clearBuffs() {
      if (buffs != null) {
         for (int i = buffs.size() - 1; i >= 0; i--) {
            buffs.remove(i).remaining = 0;
         }
      }
   }

   /**
    * Goes through setBaseInfo, so the key's clamping and side effects apply.
    */
   public void addBaseInfo(int key, short value) {
      setBaseInfo(key, (short) (stats[key] + value));
   }

   public void addCustomData(int key, int value) {
      setCustomData(key, customData[key] + value);
   }

   /**
    * A zero delay removes the entry.
    */
   public void addFrameDelay(int frame, int delay) {
      if (frameDelays == null) {
         frameDelays = new IntIntMap();
      }
      if (delay == 0) {
         frameDelays.remove(frame);
      } else {
         frameDelays.put(frame, delay);
      }
   }

   /**
    * Adds without reporting a delta (source -1).
    */
   public void addProperty(int key, int value) {
      addPropertyDelta(key, value, false, -1);
   }

   public void addReplaceActor(BattleActor srcActor, BattleActor distActor) {
      if (replaceActors == null) {
         replaceActors = new HashMap<>();
      }
      replaceActors.put(srcActor, distActor);
   }

   /**
    * The tip is placed at the actor's position, raised by its height.
    */
   public void addTipsText(String text, long textColor, long frameColor, byte flags, byte textAlignMode, short width,
         short height, short textPosX, short textPosY) {
      context.getTipsLayer().addTips(stats[7], stats[8] + stats[20], text, textColor, frameColor, flags,
            textAlignMode, width, height, textPosX, textPosY);
   }

   public void addTipsText(String text, long textColor, long frameColor, byte textAlignMode, short width,
         short height, short textPosX, short textPosY) {
      addTipsText(text, textColor, frameColor, (byte) 0, textAlignMode, width, height, textPosX, textPosY);
   }

   public void addUnifiedCustomData(int key, int value) {
      setUnifiedCustomDatas(key, unifiedData[key] + value);
   }

   /**
    * Combines the stored value with the level's table entry. In normal mode, percent properties
    * gain table/10000 of themselves (base 200 with 500 gives 210) and others gain the table value.
    * In raw mode, percent properties become base*table/10000 (200 gives 10) and others take the
    * table value. Percent properties 24 and 25 stay as stored in both modes. Without a table the
    * stored value is returned.
    */
   @Override
   public final int getEffectiveProperty(int which) {
      int base = properties[which];
      if (propertyTable != null) {
         if (rawProperties) {
            if (propertyTable.isPercent(which)) {
               if (which != 24 && which != 25) {
                  base = base * propertyTable.getProperty(which, propertyLevel) / 10000;
               }
            } else {
               base = propertyTable.getProperty(which, propertyLevel);
            }
         } else if (propertyTable.isPercent(which)) {
            if (which != 24 && which != 25) {
               base += propertyTable.getProperty(which, propertyLevel) * base / 10000;
            }
         } else {
            base += propertyTable.getProperty(which, propertyLevel);
         }
      }
      return base;
   }

   public final Rect hitAreaOf(FrameEntry frame) {
      return frame.getHitArea(stats[7], (short) (stats[8] + stats[20]), stats[14]);
   }

   @Override
   public final short getY() {
      return stats[8];
   }

   /**
    * Clamps to 0 and to the map size minus one, then writes x and y; without a tile map nothing
    * changes. Tile cells are left to the caller.
    */
   public final void setPosition(int mapX, int mapY) {
      TileMap tilemap = battleMap.getTileMap();
      if (tilemap != null) {
         if (mapX < 0) {
            mapX = 0;
         } else if (mapX >= tilemap.getPixelWidth()) {
            mapX = (short) (tilemap.getPixelWidth() - 1);
         }
         if (mapY < 0) {
            mapY = 0;
         } else if (mapY >= tilemap.getPixelHeight()) {
            mapY = (short) (tilemap.getPixelHeight() - 1);
         }
         stats[7] = (short) mapX;
         stats[8] = (short) mapY;
      }
   }

   /**
    * Removes up to maxRemove timed effects whose order id is in [minId, maxId], from the end of
    * the list, setting remaining to 0. No end action runs.
    */
   public final void removeTimedEffectsById(int minId, int maxId, int maxRemove) {
      if (timedEffects != null && maxRemove > 0) {
         for (int i = timedEffects.size() - 1; i >= 0; i--) {
            int orderId = timedEffects.get(i).getTemplate().getOrderId();
            if (orderId >= minId && orderId <= maxId) {
               timedEffects.remove(i).remaining = 0;
               maxRemove--;
               if (maxRemove == 0) {
                  return;
               }
            }
         }
      }
   }

   /**
    * A zero change is skipped only for property 13; other zero changes still notify.
    */
   public final void addPropertyDelta(int key, int value, boolean reportDelta, int source) {
      if (key != 13 || value != 0) {
         setPropertyValue(key, properties[key] + value, reportDelta, source);
      }
   }

   /**
    * Draws the active trackers at the actor's screen point, mirrored when facing is 3.
    */
   public final void drawTrackers(Graphics batch, int cameraX, int cameraY) {
      if (effectTrackers != null) {
         boolean mirror = stats[14] == 3;
         int x = stats[7] - cameraX;
         int y = stats[8] - cameraY + stats[20];
         for (EffectTracker tracker : effectTrackers) {
            if (tracker.isActive()) {
               drawTracker(batch, tracker, cameraX, cameraY, x, y, mirror, true);
            }
         }
      }
   }

   /**
    * Changes state: the absolute value of newState picks the state and its sign picks restart
    * behaviour. States with flag 1 are refused. A non-negative state in the same group keeps the
    * running frame, while a negative one or a group change restarts it, so -5 while in state 5
    * replays state 5 from its first frame. When Debug.enabled is set, each in-range call is
    * printed.
    */
   public final void setState(short newState) {
      boolean restart = true;
      short absState = (short) Math.abs(newState);
      if (absState < stateFlags.length) {
         if (Debug.enabled) {
            System.out.println(this + " setState=" + (int) newState);
         }
         if (!stateHasFlag(absState, 1)) {
            pendingState = newState;
            previousState = stats[9];
            if (previousState != newState) {
               stats[9] = absState;
               if (previousState < stateFlags.length) {
                  byte oldGroup = stateGroups[previousState];
                  byte newGroup = stateGroups[absState];
                  updateSequence(newState >= 0 && oldGroup == newGroup ? false : restart);
               }
            }
         }
      }
   }

   /**
    * Jumps to (x, y) without clamping or collision checks and moves the cell mark: the layer-4
    * value is read at the old spot before releasing and written at the new one.
    */
   public final void teleportTo(short x, short y) {
      byte renderType = battleMap.getTileMap().getCellValue((byte) 4, stats[7], stats[8]);
      releaseTile();
      stats[7] = x;
      moveX = x;
      stats[8] = y;
      moveY = y;
      occupyTile(renderType);
   }

   public boolean isSameTeam(BattleActor other) {
      return stats[12] == other.stats[12];
   }

   public final boolean needsRedraw() {
      return renderer.isFrameChanged();
   }

   @Override
   public final boolean isDisposed() {
      return removed;
   }

   // Flags are split over two shorts: the low half in stats[18], the high half in stats[19].
   public final boolean checkFlag(int flag) {
      // Example: flag 131072 is bit 17, tested as bit 1 of stats[19].
      return ((stats[18] & 0xffff | stats[19] << 16 & ~0xffff) & flag) != 0;
   }

   /**
    * Side effects run only when flag is exactly 1, 16 or 2: clearing 1 or 16 releases the cell
    * first, and clearing 2 while it is set sets moveState to 6. The bits are then cleared in both
    * halves.
    */
   public void clearFlag(int flag) {
      switch (flag) {
         case 1:
         case 16:
            releaseTile();
            break;
         case 2:
            if (checkFlag(2)) {
               moveState = 6;
            }
            break;
         default:
            break;
      }
      stats[18] &= ~(flag & 0xffff);
      stats[19] &= ~(flag >> 16 & 0xffff);
   }

   @Override
   public abstract Object clone();

   public final void unregisterFromPath() {
      if (mapPath != null) {
         mapPath.unregister(this);
      }
   }

   public final Owner getCurrentAnimation() {
      return animation;
   }

   public final BattleScene getBattleMap() {
      return battleMap;
   }

   /**
    * Steps the walk pattern one entry and moves by its deltas. The index runs from 1 to length-1
    * and then wraps to 1, so entry 0 is never applied; reaching the last entry sets
    * animationLooped. With 5 entries: 1, 2, 3, 4 (looped), 1.
    */
   public final void advanceWalk() {
      if (walkPattern != null) {
         animationLooped = false;
         short[] xArray = walkPattern.getDeltaX();
         short[] yArray = walkPattern.getDeltaY();
         frameIndex++;
         if (frameIndex == xArray.length - 1) {
            animationLooped = true;
         } else if (frameIndex == xArray.length) {
            frameIndex = 1;
         } else if (frameIndex > xArray.length) {
            return;
         }
         short startX = moveX = stats[7];
         short startY = moveY = stats[8];
         TileMap tiles = battleMap.getTileMap();
         byte renderType = tiles.getCellValue((byte) 4, startX, startY);
         // Actors with stats[2] of 100 neither release nor mark cells.
         if (stats[2] != 100) {
            releaseTile();
         }
         short x = moveX;
         moveX = (short) (xArray[frameIndex] + x);
         moveY += yArray[frameIndex];
         boolean blocked;
         // Below 100 the tile map decides; from 100 on only the map area counts, and projectiles
         // skip even that check.
         if (stats[2] < 100) {
            blocked = tiles.isBlocked(moveX, moveY, true);
         } else {
            blocked = false;
            // Other than projectiles, they still stay inside the map.
            if (!(this instanceof Projectile)) {
               blocked = !MathUtil.pointInRect(moveX, moveY, 0, 0, tiles.getPixelWidth(), tiles.getPixelHeight());
            }
         }
         // A projectile that is not the camera focus stays put once the new point leaves the view;
         // any other actor moves unless blocked.
         if (this instanceof Projectile && battleMap.getFocusActor() != this && !MathUtil.pointInRect(moveX, moveY,
               TileMap.getCameraX(), TileMap.getCameraY(), TileMap.getViewWidth(), TileMap.getViewHeight())
               ? false : !blocked) {
            stats[7] = moveX;
            stats[8] = moveY;
         }
         if (stats[2] != 100) {
            occupyTile(renderType);
         }
      }
   }

   /**
    * Damage box used by strikes; null without a frame.
    */
   public final Rect getCollisionBoxAt() {
      FrameEntry frame = getActiveBox();
      return frame != null ? frame.getDamageRect(stats[7], (short) (stats[8] + stats[20]), stats[14]) : null;
   }

   /**
    * Moves one step at moveSpeed along stats[16] and returns whether it moved, which is bit 1 of
    * moveCode. The speed is scaled by the scene's percent factor with a minimum size of 1: 4 at
    * 150 gives 6, and 1 at 50 gives 1. Crossing the map edge or a scene bound from inside returns
    * at once with a stop code. Passability is read per axis; a failing axis writes its code into
    * moveCode, y after x.
    */
   public final boolean moveOneStep() {
      boolean moved = false;
      moveCode = 1;
      short speed = moveSpeed;
      if (speed != 0) {
         TileMap tilemap = battleMap.getTileMap();
         short startX = stats[7];
         moveX = startX;
         short startY = stats[8];
         moveY = startY;
         boolean pushMode = tilemap.hasFlag(4);
         Rect bounds = battleMap.getBounds();
         byte renderType = tilemap.getCellValue((byte) 4, startX, startY);
         releaseTile();
         int direction;
         switch (stats[16]) {
            case 0:
               direction = 32;
               dashDistance = (short) (-speed * battleMap.getSpeedScaleY() / 100);
               if (dashDistance == 0) {
                  dashDistance = -1;
               }
               moveY += dashDistance;
               // The bound check only applies when starting inside: an actor already above
               // bounds.y may keep moving.
               if (moveY >= 0 && (bounds == null || moveY >= bounds.y || startY < bounds.y)) {
                  break;
               }
               moveCode = 34;
               return moved;
            case 1:
               direction = 128;
               dashDistance = (short) (speed * battleMap.getSpeedScaleY() / 100);
               if (dashDistance == 0) {
                  dashDistance = 1;
               }
               moveY += dashDistance;
               if (moveY < tilemap.getPixelHeight()
                     && (bounds == null || moveY <= bounds.getBottom() || startY > bounds.getBottom())) {
                  break;
               }
               moveCode = 130;
               return moved;
            case 2:
               vertSpeed = (short) (-speed * battleMap.getSpeedScaleX() / 100);
               if (vertSpeed == 0) {
                  vertSpeed = -1;
               }
               moveX += vertSpeed;
               if (moveX >= 0 && (bounds == null || moveX >= bounds.x || startX < bounds.x)) {
                  direction = 16;
                  break;
               }
               moveCode = 18;
               return moved;
            case 3:
               direction = 64;
               vertSpeed = (short) (speed * battleMap.getSpeedScaleX() / 100);
               if (vertSpeed == 0) {
                  vertSpeed = 1;
               }
               moveX += vertSpeed;
               if (moveX < tilemap.getPixelWidth()
                     && (bounds == null || moveX <= bounds.getRight() || startX > bounds.getRight())) {
                  break;
               }
               moveCode = 66;
               return moved;
            default:
               direction = 0;
               break;
         }
         // On maps with flag 4 the whole body must fit inside the map, or the step stops with
         // result 2.
         if (pushMode && !fitsInMap(tilemap, moveX, moveY)) {
            moveCode = direction | 2;
         } else {
            int resultX;
            int resultY;
            if (stats[2] < 100) {
               if (startX != moveX) {
                  resultX = tilemap.getPassability(moveX, startY);
                  // Actors with stats[2] of 99 treat passability 4 as free.
                  if (stats[2] == 99 && resultX == 4) {
                     resultX = 1;
                  }
                  // A blocked step on a flag-4 map tries pushing; blockState 2 from the last actor
                  // probe asks for pushable boxes only.
                  if (pushMode && resultX == 1) {
                     resultX = probeNeighbor(true, blockState == 2, moveX - startX, bounds);
                  }
               } else {
                  resultX = 1;
               }
               if (startY != moveY) {
                  resultY = tilemap.getPassability(startX, moveY);
                  if (stats[2] == 99 && resultY == 4) {
                     resultY = 1;
                  }
                  if (pushMode && resultY == 1) {
                     resultY = probeNeighbor(false, blockState == 2, moveY - startY, bounds);
                  }
               } else {
                  resultY = 1;
               }
            } else {
               resultY = 1;
               resultX = 1;
            }
            // Same camera-edge stop for projectiles as in settle.
            if (this instanceof Projectile && !(battleMap.getFocusActor() instanceof Projectile)) {
               if (!tilemap.hasFlag(16) && moveY < TileMap.getCameraY()
                     || !tilemap.hasFlag(32) && moveY > TileMap.getCameraBottom()) {
                  resultY = 2;
               }
               if (!tilemap.hasFlag(64) && moveX < TileMap.getCameraX()
                     || !tilemap.hasFlag(128) && moveX > TileMap.getCameraRight()) {
                  resultX = 2;
               }
            }
            // Each passing axis is committed through setPosition.
            if (resultX == 1) {
               setPosition((int) moveX, (int) stats[8]);
            } else {
               moveCode = resultX | direction;
            }
            if (resultY == 1) {
               setPosition((int) stats[7], (int) moveY);
            } else {
               moveCode = resultY | direction;
            }
            // The cell is marked again with the value read at the start.
            occupyTile(renderType);
            if ((moveCode & 1) != 0) {
               moved = true;
            }
         }
      }
      return moved;
   }

   public short getBaseInfo(int index) {
      return stats[index];
   }

   public Control getControl() {
      return control;
   }

   public int getCustomData(int index) {
      return customData[index];
   }

   /**
    * -1 when properties is null.
    */
   public int getProperty(int index) {
      return properties != null ? properties[index] : -1;
   }

   public Object getTag() {
      return tag;
   }

   public int getUnifiedCustomDatas(int index) {
      return unifiedData[index];
   }

   /**
    * Queues the actor for respawn when stats[17] is 0 or more, it is inactive and flag 8192 is
    * clear. The death listener at that index is attached and both remembered states are cleared.
    * Returns whether the actor is active right after queueing.
    */
   public final boolean tryRespawn() {
      if (stats[17] >= 0 && !super.isActive() && !checkFlag(8192)) {
         short respawnIndex = stats[17];
         setDeathListener(battleMap.getDeathListeners()[respawnIndex]);
         context.getRespawnQueue().add(this);
         pendingState = -1;
         previousState = -1;
         if (super.isActive()) {
            return true;
         }
      }
      return false;
   }

   public final int getMoveCode() {
      return moveCode;
   }

   public final boolean isAnimationLooped() {
      return animationLooped;
   }

   /**
    * True when the position, taken relative to the camera minus the view offset, lies in the map's
    * view rectangle.
    */
   public final boolean isNearCamera() {
      TileMap tilemap = battleMap.getTileMap();
      if (tilemap != null) {
         int left = TileMap.getCameraX() - TileMap.getViewOffsetX();
         int top = TileMap.getCameraY() - TileMap.getViewOffsetY();
         int x = stats[7] - left;
         int y = stats[8] - top;
         Rect view = tilemap.getViewRect();
         if (view != null && view.containsPoint(x, y)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Adds pendingHeal to property 0 with stats[27] as source; the total is kept until
    * resetCombatState clears it.
    */
   public final void applyPendingHeal() {
      addPropertyDelta(0, pendingHeal, true, stats[27]);
   }

   @Override
   public final boolean isFacingRight() {
      return stats[14] == 3;
   }

   protected final SceneResources getContext() {
      return context;
   }

   /**
    * Marks every buff paused and takes back its contributions, cutting values 0 and 2 in
    * proportion to the cap share. tickEffects leaves paused buffs alone until resumeBuffs runs.
    */
   public void pauseBuffs() {
      if (buffs != null && buffs.size() > 0) {
         for (int i = 0; i < 39; i++) {
            for (ActorPool buff : buffs) {
               buff.paused = true;
               if (i != 0 && i != 2) {
                  addProperty(i, -buff.applied[i]);
                  continue;
               }
               if (properties[i + 1] != 0) {
                  int current = properties[i];
                  addProperty(i, (int) -((long) (buff.applied[i + 1] * current) / properties[i + 1]));
               }
            }
         }
      }
   }

   /**
    * Hook called after each property write that is not muted.
    */
   public void onPropertyUpdate(int propertyId) {}

   /**
    * Fills the shared scratchBox from stats 3 to 6 as x, y, width and height.
    */
   public final Rect fillScratchBox() {
      scratchBox.x = stats[3];
      scratchBox.y = stats[4];
      scratchBox.width = stats[5];
      scratchBox.height = stats[6];
      return scratchBox;
   }

   /**
    * Clears extra flags, split as in addExtraFlags.
    */
   public final void clearExtraFlags(int flag) {
      stats[25] &= ~(flag & 0xffff);
      stats[26] &= ~(flag >> 16 & 0xffff);
   }

   /**
    * Attack rect of the active frame at the current position and height.
    */
   public final Rect getLocalBox() {
      FrameEntry frame = getActiveBox();
      return frame != null ? frame.getAttackRect(stats[7], (short) (stats[8] + stats[20]), stats[14]) : null;
   }

   /**
    * Removes up to count buffs whose template id is in [idFrom, idTo], from the end of the list.
    * Contributions are given back when the template restores them, and end ops run.
    */
   public void removeBuff(int idFrom, int idTo, int count) {
      if (buffs != null && count > 0) {
         for (int i = buffs.size() - 1; i >= 0; i--) {
            ActorPool buff = buffs.get(i);
            FrameTemplate template = buff.getTemplate();
            int templateId = template.getId();
            if (templateId >= idFrom && templateId <= idTo && count > 0) {
               if (template.restoresProperties()) {
                  for (int prop = 0; prop < 39; prop++) {
                     if (prop != 0 && prop != 2) {
                        addProperty(prop, -buff.applied[prop]);
                     } else if (properties[prop + 1] != 0) {
                        long value = (long) (properties[prop] * buff.applied[prop + 1]) / properties[prop + 1];
                        properties[prop] = (int) (properties[prop] - value);
                     }
                  }
                  clampAll();
               }
               CustomDataOp[] endOps = template.getEndOps();
               if (endOps != null) {
                  for (CustomDataOp op : endOps) {
                     unifiedData[op.index] = GameUtil.applyOp(op.op, unifiedData[op.index], op.getValue(buff.level));
                  }
               }
               buffs.remove(i).remaining = 0;
               count--;
               if (count == 0) {
                  return;
               }
            }
         }
      }
   }

   /**
    * Detaches the control from its parent and disposes it; the control must have a parent.
    */
   public void removeControl() {
      if (control != null) {
         control.getParent().removeChild(control, true);
         control.dispose();
         control = null;
      }
   }

   /**
    * Maps one image id to another for this actor's sprites. The first call allocates the
    * per-sequence flags sized to the current animation, so an animation must be loaded; later
    * calls clear all flags so every sequence is swapped again. Only the running sequence is
    * swapped now, the others when setSequence selects them.
    */
   public void replaceMLG(int oldMlgId, int newMlgId) {
      if (oldMlgId != -1 && newMlgId != -1) {
         if (mlgMap == null) {
            mlgMap = new IntIntMap();
            replacedSprites = new HashMap<>();
            replaced = new boolean[animation.getSequences().length];
         } else {
            Arrays.fill(replaced, false);
         }
         mlgMap.put(oldMlgId, newMlgId);
         remapAnimationFrames(stats[11]);
      }
   }

   /**
    * Same, also mapping a palette id; all four ids must be other than -1.
    */
   public void replaceMLG(int oldMlgId, int oldPaletteId, int newMlgId, int newPaletteId) {
      if (oldMlgId != -1 && oldPaletteId != -1 && newMlgId != -1 && newPaletteId != -1) {
         if (mlgMap == null) {
            mlgMap = new IntIntMap();
            replacedSprites = new HashMap<>();
            replaced = new boolean[animation.getSequences().length];
         } else {
            Arrays.fill(replaced, false);
         }
         if (unitIdMap == null) {
            unitIdMap = new IntIntMap();
         }
         mlgMap.put(oldMlgId, newMlgId);
         unitIdMap.put(oldPaletteId, newPaletteId);
         remapAnimationFrames(stats[11]);
      }
   }

   /**
    * Undoes pauseBuffs: unpauses and reapplies each buff. Percent entries are recomputed from the
    * property as it now stands, and values 0 and 2 are rescaled by how full they are. For caps 1
    * and 3 the value rises in proportion to the raised cap: +20 on a cap of 100 with the value at
    * 50 adds 20*50/120 = 8.
    */
   public void resumeBuffs() {
      if (buffs != null && buffs.size() > 0) {
         for (int i = 0; i < 39; i++) {
            for (ActorPool buff : buffs) {
               buff.paused = false;
               FrameTemplate template = buff.getTemplate();
               if (template.isPercent(i)) {
                  long value = properties[i] * buff.rates[i] / 10000L;
                  buff.applied[i] = (int) value;
                  addProperty(i, buff.applied[i]);
               } else if (i == 0 || i == 2) {
                  if (properties[i + 1] != 0) {
                     long value = (long) (buff.applied[i] * properties[i]) / properties[i + 1];
                     buff.applied[i] = (int) value;
                     addProperty(i, buff.applied[i]);
                  }
               } else {
                  addProperty(i, buff.applied[i]);
               }
               if (i != 1 && i != 3) {
                  continue;
               }
               if (template.isPercent(i)) {
                  if (properties[i] != 0) {
                     int current = properties[i];
                     addProperty(i - 1, (int) (buff.rates[i] * current / 10000L * properties[i - 1] / properties[i]));
                  }
                  continue;
               }
               if (properties[i] != 0) {
                  int previous = properties[i - 1];
                  addProperty(i - 1, (int) ((long) (buff.applied[i] * previous) / properties[i]));
               }
            }
         }
      }
   }

   /**
    * Effect rect of the active frame at the current position and height.
    */
   public final Rect getBoxAtOffset() {
      FrameEntry frame = getActiveBox();
      return frame != null ? frame.getEffectRect(stats[7], (short) (stats[8] + stats[20]), stats[14]) : null;
   }

   /**
    * Switches animation, clears all sprite swaps and loads the state tables for the new id. The
    * renderer is rewound but no sequence is selected, so stats[11] keeps the old index; stats[10]
    * is not changed here.
    */
   public final void setAnimationId(short index) {
      animation = findAnimation(index);
      if (mlgMap != null) {
         mlgMap.clear();
         if (unitIdMap != null) {
            unitIdMap.clear();
         }
         // The flags are sized to the new animation's sequences.
         if (animation != null) {
            replaced = new boolean[animation.getSequences().length];
         } else {
            Arrays.fill(replaced, false);
         }
      }
      stateGroups = context.getStateGroups(index);
      stateFlags = context.getStateFlags(index);
      frameTable = context.getStateSequences((int) index);
      renderer.resetFrame();
   }

   /**
    * Writes one base value with per-key handling. x (7) is clamped to 0..map width and y (8) to
    * 0..map height, both inclusive. Key 9 goes through setState when in range, 14 through
    * setFacing for 0..6, 15 also sets moveSpeed, and 16 accepts 0..3. Keys 20 and 21 place x or y
    * relative to the camera. Keys 22 to 26 write other slots: 22 to stats[20], 23 to stats[21], 24
    * to stats[22], 25 to stats[23], 26 to stats[27]. Other keys are ignored.
    */
   public void setBaseInfo(int key, short value) {
      short clamped = 0;
      switch (key) {
         case 2:
            stats[key] = value;
            break;
         case 7:
            {
               TileMap tilemap = battleMap.getTileMap();
               if (value < 0) {
                  value = 0;
               } else if (value > tilemap.getPixelWidth()) {
                  value = (short) tilemap.getPixelWidth();
               }
               releaseTile();
               stats[key] = value;
               break;
            }
         case 8:
            {
               TileMap tilemap = battleMap.getTileMap();
               if (value >= 0) {
                  if (value > tilemap.getPixelHeight()) {
                     clamped = (short) tilemap.getPixelHeight();
                  } else {
                     clamped = value;
                  }
               }
               releaseTile();
               stats[key] = clamped;
               break;
            }
         case 9:
            if (value >= 0 && value < frameTable.length) {
               setState(value);
            }
            break;
         case 14:
            if (value >= 0 && value <= 6) {
               setFacing((byte) value, false);
            }
            break;
         case 15:
            moveSpeed = value;
            stats[15] = value;
            break;
         case 16:
            if (value >= 0 && value < 4) {
               setMoveDirection((byte) value);
            }
            break;
         case 20:
            // The cell is released directly here, whether or not flag 1 is set.
            battleMap.getTileMap().releaseCell(stats[7], stats[8]);
            setPosition((int) (short) (TileMap.getCameraX() + value), (int) stats[8]);
            break;
         case 21:
            battleMap.getTileMap().releaseCell(stats[7], stats[8]);
            setPosition((int) stats[7], (int) (short) (TileMap.getCameraY() + value));
            break;
         case 22:
            {
               short height = value <= 0 ? value : clamped;
               stats[20] = height;
               break;
            }
         case 23:
            stats[21] = value;
            break;
         case 24:
            stats[22] = value;
            break;
         case 25:
            stats[23] = value;
            break;
         case 26:
            stats[27] = value;
            break;
         default:
            break;
      }
   }

   /**
    * An existing control is detached and disposed first; the offsets shift the control from the
    * actor's drawn point.
    */
   public void setControl(Control control, int offsetX, int offsetY) {
      if (this.control != null) {
         removeControl();
      }
      this.control = control;
      controlOffsetX = offsetX;
      controlOffsetY = offsetY;
   }

   public void setCustomData(int index, int value) {
      customData[index] = value;
   }

   public void setFlag(int flag) {
      switch (flag) {
         case 1:
            occupyTile((byte) 1);
            break;
         case 2:
            freeze();
            break;
         default:
            break;
      }
      stats[18] |= flag & 0xffff;
      stats[19] |= flag >> 16 & 0xffff;
   }

   /**
    * A non-null text is passed through GameUtil.resolveText; null removes the label.
    */
   public void setName(String text, long textColor, byte font, byte align, short offsetX, short offsetY) {
      if (text == null) {
         name = null;
      } else {
         name = GameUtil.resolveText(text);
      }
      nameColor = (int) textColor;
      nameFont = font;
      nameAlignY = align;
      nameOffsetX = offsetX;
      nameOffsetY = offsetY;
   }

   public void setName(String text, long textColor, byte align, short offsetX, short offsetY) {
      setName(text, textColor, (byte) 0, align, offsetX, offsetY);
   }

   /**
    * notify true clears the property's mute bit and false sets it. Property 35 maps to bit 3 of
    * muteMask2; ids 16 to 31 land in muteMask1 and ids 48 and up in muteMask3.
    */
   public void setNotifyUpdateUIProperty(int key, boolean notify) {
      if (key < 32) {
         if (notify) {
            int bit = 1 << key;
            muteMask0 &= ~(bit & 0xffff);
            muteMask1 = (short) (~(bit >> 16 & 0xffff) & muteMask1);
         } else {
            int bit = 1 << key;
            muteMask0 |= bit & 0xffff;
            muteMask1 = (short) (bit >> 16 & 0xffff | muteMask1);
         }
      } else if (notify) {
         int bit = 1 << key - 32;
         muteMask2 &= ~(bit & 0xffff);
         muteMask3 = (short) (~(bit >> 16 & 0xffff) & muteMask3);
      } else {
         int bit = 1 << key - 32;
         muteMask2 |= bit & 0xffff;
         muteMask3 = (short) (bit >> 16 & 0xffff | muteMask3);
      }
   }

   public void setProperty(int index, int value) {
      setPropertyValue(index, value, false, -1);
   }

   public void setTag(Object tag) {
      this.tag = tag;
   }

   public void setUnifiedCustomDatas(int index, int value) {
      unifiedData[index] = value;
   }

   /**
    * Reloads when there is no animation or it was released.
    */
   public final void ensureAnimation() {
      if (animation == null || animation.isReleased()) {
         refreshAnimation();
      }
   }

   /**
    * Vertical counterpart of getCenterX, with the same Integer.MIN_VALUE result when there is no
    * usable area.
    */
   public final int getCenterY() {
      int result = Integer.MIN_VALUE;
      FrameEntry frame = getActiveBox();
      if (frame != null && frame.hasCollision()) {
         Rect collision = hitAreaOf(frame);
         if (!collision.isEmpty()) {
            result = collision.y + (collision.height >> 1);
         }
      }
      return result;
   }

   @Override
   public final short getZ() {
      return stats[20];
   }

   /**
    * Extra flags as a 32-bit set over stats[25] and stats[26].
    */
   public final boolean hasExtraFlag(int flag) {
      return ((stats[25] & 0xffff | stats[26] << 16 & ~0xffff) & flag) != 0;
   }

   /**
    * Player units use a point test on their position; other actors test the current frame's
    * rectangle against the view. The result is false when the map, frame or view is missing.
    */
   public final boolean isInCollision() {
      boolean inView;
      if (this instanceof PlayerUnit) {
         inView = isNearCamera();
      } else {
         TileMap tilemap = battleMap.getTileMap();
         FrameEntry frame = getActiveBox();
         if (tilemap != null && frame != null) {
            int left = TileMap.getCameraX() - TileMap.getViewOffsetX();
            int top = TileMap.getCameraY() - TileMap.getViewOffsetY();
            short frameX = frame.getOffsetX();
            short frameY = frame.getOffsetY();
            short frameWidth = frame.getWidth();
            short frameHeight = frame.getHeight();
            int x = stats[7] - left + frameX;
            int y = stats[8] - top + frameY;
            Rect view = tilemap.getViewRect();
            if (view != null) {
               return MathUtil.rectsOverlap(x, y, frameWidth, frameHeight, view.x, view.y, view.width, view.height);
            }
         }
         inView = false;
      }
      return inView;
   }

   /**
    * Creates ten new trackers, only with flag 64; calling it again replaces the old ones.
    */
   public final void initTrackers() {
      if (checkFlag(64)) {
         effectTrackers = new EffectTracker[10];
         for (int i = 0; i < 10; i++) {
            effectTrackers[i] = new EffectTracker();
         }
      }
   }

   /**
    * Only actors with flag 8192 report death to the listener set by tryRespawn or
    * setDeathListener.
    */
   public final void notifyDeathListener() {
      if (deathListener != null && checkFlag(8192)) {
         deathListener.onDeath(this);
      }
   }

   /**
    * Table value for the current level; 0 without a table.
    */
   @Override
   public final int getTableProperty(int index) {
      return propertyTable != null ? propertyTable.getProperty(index, propertyLevel) : 0;
   }

   /**
    * Generic read by data type. Type 0 reads base values: ids 17 and 18 give stats[3]+stats[5] and
    * stats[4]+stats[6], 20 and 21 the screen position, 22 to 26 the slots setBaseInfo writes for
    * those keys. Type 1 reads properties (Integer.MIN_VALUE when missing), 2 custom data, 5
    * getStatValue readouts and 8 unified data. Anything else gives 0.
    */
   public final int getStatBy(int dataType, int dataId) {
      int result = 0;
      switch (dataType) {
         case 0:
            if (dataId < 17) {
               result = stats[dataId];
               break;
            }
            switch (dataId) {
               case 17:
                  result = stats[3] + stats[5];
                  break;
               case 18:
                  result = stats[4] + stats[6];
                  break;
               case 19:
                  if (this instanceof Projectile) {
                     result = ((Projectile) this).getControllerId();
                  }
                  break;
               case 20:
                  {
                     int left = TileMap.getCameraX() - TileMap.getViewOffsetX();
                     result = stats[7] - left;
                     break;
                  }
               case 21:
                  {
                     int top = TileMap.getCameraY() - TileMap.getViewOffsetY();
                     result = stats[8] - top;
                     break;
                  }
               case 22:
                  result = stats[20];
                  break;
               case 23:
                  result = stats[21];
                  break;
               case 24:
                  result = stats[22];
                  break;
               case 25:
                  result = stats[23];
                  break;
               case 26:
                  result = stats[27];
                  break;
               default:
                  break;
            }
            break;
         case 1:
            result = properties == null ? Integer.MIN_VALUE : properties[dataId];
            break;
         case 2:
            result = customData[dataId];
            break;
         case 5:
            result = getStatValue(dataId);
            break;
         case 8:
            result = unifiedData[dataId];
            break;
         default:
            break;
      }
      return result;
   }

   /**
    * Returns the registered replacement for base, or base itself.
    */
   public final BattleActor resolveRedirect(BattleActor base) {
      if (replaceActors != null) {
         BattleActor replacement = replaceActors.get(base);
         if (replacement != null) {
            base = replacement;
         }
      }
      return base;
   }

   /**
    * Stops the trackers playing effectId. The count is floored at 0, and the actor leaves the
    * scene's tracking list when the count reaches 0.
    */
   public final void releaseTrackers(short effectId) {
      if (effectTrackers != null) {
         for (int i = 0; i < effectTrackers.length; i++) {
            boolean wasActive = effectTrackers[i].isActive();
            effectTrackers[i].stop(effectId);
            // Only a tracker that this stop takes from playing leaves the count.
            if (!wasActive || effectTrackers[i].isActive()) {
               continue;
            }
            activeTrackers--;
            if (activeTrackers <= 0) {
               activeTrackers = 0;
               if (battleMap != null) {
                  battleMap.removeTracking(this);
               }
            }
         }
      }
   }

   public abstract byte[][] getFrameTable();
}
