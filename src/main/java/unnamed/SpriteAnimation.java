/*
 * Loads a packed binary animation file into a table of int words and paints it through Painter.
 * The path constructor reads the resource bytes, readHeader checks the magic word and copies the
 * whole stream into data, and parse builds the entry, frame, slot, region and override tables from
 * those words. A caller gets a state array from findAnimation, sets the position in state[4] and
 * state[5] and the time in state[7], and calls draw. For each frame, draw lets the recursive
 * computeFrame fill one slot per part from keyframe tracks and a stack of parent positions, then
 * paints every visible part from those slots. The working fields are instance state shared by draw
 * and computeFrame, so one instance must not draw from two threads at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class SpriteAnimation {

	/**
	 * Builds an instance with no tables loaded; every method that reads data fails on it, and only
	 * draw catches that failure.
	 */
	public SpriteAnimation() {
	}

	/**
	 * Drops every table so the arrays can be collected; any later call that reads them fails, and
	 * only draw catches that failure.
	 */
	public final void release() {
		this.regions = null;
		this.overrides = null;
		this.stateStack = null;
		this.names = null;
		
		this.data	= null;
		this.frames	= null;
		this.entries = null;
		this.slots = null;
		this.header = null;
	}
	
	/**
	 * Reads the whole resource, then load checks its header and builds every table from it.
	 */
	public SpriteAnimation(String resourcePath) {
		this.load(this.readResource(resourcePath), 0);
	}

	/**
	 * Returns the largest time value draw accepts: state[0] is the entry's data address, word 7 of
	 * that record points at its keyframe header, and word 5 of the header holds the bound. It also
	 * clears state[6], as draw does.
	 */
	public final int getFrameCount(int[] state) {
		state[6] = 0;
		int index = state[0];
		// Stored offsets count bytes from the data area, so they are divided by 4 and added to
		// dataOffset to become indices into data; e.g. offset 40 with dataOffset 6 gives index 16.
		int mI = this.dataOffset + this.data[index + 7] / 4;
		return this.data[mI + 5];
	}
	
	
	//This is the main animation method
	public final void draw(Painter g, int[] state, SpriteImage[] image) {
		// Paints every frame of the animation in state at time state[7]. For each frame it resets
		// all slots, pushes the base position, lets computeFrame fill the slots from the node
		// tree, then draws each drawable part from its slot. Any exception, including an index out
		// of range from malformed data, ends drawing silently and keeps what was already painted.
		int firstFrame, frameIdx, slotIdx, partIdx, partAddr;
		try {
			state[6] = 0;


			int mI = this.dataOffset + this.data[state[0] + 7] / 4;
			// Time past the bound that getFrameCount returns wraps back to 0, so a caller can
			// simply increment state[7] each tick.
			if (state[7] > this.data[mI + 5])
				state[7] = 0;

			overrideCount = 0;
			int mF = state[0];
			// Part records are entryStride words apart and child node records frameStride words
			// apart; the part loop and computeFrame step by these.
			entryStride = data[mF + 11] / 4;	//44/4 = 11
			frameStride = data[mF + 9] / 4;	//36/4 = 9
			firstFrame = state[2];
			int mFrames = state[3];	//frameCount
			time = state[7];	//mTime
			// Since state[6] was zeroed above, mEntry is 0 here, so keyframes are used unless the
			// entry's count word data[mF + 6] is negative.
			int mEntry = state[6];	//mEntry

			//if mEntry less than count of all entries //data[mF + 6]
			if ( (mEntry > data[mF + 6]) || (mEntry == -1) )
				hasKeyframes = false;
			else
				hasKeyframes = true;

			int mKeyframe = 0;
			if (hasKeyframes) {
				// Keyframe entries are 8 words each; word 1 must equal this animation's frame
				// count, or nothing is drawn, and word 2 points at a table of 4-word records, one
				// per frame.
				mKeyframe = dataOffset + data[mF + 7] / 4 + (mEntry << 3);
				if (this.data[mKeyframe + 1] != mFrames) {
					return;
				}
				mKeyframe = dataOffset + data[mKeyframe + 2] / 4;
			}
			for (frameIdx = firstFrame; frameIdx < firstFrame + mFrames; frameIdx++) {
				for (slotIdx = 0; slotIdx < slots.length; slotIdx++) {
					// Each frame every slot starts at position 0,0, scale signs 1,1 (no flip), not
					// rotated, no region (-1), no override (-1), shown, and colour 0 so that
					// computeFrame fills in the default colour.
					slots[slotIdx][0] = 0;
					slots[slotIdx][1] = 0;
					slots[slotIdx][2] = 1;
					slots[slotIdx][3] = 1;
					slots[slotIdx][4] = 0;
					slots[slotIdx][5] = -1;
					slots[slotIdx][6] = -1;
					slots[slotIdx][7] = 0;
					slots[slotIdx][8] = 0;
				}
				offsetX = 0;
				offsetY = 0;
				alpha = 0;
				color = 0;
				value = 0;



				int frame[] = frames[frameIdx];
				stackTop = 0;
				if (this.hasKeyframes) {
					// The frame's keyframe record must list as many parts as word 0 of the frame
					// record does; a mismatch stops drawing.
					if (this.data[mKeyframe + 1] != this.data[frame[0]])
						return;
					this.keyframeOffset = this.dataOffset
							+ this.data[mKeyframe + 2] / 4;
				}
				// The first stack record holds the base position, state's x and y plus the frame's
				// offsets, and computeFrame reads it as the parent of the root node; each 6-int
				// record keeps x at +0, y at +1 and the inherited hidden flag at +5.
				stateStack[stackTop + 0] = state[4] + frame[1];
				stateStack[stackTop + 1] = state[5] + frame[2];
				stackTop += 6;
				int mAddr = frame[0];
				// Word 1 of the frame record points at the root node, word 2 at the part records,
				// and word 0 is the part count.
				int mSlot = this.dataOffset + this.data[mAddr + 1] / 4;
				this.partOffset = this.dataOffset + this.data[mAddr + 2] / 4;
				this.partCount = this.data[mAddr];	// parts in frame
				this.overrideCount = 0;
				// Must run before the part loop, which reads only what computeFrame wrote into the
				// slots and overrides.
				computeFrame(mSlot, image);
				partAddr = this.partOffset;
				// Address of the global region list; a region record is 4 words, so a record's
				// word distance from here divided by 4 is its row in regions.
				int mRegion = this.dataOffset + this.data[21] / 4;	//21 - region list
				int mModifier = 0;
				drawCount = 0;
				int mOverrideCount = 0;
				// Slot index equals part index, matching how computeFrame derives slotIndex from a
				// part record's address.
				for (partIdx = 0; partIdx < this.partCount; partIdx++) {
					int[] slot = this.slots[partIdx];
					// Only parts whose flags word has 1 in its top 4 bits are drawn, and only
					// while the slot is not marked hidden.
					if ((data[partAddr + 1] & 0xf0000000) == 0x10000000)
						if ((slot[7] == 0)) {
							int mRegionId = slot[5];
							// A region pointer of -1 means a filled rectangle with its width in
							// the high and its height in the low 16 bits of word 6; e.g.
							// 0x00200010 gives 32 by 16.
							if (data[partAddr + 5] == -1) {
								int width = ((data[partAddr + 6] >> 16) & 0xFFFF);
								int height = data[partAddr + 6] & 0xFFFF;
								g.setColor(data[partAddr + 7]);
								g.setClip(slot[0], slot[1], width, height);
								// The colour's alpha byte picks the path: 255 fills opaquely, 0
								// draws nothing, and anything else builds a width*height array of
								// that ARGB value and blends it through drawRGB.
								if ((slot[8] >>> 24) != 255) {
									if ((slot[8] >>> 24) != 0) {
										int pixels[] = new int[width * height];
										for (int ii = 0; ii < pixels.length; ii++) {
											pixels[ii] = slot[8];
										}
										g.drawRGB(pixels, 0, width, slot[0], slot[1], width, height, true);
									}
								} else {
									g.setColor(slot[8]);
									g.fillRect(slot[0], slot[1], width, height);
								}
								// Restores a fixed 320 by 320 clip after each rectangle.
								g.setClip(0, 0, 320, 320);
							} else {
								int mRegionBase = this.dataOffset + this.data[partAddr + 5] / 4;
								// With no region chosen by a track, the part's default index in
								// word 3 selects the entry of its region list.
								if (mRegionId == -1)
									mRegionBase += data[partAddr + 3];
								int mRegion2 = this.dataOffset + this.data[mRegionBase] / 4;
								if (this.data[mRegionBase] == -1) {
									int width = ((data[partAddr + 6] >> 16) & 0xFFFF);
									int height = data[partAddr + 6] & 0xFFFF;
									g.setClip(slot[0], slot[1], width, height);
									if ((slot[8] >>> 24) != 255) {
										if ((slot[8] >>> 24) != 0) {
											int pixels[] = new int[width * height];
											for (int ii = 0; ii < pixels.length; ii++) {
												pixels[ii] = slot[8];
											}
											g.drawRGB(pixels, 0, width, slot[0], slot[1], width, height, true);
										}
									} else {
										g.setColor(slot[8]);
										g.fillRect(slot[0], slot[1], width, height);
									}
									g.setClip(0, 0, 320, 320);
								} else {
									int mFlip;
									// The flip comes from the signs of the scale values and the
									// rotate flag; e.g. a negative x scale with rotation gives
									// index 3, which ORDER maps to transform 4.
									int vFlipX = (slot[2] < 0) ? 2 : 0;
									int vFlipY = (slot[3] < 0) ? 4 : 0;
									int vFlipXY = (slot[4] != 0) ? 1 : 0;
									mFlip = ORDER[vFlipX + vFlipY + vFlipXY];
									if (vFlipX > 0)
										trans[1] = vFlipY > 0 ? 40 : 24;
									else
										trans[1] = vFlipY > 0 ? 36 : 20;
									trans[0] = mFlip;

									if (slot[6] == -1) {
										// The region row is the record's word distance from the
										// list start divided by 4; e.g. 12 words in gives
										// regions[3]. A region id set by a track replaces the
										// part's default entry of its list.
										mModifier = (mRegion2 - mRegion) / 4;
										if (mRegionId != -1) {
											mRegion2 = this.dataOffset + this.data[mRegionBase + mRegionId] / 4;
											mModifier = (mRegion2 - mRegion) / 4;
										}
										// Column 0 of a region row is a name index, used here as
										// the image index; the draw position is cached in columns
										// 1 and 2.
										SpriteImage t_image = image[regions[mModifier][0]];
										regions[mModifier][1] = slot[0];
										regions[mModifier][2] = slot[1];
										drawCount++;
										// A colour of -1 means no tint. Otherwise the region is
										// drawn into a temporary image and read back as ARGB, and
										// every pixel takes the slot colour's alpha, except pure
										// opaque white, which becomes fully transparent. An alpha
										// of 0 skips the part.
										if (slot[8] != -1) {
											if ((slot[8] >>> 24) != 0) {
												int pixels[] = new int[regions[mModifier][5] * regions[mModifier][6]];
												SpriteImage tempImage = SpriteImage.create(
														regions[mModifier][5], regions[mModifier][6]);
												Painter tempGrap = tempImage.getGraphics();
												tempGrap.drawRegion(t_image, regions[mModifier][3],
														regions[mModifier][4], regions[mModifier][5],
														regions[mModifier][6], trans[0], 0, 0, 0);

												tempImage.readPixels(pixels, 0, regions[mModifier][5], 0, 0,
														regions[mModifier][5], regions[mModifier][6]);
												int alphaMask = slot[8] & 0xFF000000;
												for (int ii = 0; ii < pixels.length; ii++) {
													if (pixels[ii] == 0xFFFFFFFF) {
														pixels[ii] = 0xFFFFFF;
													} else {
														pixels[ii] = alphaMask | (pixels[ii] & 0xFFFFFF);
													}
												}
												g.drawRGB(pixels, 0, regions[mModifier][5], regions[mModifier][1],
														regions[mModifier][2], regions[mModifier][5],
														regions[mModifier][6], true);
											}
										} else {
											g.drawRegion(t_image, regions[mModifier][3], regions[mModifier][4],
													regions[mModifier][5], regions[mModifier][6], trans[0],
													regions[mModifier][1], regions[mModifier][2], 0);
										}
									} else {
										// Override rows are taken by slot[6], the row
										// computeFrame wrote for this part.
										regions[mModifier][1] = slot[0];
										regions[mModifier][2] = slot[1];
										g.drawRegion(image[overrides[slot[6]][0]],
												overrides[slot[6]][1], overrides[slot[6]][2],
												overrides[slot[6]][3], overrides[slot[6]][4],
												trans[0], regions[mModifier][1], regions[mModifier][2], 0);
										mOverrideCount++;
									}
								}
							}
						}
					partAddr += this.entryStride;
				}
				// Each frame owns a 4-word keyframe record, so the pointer steps to the next
				// frame's record.
				if (this.hasKeyframes)
					mKeyframe += 4;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads three words and rejects the stream unless the first equals the expected magic value.
	 * It then uses the third as the file length in bytes and loads the whole file into data,
	 * header words included, so data indices equal byte offsets divided by 4. Any read failure
	 * returns false.
	 */
	private boolean readHeader(DataInputStream inputStream) {
		try {
			int i;
			this.input = inputStream;
			for (i = 0; i < 3; i++)
				this.header[i] = this.input.readInt();
			if (this.header[0] != 0x47656D31) {
				return false;
			}
			int bytes = this.header[2];
			// Rounds up to whole words; e.g. 10 bytes give 3 words.
			int length = (bytes + 4 - 1) / 4;
			this.data = new int[length];
			for (i = 0; i < 3; i++) {
				this.data[i] = this.header[i];
			}
			for (i = 3; i < length; i++) {
				this.data[i] = this.input.readInt();
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Fills the slot of one node, then recurses into its children depth-first. The parent's
	 * position and hidden flag come from the top stateStack record. Keyframe tracks, found through
	 * keyframeOffset, replace the node's static offset, colour, visibility and region, and the
	 * slot position has the node's origin subtracted.
	 */
	private void computeFrame(int framelData, SpriteImage[] image) {
		
		int x = 0;
		int y = 0;
		int visible = 0;
		if (this.stackTop > 0) {
			// The parent record is the last one pushed, 6 ints below stackTop.
			int stackPos = this.stackTop - 6;
			x = this.stateStack[stackPos + 0];
			y = this.stateStack[stackPos + 1];
			// When this flag test passes, the node inherits the parent's hidden flag.
			if ((this.dataOffset + this.data[framelData + 1] & 524288) == 524288)
				visible = this.stateStack[stackPos + 5];
		}

		this.regionX = this.dataOffset + this.data[framelData + 4] / 4;
		// Word 4 points at the node's part record, and its distance from the first part divided by
		// entryStride gives the slot; e.g. 22 words in with a stride of 11 gives slot 2.
		this.slotIndex = (this.regionX - this.partOffset) / this.entryStride;
		int[] slot = this.slots[this.slotIndex];


		// A colour still 0 from the reset takes this node's part record's colour word as its
		// default.
		if (slot[8] == 0)
			slot[8] = this.data[this.regionX + 7];
		if (this.hasKeyframes) {
			// The node's keyframe record lists npair tracks from the address in word 2. Each track
			// is 4 words: kind, key count, key address and flags. Each key is 4 words: the time in
			// the high and the type in the low 16 bits of word 0, and the value in word 1.
			int npair = this.data[this.keyframeOffset + 1];
			int pkeyAdr = this.dataOffset + this.data[this.keyframeOffset + 2] / 4;
			// All results and has-flags are cleared so that tracks from an earlier node do not
			// leak into this one.
			this.offsetX = 0;
			this.offsetY = 0;
			this.alpha = 0;
			this.color = 0;
			this.value = 0;
			this.srcLeft = 0;
			this.srcTop = 0;
			this.srcRight = 0;
			this.srcBottom = 0;
			this.hasOffsetX = 0;
			this.hasOffsetY = 0;
			this.hasAlpha = 0;
			this.hasColor = 0;
			this.hasValue = 0;
			for (int i = 0; i < npair; i++) {
				int pkeyNum = this.data[pkeyAdr + 1];
				int timesKeyAdr = this.dataOffset + this.data[pkeyAdr + 2] / 4;
				int prevValue = 0;
				int keyValue = 0;
				int prevTime = -1;
				int keyType = -1;
				int prevType = -1;
				int kind = this.data[pkeyAdr];
				int m = this.time;
				// looping track: wrap the time into the span covered by its keys
				if ((this.data[pkeyAdr + 3] & 1) == 1) {
					// E.g. keys at times 0 and 10 with time 23 give m = 3. A span of 0 divides by
					// zero, which ends the whole draw through its catch.
					int lastTime = this.data[timesKeyAdr + 4 * (pkeyNum - 1)] >> 16 & 0xffff;
					int firstTime = this.data[timesKeyAdr] >> 16 & 0xffff;
					m = firstTime + this.time % (lastTime - firstTime);
				}
				switch (kind) {
					// Position tracks: before the first key, the first value holds; between keys,
					// type 1 interpolates linearly and type 0 holds the earlier value; past the
					// last key, or when the search breaks without a result, the last key value
					// read is used.
					case 0: // x offset
					case 1: // y offset
						{
							int result = 0;
							int found = 0;
							for (int k = 0; k < pkeyNum; k++) {
								int keyTime = this.data[timesKeyAdr] >> 16 & 0xffff;
								int type = this.data[timesKeyAdr] & 0xffff;
								keyValue = this.data[timesKeyAdr + 1];
								if (m < keyTime) {
									if (prevTime == -1) {
										if (type != 1 && type != 0)
											break;
										result = keyValue;
										found = 1;
										break;
									}
									if (prevTime < m) {
										// E.g. keys (10, 0) and (20, 50) at m = 14 give 50*4/10 =
										// 20; integer division truncates toward zero.
										if (prevType == 1) {
											// linear interpolation between the previous key and this one
											result = (keyValue - prevValue) * (m - prevTime) / (keyTime - prevTime)
													+ prevValue;
											found = 1;
											break;
										}
										if (prevType == 0) {
											result = prevValue;
											found = 1;
										}
										break;
									}
								} else if (m == keyTime) {
									if (type != 1 && type != 0)
										break;
									result = keyValue;
									found = 1;
									break;
								}
								prevTime = keyTime;
								prevType = type;
								prevValue = keyValue;
								timesKeyAdr += 4;
							}
							if (found == 0)
								result = keyValue;
							if (kind == 0) {
								this.offsetX = result;
								this.hasOffsetX = 1;
								break;
							}
							this.offsetY = result;
							this.hasOffsetY = 1;
							break;
						}
					case 5: // visibility
						// Visibility is stepped and never interpolated; it uses the low byte of
						// the value, where 1 hides the node and every child that inherits the
						// flag.
						for (int k = 0; k < pkeyNum; k++) {
							int keyTime = this.data[timesKeyAdr] >> 16 & 0xffff;
							keyValue = this.data[timesKeyAdr + 1] & 0xff;
							if (m < keyTime) {
								if (prevTime == -1) {
									this.alpha = keyValue;
									this.hasAlpha = 1;
									break;
								}
								if (prevTime < m) {
									this.alpha = prevValue;
									this.hasAlpha = 1;
									break;
								}
							} else if (m == keyTime) {
								this.alpha = keyValue;
								this.hasAlpha = 1;
								break;
							}
							prevTime = keyTime;
							prevValue = keyValue;
							timesKeyAdr += 4;
						}
						if (this.hasAlpha == 0) {
							this.alpha = keyValue;
							this.hasAlpha = 1;
						}
						break;
					case 6: // ARGB colour
						// Before the first key the colour search breaks with nothing set, so the
						// fallback below takes the first key's value.
						for (int k = 0; k < pkeyNum; k++) {
							int keyTime = this.data[timesKeyAdr] >> 16 & 0xffff;
							keyValue = this.data[timesKeyAdr + 1];
							if (m < keyTime) {
								if (prevTime == -1) {
									break;
								}
								if (prevTime < m) {
									// Each channel is split out, interpolated and masked back to 8
									// bits; e.g. alpha going from 0 to 255, halfway, gives 127.
									int a1 = prevValue >>> 24;
									int r1 = prevValue >> 16 & 0xff;
									int g1 = prevValue >> 8 & 0xff;
									int b1 = prevValue & 0xff;
									// interpolate each channel separately
									this.color = (a1 + ((keyValue >>> 24) - a1) * (m - prevTime) / (keyTime - prevTime) & 0xff) << 24
											| (r1 + ((keyValue >> 16 & 0xff) - r1) * (m - prevTime) / (keyTime - prevTime) & 0xff) << 16
											| (g1 + ((keyValue >> 8 & 0xff) - g1) * (m - prevTime) / (keyTime - prevTime) & 0xff) << 8
											| b1 + ((keyValue & 0xff) - b1) * (m - prevTime) / (keyTime - prevTime) & 0xff;
									this.hasColor = 1;
									break;
								}
							} else if (m == keyTime) {
								this.color = keyValue;
								this.hasColor = 1;
								break;
							}
							prevTime = keyTime;
							prevValue = keyValue;
							timesKeyAdr += 4;
						}
						if (this.hasColor == 0) {
							this.color = keyValue;
							this.hasColor = 1;
						}
						break;
					case 7: // region index (type 0) or source rectangle (type 1)
						// Type 0 keys select a region id by step. Type 1 keys index the part's
						// region list, and that region's packed rectangle gives srcLeft and srcTop
						// from the high halves and srcRight and srcBottom from the low halves,
						// interpolated corner by corner between keys.
						for (int k = 0; k < pkeyNum; k++) {
							int keyTime = this.data[timesKeyAdr] >> 16 & 0xffff;
							keyType = this.data[timesKeyAdr] & 0xffff;
							keyValue = this.data[timesKeyAdr + 1];
							if (m < keyTime) {
								if (prevTime == -1) {
									if (keyType == 0) {
										this.value = keyValue;
										this.hasValue = 1;
										break;
									}
									if (keyType == 1) {
										int scr = this.dataOffset + this.data[this.regionX + 5] / 4;
										int base = scr + keyValue;
										int par = this.dataOffset + this.data[base] / 4;
										this.srcLeft = this.data[par + 2] >> 16 & 0xffff;
										this.srcTop = this.data[par + 3] >> 16 & 0xffff;
										this.srcRight = this.data[par + 2] & 0xffff;
										this.srcBottom = this.data[par + 3] & 0xffff;
										this.hasValue = 2;
									}
								} else if (prevTime < m) {
									if (keyType == 0) {
										this.value = prevValue;
										this.hasValue = 1;
										break;
									}
									if (keyType == 1) {
										int scr = this.dataOffset + this.data[this.regionX + 5] / 4;
										int base1 = this.dataOffset + this.data[scr + prevValue] / 4;
										int base2 = this.dataOffset + this.data[scr + keyValue] / 4;

										int sleft1 = this.data[base1 + 2] >> 16 & 0xffff;
										int stop1 = this.data[base1 + 3] >> 16 & 0xffff;
										int sright1 = this.data[base1 + 2] & 0xffff;
										int sbottom1 = this.data[base1 + 3] & 0xffff;

										int sleft2 = this.data[base2 + 2] >> 16 & 0xffff;
										int stop2 = this.data[base2 + 3] >> 16 & 0xffff;
										int sright2 = this.data[base2 + 2] & 0xffff;
										int sbottom2 = this.data[base2 + 3] & 0xffff;

										this.srcLeft = (sleft2 - sleft1) * (m - prevTime) / (keyTime - prevTime) + sleft1;
										this.srcTop = (stop2 - stop1) * (m - prevTime) / (keyTime - prevTime) + stop1;
										this.srcRight = (sright2 - sright1) * (m - prevTime) / (keyTime - prevTime) + sright1;
										this.srcBottom = (sbottom2 - sbottom1) * (m - prevTime) / (keyTime - prevTime) + sbottom1;
										this.hasValue = 2;
									}
									break;
								}
							} else if (m == keyTime) {
								if (keyType == 0) {
									this.value = keyValue;
									this.hasValue = 1;
									break;
								}
								if (keyType == 1) {
									int scr = this.dataOffset + this.data[this.regionX + 5] / 4;
									int base = scr + keyValue;
									int par = this.dataOffset + this.data[base] / 4;
									this.srcLeft = this.data[par + 2] >> 16 & 0xffff;
									this.srcTop = this.data[par + 3] >> 16 & 0xffff;
									this.srcRight = this.data[par + 2] & 0xffff;
									this.srcBottom = this.data[par + 3] & 0xffff;
									this.hasValue = 2;
								}
								break;
							}
							prevTime = keyTime;
							prevValue = keyValue;
							timesKeyAdr += 4;
						}
						// When no key matched, the last key read decides, by its type.
						if (this.hasValue == 0) {
							if (keyType == 0) {
								this.value = keyValue;
								this.hasValue = 1;
							} else if (keyType == 1) {
								int scr = this.dataOffset + this.data[this.regionX + 5] / 4;
								int base = scr + keyValue;
								int par = this.dataOffset + this.data[base] / 4;
								this.srcLeft = this.data[par + 2] >> 16 & 0xffff;
								this.srcTop = this.data[par + 3] >> 16 & 0xffff;
								this.srcRight = this.data[par + 2] & 0xffff;
								this.srcBottom = this.data[par + 3] & 0xffff;
								this.hasValue = 2;
							}
						}
						break;
					default:
						break;
				}
				pkeyAdr += 4;
			}

			// Tracks replace the node's static offsets in words 8 and 9 only when present.
			if (this.hasColor == 1)
				slot[8] = this.color;
			if (this.hasOffsetX == 1)
				x += this.offsetX;
			else
				x += this.data[framelData + 8];
			if (this.hasOffsetY == 1)
				y += this.offsetY;
			else
				y += this.data[framelData + 9];
			// A track value of 1 hides this node and passes the hidden flag to its children
			// through the stack; otherwise the node is hidden only when it inherited that flag.
			if (this.hasAlpha == 1) {
				if (this.alpha == 1) {
					slot[7] = 1;
					visible = 1;
				} else if (visible == 1)
					slot[7] = 1;
			} else {
				if (visible == 1) {
					slot[7] = 1;
				} else {
					slot[7] = 0;
				}
			}
			// A region id goes into slot[5]. A source rectangle becomes a new override row whose
			// image is the name index of the first region in the part's list and whose size is
			// right minus left by bottom minus top.
			if (this.hasValue == 1) {
				slot[5] = this.value;
			} else if (this.hasValue == 2) {
				int adr1 = this.dataOffset + this.data[this.regionX + 5] / 4;
				int adr2 = this.dataOffset + this.data[adr1] / 4;
				int adr3 = this.dataOffset + this.data[adr2 + 1] / 4;
				int id = (adr3 - this.stringOffset) / 12;
				this.overrides[this.overrideCount][0] = id;
				this.overrides[this.overrideCount][1] = this.srcLeft;
				this.overrides[this.overrideCount][2] = this.srcTop;
				this.overrides[this.overrideCount][3] = this.srcRight
						- this.srcLeft;
				this.overrides[this.overrideCount][4] = this.srcBottom
						- this.srcTop;
				slot[6] = this.overrideCount;
				this.overrideCount++;
			} else {
				// Without a region track the slot keeps -1, so the part loop falls back to the
				// part's default region.
				slot[5] = -1;
			}
		} else {
			// Without keyframes only the static offsets apply, and the node is always shown
			// whatever its parent's flag.
			x += data[framelData + 8];
			y += data[framelData + 9];
			slot[7] = 0;
		}
		// The origin packs x in the high and y in the low 16 bits; e.g. x 100 with origin
		// 0x0005000A gives slot x 95, and y drops by 10.
		int origin = this.data[framelData + 2];
		slot[0] = x - (origin >> 16 & 0xffff);
		slot[1] = y - (origin & 0xffff);

		// Scale and rotation words are fixed point with 12 fractional bits. The arithmetic shift
		// keeps the sign, which is all the part loop uses; e.g. -4096 gives -1 and a flip.
		slot[2] = data[framelData + 10] >> 12;
		slot[3] = data[framelData + 11] >> 12;
		slot[4] = data[framelData + 12] >> 12;

		// Word 5 counts the children, stored frameStride words apart from the address in word 7.
		// The node's position before the origin shift is pushed as their parent, and each child
		// advances keyframeOffset by one 8-word record, so keyframe records must follow the same
		// depth-first order as the nodes. The record is popped afterwards.
		int npair = data[framelData + 5];
		if (npair > 0) {
			this.stateStack[this.stackTop + 0] = x;
			this.stateStack[this.stackTop + 1] = y;
			this.stateStack[this.stackTop + 5] = visible;
			this.stackTop += 6;
			framelData = this.dataOffset + this.data[framelData + 7] / 4;
			for (int i = 0; i < npair; i++) {
				this.keyframeOffset += 8;
				computeFrame(framelData, image);
				framelData += this.frameStride;
			}
			this.stackTop -= 6;
		}
	}

	/**
	 * Wraps the bytes in a DataInputStream for readHeader, then parses the words it loaded; parse
	 * reads raw only as a null check.
	 */
	private boolean load(byte[] raw, int flags) {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(raw);
		DataInputStream input = new DataInputStream(byteStream);
		long l = 0L;
		int n = 0;

		try {for (; n < 1000 && (l -= input.skip(l)) > 0L; n++) ;} catch (Exception exc) {}

		if (!readHeader(input))
			return false;
		try {
			input.close();
		} catch (Exception ex) {
		}
		return this.parse(raw);
	}

	//Reads a resource fully into a byte array; null if it is missing or unreadable
	private byte[] readResource(String resourceName) {
		// Copies the stream in 256-byte chunks until read returns -1; any exception on the way
		// drops the partial data.
		InputStream inputStream;
		if ((inputStream = getClass().getResourceAsStream(resourceName)) == null) {
			return null;
		}
		byte[] buffer = new byte[256];
		int len = 0;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			while ((len = inputStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, len);
			}
			inputStream.close();
			byte[] returnData = outputStream.toByteArray();
			outputStream.close();
			return returnData;
		} catch (Exception exc) {
		}
		return null;
	}

	

	/**
	 * Builds the lookup tables from the header words of data: word 5 gives the data area offset, 6
	 * and 8 the entry list and count, 17 the total frame count, 14 the stack depth, 15 the slot
	 * count, 10 and 11 the name count and string table, 20 and 21 the region count and list, and
	 * 23 the override count.
	 */
	private boolean parse(byte[] raw) {
		int i, j, k;
		this.stringOffset = 0;
		this.drawCount = 0;
		this.dataOffset = 0;
		this.nameCount = 0;
		this.frameStride = 0;
		this.entryStride = 0;
		this.partCount = 0;
		this.partOffset = 0;
		this.stackTop = 0;
		this.dataOffset = this.data[5] / 4;
		this.frames = new int[this.data[17]][];
		int frameIndex = 0;
		this.entries = new int[this.data[8]][];	//8 - entries list
		System.out.println(this.data[8]);
		int entryIndex = 0;
		int mAddr = this.data[6] / 4;	//entries list
		 
		int entryNum = this.data[8];	
		
		// Each entry row holds [0] its data address, [1] its list record address, [2] its first
		// index in frames and [3] its frame count; frames are numbered consecutively across
		// entries, each pointing at a 4-word frame record.
		for (i = 0; i < entryNum; i++) {
			int[] entry = new int[8];
			this.entries[entryIndex++] = entry;
			entry[0] = this.dataOffset + this.data[mAddr] / 4;	//entry data
			entry[1] = mAddr;						
			entry[2] = frameIndex;
			int frameNum = this.data[entry[0] + 4];
			entry[3] = frameNum; 
			entry[6] = -1;
			int addr2 = this.dataOffset + this.data[entry[0] + 5] / 4; //frame list
			for (j = 0; j < frameNum; j++) {
				int[] framemap = new int[6];
				framemap[0] = addr2;
				this.frames[frameIndex] = framemap;
				frameIndex++;
				addr2 += 4;
			}
			// A list record is one offset word plus a name whose length is the top byte of the
			// next word, with the name packed after that byte; e.g. length 5 gives 1 + (1 + 1) = 3
			// words, the same stride getName computes.
			mAddr += 1 + ((this.data[mAddr + 1] >>> 24) / 4 + 1);
		}
		// Six ints per nesting level, enough for the deepest node tree that draw may walk.
		this.stateStack = new int[this.data[14] * 6];
		int slotNum = this.data[15];
		this.slots = new int[slotNum][];
		for (i = 0; i < slotNum; i++)
			this.slots[i] = new int[9];
		this.nameCount = this.data[10];
		this.names = new String[this.nameCount];
		this.stringOffset = this.dataOffset + this.data[11] / 4;
		int stringAdr = this.stringOffset; //for name
		byte[] bytes;
		try {
			// String records are 12 words long. The name length is the top byte of word 5 and the
			// name bytes follow from the next byte on, so byte 0 comes from bits 16-23 of word 5
			// and byte 3 from bits 24-31 of word 6.
			for (int n = 0; n < this.nameCount; n++) {
				if (raw != null) {
					int length = this.data[stringAdr + 5] >>> 24;
					bytes = new byte[length];
					int shift = 16;
					for (j = 0; j < length; j++) {
						bytes[j] = (byte) (this.data[stringAdr + 5
								+ (j + 1) / 4] >> shift);
						if (shift == 0)
							shift = 24;
						else
							shift -= 8;
					}
					this.names[n] = new String(bytes);
				}
				stringAdr += 12;
			}
		} catch (Exception e) {
			return false;
		}
		int regionNum = this.data[20];
		int regionAdr = this.dataOffset + this.data[21] / 4;
		// Region rows hold [0] a name index (the number of a 12-word string record), [1] and [2]
		// the last draw position, [3] and [4] the source x and y, and [5] and [6] the width and
		// height; e.g. left 10 and right 42 give width 32.
		this.regions = new int[regionNum][7];
		for (k = 0; k < regionNum; k++) {
			int regionX = this.data[regionAdr + 2] >> 16 & 0xffff;
			int regionY = this.data[regionAdr + 3] >> 16 & 0xffff;
			int regionW = this.data[regionAdr + 2] & 0xffff;
			int regionH = this.data[regionAdr + 3] & 0xffff;
			int addr2 = this.dataOffset + this.data[regionAdr + 1] / 4;
			int nameIndex = (addr2 - this.stringOffset) / 12;
			this.regions[k][0] = nameIndex;
			this.regions[k][1] = 0;
			this.regions[k][2] = 0;
			this.regions[k][3] = regionX;
			this.regions[k][4] = regionY;
			this.regions[k][5] = regionW - regionX;
			this.regions[k][6] = regionH - regionY;
			regionAdr += 4;
		}
		// Override rows start at -1 and are filled per frame by computeFrame.
		this.overrides = new int[this.data[23]][5];
		for (k = 0; k < this.overrides.length; k++) {
			this.overrides[k][0] = -1;
			this.overrides[k][1] = -1;
			this.overrides[k][2] = -1;
			this.overrides[k][3] = -1;
			this.overrides[k][4] = -1;
		}
		return true;
	}

	/**
	 * Searches entries for a name equal to s and returns a copy of the matching 8-int row, so the
	 * caller can write position and time into it without touching the shared table; returns null
	 * when nothing matches. The name starts in the low 3 bytes of the record's second word and
	 * continues 4 bytes per word, and the buffer has 3 spare bytes because the last word may run
	 * past the length.
	 */
	public final int[] findAnimation(String s) {
		int mI;
		for (mI = 0; mI < this.entries.length; mI++) {
			int entry[] = this.entries[mI];	
			String name = s;
			int addr = entry[1] + 1; //name word, length = data[addr] >>> 24
			int length = data[addr] >>> 24;
			byte[] nameBytes = new byte[length + 3];
			int nameLength = 0;
			for (int n = 2; n >= 0; n--) {
				nameBytes[nameLength++] = (byte) (data[addr] >> (n << 3)); 
			}
			while (nameLength < length) {
				addr++;
				for (int n = 3; n >= 0; n--) {
					nameBytes[nameLength++] = (byte) (data[addr] >> (n << 3)); 
				}
			}
			if (name.equals(new String(nameBytes, 0, length))) {
				int[] entry2 = new int[8];
				entry2[7] = -1;
				for (int n = 0; n < 8; n++) {
					entry2[n] = entry[n];
				}
				return entry2;
			}
		}
		return null;
	}
	//Get the  count of entry for whole animation
	final int getEntryCount() {
		// The same count that sized entries in parse.
		return this.data[8];
	}
	
	//Get the string entry 
	public final String getName(int entryIndex) {
		// Walks the list by each record's size: 4 bytes, plus the name length, plus 1, rounded up
		// to a multiple of 4 (since + binds before &) and turned into words; e.g. length 5 gives
		// 12 bytes, 3 words. The name is then read as findAnimation reads it, with one spare word
		// in the buffer.
		int mAddr = this.data[6] / 4;	
		for (int i = 0; i < entryIndex; i++) {
			mAddr += ((4 + (this.data[mAddr + 1] >>> 24) + 1) + 3 & ~3) / 4;	//skip name
		}
		int mLength = this.data[mAddr + 1] >>> 24;	
		byte[] nameBytes = new byte[4 + mLength];
 
		nameBytes[0] = (byte) (data[mAddr + 1] >> 16);
		nameBytes[1] = (byte) (data[mAddr + 1] >> 8);
		nameBytes[2] = (byte) (data[mAddr + 1]);
		int n = 3;
		for (int i = mAddr + 2; n < mLength; i++) {
			nameBytes[n++] = (byte) (data[i] >>> 24);	
			nameBytes[n++] = (byte) (data[i] >> 16);
			nameBytes[n++] = (byte) (data[i] >> 8);
			nameBytes[n++] = (byte) (data[i]);
		}
		return new String(nameBytes, 0, mLength);
	}	
 
	/**
	 * The magic value, a second header word, and the file length in bytes, as read by readHeader.
	 */
	private int[] header = new int[3];
	/**
	 * The whole file as big-endian ints; the offsets stored in it become indices through
	 * dataOffset.
	 */
	private int[] data;
	
	private DataInputStream input;
	public String names[];
	
	/**
	 * One row per part, written by computeFrame and read by draw: [0] x, [1] y, [2] and [3] scale
	 * whose sign flips the image, [4] rotation, [5] region id, [6] override row, [7] hidden flag,
	 * [8] ARGB colour, where -1 means no tint in the region path.
	 */
	private int slots[][]; 
 
	private int regions[][];
	
	private int nameCount;
	/**
	 * Rows built in parse; findAnimation hands out copies used as draw state: [0] data address,
	 * [2] first frame, [3] frame count, [4] and [5] position, [6] zeroed by draw, [7] time.
	 */
	private int entries[][];
	/**
	 * Each row holds [0] the frame record address, with [1] and [2] as offsets added to the base
	 * position.
	 */
	private int frames[][];
	
	/**
	 * Word index where the data area begins; every stored offset is relative to it.
	 */
	private int dataOffset;
	/**
	 * Index of the first 12-word string record; an address minus this, divided by 12, is a name
	 * index.
	 */
	private int stringOffset;
	private int partOffset;	
	
	private int frameStride;	//length of frame table
	private int entryStride;	//length of entry
	private int[] stateStack;	//entries state stack
	/**
	 * Next free index in stateStack, always a multiple of 6.
	 */
	private int stackTop;
	private int partCount;	//count of the animation parts
	
	private boolean hasKeyframes;
	
	private int slotIndex;
	
	/**
	 * Address of the part record of the node computeFrame is handling; its word 5 points at that
	 * part's region list.
	 */
	private int regionX;
	private int overrides[][];
	private int offsetX;
	private int offsetY;
	private int alpha;
	private int color;
	private int value;
	private int srcLeft = 0;
	private int srcTop = 0;
	private int srcRight = 0;
	private int srcBottom = 0;
	private int hasOffsetX;
	private int hasOffsetY;
	private int hasAlpha;
	private int hasColor;
	private int hasValue;
	private int time;	//current frame 
	/**
	 * The current keyframe record; draw sets it per frame and computeFrame moves it 8 words per
	 * child.
	 */
	private int keyframeOffset;
	private int overrideCount;
	private int drawCount;	//draw sprite count
	
	/**
	 * Static, so shared by all instances; it is rewritten for each part just before drawing.
	 */
	static private int[] trans = new int[2];
	// transform indexed by (flipX ? 2 : 0) + (flipY ? 4 : 0) + (rotated ? 1 : 0)
	static private final byte[] ORDER = new byte[] { 0, 6, 2, 4, 1, 7, 3, 5 };
}
