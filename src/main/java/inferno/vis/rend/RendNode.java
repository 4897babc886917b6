/*
 * Draws a node's submesh in the opaque pass, skipping nodes that are not visible. When the node is
 * animating, its transform is pushed and popped around the drawing. Vertices can be colored by a
 * door-distance field, and a black wireframe can be drawn on top; the view's filters switch each
 * layer off. The translucent pass draws nothing.
 */
package inferno.vis.rend;

import common.vis.ColorMaps;

import inferno.data2.ANode;
import inferno.geom.ConnectedMesh$Tri;
import inferno.geom.ConnectedMesh$Vertex;
import inferno.geom.ValueFld;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.nio.DoubleBuffer;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import static org.lwjgl.opengl.GL11.*;

import thunderheadeng.geometry.AABox;
import static thunderheadeng.geometry.GeomConstants.IDENTITY4d;

public class RendNode implements IRenderer<ANode>
{
	private ColorMaps.IColorMap d_colors = ColorMaps.RAINBOW2;
	/**
	 * Caches the largest field value per node. It is keyed by node only, so the first field drawn
	 * for a node sets its max from then on.
	 */
	private final WeakHashMap<ANode,Float> d_maxDists = new WeakHashMap<>();
	private final DoubleBuffer d_matrixBuffer = RenderUtil.toGLTransform(IDENTITY4d);
	
	@Override public void renderOpaque(GLView view, KB kb, ANode node) throws Exception
	{
		if(!RenderUtil.isVisible(view, kb, node))
			return;
		
		ANode.SubMesh subMesh = node.hasSubMesh() ? node.getSubMesh(kb) : null;
		// This flag also decides the pop at the end, which keeps the matrix stack balanced.
		boolean mustPopM = RenderUtil.isAnimating(view, kb, node);
		if(mustPopM)
		{
			glPushMatrix();
			glMultMatrix(RenderUtil.toGLTransform(node.getAnimXform(), d_matrixBuffer));
		}
		
		// Both flags can be true; the single-door map then wins.
		boolean bDists = !view.getFilters().isFilteringAllOf(RendNode$FILTER_DOOR_DISTS.class) && node.hasDoorDistMap();
		boolean bAllDists = !view.getFilters().isFilteringAllOf(RendNode$FILTER_ALL_DOOR_DISTS.class) && node.hasAllDoorDistMap(kb);
		
		if(subMesh != null)
		{
			// vertex distance coloring
			Consumer<ValueFld> cDraw = fld ->
			{
                glPushAttrib(GL_CURRENT_BIT | GL_POLYGON_BIT);
                	// An empty mesh yields 0.
                	float max = d_maxDists.computeIfAbsent(node, n -> (float) IntStream.range(0, fld.mesh.verts.length).mapToDouble(fld.vertVals).parallel().max().orElse(0)).floatValue();
                	// Normalizes values to the color range, e.g. max 20 turns 5 into 0.25. A zero
                	// max gives scale 0, so every vertex gets the color for 0 instead of a
                	// division by zero.
                	float scale = max == 0 ? 0 : 1f/max;
				// drawing
	                glEnable(GL_POLYGON_OFFSET_FILL);
	                	// Pulls filled faces toward the viewer so they draw over coplanar
	                	// geometry.
	                	glPolygonOffset(-1, -1);
	                glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
	                glBegin(GL_TRIANGLES);
					
					float[] color = {0,0,0,1};
					for(ConnectedMesh$Tri t : subMesh.mesh.tris)
					{
						for(ConnectedMesh$Vertex v : t.verts)
						{
							float val = (float) fld.vertVals.applyAsDouble(v.id)*scale;
							d_colors.getColor(val, color);
							glColor4f(color[0], color[1], color[2], color[3]);
							glVertex3d(v.p.x, v.p.y, v.p.z);
						}
					}
					
				glEnd();
				// Restores color, polygon mode and offset state.
				glPopAttrib();
			};
			
			if(bDists)
				cDraw.accept(node.getDoorDistMap(kb).dists);
			else if(bAllDists)
				cDraw.accept(node.getAllDoorsDistMap(kb).dists);
		}
		
		if(!view.getFilters().isFilteringAllOf(RendNode$FILTER_SUBMESH.class) && subMesh != null)
		{
			glPushAttrib(GL_CURRENT_BIT | GL_POINT_BIT | GL_POLYGON_BIT);
			glColor4f(0,0,0,1);
			glEnable(GL_POLYGON_OFFSET_LINE);
            // A larger offset than the fill's -1 keeps the lines in front of the colored faces.
            glPolygonOffset(-2, -2);
            glPolygonMode(GL_FRONT_AND_BACK, GL_LINE);
            glBegin(GL_TRIANGLES);
            	for(ConnectedMesh$Tri t : subMesh.mesh.tris)
				{
					for(ConnectedMesh$Vertex v : t.verts)
						glVertex3d(v.p.x, v.p.y, v.p.z);
				}
            glEnd();
            glPopAttrib();
		}
		
		if(mustPopM)
			glPopMatrix();
	}
	
	@Override public void renderTranslucent(GLView view, KB kb, ANode node) throws Exception
	{
		
	}
	@Override public AABox getBounds(ANode node) { return node.getGeometryBounds(); }
}
