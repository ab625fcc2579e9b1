/**
 * Runs one pass of lane placement, matching and removal over four child lanes, each itself a Board
 * holding six slots. process() first calls layoutBounds() to size every lane's landing box from
 * its fill count. It then walks GameCanvas's ball list through listHead and nextLink and hands
 * each still-moving ball that is inside its own lane's box to place(). Next, resolveMatches() sets
 * marks from bombs, freezes, pending types, runs and an overflow. Last, removeMarked() deletes the
 * marked pieces and drops the rest down. overflowType and pendingType pass from place() to
 * resolveMatches() and are cleared after each pass, so setLanes() must run before process().
 */
public final class Board
{
	/**
	 * Piece type per slot with slot 0 at the bottom; -1 means empty, and slots 0 to count-1 are
	 * the filled ones.
	 */
	public int[]	types;
	public Piece[] pieces;
	/**
	 * Removal flags per slot: 1 means the slot is to be removed this pass and -1 means it is not.
	 */
	public int[]	marks;
	public int	count;
	/**
	 * Child lanes indexed by a ball's direction 0 to 3; only the root Board uses these.
	 */
	public Board[] lanes;
	public boolean	active;
	public Board	temp;
	/**
	 * Type of a ball that hit a lane already holding six pieces, or -1; it lives for one process()
	 * pass.
	 */
	public int		overflowType;
	/**
	 * Type to wipe from every lane, taken from the lane top when a type 17 ball lands; -1 when
	 * none.
	 */
	public int		pendingType;
	/**
	 * Box as {left, top, right, bottom} in whole pixels, filled by the root's layoutBounds().
	 */
	public int[]	bounds = new int[4];

	//Unused colour and layout tables
	static
	{
		int[] colours = {255, 0, 16776960, 16711680, 65280, 16755943};
		int[][] layouts = {{99, 135, 47, 50}, {101, 146, 41, 41}, {102, 137, 41, 41}, {116, 151, 41, 41}, {99, 146, 41, 41},
				{106, 139, 41, 41}, {104, 137, 41, 41}, {104, 153, 41, 41}, {133, 144, 41, 41}};
	}

	public Board()
	{
		this.types = new int[6];
		this.marks = new int[6];
		this.pieces = new Piece[6];

		// Both arrays start at -1 so every slot reads as empty and unmarked.
		for (int i = 0; i < 6; i++)
		{
			this.types[i] = -1;
			this.marks[i] = -1;
		}
		
		this.lanes = new Board[4];
		this.overflowType		= -1;
		this.pendingType		= -1;
	}

	/**
	 * process() reads all four entries, so this must be called before it.
	 */
	public final void setLanes(Board lane0, Board lane1, Board lane2, Board lane3)
	{
		this.lanes[0] = lane0;
		this.lanes[1] = lane1;
		this.lanes[2] = lane2;
		this.lanes[3] = lane3;
	}

	/**
	 * Decides what a landed ball does to its lane: it is stored, it triggers a special type, or it
	 * overflows. Each path except storing ends with removeBall(index).
	 */
	private void place(Board lane, int index)
	{
		// Types 15, 16 and 17 have no effect on an empty lane and are discarded. Because of this,
		// a bomb never sits in slot 0, which keeps the j-1 index in resolveMatches in range.
		if (lane.count == 0 && (GameCanvas.balls[index].type == 16 || GameCanvas.balls[index].type == 17 || GameCanvas.balls[index].type == 15))
		{
			GameCanvas.removeBall(index);
		}
		else
		{
			if (lane.count < 6)
			{
				if (GameCanvas.balls[index].type == 17)
				{
					// count is at least 1 here because the empty-lane case was handled above, so
					// lane.types[count - 1] is the top piece.
					pendingType = lane.types[lane.count - 1];
				}
				else
				{
					lane.types[lane.count] = GameCanvas.balls[index].type;
					lane.pieces[lane.count] = GameCanvas.balls[index];
					// State 1 stops move() from advancing the ball and removes it from the
					// moving-ball check in process().
					GameCanvas.balls[index].state = 1;
					//Checks for locked pieces
					if (GameCanvas.ringColors[lane.count] == 0x68738a || GameCanvas.ringColors[lane.count] == 0x979fb4)
					{
						GameCanvas.ringBalls[lane.count] = GameCanvas.balls[index];
					}
					lane.count ++;
					// Returning skips removeBall, so a stored ball stays in the play list.
					return;
				}
			}
			else
			{
				// A seventh ball overflows, and the level kind in levels[...][2] decides whether
				// this clears or fails the level. resolveMatches can undo that result in the same
				// pass.
				overflowType = GameCanvas.balls[index].type;
				if (overflowType == 17)
				{
					pendingType = lane.types[lane.count - 1];
				}
				// selectedLevel holds the row above bit 8 and the column in the low four bits; e.g.
				// 0x0203 reads levels[2][3].
				if (GameCanvas.levels[GameCanvas.selectedLevel >> 8][GameCanvas.selectedLevel & 0xf][2] == 3)
				{
					GameCanvas.levelCleared = true;
				}
				else
				{
					GameCanvas.levelFailed	= true;
				}
			}
			//Remove the piece from the play list
			GameCanvas.removeBall(index);
		}
	}

	public final void process()
	{
		this.layoutBounds();
		int node = GameCanvas.listHead;
		while (node != -1)
		{
			// Only balls still moving (state 0) and inside their own lane's box are placed.
			if (GameCanvas.balls[node] != null && GameCanvas.balls[node].state == 0 && this.inLane(GameCanvas.balls[node]))
			{
				// Records the frame of the most recent landing.
				GameCanvas.lastTick = GameCanvas.frame;
				if (GameCanvas.balls[node].direction  == 0)			this.place(this.lanes[0], node);
				else if (GameCanvas.balls[node].direction  == 1)	this.place(this.lanes[1], node);
				else if (GameCanvas.balls[node].direction  == 2)	this.place(this.lanes[2], node);
				else if (GameCanvas.balls[node].direction  == 3)	this.place(this.lanes[3], node);
			}
			node = GameCanvas.nextLink[node];
		}
		
		//Call match detection algorithm
		this.resolveMatches();
		
		// Removal runs after all marking, so a piece hit by several rules is deleted once.
		this.removeMarked();
	}
	/**
	 * dangerLevel only grows; ringLevel is recomputed and any change sets ringColorsDirty.
	 */
	private void layoutBounds()
	{
		// ringLevel becomes the smallest lane count, starting from 6.
		GameCanvas.prevRingLevel = GameCanvas.ringLevel;
		GameCanvas.ringLevel 		= 6;
		for (int i = 0; i < 4; i++)
		{
			if (this.lanes[i].count > GameCanvas.dangerLevel)
				GameCanvas.dangerLevel		= this.lanes[i].count;
			if (this.lanes[i].count < GameCanvas.ringLevel)
				GameCanvas.ringLevel		= this.lanes[i].count;
		}
		if (GameCanvas.prevRingLevel != GameCanvas.ringLevel)
			GameCanvas.ringColorsDirty = true;

		// Root box centred on (64, 84), half-size (dangerLevel + 2) * 7; e.g. dangerLevel 4 gives
		// {22, 42, 106, 126}.
		this.bounds[0] = 64 - ((GameCanvas.dangerLevel + 2) * 14 / 2);
		this.bounds[1] = 84 - ((GameCanvas.dangerLevel + 2) * 14 / 2);
		this.bounds[2] = 64 + ((GameCanvas.dangerLevel + 2) * 14 / 2);
		this.bounds[3] = 84 + ((GameCanvas.dangerLevel + 2) * 14 / 2);
		
		for (int i = 0; i < 4; i++)
		{
			if (i == 0 || i == 1)
			{
				// Lanes 0 and 1 get a box (count+1)*12 wide and (count+1)*18 tall, centred on (64,
				// 90). For example, count 2 gives {46, 63, 82, 117}, so the box grows as the lane
				// fills.
				this.lanes[i].bounds[0] = 64 - ((this.lanes[i].count+1) * 12 / 2);
				this.lanes[i].bounds[1] = 84 + 6 - ((this.lanes[i].count + 1) * 18 / 2);
				this.lanes[i].bounds[2] = 64 + ((this.lanes[i].count+1) * 12 / 2);
				this.lanes[i].bounds[3] = 84 + 6 + ((this.lanes[i].count + 1) * 18 / 2);
			}
			else
			{
				// Lanes 2 and 3 are centred at y 82 and 95, are (count+1)*16 wide with 4 extra on
				// the right, and lane 2 adds 4 at the bottom. For example, lane 2 with count 1
				// gives {48, 74, 84, 94}.
				this.lanes[i].bounds[0] = 64 - ((this.lanes[i].count+1) * 16 / 2);
				this.lanes[i].bounds[1] = 20 + ((i == 2 ? - 8 : 5)) + 70 - ((this.lanes[i].count + 1) * 8 / 2);
				this.lanes[i].bounds[2] = 64 + ((this.lanes[i].count+1) * 16 / 2) + 4;
				this.lanes[i].bounds[3] = 20 + ((i == 2 ? - 8 : 5)) + 70 + ((this.lanes[i].count + 1) * 8 / 2) + (i == 2 ? 4 : 0);
			}
		}
	}
	/**
	 * Converts the 24.8 fixed-point position to pixels and tests it strictly inside the box of the
	 * lane matching the ball's direction. Edge pixels and directions outside 0 to 3 give false.
	 */
	private boolean inLane(Piece piece)
	{
		int lx = piece.x >> 8;
		int ly = piece.y >> 8;
		int d = piece.direction;
		if (d  == 0)
		{
			if (lx > this.lanes[0].bounds[0] && lx < this.lanes[0].bounds[2] && ly > this.lanes[0].bounds[1] && ly < this.lanes[0].bounds[3]) return true;
			return false;
		}
		else if (d  == 1)
		{
			if (lx > this.lanes[1].bounds[0] && lx < this.lanes[1].bounds[2] && ly > this.lanes[1].bounds[1] && ly < this.lanes[1].bounds[3]) return true;
			return false;
		}
		else if (d  == 2)
		{
			if (lx > this.lanes[2].bounds[0] && lx < this.lanes[2].bounds[2] && ly > this.lanes[2].bounds[1] && ly < this.lanes[2].bounds[3]) return true;
			return false;
		}
		else if (d  == 3)
		{
			if (lx > this.lanes[3].bounds[0] && lx < this.lanes[3].bounds[2] && ly > this.lanes[3].bounds[1] && ly < this.lanes[3].bounds[3]) return true;
			return false;
		}
		return false;
	}

	/**
	 * Scans each lane from slot 0 upward and sets marks. type holds the previous slot's type, and
	 * runLength counts the equal pieces after the first in the current run.
	 */
	private int[] resolveMatches()
	{
		int runLength 	= 0;									//Current match length
		int type 	= -2;		//Piece type
		int score 	= 0;									//Total score awarded for run

		//Trigger special attack
		if (GameCanvas.wasPressed(1048576) && GameCanvas.bombCount > 0 && GameCanvas.frame > 10)
		{
			// The special attack marks the bottom slot of every lane. It needs a bomb in stock and
			// more than 10 frames played, and combo wraps to 0 at 5.
			this.lanes[0].marks[0] = 1;
			this.lanes[1].marks[0] = 1;
			this.lanes[2].marks[0] = 1;
			this.lanes[3].marks[0] = 1;

			GameCanvas.shaking 	= true;
			GameCanvas.shakeAmount 		= 3;
			GameCanvas.shakeAxis 		= GameCanvas.randomRange(0, 1);
			GameCanvas.ballBombSprite.play(0);

			GameCanvas.combo ++;
			if (GameCanvas.combo >= 5)
			{
				GameCanvas.combo = 0;
			}
			GameCanvas.bombCount --;
			if (GameCanvas.bombCount < 0)
			{
				GameCanvas.bombCount = 0;
			}
		}
		//Managing match durations and registering points
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 6; j++)
			{
				//Bomb
				if ((this.lanes[i].pieces[j] != null && this.lanes[i].pieces[j].type == 16) || j == 5 && this.overflowType == 16)
				{
					// A bomb clears its own slot and the one below it. An overflowing bomb,
					// checked at j == 5, marks only slot 5.
					this.lanes[i].marks[j] = 1;
					if (this.overflowType != 16) this.lanes[i].marks[j-1] = 1;
					GameCanvas.remaining --;
				}
				//Freeze piece
				else if ((this.lanes[i].pieces[j] != null && this.lanes[i].pieces[j].type == 15) || j == 5 && this.overflowType == 15)
				{
					// A freeze piece clears the bottom slot of every lane plus its own slot.
					this.lanes[0].marks[0] = 1;
					this.lanes[1].marks[0] = 1;
					this.lanes[2].marks[0] = 1;
					this.lanes[3].marks[0] = 1;
					if (this.overflowType != 15) this.lanes[i].marks[j] = 1;
				}
				//Field piece condition
				else if (this.lanes[i].pieces[j] != null && this.lanes[i].pieces[j].type == pendingType && pendingType != -1)
				{
					// Because the scan covers all four lanes, every piece of pendingType in any
					// lane is marked.
					this.lanes[i].marks[j] = 1;
				}
				//Extending a run of equal pieces
				else if (type != -1 && type == this.lanes[i].types[j] && this.lanes[i].pieces[j] != null && j > 0 && this.lanes[i].pieces[j - 1].type == this.lanes[i].pieces[j].type) 		runLength ++;
				else 																				
				{
					// Any other slot, including an empty one (-1), starts a new run. The type !=
					// -1 check above keeps empty slots from ever extending a run.
					type 	= this.lanes[i].types[j];
					runLength 	= 0;
				}
				// runLength equal to matchLength means matchLength+1 equal pieces. For example,
				// with matchLength 2 and one type in slots 1 to 3, runLength reaches 2 at j = 3,
				// slots 1 to 3 are marked, and score becomes 3.
				if (runLength == GameCanvas.matchLength)
				{
					for (int k = 0; k <= GameCanvas.matchLength; k++)
					{
						this.lanes[i].marks[j-k] = 1;
						score ++;
					}
					//Track down all related pieces in other lanes
					for (int k = 0; k < 4; k++)
					{
						// Other lanes are searched only up to ringLevel, the height every lane has
						// filled.
						for (int w = 0; w < GameCanvas.ringLevel; w++)
						{
							if (this.lanes[k].pieces[w] != null && this.lanes[k].pieces[w].type == this.lanes[i].pieces[j].type)
							{
								this.lanes[k].marks[w] = 1;
								score ++;
							}
						}
					}
					// Setting type to -2, which equals no slot type, stops the next slot from
					// extending the finished run.
					type 		= -2;
					runLength 	= 1;
				}
				else if (j == 5 && runLength == 1 && this.overflowType == type)
				{
					// When slots 4 and 5 match the overflowing ball's type, they are removed and
					// the fail or clear result set by place() is withdrawn.
					GameCanvas.levelFailed = false;
					if (GameCanvas.levels[GameCanvas.selectedLevel >> 8][GameCanvas.selectedLevel & 0xf][2] == 3)
					{
						GameCanvas.levelCleared = false;
					}

					this.lanes[i].marks[j] = 1;
					this.lanes[i].marks[j-1] = 1;
					//Track down all related pieces in other lanes
					for (int k = 0; k < 4; k++)
					{
						for (int w = 0; w < GameCanvas.ringLevel; w++)
						{
							if (this.lanes[k].pieces[w] != null && this.lanes[k].pieces[w].type == this.lanes[i].pieces[j].type)
							{
								this.lanes[k].marks[w] = 1;
								score ++;
							}
						}
					}
				}
				else if (this.overflowType != -1)
				{
					// remaining drops once for each slot scanned while an overflow is pending.
					GameCanvas.remaining --;
				}
			}
		}

		//Update screen score if matched
		if (score != 0)
		{
			GameCanvas.comboDisplay = score;
			GameCanvas.comboShownAt = GameCanvas.frame;
		}

		//Reset overflow and pending types
		this.overflowType = -1;
		// Clearing both values limits an overflow or a pending type to a single pass.
		this.pendingType = -1;

		return null;
	}
	/**
	 * Frees every marked slot, removes its ball from the play list, shifts the slots above it down
	 * one, and lowers count.
	 */
	private void removeMarked()
	{
		GameCanvas.chainCount = 0;
		int pts = 0;
		try{
			for (int i = 0; i < 4; i++)
			{
				// Scanning from the top down means each shift moves only slots already visited, so
				// no marked slot is skipped.
				for (int j = 5; j >= 0; j--)
				{
					if (this.lanes[i].marks[j] == 1)
					{
						// The type and mark are cleared even when there is no live piece. In that
						// case no shift happens and count stays the same.
						this.lanes[i].types[j] = -1;
						this.lanes[i].marks[j] = -1;
						if (this.lanes[i].pieces[j] != null && this.lanes[i].pieces[j].index != -1)
						{
							pts ++;
							GameCanvas.removeBall(this.lanes[i].pieces[j].index);
							this.lanes[i].pieces[j] = null;
							//Shift remaining pieces down
							for (int k = j + 1; k < 6; k++)
							{
								// Slots j+1 to 5 each move down one, and pieces[5] is set to null.
								this.lanes[i].types[k-1] = this.lanes[i].types[k];
								this.lanes[i].marks[k-1] = this.lanes[i].marks[k];
								this.lanes[i].pieces[k-1] = this.lanes[i].pieces[k];
								if (k == 5)
								{
									this.lanes[i].pieces[k] = null;
								}
							}
							this.lanes[i].count --;
							if (this.lanes[i].count < 0)
								this.lanes[i].count = 0;
							if ((GameCanvas.comboShownAt != GameCanvas.frame && GameCanvas.frame - GameCanvas.comboShownAt < 36) || GameCanvas.comboDisplay == 0){
								GameCanvas.comboDisplay++;
								GameCanvas.comboShownAt	= GameCanvas.frame;
							}
						}
					}
				}
			}
			
			//Update screen score if matched
			if (pts != 0)
			{
				GameCanvas.comboDisplay = pts;
				GameCanvas.comboShownAt = GameCanvas.frame;
			}
		}
		catch (Exception e)
		{
			// An exception stops the removal loop; it is printed and the pass ends.
			e.printStackTrace();
		}
	}
}
