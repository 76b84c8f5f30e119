/*
 * Runs one frame of menu input and the per-frame menu updates, driven by a key bitmask in which
 * each bit is one key group. processInput first reads the current screen's entry table, starting
 * at lastStep, from the packed data. It matches entries against the pressed groups to change mode,
 * step option values in charWidths, set langTable slots or queue commands. It then runs the
 * screen's own command, handles exit requests, moves the cursor and scroll window, and steps
 * animations. After that it updates the timers, blink states and a rotating fade display. All
 * state lives in static fields shared with the rest of the class and with Roster, MatchSetup and
 * GameCanvas, so the order of these steps decides what each later step sees.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

final class FrameDecoder {

    /**
     * Cleared just before handleKey runs. If it is still false afterwards, the scroll-window
     * lookup runs; if it is true, that lookup is skipped for this frame.
     */
    private static boolean dirty;
    /**
     * Selects which menu set the switches below serve. Only value 1 has screen commands and direct
     * mode toggles, and values 1 and 2 have exit actions. Any other value leaves the table entries
     * as the only handling.
     */
    public static int lastCommand;

    /**
     * Takes the raw key bits for this frame. forceEvent first pushes state 44 when the mode is 31
     * or 42, saving that mode in displayOffset, and clears GameCanvas.inputPending. Bit 512 is
     * resolved before any table entry is read.
     */
    public static void processInput(int inputState, boolean forceEvent) {
        if (forceEvent) {
            if (currentMode == 31 || currentMode == 42) {
                displayOffset = currentMode;
                pushState(44);
            }
            GameCanvas.inputPending = false;
        }

        // Bit 512 is only a direct mode toggle for menu 1: modes 0 and 2 go to 60, and 60 goes
        // back to 0. Whether or not it was used, bit 512 is removed before the entry table sees
        // the keys.
        if ((inputState & 512) != 0) {
            int targetMode = -1;
            switch (lastCommand) {
                case 1:
                    switch (currentMode) {
                        case 0:
                        case 2:
                            targetMode = 60;
                            break;
                        case 60:
                            targetMode = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            int handled;
            if (targetMode == -1) {
                handled = 0;
            } else {
                changeMode(targetMode, false);
                handled = 1;
            }
            if (handled == 0) {
                // When nothing was switched, the press is passed on as bit 32, so table entries
                // listening on group 5 can still react to it.
                inputState |= 32;
            }
            inputState &= -513;
        }

        // Bit 16 always brings bit 64 with it, so handlers that test 64 also fire for 16. The
        // screen 35 confirm test (mask 80) relies on this.
        if ((inputState & 16) != 0) {
            inputState |= 64;
        }

        int keys = inputState;
        // Action 10 entries append here and run after the whole table is read. With nine slots,
        // one screen's table can queue at most nine commands per frame.
        int[] commandQueue = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        int queued = 0;
        // Breaking out of this block on an exit request skips the cursor, scroll and animation
        // steps. The per-frame updates after the block still run.
        inputHandling:
        {
            // lastStep is the start of the current screen's entry table, and zero means there is
            // none. Without a table, the scroll and animation handling further down still runs.
            if (lastStep > 0) {
                // cursor is set to lastStep right before the header and entries are read.
                cursor = lastStep;
                int exitRequested = 0;
                int exitCode = 0;
                int nextMode = -1;
                int handledGroups = 0;
                int header = readDataInt();
                // The top byte of the header selects the screen command; 255 means none. The lower
                // 24 bits hold the four cursor steps used further down.
                int screenCommand = header >>> 24;

                // Each entry: flags (action in the low nibble, key group in bits 4-6), a value,
                // an optional condition pair and an optional target slot.
                for (int remaining = readDataByte(); remaining > 0; remaining -= 2) {
                    int flags = readDataByte();
                    int value = readDataByte();
                    int extra = 0;
                    if ((flags & 128) != 0) {
                        int conditionIndex = readDataByte();
                        extra = readDataByte();
                        remaining -= 2;
                        // If the condition slot in charWidths is zero, the second byte of the pair
                        // replaces value. Otherwise the original value stays, and extra holds the
                        // pair's byte until an action 7-9 overwrites it with its target slot.
                        if (charWidths[conditionIndex] == 0) {
                            value = extra;
                        }
                    }
                    int action = flags & 15;
                    int group = flags >> 4 & 7;
                    // Actions 7, 8 and 9 read their own trailing byte into extra. This overwrites
                    // any byte read for the condition, so the langTable slot always comes from the
                    // entry's last byte.
                    if (action == 7 || action == 9 || action == 8) {
                        extra = readDataByte();
                        remaining--;
                    }
                    // The entry applies only when its group bit is still set in keys. Example:
                    // group 3 needs bit 8.
                    if ((keys & 1 << group) != 0) {
                        switch (action) {
                            case 0:
                                // Action 0 reloads the entries and then falls through to action 1.
                                // Both remember the current mode in lastCount and request a switch
                                // to value.
                                loadEntries(true);
                            case 1:
                                lastCount = currentMode;
                                nextMode = value;
                                break;
                            case 2:
                                // Action 2 reloads and falls through to action 3. Both request a
                                // return to the mode saved in lastCount by an earlier action 0 or
                                // 1.
                                loadEntries(true);
                            case 3:
                                nextMode = lastCount;
                                break;
                            case 4:
                                // Steps an option forward. The low six bits of charData give the
                                // option count, and bit 128 chooses wrapping over clamping.
                                // Example: count 3, value 2 becomes 3, which wraps to 0, or clamps
                                // to 2 without bit 128.
                                charWidths[value] = charWidths[value] + 1;
                                if (charWidths[value] >= (charData[value] & 63)) {
                                    if ((charData[value] & 128) == 0) {
                                        charWidths[value] = (charData[value] & 63) - 1;
                                    } else {
                                        charWidths[value] = charWidths[value] - (charData[value] & 63);
                                    }
                                }
                                buildScreen(currentMode, 0);
                                break;
                            case 5:
                                // Steps an option back with the same rules. Example: count 3,
                                // value 0 becomes -1, which wraps to 2 with bit 128 set, or clamps
                                // to 0 without it.
                                charWidths[value] = charWidths[value] - 1;
                                if (charWidths[value] < 0) {
                                    if ((charData[value] & 128) == 0) {
                                        charWidths[value] = 0;
                                    } else {
                                        charWidths[value] = (charData[value] & 63) - 1;
                                    }
                                }
                                buildScreen(currentMode, 0);
                                break;
                            case 6:
                                // Only records the exit here. The exit is acted on after the
                                // screen command and the mode change below.
                                exitRequested = 1;
                                exitCode = value;
                                loadEntries(true);
                                break;
                            case 7:
                            case 8:
                            case 9:
                                langTable[extra] = value;
                                break;
                            case 10:
                                commandQueue[queued++] = value;
                                break;
                            default:
                                break;
                        }
                        // Marks the group as consumed. These bits are later removed from keys, so
                        // the cursor and animation steps do not act on the same press again.
                        handledGroups |= 1 << group;
                    }
                }

                // Queued commands run in table order, all with the mode captured before any mode
                // change of this frame.
                if (queued > 0) {
                    int screen = currentMode;
                    for (int index = 0; index < queued; index++) {
                        runCommand(lastCommand, screen, keys, commandQueue[index]);
                    }
                }

                if (screenCommand != 255) {
                    int menu = lastCommand;
                    int screen = currentMode;
                    switch (menu) {
                        case 1:
                            // Screen commands run after the entries. Values that entries stepped
                            // in this frame, such as charWidths[50] or [241], are read already
                            // changed.
                            switch (screenCommand) {
                                case 27:
                                    if ((keys & 3) != 0) {
                                        // Either stepping key (bits 1 or 2) reapplies the colours
                                        // from langTable[24] and charWidths[50], then rebuilds the
                                        // screen.
                                        setColors(langTable[24], charWidths[50]);
                                        buildScreen(screen, 0);
                                    }
                                    break;
                                case 28:
                                case 36:
                                    if ((keys & 1) != 0) {
                                        // Bit 1 steps the team back and bit 2 steps it forward,
                                        // wrapping over teamCount. The & 255 treats the byte as
                                        // unsigned. Example: teamCount 8, index 0 back gives -1,
                                        // which becomes 7, and 7 % 8 = 7. Only the backward step
                                        // sets backState to 28.
                                        if (--Roster.teamIndex < 0) {
                                            Roster.teamIndex = (byte) (Roster.teamCount - 1);
                                        }
                                        backState = 28;
                                        Roster.teamIndex = (byte) ((Roster.teamIndex & 255) % Roster.teamCount);
                                        scrollTarget = 0;
                                        refreshList(menu, screen);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        Roster.teamIndex = (byte) ((++Roster.teamIndex & 255) % Roster.teamCount);
                                        scrollTarget = 0;
                                        refreshList(menu, screen);
                                    }
                                    break;
                                case 29:
                                    if ((keys & 1) != 0) {
                                        // Changing team resets the player to the first one. Team
                                        // records keep the player count at byte 16 and 88-byte
                                        // player blocks from byte 18. Byte 38 of a block feeds
                                        // setHomeColor; for player 0 that is byte 56.
                                        Roster.playerIndex = 0;
                                        if (--Roster.teamIndex < 0) {
                                            Roster.teamIndex = (byte) (Roster.teamCount - 1);
                                        }
                                        Roster.teamIndex = (byte) ((Roster.teamIndex & 255) % Roster.teamCount);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * Roster.playerIndex;
                                        setHomeColor(Roster.teamData[Roster.teamIndex][offset + 38]);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        Roster.playerIndex = 0;
                                        Roster.teamIndex = (byte) ((++Roster.teamIndex & 255) % Roster.teamCount);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * Roster.playerIndex;
                                        setHomeColor(Roster.teamData[Roster.teamIndex][offset + 38]);
                                    }
                                    break;
                                case 30:
                                    if ((keys & 1) != 0) {
                                        // Steps the player within the team's count from byte 16,
                                        // wrapping both ways. Example: count 5, player 4 forward
                                        // gives 5 % 5 = 0.
                                        short count = (short) Roster.teamData[Roster.teamIndex][16];
                                        if (--Roster.playerIndex < 0) {
                                            Roster.playerIndex = (byte) (count - 1);
                                        }
                                        Roster.playerIndex = (byte) ((Roster.playerIndex & 255) % count);
                                        buildScreen(screen, 0);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        short count = (short) Roster.teamData[Roster.teamIndex][16];
                                        Roster.playerIndex = (byte) ((++Roster.playerIndex & 255) % count);
                                        buildScreen(screen, 0);
                                    }
                                    break;
                                case 31:
                                    // The team index here runs 0..teamCount inclusive, and the
                                    // extra slot teamCount has player 0. Real teams set
                                    // playerIndex to their player count. Example: teamCount 4,
                                    // index 3 forward gives 4 % 5 = 4, which is at least 4, so
                                    // player 0; forward again gives 0.
                                    if ((keys & 1) != 0) {
                                        if (--Roster.teamIndex < 0) {
                                            Roster.teamIndex = Roster.teamCount;
                                            Roster.playerIndex = 0;
                                        } else {
                                            Roster.playerIndex = Roster.teamData[Roster.teamIndex][16];
                                        }
                                        buildScreen(screen, 0);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        if ((Roster.teamIndex = (byte) ((++Roster.teamIndex & 255) % (Roster.teamCount + 1))) >= Roster.teamCount) {
                                            Roster.playerIndex = 0;
                                        } else {
                                            Roster.playerIndex = Roster.teamData[Roster.teamIndex][16];
                                        }
                                        buildScreen(screen, 0);
                                    }
                                    break;
                                case 32:
                                    // Does nothing while the extra team slot teamCount is
                                    // selected. Otherwise the player index runs 0..count, one past
                                    // the last player. It steps over the entry equal to
                                    // Roster.currentTeam/currentPlayer, so the current player is
                                    // not offered.
                                    if (Roster.teamIndex != Roster.teamCount + 1 - 1) {
                                        if ((keys & 1) != 0) {
                                            short count = (short) Roster.teamData[Roster.teamIndex][16];
                                            Roster.playerIndex--;
                                            if (Roster.currentTeam == Roster.teamIndex && Roster.currentPlayer == Roster.playerIndex) {
                                                Roster.playerIndex--;
                                            }
                                            if (Roster.playerIndex < 0) {
                                                Roster.playerIndex = (byte) count;
                                            }
                                            buildScreen(screen, 0);
                                        } else if ((keys & 2) != 0) {
                                            short count = (short) Roster.teamData[Roster.teamIndex][16];
                                            Roster.playerIndex = (byte) ((++Roster.playerIndex & 255) % (count + 1));
                                            if (Roster.currentTeam == Roster.teamIndex && Roster.currentPlayer == Roster.playerIndex) {
                                                Roster.playerIndex++;
                                            }
                                            buildScreen(screen, 0);
                                        }
                                    }
                                    break;
                                case 33:
                                    if ((keys & 3) != 0) {
                                        int first;
                                        if (charWidths[9] != 0) {
                                            first = 4;
                                        } else {
                                            first = 11;
                                        }
                                        // Fills slots 18..24 with seven consecutive values.
                                        // Example: charWidths[9] non-zero gives 4..10, otherwise
                                        // 11..17.
                                        charWidths[18] = first;
                                        charWidths[19] = first + 1;
                                        charWidths[20] = first + 2;
                                        charWidths[21] = first + 3;
                                        charWidths[22] = first + 4;
                                        charWidths[23] = first + 5;
                                        charWidths[24] = first + 6;
                                    }
                                    break;
                                case 34:
                                    // Confirm is bit 256, or on screen 35 bit 16 or 64. In every
                                    // branch the mode being left is saved in detailCommand, and
                                    // the chosen player id goes into lastAction and
                                    // Roster.selection.
                                    if ((keys & 256) != 0 || screen == 35 && (keys & 80) != 0) {
                                        if (Roster.selectMode == 1) {
                                            detailCommand = (byte) currentMode;
                                            Roster.selection = MatchSetup.assign(lastAction = Roster.playerId(Roster.currentTeam, Roster.currentPlayer, selectedIndex), Roster.selection);
                                            changeMode(14, false);
                                        } else if (MatchSetup.started != 0 && Roster.selectMode != 1 || Roster.teamIndex == Roster.currentTeam && Roster.playerIndex == Roster.currentPlayer) {
                                            detailCommand = (byte) currentMode;
                                            Roster.selection = MatchSetup.assign(lastAction = Roster.playerId(Roster.currentTeam, Roster.currentPlayer, selectedIndex), Roster.selection);
                                            changeMode(14, false);
                                        } else {
                                            detailCommand = (byte) currentMode;
                                            Roster.selection = MatchSetup.assign(lastAction = Roster.playerId(Roster.teamIndex, Roster.playerIndex, selectedIndex), Roster.selection);
                                            changeMode(13, false);
                                        }
                                    }
                                    // Bits 4 and 8 give the row the selection would move to, one
                                    // down or up. When charWidths[16] is 3, that row decides
                                    // actionCodes[0]: below 11 gives one code, otherwise the
                                    // other. selectedIndex itself is not changed here.
                                    if (screen != 35 && (keys & 12) != 0) {
                                        int row = selectedIndex;
                                        if ((keys & 8) != 0) {
                                            row++;
                                        } else {
                                            row--;
                                        }
                                        if (charWidths[16] == 3) {
                                            if (row < 11) {
                                                actionCodes[0] = 597;
                                            } else {
                                                actionCodes[0] = 4;
                                            }
                                        }
                                    }
                                    break;
                                case 39:
                                    if ((keys & 4) != 0) {
                                        // flagState pages between 0 and pageCount, capped at 4.
                                        // Slots 253 and 254 show whether another page exists
                                        // before or after. Example: pageCount 6, flagState 3
                                        // forward gives 4, which hits the cap and clears 254.
                                        flagState--;
                                        charWidths[253] = 1;
                                        if (flagState <= 0) {
                                            charWidths[253] = 0;
                                            flagState = 0;
                                        }
                                        if (Roster.pageCount > 0) {
                                            charWidths[254] = 1;
                                        }
                                        buildScreen(screen, 0);
                                        break;
                                    }
                                    if ((keys & 8) != 0) {
                                        flagState++;
                                        charWidths[254] = 1;
                                        if (flagState >= Roster.pageCount) {
                                            charWidths[254] = 0;
                                            flagState = Roster.pageCount;
                                        } else if (flagState >= 4) {
                                            charWidths[254] = 0;
                                            flagState = 4;
                                        }
                                        if (Roster.pageCount > 0) {
                                            charWidths[253] = 1;
                                        }
                                        buildScreen(screen, 0);
                                    }
                                    break;
                                case 51:
                                    if ((keys & 1) != 0) {
                                        // Two digits 0..9 that must differ. Each step repeats
                                        // until it lands on a value the other slot does not hold.
                                        // Example: [50] = 3, [51] = 4, forward gives 4, which
                                        // repeats to 5. With ten values and only one excluded, the
                                        // loop always ends.
                                        do {
                                            charWidths[50]--;
                                            if (charWidths[50] < 0) {
                                                charWidths[50] = 9;
                                            }
                                            charWidths[50] = charWidths[50] % 10;
                                        } while (charWidths[50] == charWidths[51]);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        do {
                                            charWidths[50]++;
                                            charWidths[50] = charWidths[50] % 10;
                                        } while (charWidths[50] == charWidths[51]);
                                    }
                                    break;
                                case 52:
                                    if ((keys & 1) != 0) {
                                        do {
                                            charWidths[51]--;
                                            if (charWidths[51] < 0) {
                                                charWidths[51] = 9;
                                            }
                                            charWidths[51] = charWidths[51] % 10;
                                        } while (charWidths[50] == charWidths[51]);
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        do {
                                            charWidths[51]++;
                                            charWidths[51] = charWidths[51] % 10;
                                        } while (charWidths[50] == charWidths[51]);
                                    }
                                    break;
                                case 55:
                                    if ((keys & 3) != 0) {
                                        // A zero in charWidths[241] turns music on and starts
                                        // track 0; any other value stops music and disables it.
                                        // The entries have already run, so this reads the slot
                                        // after any change they made this frame.
                                        if (charWidths[241] == 0) {
                                            GameCanvas.setMusicEnabled(true);
                                            GameCanvas.playMusic(0);
                                        } else {
                                            GameCanvas.stopMusic();
                                            GameCanvas.setMusicEnabled(false);
                                        }
                                    }
                                    break;
                                case 56:
                                    if ((keys & 3) != 0) {
                                        // A zero in charWidths[242] enables sound and plays a
                                        // sample; any other value disables sound.
                                        if (charWidths[242] == 0) {
                                            GameCanvas.setSoundEnabled(true);
                                            GameCanvas.playSound();
                                        } else {
                                            GameCanvas.setSoundEnabled(false);
                                        }
                                    }
                                    break;
                                case 66:
                                    {
                                        // hudMode runs 0..hudModeCount inclusive and wraps both
                                        // ways. The mode switches to 22 only when the value
                                        // actually changed, so a count of zero never triggers a
                                        // switch.
                                        byte previousHudMode = hudMode;
                                        if ((keys & 1) != 0) {
                                            if (--hudMode < 0) {
                                                hudMode = Roster.hudModeCount;
                                            }
                                            if (previousHudMode != hudMode) {
                                                changeMode(22, false);
                                            }
                                            break;
                                        }
                                        if ((keys & 2) != 0) {
                                            hudMode = (byte) ((++hudMode & 255) % (Roster.hudModeCount + 1));
                                            if (previousHudMode != hudMode) {
                                                changeMode(22, false);
                                            }
                                        }
                                        break;
                                    }
                                case 67:
                                    {
                                        // Same scheme for difficultyLevel over 0..difficultyCount,
                                        // switching to mode 21 only on a real change.
                                        byte previousDifficulty = difficultyLevel;
                                        if ((keys & 1) != 0) {
                                            if (--difficultyLevel < 0) {
                                                difficultyLevel = Roster.difficultyCount;
                                            }
                                            if (previousDifficulty != difficultyLevel) {
                                                changeMode(21, false);
                                            }
                                            break;
                                        }
                                        if ((keys & 2) != 0) {
                                            difficultyLevel = (byte) ((++difficultyLevel & 255) % (Roster.difficultyCount + 1));
                                            if (previousDifficulty != difficultyLevel) {
                                                changeMode(21, false);
                                            }
                                        }
                                        break;
                                    }
                                case 72:
                                    if ((keys & 1) != 0) {
                                        // Cycles the home team over selectableTeams and resets its
                                        // player. Byte 38 of the first player block sets the home
                                        // colour and byte 39 goes into charWidths[2]. Byte 39 is
                                        // 57 for player 0.
                                        Roster.homePlayer = 0;
                                        if (--Roster.homeTeam < 0) {
                                            Roster.homeTeam = (byte) (Roster.selectableTeams - 1);
                                        }
                                        Roster.refreshHome(true);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * Roster.homePlayer;
                                        setHomeColor(Roster.teamData[Roster.homeTeam][offset + 38]);
                                        charWidths[2] = Roster.teamData[Roster.homeTeam][offset + 39];
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        Roster.homePlayer = 0;
                                        Roster.homeTeam = (byte) (++Roster.homeTeam % Roster.selectableTeams);
                                        Roster.refreshHome(true);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * Roster.homePlayer;
                                        setHomeColor(Roster.teamData[Roster.homeTeam][offset + 38]);
                                        charWidths[2] = Roster.teamData[Roster.homeTeam][offset + 39];
                                    }
                                    break;
                                case 73:
                                    if ((keys & 1) != 0) {
                                        // Cycles the home player within the team's count, keeping
                                        // charWidths[2] in step with byte 39 of the new block.
                                        // Example: player 3 reads byte 18 + 264 + 39 = 321. The
                                        // backward step refreshes with false and the forward step
                                        // with true.
                                        short count = (short) Roster.teamData[Roster.homeTeam][16];
                                        if (--Roster.homePlayer < 0) {
                                            Roster.homePlayer = (byte) (count - 1);
                                        }
                                        Roster.homePlayer = (byte) ((Roster.homePlayer & 255) % count);
                                        Roster.refreshHome(false);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * Roster.homePlayer;
                                        charWidths[2] = Roster.teamData[Roster.homeTeam][offset + 39];
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        short count = (short) Roster.teamData[Roster.homeTeam][16];
                                        Roster.homePlayer = (byte) (++Roster.homePlayer % count);
                                        Roster.refreshHome(true);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * Roster.homePlayer;
                                        charWidths[2] = Roster.teamData[Roster.homeTeam][offset + 39];
                                    }
                                    break;
                                case 74:
                                    if ((keys & 1) != 0) {
                                        // Mirrors the home team case for the away side, writing
                                        // the away colour and charWidths[5].
                                        Roster.awayPlayer = 0;
                                        if (--Roster.awayTeam < 0) {
                                            Roster.awayTeam = (byte) (Roster.selectableTeams - 1);
                                        }
                                        Roster.refreshAway(true);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * Roster.awayPlayer;
                                        setAwayColor(Roster.teamData[Roster.awayTeam][offset + 38]);
                                        charWidths[5] = Roster.teamData[Roster.awayTeam][offset + 39];
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        Roster.awayPlayer = 0;
                                        Roster.awayTeam = (byte) (++Roster.awayTeam % Roster.selectableTeams);
                                        Roster.refreshAway(true);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * Roster.awayPlayer;
                                        setAwayColor(Roster.teamData[Roster.awayTeam][offset + 38]);
                                        charWidths[5] = Roster.teamData[Roster.awayTeam][offset + 39];
                                    }
                                    break;
                                case 75:
                                    if ((keys & 1) != 0) {
                                        // Mirrors the home player case for the away side. The
                                        // backward step refreshes with false and the forward step
                                        // with true.
                                        short count = (short) Roster.teamData[Roster.awayTeam][16];
                                        if (--Roster.awayPlayer < 0) {
                                            Roster.awayPlayer = (byte) (count - 1);
                                        }
                                        Roster.awayPlayer = (byte) ((Roster.awayPlayer & 255) % count);
                                        Roster.refreshAway(false);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * Roster.awayPlayer;
                                        charWidths[5] = Roster.teamData[Roster.awayTeam][offset + 39];
                                        break;
                                    }
                                    if ((keys & 2) != 0) {
                                        short count = (short) Roster.teamData[Roster.awayTeam][16];
                                        Roster.awayPlayer = (byte) (++Roster.awayPlayer % count);
                                        Roster.refreshAway(true);
                                        buildScreen(screen, 0);
                                        int offset = 18 + 88 * Roster.awayPlayer;
                                        charWidths[5] = Roster.teamData[Roster.awayTeam][offset + 39];
                                    }
                                    break;
                                case 125:
                                    if ((keys & 3) != 0) {
                                        // Copies the eleven slots 217..227 into entryOffsets
                                        // starting at pageOffset. Example: pageOffset 11 fills
                                        // indices 11..21.
                                        for (int index = 0; index < 11; index++) {
                                            entryOffsets[pageOffset + index] = charWidths[index + 217];
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Consumed groups are removed before the mode change and before the cursor and
                // animation steps, so only unclaimed keys move the cursor.
                keys &= ~handledGroups;
                if (nextMode >= 0) {
                    changeMode(nextMode, false);
                }

                // The exit runs after any requested mode change. Menu 1 with code 1 calls
                // SDKMIDlet.c().
                if (exitRequested != 0) {
                    int menu = lastCommand;
                    switch (menu) {
                        case 1:
                            switch (exitCode) {
                                case 1:
                                    SDKMIDlet.c();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (exitCode) {
                                case 0:
                                    {
                                        // A zero in langTable[1] or langTable[2] means music or
                                        // sound on. These are applied before the canvas moves to
                                        // state 2 and the game starts.
                                        if (langTable[1] == 0) {
                                            GameCanvas.setMusicEnabled(true);
                                        } else {
                                            GameCanvas.setMusicEnabled(false);
                                        }
                                        if (langTable[2] == 0) {
                                            GameCanvas.setSoundEnabled(true);
                                        } else {
                                            GameCanvas.setSoundEnabled(false);
                                        }
                                        GameCanvas.setState(2);
                                        startGame();
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break inputHandling;
                }

                // Cursor movement only happens when fadeTarget is non-zero. Only the first pressed
                // key among bits 4, 8, 1 and 2, in that order, applies.
                if (fadeTarget != 0) {
                    int previousCursor = cursorPos;
                    int pressedKey = 0;
                    // The header packs a signed 6-bit step for each direction key.
                    if ((keys & 4) != 0) {
                        // Bits 0-5 hold the step for key 4, bits 6-11 for key 8, bits 12-17 for
                        // key 1 and bits 18-23 for key 2. The shift pair sign-extends the field,
                        // so a field of 63 gives -1 and a field of 3 gives +3.
                        cursorPos += header << 26 >> 26;
                        pressedKey = 4;
                    } else if ((keys & 8) != 0) {
                        cursorPos += header << 20 >> 26;
                        pressedKey = 8;
                    } else if ((keys & 1) != 0) {
                        cursorPos += header << 14 >> 26;
                        pressedKey = 1;
                    } else if ((keys & 2) != 0) {
                        cursorPos += header << 8 >> 26;
                        pressedKey = 2;
                    }

                    dirty = false;
                    // handleKey gets the old and new cursor positions and the key, and its result
                    // becomes the cursor.
                    cursorPos = handleKey(lastCommand, currentMode, previousCursor, cursorPos, pressedKey);

                    // counters[9] is the packedData offset of a table of 16-bit little-endian
                    // positions. counters[5] is the current page, [6] its start, [7] the last page
                    // and [8] the page span. Only cursor values from phase up to lastPhase have an
                    // entry. Example: bytes 0x34, 0x12 give 0x1234.
                    if (!dirty && counters[7] > 0) {
                        if (cursorPos >= phase && cursorPos < lastPhase) {
                            int position = (packedData[counters[9] + ((cursorPos - phase) << 1)] & 255) | ((packedData[counters[9] + ((cursorPos - phase) << 1) + 1] & 255) << 8);
                            // Moves the page back while the cursor's position is above the page
                            // start, or forward while it is beyond start plus span. The page stays
                            // within 0..counters[7] and its start is reloaded each step.
                            while (position < counters[6] && counters[5] > 0) {
                                counters[5] = counters[5] - 1;
                                counters[6] = (packedData[counters[9] + (counters[5] << 1)] & 255) | ((packedData[counters[9] + (counters[5] << 1) + 1] & 255) << 8);
                            }
                            while (position > counters[6] + counters[8] && counters[5] < counters[7]) {
                                counters[5] = counters[5] + 1;
                                counters[6] = (packedData[counters[9] + (counters[5] << 1)] & 255) | ((packedData[counters[9] + (counters[5] << 1) + 1] & 255) << 8);
                            }
                        }
                        // Slot 253 flags that an earlier page exists and slot 254 that a later one
                        // does. The same pair is used by the other paging code here.
                        if (counters[5] > 0) {
                            charWidths[253] = 1;
                        } else {
                            charWidths[253] = 0;
                        }
                        if (counters[5] < counters[7]) {
                            charWidths[254] = 1;
                        } else {
                            charWidths[254] = 0;
                        }
                    }
                }
            }

            // A negative counters[7] switches to frame scrolling. Key 4 moves animFrame2 back by
            // animCount and key 8 moves it forward. The result stays at 0 or above, and a forward
            // step is taken only while the new value stays below animDelay. Example: frame 3,
            // count 4 back gives -1, which becomes 0.
            if (counters[7] < 0) {
                if ((keys & 4) != 0) {
                    int frame = animFrame2 - animCount;
                    animFrame2 = frame;
                    if (frame < 0) {
                        animFrame2 = 0;
                    }
                }
                if ((keys & 8) != 0 && animFrame2 + animCount < animDelay) {
                    animFrame2 = animFrame2 + animCount;
                }
                if (animDelay > 1) {
                    if (animFrame2 > 0) {
                        charWidths[253] = 1;
                    } else {
                        charWidths[253] = 0;
                    }
                    if (animFrame2 + animCount < animDelay) {
                        charWidths[254] = 1;
                    } else {
                        charWidths[254] = 0;
                    }
                }
            }
            // Both animation steps get keys without the groups the entries consumed. The second
            // step is skipped while fading and on modes 41, 21, 22 and 23.
            stepAnimation(keys, 1, 0);
            if (fadeTarget == 0 && currentMode != 41 && currentMode != 21 && currentMode != 22 && currentMode != 23) {
                stepAnimation(keys, 4, 5);
                if (counters[7] > 0) {
                    if (counters[5] > 0) {
                        charWidths[253] = 1;
                    } else {
                        charWidths[253] = 0;
                    }
                    if (counters[5] < counters[7]) {
                        charWidths[254] = 1;
                    } else {
                        charWidths[254] = 0;
                    }
                }
            }
        }

        int screen = currentMode;
        // All timers below use the same timestamp from GameCanvas.currentTime, so one frame makes
        // consistent decisions.
        long jCurrentTimeMillis = GameCanvas.currentTime;
        Roster.update(jCurrentTimeMillis);
        Ticker.update();
        // On these list screens blinkState flips at most once per 1000 ms. The timer restarts on
        // each flip.
        if ((screen == 36 || screen == 38 || screen == 35 || screen == 52 || screen == 53) && Util.timeDifference(jCurrentTimeMillis, lastPressTime) > 1000) {
            lastPressTime = jCurrentTimeMillis;
            blinkState ^= 1;
        }
        if (screen == 5) {
            // On screen 5 slot 18 mirrors the cursor. A zero cursor is replaced by 14 unless
            // Roster.hasValue is set.
            if (cursorPos != 0 || Roster.hasValue) {
                charWidths[18] = cursorPos;
            } else {
                charWidths[18] = 14;
            }
        }
        // level acts as a one-shot request and is cleared at once. Within 10000 ms of
        // lastActionTime it toggles slot 239 at most once per second; later it forces slot 239 to
        // 0.
        if (level == 1) {
            level = 0;
            if (Util.timeDifference(jCurrentTimeMillis, lastActionTime) < 10000) {
                if (Util.timeDifference(jCurrentTimeMillis, frameTicks) > 1000) {
                    frameTicks = jCurrentTimeMillis;
                    charWidths[239] = charWidths[239] ^ 1;
                }
            } else {
                charWidths[239] = 0;
            }

        }
        // Mode 31 recomputes its codes every frame from langTable[19], MatchSetup.unlockLevel and
        // Roster.edited. It sets combo, and the slot 17/18 pair follows MatchSetup.variant.
        if (currentMode == 31) {
            if (langTable[19] == 0) {
                if (MatchSetup.unlockLevel == 0) {
                    actionCodes[0] = 480 + 60;
                } else if (Roster.edited) {
                    actionCodes[0] = 202 + 64;
                } else {
                    actionCodes[0] = 4 + 0;
                }
            } else {
                actionCodes[0] = 200 + 52;
            }
            if (Roster.edited) {
                charWidths[19] = 200 + 65;
            } else {
                charWidths[19] = 240 + 1;
            }
            combo = 1;
            charWidths[17] = MatchSetup.variant == 0 ? 1 : 2;
            charWidths[18] = MatchSetup.variant == 0 ? 2708765 : 5259296;
        }
        // Rotating display: direction 0 waits 3000 ms, or moves at once to 0 when selectMode is 2.
        // A new value fades percentValue out by 10 per frame, swaps gameTicks at 0 and fades back
        // in. Example: 100 to 0 takes ten frames.
        if (jumpFlag == 1) {
            if (MatchSetup.started == 0) {
                switch (direction) {
                    case 0:
                        if (Util.timeDifference(jCurrentTimeMillis, startTime) > 3000 || Roster.selectMode == 2) {
                            if (Roster.selectMode == 2) {
                                nextValue = 0;
                            } else {
                                nextValue = Util.wrap(gameTicks + 1, 4);
                            }
                            // If the next value equals the current one, only the wait restarts and
                            // no fade runs.
                            if (gameTicks == nextValue) {
                                startTime = jCurrentTimeMillis;
                            } else {
                                direction = 1;
                            }
                        }

                        break;
                    case 1:
                        percentValue = percentValue - 10;
                        if (percentValue <= 0) {
                            percentValue = 0;
                            direction = 2;
                            gameTicks = nextValue;
                            startTime = jCurrentTimeMillis;
                        }

                        break;
                    case 2:
                        percentValue = percentValue + 10;
                        if (percentValue >= 100) {
                            percentValue = 100;
                            direction = 0;
                        }

                        break;
                    default:
                        break;
                }

            } else {
                // Once a match has started the display is held at value 5 and fully shown.
                gameTicks = 5;
                percentValue = 100;
            }
        }

        if (currentMode == 36 || currentMode == 38 || currentMode == 35 || currentMode == 40) {
            // On these screens the highlight slots 204/205 mark whether the selected row is
            // dragSource.
            if (selectedIndex == dragSource) {
                charWidths[204] = 2;
                charWidths[205] = 16711680;
            } else {
                charWidths[204] = 3;
                charWidths[205] = 16776960;
            }
        }
        if (currentMode == 28) {
            int row = selectedIndex - pageOffset;
            // Each row keeps a flag pair starting at slot 2, and slot 2 + 2 * row is tested.
            // Example: selectedIndex 7 with pageOffset 4 gives row 3 and reads slot 8.
            if (charWidths[1 + (row << 1) + 1] == 1) {
                charWidths[204] = 2;
            } else {
                charWidths[204] = 3;
            }
        }

    }

    private static int[][] frameTable;
    private static CharSlice buffer;
    /**
     * Holds the screen data that the entry tables and the 16-bit position tables read here come
     * from.
     */
    private static byte[] packedData;
    private static int cursor;
    private static int cursorY;
    private static int phase;
    private static int lastPhase;
    /**
     * Only index 0 is written here, by screens 34 and 31.
     */
    private static short[] actionCodes = new short[2];
    private static CharSlice currentImage;
    private static int animFrame2;
    private static int animDelay;
    private static int animCount;
    public static int[] langTable;
    /**
     * Holds the menu's option values, flags and display values by slot number. Slots 253 and 254
     * are the earlier-page and later-page flags set by every paging path here.
     */
    public static int[] charWidths;
    /**
     * For each option slot the low six bits give its value count, and bit 128 chooses wrapping
     * over clamping in actions 4 and 5.
     */
    private static byte[] charData;
    private static int cursorPos;
    private static int fadeTarget;
    private static int lastStep;
    /**
     * Holds the mode saved by entry actions 0/1, which actions 2/3 return to.
     */
    private static int lastCount;
    public static int currentMode;
    /**
     * Only indices 5..9 are used here, as the scroll window: current page, page start, last page,
     * span and table offset. A negative counters[7] selects frame scrolling instead.
     */
    private static int[] counters = new int[10];
    public static long lastActionTime;
    public static long frameTicks;
    public static int displayOffset;
    private static int selectedIndex;
    private static int pageOffset;
    private static byte backState;
    private static byte detailCommand;
    private static byte dragSource;
    private static byte jumpFlag;
    private static byte level;
    private static byte combo;
    private static byte blinkState;
    private static long lastPressTime;
    private static short lastAction;
    private static int scrollTarget;
    public static byte hudMode;
    public static byte difficultyLevel;
    /**
     * The current page for screen 39, kept between 0 and the smaller of Roster.pageCount and 4.
     */
    private static byte flagState;
    private static int[] entryOffsets;
    private static int gameTicks;
    private static int nextValue;
    private static int percentValue;
    /**
     * State of the rotating display: 0 waits, 1 fades out, 2 fades in. Any other value leaves it
     * idle.
     */
    private static int direction;
    private static long startTime;
}
