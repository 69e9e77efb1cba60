/*
 * Holds an AiState with its start coordinates and a type code; the BossScene argument is accepted
 * but not kept.
 */
package unnamed;

final class SpawnPoint
{
	AiState sprite;
	public short startX;
	public short startY;
	public int type;
	
	public SpawnPoint(final BossScene bossScene, final AiState sprite, final short startX, final short startY, final int type)
	{
		this.sprite = sprite;
		this.startX = startX;
		this.startY = startY;
		this.type = type;
	}
}
