/*
 * Checked exception whose message string is passed to Exception.
 */
package unnamed;

public final class CodedException extends Exception
{
    public CodedException(String s, int num)
    {
        super(s);
    }
}
