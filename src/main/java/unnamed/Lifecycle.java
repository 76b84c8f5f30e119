package unnamed;

/**
 * What the sound player asks of the game: the bytes of one sound (0 click, 1 and 2 whistles,
 * 3 crowd, 4 boo, 5 sms), or null when there are none. GameController implements it.
 */
public interface Lifecycle
{
    public byte[] loadSound(int soundId);
}
