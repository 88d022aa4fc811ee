/*
 * Encodes a byte array as standard Base64 text using a 64-character table that the static block
 * fills once at class load. Each group of three input bytes becomes four table characters, and a
 * short final group is padded with '='.
 */
package unnamed;

public final class Base64
{
    /**
     * Index order is fixed by the static block: 0–25 uppercase, 26–51 lowercase, 52–61 digits, 62
     * '+', 63 '/'.
     */
    private static char[] alphabet = new char[64] ;
    
    static
    {
        int i = 0 ;
        // A becomes 65, Z becomes 90
        for ( char c = 'A' ; c <= 'Z' ; ++c )
            alphabet[i++] = c ;

        // a becomes 97, z becomes 122
        for ( char c = 'a' ; c <= 'z' ; ++c )
            alphabet[i++] = c ;

        // 0 becomes 48, 9 becomes 57
        for ( char c = '0' ; c <= '9' ; ++c )
            alphabet[i++] = c ;

        alphabet[i++] = '+' ;
        alphabet[i] = '/' ;
    }

    public static String encode (byte[] bytes)
    {
        // For 4 input bytes, oDataLen = (16+2)/3 = 6 and oLen = (6/3)*4 = 8, so the last two
        // output characters become '='.
        int oDataLen = (bytes.length * 4 + 2) / 3;       // output length without padding
        int oLen = ( (bytes.length + 2) / 3) * 4;        // output length including padding
        char[] out = new char[oLen];
        int ip = 0;
        int iEnd = bytes.length;
        int op = 0;
        int i0, i1, i2, o0, o1, o2, o3;

        while ( ip < iEnd)
            {
                i0 = bytes[ip++] & 0xff;

                // Missing bytes of a short final group count as zero.
                i1 = ip < iEnd ? bytes[ip++] & 0xff : 0;

                i2 = ip < iEnd ? bytes[ip++] & 0xff : 0;

                o0 = i0 >>> 2;
                o1 = ( (i0 & 3) << 4) | (i1 >>> 4);
                o2 = ( (i1 & 0xf) << 2) | (i2 >>> 6);
                o3 = i2 & 0x3f;

                out[op++] = alphabet[o0];
                out[op++] = alphabet[o1];
                // Positions at or beyond oDataLen carry no data, so they get '=' instead.
                out[op] = op < oDataLen ? alphabet[o2] : '=';
                op++;
                out[op] = op < oDataLen ? alphabet[o3] : '=';
                op++;
            }

        return String.valueOf(out);
    }
}
