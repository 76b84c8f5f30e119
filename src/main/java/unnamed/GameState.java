package unnamed;

/*
 * The club and career model that every match and screen rests on: the league and club database
 * (records, from /leagueandteamdata.bin), the current match as MatchSimulator plays it, the
 * season's calendar (friendlies, league rounds, two cups), the career state machine (setMode,
 * update) and saving and restoring the career through FrameDecoder's RMS chunks.
 *
 * Terms: a block is a league, records[block]; a record is a club inside it, at
 * 18 + 88 * record; a player id indexes /pdN.bin (MatchSimulator.decodeRecord). A packed day is
 * (year - 2000) << 9 | month << 5 | day of month. A fixture row is a short[10]:
 * [0]/[1] records of the home and away club, [2] day, [3]/[4] goals (-1 = not played),
 * [5] attendance / 1000, [6]/[7] blocks of the two clubs (EMPTY = not known yet, then [0]/[1]
 * number the tie whose winner comes), [8] match type, [9] -1 while the result is not final,
 * else how it ended (0 in normal time, 2 after extra time or penalties).
 * Match types: 0 friendly, 1 league, 2 cup, 3 league cup, 4 quick match.
 */
final class GameState
{
    // ---- database (/leagueandteamdata.bin) ----

    /** League blocks: 0..15 name, 16 club count, then 88-byte club records from byte 18. */
    public static byte[][] records;
    /** Number of leagues; as a block index it means "no club". */
    public static byte teamCount;
    /** Leagues offered when picking clubs for a quick match. */
    public static byte selectableTeams;
    /** Block of a club not known yet (a cup tie waiting for a winner). */
    public static final byte EMPTY = -1;
    public static byte defaultBlock;
    public static byte defaultRecord;
    /** Challenges, 6 bytes each: first block, first record, second block, second record, ownBlock of the human (0 first), match type. */
    public static byte[] layoutValues;

    // ---- clubs in play ----

    /** The manager's club. */
    public static byte ownBlock;
    public static byte ownRecord;
    /** The club being browsed. */
    public static byte browsedBlock;
    public static byte browsedRecord;
    /** The two clubs picked for a quick match or a challenge, and the challenge's match type. */
    public static byte firstTeam;
    public static byte firstIndex;
    public static byte secondTeam;
    public static byte secondIndex;
    public static byte optionLevel;

    // ---- the current match ----

    /** [0] 2 (a match), [1] 0, [2] day, [3]/[4] records, [5] match type, [6]/[7] blocks; ownBlock 0 is [6]/[3]. */
    public static short[] matchInfo = new short[8];
    public static byte firstTeamBlock;
    public static byte firstTeamRecord;
    public static byte secondTeamBlock;
    public static byte secondTeamRecord;
    /** Formations (club byte 36) of sides 0 and 1, refreshed by MatchSimulator.updateTiming. */
    public static byte firstTeamFormation;
    public static byte secondTeamFormation;
    /** Match type for the simulator: 2 and 3 are ties that need a winner. */
    public static int legType;
    /** Packed clubs (block | record << 8) of the manager and of his opponent in this match. */
    public static int ownTeamId;
    public static int opponentTeamId;
    /** Per ownBlock (index base + ownBlock): goals 0, shots 2, on target 4, fouls 6, cards 8, corners 10, ball in thirds 12..17, offsides 18. */
    public static byte[] matchStats = new byte[20];
    /** Lineup slot -> squad index, [0] the manager's ownBlock, [1] the other; slots 0..10 play, 11..19 wait. */
    public static byte[][] lineups;
    /** Decoded squads (MatchSimulator.decodeRecord layout, 28.. match state), of the manager's club and the opponent. */
    public static byte[][] homeSquad;
    public static byte[][] awaySquad;
    /** Ids substituted off in this match (-1 free), how many substitutions were made, how many are allowed. */
    public static short[] lockedPlayers = new short[4];
    public static int lockCount;
    public static int lockedCount = 3;
    /** The manager's tactics: mentality 0..5, passing, pressing. */
    public static byte mentality = 1;
    public static byte passing;
    public static byte pressing;
    public static int difficulty = 2;
    public static boolean[] options = new boolean[9];
    /** Per position group p: [4p] and [4p + 2] pick columns 0..9 of the tactic tables. */
    public static byte[] positionSlots = new byte[16];
    /** Rating bonus per position group and column. */
    public static byte[] positionWeights = {
        2, 0, 1, 0, 3, 1, 0, 2, 1, 0,
        1, 2, 0, 3, 1, 0, 2, 1, 0, 1,
        0, 1, 2, 1, 0, 3, 1, 0, 2, 1,
        1, 0, 1, 2, 0, 1, 3, 2, 0, 1};
    /** Shift of the tactic columns chosen by setPosition. */
    public static int anchor;
    /** Formation diagram: per slot x in 0..90 and y in 0..160 (from the bottom). */
    public static byte[][] offsetTable = new byte[11][2];

    // ---- calendar and competitions ----

    public static short currentDay;
    /** Seasons played (added to the players' ages). */
    public static int seasonOffset;
    /** The three pre-season friendlies of the manager's club. */
    public static short[][] friendlies;
    /** Per league: the fixtures of the latest round, and how many there are. */
    public static short[][][] scoreTable;
    public static byte[] squadSizes;
    /** Per league, sorted: [0] record, [1] played, [2] won, [3] drawn, [4] lost, [5] goal difference, [6] goals for. */
    public static short[][][] leagueTables;
    /** The manager's league fixtures in date order; per league how many (only the manager's league is filled). */
    public static short[][] scheduleRows;
    public static byte[] scheduleCounts;
    /** League cup (16 clubs, rounds at 0, 8, 12, 14) and cup (32 clubs, rounds at 0, 16, 24, 28, 30). */
    public static short[][] leagueCupBracket;
    public static short[][] cupBracket;
    /** Last drawn round of the league cup and of the cup. */
    public static byte leagueCupDrawnRound;
    public static byte cupDrawnRound;
    /** The manager's cup ties per round (null = none) and the last round that has one (-1 none). */
    public static short[][] ownCupTies = new short[5][];
    public static int ownCupLastRound = -1;
    /** The same for the league cup. */
    public static short[][] ownLeagueCupTies = new short[4][];
    public static int ownLeagueCupLastRound = -1;
    /** Round being played in the cup (type 2) and in the league cup (type 3). */
    public static int cupRound;
    public static int leagueCupRound;
    /** Row of the manager's tie inside the cup draw. */
    public static int cupIndex;
    /** The manager's last five results, a ring from turn: [0]/[1] goals for and against, [2] day, [3] type, [4] opponent (-1 empty). */
    public static short[][] lastResults = new short[5][5];
    public static int turn;
    /** Past seasons, newest first: [0] league position, [1] cup and [2] league cup round reached (-1 none); and the last used page. */
    public static byte[][] pastSeasons = new byte[5][];
    public static byte pageCount;

    // ---- news and events ----

    /** Message ring (addMessage): [0] 1 used, [1] day, [3] text 163 + n, [4] sender 176 + n, [5]/[6] values, [7] unread, [8] player id, [9] two bytes, [10] extra << 8 | linked screen, [11] type. */
    public static short[][] messages = new short[20][12];
    public static int writePos;
    /** The opened message's player id and its packed bytes. */
    public static short recordId;
    public static byte recordUpper;
    public static byte recordLower;
    public static int recordExtra;
    /** The special event: [0] kind (3 = event), [1] event set, [2] argument, [4] player id. */
    public static short[] eventData = new short[8];
    /** [5] the player named on the event screen. */
    public static short[] recordIds = new short[8];

    // ---- money and transfers ----

    /**
     * The club's money: balance = incomeMain + incomeBonus + incomeExtra + incomeOther - costWages
     * - costOther (FrameDecoder sums it for the headers and screen 19). The terms run over the
     * career: the opening funds with the special events' money, gate money of home matches, prize
     * money for league and cup results, transfer fees received; wages, transfer fees paid.
     */
    public static int balance;
    public static int incomeMain;
    public static int incomeBonus;
    public static int incomeExtra;
    public static int incomeOther;
    public static int costWages;
    public static int costOther;
    /** The offer for one of the manager's listed players: fee in units of 250000 (0 none), buyer block and record, player id. */
    public static int bonus;
    public static int rankA;
    public static int rankB;
    public static int rankC;
    /** Club shown in the header's transfer slot, and the player name slot (-1 none). */
    public static byte pendingSlot = EMPTY;
    public static byte pendingPlayer;
    public static int selectedSlot = -1;

    // ---- players ----

    public static int recordCount;
    /** Per player id: bit 0 marked in the lists. */
    public static byte[] playerFlags;
    public static short[] playerValues;
    /** Rows of the transfer list: 0..15 name, 18 record, 19 block (255 none); and how many are used. */
    public static byte[][] squadGrid;
    public static int menuEntries;
    public static byte[] scratchPlayer;
    /** The player being looked at (decodeRecord layout). */
    public static byte[] stateData = new byte[34];
    /** Player ids of the transfer list (menuEntries of them), then a page of padding that decodes (updateFlags reads whole pages). */
    public static short[] entryIds = new short[100];

    // ---- tables from /config.bin and fixed tables ----

    public static short[] cupData;
    public static short[] divisionData;
    public static byte[] tournamentTypes;
    public static byte[] financeLimits;
    public static byte[] continentSlots;
    /** Colour palette, 0xRRGGBB. */
    public static int[] valueTable;
    /** Position group of a player's position code. */
    public static byte[] positionCodes;
    /** Per formation: number of lines, then players per line. */
    public static byte[][] formations;
    /** Palette indices of the pitch and swatch colours. */
    public static int colorA = 8;
    public static int colorB = 24;
    /** Commentary texts (/export_XX.fmx). */
    public static byte[] exportData;
    /**
     * Screen after a break, by match type * 5 + period: a league match shows the fixtures (23),
     * a cup or league cup tie its cup's ties (22, 21); their Continue (steps 58, 75) goes on.
     */
    public static byte[] modeTable = {
        31, 5, 31, 5, 5,
        23, 23, 23, 23, 23,
        22, 22, 22, 22, 22,
        21, 21, 21, 21, 21,
        31, 68, 31, 68, 68};
    /** Morale change after a match, by rating level * 4 + column. */
    public static byte[] bonusTable = {-6, -4, -2, -1, -3, -2, -1, 0, 0, 1, 2, 3, 2, 4, 6, 8};

    // ---- career state ----

    /** 1 match on, 2 advancing the days, 3 in the hub, 6 match over, 9 saving, 10 highlight, 11 special event. */
    public static int screenType;
    public static int pendingMode;
    /** The manager's club plays today: continuing opens the match preview. Saved with the career. */
    public static boolean skipAllowed;
    public static boolean pendingRedraw;
    public static boolean locked;
    public static boolean hasValue;
    public static boolean refreshRequested;
    public static byte[] savedCursor = new byte[16];
    public static int teamCode;
    public static byte defaultMusicId;
    public static byte[] stateBytes;
    /** Save stream: RMS records 1..4, one section each. */
    public static byte[] chunkData;
    public static int chunkLength;
    public static int chunkIndex;
    private static boolean saveShown;

    /** Every league fixture of the season: [block][round][row]. */
    private static short[][][][] fixtures;
    private static int filter;

    private static final int SEASON_DAYS = 150;

    // ======================================================================================
    // start-up

    public static void init()
    {
        MatchSimulator.loadNodeTree("/tree.bin");
        MatchSimulator.loadConfig("/config.bin");
        MatchSimulator.loadTables();
        MatchSimulator.playerStats = new short[20][8];
        MatchSimulator.usedPlayers = new byte[2][50];
        MatchSimulator.candidateNodes = new short[100];
        MatchSimulator.tableBuffer = new short[3 + 71 * 8];
        MatchSimulator.recordBuffer = new short[5 * 128];
        chunkData = new byte[8192];

        for (int i = 0; i < 20; i++)
        {
            homeSquad[i][28] = 100;
            homeSquad[i][32] = 50;
        }

        reset();
    }

    /** Back to the main menu: no match is on. */
    public static void reset()
    {
        MatchSimulator.reset();
        MatchSimulator.periodIndex = -1;
        MatchSimulator.phase = 0;
        screenType = 0;
        skipAllowed = false;
        pendingRedraw = false;
    }

    /** A key while the days run stops them at the hub. */
    public static void onKey(int keyFlag)
    {
        if (screenType == 2)
        {
            setMode(3);
        }
    }

    /**
     * Once a frame: plays the match while its commentary (screen 31) is shown, or moves the
     * calendar on by a day. The match waits on the other screens: updateTiming rebuilds the
     * current screen at every action and ends each period on screen 31, which would undo a
     * screen pushed over the commentary (pause 44, options 48). Once a match is set up, its score
     * line "first - second" is text slot 28 of every screen (FrameDecoder.writeHeader).
     */
    public static void update(long now)
    {
        switch (screenType)
        {
        case 1:

            if (MatchSimulator.periodIndex >= 0 && FrameDecoder.currentMode == 31)
            {
                MatchSimulator.updateTiming();
            }

            break;

        case 2:
            advanceDay();

            if (FrameDecoder.currentMode == 5)
            {
                FrameDecoder.refreshStatus();
            }

            break;

        case 6:

            // back in the club office the match day is over
            if (FrameDecoder.currentMode == 5)
            {
                setMode(3);
            }

            break;

        case 9:

            // the "saving" state 46 is drawn once first; then save, leave it and go on
            if (!saveShown)
            {
                saveShown = true;
                break;
            }

            saveShown = false;
            saveCareer();
            FrameDecoder.popState();
            FrameDecoder.changeMode(FrameDecoder.currentMode, false);
            setMode(pendingMode);
            break;
        }

        if (matchInfo[0] == 2)
        {
            FrameDecoder.slotValues[228] = matchStats[0];
            FrameDecoder.slotValues[229] = matchStats[1];
            FrameDecoder.writeHeader(28);
        }
    }

    // ======================================================================================
    // database

    /**
     * Reads the league and club database: u8 league count, u8 selectable leagues, u8 default
     * block, u8 default record, u8 challenge count C, C * 6 challenge bytes, then per league a
     * u16 length and that many bytes of its block.
     */
    public static void loadArchive(String name)
    {
        byte[] data = ResourceLoader.readResource(name);
        int offset = 0;
        teamCount = data[offset++];
        selectableTeams = data[offset++];
        defaultBlock = data[offset++];
        defaultRecord = data[offset++];
        int count = data[offset++] & 255;
        layoutValues = new byte[count * 6];
        System.arraycopy(data, offset, layoutValues, 0, count * 6);
        offset += count * 6;
        records = new byte[teamCount][];

        for (int b = 0; b < teamCount; b++)
        {
            int length = EventForwarder.readShortBE(data, offset) & 0xffff;
            offset += 2;
            records[b] = new byte[length];
            System.arraycopy(data, offset, records[b], 0, length);
            offset += length;
        }

        // The squad lists read the lineups before the first match too: every place plays itself.
        lineups = new byte[2][20];

        for (int i = 0; i < 20; i++)
        {
            lineups[0][i] = (byte) i;
            lineups[1][i] = (byte) i;
        }

        System.gc();
    }

    // ======================================================================================
    // career set-up, saving and restoring

    /** A new career at the default club, at the start of the first season. */
    public static void initDefaults()
    {
        seasonOffset = 0;
        ownBlock = defaultBlock;
        ownRecord = defaultRecord;
        incomeMain = 3000000;
        incomeBonus = 0;
        incomeExtra = 0;
        incomeOther = 0;
        costWages = 0;
        costOther = 0;
        mentality = 1;
        passing = 0;
        pressing = 0;
        bonus = 0;
        writePos = 0;
        messages = new short[20][12];
        pageCount = 0;

        for (int i = 0; i < 5; i++)
        {
            pastSeasons[i] = null;
            lastResults[i][4] = -1;
        }

        turn = 0;
        lineups = new byte[2][20];

        for (int i = 0; i < 20; i++)
        {
            homeSquad[i][32] = 50;
        }

        lineups = new byte[2][20];
        newSeason();
        screenType = 3;
        skipAllowed = false;
    }

    /** Takes the browsed club as the manager's club, starts the career there and saves it. */
    public static void commit()
    {
        if (browsedBlock < teamCount && browsedRecord < records[browsedBlock][16])
        {
            ownBlock = browsedBlock;
            ownRecord = browsedRecord;
        }

        makeFriendlies();
        findOwnRows();
        MatchSimulator.loadPlayerRatings(homeSquad, records, ownBlock, ownRecord);
        screenType = 3;
        saveCareer();
    }

    /** Restores the saved career over the defaults, when there is one. */
    public static void finishLoad()
    {
        chunkIndex = 0;
        chunkData[0] = 0;
        FrameDecoder.ensureChunks();
        FrameDecoder.loadNextChunk();

        if (chunkIndex == 0 || chunkData[0] != 1)
        {
            return;
        }

        chunkLength = 1;
        seasonOffset = get();
        short day = (short) getShort();
        ownBlock = (byte) get();
        ownRecord = (byte) get();
        incomeMain = getInt();
        incomeBonus = getInt();
        incomeExtra = getInt();
        incomeOther = getInt();
        costWages = getInt();
        costOther = getInt();
        cupRound = get();
        leagueCupRound = get();
        mentality = (byte) get();
        passing = (byte) get();
        pressing = (byte) get();
        turn = get();
        pageCount = (byte) get();
        writePos = get();
        skipAllowed = get() != 0;

        for (int b = 0; b < teamCount; b++)
        {
            for (int i = 0; i < records[b].length; i++)
            {
                records[b][i] = (byte) get();
            }
        }

        buildSeason(false);
        currentDay = day;
        FrameDecoder.loadNextChunk();

        for (int b = 0; b < teamCount; b++)
        {
            for (int r = 0; r < fixtures[b].length; r++)
            {
                for (int k = 0; k < fixtures[b][r].length; k++)
                {
                    getRow(fixtures[b][r][k]);
                }
            }
        }

        for (int i = 0; i < 3; i++)
        {
            getRow(friendlies[i]);
        }

        FrameDecoder.loadNextChunk();

        for (int i = 0; i < 15; i++)
        {
            getRow(leagueCupBracket[i]);
        }

        for (int i = 0; i < 31; i++)
        {
            getRow(cupBracket[i]);
        }

        for (int i = 0; i < 5; i++)
        {
            getRow(lastResults[i]);
            int season = get();
            pastSeasons[i] = null;

            if (season != 0)
            {
                pastSeasons[i] = new byte[] {(byte) get(), (byte) get(), (byte) get()};
            }
        }

        for (int i = 0; i < 20; i++)
        {
            homeSquad[i][32] = (byte) get();
        }

        FrameDecoder.loadNextChunk();

        for (int i = 0; i < 20; i++)
        {
            getRow(messages[i]);
        }

        for (int i = 0; i < 16; i++)
        {
            savedCursor[i] = (byte) get();
        }

        getName(FrameDecoder.titleChars);
        getName(FrameDecoder.hintChars);
        getName(FrameDecoder.footerBuffer);

        for (int b = 0; b < teamCount; b++)
        {
            for (int r = 0; r < fixtures[b].length; r++)
            {
                for (int k = 0; k < fixtures[b][r].length; k++)
                {
                    short[] row = fixtures[b][r][k];

                    if (row[9] >= 0)
                    {
                        addToTable(b, row);
                    }
                }
            }
        }

        sortTables();
        findOwnRows();
        pointRounds();
        cupDrawnRound = (byte) (cupRound < 5 ? cupRound : 4);
        leagueCupDrawnRound = (byte) (leagueCupRound < 4 ? leagueCupRound : 3);
        cupIndex = findTie(cupBracket, 32, cupRound);
        screenType = 3;
    }

    /** Writes the career into RMS records 1..4. */
    private static void saveCareer()
    {
        chunkIndex = 0;
        FrameDecoder.ensureChunks();
        chunkLength = 0;
        put(1);
        put(seasonOffset);
        putShort(currentDay);
        put(ownBlock);
        put(ownRecord);
        putInt(incomeMain);
        putInt(incomeBonus);
        putInt(incomeExtra);
        putInt(incomeOther);
        putInt(costWages);
        putInt(costOther);
        put(cupRound);
        put(leagueCupRound);
        put(mentality);
        put(passing);
        put(pressing);
        put(turn);
        put(pageCount);
        put(writePos);
        put(skipAllowed ? 1 : 0);

        for (int b = 0; b < teamCount; b++)
        {
            for (int i = 0; i < records[b].length; i++)
            {
                put(records[b][i]);
            }
        }

        FrameDecoder.saveCurrentChunk();

        for (int b = 0; b < teamCount; b++)
        {
            for (int r = 0; r < fixtures[b].length; r++)
            {
                for (int k = 0; k < fixtures[b][r].length; k++)
                {
                    putRow(fixtures[b][r][k]);
                }
            }
        }

        for (int i = 0; i < 3; i++)
        {
            putRow(friendlies[i]);
        }

        FrameDecoder.saveCurrentChunk();

        for (int i = 0; i < 15; i++)
        {
            putRow(leagueCupBracket[i]);
        }

        for (int i = 0; i < 31; i++)
        {
            putRow(cupBracket[i]);
        }

        for (int i = 0; i < 5; i++)
        {
            putRow(lastResults[i]);

            if (pastSeasons[i] == null)
            {
                put(0);
            }
            else
            {
                put(1);
                put(pastSeasons[i][0]);
                put(pastSeasons[i][1]);
                put(pastSeasons[i][2]);
            }
        }

        for (int i = 0; i < 20; i++)
        {
            put(homeSquad[i][32]);
        }

        FrameDecoder.saveCurrentChunk();

        for (int i = 0; i < 20; i++)
        {
            putRow(messages[i]);
        }

        for (int i = 0; i < 16; i++)
        {
            put(savedCursor[i]);
        }

        putName(FrameDecoder.titleChars, 8);
        putName(FrameDecoder.hintChars, 8);
        putName(FrameDecoder.footerBuffer, 11);
        FrameDecoder.saveCurrentChunk();
    }

    private static void put(int value)
    {
        chunkData[chunkLength++] = (byte) value;
    }

    private static void putShort(int value)
    {
        put(value >> 8);
        put(value);
    }

    private static void putInt(int value)
    {
        putShort(value >> 16);
        putShort(value);
    }

    private static void putRow(short[] row)
    {
        put(row.length);

        for (int i = 0; i < row.length; i++)
        {
            putShort(row[i]);
        }
    }

    /** The manager's name fields: the length (up to the first 0, at most max), then the characters. */
    private static void putName(char[] name, int max)
    {
        int length = 0;

        while (length < max && name[length] != 0)
        {
            length++;
        }

        put(length);

        for (int i = 0; i < length; i++)
        {
            putShort(name[i]);
        }
    }

    private static void getName(char[] name)
    {
        int length = get();

        for (int i = 0; i < length; i++)
        {
            name[i] = (char) getShort();
        }

        name[length] = 0;
    }

    private static int get()
    {
        return chunkData[chunkLength++];
    }

    private static int getShort()
    {
        int high = get();
        return (high << 8) | (get() & 255);
    }

    private static int getInt()
    {
        int high = getShort();
        return (high << 16) | (getShort() & 0xffff);
    }

    private static void getRow(short[] row)
    {
        int length = get();

        for (int i = 0; i < length; i++)
        {
            row[i] = (short) getShort();
        }
    }

    // ======================================================================================
    // the career state machine

    public static void setMode(int mode)
    {
        int previous = screenType;
        screenType = mode;

        switch (mode)
        {
        case 1:

            // kick-off, unless a match is already on (back from a highlight)
            if (MatchSimulator.periodIndex < 0)
            {
                MatchSimulator.advancePhase(1);
            }

            break;

        case 2:
            skipAllowed = false;
            break;

        case 3:

            // no lineups before the first match
            for (int i = 0; lineups != null && i < 20; i++)
            {
                lineups[0][i] = (byte) i;
                lineups[1][i] = (byte) i;
            }

            MatchSimulator.periodIndex = -1;

            // the days stopped at the hub, an event on its eve was answered (step 121), or the
            // match day ended there: the career is saved
            if (previous == 2 || previous == 6 || previous == 11)
            {
                saveCareer();
            }

            break;

        case 6:
            skipAllowed = false;

            if (MatchSimulator.stage == 0)
            {
                int own = MatchSimulator.homeSide;
                short[] result = lastResults[turn];
                result[0] = matchStats[own];
                result[1] = matchStats[1 - own];
                result[2] = currentDay;
                result[3] = matchInfo[5];
                result[4] = (short) opponentTeamId;
                turn = (turn + 1) % 5;
                matchMoney(result);
                matchNews(result);
                playDay();
            }

            break;
        }
    }

    // ======================================================================================
    // calendar

    public static int getRound(int day)
    {
        return day & 31;
    }

    public static int getCount(int day)
    {
        return (day >> 5) & 15;
    }

    public static int getYear(int day)
    {
        return day >> 9;
    }

    /** 0 when a is before b, 1 on the same day, 2 after. */
    public static int compareDay(int a, int b)
    {
        return a < b ? 0 : (a == b ? 1 : 2);
    }

    private static short addDays(int day, int count)
    {
        int year = day >> 9;
        int month = (day >> 5) & 15;
        int date = day & 31;

        while (count-- > 0)
        {
            int length = month == 2 ? ((year & 3) == 0 ? 29 : 28) : (month == 4 || month == 6 || month == 9 || month == 11 ? 30 : 31);

            if (++date > length)
            {
                date = 1;

                if (++month > 12)
                {
                    month = 1;
                    year++;
                }
            }
        }

        return (short) ((year << 9) | (month << 5) | date);
    }

    private static short seasonStart()
    {
        return (short) (((8 + seasonOffset) << 9) | (7 << 5) | 1);
    }

    /** A fixture row between two clubs on a day. */
    private static short[] row(int blockA, int recordA, int blockB, int recordB, int day, int type)
    {
        short[] row = {(short) recordA, (short) recordB, (short) day, -1, -1, 0, (short) blockA, (short) blockB, (short) type, -1};

        if (blockA != EMPTY)
        {
            row[5] = records[blockA][18 + 88 * recordA + 34];
        }

        return row;
    }

    /** The season from July 1st: three friendlies, a double round robin per league, two cups; days from the start. */
    private static void newSeason()
    {
        buildSeason(true);
        sortTables();
        findOwnRows();
        pointRounds();
        cupRound = 0;
        leagueCupRound = 0;
        addMessage(8, 7, 2, 0, 0, -1, 0, 11);
    }

    private static void buildSeason(boolean draw)
    {
        short start = seasonStart();
        currentDay = start;
        fixtures = new short[teamCount][][][];
        scoreTable = new short[teamCount][][];
        squadSizes = new byte[teamCount];
        leagueTables = new short[teamCount][][];
        scheduleCounts = new byte[teamCount];

        for (int b = 0; b < teamCount; b++)
        {
            int n = records[b][16];
            int rounds = 2 * (n - 1);
            fixtures[b] = new short[rounds][n / 2][];
            squadSizes[b] = (byte) (n / 2);
            leagueTables[b] = new short[n][7];

            for (int i = 0; i < n; i++)
            {
                leagueTables[b][i][0] = (short) i;
            }

            // circle method: club n-1 stays, the others turn; the second half swaps home and away
            for (int r = 0; r < n - 1; r++)
            {
                for (int k = 0; k < n / 2; k++)
                {
                    int home = k == 0 ? n - 1 : (r + k) % (n - 1);
                    int away = (r + n - 1 - k) % (n - 1);

                    if ((r + k) % 2 == 1)
                    {
                        int t = home;
                        home = away;
                        away = t;
                    }

                    fixtures[b][r][k] = row(b, home, b, away, addDays(start, 40 + 7 * r), 1);
                    fixtures[b][r + n - 1][k] = row(b, away, b, home, addDays(start, 40 + 7 * (r + n - 1)), 1);
                }
            }
        }

        friendlies = new short[3][];
        makeFriendlies();
        leagueCupBracket = cupDraw(15, 4, start, 57, 3, draw);
        cupBracket = cupDraw(31, 5, start, 50, 2, draw);
        leagueCupDrawnRound = 0;
        cupDrawnRound = 0;
        FrameDecoder.difficultyLevel = 0;
        FrameDecoder.hudMode = 0;
    }

    /** The manager's club at home to clubs of the other leagues (or of its own), on three Saturdays of July. */
    private static void makeFriendlies()
    {
        for (int i = 0; i < 3; i++)
        {
            int other = (ownBlock + 1 + i) % teamCount;
            int record = (ownRecord + 1 + i) % records[other][16];
            friendlies[i] = row(ownBlock, ownRecord, other, record, addDays(seasonStart(), 11 + 7 * i), 0);
        }
    }

    /** A cup of size rows: round 0 drawn from the first clubs of the database, later rounds wait for winners. */
    private static short[][] cupDraw(int size, int rounds, short start, int firstDay, int type, boolean draw)
    {
        short[][] cup = new short[size][];
        int clubs = size + 1;
        int[] pool = new int[clubs];
        int count = 0;

        for (int b = 0; b < teamCount && count < clubs; b++)
        {
            for (int r = 0; r < records[b][16] && count < clubs; r++)
            {
                pool[count++] = b | r << 8;
            }
        }

        for (int i = clubs - 1; i > 0 && draw; i--)
        {
            int j = (RandomSource.next() & 0xffff) % (i + 1);
            int t = pool[i];
            pool[i] = pool[j];
            pool[j] = t;
        }

        int index = 0;

        for (int round = 0; round < rounds; round++)
        {
            short day = addDays(start, firstDay + 21 * round);

            for (int k = 0; k < clubs >> (round + 1); k++)
            {
                if (round == 0)
                {
                    cup[index] = row(pool[2 * k] & 255, pool[2 * k] >> 8, pool[2 * k + 1] & 255, pool[2 * k + 1] >> 8, day, type);
                }
                else
                {
                    int fed = roundBase(clubs, round - 1) + 2 * k;
                    cup[index] = row(EMPTY, fed, EMPTY, fed + 1, day, type);
                }

                index++;
            }
        }

        return cup;
    }

    /** First row of a round in a cup of that many clubs. */
    private static int roundBase(int clubs, int round)
    {
        int base = 0;

        for (int i = 0; i < round; i++)
        {
            base += clubs >> (i + 1);
        }

        return base;
    }

    /** Points the own-club views (schedule, ties) at the manager's club. */
    private static void findOwnRows()
    {
        int rounds = fixtures[ownBlock].length;
        scheduleRows = new short[rounds][];

        for (int r = 0; r < rounds; r++)
        {
            for (int k = 0; k < fixtures[ownBlock][r].length; k++)
            {
                if (hasClub(fixtures[ownBlock][r][k], ownBlock, ownRecord))
                {
                    scheduleRows[r] = fixtures[ownBlock][r][k];
                }
            }
        }

        scheduleCounts[ownBlock] = (byte) rounds;

        ownCupLastRound = ownTies(cupBracket, ownCupTies, 32);
        ownLeagueCupLastRound = ownTies(leagueCupBracket, ownLeagueCupTies, 16);
    }

    private static int ownTies(short[][] cup, short[][] ties, int clubs)
    {
        int last = -1;

        for (int round = 0; round < ties.length; round++)
        {
            ties[round] = null;
            int base = roundBase(clubs, round);

            for (int k = 0; k < clubs >> (round + 1); k++)
            {
                if (hasClub(cup[base + k], ownBlock, ownRecord))
                {
                    ties[round] = cup[base + k];
                    last = round;
                }
            }
        }

        return last;
    }

    private static boolean hasClub(short[] row, int block, int record)
    {
        return (row[6] == block && row[0] == record) || (row[7] == block && row[1] == record);
    }

    /** scoreTable of each league: the latest round whose day has come (the first round before that). */
    private static void pointRounds()
    {
        for (int b = 0; b < teamCount; b++)
        {
            int latest = 0;

            for (int r = 0; r < fixtures[b].length; r++)
            {
                if (fixtures[b][r][0][2] <= currentDay)
                {
                    latest = r;
                }
            }

            scoreTable[b] = fixtures[b][latest];
        }
    }

    /** The other clubs' friendlies and league matches of today get a result; the tables are sorted. */
    private static void playDay()
    {
        dayEvent();

        for (int i = 0; i < 3; i++)
        {
            if (friendlies[i][2] == currentDay && friendlies[i][3] < 0)
            {
                playOut(friendlies[i], false);
            }
        }

        for (int b = 0; b < teamCount; b++)
        {
            for (int r = 0; r < fixtures[b].length; r++)
            {
                for (int k = 0; k < fixtures[b][r].length; k++)
                {
                    short[] row = fixtures[b][r][k];

                    if (row[2] == currentDay && row[9] < 0)
                    {
                        playOut(row, false);
                        addToTable(b, row);
                    }
                }
            }
        }

        sortTables();
    }

    /** Plays out what is left of today, then moves to the next day; stops where the manager's club plays. */
    private static void advanceDay()
    {
        playDay();

        if (cupBracket[roundBase(32, cupRound < 5 ? cupRound : 4)][2] == currentDay && cupRound < 5)
        {
            setCupRound(cupRound + 1);
        }

        if (leagueCupBracket[roundBase(16, leagueCupRound < 4 ? leagueCupRound : 3)][2] == currentDay && leagueCupRound < 4)
        {
            setLeagueCupRound(leagueCupRound + 1);
        }

        currentDay = addDays(currentDay, 1);
        businessDay();

        if (compareDay(currentDay, addDays(seasonStart(), SEASON_DAYS)) != 0)
        {
            endSeason();
        }

        pointRounds();

        if (ownFixture() != null)
        {
            skipAllowed = true;

            // an event raised today stops the days on its screen; step 121 ends them
            if (screenType != 11)
            {
                setMode(3);
            }
        }
    }

    /** A result for a match nobody watched: 0..3 goals a ownBlock, the home ownBlock a little stronger; a tie that needs a winner gets one on penalties. */
    private static void playOut(short[] row, boolean needsWinner)
    {
        row[3] = (short) ((RandomSource.next() & 0xffff) % 4 + ((RandomSource.next() & 3) == 0 ? 1 : 0));
        row[4] = (short) ((RandomSource.next() & 0xffff) % 4);
        row[9] = 0;

        if (needsWinner && row[3] == row[4])
        {
            row[3 + (RandomSource.next() & 1)] += 1;
            row[9] = 2;
        }
    }

    private static void addToTable(int block, short[] row)
    {
        for (int sideNo = 0; sideNo < 2; sideNo++)
        {
            int goalsFor = row[3 + sideNo];
            int goalsAgainst = row[4 - sideNo];
            short[] entry = null;

            for (int i = 0; i < leagueTables[block].length; i++)
            {
                if (leagueTables[block][i][0] == row[sideNo])
                {
                    entry = leagueTables[block][i];
                }
            }

            entry[1]++;
            entry[goalsFor > goalsAgainst ? 2 : (goalsFor == goalsAgainst ? 3 : 4)]++;
            entry[5] += goalsFor - goalsAgainst;
            entry[6] += goalsFor;
        }
    }

    private static void sortTables()
    {
        for (int b = 0; b < teamCount; b++)
        {
            short[][] table = leagueTables[b];

            for (int i = 1; i < table.length; i++)
            {
                for (int j = i; j > 0 && ahead(table[j], table[j - 1]); j--)
                {
                    short[] t = table[j];
                    table[j] = table[j - 1];
                    table[j - 1] = t;
                }
            }
        }
    }

    private static boolean ahead(short[] a, short[] b)
    {
        int pointsA = a[2] * 3 + a[3];
        int pointsB = b[2] * 3 + b[3];

        if (pointsA != pointsB)
        {
            return pointsA > pointsB;
        }

        if (a[5] != b[5])
        {
            return a[5] > b[5];
        }

        if (a[6] != b[6])
        {
            return a[6] > b[6];
        }

        return a[0] < b[0];
    }

    /** The season's record goes into the history and the next season starts. */
    private static void endSeason()
    {
        for (int i = 4; i > 0; i--)
        {
            pastSeasons[i] = pastSeasons[i - 1];
        }

        pastSeasons[0] = new byte[] {(byte) leaguePosition(), (byte) ownCupLastRound, (byte) ownLeagueCupLastRound};
        addMessage(0, 6, 2, pastSeasons[0][0] + 1, 0, -1, 0, 0);
        pageCount = 0;

        while (pageCount < 4 && pastSeasons[pageCount + 1] != null)
        {
            pageCount++;
        }

        seasonOffset++;
        newSeason();
    }

    /** Today's fixture of the manager's club, or null. */
    private static short[] ownFixture()
    {
        for (int i = 0; i < 3; i++)
        {
            if (friendlies[i][2] == currentDay)
            {
                return friendlies[i];
            }
        }

        for (int r = 0; r < scheduleRows.length; r++)
        {
            if (scheduleRows[r] != null && scheduleRows[r][2] == currentDay)
            {
                return scheduleRows[r];
            }
        }

        if (cupRound < 5 && ownCupTies[cupRound] != null && ownCupTies[cupRound][2] == currentDay)
        {
            return ownCupTies[cupRound];
        }

        if (leagueCupRound < 4 && ownLeagueCupTies[leagueCupRound] != null && ownLeagueCupTies[leagueCupRound][2] == currentDay)
        {
            return ownLeagueCupTies[leagueCupRound];
        }

        return null;
    }

    /** The manager's league position, 1 at the top; 0 while no career is loaded. */
    public static int leaguePosition()
    {
        if (leagueTables == null)
        {
            return 0;
        }
        for (int i = 0; i < leagueTables[ownBlock].length; i++)
        {
            if (leagueTables[ownBlock][i][0] == ownRecord)
            {
                return i + 1;
            }
        }

        return 0;
    }

    /** 9 when today's league round opens the season, 10 when it closes it, else 0 (the flag asks about today's round). */
    public static int roundCode(boolean today)
    {
        if (today && scheduleRows != null)
        {
            for (int r = 0; r < scheduleRows.length; r++)
            {
                if (scheduleRows[r] != null && scheduleRows[r][2] == currentDay)
                {
                    return r == 0 ? 9 : (r == scheduleRows.length - 1 ? 10 : 0);
                }
            }
        }

        return 0;
    }

    // ======================================================================================
    // competitions

    private static short[] ownRowOnDay(short[][] rows, int opponent)
    {
        for (int i = 0; i < rows.length; i++)
        {
            short[] row = rows[i];

            if (row != null && row[2] == currentDay && hasClub(row, ownBlock, ownRecord) && hasClub(row, opponent & 255, opponent >> 8))
            {
                return row;
            }
        }

        return null;
    }

    /** The league match between the manager's club and opponent (packed) today: the score, and at full time the table. */
    public static void recordLeagueResult(short opponent, boolean done)
    {
        short[] row = ownRowOnDay(scheduleRows, opponent);

        if (row == null || row[9] >= 0)
        {
            return;
        }

        row[3] = matchStats[0];
        row[4] = matchStats[1];

        if (done)
        {
            row[9] = 0;
            addToTable(ownBlock, row);
            sortTables();
        }
    }

    /** The manager's tie in cup 0 (the cup) or 1 (the league cup): the score, and at the end how it ended. */
    public static void recordCupResult(int cup, boolean done, int how)
    {
        short[] row = cup == 0 ? ownCupTies[cupRound < 5 ? cupRound : 4] : ownLeagueCupTies[leagueCupRound < 4 ? leagueCupRound : 3];

        if (row == null)
        {
            return;
        }

        row[3] = matchStats[0];
        row[4] = matchStats[1];

        if (done && row[3] != row[4])
        {
            row[9] = (short) how;
        }
    }

    /** The cup moves on to round: the rest of the last round is played out and the winners go through. */
    public static void setCupRound(int round)
    {
        cupRound = round;
        cupDrawnRound = (byte) advanceCup(cupBracket, 32, round);
        ownCupLastRound = ownTies(cupBracket, ownCupTies, 32);
        cupIndex = findTie(cupBracket, 32, round);
        cupNews(ownCupTies, round, 4, 22);
    }

    public static void setLeagueCupRound(int round)
    {
        leagueCupRound = round;
        leagueCupDrawnRound = (byte) advanceCup(leagueCupBracket, 16, round);
        ownLeagueCupLastRound = ownTies(leagueCupBracket, ownLeagueCupTies, 16);
        cupNews(ownLeagueCupTies, round, 5, 21);
    }

    /** Completes round - 1 and fills round with its winners; returns the last drawn round. */
    private static int advanceCup(short[][] cup, int clubs, int round)
    {
        int base = roundBase(clubs, round - 1);

        for (int k = 0; k < clubs >> round; k++)
        {
            if (cup[base + k][9] < 0)
            {
                playOut(cup[base + k], true);
            }
        }

        if (clubs >> round < 2)
        {
            return round - 1;
        }

        int next = roundBase(clubs, round);

        for (int k = 0; k < clubs >> (round + 1); k++)
        {
            short[] tie = cup[next + k];

            for (int sideNo = 0; sideNo < 2; sideNo++)
            {
                short[] fed = cup[base + 2 * k + sideNo];
                int winner = fed[3] > fed[4] ? 0 : 1;
                tie[sideNo] = fed[winner];
                tie[6 + sideNo] = fed[6 + winner];
            }

            tie[5] = records[tie[6]][18 + 88 * tie[0] + 34];
        }

        return round;
    }

    private static int findTie(short[][] cup, int clubs, int round)
    {
        if (round < 5 && clubs >> round >= 2)
        {
            int base = roundBase(clubs, round);

            for (int k = 0; k < clubs >> (round + 1); k++)
            {
                if (hasClub(cup[base + k], ownBlock, ownRecord))
                {
                    return base + k;
                }
            }
        }

        return -1;
    }

    /** The manager's club (packed own) meets the packed opponent in round of the cup. */
    public static boolean isCupTie(short own, short opponent, int round)
    {
        return round < 5 && isTie(ownCupTies[round], own, opponent);
    }

    public static boolean isLeagueCupTie(short own, short opponent, int round)
    {
        return round < 4 && isTie(ownLeagueCupTies[round], own, opponent);
    }

    private static boolean isTie(short[] row, int own, int opponent)
    {
        return row != null && hasClub(row, own & 255, own >> 8) && hasClub(row, opponent & 255, opponent >> 8);
    }

    /** The club has a tie in that round of the cup. */
    public static boolean hasExtraRow(short record, short block, byte round)
    {
        return round < 5 && ownCupTies[round] != null && hasClub(ownCupTies[round], block, record);
    }

    public static boolean hasBonusRow(short record, short block, byte round)
    {
        return round < 4 && ownLeagueCupTies[round] != null && hasClub(ownLeagueCupTies[round], block, record);
    }

    // ======================================================================================
    // match set-up

    /** A quick match or a challenge set in matchInfo: in a quick match the manager takes the first club. */
    public static void apply()
    {
        if (MatchSimulator.stage == 1)
        {
            ownBlock = (byte) matchInfo[6];
            ownRecord = (byte) matchInfo[3];
        }
    }

    /** Sets up the next match: in a career today's fixture of the manager's club, else the one apply() took. */
    public static void prepareMatch()
    {
        if (MatchSimulator.stage == 0)
        {
            short[] row = ownFixture();

            if (row != null)
            {
                matchInfo[0] = 2;
                matchInfo[1] = 0;
                matchInfo[2] = row[2];
                matchInfo[3] = row[0];
                matchInfo[4] = row[1];
                matchInfo[5] = row[8];
                matchInfo[6] = row[6];
                matchInfo[7] = row[7];
            }
        }

        firstTeamBlock = (byte) matchInfo[6];
        firstTeamRecord = (byte) matchInfo[3];
        secondTeamBlock = (byte) matchInfo[7];
        secondTeamRecord = (byte) matchInfo[4];
        int own = firstTeamBlock == ownBlock && firstTeamRecord == ownRecord ? 0 : 1;
        MatchSimulator.homeSide = own;
        int first = firstTeamBlock | firstTeamRecord << 8;
        int second = secondTeamBlock | secondTeamRecord << 8;
        ownTeamId = own == 0 ? first : second;
        opponentTeamId = own == 0 ? second : first;
        legType = matchInfo[5];
        firstTeamFormation = records[firstTeamBlock][18 + 88 * firstTeamRecord + 36];
        secondTeamFormation = records[secondTeamBlock][18 + 88 * secondTeamRecord + 36];
        loadSquad(homeSquad, ownTeamId);
        loadSquad(awaySquad, opponentTeamId);
        MatchSimulator.reset();
        MatchSimulator.teamRoles[0] = MatchSimulator.readRoles(firstTeamBlock, firstTeamRecord);
        MatchSimulator.teamRoles[1] = MatchSimulator.readRoles(secondTeamBlock, secondTeamRecord);
        MatchSimulator.writeCount = 0;
        MatchSimulator.periodIndex = -1;
        MatchSimulator.phase = 0;
        int formation = own == 0 ? firstTeamFormation : secondTeamFormation;
        lineups = new byte[2][20];

        for (int i = 0; i < 20; i++)
        {
            lineups[0][i] = (byte) i;
            lineups[1][i] = (byte) i;
            matchStats[i] = 0;
            short[] stats = MatchSimulator.playerStats[i];

            for (int j = 0; j < 8; j++)
            {
                stats[j] = 0;
            }

            stats[0] = 600;
            stats[1] = (short) (i < 11 ? MatchSimulator.rateInPosition(homeSquad[i], slotPosition(formation, i)) : -1);
            stats[2] = (short) (homeSquad[i][28] << 8);

            if (MatchSimulator.stage != 0)
            {
                homeSquad[i][32] = 50;
            }
        }

        for (int i = 0; i < lockedPlayers.length; i++)
        {
            lockedPlayers[i] = -1;
        }

        lockCount = 0;
        setPosition(formation, mentality, anchor);
        tintMatchBars();
    }

    /** The colour bars of the match screens in the shirt colours the two clubs wear (kit clash as MatchRenderer resolves it). */
    private static void tintMatchBars()
    {
        int[] pages = new int[2];
        int[] kit = new int[5];
        FrameDecoder.pickKitPages(firstTeamBlock, firstTeamRecord, secondTeamBlock, secondTeamRecord, pages);
        FrameDecoder.fillKitColors(kit, firstTeamBlock, firstTeamRecord, pages[0]);
        int first = kit[0];
        FrameDecoder.fillKitColors(kit, secondTeamBlock, secondTeamRecord, pages[1]);
        FrameDecoder.loadMatchBars(first, kit[0]);
    }

    /** Decodes a club's squad; empty places become blank rows that cannot play. */
    private static void loadSquad(byte[][] squad, int club)
    {
        MatchSimulator.loadPlayerRatings(squad, records, club & 255, club >> 8);

        for (int i = 0; i < 20; i++)
        {
            squad[i][28] = 100;
            squad[i][30] = 0;
            squad[i][31] = 0;

            if (EventForwarder.readShortBE(records[club & 255], 18 + 88 * (club >> 8) + 40 + 2 * i) < 0)
            {
                for (int j = 0; j < 28; j++)
                {
                    squad[i][j] = 0;
                }

                squad[i][31] = 1;
            }
        }
    }

    /** Keeps the first quick-match pick apart from the second: on a clash it steps on in the same direction. */
    public static void refreshHome(boolean forward)
    {
        if (firstTeam == secondTeam && firstIndex == secondIndex)
        {
            int count = records[firstTeam][16];
            firstIndex = (byte) ((firstIndex + (forward ? 1 : count - 1)) % count);
        }
    }

    public static void refreshAway(boolean forward)
    {
        if (firstTeam == secondTeam && firstIndex == secondIndex)
        {
            int count = records[secondTeam][16];
            secondIndex = (byte) ((secondIndex + (forward ? 1 : count - 1)) % count);
        }
    }

    public static boolean hasAvailableSubs()
    {
        return lockCount < lockedCount;
    }

    // ---- the squad, substitution and tactics screens (FrameDecoder modes 14, 16, 33, 38, 47) ----

    /** The manager's formation and mentality choose the tactic columns and the formation diagram. */
    public static void setPosition(int formation, int mentality, int shift)
    {
        for (int p = 0; p < 4; p++)
        {
            positionSlots[4 * p] = (byte) ((formation + 2 * p + shift) % 10);
            positionSlots[4 * p + 2] = (byte) ((mentality * 3 + p) % 10);

            // in a career the plan of screen 18 chooses the two columns once they differ
            if (MatchSimulator.stage == 0 && savedCursor[4 * p] != savedCursor[4 * p + 2])
            {
                positionSlots[4 * p] = savedCursor[4 * p];
                positionSlots[4 * p + 2] = savedCursor[4 * p + 2];
            }
        }

        byte[] lines = formations[formation];
        int count = lines[0];
        int slot = 1;
        offsetTable[0][0] = 45;
        offsetTable[0][1] = 8;

        for (int line = 1; line <= count; line++)
        {
            for (int k = 0; k < lines[line]; k++, slot++)
            {
                offsetTable[slot][0] = (byte) (90 * (k + 1) / (lines[line] + 1));
                offsetTable[slot][1] = (byte) (8 + 144 * line / count);
            }
        }
    }

    // ======================================================================================
    // squads and lineups

    public static int actorSlotCode(int code)
    {
        return code & 255;
    }

    public static int targetSlotCode(int code)
    {
        return (code >> 8) & 255;
    }

    /** Position group 0..3 of a decoded player. */
    public static int playerPosition(byte[] player)
    {
        return positionCodes[player[24]];
    }

    /** Position group of a lineup slot in a formation: 0 keeper, 1 defence, 2 midfield, 3 attack, 4 on the bench. */
    public static int slotPosition(int formation, int slot)
    {
        if (slot == 0)
        {
            return 0;
        }

        if (slot > 10)
        {
            return 4;
        }

        byte[] lines = formations[formation];

        if (slot <= lines[1])
        {
            return 1;
        }

        int midfield = lines[2];

        if (lines[0] == 5)
        {
            midfield += lines[3] + lines[4];
        }

        return slot <= lines[1] + midfield ? 2 : 3;
    }

    /** Id of the player in a slot: through the lineup for a club in the match on, else the squad place. */
    public static short playerId(int block, int record, int slot)
    {
        if (screenType == 1 || screenType == 6 || screenType == 10)
        {
            int sideNo = -1;

            if (block == firstTeamBlock && record == firstTeamRecord)
            {
                sideNo = 0;
            }
            else if (block == secondTeamBlock && record == secondTeamRecord)
            {
                sideNo = 1;
            }

            if (sideNo >= 0)
            {
                slot = lineups[sideNo == MatchSimulator.homeSide ? 0 : 1][slot];
            }
        }

        return EventForwarder.readShortBE(records[block], 18 + 88 * record + 40 + 2 * slot);
    }

    /**
     * Slot of a player in a club as playerId counts them (through the lineup for a club in the
     * match on, so the event list names the right player after a substitution), or -1.
     */
    public static int slotIndex(int block, int record, short id)
    {
        for (int slot = 0; slot < 20; slot++)
        {
            if (playerId(block, record, slot) == id)
            {
                return slot;
            }
        }

        return -1;
    }

    /** Squad place 0..19 of a player in a club, or -1. */
    private static int placeIndex(int block, int record, short id)
    {
        for (int i = 0; i < 20; i++)
        {
            if (EventForwarder.readShortBE(records[block], 18 + 88 * record + 40 + 2 * i) == id)
            {
                return i;
            }
        }

        return -1;
    }

    /** Lineup slot of the set-piece taker while on the pitch, else -1. */
    public static int setPieceSlot(int block, int record, short id)
    {
        int index = placeIndex(block, record, id);
        int sideNo = (block == firstTeamBlock && record == firstTeamRecord) ? 0 : 1;
        byte[] lineup = lineups[sideNo == MatchSimulator.homeSide ? 0 : 1];
        byte[][] squad = MatchSimulator.teamRows(sideNo);

        for (int slot = 0; slot < 11 && index >= 0; slot++)
        {
            if (lineup[slot] == index && squad[index][31] == 0)
            {
                return slot;
            }
        }

        return -1;
    }

    /** Club of a player: block | record << 8, or -1. */
    public static int findClub(short id)
    {
        for (int b = 0; b < teamCount; b++)
        {
            for (int r = 0; r < records[b][16]; r++)
            {
                if (placeIndex(b, r, id) >= 0)
                {
                    return b | r << 8;
                }
            }
        }

        return -1;
    }

    /** Number by the card icon: the bookings in a status byte. */
    public static int bookings(byte status)
    {
        return status & 3;
    }

    /** Games still missed, from an unavailability byte (low two bits the kind). */
    public static int gamesMissed(int status)
    {
        return (status & 255) >> 2;
    }

    // ======================================================================================
    // transfers and money

    /** The club's money now, the sum FrameDecoder shows as the balance. */
    private static int funds()
    {
        return balance = incomeMain + incomeBonus + incomeExtra + incomeOther - costWages - costOther;
    }

    private static int squadSize(int block, int record)
    {
        return records[block][18 + 88 * record + 35];
    }

    /** One row of the transfer list: the player's name and club (255 none). */
    public static void setPageRow(byte[] player, short id, int row)
    {
        System.arraycopy(player, 0, squadGrid[row], 0, 16);
        int club = findClub(id);
        squadGrid[row][18] = (byte) (club >> 8);
        squadGrid[row][19] = (byte) club;
    }

    /** The ages the transfer list takes: 0 all, 1 up to 23, 2 from 24; the list is made again. */
    public static void setFilter(int choice)
    {
        filter = choice;
        findPlayers();
    }

    /**
     * Fills the transfer list with the players of other clubs that meet the search kept from
     * screen 17 and the age filter: FrameDecoder.musicId the league (teamCount all), matchIndex
     * the club (the league's club count all), teamIndex 0 goalkeepers else outfield players,
     * selectedSlot + 1 the highest value in millions, saveData the least of attributes 16..22
     * (negative 100).
     */
    public static void findPlayers()
    {
        int count = 0;

        for (int b = 0; b < teamCount; b++)
        {
            for (int r = 0; r < records[b][16]; r++)
            {
                boolean wanted = FrameDecoder.musicId == teamCount
                    || b == FrameDecoder.musicId && (FrameDecoder.matchIndex == records[b][16] || r == FrameDecoder.matchIndex);

                for (int i = 0; wanted && !(b == ownBlock && r == ownRecord) && i < squadSize(b, r) && count < entryIds.length - 8; i++)
                {
                    short id = EventForwarder.readShortBE(records[b], 18 + 88 * r + 40 + 2 * i);

                    if (meetsSearch(MatchSimulator.decodeRecord(id, scratchPlayer)))
                    {
                        entryIds[count++] = id;
                    }
                }
            }
        }

        menuEntries = count;

        for (int i = count; i < entryIds.length; i++)
        {
            entryIds[i] = entryIds[0];
        }
    }

    private static boolean meetsSearch(byte[] player)
    {
        int age = player[26];

        if ((player[24] == 0) != (FrameDecoder.teamIndex == 0) || player[27] > 4 * (FrameDecoder.selectedSlot + 1)
            || filter == 1 && age > 23 || filter == 2 && age < 24)
        {
            return false;
        }

        for (int k = 0; k < 7; k++)
        {
            if (player[16 + k] < (FrameDecoder.saveData[k] < 0 ? 100 : FrameDecoder.saveData[k]))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * A bid (option 0) of amount * 250000 by the club (block, record) for a player of another
     * club. That club sells when the bid is at least the player's value, the buyer can pay it
     * and has a free place, and it keeps more than 14 players itself. Its answer goes to the inbox.
     */
    public static void applyAction(short id, byte block, byte record, int option, int amount)
    {
        int from = findClub(id);

        if (option != 0 || from < 0 || (from & 255) == block && from >> 8 == record)
        {
            return;
        }

        boolean accepted = amount >= MatchSimulator.decodeRecord(id, scratchPlayer)[27] && amount * 250000 <= funds()
            && squadSize(block, record) < 20 && squadSize(from & 255, from >> 8) > 14;

        if (accepted)
        {
            movePlayer(id, from & 255, from >> 8, block, record);
            costOther += amount * 250000;
            funds();
        }

        addMessage(1, accepted ? 9 : 10, 0, 0, 0, id, 0, 0);
    }

    /**
     * Step 35 accepts the offer for the player of the opened message: the player (id) goes to the
     * buyer (block EMPTY: a club abroad). 0 when he has gone, else the offer is not his.
     */
    public static int acceptOffer(int block, int record, int id)
    {
        if (bonus <= 0 || id != rankC || id != recordId || placeIndex(ownBlock, ownRecord, (short) id) < 0)
        {
            return 1;
        }

        movePlayer((short) id, ownBlock, ownRecord, block, record);
        return 0;
    }

    /** Moves a player between squads: the last player takes his place, roles held by him go to the first. */
    private static void movePlayer(short id, int fromBlock, int fromRecord, int toBlock, int toRecord)
    {
        byte[] club = records[fromBlock];
        int base = 18 + 88 * fromRecord;
        int index = placeIndex(fromBlock, fromRecord, id);
        int last = --club[base + 35];
        writeId(club, base + 40 + 2 * index, EventForwarder.readShortBE(club, base + 40 + 2 * last));
        writeId(club, base + 40 + 2 * last, (short) -1);

        for (int k = 80; k < 88; k += 2)
        {
            if (EventForwarder.readShortBE(club, base + k) == id)
            {
                writeId(club, base + k, EventForwarder.readShortBE(club, base + 40));
            }
        }

        if (fromBlock == ownBlock && fromRecord == ownRecord)
        {
            byte[] row = homeSquad[index];
            homeSquad[index] = homeSquad[last];
            homeSquad[last] = row;
        }

        playerFlags[id] &= ~1;

        if (toBlock != EMPTY)
        {
            club = records[toBlock];
            base = 18 + 88 * toRecord;
            int place = club[base + 35]++;
            writeId(club, base + 40 + 2 * place, id);

            if (toBlock == ownBlock && toRecord == ownRecord)
            {
                MatchSimulator.decodeRecord(id, homeSquad[place]);
                homeSquad[place][28] = 100;
                homeSquad[place][30] = 0;
                homeSquad[place][31] = 0;
                homeSquad[place][32] = 50;
            }
        }
    }

    private static void writeId(byte[] club, int offset, short id)
    {
        club[offset] = (byte) (id >> 8);
        club[offset + 1] = (byte) id;
    }

    /**
     * Each day of the calendar: a seventh of the week's wages (1000 for each 250000 of the
     * players' values), and when no offer is open, a club abroad bids a quarter over the value
     * for the first listed player (an offer lapses when he is no longer listed or has gone).
     */
    private static void businessDay()
    {
        int base = 18 + 88 * ownRecord;
        int wages = 0;

        for (int i = 0; i < squadSize(ownBlock, ownRecord); i++)
        {
            wages += homeSquad[i][27];
        }

        costWages += wages * 1000 / 7;

        if (bonus > 0 && ((playerFlags[rankC] & 1) == 0 || placeIndex(ownBlock, ownRecord, (short) rankC) < 0))
        {
            bonus = 0;
        }

        for (int i = 0; i < squadSize(ownBlock, ownRecord) && bonus == 0; i++)
        {
            short id = EventForwarder.readShortBE(records[ownBlock], base + 40 + 2 * i);

            if ((playerFlags[id] & 1) != 0)
            {
                bonus = homeSquad[i][27] + (homeSquad[i][27] + 3) / 4;
                rankA = pendingSlot = EMPTY;
                rankB = pendingPlayer = (byte) (id % 29);
                rankC = id;
                addMessage(2, 0, 0, 0, 0, id, 0, 14);
            }
        }
    }

    /** After a match of the manager's club: gate money at home (20 a seat), prize money for a win (100000) or draw (40000) in league or cup. */
    private static void matchMoney(short[] result)
    {
        if (MatchSimulator.homeSide == 0)
        {
            incomeBonus += (records[ownBlock][18 + 88 * ownRecord + 34] & 255) * 20000;
        }

        if (result[3] != 0)
        {
            incomeExtra += result[0] > result[1] ? 100000 : (result[0] == result[1] ? 40000 : 0);
        }
    }

    // ======================================================================================
    // news, special events and the smaller screens (inbox 9/10, event 54, screens 11 and 43)

    /**
     * Writes a message at writePos (screen 9 lists the newest first), unread and dated today.
     * type: 2 and 8 link to the screen in link's low byte (step 46; 8 comes back to the message),
     * 1, 2 and 6 name the player whose id is player (packed gives two bytes for that screen).
     * Text 163 + kind is the message and 176 + sender its sender. first and second, when not 0,
     * show on screen 10 as the digits first - 1 and second - 1 (text 1439 + value).
     */
    public static void addMessage(int type, int kind, int sender, int first, int second, int player, int packed, int link)
    {
        short[] row = messages[writePos];
        row[0] = 1;
        row[1] = currentDay;
        row[2] = 0;
        row[3] = (short) kind;
        row[4] = (short) sender;
        row[5] = (short) first;
        row[6] = (short) second;
        row[7] = 1;
        row[8] = (short) player;
        row[9] = (short) packed;
        row[10] = (short) link;
        row[11] = (short) type;
        writePos = (writePos + 1) % 20;
    }

    /** The manager's result once his match is over (lastResults row): it links to its competition's screen, a friendly's to the news. */
    private static void matchNews(short[] result)
    {
        int link = result[3] == 1 ? 28 : (result[3] == 2 ? 22 : (result[3] == 3 ? 21 : 43));
        int kind = result[0] > result[1] ? 1 : (result[0] == result[1] ? 2 : 3);
        addMessage(8, kind, 1, Math.min(result[0], 9) + 1, Math.min(result[1], 9) + 1, -1, 0, link);
    }

    /** The manager's club is drawn in round of a cup (ties: its ties per round): a message linking to that cup's screen. */
    private static void cupNews(short[][] ties, int round, int kind, int screen)
    {
        if (round < ties.length && ties[round] != null)
        {
            addMessage(8, kind, 3, 0, 0, -1, 0, screen);
        }
    }

    /**
     * Special events, per set s and option k (row 4s + k): funds in units of 5000 and wages in
     * units of 500 times the event's amount, the morale of the player and of the whole squad.
     * The set's text is 1400 + 4s, the options' texts 616 + 4s + k say what they change.
     */
    private static final byte[][] EVENT_EFFECTS = {
        {0, 2, 20, 0}, {0, 0, -20, 0}, {0, 1, 5, 0}, {0, 0, -5, 0},
        {2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 20, 0}, {1, 0, 10, 0},
        {0, 0, 15, 0}, {0, 0, -15, 0}, {0, 0, 0, 5}, {0, 0, -5, 0},
        {-2, 0, 0, 10}, {0, 0, 0, -5}, {2, 0, 0, -5}, {0, 0, 0, 0}};

    /** langTable slot the options of screen 54 write their number into before step 121. */
    private static final int EVENT_CHOICE = 27;

    /** Now and then, while the days run (never on a match day of the manager's club), a special event about one of his players stops the days (screen 54). */
    private static void dayEvent()
    {
        if (screenType != 2 || ownFixture() != null || (RandomSource.next() & 15) != 0)
        {
            return;
        }

        int slot = (RandomSource.next() & 0xffff) % 20;

        while (playerId(ownBlock, ownRecord, slot) < 0)
        {
            slot = (slot + 1) % 20;
        }

        eventData[0] = 3;
        eventData[1] = (short) ((RandomSource.next() & 0xffff) % (EVENT_EFFECTS.length / 4));
        eventData[2] = (short) (2 + (RandomSource.next() & 0xffff) % 8);
        eventData[4] = playerId(ownBlock, ownRecord, slot);
        recordIds[5] = eventData[4];
        setMode(11);
        FrameDecoder.runCommand(FrameDecoder.menuNumber, FrameDecoder.currentMode, 0, 120);
    }

    /** The option picked on screen 54 for the event, with amount its size: funds, wages and morale change as the option says; the player hears of it. */
    public static void applyEvent(int amount)
    {
        byte[] effect = EVENT_EFFECTS[4 * eventData[1] + (FrameDecoder.langTable[EVENT_CHOICE] & 3)];
        int slot = placeIndex(ownBlock, ownRecord, eventData[4]);
        incomeMain += effect[0] * amount * 5000;
        costWages += effect[1] * amount * 500;

        for (int i = 0; i < 20; i++)
        {
            int morale = homeSquad[i][32] + effect[3] + (i == slot ? effect[2] : 0);
            homeSquad[i][32] = (byte) Math.max(0, Math.min(100, morale));
        }

        eventData[0] = 0;
        addMessage(2, 8, 1, 0, 0, eventData[4], 0, 56);
    }

    /** Which news screen 43 shows: 1 the good (texts 39..41) after a result that was not a loss, 0 the bad (42..44). */
    public static int pickVariant()
    {
        short[] last = lastResults[(turn + 4) % 5];
        return last[4] != -1 && last[0] < last[1] ? 0 : 1;
    }

    /**
     * The board's verdict on screen 11: 9 pleased, 11 satisfied, 10 unhappy, from the league
     * position (top third, middle, bottom third) and, with take, the last five results.
     */
    public static int boardVerdict(boolean take)
    {
        int clubs = records[ownBlock][16];
        int position = leaguePosition();
        int mark = position * 3 <= clubs ? 2 : (position * 3 <= clubs * 2 ? 1 : 0);

        if (take)
        {
            int form = 0;

            for (int i = 0; i < 5; i++)
            {
                if (lastResults[i][4] != -1)
                {
                    form += lastResults[i][0] > lastResults[i][1] ? 1 : (lastResults[i][0] < lastResults[i][1] ? -1 : 0);
                }
            }

            mark += form >= 2 ? 1 : (form <= -2 ? -1 : 0);
        }

        return mark >= 2 ? 9 : (mark == 1 ? 11 : 10);
    }
}
