package belnonix;

/**
 * This main returns at once; the comparison run is started from belnonix.com.main.Main instead.
 */
public class BelnoNix {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    }
    
}
