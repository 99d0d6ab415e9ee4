/**
 * Plain holder for three integer preference values, with no behavior.
 */
public final class GamePref
{
    public int iVersion;
    public int iSoundEnabled;
    public int iDifficulty;
}
