/**
 * A battle map unit that picks a target each turn, walks a tile path toward it or attacks it, and
 * handles its own death, respawn and floating text. update runs dieOrRespawn, findTarget and
 * isTargetBlocked, then planMove, which calls handleAttack once a weapon is chosen and
 * tryStartPath otherwise. advanceAnim takes the next path step, and stepTowardTarget slides the
 * unit 2 pixels per call. phase is 0 idle, 1 walking, 2 attacking and 100 dead, while movePoints
 * limits steps and attacks until restoreState or resetIdle refills it. Outside a level, updateTurn
 * drives idle poses and wandering through pickIdleAction.
 */
public final class BattleUnit
{
    /**
     * Kinds 4 and 5 are stored as kinds 0 and 1, with isBoss set and a body sprite set cut from
     * GameWorld.frameImage. Skin sheets load into GameWorld.skinImages only when the slot is
     * empty, so every unit of a kind shares one image. Kind 3 reads slot 0 without loading it, so
     * that slot must already be filled. Tile coordinates become pixels by shifting left 4, so tile
     * (3,2) starts at pixel (48,32).
     */
    public BattleUnit(int unitKind, int tileX, int tileY, int armorLevel, int baseSize, int classId, int hitPoints, int meleeWeapon, int scaleFactor, int side, int extra)
    {
        // Minus one marks the saved pose, resume phase, target and freeze counters as unset.
        animIndex = 3;
        phase = 0;
        savedState = -1;
        savedAnim = -1;
        resumeMode = -1;
        targetX = -1;
        targetY = -1;
        movesLeft = -1;
        freezeTurns = -1;
        if(unitKind == 0 || unitKind == 4)
        {
            if(GameWorld.skinImages[2] == null)
                GameWorld.skinImages[2] = RPGGame.loadImage(100);
            if(unitKind == 4)
            {
                this.unitKind = 0;
                isBoss = true;
                bodyAnims = RPGGame.readSprites(510, false, GameWorld.frameImage, null);
            } else
            {
                bodyAnims = RPGGame.readSprites(101, false, GameWorld.skinImages[2], null);
            }
            headAnims = RPGGame.readSprites(102, false, GameWorld.skinImages[2], null);
            rangedWeapon = 11;
        } else
        if(unitKind == 1 || unitKind == 5)
        {
            if(GameWorld.skinImages[1] == null)
                GameWorld.skinImages[1] = RPGGame.loadImage(200);
            if(unitKind == 5)
            {
                this.unitKind = 1;
                isBoss = true;
                bodyAnims = RPGGame.readSprites(520, false, GameWorld.frameImage, null);
            } else
            {
                bodyAnims = RPGGame.readSprites(201, false, GameWorld.skinImages[1], null);
            }
            headAnims = RPGGame.readSprites(202, false, GameWorld.skinImages[1], null);
            rangedWeapon = 4;
        } else
        if(unitKind == 3)
        {
            bodyAnims = RPGGame.readSprites(301, false, GameWorld.skinImages[0], null);
            headAnims = RPGGame.readSprites(302, false, GameWorld.skinImages[0], null);
            rangedWeapon = 28;
        } else
        if(unitKind == 2)
        {
            if(GameWorld.skinImages[3] == null)
                GameWorld.skinImages[3] = RPGGame.loadImage(400);
            headAnims = RPGGame.readSprites(401, false, GameWorld.skinImages[3], null);
            bodyAnims = RPGGame.readSprites(402, false, GameWorld.skinImages[3], null);
            rangedWeapon = 20;
        }
        // A boss already set unitKind to 0 or 1 above, so only other kinds copy the argument.
        if(!isBoss)
            this.unitKind = unitKind;
        this.tileX = tileX;
        this.tileY = tileY;
        absX = this.tileX << 4;
        absY = this.tileY << 4;
        popupX = absX;
        popupY = absY;
        // prevX and prevY anchor the damage text; they start on the spawn pixel.
        prevX = absX;
        prevY = absY;
        nextStep = -1;
        pathIndex = 0;
        state = 4;
        vitality = hitPoints;
        this.baseSize = baseSize;
        this.scaleFactor = scaleFactor;
        // size is scaleFactor times baseSize, and halfSize is half of that rounded down: baseSize
        // 5 and scaleFactor 3 give 15 and 7.
        size = this.scaleFactor * this.baseSize;
        halfSize = (this.scaleFactor * this.baseSize) >> 1;
        maxHp = vitality * 10;
        // Cuts a third with integer division when RPGGame.easyMode is 1: vitality 10 gives
        // maxHp 100, reduced to 67.
        if(RPGGame.easyMode == 1)
            maxHp -= maxHp / 3;
        hp = maxHp;
        level = classId;
        moveAllowance = this.baseSize;
        // movePoints starts at moveAllowance and is spent by each completed tile step and by attack
        // damage. When it runs out the unit returns to idle.
        movePoints = moveAllowance;
        this.meleeWeapon = meleeWeapon;
        this.armorLevel = armorLevel;
        attackWeapon = -1;
        heldWeapon = meleeWeapon;
        aiType = side;
        // An extra of 10 starts the unit in phase 100, the same phase a dead unit ends in.
        if(extra == 10)
            phase = 100;
        kind = extra;
    }

    private void tryStartPath(int i)
    {
        // The goal is packed as (row << 8) | column. From idle, a found path switches to phase 1,
        // and nextStep -1 keeps it from matching goalCode before the first step. While already
        // moving, steps continue only while movePoints is positive. Otherwise, or with no path,
        // the unit drops back to idle.
        if(phase == 0)
        {
            path = GameWorld.findPath(tileX, tileY, i);
            if(path != null)
            {
                // advanceAnim ends the walk when nextStep equals this last entry.
                goalCode = path[path.length - 1];
                nextStep = -1;
                phase = 1;
                state = 4;
                return;
            }
        } else
        if(movePoints > 0)
        {
            advanceAnim();
            return;
        }
        resetIdle();
    }

    /**
     * Checks for death first, so a unit killed since the last call dies or respawns before acting.
     */
    public final void update()
    {
        dieOrRespawn(false);
        // A dead unit, or screenState 100, ends the turn at once with turnDone 1. On screenState
        // 100 the saved pose is also put back.
        if(phase == 100 || GameCanvas.screenState == 100)
        {
            if(GameCanvas.screenState == 100)
                restoreState();
            turnDone = 1;
            return;
        }
        // isChasing true makes draw skip the body offset correction until resetIdle clears it.
        isChasing = true;
        findTarget();
        // With no valid target, restoreState returns the unit to idle, which also sets turnDone to
        // 1.
        if(isTargetBlocked())
        {
            restoreState();
            return;
        } else
        {
            turnDone = 0;
            planMove();
            return;
        }
    }

    /**
     * Chooses how to act on the target from findTarget. An orthogonal neighbour gets the melee
     * weapon. A target in the same row or column with findFreeTile reporting -1 gets the ranged
     * weapon. Otherwise the unit paths toward the target tile, packed as (targetY << 8) | targetX,
     * so target (5,3) gives 0x305.
     */
    private void planMove()
    {
        if(phase != 2 || attackWeapon == targetX && GameWorld.pointerDirection == -1)
            if(isAdjacentToTarget())
            {
                attackWeapon = meleeWeapon;
                heldWeapon = meleeWeapon;
            } else
            if(tileY == targetY)
            {
                // For a same-row or same-column target where findFreeTile returns -1, the unit
                // sets a pointer and attacks with its rangedWeapon. setPointer
                // directions are 0 left, 2 right, 1 up, 3 down, unlike the 0 down, 1 right, 2 up,
                // 3 left order actionAnimation takes. Kind 2 always passes 1 in place of its own kind.
                if(GameWorld.findFreeTile(tileX, targetX, targetY, true, false) == -1)
                {
                    // Only one pointer is placed, since setPointer runs only while
                    // pointerDirection is -1; the ranged weapon is chosen either way.
                    if(GameWorld.pointerDirection == -1)
                    {
                        if(tileX > targetX)
                        {
                            if(unitKind == 2)
                                GameWorld.setPointer(0, tileX, tileY, targetX, 1, false);
                            else
                                GameWorld.setPointer(0, tileX, tileY, targetX, unitKind, false);
                        } else
                        if(unitKind == 2)
                            GameWorld.setPointer(2, tileX, tileY, targetX, 1, false);
                        else
                            GameWorld.setPointer(2, tileX, tileY, targetX, unitKind, false);
                    }
                    attackWeapon = rangedWeapon;
                    heldWeapon = rangedWeapon;
                }
            } else
            if(tileX == targetX && GameWorld.findFreeTile(tileY, targetY, targetX, false, false) == -1)
            {
                // Same as the row case, for a target in the same column: direction 3 when the
                // target is below and 1 when it is above.
                if(GameWorld.pointerDirection == -1)
                {
                    if(tileY < targetY)
                    {
                        if(unitKind == 2)
                            GameWorld.setPointer(3, tileX, tileY, targetY, 1, false);
                        else
                            GameWorld.setPointer(3, tileX, tileY, targetY, unitKind, false);
                    } else
                    if(unitKind == 2)
                        GameWorld.setPointer(1, tileX, tileY, targetY, 1, false);
                    else
                        GameWorld.setPointer(1, tileX, tileY, targetY, unitKind, false);
                }
                attackWeapon = rangedWeapon;
                heldWeapon = rangedWeapon;
            }
        // attackWeapon stays -1 when no weapon was chosen, which sends the unit to pathfinding
        // instead.
        if(attackWeapon != -1)
        {
            handleAttack();
            return;
        } else
        {
            tryStartPath((targetY << 8) | targetX);
            return;
        }
    }

    /**
     * Draws body and head for the current animIndex at the pixel position minus the camera. A dead
     * unit whose popup has ended (popupTimer -1) draws nothing.
     */
    public final void draw()
    {
        if(phase == 100 && popupTimer == -1)
            return;
        if(GameWorld.levelActive)
            claimAnimSlot();
        if(phase == 100)
        {
            // A dead unit waits here while its popup is under 10 draws, input is awaited and kind
            // is 0. Otherwise it ends the popup and repaints its tile and the two tiles to its
            // right to erase it.
            if(popupTimer < 10 && GameWorld.isAwaitingInput() && kind == 0)
                return;
            popupTimer = -1;
            isDying = false;
            GameWorld.drawTile(tileX, tileY, true);
            GameWorld.drawTile(tileX + 1, tileY, true);
            GameWorld.drawTile(tileX + 2, tileY, true);
            return;
        }
        int j = 0;
        int k = 0;
        // j and k cancel the per-frame shift that Sprite.draw adds to the body, leaving only the
        // frame-0 offset. With offsetX 4 on the current frame and 1 on frame 0, j is 3, so the
        // body lands where frame 0 would put it. Chasing units and kinds 3 and 6 keep the shift.
        if(!isChasing && unitKind != 3 && unitKind != 6)
        {
            j = bodyAnims[animIndex].offsetX[bodyAnims[animIndex].frameIndex] - bodyAnims[animIndex].offsetX[0];
            k = bodyAnims[animIndex].offsetY[bodyAnims[animIndex].frameIndex] - bodyAnims[animIndex].offsetY[0];
        }
        // States 3, 5 and 8 are the right-facing walk, stand and attack poses, and there a
        // non-boss body is drawn without the j, k correction. A boss body is always set looping
        // and drawn after the head, with the correction. Other units draw the body first, so the
        // head lies on top.
        if(state == 3 || state == 5 || state == 8)
            if(isBoss)
            {
                bodyAnims[animIndex].looping = true;
                headAnims[animIndex].draw(absX - GameWorld.cameraX, absY - GameWorld.cameraY);
                bodyAnims[animIndex].draw((absX - GameWorld.cameraX) - j, (absY - GameWorld.cameraY) - k);
            } else
            {
                bodyAnims[animIndex].draw(absX - GameWorld.cameraX, absY - GameWorld.cameraY);
                headAnims[animIndex].draw(absX - GameWorld.cameraX, absY - GameWorld.cameraY);
            }
        else
        if(isBoss)
        {
            headAnims[animIndex].draw(absX - GameWorld.cameraX, absY - GameWorld.cameraY);
            bodyAnims[animIndex].looping = true;
            bodyAnims[animIndex].draw((absX - GameWorld.cameraX) - j, (absY - GameWorld.cameraY) - k);
        } else
        {
            bodyAnims[animIndex].draw((absX - GameWorld.cameraX) - j, (absY - GameWorld.cameraY) - k);
            headAnims[animIndex].draw(absX - GameWorld.cameraX, absY - GameWorld.cameraY);
        }
    }

    /**
     * Only an idle unit in a pose that getDirectionIndex knows swaps to the animation
     * actionAnimation gives for that direction and heldWeapon, keeping the old one in savedAnim.
     * The new animation plays once from frame 0 because looping is cleared.
     */
    private void claimAnimSlot()
    {
        if(phase != 0)
            return;
        int i = getDirectionIndex();
        int j = GameWorld.actionAnimation(i, unitKind, heldWeapon);
        if(j != -1)
        {
            savedAnim = animIndex;
            animIndex = j;
            headAnims[animIndex].looping = false;
            bodyAnims[animIndex].looping = false;
            headAnims[animIndex].frameIndex = 0;
            bodyAnims[animIndex].frameIndex = 0;
        }
    }

    /**
     * Moves 2 pixels per call, so a 16-pixel tile takes 8 calls. The step ends when the pixel
     * coordinate equals the low byte of nextStep shifted left 4: walking right from tile 4 at x 64
     * ends at x 80 for column 5. The equality test needs positions to start on a tile boundary,
     * which holds because they are set as tile << 4. On arrival, a move point is spent while a
     * level is active, and the tile coordinate is updated.
     */
    private void stepTowardTarget()
    {
        if(state == 2 || state == 3)
        {
            if(state == 3)
                absX += 2;
            else
                absX -= 2;
            if(absX == (nextStep & 0xff) << 4)
            {
                if(GameWorld.levelActive)
                    movePoints--;
                if(state == 2)
                {
                    state = 4;
                    animIndex = 5;
                } else
                {
                    // After a rightward step the unit stands in state 5. The animation is 14 for
                    // kind 1, 15 for kinds 0 and 3, 18 for kind 2 and 5 otherwise.
                    state = 5;
                    if(unitKind == 1)
                        animIndex = 14;
                    else
                        animIndex = 5;
                    if(unitKind == 0 || unitKind == 3)
                        animIndex = 15;
                    else
                    if(unitKind == 2)
                        animIndex = 18;
                }
                tileX = nextStep & 0xff;
            }
        }
        // Vertical steps: state 1 moves up and ends on animation 4, and state 0 moves down and
        // ends on 3; both return to state 4.
        if(state == 0 || state == 1)
        {
            if(state == 1)
                absY -= 2;
            else
                absY += 2;
            if(absY == (nextStep & 0xff) << 4)
            {
                if(GameWorld.levelActive)
                    movePoints--;
                if(state == 0)
                    animIndex = 3;
                else
                    animIndex = 4;
                state = 4;
                tileY = nextStep & 0xff;
            }
        }
    }

    /**
     * In standing states 4 and 5 it takes the next path entry and starts a step; in the walking
     * states it moves the pixel position through stepTowardTarget. A path entry with bit 0x100 set
     * is a horizontal step whose low byte is the new column. Without that bit, the low byte is the
     * new row.
     */
    public final void advanceAnim()
    {
        if(state == 4 || state == 5)
        {
            // The goal check runs before the path is read, so the walk ends on the first standing
            // call after the step onto goalCode completes. Setting phase and pathIndex to 0 lets
            // the next path start fresh. On two particular map type and stage pairs outside a
            // level, a fixed script runs at that moment.
            if(nextStep == goalCode)
            {
                if(GameWorld.mapType == 9 && GameCanvas.stage == 56 && !GameWorld.levelActive)
                    GameWorld.runScript("J19|S26 J19|E2000 J19|O20");
                else
                if(GameWorld.mapType == 11 && GameCanvas.stage == 62 && !GameWorld.levelActive)
                    GameWorld.runScript("J21|S29 J21|H3850 J21|O22 J22|B1");
                phase = 0;
                pathIndex = 0;
                return;
            }
            nextStep = path[pathIndex];
            pathIndex++;
            // While a level is active, the tile being left gets bit 0x800000 and the tile being
            // entered has it cleared, so the destination is claimed at the start of a step.
            if(GameWorld.levelActive)
                GameWorld.mapData[tileX][tileY] |= 0x800000;
            if((nextStep & 0x100) != 0)
            {
                if((nextStep & 0xff) < tileX)
                {
                    if(GameWorld.levelActive)
                        GameWorld.mapData[tileX - 1][tileY] &= 0xff7fffff;
                    state = 2;
                    animIndex = 2;
                } else
                {
                    if(GameWorld.levelActive)
                        GameWorld.mapData[tileX + 1][tileY] &= 0xff7fffff;
                    state = 3;
                    // Rightward walk animation: 15 for kind 1, 14 for kinds 0 and 3, 23 for kind 2
                    // and 2 otherwise.
                    if(unitKind == 1)
                        animIndex = 15;
                    else
                        animIndex = 2;
                    if(unitKind == 0 || unitKind == 3)
                        animIndex = 14;
                    else
                    if(unitKind == 2)
                        animIndex = 23;
                }
                if(GameWorld.levelActive)
                    GameWorld.mapData[tileX][tileY] |= 0x800000;
            } else
            {
                if((nextStep & 0xff) < tileY)
                {
                    if(GameWorld.levelActive)
                        GameWorld.mapData[tileX][tileY - 1] &= 0xff7fffff;
                    state = 1;
                    animIndex = 1;
                } else
                {
                    if(GameWorld.levelActive)
                        GameWorld.mapData[tileX][tileY + 1] &= 0xff7fffff;
                    state = 0;
                    animIndex = 0;
                }
                if(GameWorld.levelActive)
                    GameWorld.mapData[tileX][tileY] |= 0x800000;
            }
        } else
        {
		/* Cache the tile's type bits */
            tileCode = (GameWorld.mapData[tileX][tileY] >> 16) & 0x3f;
            stepTowardTarget();
        }
    }

    public final void updateTurn()
    {
        if(GameWorld.levelActive)
            return;
        // Runs only while no level is active, and tileCode 0 counts as not yet cached. Six bits are
        // taken from bit 16, so flags 0x150000 give tileCode 0x15.
        if(tileCode == 0)
            tileCode = (GameWorld.mapData[tileX][tileY] >> 16) & 0x3f;
        // Outside a level, a script runs and the turn ends when all of these hold: this live unit
        // is within 2 tiles on both axes of the GameCanvas tile, the map is type 4 or type 7
        // before stage 38, and unitClass is 3. For example, unit (5,5) and tile (7,4) differ by 2
        // and 1, which is close enough.
        if(phase != 100 && Math.abs(tileX - GameCanvas.tileX) <= 2 && Math.abs(tileY - GameCanvas.tileY) <= 2 && ((GameWorld.mapType == 4) || (GameWorld.mapType == 7 && GameCanvas.stage < 38)) && GameCanvas.unitClass == 3)
        {
            GameWorld.runScript("S12");
            GameWorld.endTurn();
        }
        // Idle poses and wandering are rolled first. A wander roll that found a path sets phase 1,
        // which starts walking in the same call.
        pickIdleAction();
        if(phase == 1)
            advanceAnim();
    }

    /**
     * A boss only waits for its head, since draw keeps the boss body looping.
     */
    private boolean animsFinished()
    {
        if(isBoss && headAnims[animIndex].finished)
            return true;
        return headAnims[animIndex].finished && bodyAnims[animIndex].finished;
    }

    /**
     * hp can reach zero or below here; dieOrRespawn handles that on the next update. The text
     * starts 5 pixels above prevY, and drawDamageText floats it up.
     */
    public final void takeDamage(int dmg)
    {
        hp -= dmg;
        damageText = "-" + GameWorld.intToString(dmg);
        textY = prevY - 5;
    }

    /**
     * Runs on each call while attackWeapon is set. When an animation cycle has finished,
     * weaponCost is charged to movePoints, and if points remain a new attack pose starts with
     * phase 2. A charge that drives movePoints below 0 is clamped to 0 and returns the unit to
     * idle. With movePoints 5 and cost 2, attacks start at 5 and at 3, and the third charge leaves
     * -1, ending the attack.
     */
    private void handleAttack()
    {
        int i = 0;
        headAnims[animIndex].looping = true;
        bodyAnims[animIndex].looping = true;
        // While a pointer is active and the head has finished a cycle, both sprites are held on
        // their last frame with looping off, and the call returns without charging anything.
        if(phase == 2 && GameWorld.pointerActive && headAnims[animIndex].finished)
        {
            if(!isBoss)
                bodyAnims[animIndex].frameIndex = bodyAnims[animIndex].frames.length - 1;
            headAnims[animIndex].frameIndex = headAnims[animIndex].frames.length - 1;
            if(!isBoss)
                bodyAnims[animIndex].looping = false;
            headAnims[animIndex].looping = false;
            return;
        }
        if(animsFinished())
        {
            // Damage is computed once per finished animation cycle. On other calls i stays 0 and
            // movePoints is unchanged.
            i = GameWorld.weaponCost(attackWeapon, baseSize, scaleFactor);
            int j;
            // At the end of an attack cycle, the unit index that unitAt reports for this unit's
            // tile goes to resolveAttack. If no level is active afterwards, nothing else runs.
            if(phase == 2 && (j = GameWorld.unitAt(tileX, tileY)) != -1)
            {
                GameWorld.resolveAttack(j, false);
                if(!GameWorld.levelActive)
                    return;
            }
            // resumeMode puts phase back to what it was before the attack, so the charge below may
            // start another attack.
            if(resumeMode != -1)
                phase = resumeMode;
            if(GameWorld.pointerDirection != -1)
                GameWorld.pointerActive = true;
        }
        // A movePoints of exactly 0 is not below 0, so the next call skips this block and waits
        // for the animation to finish before restoring.
        if(movePoints > 0)
        {
            movePoints -= i;
            if(phase == 2)
                return;
            if(movePoints < 0)
            {
                if(savedAnim != -1)
                    animIndex = savedAnim;
                movePoints = 0;
                GameWorld.resetPointer();
                restoreState();
                return;
            }
            // resumeMode remembers the phase to return to after the attack. actionAnimation gets 0 for a
            // target below, 2 above, 3 left and 1 right. savedState and savedAnim hold the pose
            // restoreState puts back.
            resumeMode = phase;
            phase = 2;
            state = 7;
            if(tileX == targetX && tileY <= targetY - 1)
            {
                savedState = 6;
                savedAnim = 3;
                // Kind 1 uses fixed animations, 6 to 9 for melee and 10 to 13 for ranged, in the
                // order below, above, left, right. Other kinds ask actionAnimation.
                if(unitKind == 1)
                {
                    if(attackWeapon == meleeWeapon)
                        animIndex = 6;
                    else
                        animIndex = 10;
                } else
                {
                    animIndex = GameWorld.actionAnimation(0, unitKind, attackWeapon);
                }
            } else
            if(tileX == targetX && tileY >= targetY + 1)
            {
                savedState = 6;
                savedAnim = 4;
                if(unitKind == 1)
                {
                    if(attackWeapon == meleeWeapon)
                        animIndex = 7;
                    else
                        animIndex = 11;
                } else
                {
                    animIndex = GameWorld.actionAnimation(2, unitKind, attackWeapon);
                }
            } else
            if(tileX >= targetX + 1 && tileY == targetY)
            {
                savedState = 6;
                savedAnim = 5;
                if(unitKind == 1)
                {
                    if(attackWeapon == meleeWeapon)
                        animIndex = 8;
                    else
                        animIndex = 12;
                } else
                {
                    animIndex = GameWorld.actionAnimation(3, unitKind, attackWeapon);
                    // For a kind 0 boss attacking left, the current frame's Y offset is
                    // overwritten with 9 in the sprite data, and the change stays for later draws.
                    if(unitKind == 0 && isBoss)
                        bodyAnims[animIndex].offsetY[bodyAnims[animIndex].frameIndex] = 9;
                }
            } else
            if(tileX <= targetX - 1 && tileY == targetY)
            {
                // A target to the right uses state 8 and restores the right-facing stand, state 5,
                // instead of state 6.
                savedState = 5;
                savedAnim = 5;
                state = 8;
                if(unitKind == 1)
                {
                    if(attackWeapon == meleeWeapon)
                        animIndex = 9;
                    else
                        animIndex = 13;
                } else
                {
                    animIndex = GameWorld.actionAnimation(1, unitKind, attackWeapon);
                }
            }
            // Both sprites restart from frame 0. A target in neither the same row nor the same
            // column matches no branch, so the current animation restarts in state 7.
            headAnims[animIndex].frameIndex = 0;
            bodyAnims[animIndex].frameIndex = 0;
            return;
        }
        if(animsFinished())
            restoreState();
    }

    /**
     * Each call counts idleCounter up; when it reaches idleThreshold, both reset and an idle unit
     * rolls randRange(100). A roll below 50 waits that many calls before the next roll, so 30
     * waits 30 calls. Otherwise randRange(5) picks a pose (1 to 4) or, on 5, a walk to a random
     * wanderTargets entry. idleThreshold starts at 0, so the first call rolls.
     */
    private void pickIdleAction()
    {
        if(++idleCounter >= idleThreshold)
        {
            idleThreshold = 0;
            idleCounter = 0;
            if(phase == 0)
            {
                int j = GameWorld.randRange(100);
                // Kind 2 on map type 9 never waits.
                if(GameWorld.mapType == 9 && unitKind == 2)
                    j = 100;
                if(j < 50)
                {
                    idleThreshold = j;
                    phase = 0;
                    return;
                }
                int i = GameWorld.randRange(5);
                // On map type 9 a roll of 5 becomes 4, except at stage 56 outside a level, where
                // every roll becomes a wander.
                if(GameWorld.mapType == 9)
                    if(GameCanvas.stage == 56 && !GameWorld.levelActive)
                        i = 5;
                    else
                    if(i == 5)
                        i--;
                state = 6;
                // Rolls 1 to 4 set the poses getDirectionIndex reads as left, down, right and up.
                // For kind 1 the right pose uses animation 14, which getDirectionIndex does not
                // map.
                if(i == 1)
                {
                    animIndex = 5;
                    return;
                }
                if(i == 2)
                {
                    animIndex = 3;
                    return;
                }
                if(i == 3)
                {
                    state = 5;
                    if(unitKind == 1)
                        animIndex = 14;
                    else
                        animIndex = 5;
                    return;
                }
                if(i == 4)
                {
                    animIndex = 4;
                    return;
                }
                if(i == 5 && wanderTargets.length != 0)
                {
                    if(GameWorld.mapType == 4 && GameCanvas.stage == 17)
                        return;
                    boolean flag = false;
                    while(!flag) 
                    {
                        // Entries pack the column in the low byte and the row in the next byte, so
                        // 0x0305 is column 5, row 3. Draws repeat until an entry differs from the
                        // unit's own tile, and the roll minus one is used as the index.
                        int k = wanderTargets[GameWorld.randRange(wanderTargets.length) - 1];
                        if((k & 0xff) != tileX || ((k >> 8) & 0xff) != tileY)
                        {
                            i = k;
                            flag = true;
                        }
                    }
                    path = GameWorld.findPath(tileX, tileY, i);
                    if(path != null)
                    {
                        phase = 1;
                        state = 4;
                        nextStep = -1;
                        goalCode = path[path.length - 1];
                    }
                    // If findPath returns null, the unit stays idle.
                    return;
                }
            }
        }
    }

    /**
     * With hp at or below 0 and phase not 100, the unit either respawns or dies. flag true skips
     * GameCanvas.updateFrame. For a unit whose aiType equals GameCanvas.spareValue, flag true also
     * runs a script, ends the turn, sets allyKilled to 1 and sets stage to 0.
     */
    public final void dieOrRespawn(boolean flag)
    {
	/* Enemy Respawns when killed*/
        if(GameWorld.respawnsLeft != 0 && hp <= 0 && aiType != GameCanvas.spareValue && GameCanvas.allyKilled == 0 && phase != 100)
        {
            // A respawn needs respawnsLeft nonzero, an aiType other than spareValue and allyKilled
            // 0. Each respawn uses one from the shared GameWorld.respawnsLeft count.
            isDying = true;
            GameWorld.respawnsLeft--;
            // The old tile gets bit 0x800000 and the new one has it cleared, the same marking that
            // advanceAnim uses for moves.
            GameWorld.mapData[tileX][tileY] |= 0x800000;
            popupX = absX;
            popupY = absY;
            prevX = absX;
            prevY = absY;
            boolean flag1 = false;
            int j = 0;
            // Draws random wanderTargets entries until one is not the GameCanvas tile and has no
            // unit on it, then moves there at full hp. popupX and popupY keep the death spot for
            // the experience text.
            while(!flag1) 
            {
                int i = wanderTargets[GameWorld.randRange(wanderTargets.length) - 1];
                if((i & 0xff) != GameCanvas.tileX || ((i >> 8) & 0xff) != GameCanvas.tileY)
                    if(GameWorld.unitAt(i & 0xff, (i >> 8) & 0xff) == -1)
                    {
                        j = i;
                        flag1 = true;
                    }
            }
            freezeTurns = -1;
            movesLeft = -1;
            tileX = j & 0xff;
            tileY = (j >> 8) & 0xff;
            GameWorld.mapData[tileX][tileY] &= 0xff7fffff;
            absX = tileX << 4;
            absY = tileY << 4;
            nextStep = -1;
            pathIndex = 0;
            if(state != 5)
                state = 4;
            hp = maxHp;
            GameWorld.screenMode = 1;
            GameWorld.needsRedraw = true;
            if(aiType != GameCanvas.spareValue)
            {
                // Experience for the kill is added to GameCanvas.pendingExperience in both the
                // respawn branch and the death branch.
                GameCanvas.pendingExperience += GameWorld.getExpGain(unitKind, level, scaleFactor);
                if(!flag)
                    GameCanvas.updateFrame();
            }
            return;
        }
        // Without a respawn, the unit stays dead in phase 100 and its tile gets bit 0x800000.
        // deathMessage then runs as a script unless allyKilled is set.
        if(hp <= 0 && phase != 100)
        {
            isDying = true;
            popupX = absX;
            popupY = absY;
            if(aiType != GameCanvas.spareValue)
            {
                GameCanvas.pendingExperience += GameWorld.getExpGain(unitKind, level, scaleFactor);
                if(!flag)
                    GameCanvas.updateFrame();
            }
            if(flag && aiType == GameCanvas.spareValue)
            {
                GameWorld.runScript("S38");
                GameWorld.endTurn();
                GameCanvas.allyKilled = 1;
                GameCanvas.stage = 0;
            }
            GameWorld.mapData[tileX][tileY] |= 0x800000;
            phase = 100;
	    /* Run the unit's death script */
            if(GameCanvas.allyKilled == 0)
                GameWorld.runScript(deathMessage);
        }
    }

    /**
     * Returns true when there is nothing valid to act on: screenState is 100, no unit is on the
     * target tile, or the unit there is dead. The GameCanvas tile always counts as valid.
     */
    private boolean isTargetBlocked()
    {
        if(GameCanvas.screenState == 100)
            return true;
        if(targetX == GameCanvas.tileX && targetY == GameCanvas.tileY)
            return false;
        int i = GameWorld.unitAt(targetX, targetY);
        if(i == -1)
            return true;
        return GameWorld.monsters[i].phase == 100;
    }

    /**
     * takeDamage sets textY 5 pixels above prevY. While the unit stays put, each call draws the
     * text and moves it up 1, and it is dropped once it is more than 11 pixels above absY. A still
     * unit therefore shows it at 5 through 11 pixels up, seven draws. If the unit moved and the
     * text is more than 6 pixels off, it is dropped at once and a redraw is requested.
     */
    public final void drawDamageText()
    {
        if(damageText != null && phase != 100)
        {
            if(prevX == absX && prevY == absY || Math.abs(absY - textY) <= 6)
            {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                GameWorld.font.drawText(RPGGame.screenGraphics, damageText, (prevX - GameWorld.cameraX) - 2, (textY - GameWorld.cameraY) - 5, 20);
                textY--;
                if(Math.abs(absY - textY) > 11)
                {
                    textY = 0;
                    damageText = null;
                }
                return;
            }
            prevX = absX;
            prevY = absY;
            textY = 0;
            damageText = null;
            GameWorld.screenMode = 1;
            GameWorld.needsRedraw = true;
        }
    }

    /**
     * Maps an idle pose to the direction index actionAnimation takes (0 down, 1 right, 2 up, 3 left), or
     * -1 for any other pose.
     */
    private int getDirectionIndex()
    {
        if((state == 6 || state == 4) && animIndex == 5)
            return 3;
        if(state == 6 && animIndex == 3)
            return 0;
        if(state == 5 && animIndex == 5)
            return 1;
        if(state == 6 && animIndex == 4)
            return 2;
        return -1;
    }

    /**
     * Only an idle unit picks a target. Units whose aiType is not spareValue start with the
     * GameCanvas tile as target.
     */
    private void findTarget()
    {
        if(phase != 0)
            return;
        int[] ai = null;
        if(aiType != GameCanvas.spareValue)
        {
            targetX = GameCanvas.tileX;
            targetY = GameCanvas.tileY;
            // While GameCanvas.actionTimer is positive, the GameCanvas tile is kept only when it
            // is an orthogonal neighbour, which also zeroes the timer. Otherwise the target is
            // cleared to -1.
            if(GameCanvas.actionTimer > 0)
            {
                if(!isAdjacentToTarget())
                {
                    targetX = -1;
                    targetY = -1;
                    return;
                }
                GameCanvas.actionTimer = 0;
            }
            int i = (GameCanvas.tileY << 8) | GameCanvas.tileX;
            if((ai = GameWorld.findPath(tileX, tileY, i)) != null)
                if(GameWorld.mapType == 9 && GameCanvas.stage == 18)
                    return;
        }
        // A live monster with another aiType replaces the target when its path is strictly
        // shorter. The bar starts at the path length to the GameCanvas tile, or 1000 when there is
        // none. A GameCanvas path of 7 loses to a monster 4 steps away; on equal lengths the
        // earlier choice stays.
        int k = ai != null ? ai.length : 1000;
        int j = 0;
        while(j < GameWorld.monsters.length) 
        {
            if(GameWorld.monsters[j].phase != 100 && aiType != GameWorld.monsters[j].aiType)
            {
                int l = (GameWorld.monsters[j].tileY << 8) | GameWorld.monsters[j].tileX;
                int ai1[];
                if((ai1 = GameWorld.findPath(tileX, tileY, l)) != null && k > ai1.length)
                {
                    k = ai1.length;
                    targetX = GameWorld.monsters[j].tileX;
                    targetY = GameWorld.monsters[j].tileY;
                }
            }
            j++;
        }
    }

    /**
     * True within one tile on both axes except for the four diagonals, so the target's own tile or
     * an orthogonal neighbour. From (4,4), a target at (5,4) gives true and one at (5,5) gives
     * false.
     */
    private boolean isAdjacentToTarget()
    {
        if(Math.abs(tileX - targetX) <= 1 && Math.abs(tileY - targetY) <= 1)
            if((tileX != targetX - 1 || tileY != targetY - 1) && (tileX != targetX + 1 || tileY != targetY - 1) && (tileX != targetX - 1 || tileY != targetY + 1) && (tileX != targetX + 1 || tileY != targetY + 1))
                return true;
        return false;
    }

    /**
     * The test reads as (phase 100 and popupTimer not -1 and aiType not spareValue) or isDying.
     * For kind 0, the experience text is built once and drawn for 10 calls. After that, or for
     * other kinds, the popup ends and the three tiles from the popup tile rightward are repainted;
     * popupX >> 4 turns pixel 80 into tile 5.
     */
    public final void drawLevelText()
    {
	/* Draw the popup text above the defeated entity */
        if(phase == 100 && popupTimer != -1 && aiType != GameCanvas.spareValue || isDying)
            if(popupTimer < 10 && kind == 0)
            {
                if(levelText == null)
                    levelText = GameWorld.intToString(GameWorld.getExpGain(unitKind, level, scaleFactor)) + " " + GameWorld.uiStrings[5];
                GameWorld.font.drawText(RPGGame.screenGraphics, levelText, (popupX - GameWorld.cameraX) - 1, popupY - GameWorld.cameraY, 20);
                popupTimer++;
                return;
            } else
            {
                popupTimer = -1;
                int i = popupX >> 4;
                int j = popupY >> 4;
                GameWorld.drawTile(i, j, true);
                GameWorld.drawTile(i + 1, j, true);
                GameWorld.drawTile(i + 2, j, true);
                popupX = absX;
                popupY = absY;
                isDying = false;
                return;
            }
    }

    /**
     * The saved pose is put back only when both savedState and savedAnim are set. Both are then
     * cleared and the pointer is reset before resetIdle.
     */
    public final void restoreState()
    {
        if(savedState >= 0 && savedAnim >= 0)
        {
            state = savedState;
            animIndex = savedAnim;
        }
        savedState = -1;
        savedAnim = -1;
        GameWorld.resetPointer();
        resetIdle();
    }

    /**
     * Ends the unit's turn: it refills movePoints, returns to phase 0 unless dead, and clears the
     * path step and the attack weapon.
     */
    public final void resetIdle()
    {
        isChasing = false;
        prevX = absX;
        prevY = absY;
        movePoints = moveAllowance;
        if(phase != 100)
            phase = 0;
        pathIndex = 0;
        turnDone = 1;
        nextStep = -1;
        attackWeapon = -1;
        // Once movesLeft is 0, freezeTurns counts down on each reset. At 0 or below, both return to
        // -1.
        if(movesLeft == 0)
        {
            if(freezeTurns <= 0)
            {
                movesLeft = -1;
                freezeTurns = -1;
            }
            if(freezeTurns != -1)
                freezeTurns--;
        }
        // For kind 0, when screenMode is at most 1, the tiles to the right, upper left and upper
        // right of the unit are repainted, each only inside the map bounds.
        if(unitKind == 0 && GameWorld.screenMode <= 1)
        {
            if(tileX + 1 < GameWorld.mapWidth)
                GameWorld.drawTile(tileX + 1, tileY, true);
            if(tileX > 0 && tileY > 0)
                GameWorld.drawTile(tileX - 1, tileY - 1, true);
            if(tileX + 1 < GameWorld.mapWidth && tileY > 0)
                GameWorld.drawTile(tileX + 1, tileY - 1, true);
        }
    }


    public int teamId;
    /** 1 after X<n>, 0 after U<n>: drawUnits marks the unit outside a level */
    public int markerState;

    /**
     * Pose code: 0 walking down, 1 up, 2 left, 3 right, 4 standing, 5 standing facing right, 6
     * idle pose, 7 attacking, 8 attacking right.
     */
    public int state;
    public Sprite headAnims[];
    public Sprite bodyAnims[];
    public int movePoints;
    public int animIndex;
    public int rangedWeapon;
    public int textY;
    public String damageText;
    public boolean isBoss;
    /**
     * 0 idle, 1 walking a path, 2 attacking, 100 dead or inactive.
     */
    public int phase;
    public int level;


    public boolean isChasing;
    public int armorLevel;
    public int size;
    public int baseSize;
    public int moveAllowance;
    public int vitality;
    public int hp;
    public int maxHp;
    public int kind;
    public int unitKind;
    public int scaleFactor;
    public int aiType;

	/* Value that influences decision for unit to choose either to move or not. */
	public int idleCounter;

	/* Pathing */
    public int path[];
    public int pathIndex;
    /**
     * Path entry being walked, -1 before the first step. Bit 0x100 marks a horizontal step, and
     * the low byte is the destination column or row.
     */
    public int nextStep;
    /**
     * Last entry of path; reaching it ends the walk.
     */
    public int goalCode;
    /**
     * 1 once the unit's turn is over, 0 while it still acts.
     */
    public int turnDone;
    public int meleeWeapon;
    public int heldWeapon;
    /**
     * Weapon of the attack in progress, -1 when not attacking. heldWeapon keeps the last chosen
     * weapon for claimAnimSlot.
     */
    public int attackWeapon;
    public int targetX;
    public int targetY;
    /**
     * Draw count of the experience popup; -1 once the popup has ended.
     */
    public int popupTimer;
    public boolean isDying;
    public int tileX;
    public int tileY;
    public int halfSize;
    public int tileCode;
    /**
     * Pixel position, the tile coordinate times 16, changed by 2 pixels per step call.
     */
    public int absX;
    public int absY;
    public int popupX;
    public int popupY;
    /**
     * Last settled pixel position, used as the anchor for damage text.
     */
    public int prevX;
    public int prevY;

    public int idleThreshold;
    /**
     * When this is 0, resetIdle counts freezeTurns down; a respawn sets both back to -1.
     */
    public int movesLeft;
    /**
     * Packed tile entries, with the column in the low byte and the row in the next byte, used for
     * wander goals and respawn spots.
     */
    public int[] wanderTargets = null;
    public int savedState;
    public int savedAnim;
    /**
     * Phase to return to when an attack cycle ends.
     */
    public int resumeMode;
    public int freezeTurns;
    /**
     * Script run when the unit dies without respawning.
     */
    public String deathMessage;
    /**
     * Experience popup text, built on the first draw.
     */
    public String levelText;
}
