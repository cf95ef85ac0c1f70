// Unit AI: decides which action each unit takes and checks whether an action
// is currently available.
final class UnitAi {
    // Follow-up action codes per action category.
    private static int[][] followUpCodes = new int[][]{{30, 64, 79, 424, 116, 160}, {167, 188, 209, 230, 251, 273, 294, 316, 337, 359, 380, 401, 443, 460, 831, 845, 859, 873, 887}, {559, 14, 689, 705, 721, 737, 804}, {503, 554, 821}};

    // Pairs of (action code, weight) per table.
    private static final int[][] weightedChoices = new int[][]{{0, 20, 575, 20, 585, 5, 597, 20, 620, 15, 665, 15}, {140, 80, 620, 10, 665, 10}, {575, 15, 767, 5, 620, 15, 637, 10, 647, 10, 771, 10, 641, 10}, {575, 35, 597, 35, 620, 35, 665, 15}};
    private static final int[][] fallbackChoices = new int[][]{{424, 116, 79, 64, 30}, {79, 64, 30}, {30}, {167, 209, 230, 251, 273, 294, 316, 337, 359, 380, 401, 443, 460, 831, 845, 859, 873, 887}, {503}, {559}, {14, 689, 705, 721, 737}, {79, 160, 43, 30, 64, 116, 424}, {503, 167, 209, 230, 251, 273, 294, 316, 337, 359, 831, 845, 859, 873, 887, 30, 160}};

    private static boolean forceAllowed = false;

    public UnitAi() {
    }

    public static void resetForce() {
        forceAllowed = false;
    }

    /**
     * Runs one decision step for unit idx. A unit that holds a target (an index into
     * GameCanvas.actionCodes) waits out its timer, then repeats or replaces that action. After
     * that, and only while event flag 19 is set, the unit may be given a fresh action. The table
     * used depends on whether the unit is friendly, its hp and whether it is stunned. The clear
     * quota and clearedCount are shared through World, so they work across all units, not per
     * unit.
     */
    public static void updateUnit(int idx, long timeBudget) {
        boolean hasLastTarget = false;
        if (World.units[idx].target != -1) {
            // While fewer than 50 kind-0 objects exist, a quota of targeted units is made to drop
            // their targets. clearQuota of -1 means no quota is set, so it is computed once and
            // then consumed one unit at a time.
            if (World.countOfKind(0) < 50) {
                if (World.clearQuota == -1) {
                    // Integer division, for example a total of 90 gives a quota of 30, and a total
                    // of 100 gives 33.
                    World.clearQuota = World.getTotal() / 3;
                    World.clearedCount = 0;
                }
                if (World.clearedCount < World.clearQuota) {
                    World.units[idx].target = -1;
                    ++World.clearedCount;
                }
            } else if (World.countOfKind(0) > 60) {
                World.clearQuota = -1;
                World.clearedCount = 0;
            }
            // The cap is drawn anew on every call, so a unit with 10 actions may keep its target
            // on one tick and lose it on the next. The dropped target is kept in lastTarget, and
            // the default-pick path below can restore it.
            int maxActions = GameUtils.randomRange(7, 15);
            if (World.units[idx].actionCount > maxActions) {
                World.units[idx].lastTarget = World.units[idx].target;
                World.units[idx].target = -1;
                World.units[idx].actionCount = 0;
            }
            if (World.units[idx].target != -1) {
                // The timer counts down by the elapsed budget, and the unit does nothing until it
                // reaches zero or below.
                World.units[idx].timer -= timeBudget;
                if (World.units[idx].timer > 0L) {
                    return;
                }
                // target indexes GameCanvas.actionCodes, and canUse is keyed by the code found there,
                // not by the index.
                if (UnitAi.canUse(GameCanvas.actionCodes[World.units[idx].target])) {
                    World.units[idx].startAction(World.units[idx].target);
                    ++World.units[idx].actionCount;
                    return;
                }
                // These four codes stand in for each other. When the current one is blocked, 79,
                // 43 and 160 are tried in that order. If none is usable, the unit is reset and
                // loses its target.
                if (GameCanvas.actionCodes[World.units[idx].target] == 153 || GameCanvas.actionCodes[World.units[idx].target] == 79 || GameCanvas.actionCodes[World.units[idx].target] == 43 || GameCanvas.actionCodes[World.units[idx].target] == 160) {
                    int pick = 0;
                    if (UnitAi.canUse(79)) {
                        pick = 79;
                    } else if (UnitAi.canUse(43)) {
                        pick = 43;
                    } else if (UnitAi.canUse(160)) {
                        pick = 160;
                    } else {
                        World.units[idx].reset();
                        World.units[idx].target = -1;
                        return;
                    }
                    World.units[idx].setType(pick);
                    ++World.units[idx].actionCount;
                    return;
                }
                // Any other blocked code goes to chooseFollowUp, which either sets a new target or
                // clears it. Execution then carries on into the flag-19 block below in the same
                // call.
                UnitAi.chooseFollowUp(idx);
            }
        }
        // Read before the flag-19 block, so a target dropped above on this same tick already
        // steers the unit onto the default path.
        if (World.units[idx].lastTarget != -1) {
            hasLastTarget = true;
        }
        // Friendly units with hp above 0 use weighted table 3. Friendly units that are stunned
        // with hp of 0 or less use table 1. Other friendly units use either the default table or
        // assignCandidate. Non-friendly units use table 2.
        if (EventScript.isFlagSet(19) && World.units[idx] != null) {
            if (World.units[idx].isFriendly()) {
                if (World.units[idx].getHp() > 0) {
                    // pickWeighted returns -1 when the roll passes all weights or no entry is
                    // usable, and in that case the unit's type is left as it was.
                    int picked = UnitAi.pickWeighted(3);
                    if (picked != -1) {
                        World.units[idx].setType(picked);
                    }
                } else if (World.units[idx].isStunned()) {
                    int picked = UnitAi.pickWeighted(1);
                    if (picked != -1) {
                        World.units[idx].setType(picked);
                    }
                } else {
                    // A roll of 25 or less, or any remembered lastTarget, sends the unit to the
                    // default table instead of the candidate tables.
                    int rolled = GameUtils.randomRange(0, 100);
                    if (rolled <= 25 || hasLastTarget) {
                        UnitAi.pickDefault(idx);
                        // Each default pick made while lastTarget is set counts toward a delay of
                        // 1 or 2, drawn freshly each time. When the count reaches the delay, the
                        // remembered target is put back and the counter restarts. With a delay of
                        // 2, two such picks are needed.
                        if (World.units[idx].lastTarget != -1) {
                            ++World.units[idx].defaultPicks;
                            int delay = GameUtils.randomRange(1, 2);
                            if (World.units[idx].defaultPicks >= delay) {
                                World.units[idx].defaultPicks = 0;
                                World.units[idx].target = World.units[idx].lastTarget;
                            }
                        }
                    } else {
                        // With force false, assignCandidate may itself fall back to pickDefault.
                        // Its result says whether the action it set should become the unit's
                        // target.
                        boolean keepAsTarget = UnitAi.assignCandidate(idx, false);
                        if (World.units[idx].currentAction != -1) {
                            int bestIndex = -1;
                            short code = GameCanvas.actionCodes[World.units[idx].currentAction];
                            // Codes 14 and 689 to 737 need a second unit. The first of the 30
                            // slots that this unit can target and that has skill 2 is chosen. The
                            // slot currently selected on the board in mode 2 is passed over.
                            if (code == 14 || code >= 689 && code <= 737) {
                                for (int j = 0; j < 30; ++j) {
                                    if (BoardScreen.mode == 2 && BoardScreen.selectedIndex == j || !World.units[idx].canTarget(j) || !World.units[j].hasSkill(2)) continue;
                                    bestIndex = j;
                                    break;
                                }
                                if (bestIndex != -1) {
                                    // The partner is reset and set to 804, the link is made in
                                    // both directions, and this unit moves onto the partner's tile
                                    // and is marked engaged.
                                    World.units[bestIndex].reset();
                                    World.units[bestIndex].partner = idx;
                                    World.units[idx].partner = bestIndex;
                                    World.units[bestIndex].setType(804);
                                    SpriteData.refresh(bestIndex);
                                    World.units[bestIndex].refresh();
                                    World.units[idx].setPhase(0);
                                    World.units[idx].setPosition(World.units[bestIndex].actor.tileX, World.units[bestIndex].actor.tileY);
                                    World.units[idx].engaged = true;
                                } else {
                                    // When no partner is found, the paired action is dropped and a
                                    // default action is chosen instead.
                                    World.units[idx].reset();
                                    UnitAi.pickDefault(idx);
                                }
                            } else if (keepAsTarget) {
                                // Only the candidate actions that assignCandidate flags are kept
                                // as targets. The others run once and are not repeated by the
                                // timer path.
                                World.units[idx].target = World.units[idx].currentAction;
                            }
                        }
                    }
                }
            } else {
                int picked = UnitAi.pickWeighted(2);
                if (picked != -1) {
                    World.units[idx].setType(picked);
                }
            }
        }
        // hint is cleared only when the unit has neither a type nor a target.
        if (World.units[idx].currentAction == -1 && World.units[idx].target == -1) {
            World.units[idx].hint = -1;
        }
    }

    /**
     * Finds the category of the unit's current target and walks that row of followUpCodes in
     * order. The first code canUse accepts becomes the unit's new type and target, and actionCount
     * advances toward the cap in updateUnit. For example, target code 79 is category 0, so 30, 64,
     * 79, 424, 116 and 160 are tried in turn. With no category, or no usable code, the target is
     * cleared.
     */
    public static void chooseFollowUp(int idx) {
        int category;
        if ((category = UnitAi.categoryOf(World.units[idx].target)) != -1 && category < followUpCodes.length) {
            for (int j = 0; j < followUpCodes[category].length; ++j) {
                if (!UnitAi.canUse(followUpCodes[category][j])) continue;
                // The reset comes before setType so that the follow-up starts from a clean state,
                // and currentAction then gives the index that becomes the target.
                World.units[idx].reset();
                World.units[idx].setType(followUpCodes[category][j]);
                World.units[idx].target = World.units[idx].currentAction;
                ++World.units[idx].actionCount;
                return;
            }
        }
        World.units[idx].target = -1;
    }

    /**
     * A linear scan over the 30 unit slots. It returns -1 when the actor belongs to no unit, which
     * chooseAction uses to tell a unit from an object.
     */
    public static int findUnitIndex(Actor actor) {
        for (int index = 0; index < 30; ++index) {
            // Matching is by reference to the same Actor, not by tile. Empty slots and units
            // without an actor are skipped.
            if (World.units[index] == null || World.units[index].actor == null || actor != World.units[index].actor) continue;
            return index;
        }
        return -1;
    }

    /**
     * Decides what unit idx does when it is dropped onto dropTarget, which may be null.
     * Script-specific cases run first, then a switch on the target's type, then a lookup from the
     * object's action table and the tile below the unit, and last the unit-on-unit cases. Many
     * branches act and return early. Otherwise the chosen code goes through resolveAction. If
     * allowed, it becomes the unit's type; if not, the unit is shown as 753 with a reason, or as
     * 761 when no code was found.
     */
    public static void chooseAction(int idx, Actor dropTarget) {
        int code = -1;
        // These overrides apply only while an event script is active. Each one returns before any
        // normal choice is made.
        if (dropTarget != null && EventScript.isActive()) {
            if (EventScript.getScriptId() == 0 && BoardScreen.selectedIndex == 0) {
                // The first drop on type -11 starts event 2 and rebuilds the world. Later drops on
                // -11, and drops on type 3, set 901 directly, without going through resolveAction.
                if (dropTarget.getType() == -11 && !EventScript.isFlagSet(2)) {
                    EventScript.startEvent(2);
                    World.rebuild();
                    return;
                }
                if (dropTarget.getType() == -11 || dropTarget.getType() == 3) {
                    EventScript.startEvent(4);
                    World.units[idx].setType(901);
                    SpriteData.refresh(idx);
                    World.units[idx].refresh();
                    return;
                }
            }
            if (EventScript.getScriptId() == 0 && BoardScreen.selectedIndex == 1 && dropTarget.getType() == -14) {
                EventScript.startEvent(9);
                World.units[idx].moveTo(dropTarget.tileX, dropTarget.tileY);
                World.units[idx].actor.triggerEvent(8, 9);
                return;
            }
            if (EventScript.getScriptId() == 0 && dropTarget.getType() == 26) {
                EventScript.startEvent(11);
                World.units[idx].moveTo(27, 14);
                return;
            }
        }
        // Cases either set code and break to the shared resolution at the end, or apply their own
        // effect and return. A case that leaves code at -1 falls through to the lookup below.
        if (dropTarget != null) {
            switch (dropTarget.getType()) {
                case -14: {
                    // For type -14, the object's own first action-table entry is used as the kind
                    // that chooseByKind maps.
                    code = UnitAi.chooseByKind(idx, dropTarget.actionTable[0], dropTarget);
                    break;
                }
                case 1: {
                    // Both codes get past resolveAction's side checks: 665 is exempt from the hp
                    // check, and 771 from the non-friendly check.
                    code = World.units[idx].isFriendly() ? 665 : 771;
                    break;
                }
                case 2: 
                case 22: 
                case 23: 
                case 24: 
                case 25: {
                    // While script 67 runs and flag 43 is unset, units are sent to fixed tiles
                    // instead of acting: unitA goes to (10,26) and any other unit to (11,26).
                    if (EventScript.getScriptId() == 67 && !EventScript.isFlagSet(43)) {
                        if (idx == EventScript.unitA) {
                            World.units[idx].moveTo(10, 26);
                            return;
                        }
                        World.units[idx].moveTo(11, 26);
                        return;
                    }
                    code = UnitAi.chooseByKind(idx, dropTarget.getType(), dropTarget);
                    break;
                }
                case 17: {
                    // All these conditions must hold to set 590 and restart the script, and this
                    // skips resolveAction. Otherwise code stays -1 and the lookup below decides.
                    if (World.units[idx].isFriendly() && World.units[idx].getHp() == 0 && !World.units[idx].isStunned() && World.hasItem(20) && World.unitsInPlay >= 30 && (World.units[idx].hasTrait(0) || World.units[idx].hasTrait(1) || World.units[idx].hasTrait(2) || World.units[idx].hasTrait(3))) {
                        World.units[idx].setType(590);
                        SpriteData.refresh(idx);
                        World.units[idx].refresh();
                        World.units[idx].target = -1;
                        EventScript.restartScript();
                        return;
                    }
                    break;
                }
                case 18: {
                    if (World.units[idx].isFriendly()) {
                        // A friendly unit takes the code from chooseByKind. When that gives -1,
                        // the unit is shown as 753 with hint 78.
                        if ((code = UnitAi.chooseByKind(idx, dropTarget.getType(), dropTarget)) != -1) break;
                        World.units[idx].setType(753);
                        SpriteData.refresh(idx);
                        World.units[idx].refresh();
                        World.units[idx].hint = 78;
                        World.units[idx].target = -1;
                        return;
                    }
                    // A non-friendly unit with stat 5 complete gets 641. With item 14, every
                    // active, not-done, non-friendly unit is switched to 641 with hint 64, and the
                    // method returns without resolving. Without item 14, 641 still goes through
                    // resolveAction, which allows it for non-friendly units.
                    if (World.getStat(5) == 1000) {
                        code = 641;
                        if (World.hasItem(14)) {
                            for (int j = 0; j < 30; ++j) {
                                if (World.units[j] == null || !World.units[j].isActive() || World.units[j].isDone() || World.units[j].isFriendly()) continue;
                                World.units[j].reset();
                                World.units[j].setType(641);
                                SpriteData.refresh(j);
                                World.units[j].refresh();
                                World.units[j].hint = 64;
                                World.units[j].target = -1;
                            }
                            return;
                        }
                        break;
                    }
                    code = 380;
                    break;
                }
                case 9: {
                    // Type 9 only has side effects. code stays -1, so the lookup below still runs.
                    if (World.units[idx].isFriendly() && World.hasItem(5)) {
                        World.setTimer(5, 1500);
                        dropTarget.setEnabled(true);
                        World.applyEffect(2);
                    }
                    break;
                }
                case 26: {
                    // Event 80 starts only with item 20. In both cases code stays -1 for the
                    // lookup below.
                    if (World.hasItem(20)) {
                        EventScript.startEvent(80);
                        break;
                    }
                    break;
                }
                case 28: {
                    // 160 is the last resort and is not checked here. resolveAction calls canUse
                    // on it later and blocks it with reason 75 if it is unusable.
                    if (UnitAi.canUse(79)) {
                        code = 79;
                        break;
                    }
                    if (UnitAi.canUse(43)) {
                        code = 43;
                        break;
                    }
                    code = 160;
                    break;
                }
                case 31: {
                    // 460 is chosen while stat 7 is below 1000, and 668 once it is complete. In
                    // both cases the unit walks onto the object first.
                    if (World.getStat(7) < 1000) {
                        code = 460;
                    } else {
                        code = 668;
                    }
                    World.units[idx].moveTo(dropTarget.tileX, dropTarget.tileY);
                    World.units[idx].actor.triggerEvent(8, 9);
                    break;
                }
                case 36: 
                case 37: {
                    // With flag 16 set, code stays -1 and the lookup below decides.
                    if (World.hasFlag(16)) break;
                    code = 443;
                    break;
                }
            }
        }
        // Reached when the switch produced no code or dropTarget was null. actionCode returns -1
        // for null, and lookupId maps that result to an action code.
        if (code == -1) {
            // Codes 526 to 547 become 554 unless the unit has effect 3. The unit walks onto the
            // object in either case.
            if ((code = SpriteData.lookupId(UnitAi.actionCode(dropTarget))) >= 526 && code <= 547) {
                if (!World.units[idx].hasEffect(3)) {
                    code = 554;
                }
                World.units[idx].moveTo(dropTarget.tileX, dropTarget.tileY);
                World.units[idx].actor.triggerEvent(8, 9);
            }
            // The tile one row below the unit is checked for kind 4, then kind 1, and later for
            // kind 3. Each match overwrites any code chosen so far.
            if (World.hasTile(World.units[idx].actor.tileX, World.units[idx].actor.tileY + 1, 4)) {
                // A friendly, unstunned trait-0 unit with hp of 0 gets 676 when usable, or 774
                // when flag 18 is set. Otherwise it is shown as 774 with hint 12 at once, and
                // resolveAction is skipped.
                if (World.units[idx].hasTrait(0) && World.units[idx].getHp() == 0 && World.units[idx].isFriendly() && !World.units[idx].isStunned()) {
                    if (UnitAi.canUse(676)) {
                        code = 676;
                    } else if (World.hasFlag(18)) {
                        code = 774;
                    } else {
                        World.units[idx].setType(774);
                        SpriteData.refresh(idx);
                        World.units[idx].refresh();
                        World.units[idx].hint = 12;
                        World.units[idx].target = -1;
                        return;
                    }
                } else {
                    code = 774;
                }
                World.queueEvent(32, true);
            } else if (World.hasTile(World.units[idx].actor.tileX, World.units[idx].actor.tileY + 1, 1)) {
                // A non-friendly unit over a kind-1 tile only queues event 32. Its type is not
                // changed.
                if (!World.units[idx].isFriendly()) {
                    World.queueEvent(32, true);
                    return;
                }
                // A locked world gives 652. Event 61 starts only the first time flag 10 is set in
                // phase 0 without item 5; otherwise event 27 is queued.
                if (World.isLocked()) {
                    code = 652;
                    if (EventScript.isFlagSet(10) && World.getPhase() == 0 && !EventScript.isFlagSet(61) && !World.hasItem(5)) {
                        EventScript.startEvent(61);
                    } else {
                        World.queueEvent(27, true);
                    }
                } else if (World.units[idx].getHp() <= 0 && !World.units[idx].isStunned()) {
                    // A unit with hp of 0 or less that is not stunned gets 788 without item 6, or
                    // 116 with item 6.
                    code = !World.hasItem(6) ? 788 : 116;
                    World.queueEvent(32, true);
                } else {
                    code = 575;
                }
            }
            // A kind-3 tile below the unit wins over every earlier choice while flag 19 is unset.
            if (World.hasTile(World.units[idx].actor.tileX, World.units[idx].actor.tileY + 1, 3) && !World.hasFlag(19)) {
                code = 497;
            }
            int targetIdx = -1;
            // Unit-on-unit handling runs only when no code exists yet and the drop target is the
            // actor of some unit.
            if (code == -1 && (targetIdx = UnitAi.findUnitIndex(dropTarget)) != -1) {
                // A pairing needs both units to be friendly. Otherwise the acting unit is shown as
                // 753 with hint 16.
                if (!World.units[targetIdx].isFriendly() || !World.units[idx].isFriendly()) {
                    World.units[idx].setType(753);
                    SpriteData.refresh(idx);
                    World.units[idx].refresh();
                    World.units[idx].hint = 16;
                    World.units[idx].target = -1;
                    return;
                }
                // A target that is busy with action 95, or already partnered, is left alone. code
                // stays -1, and resolveAction then returns 12, which leads to the 761 branch.
                if ((World.units[targetIdx].currentAction == -1 || GameCanvas.actionCodes[World.units[targetIdx].currentAction] != 95) && World.units[targetIdx].partner == -1) {
                    // A captive target can only be freed by an acting unit with hp of 0 or less
                    // that is not stunned. That gives 606 and releases the target. A unit with hp
                    // above 0 gets event 54 and hint 8, and a stunned unit gets hint 24.
                    if (World.units[targetIdx].isCaptive()) {
                        if (EventScript.getScriptId() == 67 && !EventScript.isFlagSet(43)) {
                            if (idx == EventScript.unitA) {
                                World.units[idx].moveTo(10, 26);
                                return;
                            }
                            World.units[idx].moveTo(11, 26);
                            return;
                        }
                        if (World.units[idx].getHp() > 0) {
                            EventScript.startEvent(54);
                            World.units[idx].hint = 8;
                            return;
                        }
                        if (World.units[idx].isStunned()) {
                            World.units[idx].hint = 24;
                            return;
                        }
                        code = 606;
                        World.releaseUnit(targetIdx);
                    } else {
                        if (World.units[targetIdx].isStunned()) {
                            // Only an unstunned acting unit with hp of 0 or less goes further. Any
                            // other unit gets 753 with hint 16.
                            if (!(World.units[idx].isStunned() || World.units[idx].getHp() > 0)) {
                                // With flag 9 and skill 3, the pair is linked as 826 on the target
                                // and 821 on the actor. The actor moves to the target's tile, or
                                // else to the first walkable tile to its right and then its left.
                                // If none of these is walkable, the actor does not move.
                                if (World.hasFlag(9) && World.units[idx].hasSkill(3)) {
                                    World.units[targetIdx].reset();
                                    World.units[targetIdx].setType(826);
                                    SpriteData.refresh(targetIdx);
                                    World.units[targetIdx].refresh();
                                    World.units[targetIdx].partner = idx;
                                    World.units[idx].reset();
                                    World.units[idx].setType(821);
                                    SpriteData.refresh(idx);
                                    World.units[idx].refresh();
                                    World.units[idx].partner = targetIdx;
                                    if (World.isWalkable(World.units[targetIdx].actor.tileX, World.units[targetIdx].actor.tileY)) {
                                        World.units[idx].moveTo(World.units[targetIdx].actor.tileX, World.units[targetIdx].actor.tileY);
                                    } else if (World.isWalkable(World.units[targetIdx].actor.tileX + 1, World.units[targetIdx].actor.tileY)) {
                                        World.units[idx].moveTo(World.units[targetIdx].actor.tileX + 1, World.units[targetIdx].actor.tileY);
                                    } else if (World.isWalkable(World.units[targetIdx].actor.tileX - 1, World.units[targetIdx].actor.tileY)) {
                                        World.units[idx].moveTo(World.units[targetIdx].actor.tileX - 1, World.units[targetIdx].actor.tileY);
                                    }
                                    return;
                                }
                                // Without that flag and skill, the unit shows 753, with hint 11
                                // when flag 9 is set and hint 15 otherwise.
                                World.units[idx].setType(753);
                                SpriteData.refresh(idx);
                                World.units[idx].refresh();
                                if (World.hasFlag(9)) {
                                    World.units[idx].hint = 11;
                                } else {
                                    World.units[idx].hint = 15;
                                }
                                World.units[idx].target = -1;
                                return;
                            }
                            World.units[idx].setType(753);
                            SpriteData.refresh(idx);
                            World.units[idx].refresh();
                            World.units[idx].hint = 16;
                            World.units[idx].target = -1;
                            return;
                        }
                        if (World.units[targetIdx].heldItem != 0) {
                            // The sprite kind is derived from the held item, for example held item
                            // 2 gives -19. It is placed one tile below the target, 2 pixels
                            // higher.
                            World.spawnSprite(-17 - World.units[targetIdx].heldItem, World.units[targetIdx].actor.tileX, World.units[targetIdx].actor.tileY + 1, World.units[targetIdx].actor.offsetX, World.units[targetIdx].actor.offsetY - 2, false);
                        }
                        // While script 67 runs and flag 43 is unset, both units only play frame 5
                        // and event 43 starts, and no code is resolved.
                        if (EventScript.getScriptId() == 67 && !EventScript.isFlagSet(43)) {
                            World.units[targetIdx].setAnimationFrame(2, (short)5);
                            World.units[idx].setAnimationFrame(2, (short)5);
                            EventScript.startEvent(43);
                            return;
                        }
                        boolean joined = false;
                        // Counts how many of stats 0 to 4 are complete (equal to 1000). Each of
                        // these stats has its own paired action.
                        int nofStats = 0;
                        if (World.getStat(0) == 1000) {
                            ++nofStats;
                        }
                        if (World.getStat(1) == 1000) {
                            ++nofStats;
                        }
                        if (World.getStat(2) == 1000) {
                            ++nofStats;
                        }
                        if (World.getStat(3) == 1000) {
                            ++nofStats;
                        }
                        if (World.getStat(4) == 1000) {
                            ++nofStats;
                        }
                        if (nofStats > 0) {
                            // After a chance roll against getChance, ord picks the ord-th
                            // completed stat. For example, with stats 1 and 3 complete, nofStats
                            // is 2, and ord 2 reaches j = 3, which gives 721. Both units get the
                            // same code and are linked as partners.
                            if (GameUtils.randomRange(0, 100) < World.units[idx].getChance(targetIdx) && World.units[idx].canTarget(targetIdx)) {
                                int ord = GameUtils.randomRange(1, nofStats);
                                int ch = 1;
                                for (int j = 0; j <= 4; ++j) {
                                    if (World.getStat(j) != 1000) continue;
                                    if (ch == ord) {
                                        switch (j) {
                                            case 0: {
                                                code = 14;
                                                break;
                                            }
                                            case 1: {
                                                code = 689;
                                                break;
                                            }
                                            case 2: {
                                                code = 705;
                                                break;
                                            }
                                            case 3: {
                                                code = 721;
                                                break;
                                            }
                                            case 4: {
                                                code = 737;
                                            }
                                        }
                                        // Leaves the search loop once the chosen stat's code is
                                        // set, so later completed stats are not considered.
                                        break;
                                    }
                                    ++ch;
                                }
                                World.units[idx].reset();
                                World.units[targetIdx].reset();
                                World.units[idx].partner = targetIdx;
                                World.units[targetIdx].partner = idx;
                                World.units[idx].setType(code);
                                World.units[targetIdx].setType(code);
                                SpriteData.refresh(idx);
                                SpriteData.refresh(targetIdx);
                                World.units[idx].refresh();
                                World.units[targetIdx].refresh();
                                joined = true;
                                World.units[targetIdx].setAnimationFrame(2, (short)5);
                                World.units[idx].setAnimationFrame(2, (short)5);
                                World.queueEvent(29, false);
                            }
                            // A failed roll or a failed canTarget leaves joined false, starts
                            // event 39 and falls into the 818/812 pairing below.
                            if (!joined) {
                                EventScript.startEvent(39);
                            }
                        } else if (World.units[idx].isFriendly() && World.units[targetIdx].isFriendly()) {
                            EventScript.startEvent(25);
                        }
                        // Any unpaired outcome sets the actor to 818 and the target to 812. Frame
                        // 1 is played only when their sides differ. code 818 still goes through
                        // resolveAction.
                        if (!joined) {
                            code = 818;
                            World.units[targetIdx].reset();
                            World.units[targetIdx].setType(812);
                            SpriteData.refresh(targetIdx);
                            World.units[targetIdx].refresh();
                            World.units[idx].reset();
                            World.units[idx].setType(818);
                            SpriteData.refresh(idx);
                            World.units[idx].refresh();
                            if (World.units[targetIdx].getSide() != World.units[idx].getSide()) {
                                World.units[targetIdx].setAnimationFrame(2, (short)1);
                                World.units[idx].setAnimationFrame(2, (short)1);
                            }
                        }
                    }
                }
            }
        }
        // resolveAction sets forceAllowed, so its canUse checks skip the event-flag requirements.
        // The flag is cleared straight away so that later canUse calls made by updateUnit require
        // the flags again.
        int reason = UnitAi.resolveAction(idx, code);
        forceAllowed = false;
        if (reason == -1) {
            World.units[idx].setType(code);
            SpriteData.refresh(idx);
            // For 116, refresh is repeated until the sprite data reports a nonzero step count.
            if (code == 116) {
                while (World.units[idx].actionSteps == 0) {
                    SpriteData.refresh(idx);
                }
            }
            World.units[idx].refresh();
            // The new action is kept as target, so updateUnit repeats it, only while a non-zero
            // script runs and the code is not 641. Otherwise the target is cleared.
            if (code != 641 && EventScript.getScriptId() != 0) {
                World.units[idx].target = World.units[idx].currentAction;
                return;
            }
            World.units[idx].target = -1;
            return;
        }
        // A blocked code shows 753 and records the reason in hint. No code at all shows 761.
        if (code != -1) {
            World.units[idx].setType(753);
            SpriteData.refresh(idx);
            World.units[idx].refresh();
            World.units[idx].hint = reason;
            World.units[idx].target = -1;
            World.queueEvent(30, false);
        } else {
            World.units[idx].setType(761);
            SpriteData.refresh(idx);
            World.units[idx].refresh();
            World.units[idx].target = -1;
            World.queueEvent(30, false);
        }
    }

    // Maps an object kind to an action code depending on the progress of the matching stat.
    private static int chooseByKind(int idx, int kind, Actor object) {
        // Kinds 1 and 28 map directly to a code. Kinds 2, 22 to 25 and 18 choose stat 0 to 5 with
        // two in-progress codes and one completion code. Kind 18 has no completion code, so a
        // complete stat 5 gives -1. For example, kind 22 with stat 1 at 400 returns 209 or 230 on
        // a coin flip.
        int statIndex = -1;
        int altCode = -1;
        int altCode2 = -1;
        int primaryCode = -1;
        switch (kind) {
            case 1: {
                return 656;
            }
            case 28: {
                return 153;
            }
            case 2: {
                statIndex = 0;
                altCode = 167;
                altCode2 = 167;
                primaryCode = 831;
                break;
            }
            case 22: {
                statIndex = 1;
                altCode = 209;
                altCode2 = 230;
                primaryCode = 845;
                break;
            }
            case 23: {
                statIndex = 2;
                altCode = 251;
                altCode2 = 273;
                primaryCode = 859;
                break;
            }
            case 24: {
                statIndex = 3;
                altCode = 294;
                altCode2 = 316;
                primaryCode = 873;
                break;
            }
            case 25: {
                statIndex = 4;
                altCode = 337;
                altCode2 = 359;
                primaryCode = 887;
                break;
            }
            case 18: {
                statIndex = 5;
                altCode = 380;
                altCode2 = 401;
            }
        }
        // A stat still at exactly 0 also sends the unit to walk onto the object. An in-progress
        // code is still returned just below.
        if (World.getStat(statIndex) == 0) {
            World.units[idx].moveTo(object.tileX, object.tileY);
            World.units[idx].actor.triggerEvent(8, 9);
        }
        if (World.getStat(statIndex) >= 0 && World.getStat(statIndex) < 1000) {
            return GameUtils.randomRange(0, 1) == 0 ? altCode : altCode2;
        }
        // The completion code is returned only when the stat is complete and the count equals the
        // capacity. That is the same test canUse applies to codes 831 to 887.
        if (World.getStat(statIndex) == 1000 && World.getCount() == World.getCapacity()) {
            return primaryCode;
        }
        return -1;
    }

    /**
     * Reports whether an action code is available now, from world stats, items, flags, object
     * counts and script flags. A stat of 1000 is treated as complete. forceAllowed waives the
     * script-flag part of the in-progress rules. Any code not listed is always allowed.
     */
    public static boolean canUse(int code) {
        switch (code) {
            case 160: {
                if (World.getStat(8) == 1000 && World.getStat(9) < 1000 && World.countOfKind(4) == 0) {
                    return true;
                }
                return false;
            }
            case 153: {
                if (World.getStat(8) < 1000) {
                    return true;
                }
                return false;
            }
            case 14: {
                if (World.getStat(0) == 1000) {
                    return true;
                }
                return false;
            }
            case 559: {
                return World.hasItem(3);
            }
            case 497: {
                // Reads a single fixed entry of World.items and compares it with 3.
                if (World.items[44][5] == 3) {
                    return true;
                }
                return false;
            }
            case 689: {
                if (World.getStat(1) == 1000) {
                    return true;
                }
                return false;
            }
            case 705: {
                if (World.getStat(2) == 1000) {
                    return true;
                }
                return false;
            }
            case 721: {
                if (World.getStat(3) == 1000) {
                    return true;
                }
                return false;
            }
            case 737: {
                if (World.getStat(4) == 1000) {
                    return true;
                }
                return false;
            }
            case 460: {
                if (!World.hasItem(7)) {
                    return false;
                }
                if (World.getStat(7) < 1000 && (EventScript.isFlagSet(32) || forceAllowed)) {
                    return true;
                }
                return false;
            }
            case 443: {
                if (World.getStat(6) < 1000 && World.hasFlag(12) && (EventScript.isFlagSet(33) || forceAllowed)) {
                    return true;
                }
                return false;
            }
            case 188: 
            case 167: {
                // Each pair of in-progress codes is open while its stat is in [0, 1000) and its
                // script flag is set. Flags 26 to 31 are the same numbers as the events
                // resolveAction starts for these pairs.
                if (World.getStat(0) >= 0 && World.getStat(0) < 1000 && (EventScript.isFlagSet(26) || forceAllowed)) {
                    return true;
                }
                return false;
            }
            case 230: 
            case 209: {
                if (World.getStat(1) >= 0 && World.getStat(1) < 1000 && (EventScript.isFlagSet(27) || forceAllowed)) {
                    return true;
                }
                return false;
            }
            case 273: 
            case 251: {
                if (World.getStat(2) >= 0 && World.getStat(2) < 1000 && (EventScript.isFlagSet(28) || forceAllowed)) {
                    return true;
                }
                return false;
            }
            case 316: 
            case 294: {
                if (World.getStat(3) >= 0 && World.getStat(3) < 1000 && (EventScript.isFlagSet(29) || forceAllowed)) {
                    return true;
                }
                return false;
            }
            case 359: 
            case 337: {
                if (World.getStat(4) >= 0 && World.getStat(4) < 1000 && (EventScript.isFlagSet(30) || forceAllowed)) {
                    return true;
                }
                return false;
            }
            case 401: 
            case 380: {
                if (World.getStat(5) >= 0 && World.getStat(5) < 1000 && (EventScript.isFlagSet(31) || forceAllowed)) {
                    return true;
                }
                return false;
            }
            case 585: {
                if (!World.hasFlag(29)) {
                    return true;
                }
                return false;
            }
            case 590: {
                if (!World.hasItem(20)) {
                    return false;
                }
                // Besides item 20, all 30 unit slots must be in play.
                if (World.unitsInPlay == 30) {
                    return true;
                }
                return false;
            }
            case 116: {
                if (!World.isLocked() && World.hasItem(6)) {
                    return true;
                }
                return false;
            }
            case 79: {
                // 79, 43 and 160 split on kind-4 objects and stats 8 and 9. 79 needs kind-4
                // objects, stat 8 complete and stat 9 at 0. 43 needs stat 9 complete and no kind-4
                // objects. 160 needs stat 8 complete, stat 9 incomplete and no kind-4 objects.
                if (World.countOfKind(4) > 0 && World.getStat(8) == 1000 && World.getStat(9) == 0) {
                    return true;
                }
                return false;
            }
            case 43: {
                if (World.getStat(9) == 1000 && World.countOfKind(4) == 0) {
                    return true;
                }
                return false;
            }
            case 620: {
                if (World.countOfKind(0) > 0) {
                    return true;
                }
                return false;
            }
            case 641: {
                if (World.getStat(5) == 1000) {
                    return true;
                }
                return false;
            }
            case 665: {
                if (World.getStat(10) == 1000) {
                    return true;
                }
                return false;
            }
            case 668: {
                return World.hasFlag(10);
            }
            case 676: {
                if (World.hasFlag(16) && !World.hasFlag(18) && World.hasItem(19)) {
                    return true;
                }
                return false;
            }
            case 774: {
                return World.hasFlag(16);
            }
            case 30: {
                if (World.countOfKind(1) > 0) {
                    return true;
                }
                return false;
            }
            case 64: {
                if (!World.hasFlag(4)) {
                    return false;
                }
                // Flag 4 and some kind-2 objects are required. forceAllowed only replaces script
                // flag 35.
                if (!(forceAllowed || EventScript.isFlagSet(35))) {
                    return false;
                }
                if (World.countOfKind(2) > 0) {
                    return true;
                }
                return false;
            }
            case 424: {
                if (!World.hasFlag(11)) {
                    return false;
                }
                if (!World.hasItem(13)) {
                    return false;
                }
                if (!(forceAllowed || EventScript.isFlagSet(34))) {
                    return false;
                }
                if (World.countOfKind(3) > 0) {
                    return true;
                }
                return false;
            }
            case 831: {
                if (World.getStat(0) == 1000 && World.getCapacity() == World.getCount()) {
                    return true;
                }
                return false;
            }
            case 845: {
                if (World.getStat(1) == 1000 && World.getCapacity() == World.getCount()) {
                    return true;
                }
                return false;
            }
            case 859: {
                if (World.getStat(2) == 1000 && World.getCapacity() == World.getCount()) {
                    return true;
                }
                return false;
            }
            case 873: {
                if (World.getStat(3) == 1000 && World.getCapacity() == World.getCount()) {
                    return true;
                }
                return false;
            }
            case 887: {
                if (World.getStat(4) == 1000 && World.getCapacity() == World.getCount()) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for each listed code and true for every other code, including -1.
     */
    public static boolean isOpenCode(int code) {
        switch (code) {
            case 14: 
            case 497: 
            case 514: 
            case 521: 
            case 526: 
            case 533: 
            case 540: 
            case 547: 
            case 554: 
            case 585: 
            case 590: 
            case 606: 
            case 616: 
            case 620: 
            case 641: 
            case 652: 
            case 656: 
            case 665: 
            case 676: 
            case 689: 
            case 705: 
            case 721: 
            case 737: 
            case 754: 
            case 759: 
            case 771: 
            case 774: 
            case 788: 
            case 804: 
            case 818: 
            case 821: 
            case 826: {
                return false;
            }
        }
        return true;
    }

    // Checks whether the unit may perform the action: returns -1 if allowed,
    // otherwise a reason code. Also enables forced availability checks.
    private static int resolveAction(int idx, int code) {
        // Checks run in a fixed order and the first failure returns its reason. The order is: no
        // code (12); 620 by object count alone; stunned (24); done (22); non-friendly (7, with
        // event 40); hp above 0 (8, with event 54); per-code trait and item rules (11, 12, 75);
        // and last canUse (75). On success, the script event matching the code is started.
        int result = -1;
        // forceAllowed stays set on every return path. chooseAction clears it after this call.
        forceAllowed = true;
        if (code == -1) {
            return 12;
        }
        if (code == 620) {
            if (UnitAi.canUse(code)) {
                return -1;
            }
            return 75;
        }
        // A stunned unit may still take 774, 575 or 652. For example, a stunned unit with 575
        // passes here and is checked against the next rules.
        if (World.units[idx].isStunned() && code != 774 && code != 575 && code != 652) {
            return 24;
        }
        if (World.units[idx].isDone()) {
            return 22;
        }
        if (!World.units[idx].isFriendly() && code != 641 && code != 774 && code != 771) {
            EventScript.startEvent(40);
            return 7;
        }
        if (World.units[idx].getHp() > 0 && code != 788 && code != 652 && code != 575 && code != 665 && code != 774) {
            EventScript.startEvent(54);
            return 8;
        }
        switch (code) {
            case 64: {
                // Code 64 needs the unit to have effect 0, or script flag 35 to be set.
                if (!World.units[idx].hasEffect(0) && !EventScript.isFlagSet(35)) {
                    return 11;
                }
                break;
            }
            case 424: {
                if (!World.hasItem(13)) {
                    return 12;
                }
                // For 424, trait 0 or flag 34 is needed. The item and the kind-3 objects are also
                // checked here, so their own reason codes are returned before the general 75.
                if (!(World.units[idx].hasTrait(0) || EventScript.isFlagSet(34))) {
                    return 11;
                }
                if (World.countOfKind(3) == 0) {
                    return 75;
                }
                break;
            }
            case 443: {
                if (!(World.units[idx].hasTrait(1) || EventScript.isFlagSet(33))) {
                    return 11;
                }
                break;
            }
            case 153: {
                if (!World.units[idx].hasSkill(0)) {
                    return 11;
                }
                break;
            }
            case 460: {
                if (!World.hasItem(7)) {
                    return 12;
                }
                break;
            }
            case 497: {
                if (!World.units[idx].hasTrait(3)) {
                    return 11;
                }
                break;
            }
        }
        // canUse runs with forceAllowed set, so the in-progress codes pass without their script
        // flags. A successful use then starts the matching event.
        if (UnitAi.canUse(code)) {
            switch (code) {
                case 167: 
                case 188: {
                    EventScript.startEvent(26);
                    break;
                }
                case 209: 
                case 230: {
                    EventScript.startEvent(27);
                    break;
                }
                case 251: 
                case 273: {
                    EventScript.startEvent(28);
                    break;
                }
                case 294: 
                case 316: {
                    EventScript.startEvent(29);
                    break;
                }
                case 337: 
                case 359: {
                    EventScript.startEvent(30);
                    break;
                }
                case 380: 
                case 401: {
                    EventScript.startEvent(31);
                    break;
                }
                case 443: {
                    EventScript.startEvent(33);
                    break;
                }
                case 424: {
                    EventScript.startEvent(34);
                    break;
                }
                case 460: {
                    EventScript.startEvent(32);
                    break;
                }
                case 64: {
                    EventScript.startEvent(35);
                    break;
                }
            }
            result = -1;
        } else {
            result = 75;
        }
        return result;
    }

    /**
     * Gives the raw code for chooseAction to look up: first the object's own action table, then
     * the default table for its kind.
     */
    private static int actionCode(Actor object) {
        short result = -1;
        // A missing object or action table, kind 9, or a stored 0 all mean no code. A 0 from
        // actionTable falls back to the first animation frame of the object's kind.
        if (object == null) {
            return -1;
        }
        try {
            if (object.actionTable == null) {
                return -1;
            }
            if (object.getType() == 9) {
                return -1;
            }
            // If actionTable is empty, this index throws, and the catch returns the -1 that result
            // already holds.
            if ((result = object.actionTable[0]) == 0) {
                result = -1;
            }
            short[] animInfo;
            if (result == -1 && (animInfo = GameUtils.getDefaultActionTable(object.getType())) != null && (result = animInfo[0]) == 0) {
                result = -1;
            }
        }
        catch (Exception e) {
            // a failed lookup keeps the code found so far
        }
        return result;
    }

    // Walks a fallback table, rolling a chance per entry; the first entry that
    // passes is set on the unit unless the unit's traits or items rule it out,
    // which ends the walk.
    private static boolean fillFromTable(int idx, int tableIdx) {
        // Each entry gets its own roll. The chance is 65 by default, 25 for table 4, and 10 for
        // codes 831 to 887. For example, a roll of 40 skips code 831, because 40 > 10. A rolled
        // and usable entry that is ruled out by trait 1, trait 2 or item 20 ends the walk with
        // false, and later entries are not tried.
        for (int j = 0; j < UnitAi.fallbackChoices[tableIdx].length; ++j) {
            int roll = GameUtils.randomRange(0, 100);
            int chance = 65;
            if (tableIdx == 4) {
                chance = 25;
            }
            if (UnitAi.fallbackChoices[tableIdx][j] >= 831 && UnitAi.fallbackChoices[tableIdx][j] <= 887) {
                chance = 10;
            }
            if (roll > chance || !UnitAi.canUse(UnitAi.fallbackChoices[tableIdx][j])) continue;
            if (World.units[idx].hasTrait(1) && UnitAi.fallbackChoices[tableIdx][j] >= 831 && UnitAi.fallbackChoices[tableIdx][j] <= 887 || World.units[idx].hasTrait(2) && UnitAi.fallbackChoices[tableIdx][j] == 559 || UnitAi.fallbackChoices[tableIdx][j] == 503 && World.hasItem(20)) break;
            World.units[idx].setType(UnitAi.fallbackChoices[tableIdx][j]);
            return true;
        }
        return false;
    }

    // Picks an action for the unit from the fallback tables; unless force is set,
    // falls back to a weighted default when nothing was taken.
    public static boolean assignCandidate(int idx, boolean force) {
        // Fallback tables 0–2 (equal shares) are tried only while fewer than 50 kind-0 objects
        // exist. Trait 0 wins over effect 0, and any other unit uses table 2.
        if (World.countOfKind(0) < 50) {
            // Each entry adds 100 / length + 1 to the running sum. The first entry whose sum
            // reaches the roll and that is usable is taken, and later usable entries can still be
            // taken after an unusable one. For example, table 1 has 3 entries, so the sums are 34,
            // 68 and 102. A roll of 50 tries 64 first and then 30. Event 65 starts only when no
            // switch is pending and flag 66 is set.
            int j;
            int roll = GameUtils.randomRange(0, 100);
            int sum = 0;
            if (World.units[idx].hasTrait(0)) {
                j = 0;
                while (j < UnitAi.fallbackChoices[0].length) {
                    if ((sum += 100 / UnitAi.fallbackChoices[0].length + 1) >= roll && UnitAi.canUse(UnitAi.fallbackChoices[0][j])) {
                        if (!GameCanvas.pendingSwitch && EventScript.isFlagSet(66)) {
                            EventScript.startEvent(65);
                        }
                        World.units[idx].setType(UnitAi.fallbackChoices[0][j]);
                        return true;
                    }
                    ++j;
                }
            } else if (World.units[idx].hasEffect(0)) {
                j = 0;
                while (j < UnitAi.fallbackChoices[1].length) {
                    if ((sum += 100 / UnitAi.fallbackChoices[1].length + 1) >= roll && UnitAi.canUse(UnitAi.fallbackChoices[1][j])) {
                        if (!GameCanvas.pendingSwitch && EventScript.isFlagSet(66)) {
                            EventScript.startEvent(65);
                        }
                        World.units[idx].setType(UnitAi.fallbackChoices[1][j]);
                        return true;
                    }
                    ++j;
                }
            } else {
                j = 0;
                while (j < UnitAi.fallbackChoices[2].length) {
                    if ((sum += 100 / UnitAi.fallbackChoices[2].length + 1) >= roll && UnitAi.canUse(UnitAi.fallbackChoices[2][j])) {
                        if (!GameCanvas.pendingSwitch && EventScript.isFlagSet(66)) {
                            EventScript.startEvent(65);
                        }
                        World.units[idx].setType(UnitAi.fallbackChoices[2][j]);
                        return true;
                    }
                    ++j;
                }
            }
        }
        // The skill and effect tables are tried in the order 3, 4, 7, 6, 5, then the shared table
        // 8. Success with tables 6 or 5 sets the type but returns false, so updateUnit does not
        // keep that action as a target.
        if (World.units[idx].hasSkill(1) && UnitAi.fillFromTable(idx, 3)) {
            return true;
        }
        if (World.units[idx].hasSkill(3) && !World.hasItem(20) && UnitAi.fillFromTable(idx, 4)) {
            return true;
        }
        if (World.units[idx].hasSkill(0) && UnitAi.fillFromTable(idx, 7)) {
            return true;
        }
        if (World.units[idx].hasEffect(2) && UnitAi.fillFromTable(idx, 6)) {
            return false;
        }
        if (World.units[idx].hasSkill(2) && UnitAi.fillFromTable(idx, 5)) {
            return false;
        }
        if (UnitAi.fillFromTable(idx, 8)) {
            return true;
        }
        // Whatever is picked here, the method returns false, so a default action is never kept as
        // a target.
        if (!force) {
            UnitAi.pickDefault(idx);
        }
        return false;
    }

    /**
     * Rows hold pairs of code and weight. Weights are summed in order, and the first entry whose
     * running sum reaches the roll and that canUse accepts is returned. For example, in table 1 a
     * roll of 85 skips 140 (sum 80) and returns 620 (sum 90) if any kind-0 objects exist. Weights
     * in table 0 total 95 and in table 2 total 75, so higher rolls return -1.
     */
    private static int pickWeighted(int tableIdx) {
        int roll = GameUtils.randomRange(0, 100);
        int sum = 0;
        for (int j = 0; j < UnitAi.weightedChoices[tableIdx].length / 2; ++j) {
            if ((sum += UnitAi.weightedChoices[tableIdx][(j << 1) + 1]) < roll || !UnitAi.canUse(UnitAi.weightedChoices[tableIdx][j << 1])) continue;
            return UnitAi.weightedChoices[tableIdx][j << 1];
        }
        return -1;
    }

    /**
     * Uses weighted table 0. When that gives -1, the unit's type is left unchanged.
     */
    private static void pickDefault(int idx) {
        int type;
        if ((type = UnitAi.pickWeighted(0)) != -1) {
            World.units[idx].setType(type);
        }
    }

    /**
     * The category indexes followUpCodes. It is looked up through GameCanvas.actionCodes, so index
     * must be a valid index into that table.
     */
    public static int categoryOf(int index) {
        // Codes that are not listed, and an index of -1, give -1, so chooseFollowUp then clears
        // the target. For example, code 818 gives category 2, so its follow-ups are 559, 14 and
        // the paired codes.
        int category = -1;
        if (index != -1) {
            switch (GameCanvas.actionCodes[index]) {
                case 497: 
                case 503: 
                case 514: 
                case 521: 
                case 526: 
                case 533: 
                case 540: 
                case 547: 
                case 554: 
                case 668: 
                case 821: 
                case 826: {
                    category = 3;
                    break;
                }
                case 30: 
                case 43: 
                case 64: 
                case 79: 
                case 116: 
                case 160: 
                case 424: {
                    category = 0;
                    break;
                }
                case 590: 
                case 656: 
                case 831: 
                case 845: 
                case 859: 
                case 873: 
                case 887: 
                case 167: 
                case 188: 
                case 209: 
                case 230: 
                case 251: 
                case 273: 
                case 294: 
                case 316: 
                case 337: 
                case 359: 
                case 380: 
                case 401: 
                case 443: 
                case 460: {
                    category = 1;
                    break;
                }
                case 14: 
                case 559: 
                case 689: 
                case 705: 
                case 721: 
                case 737: 
                case 804: 
                case 818: {
                    category = 2;
                }
            }
        }
        return category;
    }
}
