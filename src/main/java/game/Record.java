package game;

/**
 * One finished game in the records table.
 */
public final class Record {

	public int rank;	// place, 1 for the longest game
	public String hits;	// missiles shot down
	public String tag;	// the player's name
	public long time;	// seconds survived
}
