/*
 * Callback taking one section's coordinates, passed through VisibilityForest.traverse into every
 * tree.
 */
package oai.sodiummodernbackport.visibility;

@FunctionalInterface
public interface CoordinateSectionVisitor {
    void visit(int sectionX, int sectionY, int sectionZ);
}
