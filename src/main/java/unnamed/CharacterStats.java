package unnamed;

public final class CharacterStats
{
// Name
	public String	name			= null;
	
// Type
	public byte		type			= 0;
	
// Level
	public byte		level			= 10;
	
	
	public byte		flags			= 0;
	
	
// Health
	public byte		health			= 50;
	public byte		armor			= 0;
	
	
// Attack power / speeds / range
	public short	speed			= 100;
	public short	power			= 0;
	public short	range			= 0;
	public short	cooldown;
	public short	tier			= 0;
}
