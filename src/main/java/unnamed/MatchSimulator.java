/*
 * Simulates a two-team match ahead of time as a table of timed events, then plays that table back
 * minute by minute. loadConfig, loadNodeTree, loadTables and loadTextData fill the lookup tables
 * first. initPeriod then calls simulateRound, which calls playAction repeatedly to walk the node
 * tree, pick weighted random children and append eight-short entries to tableBuffer. On each tick,
 * updateTiming eases the ball position, fetches through nextAction the entry whose minute matches
 * the clock, and applies its flag bits to match statistics, player rows, bookings, sounds and
 * highlights. advancePhase moves between running, end-of-period and next-period states, and
 * chooseSlot with the shared usedPlayers table picks the lineup slot for each event in both
 * simulation and playback; all state is static, so one match runs at a time.
 */
package unnamed;

final class MatchSimulator
{

    /**
     * Indexed by home squad index: [0] eases toward [1] each idle minute. Goals raise both by 150
     * up to 1000 and bookings lower both by 150 down to 400. [2] drops each idle minute, [4] and
     * [5] count home goals and bookings, and initPeriod copies [4] and [5] into [6] and [7] at
     * each period start.
     */
    public static short[][] playerStats;

    /**
     * Filled by loadConfig from 18 packed ints, so every node action type must be below 18 to
     * index it.
     */
    private static int[] actionCostFlags; // per action type: next node mask, then a flag that clears the used-player table

    /**
     * Base length in minutes of each of the five periods; simulateRound stops starting new chains
     * once the table minute reaches it, and the shootout's closing entry lands 0 to 2 minutes past
     * it.
     */
    private static byte[] periodLengths;
    /**
     * Starting clock minute of each period; initPeriod copies it to roundStart, and the displayed
     * minute is roundStart plus periodOffset.
     */
    private static byte[] periodStarts;
    private static byte[] pitchCodes; // codes for pitch position
    /**
     * Twelve rows of 20; loadConfig reads only the first 11 columns from data and sets the other
     * nine to 10.
     */
    public static byte[][] tacticTable;
    /**
     * Fifty variable-length byte lists, each stored in the config as a count byte followed by that
     * many bytes.
     */
    public static byte[][] playerPositions;
    /**
     * Two sides by 50 slot codes, each holding the lineup slot last chosen for that code, or -1
     * when free; chooseSlot reads and fills it, and clearUsed wipes it.
     */
    public static byte[][] usedPlayers;
    /**
     * Maps a slot code to the line chooseSlot draws from: 0 keeper, 1 defence, 2 midfield, 3
     * attack, 5 set-piece or shootout taker. Codes mapped to 6, 7, 8 or -1 match no case and fall
     * through to any free outfield slot; for example code 12 maps to 2, so a midfielder is drawn.
     */
    private static byte[] slotCodeLines = {0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 5, 6, 6, 6, 7, 7, 8, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Milliseconds between played entries, indexed by FrameDecoder.langTable[3], which must
     * therefore be 0, 1 or 2; a goal in the current flags raises the wait to 2000.
     */
    private static int[] timeLimits = {1700, 1000, 300};
    /**
     * Milliseconds with no entry due before the clock advances one minute, indexed the same way as
     * timeLimits.
     */
    private static int[] timeSlack = {400, 200, 100};
    public static int defaultLevel = 50;
    /**
     * Must hold at least 100 entries: one per ticket while playAction weighs a node's children.
     */
    public static short[] candidateNodes;
    /**
     * Table being played back; prepareRound and initPeriod set it to the array simulateRound
     * returns, which is tableBuffer itself, so nextAction reads the count from one name and the
     * entries from the other over the same data.
     */
    private static short[] actionTable;
    /**
     * Index of the next entry nextAction will try to read.
     */
    public static int actionIndex = 0;
    /**
     * Side acting in the entry playAction is writing; it flips on turnovers outside the shootout.
     */
    private static int currentSide;
    /**
     * Results are recorded only at stage 0, and stage 1 changes one branch of the choice that
     * follows action type 6.
     */
    public static int stage;
    private static int nodeCount; // number of nodes in the node tree
    /**
     * Head of the sibling chain that playAction scans for nodes matching its start mask.
     */
    private static int rootNode; // root node index
    /**
     * Lineup slot of the current actor during simulation, taken from chooseSlot; a -1 result is
     * read as slot 0 before the next stat lookup.
     */
    public static int playerSlot = 0;
    /**
     * Field 1 of the last played entry, which holds the chosen node's field 5.
     */
    public static int lastValue = 0;
    /**
     * A header of three shorts (entry count, current minute, acting side), then eight shorts per
     * entry, so 70 entries need 563 shorts. Entry fields are minute, node value, ball position,
     * high and low flag halves, packed actor and target slot codes, side and extra data.
     */
    public static short[] tableBuffer;
    /**
     * Each row has 12 shorts: [1] next sibling and [2] first child (-1 for none), [4] and [5] the
     * start-mask halves or action type and value, [3] extra bits, [6] minutes added, [7] weighting
     * direction, [8] stat offset, [9] pitch code index, [10] and [11] actor and target slot codes.
     */
    private static short[][] nodeTree; // match logic table
    /**
     * 0 between periods, 1 only while advancePhase starts the next period (initPeriod ends by
     * switching to 2), and 2 while entries are being played.
     */
    public static int phase;
    /**
     * Clock minute where the current period starts, copied from periodStarts.
     */
    public static int roundStart;
    /**
     * 0 to 3 for ordinary periods and 4 for the penalty shootout; advancePhase(1) increments it.
     */
    public static int periodIndex;
    /**
     * Minutes elapsed in the current period; nextAction only returns an entry whose minute equals
     * this value.
     */
    public static int periodOffset;
    /**
     * Time of the last idle clock step, compared with timeSlack.
     */
    private static long lastCheckTime;
    /**
     * Combined 32-bit flags of the entry nextAction last read.
     */
    private static int actionFlags = 0;
    /**
     * Displayed ball position on a 0 to 100 scale; updateTiming moves it about an eighth of the
     * way toward targetBallPosition on each tick.
     */
    public static int ballPosition = 0;
    /**
     * Ball position stored in the last played entry.
     */
    public static int targetBallPosition = 0;
    /**
     * Length-prefixed strings: the text resource minus its first byte; recordOffset walks it.
     */
    public static byte[] stringPool;
    /**
     * Table offset of the first entry written by the current playAction call; addActionFlags never
     * looks back past it.
     */
    private static int limitIndex;
    /**
     * Time the last entry was applied, compared with timeLimits.
     */
    private static long lastActionTime = 0L;
    /**
     * Toggled every 300 ms while the current entry carries flag 256, and held at 0 otherwise.
     */
    public static byte blinkOn = 0;
    /**
     * Shared by the blink toggle and the one-second delay before the end-of-period result sound.
     */
    private static long lastToggleTime;
    /**
     * Field 7 of the last entry: zone and kind bytes, shootout taker slots, or a start bit for a
     * table rebuild.
     */
    private static int actionData;
    /**
     * Low byte of actionData from the last entry flagged 268435456, passed to
     * HighlightPlayer.pickEntry.
     */
    private static int attackZone;
    /**
     * Actor slot of that same entry.
     */
    private static int setUpSlot;
    /**
     * Lowest set bit of playAction's start mask, stored in the high byte of field 7 for the first
     * two actions of a call; during playback it is overwritten from actionData.
     */
    private static int playKind;
    /**
     * Set when an entry carries flag 8192 and consumed by the next action of type 3 or 9, which
     * then gains flag 16777216.
     */
    private static boolean pendingFlag;
    /**
     * Number of five-short records already in recordBuffer.
     */
    public static int writeCount;
    /**
     * Side of the entry nextAction last read; it decides which team's statistics and players that
     * entry updates.
     */
    public static byte side;
    /**
     * Actor and target slot codes of the last entry, packed as low and high byte.
     */
    public static int lastSlotCodes = 0;
    /**
     * Event log, five shorts per record, written by appendRecord.
     */
    public static short[] recordBuffer;
    /**
     * Shootout round reached; it indexes takerOrder and is reset by initPeriod.
     */
    private static byte roundNumber = 0;
    /**
     * Lineup slot of the current shootout taker for side 0, returned by chooseSlot for line-5
     * codes during the shootout.
     */
    private static byte leftCode;
    /**
     * The same for side 1.
     */
    private static byte rightCode;
    /**
     * Records per pd block, from the header of block 0; decodeRecord divides by it.
     */
    private static int recordsPerBlock;
    /**
     * Block number currently held in blockData, -1 before any load.
     */
    public static int loadedBlock = -1;
    private static byte[] blockData;
    /**
     * Ball position of the last action playAction emitted, before mirroring; above 80 after action
     * type 6 it forces next start mask 32.
     */
    private static short lastBall;
    /**
     * Which side, 0 or 1, lineups[0] and homeSquad belong to.
     */
    public static int homeSide;
    /**
     * Two rows of four; chooseSlot passes [side][2] to GameState.setPieceSlot.
     */
    public static short[][] teamRoles;
    /**
     * Set by handleMatchState; while true, the end-of-period phase plays a win or loss sound once.
     */
    public static boolean matchRunning;
    /**
     * Stops that sound from repeating; advancePhase(0) clears it.
     */
    private static boolean announced;
    /**
     * Added by GameState.difficulty to the 60 percent chance after action type 6 when side is the
     * home side.
     */
    private static int[] skillBonus = {10, -10, 0};
    /**
     * Added by GameState.difficulty to stat 19 during child weighting, for the home side outside
     * slot 0.
     */
    private static short[] formBonus = {-10, 10, 0};
    /**
     * Shootout lineup slot order per side; initPeriod fills the first nine, and the defaults run
     * from slot 10 down to 0.
     */
    private static byte[][] takerOrder = {{10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0}, {10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};
    private static int lastActorCode;  // last actor slot code
    private static int lastTargetCode;  // last target slot code
    /**
     * Lineup slot of the last target, set by flag 65536 and used by bookings and slot code 41.
     */
    public static int lastTarget = 0;
    /**
     * While set, updateTiming keeps consuming entries within one call instead of waiting for the
     * timers.
     */
    private static boolean extraTurn = false;
    /**
     * Maps a positionSlots value to a column of chanceTable and chanceBonus.
     */
    private static int[] slotMap = {6, 8, 5, 4, 3, 2, 1, 0, 9, 7};

    /**
     * One row per formation, column chosen through slotMap; for a home actor the value is added to
     * tickets of children that favour strong actors and subtracted for those that favour weak
     * ones.
     */
    private static byte[][] chanceTable = {
        {2, 0, 2, 2, 3, 1, 2, 2, 1, 3},
        {2, 0, 2, 2, 3, 1, -1, 2, 1, -3},
        {-4, 5, 2, 3, 0, 0, -2, 1, 4, -3},
        {-2, 3, 2, -2, 1, -2, -2, 3, 1, -3},
        {-5, 4, 2, 3, 0, -1, 0, 3, -2, 2},
        {5, 2, 2, 1, 5, 4, 3, -3, 0, 3},
        {1, 2, 2, 3, 2, 1, 0, 1, -3, 1},
        {3, 2, 2, 1, 4, 4, 2, 0, -1, -2},
        {3, 1, 2, -1, 1, 3, -2, -2, 1, 2},
        {3, 1, 2, -1, 1, 3, -2, 2, 1, -3},
        {3, 1, 2, -1, 1, 3, 0, -2, 1, 1},
        {1, 1, 2, -2, 1, 1, -4, 3, -1, 1}};

    /**
     * One row per GameState.mentality with the same columns, added on top of the chanceTable
     * value.
     */
    private static byte[][] chanceBonus = {
        {-5, 5, 2, -5, 0, -3, -3, 3, 3, 2},
        {1, 0, 4, 0, 2, 2, 0, 1, 1, 2},
        {3, 3, 2, -3, 0, 3, 3, -3, -2, 2},
        {3, 2, 2, 4, 2, 0, -3, 2, 1, 3},
        {0, 1, 2, 5, 2, 0, -1, -2, 1, 2},
        {-5, 5, 2, -1, 3, -3, 2, 2, 1, -1}};

    /**
     * One row per mentality, column (passing + 1) & 3, also added into the tactic modifier.
     */
    private static byte[][] tacticBonus = {
        {2, -3, -1, 3},
        {1, 1, 1, 1},
        {3, -1, 1, -1},
        {3, 1, 0, -2},
        {1, 2, 1, -1},
        {1, -2, -1, 3}};

    /**
     * Clears the role table and the highlight set-up context; matchRunning false keeps the
     * end-of-period sound silent until handleMatchState sets it again.
     */
    public static void reset()
    {
        teamRoles = new short[2][4];
        attackZone = 0;
        setUpSlot = 0;
        matchRunning = false;
    }

    /**
     * Reads the node count and root index, then one packed record per node: eight bytes when the
     * first int's top bit is set, ten otherwise. For example a top-bit record 0x80000000 | 5 << 20
     * | 7 << 10 | 3 gives child 3, next sibling 7 and field 3 equal to 5, and its second int
     * becomes the two mask halves.
     */
    public static void loadNodeTree(String filePath)
    {
        byte[] tableData = ResourceLoader.readResource(filePath);
        int offset = 0;
        nodeCount = EventForwarder.readIntBE(tableData, offset);
        offset += 4;
        rootNode = EventForwarder.readIntBE(tableData, offset);
        offset += 4;
        nodeTree = new short[nodeCount][12];

        for (int i = 0; i < nodeCount; i++)
        {
            int flags = EventForwarder.readIntBE(tableData, offset);
            offset += 4;

            if ((flags & 0x80000000) != 0)
            {
                nodeTree[i][0] = 1;
                nodeTree[i][2] = (short) (flags & 1023);
                nodeTree[i][1] = (short) ((flags >> 10) & 1023);
                nodeTree[i][3] = (short) ((flags >> 20) & 63);
                flags = EventForwarder.readIntBE(tableData, offset);
                offset += 4;
                nodeTree[i][4] = (short) flags;
                // Low and high halves of the 32-bit start mask that playAction tests against.
                nodeTree[i][5] = (short) (flags >> 16);

            }
            else
            {
                // Action node: the first int holds the action type, pitch code index, weighting
                // direction and the actor and target slot codes.
                nodeTree[i][0] = 0;
                nodeTree[i][4] = (short) (flags & 63);
                nodeTree[i][9] = (short) ((flags >> 6) & 127);
                nodeTree[i][7] = (short) ((flags >> 13) & 31);
                nodeTree[i][10] = (short) ((flags >> 18) & 63);
                nodeTree[i][11] = (short) ((flags >> 24) & 63);
                flags = EventForwarder.readIntBE(tableData, offset);
                offset += 4;
                nodeTree[i][2] = (short) (flags & 1023);
                nodeTree[i][1] = (short) ((flags >> 10) & 1023);
                nodeTree[i][5] = (short) ((flags >> 20) & 4095);
                // The trailing short takes the byte at offset+1 as its high byte.
                short packedShort = (short) (((tableData[offset + 1] & 0xFF) << 8) | (tableData[offset] & 0xFF));
                offset += 2;
                nodeTree[i][8] = (short) (packedShort & 31);
                nodeTree[i][6] = (short) ((packedShort >> 5) & 31);
                nodeTree[i][3] = (short) ((packedShort >> 10) & 7);

                // A stored 1023 in this twelve-bit field reads as -1.
                if (nodeTree[i][5] == 1023)
                {
                    nodeTree[i][5] = -1;
                }

                // 63 in a six-bit slot-code field means no slot is chosen for that role.
                if (nodeTree[i][10] == 63)
                {
                    nodeTree[i][10] = -1;
                }

                if (nodeTree[i][11] == 63)
                {
                    nodeTree[i][11] = -1;
                }
            }

            // 1023 in a ten-bit link field means no child or no further sibling; playAction's
            // walks stop at -1.
            if (nodeTree[i][2] == 1023)
            {
                nodeTree[i][2] = -1;
            }

            if (nodeTree[i][1] == 1023)
            {
                nodeTree[i][1] = -1;
            }
        }

        System.gc();
    }

    /**
     * Writes five shorts: the event type, param1 split into high and low byte, then param2 and
     * param3. Each is cut to a byte and sign-extended, so 200 is stored as -56. recordBuffer needs
     * room for 5 * (writeCount + 1) shorts; updateTiming writes type 0 for goals and types 1 and 2
     * for bookings.
     */
    public static void appendRecord(int eventType, int param1, int param2, int param3)
    {
        recordBuffer[5 * writeCount] = (byte) eventType;
        recordBuffer[5 * writeCount + 1] = (byte) (param1 >> 8);
        recordBuffer[5 * writeCount + 2] = (byte) param1;
        recordBuffer[5 * writeCount + 3] = (byte) param2;
        recordBuffer[5 * writeCount + 4] = (byte) param3;
        writeCount++;
    }

    /**
     * Fills tableBuffer with a whole period of entries and returns it. Ordinary periods chain
     * playAction calls, each starting from the mask the previous call returned, until the minute
     * reaches the period length. The shootout alternates single kicks, each started with mask 32.
     * A closing entry with flag 2 is then added so that playback ends the period.
     */
    private static short[] simulateRound(byte[][] team1Stats, byte[][] team2Stats, short startMinute,
    int startNode, short startSide, short legType, int team1Formation, int team2Formation)
    {
        short endMinute = 0;
        short periodLength = (short) periodLengths[periodIndex];
        // The shootout's closing minute is 0 to 2 past the base length; for example base 5 with a
        // random 7 gives 5 + 7 % 3 = 6.
        endMinute = (short) (periodLength + (RandomSource.next() & 255) % 3);
        int result = 0;
        // Resetting the count discards the previous table while keeping the buffer.
        tableBuffer[0] = 0;
        tableBuffer[1] = startMinute;
        tableBuffer[2] = startSide;

        if (periodIndex == 4)
        {
            // These local scores start from the current result and count only kicks simulated
            // here.
            int currentScore = GameState.matchStats[0];
            int opponentScore = GameState.matchStats[1];
            byte startRound = roundNumber;
            String logMsg = new StringBuffer().append("Start: round ").append(startRound).append(" team ").append(startSide).toString();

            for (int currentRound = roundNumber; currentRound < 5; currentRound++)
            {
                leftCode = takerOrder[0][roundNumber];
                rightCode = takerOrder[1][roundNumber];
                // Offset of the last entry written before this round's kicks, or entry 0 on an
                // empty table; the round's taker codes are stamped on that entry.
                int lastActionIndex = tableBuffer[0] > 0 ? tableBuffer[0] - 1 : tableBuffer[0];
                int copyAreaStart = 3 + (lastActionIndex << 3);

                if (startSide == 0)
                {
                    // team 0 shoots first
                    tableBuffer[2] = 0;
                    // A returned next mask of 256 counts as a score; -1 means the table filled and
                    // a rebuild entry was written instead.
                    result = playAction(tableBuffer, team1Stats, team2Stats, 32, team1Formation, team2Formation);

                    if (result == 256)
                    {
                        logMsg = new StringBuffer().append("Team 1 scores, round ").append(currentRound).toString();
                        currentScore++;
                    }
                    else if (result == -1)
                    {
                        // ORing 24 into the high flag half sets 524288 and 1048576 (8 and 16
                        // shifted by 16), so playback releases used slots and loads both taker
                        // slots from field 7.
                        tableBuffer[copyAreaStart + 3] |= 24;
                        tableBuffer[copyAreaStart + 7] = (short) ((rightCode << 8) | leftCode);
                        break;
                    }
                    else
                    {
                        logMsg = new StringBuffer().append("Team 1 misses, round ").append(currentRound).toString();
                    }
                }
                else
                {
                    // otherwise only team 1 shoots
                    startSide = 0;
                }

                // only while neither team has already decided the shootout
                if (currentScore - opponentScore <= 5 - currentRound && opponentScore - currentScore < 5 - currentRound)
                {
                    // team 1's turn
                    tableBuffer[2] = 1;
                    // Same scoring rule for side 1's kick.
                    result = playAction(tableBuffer, team1Stats, team2Stats, 32, team1Formation, team2Formation);

                    if (result == 256)
                    {
                        logMsg = new StringBuffer().append("Team 2 scores, round ").append(currentRound).toString();
                        opponentScore++;
                    }
                    else if (result == -1)
                    {
                        tableBuffer[copyAreaStart + 3] |= 24;
                        tableBuffer[copyAreaStart + 7] = (short) ((rightCode << 8) | leftCode);
                        break;
                    }
                    else
                    {
                        logMsg = new StringBuffer().append("Team 2 misses, round ").append(currentRound).toString();
                    }
                }

                tableBuffer[copyAreaStart + 3] |= 24;
                tableBuffer[copyAreaStart + 7] = (short) ((rightCode << 8) | leftCode);
                // roundNumber advances together with currentRound, so takerOrder moves on to the
                // next pair of takers.
                roundNumber++;

                // A lead of at least 5 - currentRound after this round is more than the 4 -
                // currentRound rounds left; for example 3 ahead after round 2 with two rounds to
                // play.
                if (currentScore - opponentScore >= 5 - currentRound)
                {
                    logMsg = new StringBuffer().append("Team 1 wins: ").append(currentScore - opponentScore).append(" ahead with ").append(5 - currentRound - 1).append(" to play").toString();
                    break;
                }
                else if (opponentScore - currentScore >= 5 - currentRound)
                {
                    logMsg = new StringBuffer().append("Team 2 wins: ").append(opponentScore - currentScore).append(" ahead with ").append(5 - currentRound - 1).append(" to play").toString();
                    break;
                }
            }

            // The header is saved before each sudden-death round so that a level round can be
            // undone.
            short stateBackup[] =
            {
                0, 0, 0
            };

            // Sudden death continues while the score is level, or while side 1 still owes a kick
            // from a round begun with startSide 1, and stops if the table filled.
            while ((currentScore == opponentScore || startSide != 0) && result != -1)
            {
                // roundNumber stays at most 8 here, because a level round from round 8 on is
                // replayed without incrementing; the lookup therefore stays within the nine slots
                // initPeriod fills.
                leftCode = takerOrder[0][roundNumber % 11];
                rightCode = takerOrder[1][roundNumber % 11];
                stateBackup[0] = tableBuffer[0];
                stateBackup[1] = tableBuffer[1];
                stateBackup[2] = tableBuffer[2];

                int lastActionIndex = tableBuffer[0] > 0 ? tableBuffer[0] - 1 : tableBuffer[0];
                int copyAreaStart = 3 + (lastActionIndex << 3);

                if (startSide == 0)
                {
                    // team 0 shoots first
                    tableBuffer[2] = 0;
                    result = playAction(tableBuffer, team1Stats, team2Stats, 32, team1Formation, team2Formation);

                    if (result == 256)
                    {
                        currentScore++;
                    }
                    else if (result == -1)
                    {
                        tableBuffer[copyAreaStart + 3] |= 24;
                        tableBuffer[copyAreaStart + 7] = (short) ((rightCode << 8) | leftCode);
                        break;
                    }
                }

                // team 1's turn
                tableBuffer[2] = 1;
                result = playAction(tableBuffer, team1Stats, team2Stats, 32, team1Formation, team2Formation);

                if (result == 256)
                {
                    opponentScore++;
                }
                else if (result == -1)
                {
                    tableBuffer[copyAreaStart + 3] |= 24;
                    tableBuffer[copyAreaStart + 7] = (short) ((rightCode << 8) | leftCode);
                    break;
                }

                tableBuffer[copyAreaStart + 3] |= 24;
                tableBuffer[copyAreaStart + 7] = (short) ((rightCode << 8) | leftCode);

                // past the recorded rounds a level round is replayed instead of being kept
                if ((currentScore > 8 || roundNumber >= 8) && currentScore == opponentScore)
                {
                    // Restoring the count drops the kicks just written, so the same round is
                    // simulated again with the same takers.
                    tableBuffer[0] = stateBackup[0];
                    tableBuffer[1] = stateBackup[1];
                    tableBuffer[2] = stateBackup[2];
                    continue;
                }

                roundNumber++;
                startSide = 0;
            }

            // Playback starts from the first simulated round's takers; later rounds load theirs
            // from entries carrying flag 1048576.
            leftCode = takerOrder[0][startRound];
            rightCode = takerOrder[1][startRound];
        }
        else
        {
            // loop actions
            int lastNode = startNode;

            // Each call walks one chain of nodes and returns the start mask for the next chain.
            do
            {
                lastNode = playAction(tableBuffer, team1Stats, team2Stats, lastNode, team1Formation, team2Formation);
            }
            while (tableBuffer[1] < periodLength && lastNode != -1);
        }

        // Ordinary periods end with one more playAction call, started from a closing mask chosen
        // by period and score.
        if (periodIndex != 4)
        {
            byte[] scores = {GameState.matchStats[0], GameState.matchStats[1]};
            int nextActionType = 0;
            // Projected score at the period's end: goals already on the scoreboard plus goals
            // flagged in this table.
            scores = countTeamFlags(tableBuffer, scores);

            if (periodIndex == 0 || periodIndex == 2)
            {
                // Mask bit 28 after periods 0 and 2.
                nextActionType = 268435456;
            }
            else if (periodIndex == 1)
            {
                // After period 1, bit 29, or bit 30 when legType is 2 or 3 and the projected score
                // is level.
                nextActionType = 536870912;

                if ((legType == 2 || legType == 3) && scores[0] == scores[1])
                {
                    nextActionType = 1073741824;
                }
            }
            else if (periodIndex == 3)
            {
                // After period 3, bit 29 if a side leads, otherwise bit 31.
                nextActionType = scores[0] != scores[1] ? 536870912 : 0x80000000;
            }
            else if (periodIndex == 4)
            {
                nextActionType = 0x80000000 | 0;
            }

            playAction(tableBuffer, team1Stats, team2Stats, nextActionType, team1Formation, team2Formation);
            // Offset of field 3 of the closing chain's last entry; setting 2 in its low flag half
            // at field 4 makes playback end the period there.
            int nodeOffset = 3 + (((tableBuffer[0] - 1) << 3));
            nodeOffset += 3;
            tableBuffer[nodeOffset] = tableBuffer[nodeOffset];
            tableBuffer[nodeOffset + 1] |= 2;
        }
        else
        {
            // penalty shootout
            if (endMinute <= tableBuffer[1])
            {
                // The closing shootout entry goes one minute after the last kick if the kicks ran
                // past endMinute, otherwise at endMinute.
                tableBuffer[1]++;
            }
            else
            {
                tableBuffer[1] = endMinute;
            }

            // Appends one entry after the last kick. It copies node value and side from the
            // previous entry, so at least one kick must already be in the table; it centres the
            // ball at 50 and carries only flag 2.
            int timingAreaOffset = 3 + (tableBuffer[0] << 3);

            tableBuffer[timingAreaOffset] = tableBuffer[1];
            tableBuffer[timingAreaOffset + 3] = 0;
            tableBuffer[timingAreaOffset + 4] = 2;
            tableBuffer[timingAreaOffset + 1] = tableBuffer[timingAreaOffset + 1 - 8];
            tableBuffer[timingAreaOffset + 6] = tableBuffer[timingAreaOffset + 6 - 8];
            tableBuffer[timingAreaOffset + 2] = 50;
            tableBuffer[0]++;
        }

        // Playback starts with the first entry's node value and slot codes.
        lastValue = tableBuffer[4];
        lastSlotCodes = tableBuffer[8];
        actionFlags = 0;
        blinkOn = 0;
        String logMsg2 = new StringBuffer().append("Table length:").append(tableBuffer[0]).toString();
        // Slots reserved during simulation must not carry over into playback's chooseSlot calls.
        clearUsed();
        return tableBuffer;
    }

    /**
     * Overwrites scores with the current match score, then adds one to side 0 for each entry with
     * flag 4, or to side 1 for flag 8. For example, 1-0 plus two entries flagged 8 gives 1-2. The
     * passed array is filled and returned.
     */
    private static byte[] countTeamFlags(short[] actionTable, byte[] scores)
    {
        scores[0] = GameState.matchStats[0];
        scores[1] = GameState.matchStats[1];

        for (int index = 0; index < actionTable[0]; index++)
        {
            int combinedFlags = ((actionTable[3 + (index << 3) + 3] & 65535) << 16) | (actionTable[3 + (index << 3) + 4] & 65535);

            if ((combinedFlags & 4) != 0)
            {
                scores[0]++;
            }
            else if ((combinedFlags & 8) != 0)
            {
                scores[1]++;
            }
        }

        return scores;
    }

    /**
     * Writes one chain of entries for a start mask and returns the mask for the next chain, or -1
     * once the table holds 70 entries. It picks uniformly among root-list nodes whose mask shares
     * a bit with startNode. It then descends child by child, weighing siblings by the actor's
     * stats when there is more than one. Each chosen child becomes one entry, and the walk ends at
     * a node without children.
     */
    private static int playAction(short[] actionTable, byte[][] team1Stats, byte[][] team2Stats, int startNode, int team1Formation, int team2Formation)
    {
        short actionCount = actionTable[0]; // number of actions in the table
        short startCount = actionCount;
        currentSide = actionTable[2];
        short minute = actionTable[1];
        // Kept so that a full table can ask playback to rebuild from 1 << startBit; for example
        // start mask 32 gives 5, and a mask with no bit above 0 gives 31.
        short startBit = 1;

        // lowest set bit of the start mask above bit 0
        while ((startNode >> startBit & 1) == 0 && startBit < 31)
        {
            startBit++;
        }

        // Outside the shootout, playKind is cleared after the second step, so only the first two
        // entries record it.
        int kindSteps = 2;
        // Offset of this call's first entry; addActionFlags stops its look-back here.
        limitIndex = 3 + (actionCount << 3);
        playKind = 0;

        // playKind is the lowest set bit, bit 0 included; for example mask 1024 gives 10.
        while ((startNode >> playKind & 1) == 0 && playKind < 31)
        {
            playKind++;
        }

        pendingFlag = false;
        int index = rootNode;
        // Holds at most 40 matching root nodes; at least one must match, since the pick takes the
        // random value modulo the count.
        int eligibleNodes[] = new int[40];

        for (int clearIndex = 0; clearIndex < 40; clearIndex++)
        {
            eligibleNodes[clearIndex] = 0;
        }

        int eligibleCount = 0;

        // collect the nodes whose mask matches the start mask
        while (index >= 0)
        {
            // Joins fields 5 and 4 into the node's 32-bit mask; only nodes that have a child
            // qualify.
            if (((((nodeTree[index][5] & 0x0000FFFF) << 16) | (nodeTree[index][4] & 0x0000FFFF)) & startNode) != 0 && nodeTree[index][2] >= 0)
            {
                eligibleNodes[eligibleCount++] = index;
            }

            index = nodeTree[index][1];
        }

        short pick = (short) ((RandomSource.next() & 0xFFFF) % eligibleCount);
        index = eligibleNodes[pick];

        // walk down the tree, emitting one action per chosen child
        do
        {
            // lineups[0] belongs to the home side and lineups[1] to the other side.
            short lineupIndex = 1;

            if (currentSide == homeSide)
            {
                lineupIndex = 0;
            }

            int entryOffset = 3 + (actionCount << 3);

            // chooseSlot returns -1 when no player fits; that result is read as slot 0 here.
            if (playerSlot < 0) playerSlot = 0;

            byte[] actorStats;
            int actorFormation;
            int opponentFormation;

            if (currentSide == 0)
            {
                actorStats = team1Stats[GameState.lineups[lineupIndex][playerSlot]];
                actorFormation = team1Formation;
                opponentFormation = team2Formation;
            }
            else
            {
                actorStats = team2Stats[GameState.lineups[lineupIndex][playerSlot]];
                actorFormation = team2Formation;
                opponentFormation = team1Formation;
            }

            if (nodeTree[index][2] >= 0)
            {
                short candidateCount = 0;
                int tacticModifier = 0;
                short child = nodeTree[index][2];
                short chosenNode;

                // A child whose sibling link is -1 is the only child, so no weighing is needed.
                if (nodeTree[child][1] < 0)
                {
                    // only one child, nothing to weigh
                    chosenNode = child;
                }
                else
                {
                    // All 100 slots are cleared, but only the first candidateCount are read.
                    for (int clearIndex = 0; clearIndex < 100; clearIndex++)
                    {
                        candidateNodes[clearIndex] = 0;
                    }

                    short ratingModifier = 0;
                    short formModifier = 0;

                    // Rating and tactic modifiers apply only when the home side acts; away actors
                    // are weighed by their raw stats.
                    if (currentSide == homeSide)
                    {
                        // Slot position 4 falls back to the player's own position.
                        int fieldPos = GameState.slotPosition(actorFormation, playerSlot);

                        if (fieldPos == 4)
                        {
                            fieldPos = GameState.playerPosition(actorStats);
                        }

                        // Sum of the positionWeights picked by the first and third positionSlots
                        // entries for that position.
                        ratingModifier = (short) (GameState.positionWeights[10 * fieldPos + GameState.positionSlots[4 * fieldPos]]
                            + GameState.positionWeights[10 * fieldPos + GameState.positionSlots[4 * fieldPos + 2]]);

                        tacticModifier = chanceTable[actorFormation][slotMap[GameState.positionSlots[4 * fieldPos]]];

                        tacticModifier += chanceBonus[GameState.mentality][slotMap[GameState.positionSlots[(4 * fieldPos)]]];
                        tacticModifier += tacticBonus[GameState.mentality][(GameState.passing + 1) & 3];
                        // Stats 32 and 28 shift the rating; for example 66 and 84 add 4 + 1 = 5.
                        ratingModifier += (short) ((actorStats[32] - 50) >> 2) + (short) ((100 - actorStats[28]) >> 4);
                        // Applied below only to stat 19, and not when the actor is in slot 0.
                        formModifier = formBonus[GameState.difficulty];
                    }

                    // each child gets a number of tickets weighted by the player's stat
                    do
                    {
                        // Field 7 above 5 favours strong actors and below 5 favours weak ones;
                        // exactly 5 keeps a flat 5 tickets.
                        short tickets = 5;
                        short statValue = actorStats[16 + nodeTree[child][8]];

                        if (nodeTree[child][8] == 19 && playerSlot != 0)
                        {
                            statValue += formModifier;
                        }

                        // For example, stat 92 with no modifiers gives 12, so 5 + 3 = 8 tickets
                        // when field 7 is above 5 and 5 - 3 = 2 below it. Stat 48 gives -32;
                        // negative values are divided by 16, so that gives 5 - 2 = 3 or 5 + 2 = 7.
                        statValue = (short) ((statValue + ratingModifier) - 80);

                        if (nodeTree[child][7] > 5)
                        {
                            if (statValue >= 0)
                            {
                                tickets = (short) (5 + (statValue >> 2));
                            }
                            else
                            {
                                tickets = (short) (5 + (statValue / 16));
                            }

                            tickets = (short) (tickets + tacticModifier);
                        }
                        else if (nodeTree[child][7] < 5)
                        {
                            if (statValue >= 0)
                            {
                                tickets = (short) (5 - (statValue >> 2));
                            }
                            else
                            {
                                tickets = (short) (5 - (statValue / 16));
                            }

                            tickets = (short) (tickets - tacticModifier);
                        }

                        // Every child keeps at least two tickets.
                        tickets = (short) EventForwarder.max(tickets, 2);

                        // Tickets beyond 100 in total are dropped, so later siblings can lose
                        // weight.
                        for (int ticket = 0; ticket < tickets; ticket++)
                        {
                            if (candidateCount < 100)
                            {
                                candidateNodes[candidateCount++] = child;
                            }
                        }

                        if (candidateCount >= 100)
                        {
                            String errorMsg2 = new StringBuffer().append("Fairometer overflow, node id ").append(child).toString();
                        }

                        child = nodeTree[child][1];
                    }
                    while (child >= 0);

                    // A uniform pick over the tickets gives each child a chance proportional to
                    // its ticket count.
                    pick = (short) ((RandomSource.next() & 0xFFFF) % candidateCount);
                    chosenNode = candidateNodes[pick];
                }

                index = chosenNode;

                // The entry's minute is the time before this node's duration is added.
                actionTable[entryOffset] = minute;
                actionTable[entryOffset + 1] = nodeTree[index][5];
                actionTable[entryOffset + 2] = lastBall = (short) pitchCodes[nodeTree[index][9]]; // pitch position
                // The slot codes are ORed into field 5 further down.
                actionTable[entryOffset + 5] = 0;
                actionTable[entryOffset + 6] = (short) currentSide;
                int actionType = nodeTree[index][4];
                // Holds the side until the turnover bits are chosen, then holds the entry's flags.
                int targetTeamMask = currentSide;
                int secondaryFlags = 0;
                int turnover = 0;

                // Each action type sets its fixed flag bits. Types 0 and 1 also set 4 for side 0
                // or 8 for side 1, which countTeamFlags and updateTiming count as goals.
                switch (actionType)
                {
                case 0:
                    secondaryFlags |= 524288;
                    secondaryFlags |= 16777216;
                    secondaryFlags |= 33554432;
                    secondaryFlags |= 2048;
                    secondaryFlags |= targetTeamMask == 0 ? 4 : 8;
                    turnover = 1;
                    break;

                case 2:
                    secondaryFlags |= 524288;
                    turnover = 1;
                    secondaryFlags |= 16777216;
                    secondaryFlags |= 134217728;
                    secondaryFlags |= 10240;
                    break;

                case 6:
                    secondaryFlags |= 16384;
                    secondaryFlags |= 65536;
                    break;

                case 1:
                    secondaryFlags |= 524288;
                    secondaryFlags |= targetTeamMask == 0 ? 4 : 8;
                    turnover = 1;
                    secondaryFlags |= 2097152;
                    break;

                case 3:
                    turnover = 1;
                    secondaryFlags |= 524288;

                    if (pendingFlag)
                    {
                        secondaryFlags |= 16777216;
                        pendingFlag = false;
                    }

                    break;

                case 16:
                    secondaryFlags |= 262144;
                    secondaryFlags |= 512;

                    if (!GameState.options[8])
                    {
                        secondaryFlags |= 65536;
                    }

                    break;

                case 9:
                    secondaryFlags |= 524288;
                    secondaryFlags |= 4096;

                    if (pendingFlag)
                    {
                        secondaryFlags |= 16777216;
                        secondaryFlags |= 67108864;
                        pendingFlag = false;
                    }

                    break;

                case 5:
                    secondaryFlags |= 32;
                    break;

                case 8:
                    turnover = 1;
                    secondaryFlags |= 524288;
                    break;

                case 15:
                    secondaryFlags |= 512;
                    secondaryFlags |= 131072;
                    secondaryFlags |= 65536;
                    break;

                case 14:
                    secondaryFlags |= 32768;
                    secondaryFlags |= 524288;
                    turnover = 1;
                    break;

                case 13:
                    secondaryFlags |= 8192;
                    break;

                case 7:
                    secondaryFlags |= 16384;
                    turnover = 1;
                    break;

                case 12:
                    secondaryFlags |= 524288;
                    turnover = 1;
                    break;
                }

                // A turnover on side 0 sets 128 and on side 1 sets 64; the side switch below turns
                // these into side 1 and side 0.
                if (turnover != 0)
                {
                    if (targetTeamMask == 0)
                    {
                        secondaryFlags |= 128;
                    }
                    else
                    {
                        secondaryFlags |= 64;
                    }
                }

                targetTeamMask = secondaryFlags;

                minute += nodeTree[index][6];

                // The low two bits of field 3 add flag 256, which makes playback blink.
                if ((nodeTree[index][3] & 3) != 0)
                {
                    targetTeamMask |= 256;
                }

                // Both halves are zeroed before addActionFlags runs, so its ORs into this entry
                // survive the final ORs below.
                actionTable[entryOffset + 3] = 0;
                actionTable[entryOffset + 4] = 0;

                // Flag 8192 arms pendingFlag for the next type 3 or 9 action.
                if ((targetTeamMask & 8192) != 0)
                {
                    pendingFlag = true;
                }

                // Bit 4 of field 3 adds flag 268435456 (4096 in the high half) and stores the
                // pitch code index and playKind in field 7; addActionFlags looks for this data.
                if ((nodeTree[index][3] & 4) != 0)
                {
                    targetTeamMask |= 268435456;
                    actionTable[entryOffset + 7] = (short) (nodeTree[index][9] | (playKind << 8));
                }

                // 16777216 is moved off this entry. For a goal without 2097152 it goes, with
                // 33554432, onto the previous entry; otherwise it goes onto this entry, together
                // with only this entry's own 134217728 bit.
                if ((targetTeamMask & 16777216) != 0)
                {
                    targetTeamMask &= ~16777216;

                    if ((targetTeamMask & 12) != 0)
                    {
                        if ((targetTeamMask & 2097152) == 0)
                        {
                            addActionFlags(actionTable, actionCount, 33554432);
                        }
                    }
                    else
                    {
                        addActionFlags(actionTable, actionCount, targetTeamMask & 134217728);
                    }
                }

                // The high half goes in field 3 and the low half in field 4; nextAction joins them
                // again.
                actionTable[entryOffset + 3] |= targetTeamMask >> 16;
                actionTable[entryOffset + 4] |= (short) targetTeamMask;

                // player slots for the event
                if (nodeTree[index][10] >= 0)
                {
                    // Codes persist across entries, so a node without codes repeats the last ones
                    // in field 5.
                    lastActorCode = nodeTree[index][10];
                    playerSlot = chooseSlot(nodeTree[index][10] & 255, currentSide, actorFormation);
                }

                if (nodeTree[index][11] >= 0)
                {
                    lastTargetCode = nodeTree[index][11];
                    // This only reserves the target's slot in usedPlayers; the entry records the
                    // code, not the slot.
                    chooseSlot(nodeTree[index][11] & 255, currentSide ^ 1, opponentFormation);
                }

                actionTable[entryOffset + 5] |= lastActorCode & 255;
                actionTable[entryOffset + 5] |= (lastTargetCode & 255) << 8;

                // Side 1 plays the other way, so its ball position is mirrored; for example 30
                // becomes 70.
                if (currentSide == 1)
                {
                    actionTable[entryOffset + 2] = (short) (100 - actionTable[3 + (actionCount << 3) + 2]);
                }

                // In the shootout, simulateRound sets the kicking side itself.
                if (periodIndex != 4)
                {
                    if ((targetTeamMask & 64) != 0)
                    {
                        currentSide = 0;
                    }
                    else
                    {
                        if ((targetTeamMask & 128) != 0)
                        {
                            currentSide = 1;
                        }
                    }
                }

                // Default next start mask for this action type, from the config.
                int nextStartNode = actionCostFlags[2 * actionType];

                // Type 6 instead chooses among 32, 1024 and 2048.
                if (actionType == 6)
                {
                    int actorQuality = 0;

                    if (MatchSimulator.side == homeSide)
                    {
                        actorQuality = skillBonus[GameState.difficulty];
                    }

                    // lastBall above 80 gives 32, the same mask the shootout starts each kick
                    // with.
                    if (lastBall > 80)
                    {
                        nextStartNode = 32;
                    }
                    else if ((RandomSource.next() & 65535) % 100 < 60 + actorQuality)
                    {
                        // With probability 60 plus the bonus percent, the result is 1024, or 2048
                        // when the other side's lastTarget player has bit 0 of field 30 set (the
                        // bit a first booking sets).
                        byte otherSide = (byte) (MatchSimulator.side ^ 1);
                        nextStartNode = 1024;

                        if ((teamRows(otherSide)[GameState.lineups[otherSide == homeSide ? 0 : 1][lastTarget]][30] & 1) != 0)
                        {
                            nextStartNode = 2048;
                        }
                    }
                    else
                    {
                        // Otherwise the result is 2048 unless stage is 1 or matchInfo[5] is 0, in
                        // which case it is 1024.
                        if (stage != 1 && GameState.matchInfo[5] != 0)
                        {
                            nextStartNode = 2048;
                        }
                        else
                        {
                            nextStartNode = 1024;
                        }
                    }
                }

                // The odd config entries flag action types after which every reserved slot is
                // released.
                if ((actionCostFlags[2 * actionType + 1] & 1) != 0)
                {
                    clearUsed();
                }

                startNode = nextStartNode;

                // table full: close it from the first action of this call
                if (++actionCount >= 70)
                {
                    // The first entry of this call becomes a rebuild marker: 8192 in the high half
                    // is flag 536870912, and field 7 holds startBit, so playback calls
                    // prepareRound(1 << startBit) there. Minute and side rewind to that entry, and
                    // the count drops the rest of this call's entries.
                    int blockOffset = 3 + (startCount << 3);
                    actionTable[blockOffset + 3] = 8192;
                    actionTable[blockOffset + 4] = 0;
                    actionTable[blockOffset + 7] = startBit;
                    actionCount = (short) (startCount + 1);
                    minute = actionTable[blockOffset];
                    currentSide = actionTable[blockOffset + 6];
                    startNode = -1;
                    break;
                }
            }
            else
            {
                // A node without children yields -1, which ends the walk.
                index = nodeTree[index][2];
            }

            if (kindSteps > 0 && --kindSteps == 0 && periodIndex != 4)
            {
                playKind = 0;
            }
        }
        while (index >= 0);

        // The header is saved so that the next call continues from this minute and side.
        actionTable[0] = actionCount;

        actionTable[1] = minute;

        actionTable[2] = (short) currentSide;

        return startNode;
    }

    /**
     * Rebuilds the table from the current clock minute and side with a new start mask, and
     * restarts playback at entry 0. Each team's formation is byte 36 of its 88-byte team record,
     * which follows an 18-byte block header.
     */
    public static void prepareRound(int startNode)
    {
        byte team0Formation = GameState.records[GameState.firstTeamBlock][18 + 88 * GameState.firstTeamRecord + 36];
        byte team1Formation = GameState.records[GameState.secondTeamBlock][18 + 88 * GameState.secondTeamRecord + 36];
        actionTable = simulateRound(teamRows(0), teamRows(1), (short) periodOffset, startNode, (short) side, (short) GameState.legType, team0Formation, team1Formation);
        actionIndex = 0;
    }

    /**
     * Prepares a period. In the shootout it first builds the taker orders; then it resets clock
     * and shootout state, simulates the whole period into actionTable, resets ball and slot state
     * and switches to running. It always returns 0.
     */
    private static int initPeriod()
    {
        // penalties - set up the taker order
        if (periodIndex == 4)
        {
            // Takers come from lineup slot 10 downward, skipping players with a nonzero field 31;
            // after slot 0 the order restarts at 10, and nine takers are stored per side.
            int homeTaker = 10;
            int awayTaker = 10;

            for (int i = 0; i <= 8; i++)
            {
                byte player = GameState.lineups[0][homeTaker];

                while (GameState.homeSquad[player][31] != 0)
                {
                    homeTaker--;
                    player = GameState.lineups[0][homeTaker];
                }

                // Home takers go into the home side's row, since lineups[0] belongs to that side.
                takerOrder[homeSide][i] = (byte) homeTaker;

                if (homeTaker > 0)
                {
                    homeTaker--;
                }
                else
                {
                    homeTaker = 10;
                }

                player = GameState.lineups[1][awayTaker];

                while (GameState.awaySquad[player][31] != 0)
                {
                    awayTaker--;
                    player = GameState.lineups[1][awayTaker];
                }

                takerOrder[1 - homeSide][i] = (byte) awayTaker;

                if (awayTaker > 0)
                {
                    awayTaker--;
                }
                else
                {
                    awayTaker = 10;
                }
            }
        }

        // Both takers stay at slot 10 until a shootout entry loads the real ones.
        leftCode = 10;
        rightCode = 10;

        roundNumber = 0;
        side = 0;
        periodOffset = 0;
        roundStart = periodStarts[periodIndex];
        actionFlags = 0;
        int actionType = 0;
        byte team0Formation = GameState.records[GameState.firstTeamBlock][18 + 88 * GameState.firstTeamRecord + 36];
        byte team1Formation = GameState.records[GameState.secondTeamBlock][18 + 88 * GameState.secondTeamRecord + 36];

        // Period 0 starts with mask bit 19 plus bits chosen by matchInfo[5]: bit 27 for 0, bit 22
        // or bits 23 and 26 for 1 depending on GameState.roundCode, and bit 24 for 2 or 3.
        if (periodIndex == 0)
        {
            side = 0;
            actionType = 524288;

            switch (GameState.matchInfo[5])
            {
            case 0:
                actionType |= 134217728;
                break;

            case 1:
                switch (GameState.roundCode(true))
                {
                case 9:
                    actionType |= 4194304;
                    break;

                case 10:
                    actionType |= 8388608;
                    actionType |= 67108864;
                    break;
                }

                break;

            case 2:
            case 3:
                actionType |= 16777216;
                break;
            }
        }
        else
        {
            // Later periods start with mask 256.
            side = 1;
            actionType = 256;
        }

        // The starting side alternates: 0 in even periods and 1 in odd ones.
        actionTable = simulateRound(teamRows(0), teamRows(1), (short) 0, actionType, (short) (periodIndex % 2), (short) GameState.legType, team0Formation, team1Formation);
        FrameDecoder.drawEntryLists(teamRows(0), teamRows(1), 1);
        clearUsed();
        ballPosition = 50;
        targetBallPosition = 50;
        actionIndex = 0;

        // When mode 31 is current, the first entry is fetched at once.
        if (FrameDecoder.currentMode == 31)
        {
            nextAction();
            FrameDecoder.changeMode(31, false);
        }

        // Snapshot, for all 20 squad rows, of both counters that updateTiming increments.
        for (int i = 0; i < 20; i++)
        {
            playerStats[i][6] = playerStats[i][4];
            playerStats[i][7] = playerStats[i][5];
        }

        // Starts the action, idle and blink timers from now.
        advancePhase(2);
        return 0;
    }

    /**
     * Returns four ids read as big-endian shorts from bytes 80 to 87 of a team record in the given
     * block.
     */
    public static short[] readRoles(short block, short record)
    {
        short[] pdIds = new short[4];
        int recordOffset = 18 + record * 88;
        pdIds[0] = (short) ((GameState.records[block][recordOffset + 80] & 255) << 8 | (GameState.records[block][recordOffset + 80 + 1] & 255));
        pdIds[1] = (short) ((GameState.records[block][recordOffset + 82] & 255) << 8 | (GameState.records[block][recordOffset + 82 + 1] & 255));
        pdIds[2] = (short) ((GameState.records[block][recordOffset + 84] & 255) << 8 | (GameState.records[block][recordOffset + 84 + 1] & 255));
        pdIds[3] = (short) ((GameState.records[block][recordOffset + 86] & 255) << 8 | (GameState.records[block][recordOffset + 86 + 1] & 255));
        return pdIds;
    }

    /**
     * Reads the record count and records per block from block 0, allocates the squad and
     * per-record arrays, and gives away players the defaults 50 in field 32 and 100 in field 28.
     */
    public static void loadTables()
    {
        byte[] indexData = loadBlock(0);
        short numRecords = EventForwarder.readShortBE(indexData, 0);
        short recordSize = EventForwarder.readShortBE(indexData, 2);
        GameState.recordCount = numRecords;
        recordsPerBlock = recordSize;
        GameState.scratchPlayer = new byte[34];
        GameState.homeSquad = new byte[20][34];

        for (int i = 0; i < 20; i++)
        {
            for (int j = 0; j < 34; j++)
            {
                GameState.homeSquad[i][j] = 0;
            }
        }

        GameState.awaySquad = new byte[20][34];

        for (int i = 0; i < 20; i++)
        {
            GameState.awaySquad[i][32] = 50;
            GameState.awaySquad[i][28] = 100;
        }

        GameState.playerFlags = new byte[GameState.recordCount];
        GameState.squadGrid = new byte[20][20];
        GameState.playerValues = new short[GameState.recordCount];
        System.gc();
    }

    /**
     * Decodes up to 20 squad rows from the player ids stored at offset 40 of a team record, two
     * bytes each; a negative id leaves that row unchanged.
     */
    public static void loadPlayerRatings(byte[][] squad, byte[][] records, int block, int record)
    {
        int pdOffset = 18 + record * 88 + 40;

        for (int i = 0; i < 20; i++)
        {
            // Each player id is a record index that decodeRecord turns into a block and a
            // position.
            short pdId = EventForwarder.readShortBE(records[block], pdOffset);

            if (pdId >= 0)
            {
                squad[i] = decodeRecord(pdId, squad[i]);
            }

            pdOffset += 2;
        }
    }

    /**
     * Locates the record by index; for example, with 100 records per block, record 250 is the 51st
     * record of block 2. It then fills a 34-byte row: name bytes from 0, eight stats at 16 to 23
     * from four packed bytes, and four raw bytes at 24 to 27. Only the first 28 bytes of a reused
     * row are cleared, so fields 28 to 33 keep their values.
     */
    public static byte[] decodeRecord(int recordIndex, byte[] outputArray)
    {
        int blockIndex = recordIndex / recordsPerBlock;
        int indexInBlock = recordIndex % recordsPerBlock;
        byte[] tableData = loadBlock(blockIndex);
        int offset = 0;

        if (outputArray == null)
        {
            outputArray = new byte[34];
        }
        else
        {
            for (int i = 0; i < 28; i++)
            {
                outputArray[i] = 0;
            }
        }

        // Records in a block begin after a four-byte header.
        offset = 4;

        // skip the records before this one
        for (int i = 0; i < indexInBlock; i++)
        {
            // Each record is its length byte, then the number of name bytes given by the low five
            // bits, then eight data bytes.
            byte skipBytes = (byte) (tableData[offset++] & 255);
            int recordLength = skipBytes & 0x1F;
            recordLength += 8;
            offset += recordLength;
        }

        // The low five bits give the name length; bit 0x20 asks for a '.' after the first letter.
        int nameLength = tableData[offset++];
        int nameEnd = nameLength & 0x1F;
        boolean dotNext = false;

        // name, with an optional '.' after the first letter, words capitalised
        for (int i = 0; i < nameEnd; i++)
        {
            if (dotNext)
            {
                outputArray[i] = '.';
                // The inserted dot uses no source byte, so the loop runs one step longer.
                nameEnd++;
                dotNext = false;
            }
            else
            {
                outputArray[i] = tableData[offset++];

                if (i == 0 && outputArray[i] > 0 && (nameLength & 0x20) != 0)
                {
                    dotNext = true;
                }
                else if (i == 1 && outputArray[0] < 0 && (nameLength & 0x20) != 0)
                {
                    // A negative first byte delays the dot until after the second byte.
                    dotNext = true;
                }
            }

            // A lowercase ASCII letter at the start of the name, or after a space, dot or hyphen,
            // becomes uppercase.
            if (outputArray[i] >= 97 && outputArray[i] <= 122)
            {
                if (i == 0 || outputArray[i - 1] == 0x20 || outputArray[i - 1] == '.' || outputArray[i - 1] == '-')
                {
                    outputArray[i] -= 32;
                }
            }
        }

        // four bytes of two packed nibble stats each
        int packedValue = tableData[offset++] & 255;
        // Each nibble n gives (n + 5) * 5 + 2 minus the other nibble's low two bits, so values
        // range from 24 to 102; for example byte 0x3A yields 74 and 40.
        int lowNibble = packedValue & 0xF;
        int highNibble = (packedValue >> 4) & 0xF;
        outputArray[16] = (byte) ((lowNibble + 5) * 5 + 2 - (highNibble & 3));
        outputArray[17] = (byte) ((highNibble + 5) * 5 + 2 - (lowNibble & 3));
        packedValue = tableData[offset++] & 255;
        lowNibble = packedValue & 0xF;
        highNibble = (packedValue >> 4) & 0xF;
        outputArray[18] = (byte) ((lowNibble + 5) * 5 + 2 - (highNibble & 3));
        outputArray[19] = (byte) ((highNibble + 5) * 5 + 2 - (lowNibble & 3));
        packedValue = tableData[offset++] & 255;
        lowNibble = packedValue & 0xF;
        highNibble = (packedValue >> 4) & 0xF;
        outputArray[20] = (byte) ((lowNibble + 5) * 5 + 2 - (highNibble & 3));
        outputArray[21] = (byte) ((highNibble + 5) * 5 + 2 - (lowNibble & 3));
        packedValue = tableData[offset++] & 255;
        lowNibble = packedValue & 0xF;
        highNibble = (packedValue >> 4) & 0xF;
        outputArray[22] = (byte) ((lowNibble + 5) * 5 + 2 - (highNibble & 3));
        outputArray[23] = (byte) ((highNibble + 5) * 5 + 2 - (lowNibble & 3));
        outputArray[24] = tableData[offset++];
        outputArray[25] = tableData[offset++];
        // Shifted by GameState.seasonOffset.
        outputArray[26] = (byte) (tableData[offset++] + GameState.seasonOffset);
        outputArray[27] = tableData[offset];
        return outputArray;
    }

    /**
     * Keeps one block cached; a different index drops the previous data before reading /pd<n>.bin.
     */
    private static byte[] loadBlock(int blockIndex)
    {
        if (loadedBlock != blockIndex)
        {
            blockData = null;
            System.gc();
            loadedBlock = blockIndex;
            String logMsg = new StringBuffer().append("try to load /pd").append(blockIndex).append(".bin").toString();
            blockData = ResourceLoader.readResource(new StringBuffer().append("/pd").append(blockIndex).append(".bin").toString());
        }

        return blockData;
    }

    /**
     * Parses the config resource in a fixed order, each step starting where the previous one
     * ended: big-endian shorts, byte tables, three-byte values, then packed action entries. Any
     * change to the file layout must keep this order.
     */
    public static void loadConfig(String configFile)
    {
        int offset = 0;
        byte[] data = ResourceLoader.readResource(configFile);
        GameState.cupData = new short[3];

        for (int i = 0; i < 3; i++)
        {
            // Java evaluates the left operand first, so the first byte read is the high byte.
            GameState.cupData[i] = (short) (((data[offset++] & 255) << 8) | (data[offset++] & 255));
        }

        GameState.divisionData = new short[46];

        for (int i = 0; i < 46; i++)
        {
            GameState.divisionData[i] = (short) (((data[offset++] & 255) << 8) | (data[offset++] & 255));
        }

        GameState.tournamentTypes = new byte[3];
        offset = copyBytes(GameState.tournamentTypes, data, offset, 3);
        GameState.financeLimits = new byte[3];
        offset = copyBytes(GameState.financeLimits, data, offset, 3);
        GameState.continentSlots = new byte[12];
        offset = copyBytes(GameState.continentSlots, data, offset, 12);
        FrameDecoder.ordinalTable = new byte[10];
        offset = copyBytes(FrameDecoder.ordinalTable, data, offset, 10);
        GameState.valueTable = new int[64];

        for (int i = 0; i < 64; i++)
        {
            // Three bytes in low-to-high order; for example 10, 0, 1 gives 65546.
            GameState.valueTable[i] = (data[offset++] & 255) | ((data[offset++] & 255) << 8) | ((data[offset++] & 255) << 16);
            offset++; // skip the 4th byte
        }

        periodLengths = new byte[5];
        offset = copyBytes(periodLengths, data, offset, 5);
        periodStarts = new byte[5];
        offset = copyBytes(periodStarts, data, offset, 5);
        pitchCodes = new byte[54];
        offset = copyBytes(pitchCodes, data, offset, 54);
        GameState.positionCodes = new byte[11];
        offset = copyBytes(GameState.positionCodes, data, offset, 11);
        tacticTable = new byte[12][20];

        for (int i = 0; i < 12; i++)
        {
            for (int j = 0; j < 20; j++)
            {
                if (j < 11)
                {
                    tacticTable[i][j] = data[offset++];
                }
                else
                {
                    tacticTable[i][j] = 10;
                }
            }
        }

        GameState.formations = new byte[12][6];

        for (int i = 0; i < 12; i++)
        {
            offset = copyBytes(GameState.formations[i], data, offset, 6);
        }

        playerPositions = new byte[50][];

        for (int i = 0; i < 50; i++)
        {
            // Each list is stored as a count byte followed by its bytes.
            byte numEntries = data[offset++];
            playerPositions[i] = new byte[numEntries];
            offset = copyBytes(playerPositions[i], data, offset, numEntries);
        }

        actionCostFlags = new int[36];

        for (int i = 0; i < 18; i++)
        {
            // For example 0x80000020 gives next mask 32 with the clear flag set, and 0x00000400
            // gives mask 1024 with no flag.
            int value = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) | ((data[offset++] & 255) << 8) | (data[offset++] & 255);
            actionCostFlags[2 * i] = value & 0x7FFFFFFF; // mask out the top bit
            actionCostFlags[2 * i + 1] = (value >> 31) & 1;
        }

        System.gc();
    }

    /**
     * Copies count bytes starting at offset and returns the offset just past them, which the
     * parsers chain.
     */
    private static int copyBytes(byte[] outputArray, byte[] sourceArray, int offset, int count)
    {
        for (int i = 0; i < count; i++)
        {
            outputArray[i] = sourceArray[offset + i];
        }

        return offset + count;
    }

    /**
     * Keeps everything after the first byte of the resource as the string pool.
     */
    public static void loadTextData(String textFile)
    {
        byte[] rawData = ResourceLoader.readResource(textFile);
        stringPool = new byte[rawData.length - 1];
        System.arraycopy(rawData, 1, stringPool, 0, stringPool.length);
        System.gc();
    }

    /**
     * Skips recordNumber length-prefixed strings, each a length byte plus that many bytes; for
     * example lengths 3 and 5 put record 2 at 4 + 6 = 10.
     */
    public static int recordOffset(int recordNumber)
    {
        int pointer = 0;

        for (int i = 0; i < recordNumber; i++)
        {
            int recordLength = stringPool[pointer];
            pointer += recordLength + 1;
        }

        return pointer;
    }

    /**
     * Per-tick driver that eases the ball. In phase 2 it applies table entries whose minute
     * matches the clock, and advances the clock one minute when none is due and the slack has
     * passed. In phase 0 it plays the result sound once. It always returns 0.
     */
    public static int updateTiming()
    {
        long currentTime = GameController.lastTime;
        long timeLimit = timeLimits[FrameDecoder.langTable[3]];
        long timeSlackValue = timeSlack[FrameDecoder.langTable[3]];

        int actorCode = 0;
        int targetCode = 0;
        int actorSlot = 0;
        int targetSlot = 0;

        // Flags 4 or 8 mean the current entry is a goal, which is held on screen for 2000 ms.
        if ((actionFlags & 12) != 0)
        {
            timeLimit = 2000;
        }

        // Formations are read again on each tick because playback's chooseSlot calls need them.
        GameState.firstTeamFormation = GameState.records[GameState.firstTeamBlock][18 + 88 * GameState.firstTeamRecord + 36];
        GameState.secondTeamFormation = GameState.records[GameState.secondTeamBlock][18 + 88 * GameState.secondTeamRecord + 36];
        // Moves an eighth of the gap after adding 4 away from zero: ball 50 with target 80 moves
        // (30 + 4) >> 3 = 4 to 54, and target 20 moves (-34) >> 3 = -5. Upward moves stop within 3
        // of the target, since (3 + 4) >> 3 is 0.
        int distance = targetBallPosition - ballPosition;

        if (distance < 0)
        {
            distance -= 4;
        }
        else
        {
            distance += 4;
        }

        ballPosition += distance >> 3;

        boolean processed = false;

        switch (phase)
        {
        case 0:

            // One second after the period ends, plays sound 3 when the home side leads and 4
            // otherwise.
            if (matchRunning && !announced)
            {
                if (EventForwarder.timeDifference(currentTime, lastToggleTime) > 1000)
                {
                    if ((GameState.matchStats[0 + homeSide] - GameState.matchStats[0 + (1 - homeSide)]) > 0)
                    {
                        GameController.playSound(3);
                    }
                    else
                    {
                        GameController.playSound(4);
                    }

                    announced = true;
                }
            }

            break;

        case 2:

            do
            {
                // processed lets an extra-turn pass skip the wait.
                if (processed || EventForwarder.timeDifference(currentTime, lastActionTime) > timeLimit)
                {
                    if (nextAction() > 0)
                    {
                        // If an extra turn ended earlier in this pass, the fetched entry is
                        // returned to the table so it waits its normal delay.
                        if (processed && !extraTurn)
                        {
                            processed = false;
                            // put the action back for the next tick
                            actionIndex--;
                        }
                        else
                        {
                            FrameDecoder.changeMode(FrameDecoder.currentMode, false);

                            if (actionFlags > 0)
                            {
                                int flagsCopy = actionFlags;
                                // Slot codes stored during simulation are resolved afresh here, so
                                // the players shown can differ from those simulated.
                                actorCode = GameState.actorSlotCode(lastSlotCodes);
                                targetCode = GameState.targetSlotCode(lastSlotCodes);
                                actorSlot = chooseSlot(actorCode, side, side == 0 ? GameState.firstTeamFormation : GameState.secondTeamFormation);
                                targetSlot = chooseSlot(targetCode, side ^ 1, (side ^ 1) == 0 ? GameState.firstTeamFormation : GameState.secondTeamFormation);

                                // Flag 16777216 marks an entry that may show a highlight clip. The
                                // clip is chosen from the highlight kind flags and the stored
                                // zone, set-up slot, actor slot and kind.
                                if (HighlightPlayer.isUnlocked() && (flagsCopy & 16777216) != 0)
                                {
                                    int resultValue = 0;

                                    // resultValue is 1 outside the shootout when the period's
                                    // parity equals the side; for example side 1 in period 1.
                                    if (periodIndex != 4 && (periodIndex & 1) == side)
                                    {
                                        resultValue = 1;
                                    }

                                    int pickedClip = 0;

                                    if ((pickedClip = HighlightPlayer.pickEntry(flagsCopy & (134217728 | 33554432 | 67108864), attackZone, setUpSlot, actorSlot, playKind)) != 0)
                                    {
                                        int mirrored = 0;

                                        // A negative pick selects clip -pick - 1 mirrored; for
                                        // example -3 gives clip 2 mirrored.
                                        if (pickedClip > 0)
                                        {
                                            HighlightPlayer.clipIndex = pickedClip - 1;
                                        }
                                        else
                                        {
                                            HighlightPlayer.clipIndex = -pickedClip - 1;
                                            mirrored = 1;
                                        }

                                        // In the shootout, mirroring is random, and a pick below
                                        // 10 sets the other side's mode.
                                        if (periodIndex == 4)
                                        {
                                            int randomMirror = RandomSource.next() & 1;

                                            if (pickedClip < 10)
                                            {
                                                HighlightPlayer.setMode(side ^ 1, resultValue, randomMirror);
                                            }
                                            else
                                            {
                                                HighlightPlayer.setMode(side, resultValue, randomMirror);
                                            }
                                        }
                                        else
                                        {
                                            HighlightPlayer.setMode(side, resultValue, mirrored);
                                        }

                                        FrameDecoder.changeMode(42, false);
                                    }

                                    // Showing a highlight ends any extra turn and snaps the ball
                                    // to its target.
                                    extraTurn = false;
                                    ballPosition = targetBallPosition;
                                }

                                // Records the set-up context that later highlight picks read.
                                if ((flagsCopy & 268435456) != 0)
                                {
                                    attackZone = actionData & 255;
                                    playKind = ((actionData >> 8) & 255);
                                    setUpSlot = actorSlot;
                                }

                                // Flag 4194304, which addActionFlags puts on a set-up entry that
                                // has a clip, starts an extra turn when highlights are unlocked;
                                // 8388608 ends it.
                                if ((flagsCopy & 4194304) != 0)
                                {
                                    extraTurn = HighlightPlayer.isUnlocked();
                                }

                                if ((flagsCopy & 8388608) != 0)
                                {
                                    extraTurn = false;
                                }

                                // Flag 2, written on each period's closing entry, ends the period.
                                if ((flagsCopy & 2) != 0)
                                {
                                    // end of period
                                    advancePhase(0);

                                    if (extraTurn)
                                    {
                                        extraTurn = false;
                                    }
                                }

                                if ((flagsCopy & 4) != 0)
                                {
                                    // goal for team 0
                                    GameState.matchStats[0]++;
                                    // For side 0's goal the scorer is the actor in side 0's
                                    // lineup; 2097152 instead credits the target slot in the other
                                    // lineup.
                                    int ownGoalFlag = 0;
                                    byte scorer = 0;

                                    if (homeSide == 0)
                                    {
                                        scorer = GameState.lineups[0][actorSlot];
                                    }
                                    else
                                    {
                                        scorer = GameState.lineups[1][actorSlot];
                                    }

                                    // Only a home scorer gets +150 to fields 0 and 1, capped at
                                    // 1000, plus one in field 4.
                                    if ((flagsCopy & 2097152) == 0)
                                    {
                                        if (homeSide == 0)
                                        {
                                            playerStats[scorer][1] += 150;
                                            playerStats[scorer][0] += 150;
                                            playerStats[scorer][1] = (short) EventForwarder.min(playerStats[scorer][1], 1000);
                                            playerStats[scorer][0] = (short) EventForwarder.min(playerStats[scorer][0], 1000);
                                            playerStats[scorer][4]++;
                                        }
                                    }

                                    short scorerId = 0;

                                    // The id is read from the team's player list at offset 40, two
                                    // bytes per squad index, the same list loadPlayerRatings
                                    // reads.
                                    if ((flagsCopy & 2097152) == 0)
                                    {
                                        int rowIndex = 18 + GameState.firstTeamRecord * 88 + 40;
                                        scorerId = EventForwarder.readShortBE(GameState.records[GameState.firstTeamBlock], rowIndex + (scorer << 1));
                                    }
                                    else
                                    {
                                        int rowIndex = 18 + GameState.secondTeamRecord * 88 + 40;
                                        ownGoalFlag = 1;

                                        // The credited player comes from side 1's lineup, so its
                                        // index is looked up in the second team's list.
                                        if (1 == homeSide)
                                        {
                                            scorer = GameState.lineups[0][targetSlot];
                                        }
                                        else
                                        {
                                            scorer = GameState.lineups[1][targetSlot];
                                        }

                                        scorerId = EventForwarder.readShortBE(GameState.records[GameState.secondTeamBlock], rowIndex + (scorer << 1));
                                    }

                                    // param2 ends up as the side whose player list the id came
                                    // from; the shootout logs every goal at roundStart.
                                    if (periodIndex == 4)
                                    {
                                        appendRecord(0, scorerId, ownGoalFlag, roundStart);
                                    }
                                    else
                                    {
                                        appendRecord(0, scorerId, ownGoalFlag, roundStart + periodOffset);
                                    }

                                    GameController.vibrate();

                                    if (!extraTurn)
                                    {
                                        GameController.playSound(3);
                                    }
                                }

                                if ((flagsCopy & 8) != 0)
                                {
                                    // goal for team 1
                                    GameState.matchStats[1]++;
                                    // Mirror of the side 0 case, for side 1's goal.
                                    int ownGoalFlag = 1;
                                    byte scorer = 0;

                                    if (1 == homeSide)
                                    {
                                        scorer = GameState.lineups[0][actorSlot];
                                    }
                                    else
                                    {
                                        scorer = GameState.lineups[1][actorSlot];
                                    }

                                    if ((flagsCopy & 2097152) == 0)
                                    {
                                        if (1 == homeSide)
                                        {
                                            playerStats[scorer][1] += 150;
                                            playerStats[scorer][0] += 150;
                                            playerStats[scorer][1] = (short) EventForwarder.min(playerStats[scorer][1], 1000);
                                            playerStats[scorer][0] = (short) EventForwarder.min(playerStats[scorer][0], 1000);
                                            playerStats[scorer][4]++;
                                        }
                                    }

                                    short scorerId = 0;

                                    if ((flagsCopy & 2097152) == 0)
                                    {
                                        int rowIndex = 18 + GameState.secondTeamRecord * 88 + 40;
                                        scorerId = EventForwarder.readShortBE(GameState.records[GameState.secondTeamBlock], rowIndex + (scorer << 1));
                                    }
                                    else
                                    {
                                        int rowIndex = 18 + GameState.firstTeamRecord * 88 + 40;
                                        ownGoalFlag = 0;

                                        if (homeSide == 0)
                                        {
                                            scorer = GameState.lineups[0][targetSlot];
                                        }
                                        else
                                        {
                                            scorer = GameState.lineups[1][targetSlot];
                                        }

                                        scorerId = EventForwarder.readShortBE(GameState.records[GameState.firstTeamBlock], rowIndex + (scorer << 1));
                                    }

                                    if (periodIndex == 4)
                                    {
                                        appendRecord(0, scorerId, ownGoalFlag, roundStart);
                                    }
                                    else
                                    {
                                        appendRecord(0, scorerId, ownGoalFlag, roundStart + periodOffset);
                                    }

                                    GameController.vibrate();

                                    if (!extraTurn)
                                    {
                                        GameController.playSound(3);
                                    }
                                }

                                // matchStats counters come in pairs indexed by side; some go to
                                // the acting side and some to the other side.
                                if ((flagsCopy & 8192) != 0)
                                {
                                    GameState.matchStats[2 + side]++;
                                }

                                if ((flagsCopy & 2048) != 0)
                                {
                                    GameState.matchStats[4 + side]++;
                                }

                                if ((flagsCopy & 32768) != 0)
                                {
                                    if (!extraTurn)
                                    {
                                        GameController.playSound(1);
                                    }

                                    GameState.matchStats[18 + side]++;
                                }

                                if ((flagsCopy & 512) != 0)
                                {
                                    GameState.matchStats[8 + (side ^ 1)]++;
                                }

                                // Remembers the target slot so that a booking in a later entry
                                // names the same player.
                                if ((flagsCopy & 65536) != 0)
                                {
                                    lastTarget = targetSlot;
                                }

                                // A booking for the other side's lastTarget player: home players
                                // lose 150 from fields 0 and 1, not below 400, and gain one in
                                // field 5.
                                if ((flagsCopy & 131072) != 0)
                                {
                                    byte bookedSide = (byte) (side ^ 1);
                                    byte player;

                                    if (bookedSide == homeSide)
                                    {
                                        player = GameState.lineups[0][lastTarget];
                                    }
                                    else
                                    {
                                        player = GameState.lineups[1][lastTarget];
                                    }

                                    if (bookedSide == homeSide)
                                    {
                                        playerStats[player][1] -= 150;
                                        playerStats[player][0] -= 150;
                                        playerStats[player][1] = (short) EventForwarder.max(playerStats[player][1], 400);
                                        playerStats[player][0] = (short) EventForwarder.max(playerStats[player][0], 400);
                                        playerStats[player][5]++;
                                    }

                                    byte block;
                                    byte record;

                                    if (bookedSide == 0)
                                    {
                                        block = GameState.firstTeamBlock;
                                        record = GameState.firstTeamRecord;
                                    }
                                    else
                                    {
                                        block = GameState.secondTeamBlock;
                                        record = GameState.secondTeamRecord;
                                    }

                                    // A second booking, detected by bit 0 of field 30, sets fields
                                    // 30 and 31 to 4 and logs record type 2. A nonzero field 31
                                    // makes chooseSlot and the shootout taker order skip the
                                    // player. A first booking only sets bit 0 and logs type 1.
                                    if ((teamRows(bookedSide)[player][30] & 1) != 0)
                                    {
                                        teamRows(bookedSide)[player][30] = 4;
                                        teamRows(bookedSide)[player][31] = 4;
                                        appendRecord(2, GameState.playerId(block, record, lastTarget), bookedSide, roundStart + periodOffset);
                                    }
                                    else
                                    {
                                        teamRows(bookedSide)[player][30] |= 1;
                                        appendRecord(1, GameState.playerId(block, record, lastTarget), bookedSide, roundStart + periodOffset);
                                    }
                                }

                                // Flag 262144 goes straight to the type 2 outcome.
                                if ((flagsCopy & 262144) != 0)
                                {
                                    byte bookedSide = (byte) (side ^ 1);
                                    byte player;

                                    if (bookedSide == homeSide)
                                    {
                                        player = GameState.lineups[0][lastTarget];
                                    }
                                    else
                                    {
                                        player = GameState.lineups[1][lastTarget];
                                    }

                                    byte block;
                                    byte record;

                                    if (bookedSide == 0)
                                    {
                                        block = GameState.firstTeamBlock;
                                        record = GameState.firstTeamRecord;
                                    }
                                    else
                                    {
                                        block = GameState.secondTeamBlock;
                                        record = GameState.secondTeamRecord;
                                    }

                                    teamRows(bookedSide)[player][30] |= 4;
                                    teamRows(bookedSide)[player][31] = 4;
                                    appendRecord(2, GameState.playerId(block, record, lastTarget), bookedSide, roundStart + periodOffset);
                                }

                                if ((flagsCopy & 16384) != 0)
                                {
                                    if (!extraTurn)
                                    {
                                        GameController.playSound(1);
                                    }

                                    // Counted for the side opposite the entry's side.
                                    GameState.matchStats[6 + (side ^ 1)]++;
                                }

                                if ((flagsCopy & 4096) != 0)
                                {
                                    GameState.matchStats[10 + side]++;
                                }

                                // Flag 524288 releases every reserved slot.
                                if ((flagsCopy & 524288) != 0)
                                {
                                    clearUsed();
                                }

                                // Shootout entries carry both takers' slots in actionData.
                                if ((flagsCopy & 1048576) != 0)
                                {
                                    leftCode = (byte) actionData;
                                    rightCode = (byte) (actionData >> 8);
                                }

                                if ((flagsCopy & 536870912) != 0)
                                {
                                    // rebuild the action table
                                    String logMsg = new StringBuffer().append("**** Recalculate match table ").append(actionData).toString();
                                    // Rebuild marker written when the table filled: the period is
                                    // resimulated from 1 << actionData at the current minute, and
                                    // the new table's first entry, which is at this minute, is
                                    // played at once.
                                    prepareRound(1 << actionData);
                                    nextAction();
                                }
                            }

                            lastActionTime = currentTime;

                            if (extraTurn)
                            {
                                processed = true;
                            }
                        }
                    }
                    else
                    {
                        // With no entry at this minute, the clock advances a minute once the slack
                        // has passed, or at once during an extra turn.
                        if (processed || EventForwarder.timeDifference(currentTime, lastCheckTime) > timeSlackValue)
                        {
                            // idle tick
                            recordIdleTime();
                            periodOffset++;
                            lastCheckTime = currentTime;
                        }
                    }
                }
            }
            while (processed || extraTurn);

            if ((actionFlags & 256) != 0)
            {
                if (EventForwarder.timeDifference(currentTime, lastToggleTime) > 300)
                {
                    blinkOn ^= 1;
                    lastToggleTime = currentTime;
                }
            }
            else
            {
                blinkOn = 0;
            }

            if (periodIndex == 4)
            {
                // The shootout clock stays at the period start.
                FrameDecoder.slotValues[7] = roundStart;
            }
            else
            {
                FrameDecoder.slotValues[7] = roundStart + periodOffset;
            }

            FrameDecoder.writeInt(FrameDecoder.slotValues[7], 27);
            break;
        }

        return 0;
    }

    /**
     * Loads the entry at actionIndex only if its minute equals periodOffset. It unpacks flags,
     * side, slot codes and data into the statics, advances actionIndex and returns 1; otherwise it
     * returns 0 and changes nothing.
     */
    private static int nextAction()
    {
        int nextIndex = actionIndex;

        if (actionIndex < tableBuffer[0] && actionTable[3 + (nextIndex << 3)] == periodOffset)
        {
            lastValue = actionTable[3 + ((nextIndex << 3) + 1)];
            targetBallPosition = actionTable[3 + ((nextIndex << 3) + 2)];
            actionFlags = ((actionTable[3 + ((nextIndex << 3) + 3)] & 65535) << 16) | (actionTable[3 + ((nextIndex << 3) + 4)] & 65535);
            side = (byte) actionTable[3 + ((nextIndex << 3) + 6)];
            lastSlotCodes = actionTable[3 + ((nextIndex << 3) + 5)];
            actionData = actionTable[3 + ((nextIndex << 3) + 7)];
            actionIndex++;
            return 1;
        }

        return 0;
    }

    /**
     * Counts one idle minute for the entry's side in one of three ball zones (below 33, below 66,
     * the rest) and updates home starters whose field 31 is 0. Field 0 moves a ninetieth of its
     * gap toward field 1 in 8.8 fixed point: 500 toward 680 becomes (128000 + 46080 / 90) >> 8 =
     * 502. Field 2 drops by 86 minus half of stat 23, so by 56 for stat 60.
     */
    private static void recordIdleTime()
    {
        if (ballPosition < 33)
        {
            GameState.matchStats[12 + side]++;
        }
        else
        {
            if (ballPosition < 66)
            {
                GameState.matchStats[14 + side]++;
            }
            else
            {
                GameState.matchStats[16 + side]++;
            }
        }

        for (int i = 0; i < 11; i++)
        {
            byte indexOfPlayer = GameState.lineups[0][i];

            if (GameState.homeSquad[indexOfPlayer][31] == 0)
            {
                playerStats[indexOfPlayer][0] = (short) ((playerStats[indexOfPlayer][0] << 8) + (((playerStats[indexOfPlayer][1] - playerStats[indexOfPlayer][0]) << 8)) / 90 >> 8);
                playerStats[indexOfPlayer][2] -= 86 - (GameState.homeSquad[indexOfPlayer][23] >> 1);
            }
        }
    }

    /**
     * Sets the phase and does its entry work. Phase 1 increments periodIndex and calls initPeriod,
     * which moves on to 2; phase 0 ends the period and records results; phase 2 restarts the
     * timers. It always returns 0.
     */
    public static int advancePhase(int nextPhase)
    {
        phase = nextPhase;

        switch (nextPhase)
        {
        case 1:
            String logMsg = new StringBuffer().append("Begin period ").append(periodIndex + 1).toString();
            periodIndex++;
            GameController.playSound(1);
            initPeriod();
            break;

        case 0:
            GameController.playSound(2);
            FrameDecoder.changeMode(31, false);
            handleMatchState(periodIndex);
            announced = false;
            lastToggleTime = GameController.lastTime;
            break;

        case 2:
            lastActionTime = GameController.lastTime;
            lastCheckTime = lastActionTime;
            lastToggleTime = lastActionTime;
            break;
        }

        return 0;
    }

    /**
     * Called with the period just finished. Outcomes are recorded only at stage 0, by
     * matchInfo[5]: 1 through recordLeagueResult, 2 and 3 through the two cup checks, 0 in the
     * friendlies table. matchRunning becomes true after periods that can end the match, and false
     * again where a tie of kind 2 or 3 is still level.
     */
    public static int handleMatchState(int matchState)
    {
        matchRunning = false;

        switch (matchState)
        {
        case 0:

            // Modes 30 to 32 are remembered as pausedMode.
            if ((FrameDecoder.currentMode == 32) || (FrameDecoder.currentMode == 31) || (FrameDecoder.currentMode == 30))
            {
                FrameDecoder.pausedMode = FrameDecoder.currentMode;
            }

            if (stage == 0)
            {
                if (GameState.matchInfo[5] == 1)
                {
                    GameState.recordLeagueResult((short) GameState.opponentTeamId, false);
                }
                else
                {
                    if (GameState.matchInfo[5] == 2)
                    {
                        if (GameState.isCupTie((short) GameState.ownTeamId, (short) GameState.opponentTeamId, GameState.cupRound))
                        {
                            String logMsg = new StringBuffer().append("Cup: ").append(GameState.cupRound).append(" ").append(GameState.cupIndex).toString();
                            GameState.recordCupResult(0, false, 0);
                        }
                    }
                    else
                    {
                        if (GameState.matchInfo[5] == 3)
                        {
                            if (GameState.isLeagueCupTie((short) GameState.ownTeamId, (short) GameState.opponentTeamId, GameState.leagueCupRound))
                            {
                                GameState.recordCupResult(1, false, 0);
                            }
                        }
                        else
                        {
                            if (GameState.matchInfo[5] == 0)
                            {
                                // After period 0, the first friendly whose day compares as 1 with
                                // the current day gets the score; after period 1, exact day
                                // equality is required.
                                for (int i = 0; i < 3; i++)
                                {
                                    if (GameState.compareDay(GameState.friendlies[i][2], GameState.currentDay) == 1)
                                    {
                                        GameState.friendlies[i][3] = (short) GameState.matchStats[0];
                                        GameState.friendlies[i][4] = (short) GameState.matchStats[1];
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            break;

        case 1:
            matchRunning = true;

            if (stage == 0)
            {
                if ((FrameDecoder.currentMode == 32) || (FrameDecoder.currentMode == 31) || (FrameDecoder.currentMode == 30))
                {
                    FrameDecoder.pausedMode = FrameDecoder.currentMode;
                }

                if (GameState.matchInfo[5] == 1)
                {
                    GameState.recordLeagueResult((short) GameState.opponentTeamId, true);
                }
                else
                {
                    if (GameState.matchInfo[5] == 2)
                    {
                        String logMsg2 = new StringBuffer().append("Cup: ").append(GameState.cupRound).append(" ").append(GameState.cupIndex).toString();

                        if (GameState.isCupTie((short) GameState.ownTeamId, (short) GameState.opponentTeamId, GameState.cupRound))
                        {
                            GameState.recordCupResult(0, true, 0);

                            // The cup round advances only on a decisive score; a level score
                            // leaves matchRunning false.
                            if (GameState.matchStats[0] != GameState.matchStats[1])
                            {
                                GameState.setCupRound(++GameState.cupRound);
                            }
                        }

                        if (GameState.matchStats[0] == GameState.matchStats[1])
                        {
                            matchRunning = false;
                        }
                    }
                    else
                    {
                        if (GameState.matchInfo[5] == 3)
                        {
                            if (GameState.isLeagueCupTie((short) GameState.ownTeamId, (short) GameState.opponentTeamId, GameState.leagueCupRound))
                            {
                                GameState.recordCupResult(1, true, 0);

                                if (GameState.matchStats[0] != GameState.matchStats[1])
                                {
                                    GameState.setLeagueCupRound(++GameState.leagueCupRound);
                                }
                            }

                            if (GameState.matchStats[0] == GameState.matchStats[1])
                            {
                                matchRunning = false;
                            }
                        }
                        else
                        {
                            if (GameState.matchInfo[5] == 0)
                            {
                                for (int i = 0; i < 3; i++)
                                {
                                    if (GameState.friendlies[i][2] == GameState.currentDay)
                                    {
                                        GameState.friendlies[i][3] = (short) GameState.matchStats[0];
                                        GameState.friendlies[i][4] = (short) GameState.matchStats[1];
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (stage == 2)
                {
                    if ((GameState.matchInfo[5] == 2) || (GameState.matchInfo[5] == 3))
                    {
                        if (GameState.matchStats[0] == GameState.matchStats[1])
                        {
                            matchRunning = false;
                        }
                    }
                }
            }

            break;

        case 2:

            if (stage == 0)
            {
                if (GameState.matchInfo[5] == 3)
                {
                    GameState.recordCupResult(1, false, 2);
                }

                if (GameState.matchInfo[5] == 2)
                {
                    GameState.recordCupResult(0, false, 2);
                }
            }

            break;

        // After period 3, the round advances only when the score is not level.
        case 3:
            matchRunning = true;

            if (stage == 0)
            {
                if (GameState.matchInfo[5] == 3)
                {
                    GameState.recordCupResult(1, true, 2);
                }

                if (GameState.matchInfo[5] == 2)
                {
                    GameState.recordCupResult(0, true, 2);
                }
            }

            if (GameState.matchStats[0] != GameState.matchStats[1])
            {
                if (stage == 0)
                {
                    if (GameState.matchInfo[5] == 3)
                    {
                        GameState.setLeagueCupRound(++GameState.leagueCupRound);
                    }

                    if (GameState.matchInfo[5] == 2)
                    {
                        GameState.setCupRound(++GameState.cupRound);
                    }
                }

                break;
            }
            else
            {
                matchRunning = false;
            }

            break;

        // After the shootout, the round always advances.
        case 4:
            matchRunning = true;

            if (stage == 0)
            {
                if (GameState.matchInfo[5] == 3)
                {
                    GameState.recordCupResult(1, true, 2);
                    GameState.setLeagueCupRound(++GameState.leagueCupRound);
                }

                if (GameState.matchInfo[5] == 2)
                {
                    GameState.recordCupResult(0, true, 2);
                    GameState.setCupRound(++GameState.cupRound);
                }
            }

            break;
        }

        return 0;
    }

    /**
     * Averages four stats, each times 10, chosen by the player's natural position, and scales the
     * result down when slotPosition differs. For example, position 1 with stats 70, 60, 80 and 50
     * gives 650, or 325 in slot 3. Positions outside 0 to 3 rate 0.
     */
    public static int rateInPosition(byte[] player, int slotPosition)
    {
        int position = GameState.playerPosition(player);
        int defenseStrength = 0;

        switch (position)
        {
        case 0:
            defenseStrength = player[17] * 10 + player[18] * 10 + player[16] * 10 + player[19] * 10;
            defenseStrength /= 4;

            // A position-0 player loses a quarter of the rating in any other slot.
            if (slotPosition != 0)
            {
                defenseStrength = (defenseStrength * 3) / 4;
            }

            break;

        case 1:
            defenseStrength = player[22] * 10 + player[19] * 10 + player[17] * 10 + player[18] * 10;
            defenseStrength /= 4;

            if (slotPosition == 0)
            {
                defenseStrength = (defenseStrength * 3) / 4;
            }
            else if (slotPosition == 2)
            {
                defenseStrength = (defenseStrength * 3) / 4;
            }
            else if (slotPosition == 3)
            {
                defenseStrength = (defenseStrength << 1) / 4;
            }

            break;

        case 2:
            defenseStrength = player[18] * 10 + player[19] * 10 + player[21] * 10 + player[20] * 10;
            defenseStrength /= 4;

            if (slotPosition == 0)
            {
                defenseStrength = (defenseStrength << 1) / 4;
            }
            else if (slotPosition == 1)
            {
                defenseStrength = (defenseStrength * 3) / 4;
            }
            else if (slotPosition == 3)
            {
                defenseStrength = (defenseStrength * 3) / 4;
            }

            break;

        case 3:
            defenseStrength = player[22] * 10 + player[16] * 10 + player[21] * 10 + player[20] * 10;
            defenseStrength /= 4;

            if (slotPosition == 0)
            {
                defenseStrength = defenseStrength / 4;
            }
            else if (slotPosition == 1)
            {
                defenseStrength = (defenseStrength << 1) / 4;
            }
            else if (slotPosition == 2)
            {
                defenseStrength = (defenseStrength * 9) / 10;
            }

            break;

        default:
            break;
        }

        return defenseStrength;
    }

    /**
     * Marks all 50 codes of both sides free.
     */
    private static void clearUsed()
    {
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 50; j++)
            {
                usedPlayers[i][j] = -1;
            }
        }
    }

    /**
     * True when no code of that team currently holds the given lineup slot.
     */
    private static boolean isSlotFree(int slot, int team)
    {
        for (int i = 0; i < 50; i++)
        {
            if (usedPlayers[team][i] == slot)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the lineup slot for a slot code (0 keeper, then defence, midfield and attack in
     * order) and records it in usedPlayers, or returns -1 when no available player is free. An
     * earlier pick for the same code is reused while its player is still available, so one event
     * chain keeps the same players until slots are cleared.
     */
    public static int chooseSlot(int slotCode, int side, int formation)
    {
        int result = -1;
        byte defenders = 0;
        int midfielders = 0;
        int forwards = 0;

        byte lineCount = GameState.formations[formation][0];
        byte[] lineup = GameState.lineups[0];

        if (side != homeSide)
        {
            lineup = GameState.lineups[1];
        }

        // reuse the slot already chosen for this role while that player is still available
        if ((usedPlayers[side][slotCode] != -1) && (slotCode < 41))
        {
            // Codes 41 and above are worked out again on every call.
            byte player = lineup[usedPlayers[side][slotCode]];

            // A nonzero field 31 marks a player who can no longer be chosen.
            if (teamRows(side)[player][31] == 0)
            {
                return usedPlayers[side][slotCode];
            }
        }

        if (lineCount == 3)
        {
            defenders = GameState.formations[formation][1];
            midfielders = GameState.formations[formation][2];
            forwards = GameState.formations[formation][3];
        }
        else
        {
            if (lineCount == 4)
            {
                defenders = GameState.formations[formation][1];
                midfielders = GameState.formations[formation][2];
                forwards = GameState.formations[formation][3] + GameState.formations[formation][4];
            }
            else
            {
                if (lineCount == 5)
                {
                    defenders = GameState.formations[formation][1];
                    midfielders = GameState.formations[formation][2] + GameState.formations[formation][3] + GameState.formations[formation][4];
                    forwards = GameState.formations[formation][5];
                }
            }
        }

        // Code 41 reuses lastTarget; codes 48 and 49 take FrameDecoder values directly.
        if (slotCode == 41)
        {
            result = lastTarget;
        }
        else
        {
            if (slotCode == 48)
            {
                result = FrameDecoder.frame;
            }
            else
            {
                if (slotCode == 49)
                {
                    result = FrameDecoder.optionLevel;
                }
                else
                {
                    switch (slotCodeLines[slotCode])
                    {
                    case 0:
                        result = 0;
                        break;

                    case 1:

                        // A random start inside the line, then a wrap-around scan; for example,
                        // with 4 defenders and start 2, the order is slots 3, 4, 1, 2.
                        int startIndex = (RandomSource.next() & 65535) % defenders;

                        for (int i = 0; i < defenders; i++)
                        {
                            int slot = 1 + ((startIndex + i) % defenders);

                            if (isSlotFree(slot, side))
                            {
                                byte candidate = lineup[slot];

                                if (teamRows(side)[candidate][31] == 0)
                                {
                                    result = slot;
                                    break;
                                }
                            }
                        }

                        break;

                    case 2:
                        startIndex = (RandomSource.next() & 65535) % midfielders;

                        for (int i = 0; i < midfielders; i++)
                        {
                            // Midfield slots follow the defenders; for example slots 5 to 8 in a
                            // 4-4-2.
                            int slot = 1 + defenders + (startIndex + i) % midfielders;

                            if (isSlotFree(slot, side))
                            {
                                byte candidate = lineup[slot];

                                if (teamRows(side)[candidate][31] == 0)
                                {
                                    result = slot;
                                    break;
                                }
                            }
                        }

                        break;

                    case 3:
                        startIndex = (RandomSource.next() & 65535) % forwards;

                        for (int i = 0; i < forwards; i++)
                        {
                            int slot = 1 + defenders + midfielders + (startIndex + i) % forwards;

                            if (isSlotFree(slot, side))
                            {
                                byte candidate = lineup[slot];

                                if (teamRows(side)[candidate][31] == 0)
                                {
                                    result = slot;
                                    break;
                                }
                            }
                        }

                        break;

                    case 5:

                        if (periodIndex == 4)
                        {
                            // penalties
                            result = (side == 0) ? (int) leftCode : (int) rightCode;
                        }
                        else
                        {
                            // Outside the shootout, the team record and teamRoles[side][2] give
                            // the set-piece slot.
                            if (side == 0)
                            {
                                result = GameState.setPieceSlot(GameState.firstTeamBlock, GameState.firstTeamRecord, teamRoles[side][2]);
                            }
                            else
                            {
                                result = GameState.setPieceSlot(GameState.secondTeamBlock, GameState.secondTeamRecord, teamRoles[side][2]);
                            }
                        }

                        break;
                    }
                }
            }
        }

        if (result < 0)
        {
            // fall back to any free outfield slot
            int startIndex = (RandomSource.next() & 65535) % 10;

            // Scans all ten outfield slots from a random start; the keeper in slot 0 is never a
            // fallback.
            for (int i = 1; i < 11; i++)
            {
                int slot = 1 + ((startIndex + i) % 10);

                if (isSlotFree(slot, side))
                {
                    byte candidate = lineup[slot];

                    if (teamRows(side)[candidate][31] == 0)
                    {
                        result = slot;
                        break;
                    }
                }
            }
        }

        if (result < 0)
        {
            String logMsg = new StringBuffer().append("error no players could be found for ").append(slotCode).append("  ARRRRGGGGHHHH!").toString();
        }

        // Storing -1 leaves the code marked free.
        usedPlayers[side][slotCode] = (byte) result;
        return result;
    }

    /**
     * The home side gets homeSquad; any other id gets awaySquad.
     */
    public static byte[][] teamRows(int id)
    {
        if (homeSide == id)
        {
            return GameState.homeSquad;
        }

        return GameState.awaySquad;
    }

    /**
     * Adds highlight flags to an entry and marks the set-up entry that led to it. With 33554432
     * the previous entry is flagged, otherwise the given one, and either way it gains 16777216.
     * The look-back reaches only entries written by the current playAction call.
     */
    private static void addActionFlags(short[] actionTable, short entryIndex, int actionFlags)
    {
        int tableIdx = 3 + (entryIndex << 3);

        if ((actionFlags & 33554432) != 0)
        {
            tableIdx -= 8;
        }

        // The flags are shifted into the high half, so only bits 16 and up take effect; 16777216
        // becomes 256 there.
        actionTable[tableIdx + 3] |= (actionFlags | 16777216) >> 16;
        // Actor code of the flagged entry, passed on as the finisher.
        int finisherCode = actionTable[tableIdx + 5] & 255;
        boolean blinkAdded = false;
        boolean blinkPost = false;

        // look back for the nearest earlier entry flagged 4096
        while (tableIdx > limitIndex)
        {
            tableIdx -= 8;

            // 4096 in the high half is flag 268435456, written on entries that store zone and kind
            // in field 7.
            if ((actionTable[tableIdx + 3] & 4096) == 0)
            {
                continue;
            }

            // No clip means stop without marking. With a clip, 64 in the high half is 4194304,
            // which starts an extra turn at that entry during playback.
            if (HighlightPlayer.pickEntry(actionFlags, actionTable[tableIdx + 7] & 255, actionTable[tableIdx + 5] & 255, finisherCode, (actionTable[tableIdx + 7] >> 8) & 255) == 0)
            {
                blinkPost = true;
            }
            else
            {
                actionTable[tableIdx + 3] |= 64;
                blinkAdded = true;
            }

            break;
        }

        // With no set-up entry found, the entry two before is tried instead, clamped to this
        // call's first entry, and it gains both flags when a clip exists.
        if (!blinkAdded && !blinkPost)
        {
            tableIdx = 3 + ((entryIndex - 2) << 3);

            if (tableIdx < limitIndex)
            {
                tableIdx = limitIndex;
            }

            if (HighlightPlayer.pickEntry(actionFlags, actionTable[tableIdx + 7] & 255, actionTable[tableIdx + 5] & 255, finisherCode, (actionTable[tableIdx + 7] >> 8) & 255) != 0)
            {
                actionTable[tableIdx + 3] |= 4096 | 64;
            }
        }
    }
}
