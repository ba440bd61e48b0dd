/*
 * Three fixed uppercase name strings, read by index 0 to 2.
 */
package unnamed;

public final class Strings {
    public final static String[] names = {
    	"MONSTER",
    	"THUNDER",
    	"SPEEDER"
    };
}
