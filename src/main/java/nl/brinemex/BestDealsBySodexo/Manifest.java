/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package nl.brinemex.BestDealsBySodexo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="nl.brinemex.BestDealsBySodexo.permission.C2D_MESSAGE";
    }
}
