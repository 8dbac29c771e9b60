/*
 * Models a piece that travels along a chain of PathSegments and holds up to six slot sprites.
 * Units form a doubly linked queue through prevUnit and nextUnit, spaced 22 apart in remaining.
 * advance moves a unit toward prev segments and retreat toward next ones; both turn trackPos into
 * a screen position from the shared PathSegment.points table and keep the segment's occupant
 * current. The (int, byte, int, int) constructor builds a one-slot unit whose sprite and frame
 * depend on its type range and reads GameState.levelMap, so a level must be loaded first. addSlot
 * and mergeFrom grow slotMask and state until isDone, and render draws either the single active
 * sprite or every filled slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit
implements GameConstants
{
	/**
	 * Maps a slot index to its bit in slotMask; the table is the identity, so slot i sets bit i in
	 * addSlot.
	 */
	public static final byte[] slotBitIndex = { 0, 1, 2, 3, 4, 5 };
	/**
	 * Index of the one sprite a single-slot unit draws in state 1; stays -1 until the
	 * four-argument constructor sets it.
	 */
	private int activeSlot = -1;
	/**
	 * Sprite ids per slot for ordinary types, which use the type itself as the frame; type 107
	 * uses the next table instead.
	 */
	private static final int[] slotSpriteIds = { 20, 19, 18, 44, 43, 46 };
	private static final int[] altSpriteIds = { 88, 87, 85, 86, 84, 83 };
	private Sprite selectionSprite = null;
	/**
	 * One entry per slot, where null means the slot is empty; mergeFrom may leave entries shared
	 * with the merged unit.
	 */
	private Sprite[] slotSprites = { null, null, null, null, null, null };
	private int spriteBase = 0;
	/**
	 * Count of filled slots: 6 from the one-argument constructor, 1 from the four-argument one,
	 * plus 1 per addSlot and the sum of both units on merge.
	 */
	public int state = 0;
	public Unit prevUnit = null;
	public Unit nextUnit = null;
	/** Next unit in GameScreen's draw list, ordered by posY. */
	public Unit sortedNext = null;
	public int unitType = 0;

	public byte slotMask = 0;

	public int posX = 0;
	public int posY = 0;

	/**
	 * Index of the unit's point within its current segment; it is doubled to reach an x,y pair in
	 * PathSegment.points.
	 */
	public int trackPos = 0;

	public PathSegment track;

	/**
	 * advance subtracts from this and retreat adds to it; while it is negative the unit is neither
	 * moved along its track nor drawn.
	 */
	public int remaining = 0;

	public boolean flipped = false;

	private int animFrame = 0;
	public int chainLength = 0;
	public int maxChain = 0;
	public Unit tailUnit;
	/**
	 * Incremented only by the four-argument constructor; convertTo takes back the count its
	 * throwaway unit adds.
	 */
	public static int unitCount = 0;

	/**
	 * Creates a complete unit with all six slots filled.
	 * 
	 * @param type
	 */
	public Unit(int type)
	{
		// State 6 with mask 63 (bits 0 to 5) marks all six slots filled, so retreat leaves this
		// unit in place and isDone holds for ordinary types.
		this.state = 6;
		this.remaining = 1;
		this.unitType = type;
		this.slotMask = 63;
		if (type == 107)
		{
			int frame = 0;
			// Any value other than these five single bits leaves frame 0, the same frame as 0x08.
			switch (GameState.activeMask)
			{
			case 0x01:
				frame = 1;
				break;
			case 0x02:
				frame = 2;
				break;
			case 0x04:
				frame = 3;
				break;
			case 0x08:
				frame = 0;
				break;
			case 0x10:
				frame = 4;
				break;
			}
			for (int i = 0; i < 6; i++)
			{
				slotSprites[i] = null;
				slotSprites[i] = new Sprite(altSpriteIds[i]);
				slotSprites[i].setFrame(frame);
				slotSprites[i].setRefPoint(slotSprites[i].getWidth() / 2,
						slotSprites[i].getHeight() / 2);
			}
			return;
		}
		for (int i = 0; i < 6; i++)
		{
			slotSprites[i] = null;
			slotSprites[i] = new Sprite(slotSpriteIds[i]);
			slotSprites[i].setFrame(type);
			slotSprites[i].setRefPoint(slotSprites[i].getWidth() / 2,
					slotSprites[i].getHeight() / 2);
		}
	}

	public final Unit attachAfter(int type, byte slots, int pos,
			int segmentIndex)
	{
		if (pos == 0)
		{
			// A pos of 0 places the new unit 22 behind this one; remaining 50 gives 28.
			pos = this.remaining - 22;
		}
		Unit u;
		// Only this unit and the new one are linked; whatever nextUnit held before drops out of
		// the chain with its prevUnit unchanged.
		this.nextUnit = u = new Unit(type, slots, pos, segmentIndex);
		u.prevUnit = this;
		return u;
	}

	public final void insertAfter(int type, byte slots, int pos,
			int segmentIndex)
	{
		Unit newUnit = new Unit(type, slots, pos, segmentIndex);
		Unit hereUnit = this;
		Unit oldNext = this.nextUnit;
		// The new unit starts at this unit's distance, and the loop below moves it and every later
		// unit back 22: with this at 100 and the old next at 78, they end at 78 and 56.
		newUnit.remaining = this.remaining;
		newUnit.nextUnit = oldNext;
		newUnit.prevUnit = hereUnit;
		hereUnit.nextUnit = newUnit;
		if (oldNext != null)
		{
			oldNext.prevUnit = newUnit;
		}
		for (Unit u = newUnit; u != null; u = u.nextUnit)
		{
			u.remaining -= 22;
		}
	}

	/**
	 * Move the unit along the track towards the previous segments.
	 * 
	 * @param amount
	 *            the number of points to move
	 * @return always true
	 */
	public final boolean advance(int amount)
	{
		// Caps a step at 16 points.
		if (amount > 16)
		{
			amount = 16;
		}
		this.remaining -= amount;
		if (this.remaining < 0)
		{
			return true;
		}
		// The segment is released here and only retreat claims it again.
		this.track.occupant = null;
		if (!this.track.reversed)
		{
			this.trackPos -= amount;
			if (this.trackPos < 0)
			{
				// The overshoot is mirrored and carried into the previous segment; with weight 10
				// on that segment, an overshoot of 2 lands at point 10 - 2 - 1 = 7.
				this.trackPos = -this.trackPos;
				if (this.track.prev == null)
				{
					// With no previous segment the unit stops with trackPos mirrored and posX and
					// posY unchanged.
					return true;
				}
				else
				{
					this.track = this.track.prev;
					if (!this.track.reversed)
					{
						this.trackPos = this.track.weight
								- this.trackPos - 1;
					}
				}
			}
		}
		else
		{
			this.trackPos += amount;
			if (this.trackPos >= this.track.weight)
			{
				// A reversed segment is walked upward, so the overflow past weight carries into
				// the previous segment.
				this.trackPos -= this.track.weight;
				if (this.track.prev == null)
				{
					return true;
				}
				else
				{
					this.track = this.track.prev;
					if (!this.track.reversed)
					{
						this.trackPos = this.track.weight
								- this.trackPos - 1;
					}
				}
			}
		}

		final int pathOffset = this.track.getPointBase();
		final int unitTrackLength = this.track.weight;
		int trackPointIndex = this.trackPos << 1;

		// Any index outside the segment puts the unit at (0, 0).
		if (this.trackPos < unitTrackLength && this.trackPos >= 0)
		{
			this.posX = this.track.x + PathSegment.points[trackPointIndex
					+ pathOffset];
			this.posY = this.track.y + PathSegment.points[trackPointIndex
					+ pathOffset + 1];
		}
		else
		{
			this.posX = 0;
			this.posY = 0;
		}

		return true;
	}

	/**
	 * @param amount
	 *            the number of points to move
	 * @return false if the end of a closed segment was reached
	 */
	public final boolean retreat(int amount)
	{
		// setting the owner indicates that we are on the segment
		if (this.remaining > 0)
		{
			this.track.occupant = this;
		}
		// a full unit doesn't move
		if (this.state == 6)
		{
			return true;
		}
		// don't retreat if not necessary
		if (amount == 0)
		{
			return true;
		}
		// Caps a backward step at 11 points, unlike the 16 of advance.
		if (amount > 11)
		{
			amount = 11;
		}
		this.remaining += amount;
		if (this.remaining < 0)
		{
			return true;
		}
		// moving forward in the segment
		if (!this.track.reversed)
		{
			// one more move will put the unit on the next segment?
			this.trackPos += amount;
			if (this.trackPos >= this.track.weight)
			{
				// the segment can't be left
				if (this.track.closed)
				{
					return false;
				}
				// The overflow carries into the next segment, and the occupant moves with the
				// unit; an open segment must have a next.
				this.trackPos -= this.track.weight;
				this.track.occupant = null;
				this.track = this.track.next;
				this.track.occupant = this;
				if (this.track.reversed)
				{
					this.trackPos = this.track.weight - this.trackPos - 1;
				}
			}
		}
		else
		{
			// moving backwards in the segment
			this.trackPos -= amount;
			if (this.trackPos < 0)
			{
				if (this.track.closed)
				{
					return false;
				}
				this.trackPos = -this.trackPos;
				this.track.occupant = null;
				this.track = this.track.next;
				this.track.occupant = this;
				if (this.track.reversed)
				{
					this.trackPos = this.track.weight - this.trackPos - 1;
				}
			}
		}
		// Keeps the point index from going negative before it is used to read points.
		if (this.trackPos < 0)
		{
			this.trackPos = 0;
		}
		// Move unit along the path
		int ptr = this.track.getPointBase();
		// compute the display position relative to the segment
		this.posX = this.track.x
				+ PathSegment.points[ptr + (this.trackPos << 1)];
		this.posY = this.track.y
				+ PathSegment.points[ptr + (this.trackPos << 1) + 1];
		// repeat so the owner isn't reset because the unit has moved onto
		// another segment over the course of the function
		this.track.occupant = this;
		return true;
	}

	public final void render(Graphics g)
	{
		// Type 104 cycles its frames 0 to 3 on every render call, even while remaining is negative
		// and nothing is drawn.
		if (this.unitType == 104)
		{
			this.animFrame++;
			if (this.animFrame >= 4)
			{
				this.animFrame = 0;
			}
			for (int i = 0; i < slotSprites.length; i++)
			{
				if (slotSprites[i] != null)
				{
					slotSprites[i].setFrame(this.animFrame);
				}
			}
		}
		if (this.remaining < 0)
		{
			return;
		}
		if (this.state == 1)
		{
			// Flipping happens after the paint, so it affects the next frame: flipped units toggle
			// each call, others are forced flipped.
			slotSprites[this.activeSlot].setPosition(this.posX, this.posY);
			slotSprites[this.activeSlot].paint(g);
			if (this.flipped)
			{
				slotSprites[this.activeSlot]
						.setFlipped(!slotSprites[this.activeSlot].isFlipped());
			}
			else
			{
				slotSprites[this.activeSlot].setFlipped(true);
			}
			if (selectionSprite != null)
			{
				selectionSprite.setFlipped(false);
			}
		}
		else if (this.state > 1)
		{
			// draw the selection sprite when the first slot is empty
			if (slotSprites[0] == null)
			{
				// selectionSprite is created only for types below 100, 104 and 107, so this line
				// needs one of those.
				selectionSprite.setFlipped(true);
				selectionSprite.setPosition(this.posX, this.posY);
				selectionSprite.paint(g);
			}
			for (int i = 0; i < slotSprites.length; i++)
			{
				if (slotSprites[i] != null)
				{
					// Each filled slot is drawn at its own LayoutTable offset from the unit's
					// position.
					slotSprites[i].setPosition(this.posX
							+ LayoutTable.offsetX[i], this.posY
							+ LayoutTable.offsetY[i]);
					slotSprites[i].paint(g);
					if (this.flipped)
					{
						slotSprites[i]
								.setFlipped(!slotSprites[i].isFlipped());
					}
					else
					{
						slotSprites[i].setFlipped(true);
					}
				}
			}
		}
	}

	public final void setPosition(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Constructor for a new unit.
	 * 
	 * @param type
	 * @param slots
	 *            The slot for this unit
	 * @param pos
	 * @param segId
	 */
	public Unit(int type, byte slots, int pos, int segId)
	{
		unitCount++;
		this.remaining = pos;
		this.flipped = false;
		this.unitType = type;
		// set which slot this unit occupies
		this.slotMask = (byte) (1 << slots);
		this.activeSlot = -1;
		// look up the starting path segment
		this.track = GameState.levelMap.getCell(segId);
		// start at the beginning of the segment
		this.trackPos = 0;
		int frame = 0;
		int offset = 0;
		if (type < 100)
		{
			offset = slots;
			spriteBase = slotSpriteIds[offset];
			frame = type;
		}
		else if (type == 107)
		{
			offset = slots;
			spriteBase = altSpriteIds[offset];
			// bonusType maps to frames the same way activeMask does in the one-argument
			// constructor.
			switch (GameState.levelMap.bonusType)
			{
			case 0x01:
				frame = 1;
				break;
			case 0x02:
				frame = 2;
				break;
			case 0x04:
				frame = 3;
				break;
			case 0x08:
				frame = 0;
				break;
			case 0x10:
				frame = 4;
				break;
			}
		}
		else if (type == 104)
		{
			offset = slots;
			spriteBase = slotSpriteIds[offset];
			frame = 0;
		}
		else if (type >= 100)
		{
			frame = 0;
			offset = 0;
			// Other types from 100 up share sprite 29 with a frame chosen by type; 0x65 and 0x66
			// with slots 0x40 use frames 4 and 1 and sit in slot 1.
			spriteBase = 29;
			switch (type)
			{
			case 0x65:
				frame = 3;
				if (slots == 0x40)
				{
					frame = 4;
					offset = 1;
				}
				break;
			case 0x66:
				frame = 0;
				if (slots == 0x40)
				{
					frame = 1;
					offset = 1;
				}
				break;
			case 0x67:
				frame = 2;
				break;
			case 0x69:
				frame = 5;
				break;
			case 0x6a:
				frame = 6;
				break;
			}
		}
		this.animFrame = 0;
		if (type < 100 || type == 107 || type == 104)
		{
			selectionSprite = new Sprite(45);
			selectionSprite.setRefPoint(selectionSprite.getWidth() / 2,
					selectionSprite.getHeight() / 2);
		}

		slotSprites[offset] = null;
		slotSprites[offset] = new Sprite(this.spriteBase);
		slotSprites[offset].setFrame(frame);
		slotSprites[offset].setPosition(0, 0);
		slotSprites[offset].setRefPoint(slotSprites[offset].getWidth() / 2,
				slotSprites[offset].getHeight() / 2);
		// The single sprite just built becomes the one drawn in state 1.
		this.activeSlot = offset;
		this.state = 1;
	}

	/**
	 * Re-makes this queued unit as the (int, byte, int, int) constructor would make it, keeping
	 * its links, track and place in its column.
	 */
	public final void convertTo(int type, byte slots, int pos, int segId)
	{
		Unit made = new Unit(type, slots, pos, segId);
		// made only lends its fields, so it does not count as a unit of its own
		unitCount--;
		this.unitType = made.unitType;
		this.slotMask = made.slotMask;
		this.spriteBase = made.spriteBase;
		this.activeSlot = made.activeSlot;
		// The whole sprite array is taken over, dropping this unit's old sprites; remaining,
		// track, trackPos and position stay as they were.
		this.slotSprites = made.slotSprites;
		this.selectionSprite = made.selectionSprite;
		this.state = made.state;
		this.animFrame = 0;
	}

	/**
	 * Returns whether this unit accepts the given slot bits.
	 */
	public final boolean acceptsInput(byte slots)
	{
		// For ordinary types, 104 and 107, input is accepted only when no bits overlap: mask 0b101
		// accepts 0b010 but rejects 0b100.
		int overlap = slots & this.slotMask;
		if (this.unitType >= 100 && this.unitType != 104
				&& this.unitType != 107)
		{
			// Types 101 and 102 accept any bits except exactly their own mask, 103, 105 and 106
			// accept anything, and every other type from 100 up rejects all input.
			if (this.unitType != 102 && this.unitType != 101)
			{
				if (this.unitType == 103)
				{
					return true;
				}
				if (this.unitType == 105)
				{
					return true;
				}
				if (this.unitType == 106)
				{
					return true;
				}
				return false;
			}
			if (slots != this.slotMask)
			{
				return true;
			}
			return false;
		}
		if (overlap == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the unit is complete.
	 * 
	 * @return boolean
	 */
	public final boolean isDone()
	{
		// Special types are complete at two filled slots, the rest at six.
		if (this.unitType >= 100 && this.unitType != 104
				&& this.unitType != 107)
		{
			if (this.state == 2)
			{
				return true;
			}
		}
		else
		{
			if (this.state == 6)
			{
				return true;
			}
		}
		return false;
	}

	public final boolean canMergeWith(Unit otherUnit)
	{
		if (this.unitType == otherUnit.unitType)
		{
			return true;
		}
		// The 104 checks come before the 103, 105 and 106 checks, so a 104 paired with 103 returns
		// false.
		if (this.unitType == 104)
		{
			if (otherUnit.unitType < 0x64)
			{
				return true;
			}

			return false;

		}
		else if (otherUnit.unitType == 104)
		{
			if (this.unitType < 0x64)
			{
				return true;
			}

			return false;

		}

		if (this.unitType == 103 || otherUnit.unitType == 103)
		{
			return true;
		}
		else if (this.unitType == 105
				|| otherUnit.unitType == 105)
		{
			return true;
		}
		else if (this.unitType == 106
				|| otherUnit.unitType == 106)
		{
			return true;
		}
		return false;
	}

	public final void addSlot()
	{
		int newSlot = 0;
		// Needs at least one empty slot; with all six filled the scan runs past the array and
		// throws ArrayIndexOutOfBoundsException.
		while (this.slotSprites[newSlot] != null)
		{
			newSlot++;
		}
		this.slotSprites[newSlot] = new Sprite(slotSpriteIds[newSlot]);
		this.slotSprites[newSlot].setFrame(this.unitType);
		this.slotSprites[newSlot].setRefPoint(
				this.slotSprites[newSlot].getWidth() / 2,
				this.slotSprites[newSlot].getHeight() / 2);
		this.state = (this.state + 1);
		this.slotMask |= 1 << slotBitIndex[newSlot];
	}

	public final void mergeFrom(Unit otherUnit)
	{
		// A 104 absorbing another type takes that type, redraws its own slots in the new frame,
		// then shares the other unit's sprites.
		if (this.unitType == 104
				&& otherUnit.unitType != 104)
		{
			this.unitType = otherUnit.unitType;
			for (int i = 0; i < slotSprites.length; i++)
			{
				if (slotSprites[i] != null)
				{
					slotSprites[i] = null;
					slotSprites[i] = new Sprite(slotSpriteIds[i]);
					slotSprites[i].setFrame(this.unitType);
					slotSprites[i].setRefPoint(slotSprites[i].getWidth() / 2,
							slotSprites[i].getHeight() / 2);
				}
				if (otherUnit.slotSprites[i] != null)
				{
					this.slotSprites[i] = otherUnit.slotSprites[i];
				}
			}
			this.state = this.state + otherUnit.state;
			this.slotMask |= otherUnit.slotMask;
			otherUnit.track.occupant = null;
		}
		else if (otherUnit.unitType == 104
				&& this.unitType != 104)
		{
			for (int i = 0; i < slotSprites.length; i++)
			{
				if (otherUnit.slotSprites[i] != null)
				{
					// Slots brought in by a 104 are rebuilt in this unit's frame instead of
					// sharing the 104's sprites.
					this.slotSprites[i] = new Sprite(
							slotSpriteIds[i]);
					this.slotSprites[i].setFrame(this.unitType);
					this.slotSprites[i].setRefPoint(
							this.slotSprites[i].getWidth() / 2, this.slotSprites[i]
									.getHeight() / 2);
				}
			}
			this.state = this.state + otherUnit.state;
			this.slotMask |= otherUnit.slotMask;
			otherUnit.track.occupant = null;
		}
		else
		{
			for (int i = 0; i < this.slotSprites.length; i++)
			{
				if (otherUnit.slotSprites[i] != null)
				{
					this.slotSprites[i] = otherUnit.slotSprites[i];
				}
			}
			this.state = this.state + otherUnit.state;
			this.slotMask |= otherUnit.slotMask;
			// Freeing the other unit's segment leaves this unit as the only holder of the merged
			// slots.
			otherUnit.track.occupant = null;
		}
		// Both counters take the larger of the two units, then the chain grows by one: chain 1
		// with max 2 merged with chain 3 with max 3 ends at chain 4, max 4.
		if (otherUnit.maxChain > maxChain)
		{
			maxChain = otherUnit.maxChain;
		}
		if (otherUnit.chainLength > chainLength)
		{
			chainLength = otherUnit.chainLength;
		}
		chainLength++;
		if (chainLength > maxChain)
		{
			maxChain = chainLength;
		}
	}

	public final void resetChain()
	{
		// Only the running chain is cleared; maxChain keeps the best value reached.
		this.chainLength = 0;
	}
}
