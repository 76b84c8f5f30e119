/*
 * Prepares the value table `widths` that a screen is drawn from, then builds the screen, for every
 * command of group 1. `handleCommand` reads shared game state from `GameState` and `Season`,
 * writes numbered slots in `widths`, and sets the list paging fields (`itemCount`,
 * `selectedIndex`, `pageOffset`, `columnCount`, `pageSize`) and the `actionCodes` pair. After the
 * command switch, a common tail fills either the status-screen slots or the direction slots, and
 * then calls `buildScreen`. All state is static, so values left by one call, such as `lastCount`,
 * `lastAction`, `detailCommand` and `pageSize`, shape the next one.
 */
package unnamed;

/**
 * Holds only static fields, so all callers share one copy of every value below.
 */
final class FrameDecoder
{
	private static int frameTable[][];
	private static boolean loaded;
	private static int activeScreen;
	private static CharSlice buffers[][];
	private static int bufferCounts[];
	private static CharSlice buffer;
	public static int currentMode;
	private static StringBuffer textBuffer;
	private static StringBuffer lineBuffer;
	private static byte chunkBuffer[];
	private static int lastPhase;
	private static int baseTick;
	private static int phaseState;
	private static int matchCount;
	private static int chunkEnd;
	private static byte eventInfo[];
	private static int globalFlags;
	private static int lastCommand;
	/**
	 * Two action codes for the current screen; each command may overwrite one or both entries, and
	 * an entry it does not touch keeps its earlier value.
	 */
	private static short actionCodes[] = new short[2];
	private static char commandArgs[];
	private static Sprite sprites[];
	/**
	 * Indices 13 to 16, 18, 21 onward, 24 and 25 are read here; 14, 15 and 16 hold a saved list
	 * position, and the bits set at 21 onward are followed by saveSettings.
	 */
	public static int langTable[];
	/**
	 * Per-screen value table written by slot number; the highest slot written here is 254, so the
	 * array needs at least 255 entries. Slots 253 and 254 are set to 1 when rows lie above or
	 * below the visible page.
	 */
	public static int widths[];
	private static byte langData[];
	private static int selectValue;
	private static int cursorY;
	private static boolean dirty;
	/**
	 * Menu remembered on entry to list screens; the values 13 and 14 make the list screens restore
	 * their old position from langTable.
	 */
	private static int lastCount;
	public static int menuId;
	private static int savedMenu;
	private static int argBuffer[] = new int[8];
	private static GraphicsWrapper selectedCell;
	private static int cellX;
	private static int cellY;
	/**
	 * Starts at -1 until set elsewhere.
	 */
	public static int activeIndex = -1;
	private static Sprite arrowSprites[] = null;
	private static byte pendingData[] = null;
	public static long frameTicks;
	public static char path[];
	public static char chars[];
	public static char altChars[];
	private static char nameBuffer[];
	private static int bestTime;
	public static int direction2;
	/**
	 * Rows per visible page; 0 means unset, and the list commands fill in their own default (10,
	 * 12 or 14) only in that case.
	 */
	private static int pageSize;
	private static int selectedIndex;
	private static int pageOffset;
	private static int itemCount;
	private static int columnCount;
	/**
	 * Reset to 0 on every handleCommand call; only command 29 leaves it at 1.
	 */
	private static int missCount;
	public static int menuSelection;
	public static int menuCount;
	public static int hitRadius;
	private static byte dirY;
	private static byte envNr;
	private static byte commandD;
	private static byte slotMenu;
	/**
	 * Command of the list that a detail screen returns to; 0 means not yet chosen.
	 */
	private static byte detailCommand;
	private static byte backMenu;
	private static byte highlightRow;
	private static byte activeCount;
	public static byte misc;
	public static byte mapVariant;
	public static byte playerSlot;
	public static byte activePlayer;
	private static byte pickState;
	private static long startTime;
	private static byte lastSlotIndex;
	/**
	 * Id of the last record decoded through this class; commands 16, 56, 13 and 14 compare against
	 * it or restore it.
	 */
	private static short lastAction;
	private static int orderBuffer[];
	private static short scratchBuffer[];
	private static char footerBuffer[];
	private static int translations[];
	private static boolean hasSelection;
	private static short rowsTable[][];
	private static short currentRecord[];
	public static byte saveData[];
	/**
	 * First row shown on the command 28 list; it is clamped so that a full page still fits.
	 */
	private static int scrollTarget;
	public static byte hudMode;
	public static byte difficultyLevel;
	private static byte flagState;
	private static int hitBounds[];
	/**
	 * Pairs of values; entry `direction*2` goes to widths[246] and entry `direction*2+1` goes to
	 * widths[247].
	 */
	private static int directions[];
	private static int direction;
	private static int timerMode;
	private static long gameTicks;
	private static long endTime;
	private static int cursor;

	// Fills the screen value table for the given command of group 1 and builds the screen.
	private static void handleCommand(int groupNumber, int commandNumber)
	{
		// Chooses which tail block runs after the switch; refreshAlert only has an effect in the
		// non-status branch.
		boolean statusScreen = false;
		boolean refreshAlert = false;
		// Cleared on every call so that only command 29 ends with a nonzero miss count.
		missCount = 0;
		// Only group 1 is handled; any other group returns without building a screen.
		switch(groupNumber)
		{
			default:
				break;

			case 1: // '\001'
				switch(commandNumber)
				{
					default:
						break;

					// Starts timer mode 2 with the start, tick and end times all taken from the
					// same Clock.lastTime value.
					case 5: // '\005'
						refreshAlert = true;
						timerMode = 2;
						envNr = 5;
						startTime = gameTicks = Clock.lastTime;
						// Writes slots 30 to 38 with the values 0 to 8 in order.
						for(int i = 0; i < 9; i++)
							widths[i + 30] = i;

						endTime = gameTicks;
						cursor = 0;
						// Restores the saved choice from langTable[13] and mirrors it into slot 16
						// for display.
						selectValue = langTable[13];
						widths[16] = selectValue;
						refreshStatus();
						Season.optionLevel = 0;
						break;

					case 6: // '\006'
						envNr = 5;
						if(Season.stage == 1)
						{
							widths[0] = 0x19a;
							widths[1] = 0;
						} else
						{
							widths[0] = 0x2d0;
							widths[1] = langTable[24];
						}
						break;

					case 8: // '\b'
						Season.stage = 2;
						break;

					case 9: // '\t'
						refreshAlert = true;
						// The list length is the number of entries among the 20 players whose
						// first flag is 1.
						computeCharLists();
						activeCount = 0;
						for(int i = 0; i < 20; i++)
							if(GameState.playerFlags[i][0] == 1)
								activeCount++;

						itemCount = activeCount;
						(new StringBuffer()).append("Max ").append(itemCount).toString();
						selectedIndex = 0;
						pageOffset = 0;
						columnCount = 5;
						// Marks up to nine rows as visible only when a player exists for that row;
						// with three active players, slots 36 to 38 become 1 and slots 39 to 44
						// become 0.
						for(int k = 0; k < 9; k++)
						{
							widths[k + 36] = 1;
							if(pageOffset + k >= itemCount)
								widths[k + 36] = 0;
						}

						refreshStatus();
						// Only the down indicator can be set here, because the list always opens
						// at the top.
						if(itemCount > pageOffset + pageSize)
						{
							widths[253] = '\0';
							widths[254] = '\001';
						}
						break;

					case 10: // '\n'
						refreshAlert = true;
						// Loads the row at the current selection. Because && binds tighter than
						// ||, record type 8 alone is enough to pick the 486 viewport, while type 2
						// also needs a nonzero low byte in field 10.
						currentRecord = rowsTable[selectedIndex];
						if(currentRecord[11] == 2 && (currentRecord[10] & 0xff) != 0 || currentRecord[11] == 8)
							setViewport(486, 5);
						else
							setViewport(4, 5);
						currentRecord[7] = 0;
						widths[12] = currentRecord[5];
						widths[13] = currentRecord[6];
						// For types 1, 2 and 6, field 9 is split into its bytes, so 0x1234 gives
						// an upper byte of 0x12 and a lower byte of 0x34. The high byte of field
						// 10 becomes the extra value, and the record is then decoded.
						if(currentRecord[11] == 2 || currentRecord[11] == 1 || currentRecord[11] == 6)
						{
							GameState.recordId = currentRecord[8];
							GameState.recordUpper = (byte)(currentRecord[9] >> 8);
							GameState.recordLower = (byte)currentRecord[9];
							GameState.recordExtra = currentRecord[10] >> 8 & 0xff;
							// The assignment inside the call stores the decoded id in lastAction
							// for later commands.
							GameState.stateData = Season.decodeRecord(lastAction = GameState.recordId, GameState.stateData);
						}
						break;

					case 11: // '\013'
						refreshAlert = true;
						// Key codes 9, 11 and 10 map to slot values 2, 1 and 0; any other key
						// leaves slot 10 as it was.
						int Key = GameState.updateInput(true);
						switch(Key)
						{
							case 9: // '\t'
								widths[10] = 2;
								break;

							case 11: // '\013'
								widths[10] = 1;
								break;

							case 10: // '\n'
								widths[10] = 0;
								break;
						}
						refreshStatus();
						break;

					case 12: // '\f'
					{
						byte idx = GameState.stateData[24];
						refreshAlert = true;
						widths[20] = idx;
						widths[232] = GameState.stateData[26];
						widths[19] = GameState.stateData[25];
						// Slot 7 is stored one lower than the state byte, so a byte of 1 shows as
						// 0.
						widths[7] = GameState.stateData[27] - 1;
						// A negative balance sets the warning value 5; otherwise the slot is 0.
						if(GameState.balance < 0)
							widths[33] = 5;
						else
							widths[33] = 0;
						break;
					}

					case 35: // '#'
						refreshAlert = true;
						widths[16] = 5;
						computeCharLists();
						// Player fields are addressed as 18 + index*88 + field; for example, view
						// index 2 and field 35 read byte 229 of the view slot's record.
						itemCount = GameState.playerRecords[GameState.viewSlot][18 + (GameState.viewIndex * 88) + 35];
						// Coming back from command 13 or 14 restores the saved selection, page and
						// choice; any other entry starts at the top.
						if(lastCount != 14 && lastCount != 13)
						{
							selectedIndex = 0;
							pageOffset = 0;
						} else
						{
							selectedIndex = langTable[14];
							pageOffset = langTable[15];
							selectValue = langTable[16];
						}
						columnCount = 12;
						refreshStatus();
						widths[253] = '\0';
						widths[254] = '\001';
						widths[8] = 0;
						widths[9] = 1;
						break;

					case 27: // '\033'
					{
						// In stage 1 a mode switch replaces the layout load. The break only leaves
						// the command switch, so the tail and buildScreen still run.
						if(Season.stage == 1)
						{
							refreshMode(26, false);
							break;
						}

						int drawType = langTable[24];
						int lastMode = langTable[25];
						loadBlockLayout(drawType, lastMode);
						break;
					}

					case 54: // '6'
					{
						GameState.recordId = (short)GameState.eventData[4];
						Season.decodeRecord(GameState.recordId, GameState.stateData);
						int trainingSetNumber = GameState.eventData[1];
						// Four consecutive slot values start at set*4; for example, set 3 fills
						// slots 100 to 103 with 12 to 15.
						int physVal = trainingSetNumber << 2;
						widths[100] = physVal;
						widths[101] = physVal + 1;
						widths[102] = physVal + 2;
						widths[103] = physVal + 3;
						new StringBuffer().append("Special Event number ").append(GameState.eventData[1]).toString();
						break;
					}

					case 56: // '8'
						refreshAlert = true;
						// Brings back the id of the record decoded last.
						GameState.recordId = lastAction;
						break;

					case 37: // '%'
						if(Season.stage != 0)
						{
							widths[15] = 409;
							widths[16] = 0;
						} else
						{
							widths[15] = 526;
							widths[16] = 0;
						}
						break;

					case 19: // '\023'
						refreshAlert = true;
						// Balance is the four incomes minus wages and other costs; incomes of 100,
						// 20, 0 and 5 with costs of 80 and 60 give -15, so slot 6 becomes 5.
						GameState.balance = ((GameState.incomeMain + GameState.incomeBonus + GameState.incomeExtra + GameState.incomeOther) - GameState.costWages) - GameState.costOther;
						if(GameState.balance < 0)
							widths[6] = 5;
						else
							widths[6] = 0;
						refreshStatus();
						break;

					case 18: // '\022'
						refreshAlert = true;
						widths[52] = 1;
						// The four stat values go to slots 50, 53, 51 and 54, in that order rather
						// than in sequence.
						widths[50] = GameState.statValues[4];
						widths[53] = GameState.statValues[5];
						widths[51] = GameState.statValues[6];
						widths[54] = GameState.statValues[7];
						break;

					case 21: // '\025'
						refreshAlert = true;
						computeCharLists();
						if(pageSize == 0)
							pageSize = 10;
						// The list shrinks as difficulty rises: levels 0 to 3 give 8, 4, 2 and 1
						// rows, and level 4 or above gives 0.
						itemCount = 8 >> difficultyLevel;
						selectedIndex = 0;
						pageOffset = 0;
						columnCount = 5;
						refreshStatus();
						widths[88] = difficultyLevel;
						if(GameState.substitutes > 0)
							widths[89] = 1;
						else
							widths[89] = 0;
						// Play mode 1 uses the pair 3 and 4; every other mode uses 4 and 5.
						if(GameState.playMode == 1)
						{
							actionCodes[0] = 3;
							actionCodes[1] = 4;
						} else
						{
							actionCodes[0] = 4;
							actionCodes[1] = 5;
						}
						if(pageOffset > 0)
							widths[253] = '\001';
						// The down indicator is set only when the rows exceed one page; with 8
						// rows and a default page of 10 it stays unset.
						if(pageOffset + pageSize < itemCount)
							widths[254] = '\001';
						break;

					case 17: // '\021'
					{
						refreshAlert = true;
						// Points the view at the slot and index kept in misc and mapVariant.
						GameState.viewSlot = misc;
						GameState.viewIndex = mapVariant;
						widths[9] = playerSlot;
						widths[10] = activePlayer;
						if(GameState.balance < 0)
							widths[33] = 5;
						else
							widths[33] = 0;
						// Copies seven save bytes into slots 168 to 174 (i + 4 + 164); any
						// negative byte is shown as 100.
						for(int i = 0; i < 7; i++)
						{
							widths[i + 4 + 41 * 4] = saveData[i];
							if(widths[i + 4 + 41 * 4] < 0)
								widths[i + 4 + 41 * 4] = 100;
						}

						// Seven consecutive row numbers start at 11, or at 4 when the player slot
						// value is nonzero; a start of 4 gives slots 18 to 24 the values 4 to 10.
						int firstRow = 11;
						if(widths[9] != 0)
							firstRow = 4;
						widths[18] = firstRow;
						widths[19] = firstRow + 1;
						widths[20] = firstRow + 2;
						widths[21] = firstRow + 3;
						widths[22] = firstRow + 4;
						widths[23] = firstRow + 5;
						widths[24] = firstRow + 6;
						break;
					}

					case 20: // '\024'
						refreshAlert = true;
						flagState = 0;
						flagState = 0;
						widths[253] = '\0';
						// The down indicator simply follows whether lockState is nonzero.
						if(GameState.lockState == 0)
							widths[254] = 0;
						else
							widths[254] = 1;
						break;

					case 23: // '\027'
						refreshAlert = true;
						// In play modes 1 and 6, slot 84 is set only for option levels 0 and 1;
						// any other level keeps its earlier value.
						if(GameState.playMode == 1 || GameState.playMode == 6)
						{
							if(Season.optionLevel == 0)
								widths[84] = 2;
							else
							if(Season.optionLevel == 1)
								widths[84] = 3;
						}
						else if(GameState.hasAvailableSubs())
							widths[84] = 1;
						else
							widths[84] = 0;
						computeCharLists();
						if(pageSize == 0)
							pageSize = 12;
						// The list holds the home team's squad.
						itemCount = GameState.squadSizes[GameState.homeTeam];
						selectedIndex = 0;
						pageOffset = 0;
						columnCount = 5;
						refreshStatus();
						if(pageOffset > 0)
							widths[253] = '\001';
						if(pageOffset + pageSize < itemCount)
							widths[254] = '\001';
						// Option level 1 changes only the second action code and leaves the first
						// as it was.
						if(Season.optionLevel == 1)
						{
							actionCodes[1] = 551;
						}
						else if(Season.optionLevel == 0 && GameState.playMode == 1)
						{
							actionCodes[1] = 4;
						}
						else
						{
							actionCodes[0] = 4;
							actionCodes[1] = 5;
						}
						break;

					case 63: // '?'
						refreshAlert = true;
						if(GameState.hasAvailableSubs())
							widths[0] = 3;
						else
							widths[0] = 0;
						refreshStatus();
						break;

					case 41: // ')'
						statusScreen = true;
						computeCharLists();
						if(pageSize == 0)
							pageSize = 12;
						// The list holds Season.writeCount rows; both indicators are cleared
						// first, so they show only what this check finds.
						itemCount = Season.writeCount;
						selectedIndex = 0;
						pageOffset = 0;
						widths[253] = '\0';
						widths[254] = '\0';
						if(itemCount > pageSize)
						{
							if(pageOffset > 0)
								widths[253] = '\001';
							if(pageOffset + pageSize < itemCount)
								widths[254] = '\001';
						}
						columnCount = 5;
						break;

					case 42: // '*'
						statusScreen = true;
						// The sound and the mode change happen only on first entry; repeating the
						// command in mode 10 does neither.
						if (GameState.playMode != 10) {
							Sound.play(Sound.tickCounter) ;
							GameState.changeMode(10) ;
						}
						break;
						
					case 43: // '+'
						// Variants 0 and 1 choose the slot 58 value. Slot 59 gets 0, 1 or 2,
						// because the random value is masked to 16 non-negative bits before taking
						// it modulo 3. Other variants leave both slots unchanged.
						switch(GameState.pickVariant()) {
							case 0:
								widths[58] = 42;
								widths[59] = ((RandomSource.next() & 0xFFFF) % 3);
								break;
							case 1:
								widths[58] = 39;
								widths[59] = ((RandomSource.next() & 0xFFFF) % 3);
								break;
						}
						break;

					case 64: // '@'
						// langTable[18] chooses the field to edit: 0 and 1 edit eight-character
						// buffers, 2 edits the eleven-character one, and any other value edits
						// nothing.
						selectValue = langTable[18];
						if(selectValue == 0)
						{
							// The length measured within the limit is passed to the editor as the
							// starting length of the text.
							int length = charLength(path, 0, 8);
							TextInput.edit(path, 0, length, 1, 8);
						}
						if(selectValue == 1)
						{
							int length = charLength(chars, 0, 8);
							TextInput.edit(chars, 0, length, 1, 8);
						}
						if(selectValue == 2)
						{
							int length = charLength(altChars, 0, 11);
							TextInput.edit(altChars, 0, length, 1, 11);
						}
						break;

					case 25: // '\031'
					{
						int write = 18 + GameState.viewIndex * 88;
						// Field 38 of the viewed player chooses the first icon.
						setIconA(GameState.playerRecords[GameState.viewSlot][write + 38]);
						break;
					}

					case 26: // '\032'
					{
						// Fixes the pairing to players 0 and 1 of team 0 before reading their icon
						// fields (38) and display fields (39).
						GameState.firstTeam = 0;
						GameState.firstIndex = 0;
						GameState.secondTeam = 0;
						GameState.secondIndex = 1;
						envNr = 6;
						int writeA = 18 + GameState.firstIndex * 88;
						setIconA(GameState.playerRecords[GameState.firstTeam][writeA + 38]);
						widths[2] = GameState.playerRecords[GameState.firstTeam][writeA + 39];
						int write_b = 18 + GameState.secondIndex * 88;
						setIconB(GameState.playerRecords[GameState.secondTeam][write_b + 38]);
						widths[5] = GameState.playerRecords[GameState.firstTeam][write_b + 39];
						widths[56] = 22;
						break;
					}

					case 28: // '\034'
						refreshAlert = true;
						if(Season.optionLevel == 1)
						{
							actionCodes[0] = 4;
						}
						envNr = 28;
						commandD = 35;
						computeCharLists();
						selectValue = 0;
						// A view slot that equals the default view falls back to the home team.
						if(GameState.viewSlot == GameState.defaultView)
							GameState.viewSlot = GameState.homeTeam;
						itemCount = GameState.playerRecords[GameState.viewSlot][16];
						// Clamps the first row so that a full page fits; for example, with 20
						// rows, a page of 12 and a target of 15, the target becomes 8.
						if(scrollTarget > itemCount - pageSize)
							scrollTarget = itemCount - pageSize;
						selectedIndex = scrollTarget;
						pageOffset = scrollTarget;
						columnCount = 12;
						refreshStatus();
						widths[253] = '\0';
						widths[254] = '\0';
						if(pageOffset > 0)
							widths[253] = '\001';
						if(pageOffset + pageSize < itemCount)
							widths[254] = '\001';
						break;

					case 29: // '\035'
						refreshAlert = true;
						commandD = 29;
						backMenu = 29;
						computeCharLists();
						itemCount = GameState.menuEntries;
						// The saved position is dropped when its page start lies past the last
						// full page or the selection is negative.
						if(menuCount > itemCount - pageSize || menuSelection < 0)
						{
							menuSelection = 0;
							menuCount = 0;
						}
						selectedIndex = menuSelection;
						pageOffset = menuCount;
						// Row within the page; a selection of 7 on a page starting at 5 gives 2.
						selectValue = selectedIndex - pageOffset;
						columnCount = 2;
						missCount = 1;
						refreshListStatus();
						// On this list the up indicator follows the row within the page, not the
						// page start.
						if(selectValue > 0)
							widths[253] = '\001';
						else
							widths[253] = '\0';
						if(selectedIndex < itemCount - 1)
							widths[254] = '\001';
						break;

					// Falls through into command 67 after asking for an alert refresh; 67 alone
					// skips that request.
					case 66: // 'B'
						refreshAlert = true;
					case 67: // 'C'
					{
						// prepareMatch fills matchState before it is read: teams at 6 and 7,
						// player indices at 3 and 4, and match type at 5. The byte casts
						// sign-extend these values.
						GameState.prepareMatch();
						int homeCont = (byte)GameState.matchState[6];
						int awayCont = (byte)GameState.matchState[7];
						int idxAPlayer = (byte)GameState.matchState[3];
						int k2 = 18 + GameState.matchState[3] * 88;
						int l2 = 18 + GameState.matchState[4] * 88;
						// The two slot values swap depending on whether the home side's player is
						// the active player of the home team.
						if(homeCont == GameState.homeTeam && idxAPlayer == GameState.activeIndex)
						{
							widths[53] = 21;
							widths[56] = 22;
						} else
						{
							widths[53] = 22;
							widths[56] = 21;
						}
						widths[2] = GameState.playerRecords[homeCont][k2 + 39];
						widths[5] = GameState.playerRecords[awayCont][l2 + 39];
						new StringBuffer().append("matchType ").append(GameState.matchState[5]).toString();
						switch(GameState.matchState[5])
						{
							case 0: // '\0'
								// The loop has no break, so when several rows match, the last
								// matching row sets the value.
								for(int i5 = 0; i5 < 3; i5++)
								{
									if(GameState.master[i5][2] == GameState.homeSlot)
										bestTime = GameState.master[i5][5] * 1000;
								}
								break;

							case 1: // '\001'
								if(Season.stage == 0)
								{
									// Scans the home squad's score rows. A row is skipped only
									// when neither the home pairing nor the away pairing matches;
									// the first match sets the value and stops the scan.
									for(int j5 = 0; j5 < GameState.squadSizes[GameState.homeTeam]; j5++)
									{
										if(GameState.matchState[3] != GameState.scoreTable[GameState.matchState[6]][j5][0] || GameState.matchState[6] != GameState.scoreTable[GameState.matchState[6]][j5][6])
										{
											if(GameState.matchState[4] != GameState.scoreTable[GameState.matchState[7]][j5][1] || GameState.matchState[7] != GameState.scoreTable[GameState.matchState[7]][j5][7])
												continue;
										}
										bestTime = GameState.scoreTable[GameState.homeTeam][j5][5] * 1000;
										break;
									}

									// Leaves the case in stage 0, so the fallback below runs only
									// in later stages, even when no row matched.
									break;
								}
								bestTime = GameState.playerRecords[GameState.firstTeam][18 + GameState.firstIndex * 88 + 34] * 1000;
								break;

							case 2: // '\002'
								int k5 = GameState.matchState[6];
								int homeKit = GameState.playerRecords[k5][k2 + 34] * 1000;
								// Scales field 34 times 1000 by a random 70 to 99 percent; for
								// example, 12 gives 12000, and a roll of 85 yields 12000*85/100 =
								// 10200.
								int k_var = (70 + (RandomSource.next() & 0xff) % 30) * homeKit;
								bestTime = k_var / 100;
								new StringBuffer().append("match attendance is calculated as ").append(bestTime).toString();
								break;

							case 3: // '\003'
								int k6 = GameState.matchState[6];
								bestTime = GameState.playerRecords[k6][k2 + 34] * 1000;
								// Same 70 to 99 percent scaling as type 2, done in two steps.
								bestTime = (bestTime * (70 + (RandomSource.next() & 0xff) % 30)) / 100;
								break;

							case 4: // '\004'
								bestTime = GameState.playerRecords[GameState.homeTeam][18 + GameState.activeIndex * 88 + 34] * 1000;
								break;
						}
						break;
					}

					// Falls through into command 33; only 33 marks the screen as a status screen.
					case 34: // '"'
						refreshAlert = true;
					case 33: // '!'
					{
						if(commandNumber == 33)
							statusScreen = true;
						// Field 36 of the active home player is shown in slot 16 and passed to
						// applyCommand together with the three view values.
						int idx = 18 + GameState.activeIndex * 88 + 36;
						widths[16] = GameState.playerRecords[GameState.homeTeam][idx];
						widths[17] = GameState.viewFirst;
						widths[18] = GameState.viewSecond;
						widths[19] = GameState.viewThird;
						GameState.applyCommand(widths[16], widths[17], GameState.roundCode);
						break;
					}

					case 16: // '\020'
					{
						short ka[];
						// Screen 38 compares against the home side's team scores. Otherwise the
						// stats are found from the packed key of lastAction: its low byte and its
						// next byte.
						if(activeScreen == 38)
							ka = Season.teamScores[Season.homeSide];
						else
						{
							int key = GameState.packKey(lastAction);
							ka = Season.readPlayerStats((short)(key & 0xff), (short)(key >> 8 & 0xff));
						}
						// Each of slots 57 to 60 becomes 1 when the matching one of the four
						// entries equals the last record id.
						if(lastAction == ka[0])
							widths[57] = 1;
						else
							widths[57] = 0;
						if(lastAction == ka[1])
							widths[58] = 1;
						else
							widths[58] = 0;
						if(lastAction == ka[2])
							widths[59] = 1;
						else
							widths[59] = 0;
						if(lastAction == ka[3])
							widths[60] = 1;
						else
							widths[60] = 0;
						break;
					}

					case 32: // ' '
						statusScreen = true;
						break;

					case 22: // '\026'
						refreshAlert = true;
						computeCharLists();
						if(pageSize == 0)
							pageSize = 14;
						// Rows halve with each HUD mode: 0, 1 and 2 give 16, 8 and 4 rows. With
						// the default page of 14, mode 0 sets the down indicator.
						itemCount = 16 >> hudMode;
						selectedIndex = 0;
						pageOffset = 0;
						columnCount = 5;
						refreshStatus();
						widths[87] = hudMode;
						if(GameState.benchCount > 0)
							widths[89] = 1;
						else
							widths[89] = 0;
						if(GameState.playMode == 1)
						{
							actionCodes[0] = 3;
							actionCodes[1] = 4;
						} else
						{
							actionCodes[0] = 4;
							actionCodes[1] = 5;
						}
						if(pageOffset > 0)
							widths[253] = '\001';
						if(pageOffset + pageSize < itemCount)
							widths[254] = '\001';
						break;

					case 24: // '\030'
					{
						refreshAlert = true;
						prepareSlotList();
						slotMenu = 24;
						commandD = 35;
						computeCharLists();
						// Counts the reserves plus 3, then the filled bench slots among the first
						// min(maxSubs+1, 5) and the filled lists among the first min(benchSize+1,
						// 4). For example, 2 reserves, three slots and one list give 9.
						int cnt = GameState.reserveCounts[GameState.homeTeam] + 3;
						for(int i = 0; i <= GameState.maxSubs; i++)
						{
							if(i >= 5)
								break;
							if(GameState.benchSlots[i] != null)
								cnt++;
						}

						for(int i = 0; i <= GameState.benchSize; i++)
						{
							if(i >= 4)
								break;
							if(GameState.benchLists[i] != null)
								cnt++;
						}

						itemCount = cnt;
						// Keeps the saved position within the last full page; the byte cast stores
						// the clamped value back into the narrow field.
						if(lastSlotIndex > itemCount - pageSize)
							lastSlotIndex = (byte)(itemCount - pageSize);
						pageOffset = lastSlotIndex;
						selectedIndex = lastSlotIndex;
						columnCount = 12;
						refreshStatus();
						widths[253] = '\0';
						widths[254] = '\001';
						break;
					}

					case 62: // '>'
						// dirY values 0 to 2 choose a pair of slot values; any other value leaves
						// both slots unchanged.
						switch(dirY)
						{
							case 0: // '\0'
								widths[8] = 22;
								widths[10] = 26;
								break;

							case 1: // '\001'
								widths[8] = 23;
								widths[10] = 27;
								break;

							case 2: // '\002'
								widths[8] = 24;
								widths[10] = 28;
								break;
						}
						break;

					case 30: // '\036'
					{
						statusScreen = true;
						// Raises stats 2 and 3 to at least stats 4 and 5, so the differences
						// written to slots 172 and 173 are never negative.
						if(GameState.teamStats[2] < GameState.teamStats[4])
							GameState.teamStats[2] = GameState.teamStats[4];
						if(GameState.teamStats[3] < GameState.teamStats[5])
							GameState.teamStats[3] = GameState.teamStats[5];
						widths[168] = GameState.teamStats[2];
						widths[169] = GameState.teamStats[3];
						widths[170] = GameState.teamStats[4];
						widths[171] = GameState.teamStats[5];
						widths[172] = GameState.teamStats[2] - GameState.teamStats[4];
						widths[173] = GameState.teamStats[3] - GameState.teamStats[5];
						widths[174] = GameState.teamStats[6];
						widths[175] = GameState.teamStats[7];
						widths[176] = GameState.teamStats[18];
						widths[177] = GameState.teamStats[19];
						widths[178] = GameState.teamStats[8];
						widths[179] = GameState.teamStats[9];
						widths[182] = GameState.teamStats[10];
						widths[183] = GameState.teamStats[11];
						int Term = GameState.teamStats[12];
						int Term2 = GameState.teamStats[14];
						int Term3 = GameState.teamStats[16];
						int totalWins = (Term + Term2) + Term3;
						int Term4 = GameState.teamStats[13];
						int Term5 = GameState.teamStats[15];
						int Term6 = GameState.teamStats[17];
						int totalLoses = (Term4 + Term5) + Term6;
						// With no results at all, the split is shown as 50 and 50 instead of
						// dividing by zero.
						if(totalWins == 0 && totalLoses == 0)
							totalWins = totalLoses = 50;
						// Integer division truncates, and the second share is the rest of 100: 3
						// against 1 gives 75 and 25, while 1 against 2 gives 33 and 67.
						widths[180] = (100 * totalWins) / (totalWins + totalLoses);
						widths[181] = 100 - widths[180];
						break;
					}

					case 31: // '\037'
						statusScreen = true;
						if(GameState.locked)
							widths[19] = 265;
						else
							widths[19] = 241;
						widths[18] = 2708765;
						widths[16] = Season.lastValue;
						break;

					case 36: // '$'
						// Command 36 prepares screen 52 and saves the current menu, then falls
						// through the shared list setup below.
						prepareScreen(52);
						savedMenu = menuId;
						refreshAlert = true;
					case 38: // '&'
						// Reached by 36 and 38, so for them the restore test below depends on the
						// menu that was current when they ran.
						lastCount = menuId;
					case 39: // '\''
					case 40: // '('
						if(commandNumber != 36)
							statusScreen = true;
						highlightRow = -1;
						pickState = 0;
						if(commandNumber == 38)
						{
							widths[16] = 5;
							// The first action code changes only while phase 0 has a match
							// running, or at option level 4.
							if(Season.phase == 0 && Season.matchRunning || Season.optionLevel == 4)
								actionCodes[0] = 4;
						}
						computeCharLists();
						itemCount = GameState.playerRecords[GameState.homeTeam][18 + GameState.activeIndex * 88 + 35];
						if(lastCount != 14 && lastCount != 13)
						{
							selectedIndex = 0;
							pageOffset = 0;
						} else
						{
							selectedIndex = langTable[14];
							pageOffset = langTable[15];
							selectValue = langTable[16];
						}
						columnCount = 8;
						refreshStatus();
						// Stage 1 views the first chosen player; other stages view the active home
						// player.
						if(Season.stage != 1)
						{
							GameState.viewIndex = GameState.activeIndex;
							GameState.viewSlot = GameState.homeTeam;
						} else
						{
							GameState.viewIndex = GameState.firstIndex;
							GameState.viewSlot = GameState.firstTeam;
						}
						widths[253] = '\0';
						widths[254] = '\0';
						// The indicators follow the selected row itself: up when it is not the
						// first row, down when it is not the last row.
						if(selectedIndex != 0)
							widths[253] = '\001';
						if(selectedIndex < itemCount - 1)
							widths[254] = '\001';
						widths[251] = '\001';
						widths[252] = '\001';
						widths[8] = 0;
						widths[9] = 1;
						// Only command 36 decodes the selected entry's record and keeps its id in
						// lastAction.
						if(commandNumber == 36)
						{
							GameState.stateData = Season.decodeRecord(lastAction = GameState.lookupSlot(GameState.homeTeam, GameState.activeIndex, selectedIndex), GameState.stateData);
						}
						refreshEntries(commandNumber);
						break;

					case 13: // '\r'
					case 14: // '\016'
					{
						refreshAlert = true;
						// Command 14 picks a return list if none is set: 10 after lists 9 or 10,
						// otherwise 38 in play mode 1 and 36 in other modes.
						if(commandNumber == 14)
						{
							if(detailCommand == 0)
							{
								if(lastCount != 9 && lastCount != 10)
								{
									if(GameState.playMode == 1)
										detailCommand = 38;
									else
										detailCommand = 36;
								} else
								{
									detailCommand = 10;
								}
							}

							actionCodes[0] = 4;
							int key;
							// key is only computed when the return list is 10. Code 487 appears
							// when the last record's key has the home team in its low byte and the
							// active index in the next byte, and that player's list holds more
							// than 14 entries.
							if(detailCommand == 10 && (byte)(key = GameState.packKey(lastAction)) == GameState.homeTeam && (byte)(key >> 8) == GameState.activeIndex && GameState.playerRecords[GameState.homeTeam][18 + GameState.activeIndex * 88 + 35] > 14)
								actionCodes[0] = 487;
							actionCodes[1] = 5;
						} else
						if(detailCommand == 0)
						{
							(new StringBuffer()).append("Set up return menu as ").append(lastCount).toString();
							// Command 13 returns to whatever menu was current when the detail
							// first opened.
							detailCommand = (byte)lastCount;
						}
						backMenu = 13;
						widths[22] = 10;
						hasSelection = false;
						byte byte1A = GameState.stateData[24];
						widths[20] = byte1A;
						widths[232] = GameState.stateData[26];
						int i1 = 18 + GameState.activeIndex * 88;
						// Each list entry is two big-endian bytes from field 40 onward, so 0x01
						// followed by 0x2C reads as 300. Every matching entry overwrites slots 218
						// and 219, so the last match wins.
						for(int l3 = 0; l3 < GameState.playerRecords[GameState.homeTeam][i1 + 35]; l3++)
							if((short)(((GameState.playerRecords[GameState.homeTeam][i1 + 40 + (l3 << 1)] & 0xff) << 8) | (GameState.playerRecords[GameState.homeTeam][i1 + 40 + (l3 << 1) + 1] & 0xff)) == lastAction)
							{
								widths[0xda] = GameState.rosterStats[l3][29];
								widths[0xdb] = GameState.rosterStats[l3][28];
							}

						// Rows start at 11, or at 4 when state byte 24 is nonzero. Slots 10 to 16
						// get the row numbers, and slots 210 to 216 copy state bytes 16 to 22.
						int l1 = 11;
						byte byte0 = byte1A;
						if(byte0 != 0)
							l1 = 4;
						widths[0xde] = predictValue(GameState.stateData, byte0);
						for(int k3 = 0; k3 < 7; k3++)
						{
							widths[k3 + 10] = k3 + l1;
							widths[k3 + 0xd2] = GameState.stateData[k3 + 16];
						}

						// Only the lowest bit of the rating byte is shown.
						widths[9] = GameState.ratingBytes[lastAction] & 1;
						break;
					}

					case 68: // 'D'
					{
						// The base reaction is 0, 1 or 2. A draw adds 3 and a loss adds 6, so the
						// ranges 0 to 2, 3 to 5 and 6 to 8 tell the outcomes apart.
						int reaction = (RandomSource.next() & 0xffff) % 3;
						int scoreDifference = GameState.teamStats[0] - GameState.teamStats[1];
						// In stage 2 the score is seen from the other side when the first chosen
						// player is not the active home player.
						if(Season.stage == 2 && (GameState.firstIndex != GameState.activeIndex || GameState.firstTeam != GameState.homeTeam))
							scoreDifference = -scoreDifference;
						if(scoreDifference > 0)
						{
							if(Season.stage == 2)
							{
								// In stage 2, a win sets bit langTable[24] in the entry at 21 +
								// langTable[25], and the settings are saved right away.
								langTable[21 + langTable[25]] |= 1 << langTable[24];
								saveSettings();
							}
						} else
						if(scoreDifference == 0)
						{
							reaction += 3;
						} else
						{
							reaction += 6;
						}
						// A stage 2 win never shows reaction 0; for example, a 2 to 1 win with a
						// roll of 0 shows 1.
						if(Season.stage == 2 && reaction == 0)
							reaction = 1;
						widths[15] = reaction;
						break;
					}
				}
				// Status screens show the round; the period offset is added unless the option
				// level is 4. In phase 0 the option slot is replaced by 5 for option levels 0 and
				// 2, and by 6 otherwise.
				if(statusScreen)
				{
					if(Season.optionLevel == 4)
						widths[7] = Season.roundStart;
					else
						widths[7] = Season.roundStart + Season.periodOffset;
					widths[6] = Season.optionLevel;
					if(Season.phase == 0)
					{
						if(Season.optionLevel != 0 && Season.optionLevel != 2)
							widths[6] = 6;
						else
							widths[6] = 5;
					}
				} else
				{
					// Other screens receive the pair of direction values, and the alert state is
					// updated only when the command asked for it.
					widths[246] = directions[direction << 1];
					widths[247] = directions[(direction << 1) + 1];
					if(refreshAlert)
						updateAlertState();
				}
				// Runs for every group 1 command, including numbers with no case above.
				buildScreen(commandNumber, 0);
				break;
		}
	}

}
