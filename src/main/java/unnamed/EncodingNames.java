/*
 * Snapshot encoding parameters that automatic mode searches for, in order, in the platform's
 * encodings property.
 */
package unnamed;

public final class EncodingNames
{
    private EncodingNames()
    {
    }
    
    public final static String[] encodingSignatures =
    { "encoding=jpeg", "encoding=JPEG", "encoding=jpg", "encoding=JPG", "encoding=png", "encoding=PNG" };
}
