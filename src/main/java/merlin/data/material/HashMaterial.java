/*
 * Wraps a Material for use as a hash key with value-style equality. The hash is computed once,
 * from name and attributes. equals matches another HashMaterial or a bare Material when names,
 * attributes and width and height (within 1e-12) agree.
 */
package merlin.data.material;

/**
 * Holder for {@link Material} to act as more efficient map key.
 */
public class HashMaterial {
    public final Material mat;
    public final int hashCode;

    public HashMaterial(Material mat) {
        this.mat = mat;
        this.hashCode = pseudoHashCode(mat);
    }

    @Override
    public boolean equals(Object other) {
        return other == this 
                || mat == other
                || (other instanceof HashMaterial && pseudoEquals(((HashMaterial)other).mat, mat)) 
                || (other instanceof Material && pseudoEquals((Material)other, mat));
    }
    
    @Override
    public int hashCode() {
        return hashCode;
    }

    private static boolean pseudoEquals(Material obj1, Material obj2) {
        return obj2 == obj1 || (obj2 != null
            && obj1.getName().equals(obj2.getName())
            && obj1.getWidth().epsilonEquals(obj2.getWidth(), 1e-12)
            && obj1.getHeight().epsilonEquals(obj2.getHeight(), 1e-12)
            && obj1.getAttributes().equals(obj2.getAttributes()) 
        );
    }
    
    /**
     * Width and height are left out because equality compares them with a tolerance, so two sizes
     * within 1e-12 of each other must still hash the same.
     */
    private static int pseudoHashCode(Material obj) {
        return obj.getName().hashCode() 
                + obj.getAttributes().hashCode();
    }
}
