/*
 * Reads a byte array as a grid whose rows are 1 << shift bytes apart, by flat index or by (u, v).
 */
package unnamed;

public final class ByteGrid {

	public int shift;
	public byte data[];
	public int spriteId, baseHeight;
	
	public ByteGrid(byte[] data, int shift) {
		this.data = data;
		this.shift = shift;
	}

	public final int byteAt(int p) { return data[p]; }
	public final int byteAtRow(int u, int v) { return data[u + ((v) << shift)]; }
	
}
