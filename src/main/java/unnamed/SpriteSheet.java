/*
 * Loads a sprite resource and packs the parts it needs into one byte array, then answers drawing
 * and geometry queries straight from that array. The resource holds groups (each with frames,
 * parts, rect groups, cross groups and animations), clip rectangles with a name for each image,
 * and text tables. load parses the stream into nested Object arrays and marks the groups and
 * images reachable from the requested ones. It then calls buildData, which writes 19 sections and
 * records where each section starts in offsets and its record size in strides. Every later query
 * adds index times stride to a section start and follows stored pointers, so load must succeed
 * before any query or draw call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class SpriteSheet
{
	/**
	 * Indexed by the part's own transform byte xor the caller's flag bits. The result is the
	 * transform code drawImage passes to drawRegion.
	 */
	private final static byte[] FLIP_MAP = { 0, 6,2,4,1,7,3,5 };
	
	/**
	 * Holds 19 labels, one for each section slot 0..18 of offsets and strides, in the order
	 * buildData fills them.
	 */
	private final static String[] TYPE_NAME = { "图片","剪切区域","对象","帧","图层列表","图-剪切","图-描绘矩形","图-填充矩形","图-文字","图-矩形","图-十字","图-链接","定位-矩形组","定位-矩形","定位-十字组","定位-十字","动画","页面","文件大小" };
	
	/**
	 * Holds one slot per image index, sized from the image table in load. A slot stays null until
	 * getImage or setImage fills it.
	 */
	private SpriteImage[] images;
	/**
	 * Holds the packed output of buildData. Byte 0 is the pointer width in bytes (2 or 4) that
	 * readInt obeys. Because the header sits at offset 0, no record ever starts there, so a stored
	 * pointer of 0 stands for an empty list.
	 */
	private byte[]        data;
	private Object       auxData;
	/**
	 * Holds the start of each section in data, indexed 0..18. Slot 18 receives the total length
	 * once the last section is written.
	 */
	private int[]         offsets;
	/**
	 * Holds the record size in bytes for each section, so record n of section k starts at
	 * offsets[k]+n*strides[k]. Sections that hold pointers change size with the pointer width: a
	 * group record is 1+2+1+2=6 bytes with 2-byte pointers and 1+4+1+4=10 with 4-byte ones.
	 */
	private byte[]        strides;
	/**
	 * Holds the resource name of each image, read from the image table in load and used by
	 * getImage to open the image.
	 */
	private String[]      imageNames;
	/**
	 * Text table indexed [list][entry] by the first two bytes of a text part.
	 */
	private String[][]    partNames;
	
	/**
	 * Allocates the 19 section slots up front; buildData overwrites them on every load.
	 */
	public SpriteSheet() {
		super();
		this.offsets = new int[19];
		this.strides = new byte[19];
	}
	
	/**
	 * Drops the packed data, images and name tables. Afterwards getImageCount returns 0 and
	 * setImage does nothing until the next load. Each array is emptied element by element before
	 * its reference is dropped, and System.gc is only a hint to the VM.
	 */
	public final void release() {
		this.data = null;
		this.auxData = null;
		
		// 删除图片
		if( this.images != null ) {
			for( int i = 0; i < this.images.length; ++i ) {
				this.images[i] = null;
			}
			System.gc();
		}
		this.images = null;
		
		// 删除图片名称
		if( this.imageNames != null ) {
			for( int i = 0; i < this.imageNames.length; ++i ) {
				this.imageNames[i] = null;
			}
		}
		this.imageNames = null;
		
		// 删除图层名称
		if( this.partNames != null ) {
			for( int i = 0; i < this.partNames.length; ++i ) {
				for( int j = 0; j < this.partNames[i].length; ++j ) {
					this.partNames[i][j] = null;
				}
			}
		}
		this.partNames = null;
		System.gc();
	}
	
	/**
	 * Puts an image into slot idx, for example one loaded elsewhere. The call is ignored before
	 * load or after release, and idx must lie in 0..getImageCount()-1.
	 */
	public final void setImage( int idx, SpriteImage img ) {
		if( this.images == null ) return;
		this.images[idx] = img;
	}
	
	/**
	 * Returns the number of image slots from the last load, or 0 before load or after release.
	 */
	public final int getImageCount() {
		if( this.images == null ) return 0;
		return this.images.length;
	}
	
	/**
	 * Follows group gidx to its animation list, then to animation pidx and its frame lidx. It
	 * returns the second byte of that animation-frame record, or -1 when a computed offset comes
	 * out as 0.
	 */
	public final int getIndexAt( int gidx, int pidx, int lidx ) {
		// 获取组
		int go = this.offsets[2]+gidx*this.strides[2];
		if( go == 0 ) return -1;
		
		// 获取图层列表
		int po = this.readInt( (go+1+(data[0]+1)) );
		// A group record is [frame count][pointer][animation count][pointer]. Adding 1 skips the
		// first count, data[0] skips the frame pointer and the last +1 skips the animation count,
		// so with 2-byte pointers the animation pointer is read at go+4.
		po += pidx*this.strides[16];
		// An empty list is stored with pointer 0, so index 0 of it yields 0 here and the method
		// returns -1.
		if( po == 0 ) return -1;
		
		// 获取图层
		int lo = this.readInt( po+1 );
		lo += lidx*this.strides[17];
		if( lo == 0 ) return -1;
		// An animation-frame record is [frame index][byte][short x][short y]. The +1 selects the
		// second byte, masked to 0..255.
		return (this.data[lo+1]&0xFF);
	}
	
	/**
	 * Reads one group from the stream into objData[idx] as {frames, animations, null}. Each frame
	 * becomes {parts, rect groups, cross groups} and each part becomes {flag byte[1], bytes,
	 * shorts}, with the flag choosing how many bytes and shorts follow. Every count is a single
	 * unsigned byte, so no list holds more than 255 entries. Errors are printed and not rethrown,
	 * which leaves the entry partly filled.
	 */
	private static void readEntry( DataInputStream dis, Object[][] objData, int idx ) {
		try {
			objData[idx] = new Object[3];
			
			// for each frame
			int fc = dis.readByte()&0xFF;
			Object[][] fd = new Object[fc][3];
			for( int i = 0; i < fc; ++i ) {
				// for each part
				int vc = dis.readByte()&0xFF;
				Object[][] vd = new Object[vc][];
				for( int j = 0; j < vc; ++j ) {
					// read flag
					byte[] f = new byte[1];
					// The flag gets its own one-byte array because buildData keys the part's
					// type-specific record by that array instance, separately from the part array
					// itself.
					f[0] = dis.readByte();
					vd[j] = new Object[3];
					vd[j][0] = f;
					
					// read part data
					byte[]  b = null;
					short[] s = null;
					// Type 0 stores three bytes (image index, clip rect index, transform flags, as
					// drawImage reads them) and then two shorts for the position.
					if( f[0] == 0 ) {
						b = new byte [3];
						s = new short[2];
						
						b[0] = dis.readByte();
						b[1] = dis.readByte();
						b[2] = dis.readByte();
						s[0] = dis.readShort();
						s[1] = dis.readShort();
					} else if( f[0] == 1 ) {
						// Types 1 and 2 read two shorts before the three bytes. buildData writes
						// the bytes first and this first short pair last, so drawPart reads these
						// first two shorts as width and height.
						s = new short[4];
						b = new byte [3];
						
						s[0] = dis.readShort();
						s[1] = dis.readShort();
						b[0] = dis.readByte();
						b[1] = dis.readByte();
						b[2] = dis.readByte();
						s[2] = dis.readShort();
						s[3] = dis.readShort();
					} else if( f[0] == 2 ) {
						s = new short[4];
						b = new byte [3];
						
						s[0] = dis.readShort();
						s[1] = dis.readShort();
						b[0] = dis.readByte();
						b[1] = dis.readByte();
						b[2] = dis.readByte();
						s[2] = dis.readShort();
						s[3] = dis.readShort();
					} else if( f[0] == 3 ) {
						// Type 3 (text) stores seven bytes (text list, entry, red, green, blue,
						// font size code, anchor code, as drawText reads them) and then the x and
						// y shorts.
						s = new short[2];
						b = new byte [7];
						
						b[0] = dis.readByte();
						b[1] = dis.readByte();
						b[2] = dis.readByte();
						b[3] = dis.readByte();
						b[4] = dis.readByte();
						b[5] = dis.readByte();
						b[6] = dis.readByte();
						s[0] = dis.readShort();
						s[1] = dis.readShort();
					} else if( f[0] == 4 ) {
						// Type 4 keeps four shorts and no bytes, and type 5 keeps two shorts. Any
						// other flag value leaves both arrays null, and buildData writes no
						// type-specific record for it.
						s = new short[4];
						
						s[0] = dis.readShort();
						s[1] = dis.readShort();
						s[2] = dis.readShort();
						s[3] = dis.readShort();
					} else if( f[0] == 5 ) {
						s = new short[2];

						s[0] = dis.readShort();
						s[1] = dis.readShort();
					} else if( f[0] == 6 ) {
						// Type 6 (link) stores a group index and a frame index, then x and y
						// offsets. markUsed follows the group index and drawLayer draws that
						// frame.
						s = new short[2];
						b = new byte[2];
						
						b[0] = dis.readByte();
						b[1] = dis.readByte();
						s[0] = dis.readShort();
						s[1] = dis.readShort();
					}
					vd[j][1] = b;
					vd[j][2] = s;
				}
				
				// record frame data
				fd[i][0] = vd;
				
				// for each rect group
				int pc = dis.readByte()&0xFF;
				// A rect group is a byte count followed by that many rects of four shorts. Cross
				// groups below use the same shape with two-short points.
				Object[] pd = new Object[pc];
				for( int j = 0; j < pc; ++j ) {
					int qc = dis.readByte()&0xFF;
					Object[] qd = new Object[qc];
					for( int k = 0; k < qc; ++k ) {
						short[] s = new short[4];
						s[0] = dis.readShort();
						s[1] = dis.readShort();
						s[2] = dis.readShort();
						s[3] = dis.readShort();
						qd[k] = s;
					}
					pd[j] = qd;
				}
				fd[i][1] = pd;
				
				// for each cross group
				int dc = dis.readByte()&0xFF;
				Object[] dd = new Object[dc];
				for( int j = 0; j < dc; ++j ) {
					int ic = dis.readByte()&0xFF;
					Object[] id = new Object[ic];
					for( int k = 0; k < ic; ++k ) {
						short[] s = new short[2];
						s[0] = dis.readShort();
						s[1] = dis.readShort();
						id[k] = s;
					}
					dd[j] = id;
				}
				fd[i][2] = dd;
			}
			objData[idx][0] = fd;
			
			// for each animation
			int ac = dis.readByte()&0xFF;
			Object[] ad = new Object[ac];
			for( int i = 0; i < ac; ++i ) {
				// An animation is a byte count of animation frames, each made of two bytes (frame
				// index first) and two shorts (x, y offset).
				int gc = (dis.readByte()&0xFF);
				Object[][] gd = new Object[gc][2];
				for( int j = 0; j < gd.length; ++j ) {
					byte[] b = new byte[2];
					b[0] = dis.readByte();
					b[1] = dis.readByte();
					gd[j][0] = b;
					
					short[] s = new short[2];
					s[0] = dis.readShort();
					s[1] = dis.readShort();
					gd[j][1] = s;
				}
				ad[i] = gd;
			}
			objData[idx][1] = ad;
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	// 16, 32 short, int read
	private short readShort( int off ) {
		// Reads a big-endian 16-bit value; the cast keeps the sign, so bytes 0xFF 0xFE give -2.
		int res = 0x00;
		res = (res<<8)|(this.data[off+0]&0xFF);
		res = (res<<8)|(this.data[off+1]&0xFF);
		return (short) res;
	}
	/**
	 * Reads a pointer whose width comes from the header byte data[0]. A width of 2 yields an
	 * unsigned value in 0..65535, because res is an int and each byte is masked; otherwise four
	 * big-endian bytes are read. Every pointer in data goes through here, so the header byte must
	 * match the width buildData wrote.
	 */
	private int readInt( int off ) {
		int res = 0;
		if( this.data[0] == 2 ) {
			res = (res<<8)|(this.data[off+0]&0xFF);
			res = (res<<8)|(this.data[off+1]&0xFF);
		} else {
			res = (res<<8)|(this.data[off+0]&0xFF);
			res = (res<<8)|(this.data[off+1]&0xFF);
			res = (res<<8)|(this.data[off+2]&0xFF);
			res = (res<<8)|(this.data[off+3]&0xFF);
		}
		return res;
	}
	
	/**
	 * Serialises the marked groups and images into this.data, using 2-byte pointers when pass is
	 * true and 4-byte ones otherwise. In 2-byte mode it returns false as soon as a record would
	 * start past 0xFFFF, so load can rebuild with 4-byte pointers. Unmarked groups and images
	 * still get a zero index record to keep indices aligned, but none of their child data is
	 * written. Any exception also returns false, and offsets and strides are overwritten either
	 * way.
	 */
	private boolean buildData( boolean pass, boolean[] gm, boolean[] im, Object[] dt ) {
		System.gc();
		try {
			Object[][]    ds;
			short[][][] rcts;
			
			// Maps each source array instance to the offset its record was written at. Arrays hash
			// by identity, so two equal but distinct arrays get separate entries.
			Hashtable  tb = new Hashtable();
			int[] objOffs = new int[5];
			// Start of the record about to be written, checked against the 2-byte pointer limit.
			int   offIdx  = 0xFFFF;
			try {
				ds   = (Object[][]  ) dt[0];
				rcts = (short[][][]) dt[1];
				

				// two passes: the second one resolves the offsets recorded by the first
				for( int pi = 0; pi < 2; ++pi ) {
					int idx = 0;
					
					// Every pointer refers to a record written later, so in the first pass tb has
					// no entry yet and 0 is written while tb is filled. The second pass writes the
					// same number of bytes in the same order, so the offsets it looks up are the
					// final ones.
					ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
					DataOutputStream      dis    = new DataOutputStream( byteOS );
					
					// get offset
					dis.writeByte( pass?2:4 );
					{
						// Because the header byte comes first, offsets[0] is 1. Section 0 holds
						// one record per image, [rect count][pointer to first rect], of 3 or 5
						// bytes.
						this.offsets[idx] = byteOS.size();
						if( pass )
							this.strides[idx] =  3;
						else
							this.strides[idx] =  5;
						++idx;
					}
					
					
					// 0 viewports
					{
						for( int i = 0; i < rcts.length; ++i ) {
							// In 2-byte mode the start of every record must fit in 16 bits, since
							// that is the value any pointer to it would hold.
							if( pass ) offIdx = byteOS.size();
							if( pass && offIdx > 0xFFFF ) return false;
							
							// 剪切区域
							objOffs[0] = byteOS.size();
							if( im[i] ) {
								tb.put( rcts[i], new Integer( objOffs[0] ) );
							
								dis.writeByte( rcts[i].length );
								if( rcts[i].length == 0 ) {
									if( pass ) dis.writeShort( 0 );
									else       dis.writeInt  ( 0 );
								} else {
									// Points at the image's first clip rect, written in the next
									// section. drawImage reaches rect n at this pointer plus n*8.
									Integer to = (Integer)tb.get( rcts[i][0] );
									if( pass ) dis.writeShort( (to==null)?0:to.intValue() );
									else       dis.writeInt  ( (to==null)?0:to.intValue() );
								}
							} else {
								// An unused image gets count 0 and pointer 0, so record i still
								// sits at offsets[0]+i*stride.
								dis.writeByte( 0 );
								if( pass ) dis.writeShort( 0 );
								else       dis.writeInt  ( 0 );
							}
						}
						// Section 1 holds the 8-byte clip rects, read by drawImage as x, y, width,
						// height.
						this.offsets[idx] = byteOS.size();
						this.strides[idx] =  8;
						++idx;
					}
					
					// 0 viewports - data
					{
						for( int i = 0; i < rcts.length; ++i ) {
							if( im[i] ) {
								for( int j = 0; j < rcts[i].length; ++j ) {
									if( pass ) offIdx = byteOS.size();
									if( pass && offIdx > 0xFFFF ) return false;
									
									// 剪切区域
									objOffs[0] = byteOS.size();
									tb.put( rcts[i][j], new Integer( objOffs[0] ) );
								
									dis.writeShort( rcts[i][j][0] );
									dis.writeShort( rcts[i][j][1] );
									dis.writeShort( rcts[i][j][2] );
									dis.writeShort( rcts[i][j][3] );
								}
							}
						}
					}
					
					


					

					
					// 2 objects
					{
						// Section 2 holds one group record per group, unmarked ones included:
						// [frame count][pointer][animation count][pointer].
						this.offsets[idx] = byteOS.size();
						if( pass )
							this.strides[idx] =  6;
						else
							this.strides[idx] = 10;
						++idx;
					}
					
					// 2 objects - data
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( pass ) offIdx = byteOS.size();
							if( pass && offIdx > 0xFFFF ) return false;
							
							if( gm[i] ) {
								objOffs[2] = byteOS.size();
								tb.put( ds[i], new Integer( objOffs[2] ) );
							
								// The pointer resolves to the first frame record because that
								// frame's array is its key. Frame n then sits n*strides[3] further
								// on, which relies on one group's frames being written back to
								// back.
								Object[][] a = (Object[][])ds[i][0];
								dis.writeByte( a.length );
								if( a.length == 0 ) {
									if( pass ) dis.writeShort( 0 );
									else       dis.writeInt  ( 0 );
								} else {
									Integer to = (Integer)tb.get( a[0] );
									if( pass ) dis.writeShort( (to==null)?0:to.intValue() );
									else       dis.writeInt  ( (to==null)?0:to.intValue() );
								}
								
								// ds[i][1] is the animation list, and its pointer resolves through
								// the first animation's array.
								Object[] b = (Object[])ds[i][1];
								dis.writeByte( b.length );
								if( b.length == 0 ) {
									if( pass ) dis.writeShort( 0 );
									else       dis.writeInt  ( 0 );
								} else {
									Integer to = (Integer)tb.get( b[0] );
									if( pass ) dis.writeShort( (to==null)?0:to.intValue() );
									else       dis.writeInt  ( (to==null)?0:to.intValue() );
								}
							} else {
								dis.writeByte( 0 );
								if( pass ) dis.writeShort( 0 );
								else       dis.writeInt  ( 0 );
								
								dis.writeByte( 0 );
								if( pass ) dis.writeShort( 0 );
								else       dis.writeInt  ( 0 );
							}
						}
						// Section 3 holds frame records [part count][pointer][rect group
						// count][pointer][cross group count][pointer] of 9 or 15 bytes.
						this.offsets[idx] = byteOS.size();
						if( pass )
							this.strides[idx] =  9;
						else
							this.strides[idx] = 15;
						++idx;
					}
					
					// 3 frames - data
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									if( pass ) offIdx = byteOS.size();
									if( pass && offIdx > 0xFFFF ) return false;
																	
									objOffs[3] = byteOS.size();
									// The frame is keyed by its Object[] so the group record's
									// pointer resolves to it in the second pass.
									tb.put( a[j], new Integer( objOffs[3] ) );
								
									Object[][] c = (Object[][])a[j][0];
									dis.writeByte( c.length );
									if( c.length == 0 ) {
										if( pass ) dis.writeShort( 0 );
										else       dis.writeInt  ( 0 );
									} else {
										Integer to = (Integer)tb.get( c[0] );
										if( pass ) dis.writeShort( (to==null)?0:to.intValue() );
										else       dis.writeInt  ( (to==null)?0:to.intValue() );
									}
									
									Object[] b = (Object[])a[j][1];
									dis.writeByte( b.length );
									if( b.length == 0 ) {
										if( pass ) dis.writeShort( 0 );
										else       dis.writeInt  ( 0 );
									} else {
										Integer to = (Integer)tb.get( b[0] );
										if( pass ) dis.writeShort( (to==null)?0:to.intValue() );
										else       dis.writeInt  ( (to==null)?0:to.intValue() );
									}

									Object[] cc = (Object[])a[j][2];
									dis.writeByte( cc.length );
									if( cc.length == 0 ) {
										if( pass ) dis.writeShort( 0 );
										else       dis.writeInt  ( 0 );
									} else {
										Integer to = (Integer)tb.get( cc[0] );
										if( pass ) dis.writeShort( (to==null)?0:to.intValue() );
										else       dis.writeInt  ( (to==null)?0:to.intValue() );
									}
								}
							}
						}
					}
					
					


					

					
					// 4 objectparts
					{
						// Section 4 holds part-reference records [type byte][pointer to the
						// type-specific record] of 3 or 5 bytes, which the draw loops walk to
						// dispatch on type.
						this.offsets[idx] = byteOS.size();
						if( pass )
							this.strides[idx] =  3;
						else
							this.strides[idx] =  5;
						++idx;
					}
					
					// 4 objectparts - data
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									// for each part
									Object[][] b = (Object[][])a[j][0];
									for( int k = 0; k < b.length; ++k ) {
										if( pass ) offIdx = byteOS.size();
										if( pass && offIdx > 0xFFFF ) return false;
										
										// 数据
										objOffs[4] = byteOS.size();
										// The part array is the key, so the frame's part pointer
										// resolves here. The pointer written below instead looks
										// up the flag array, which each typed section uses as the
										// key for its own record.
										tb.put( b[k], new Integer( objOffs[4] ) );
									
										byte[] d = (byte[])b[k][0];
										dis.writeByte( d[0] );
										Integer to = (Integer)tb.get( d );
										// A flag value that no typed section writes has no tb
										// entry and gets pointer 0.
										if( pass ) dis.writeShort( (to==null)?0:to.intValue() );
										else       dis.writeInt  ( (to==null)?0:to.intValue() );
									}
								}
							}
						}
					}
					
					// 5 parts
					{
						// Sections 5 to 11 each hold one record layout, for part types 0 to 6 in
						// order, so all records of one type share a stride. Here the stride is 3
						// bytes plus two shorts = 7.
						this.offsets[idx] = byteOS.size();
						this.strides[idx] =  7;
						++idx;
					}
					
					// 5 parts - data - image clip
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									// for each part
									Object[][] b = (Object[][])a[j][0];
									for( int k = 0; k < b.length; ++k ) {
										if( ((byte[])b[k][0])[0] == 0 ) {
											if( pass ) offIdx = byteOS.size();
											if( pass && offIdx > 0xFFFF ) return false;
											
											// 数据
											objOffs[1] = byteOS.size();
											tb.put( b[k][0], new Integer( objOffs[1] ) );
										
											byte[]  d = (byte[] )b[k][1];
											short[] s = (short[])b[k][2];
											dis.writeByte( d[0] );
											dis.writeByte( d[1] );
											dis.writeByte( d[2] );
											dis.writeShort( s[0] );
											dis.writeShort( s[1] );
										}
									}
								}
							}
						}
					}
					
					// 6 parts - data - rect (type 1)
					{
						this.offsets[idx] = byteOS.size();
						this.strides[idx] = 11;
						++idx;
					}
					
					// 6 parts - data - rect (type 1)
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									// for each part
									Object[][] b = (Object[][])a[j][0];
									for( int k = 0; k < b.length; ++k ) {
										if( ((byte[])b[k][0])[0] == 1 ) {
											if( pass ) offIdx = byteOS.size();
											if( pass && offIdx > 0xFFFF ) return false;
											
											// 数据
											objOffs[1] = byteOS.size();
											tb.put( b[k][0], new Integer( objOffs[1] ) );
										
											byte[]  d = (byte[] )b[k][1];
											short[] s = (short[])b[k][2];
											dis.writeByte( d[0] );
											dis.writeByte( d[1] );
											dis.writeByte( d[2] );
											// Writes the second short pair before the first,
											// giving [r][g][b][x][y][w][h] as drawPart reads at
											// fo, fo+3, fo+5, fo+7 and fo+9.
											dis.writeShort( s[2] );
											dis.writeShort( s[3] );
											dis.writeShort( s[0] );
											dis.writeShort( s[1] );
										}
									}
								}
							}
						}
					}
					
					// 7 parts - data - rect (type 2)
					{
						this.offsets[idx] = byteOS.size();
						this.strides[idx] = 11;
						++idx;
					}
					
					// 7 parts - data - rect (type 2)
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									// for each part
									Object[][] b = (Object[][])a[j][0];
									for( int k = 0; k < b.length; ++k ) {
										if( ((byte[])b[k][0])[0] == 2 ) {
											if( pass ) offIdx = byteOS.size();
											if( pass && offIdx > 0xFFFF ) return false;
											
											// 数据
											objOffs[1] = byteOS.size();
											tb.put( b[k][0], new Integer( objOffs[1] ) );
										
											byte[]  d = (byte[] )b[k][1];
											short[] s = (short[])b[k][2];
											dis.writeByte( d[0] );
											dis.writeByte( d[1] );
											dis.writeByte( d[2] );
											dis.writeShort( s[2] );
											dis.writeShort( s[3] );
											dis.writeShort( s[0] );
											dis.writeShort( s[1] );
										}
									}
								}
							}
						}
					}
					
					// 8 parts - data - text
					{
						this.offsets[idx] = byteOS.size();
						// A text record is seven bytes plus two shorts = 11 bytes.
						this.strides[idx] = 11;
						++idx;
					}
					
					// 8 parts - data - text
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									// for each part
									Object[][] b = (Object[][])a[j][0];
									for( int k = 0; k < b.length; ++k ) {
										if( ((byte[])b[k][0])[0] == 3 ) {
											if( pass ) offIdx = byteOS.size();
											if( pass && offIdx > 0xFFFF ) return false;
											
											// 数据
											objOffs[1] = byteOS.size();
											tb.put( b[k][0], new Integer( objOffs[1] ) );
										
											byte[]  d = (byte[] )b[k][1];
											short[] s = (short[])b[k][2];
											dis.writeByte( d[0] );
											dis.writeByte( d[1] );
											dis.writeByte( d[2] );
											dis.writeByte( d[3] );
											dis.writeByte( d[4] );
											dis.writeByte( d[5] );
											dis.writeByte( d[6] );
											dis.writeShort( s[0] );
											dis.writeShort( s[1] );
										}
									}
								}
							}
						}
					}
					
					// 9 parts - data - rect
					{
						this.offsets[idx] = byteOS.size();
						// A type 4 record is 8 bytes, with the four shorts reordered as for types
						// 1 and 2. drawFrame and drawLayer skip types 4 and 5.
						this.strides[idx] =  8;
						++idx;
					}
					
					// 9 parts - data - rect
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									// for each part
									Object[][] b = (Object[][])a[j][0];
									for( int k = 0; k < b.length; ++k ) {
										if( ((byte[])b[k][0])[0] == 4 ) {
											if( pass ) offIdx = byteOS.size();
											if( pass && offIdx > 0xFFFF ) return false;
											
											// 数据
											objOffs[1] = byteOS.size();
											tb.put( b[k][0], new Integer( objOffs[1] ) );
										
											short[] s = (short[])b[k][2];
											dis.writeShort( s[2] );
											dis.writeShort( s[3] );
											dis.writeShort( s[0] );
											dis.writeShort( s[1] );
										}
									}
								}
							}
						}
					}
					
					// 10 parts - data - cross
					{
						this.offsets[idx] = byteOS.size();
						this.strides[idx] =  4;
						++idx;
					}
					
					// 10 parts - data - cross
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									// for each part
									Object[][] b = (Object[][])a[j][0];
									for( int k = 0; k < b.length; ++k ) {
										if( ((byte[])b[k][0])[0] == 5 ) {
											if( pass ) offIdx = byteOS.size();
											if( pass && offIdx > 0xFFFF ) return false;
											
											// 数据
											objOffs[1] = byteOS.size();
											tb.put( b[k][0], new Integer( objOffs[1] ) );
										
											short[] s = (short[])b[k][2];
											dis.writeShort( s[0] );
											dis.writeShort( s[1] );
										}
									}
								}
							}
						}
					}
					
					// 11 parts - data - link
					{
						this.offsets[idx] = byteOS.size();
						// A link record is 6 bytes: group index, frame index, x, y, as drawLayer
						// reads them at fo, fo+1, fo+2 and fo+4.
						this.strides[idx] =  6;
						++idx;
					}
					
					// 11 parts - data - link
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									// for each part
									Object[][] b = (Object[][])a[j][0];
									for( int k = 0; k < b.length; ++k ) {
										if( ((byte[])b[k][0])[0] == 6 ) {
											if( pass ) offIdx = byteOS.size();
											if( pass && offIdx > 0xFFFF ) return false;
											
											// 数据
											objOffs[1] = byteOS.size();
											tb.put( b[k][0], new Integer( objOffs[1] ) );
										
											byte[]  d = (byte[] )b[k][1];
											short[] s = (short[])b[k][2];
											dis.writeByte( d[0] );
											dis.writeByte( d[1] );
											dis.writeShort( s[0] );
											dis.writeShort( s[1] );
										}
									}
								}
							}
						}
					}
					
					


					

					
					// 12 rect groups
					{
						// Section 12 holds rect group records [rect count][pointer to first rect],
						// reached through a frame's second pointer.
						this.offsets[idx] = byteOS.size();
						if( pass )
							this.strides[idx] =  3;
						else
							this.strides[idx] =  5;
						++idx;
					}
					
					// 12 rect groups - data
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									// for each group
									Object[] b = (Object[])a[j][1];
									for( int k = 0; k < b.length; ++k ) {
										if( pass ) offIdx = byteOS.size();
										if( pass && offIdx > 0xFFFF ) return false;
										
										// 数据
										objOffs[1] = byteOS.size();
										tb.put( b[k], new Integer( objOffs[1] ) );
									
										Object[] d = (Object[])b[k];
										dis.writeByte( d.length );
										if( d.length == 0 ) {
											if( pass ) dis.writeShort( 0 );
											else       dis.writeInt  ( 0 );
										} else {
											Integer to = (Integer)tb.get( d[0] );
											if( pass ) dis.writeShort( (to==null)?0:to.intValue() );
											else       dis.writeInt  ( (to==null)?0:to.intValue() );
										}
									}
								}
							}
						}
					}
					
					// 13 rects
					{
						// Section 13 holds rects of four shorts, read by getFrameRect as x, y, w,
						// h. One group's rects are contiguous, so rect n sits n*8 past the group
						// pointer.
						this.offsets[idx] = byteOS.size();
						this.strides[idx] =  8;
						++idx;
					}
					
					// 13 rects - data
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									// for each group
									Object[] b = (Object[])a[j][1];
									for( int k = 0; k < b.length; ++k ) {
										// for each rect
										Object[] d = (Object[])b[k];
										for( int l = 0; l < d.length; ++l ) {
											if( pass ) offIdx = byteOS.size();
											if( pass && offIdx > 0xFFFF ) return false;
											
											objOffs[1] = byteOS.size();
											tb.put( d[l], new Integer( objOffs[1] ) );
										
											short[] e = (short[])d[l];
											dis.writeShort( e[0] );
											dis.writeShort( e[1] );
											dis.writeShort( e[2] );
											dis.writeShort( e[3] );
										}
									}
								}
							}
						}
					}
					
					// 14 cross groups
					{
						// Section 14 holds cross group records of the same shape, reached through
						// a frame's third pointer.
						this.offsets[idx] = byteOS.size();
						if( pass )
							this.strides[idx] =  3;
						else
							this.strides[idx] =  5;
						++idx;
					}
					
					// 14 cross groups - data
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									// for each group
									Object[] b = (Object[])a[j][2];
									for( int k = 0; k < b.length; ++k ) {
										if( pass ) offIdx = byteOS.size();
										if( pass && offIdx > 0xFFFF ) return false;
										
										// 数据
										objOffs[1] = byteOS.size();
										tb.put( b[k], new Integer( objOffs[1] ) );
									
										Object[] d = (Object[])b[k];
										dis.writeByte( d.length );
										if( d.length == 0 ) {
											if( pass ) dis.writeShort( 0 );
											else       dis.writeInt  ( 0 );
										} else {
											Integer to = (Integer)tb.get( d[0] );
											if( pass ) dis.writeShort( (to==null)?0:to.intValue() );
											else       dis.writeInt  ( (to==null)?0:to.intValue() );
										}
									}
								}
							}
						}
					}
					
					// 15 crosses
					{
						this.offsets[idx] = byteOS.size();
						this.strides[idx] =  4;
						++idx;
					}
					
					// 15 crosses - data
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each frame
								Object[][] a = (Object[][])ds[i][0];
								for( int j = 0; j < a.length; ++j ) {
									// for each group
									Object[] b = (Object[])a[j][2];
									for( int k = 0; k < b.length; ++k ) {
										// for each cross
										Object[] d = (Object[])b[k];
										for( int l = 0; l < d.length; ++l ) {
											if( pass ) offIdx = byteOS.size();
											if( pass && offIdx > 0xFFFF ) return false;
											
											objOffs[1] = byteOS.size();
											tb.put( d[l], new Integer( objOffs[1] ) );
										
											short[] e = (short[])d[l];
											dis.writeShort( e[0] );
											dis.writeShort( e[1] );
										}
									}
								}
							}
						}
					}
					
					


					

					
					// 16 animations
					{
						// Section 16 holds animation records [frame count][pointer to first
						// animation frame], reached through the group record's second pointer.
						this.offsets[idx] = byteOS.size();
						if( pass )
							this.strides[idx] =  3;
						else
							this.strides[idx] =  5;
						++idx;
					}
					
					// 16 animations - data
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each animation
								Object[] a = (Object[])ds[i][1];
								for( int j = 0; j < a.length; ++j ) {
									if( pass ) offIdx = byteOS.size();
									if( pass && offIdx > 0xFFFF ) return false;
									
									// 数据
									objOffs[1] = byteOS.size();
									tb.put( a[j], new Integer( objOffs[1] ) );
								
									Object[] b = (Object[])a[j];
									dis.writeByte( b.length );
									if( b.length == 0 ) {
										if( pass ) dis.writeShort( 0 );
										else       dis.writeInt  ( 0 );
									} else {
										Integer to = (Integer)tb.get( b[0] );
										if( pass ) dis.writeShort( (to==null)?0:to.intValue() );
										else       dis.writeInt  ( (to==null)?0:to.intValue() );
									}
								}
							}
						}
					}
					
					// 17 animation frames
					{
						// Section 17 holds animation frames [frame index][byte][x][y] of 6 bytes.
						// drawFrame uses the index and the offsets, and getIndexAt returns the
						// second byte.
						this.offsets[idx] = byteOS.size();
						this.strides[idx] =  6;
						++idx;
					}
					
					// 17 animation frames - data
					{
						for( int i = 0; i < ds.length; ++i ) {
							if( gm[i] ) {
								// for each animation
								Object[] a = (Object[])ds[i][1];
								for( int j = 0; j < a.length; ++j ) {
									// for each animation frame
									Object[][] b = (Object[][])a[j];
									for( int k = 0; k < b.length; ++k ) {
										if( pass ) offIdx = byteOS.size();
										if( pass && offIdx > 0xFFFF ) return false;
										
										// 数据
										objOffs[1] = byteOS.size();
										tb.put( b[k], new Integer( objOffs[1] ) );
									
										byte[]  d = (byte[] )b[k][0];
										dis.writeByte( d[0] );
										dis.writeByte( d[1] );
										short[] e = (short[])b[k][1];
										dis.writeShort( e[0] );
										dis.writeShort( e[1] );
									}
								}
							}
						}
					}
					
					// 18 file size
					this.offsets[idx] = byteOS.size();
					
					// keep the second pass
					if( pi == 1 ) this.data = byteOS.toByteArray();
					dis.close();
				}
				// tb is needed only while building; clearing it drops its references to the parsed
				// arrays.
				tb.clear();
			} catch( Exception e ) {
				e.printStackTrace();
				// Returning false here also sends load to a 4-byte rebuild when this was the
				// 2-byte attempt.
				return false;
			}
		} catch( Exception e ) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * For group idx, marks every image named by a type 0 part and every group named by a type 6
	 * part, in each case through the first byte. It recurses into each group it newly marks. An
	 * index beyond the arrays throws, and load catches that and returns false.
	 */
	private void markUsed( boolean[] gm, boolean[] im, Object[][] ds, int idx ) {
		Object[][] a = (Object[][])ds[idx][0];
		for( int j = 0; j < a.length; ++j ) {
			Object[][] b = (Object[][])a[j][0];
			for( int k = 0; k < b.length; ++k ) {
				byte[] d = (byte[])b[k][0];
				if( d[0] == 0 ) {
					byte[] e = (byte[])b[k][1];
					if( !im[e[0]&0xFF] ) im[e[0]&0xFF] = true;
				} else if( d[0] == 6 ) {
					byte[] e = (byte[])b[k][1];
					// Testing before marking ends the recursion on cycles: if A links B and B
					// links A, B is marked and visited once, and the visit then finds A already
					// set.
					if( !gm[e[0]&0xFF] ) {
						gm[e[0]&0xFF] = true;
						this.markUsed( gm, im, ds, e[0]&0xFF );
					}
				}
			}
		}
	}
	/**
	 * Reads fileName through ResourceLoader and builds the packed data. gid lists the group
	 * indices to keep (null keeps all) and iid lists the images to load now (null loads every
	 * image); negative and out-of-range entries are skipped. Returns false if the resource cannot
	 * be opened, reading throws or no data was built.
	 */
	public final boolean load( String fileName, int[] gid, int[] iid ) {
		this.data = null;
		
		// 加载文件
		InputStream is = ResourceLoader.openResource( fileName );
		if( is == null ) return false;
		
		// 读取文件
		DataInputStream dis = new DataInputStream( is );
		try {
			Object[] dt = new Object[2];

			// groups
			Object[][] ds = new Object[dis.readByte()&0xFF][];
			for( int i = 0; i < ds.length; ++i ) {
				// A 4-byte value before each group is read and discarded.
				dis.readInt();
				readEntry( dis, ds, i );
			}
			
			// viewports
			short[][][] rcts = new short[dis.readByte()&0xFF][][];
			// The image table has one entry per image: a byte count of 4-short clip rects followed
			// by the image's UTF name. Its length also sizes images and imageNames.
			this.imageNames = new String[rcts.length];
			this.images     = new SpriteImage[this.imageNames.length];
			for( int i = 0; i < rcts.length; ++i ) {
				rcts[i] = new short[dis.readByte()&0xFF][4];
				for( int j = 0; j < rcts[i].length; ++j ) {
					for( int k = 0; k < rcts[i][j].length; ++k ) {
						rcts[i][j][k] = dis.readShort();
					}
				}
				this.imageNames[i] = dis.readUTF();
			}
			
			// texts
			this.partNames = new String[dis.readByte()&0xFF][];
			// The text tables are a byte count of lists, each a byte count of UTF strings, later
			// indexed by text parts.
			for( int i = 0; i < this.partNames.length; ++i ) {
				this.partNames[i] = new String[dis.readByte()&0xFF];
				for( int j = 0; j < this.partNames[i].length; ++j ) {
					this.partNames[i][j] = dis.readUTF();
				}
			}
			
			dt[0] = ds;
			dt[1] = rcts;

			// 标记有效的组
			boolean[] gm = new boolean[ds.length];
			boolean[] im = new boolean[rcts.length];
			// With gid null every group is kept; otherwise only the listed indices are kept.
			if( gid == null ) {
				for( int i = 0; i < gm.length; ++i ) {
					gm[i] = true;
				}
			} else {
				for( int i = 0; i < gid.length; ++i ) {
					if( gid[i] < 0 ) continue;
					if( gid[i] >= gm.length ) continue;
					gm[gid[i]] = true;
				}
			}
			// Marking runs after all explicit choices, so linked groups and their images are added
			// transitively. Groups marked during this loop are walked again when i reaches them,
			// which only sets flags that are already set.
			for( int i = 0; i < gm.length; ++i ) {
				if( !gm[i] ) continue;
				this.markUsed( gm, im, ds, i );
			}
			
			// build data
			if( !this.buildData( true, gm, im, dt ) ) {
				// Reached when the 2-byte build fails, for example because a record would start
				// past 0xFFFF. Its result is not checked; success is judged at the end by data
				// being non-null.
				this.buildData( false, gm, im, dt );
			}
			System.gc();
			
			

			// 加载图片
			if( iid == null ) {
				// With iid null every image is loaded, including ones no kept group uses. Any
				// image not loaded here is loaded by getImage on first use.
				for( int i = 0; i < this.images.length; ++i ) {
					this.getImage( i );
				}
			} else {
				for( int i = 0; i < iid.length; ++i ) {
					if( iid[i] < 0 ) continue;
					if( iid[i] >= this.images.length ) continue;
					this.getImage( iid[i] );
				}
			}
			dis.close();
			
			System.gc();
		} catch( Exception e ) {
			e.printStackTrace();
			return false;
		}
		

		// 是否有效
		if( this.data != null ) return true;
		return false;
	}
	/**
	 * Returns the image at idx, loading it from its stored name the first time and caching it in
	 * images. Returns null when no name is stored; idx must lie within the image table from the
	 * last load.
	 */
	public final SpriteImage getImage( int idx ) {
		// 加载图片
		if( this.images[idx] == null ) {
			if( this.getImageName( idx ) == null ) return null;
			this.images[idx] = SpriteImage.load( ResourceLoader.openResource( this.getImageName( idx ) ) );
		}
		return this.images[idx];
	}

	

	/**
	 * Returns the name for image index res, or null before load or after release.
	 */
	private String getImageName( int res ) {
		if( this.imageNames == null ) return null;
		return this.imageNames[res];
	}
	

	/**
	 * Looks up frame idx of animation pt in group gid and hands that frame index and the animation
	 * frame's x, y to getFrameRect. Returns null when a computed offset is 0.
	 */
	public final short[] getSpriteRect( int gid, int pt, int idx, int mw, int mh, int ox, int oy, int s ) {
		// 获取组
		int go = this.offsets[2]+gid*this.strides[2];
		if( go == 0 ) return null;
		
		// 获取图层列表
		int po = this.readInt( (go+1+(data[0]+1)) );
		po += pt*this.strides[16];
		if( po == 0 ) return null;
		
		// 获取图层
		int io = readInt( po+1 );
		io += idx*this.strides[17];
		if( io == 0 ) return null;
		
		// Going by position, mw and mh fill getFrameRect's rect-group and rect index parameters,
		// while ox and oy fill the offsets it adds to the result.
		return this.getFrameRect( gid, this.data[io]&0xFF, mw, mh, ox, oy, s, this.readShort(io+2), this.readShort(io+4) );
	}
	/**
	 * Returns rect oy of rect group ox in frame fid of group gid as {x, y, w, h}. The stored x, y
	 * are shifted by cx, cy, mirrored by flag bits 0x02 and 0x04, and then shifted by mw, mh.
	 */
	public final short[] getFrameRect( int gid, int fid, int ox, int oy, int mw, int mh, int s, int cx, int cy ) {
		// 获取组
		int go = this.offsets[2]+gid*this.strides[2];
		if( go == 0 ) return null;
		
		// 获取part
		int po = this.readInt( (go+1) );
		// The group record's first pointer leads to its frames; frame fid sits fid*strides[3] past
		// it.
		po += fid*this.strides[3];
		if( po == 0 ) return null;
		
		// 获取图层列表
		int lo = this.readInt( po+1+(data[0]+1) );
		// The pointer read above is the frame's second one (po+1+width+1), which leads to its rect
		// groups.
		lo += ox*this.strides[12];
		if( lo == 0 ) return null;
		
		// 获取图层
		int fo = this.readInt( lo+1 );
		fo += oy*this.strides[13];
		if( fo == 0 ) return null;
		
		int sx = cx+this.readShort(fo);
		int sy = cy+this.readShort(fo+2);
		// Mirrors about the origin and keeps the width. For example, cx=5 and stored x=3 give 8;
		// with 0x02 and w=10 this becomes -8-10+1=-17, so the span 8..17 maps to -17..-8. With
		// mw=100 the returned x is 83.
		if( (s&0x02) > 0 ) sx = -sx-this.readShort(fo+4)+1;
		if( (s&0x04) > 0 ) sy = -sy-this.readShort(fo+6)+1;
		return new short[] { (short)(sx+mw), (short)(sy+mh), this.readShort(fo+4), this.readShort(fo+6) };
	}

	// 获取所有帧区域
	public final short[][] getFrameRects( int gid, int fid, int pid, int lid, int ox, int oy, int s ) {
		// 获取组
		int go = this.offsets[2]+gid*this.strides[2];
		// Animation fid and its frame pid choose the frame and an x, y offset added to every rect,
		// and lid chooses that frame's rect group. All rects of the group are returned as {x, y,
		// w, h}, mirrored like getFrameRect and shifted by ox, oy. Returns null if the group is
		// empty or a computed offset is 0.
		if( go == 0 ) return null;
		
		// 获取part
		int po = this.readInt( (go+1+(data[0]+1)) );
		po += fid*this.strides[16];
		if( po == 0 ) return null;
		
		// 获取图层列表
		int lo = this.readInt( po+1 );
		lo += pid*this.strides[17];
		if( lo == 0 ) return null;
		
		// 获取part
		int sid = this.data[lo]&0xFF;
		// sid is the animation frame's first byte, a frame index within the same group.
		int po2 = this.readInt( (go+1) );
		po2 += sid*this.strides[3];
		if( po2 == 0 ) return null;
		
		// 获取图层列表
		int lo2 = this.readInt( po2+1+(data[0]+1) );
		lo2 += lid*this.strides[12];
		if( lo2 == 0 ) return null;
		
		// 获取图层
		if( data[lo2]==0 ) return null;
		// The rect group's count byte gives the number of result rows; a count of zero has already
		// returned null.
		int fc = data[lo2]&0xFF;
		
		int lox = this.readShort(lo+2);
		int loy = this.readShort(lo+4);
		short[][] res = new short[fc][];
		for( int i = 0; i < res.length; ++i ) {
			// The group's rects are contiguous, so rect i sits i*8 past the group's pointer.
			int fo = this.readInt( lo2+1 );
			fo += i*this.strides[13];
			if( fo == 0 ) return null;
			
			int sx = lox+this.readShort(fo);
			int sy = loy+this.readShort(fo+2);
			if( (s&0x02) > 0 ) sx = -sx-this.readShort(fo+4)+1;
			if( (s&0x04) > 0 ) sy = -sy-this.readShort(fo+6)+1;
			res[i] = new short[] { (short)(sx+ox), (short)(sy+oy), this.readShort(fo+4), this.readShort(fo+6) };
		}
		return res;
	}
	
	/**
	 * Fills a type 1 rect [r][g][b][x][y][w][h] stored at fo. mw, mh are added before mirroring,
	 * so inherited offsets flip with the part: mw=4, x=6, w=10 with 0x02 gives sx=-19, covering
	 * x-19..x-10. The painter colour is saved and restored.
	 */
	private void drawPart( Painter g, int x, int y, int fo, int s, int mw, int mh ) {
		int sx = mw+this.readShort(fo+3);
		int sy = mh+this.readShort(fo+5);
		if( (s&0x02) > 0 ) sx = -sx-this.readShort(fo+7)+1;
		if( (s&0x04) > 0 ) sy = -sy-this.readShort(fo+9)+1;
		
		int color = g.getColor();
		g.setRgb( data[fo]&0xFF, data[fo+1]&0xFF, data[fo+2]&0xFF );
		g.fillRect( (x+sx), (y+sy), this.readShort(fo+7), this.readShort(fo+9) );
		g.setColor( color );
	}
	/**
	 * Uses the same layout and placement as drawPart, but outlines the rect with drawRect instead
	 * of filling it.
	 */
	private void drawPartScaled( Painter g, int x, int y, int fo, int s, int mw, int mh ) {
		int sx = mw+this.readShort(fo+3);
		int sy = mh+this.readShort(fo+5);
		if( (s&0x02) > 0 ) sx = -sx-this.readShort(fo+7)+1;
		if( (s&0x04) > 0 ) sy = -sy-this.readShort(fo+9)+1;
		
		int color = g.getColor();
		g.setRgb( data[fo]&0xFF, data[fo+1]&0xFF, data[fo+2]&0xFF );
		g.drawRect( (x+sx), (y+sy), this.readShort(fo+7), this.readShort(fo+9) );
		g.setColor( color );
	}
	/**
	 * Draws entry [fo+1] of list [fo] of partNames in colour fo+2..fo+4 at x+mw plus stored x and
	 * y+mh plus stored y. No flip bits apply to text, and nothing is drawn when the entry is
	 * missing or null.
	 */
	private void drawText( Painter g, int x, int y, int fo, int mw, int mh ) {
		int pidx = this.data[fo+0]&0xFF;
		int lidx = this.data[fo+1]&0xFF;
		
		String text = null;
		if( lidx >= 0 && lidx < ( ( this.partNames != null && pidx >= 0 && pidx < this.partNames.length )?this.partNames[pidx].length:0 ) ) {
			text = this.partNames[pidx][lidx];
		}
		if( text == null ) return;
		
		int color = g.getColor();
		g.setRgb( data[fo+2]&0xFF, data[fo+3]&0xFF, data[fo+4]&0xFF );
		
		// font size code and anchor flags are passed to the painter as stored
		int size = g.getFontSize();
		// Size codes 0 to 2 are set on the painter, and any other code keeps the current size.
		if( this.data[fo+5] == 0 ) g.setFontSize( 0 );
		else if( this.data[fo+5] == 1 ) g.setFontSize( 1 );
		else if( this.data[fo+5] == 2 ) g.setFontSize( 2 );
		// Anchor codes 0, 1 and 2 pass 20, 17 and 24, and any other code draws no text. Font size
		// and colour are restored afterwards either way.
		if( this.data[fo+6] == 0 ) g.drawString( text, (x+mw+this.readShort(fo+7)), (y+mh+this.readShort(fo+9)), 20 );
		else if( this.data[fo+6] == 1 ) g.drawString( text, (x+mw+this.readShort(fo+7)), (y+mh+this.readShort(fo+9)), 17 );
		else if( this.data[fo+6] == 2 ) g.drawString( text, (x+mw+this.readShort(fo+7)), (y+mh+this.readShort(fo+9)), 24 );
		
		g.setFontSize( size );
		g.setColor( color );
	}
	/**
	 * Draws clip rect [fo+1] of image [fo]. It uses imgs[res] when the caller supplies a non-null
	 * entry and otherwise the cached or lazily loaded image. The part's transform byte f and the
	 * caller's s together decide where the region lands and how it is oriented.
	 */
	private void drawImage( Painter g, int x, int y, SpriteImage[] imgs, int fo, int s, int mw, int mh ) {
		int res = this.data[fo]&0xFF;	
		SpriteImage img = null;
		if( imgs != null && imgs.length > res && imgs[res] != null ) {
			img = imgs[res];
		} else {
			img = this.getImage( res );
		}
		if( img == null ) return;
		
		int rid = this.data[fo+1]&0xFF;
		// The image's record is [rect count][pointer]; clip rect rid sits 8*rid bytes past that
		// pointer.
		int vfo = this.offsets[0]+res*this.strides[0];
		if( vfo == 0 ) return;
		
		vfo = this.readInt( vfo+1 ) + rid*this.strides[1];
		int sx = this.readShort(vfo+0);
		int sy = this.readShort(vfo+2);
		int sw = this.readShort(vfo+4);
		int sh = this.readShort(vfo+6);

		byte f = this.data[fo+2];
		int dx = mw+this.readShort(fo+3);
		int dy = mh+this.readShort(fo+5);
		// When the part swaps axes (bit 0x01 of f), its drawn width is sh and its height sw, so
		// mirroring uses the swapped size. A single flip also moves to the other axis first, so
		// f=1 with s=0x02 becomes s=0x04 and FLIP_MAP index 1^4=5.
		if( (f&0x01) > 0 ) { // 交换
			if( (s&0x02) > 0 && (s&0x04) > 0 ) { // 水平、竖直翻转。
				dx = -dx-sh+1;
				dy = -dy-sw+1;
			} else if( (s&0x02) > 0 ) { // 水平翻转。
				dx = -dx-sh+1;
				s = (s&~0x02)|0x04;
			} else if( (s&0x04) > 0 ) { // 竖直翻转。
				dy = -dy-sw+1;
				s = (s&~0x04)|0x02;
			}
		} else {
			// Mirroring without a swap: dx=10 and sw=16 give -10-16+1=-25, so the span 10..25 maps
			// to -25..-10.
			if( (s&0x02) > 0 ) { // 水平翻转。
				dx = -dx-sw+1;
			}
			if( (s&0x04) > 0 ) { // 竖直翻转。
				dy = -dy-sh+1;
			}
			// The caller's rotate bit turns the offset a quarter turn: dx=10, dy=4 and sw=16 give
			// dx=4, dy=-25.
			if( (s&0x01) > 0 ) { // 顺时针
				int tmp = dy;
				dy = -dx-sw+1;
				dx = tmp;
			}
		}
		
		// f^s must stay within 0..7 to index FLIP_MAP, so both may use only the three low bits.
		g.drawRegion( img, sx,sy, sw,sh, SpriteSheet.FLIP_MAP[(f^s)], (x+dx), (y+dy), 0 );
	}
	/**
	 * Draws a type 6 link: every drawable part of frame [fo+1] of group [fo], with the link's x, y
	 * added to the inherited offsets mw, mh. Nested links recurse, so offsets add up along the
	 * chain while x, y and s pass through unchanged.
	 */
	private void drawLayer( Painter g, int x, int y, SpriteImage[] imgs, int fo, int s, int mw, int mh ) {
		int gid  = this.data[fo+0]&0xFF;
		int pt   = this.data[fo+1]&0xFF;
		int dx = mw+this.readShort(fo+2);
		int dy = mh+this.readShort(fo+4);
		
		// 获取组
		int go = this.offsets[2]+gid*this.strides[2];
		if( go == 0 ) return;
		
		// 获取part
		int po = this.readInt( (go+1) );
		po += pt*this.strides[3];
		if( po == 0 ) return;
		
		// 获取part中的模型个数
		int pc = this.data[po]&0xFF;
		for( int i = 0; i < pc; ++i ) {
			// 获取模型
			int idx = this.readInt( po+1 );
			idx += i*this.strides[4];
			// A frame with no part list has pointer 0, so index 0 gives 0 and that entry is
			// skipped.
			if( idx == 0 ) continue;

			byte type = this.data[idx];
			int offs = this.readInt( idx+1 );
			// Part types 4 and 5 are not drawn.
			if( type == 0 ) {
				this.drawImage( g,x,y, imgs, offs, s, dx,dy );
			} else if( type == 1 ) {
				this.drawPart( g,x,y, offs, s, dx,dy );
			} else if( type == 2 ) {
				this.drawPartScaled( g,x,y, offs, s, dx,dy );
			} else if( type == 3 ) {
				this.drawText( g,x,y, offs, dx,dy );
			} else if( type == 6 ) {
				this.drawLayer( g,x,y, imgs, offs, s, dx,dy );
			}
		}
	}
	
	/**
	 * Draws frame idx of animation pt in group gid at x, y. The animation frame supplies a frame
	 * index and an x, y offset, and each part of that frame is then drawn according to its type.
	 * imgs can override images by index, and s carries flip bits 0x02/0x04 and rotate bit 0x01 to
	 * every part.
	 */
	public final void drawFrame( Painter g, int x, int y, SpriteImage[] imgs, int gid, int pt, int idx, int s ) {
		// 获取组
		int go = this.offsets[2]+gid*this.strides[2];
		if( go == 0 ) return;
		
		// 获取图层列表
		int lo = this.readInt( (go+1+(data[0]+1)) );
		lo += pt*this.strides[16];
		if( lo == 0 ) return;
		
		// 获取frames
		int fo = this.readInt( lo+1 );
		fo += idx*this.strides[17];
		if( fo == 0 ) return;
		
		// 获取part
		int pid = this.data[fo]&0xFF;
		// The first byte of the animation-frame record is the frame index.
		int po = this.readInt( go+1 );
		po += pid*this.strides[3];
		if( po == 0 ) return;
		
		
		short cx = this.readShort(fo+2);
		short cy = this.readShort(fo+4);
		
		// 获取part中的模型个数
		int pc = this.data[po]&0xFF;
		// Part references are contiguous: part i sits i*strides[4] past the frame's part pointer.
		for( int i = 0; i < pc; ++i ) {
			// 获取模型
			int off = this.readInt( po+1 );
			off += i*this.strides[4];
			if( off == 0 ) continue;

			byte type = this.data[off];
			int offs = this.readInt( off+1 );
			if( type == 0 ) {
				this.drawImage( g,x,y, imgs, offs, s, cx,cy );
			} else if( type == 1 ) {
				this.drawPart( g,x,y, offs, s, cx,cy );
			} else if( type == 2 ) {
				this.drawPartScaled( g,x,y, offs, s, cx,cy );
			} else if( type == 3 ) {
				this.drawText( g,x,y, offs, cx,cy );
			} else if( type == 6 ) {
				this.drawLayer( g,x,y, imgs, offs, s, cx,cy );
			}
		}
	}
	
	// 获取part中的模型个数
	public final int getPartCount( int gid, int pt ) {
		// 获取组
		int go = this.offsets[2]+gid*this.strides[2];
		// Returns the count byte of animation pt's record, which is the number of animation frames
		// it holds. Returns 0 when a computed offset is 0.
		if( go == 0 ) return 0;
		
		// 获取图层列表
		int po = this.readInt( (go+1+(data[0]+1)) );
		po += pt*this.strides[16];
		if( po == 0 ) return 0;
		return this.data[po]&0xFF;
	}
	
	// 获取图层的part索引
	public final int getLayerIndex( int gid, int pt, int idx ) {
		// 获取组
		int go = this.offsets[2]+gid*this.strides[2];
		// Returns the frame index stored in frame idx of animation pt. Returns 0 if the group or
		// animation offset is 0, and -1 if the frame offset is 0.
		if( go == 0 ) return 0;
		
		// 获取图层列表
		int lo = this.readInt( (go+1+(data[0]+1)) );
		lo += pt*this.strides[16];
		if( lo == 0 ) return 0;
		
		// 获取图层
		int lo2 = this.readInt( lo+1 );
		lo2 += idx*this.strides[17];
		if( lo2 == 0 ) return -1;
		return this.data[lo2]&0xFF;
	}
	
	// 获取part的类型
	public final int getPartValue( int gid, int pid ) {
		// 获取组
		int go = this.offsets[2]+gid*this.strides[2];
		// Returns the byte after frame pid's part pointer, which is that frame's rect group count.
		// Returns 0 when a computed offset is 0.
		if( go == 0 ) return 0;
		
		// 获取图层列表
		int po = this.readInt( go+1 );
		po += pid*this.strides[3];
		if( po == 0 ) return 0;
		// With 2-byte pointers po+(2+1) is po+3: past the part count and the part pointer, onto
		// the rect group count.
		return this.data[po+(data[0]+1)]&0xFF;
	}
}
